/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.utils.web;

import cn.vallavio.nbbaby.common.utils.HttpClient;
import cn.vallavio.nbbaby.common.utils.HttpResult;

import com.alibaba.fastjson.JSONObject;

public class WebClientUtil {

    /**
     * Posts the body as JSON; gives the response body, or null when the call failed.
     */
    public static String doPostWithBody(String url, JSONObject body) {
        HttpResult result = HttpClient.postWithBody(url, body.toJSONString(), 10);
        return result == null ? null : result.content;
    }
}
