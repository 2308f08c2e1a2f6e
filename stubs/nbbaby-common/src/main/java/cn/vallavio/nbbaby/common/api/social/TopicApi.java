/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.api.social;

import cn.vallavio.nbbaby.common.api.ApiClient;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class TopicApi extends ApiClient {

    /**
     * [{code, theme: {id, name}}], one element per id asked.
     */
    public JSONArray getBatchThemes(List<String> topicIds) {
        return call("getBatchThemes", JSONArray.class, "topicIds", topicIds);
    }

    public JSONObject getTopic(String topicId) {
        return call("getTopic", JSONObject.class, "topicId", topicId);
    }
}
