/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.api.social;

import cn.vallavio.nbbaby.common.api.ApiClient;

import com.alibaba.fastjson.JSONObject;

/**
 * The follow feed of the user the cookie names: {content: [item]}.
 */
public class FeedApi extends ApiClient {

    public JSONObject getFeedInfo(long appId, long num, long size, String cookie, String maxCreatedAt, Boolean onShelve) {
        return call("getFeedInfo", JSONObject.class, "appId", appId, "num", num, "size", size, "cookie", cookie,
            "maxCreatedAt", maxCreatedAt, "onShelve", onShelve);
    }
}
