/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.api.social;

import cn.vallavio.nbbaby.common.api.ApiClient;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * Likes, collects, follows and their counts.
 */
public class SocialApi extends ApiClient {

    public JSONArray listActionData(long passportId, List<JSONObject> items) {
        return call("listActionData", JSONArray.class, "passportId", passportId, "items", items);
    }

    public JSONArray listActionCountData(List<JSONObject> items) {
        return call("listActionCountData", JSONArray.class, "items", items);
    }

    public JSONObject getFocusData(long passportId, String authorIds) {
        return call("getFocusData", JSONObject.class, "passportId", passportId, "authorIds", authorIds);
    }

    public JSONObject getSocialNum(List<Long> userIds) {
        return call("getSocialNum", JSONObject.class, "userIds", userIds);
    }
}
