/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.api;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class RecommendApi extends ApiClient {

    /**
     * {"<topicId>": {joinCount, contentCount}}
     */
    public JSONObject getTopicCount(List<Long> topicIds) {
        return call("getTopicCount", JSONObject.class, "topicIds", topicIds);
    }
}
