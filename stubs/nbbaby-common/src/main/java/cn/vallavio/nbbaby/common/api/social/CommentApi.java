/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.api.social;

import cn.vallavio.nbbaby.common.api.ApiClient;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;

public class CommentApi extends ApiClient {

    /**
     * Comment totals of the comma-separated comment URLs; each element is a LinkedHashMap
     * {url, total}.
     */
    public JSONArray findComment(String urls) {
        JSONArray array = call("findComment", JSONArray.class, "urls", urls);
        if (array == null) {
            return null;
        }
        JSONArray result = new JSONArray();
        for (Object item : array) {
            result.add(new LinkedHashMap<>((JSONObject) item));
        }
        return result;
    }
}
