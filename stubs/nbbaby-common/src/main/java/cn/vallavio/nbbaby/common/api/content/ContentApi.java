/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.api.content;

import cn.vallavio.nbbaby.common.api.ApiClient;

import com.alibaba.fastjson.JSONObject;

/**
 * Content system pages: {content: [item], total, ...}.
 */
public class ContentApi extends ApiClient {

    public JSONObject pagePost(JSONObject query) {
        return call("pagePost", JSONObject.class, "query", query);
    }

    public JSONObject pageArticle(JSONObject query) {
        return call("pageArticle", JSONObject.class, "query", query);
    }

    public JSONObject pageCustomizedContent(JSONObject query) {
        return call("pageCustomizedContent", JSONObject.class, "query", query);
    }

    public JSONObject pageVideo(JSONObject query) {
        return call("pageVideo", JSONObject.class, "query", query);
    }

    public JSONObject pageContent(JSONObject query) {
        return call("pageContent", JSONObject.class, "query", query);
    }
}
