/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.api.content;

import cn.vallavio.nbbaby.common.api.ApiClient;

import com.alibaba.fastjson.JSONObject;

public class ContentTestApi extends ApiClient {

    public JSONObject pageContentTokenTest(JSONObject query) {
        return call("pageContentTokenTest", JSONObject.class, "query", query);
    }
}
