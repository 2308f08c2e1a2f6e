/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.api;

import cn.vallavio.nbbaby.common.utils.HttpClient;
import cn.vallavio.nbbaby.common.utils.HttpResult;
import cn.vallavio.nbbaby.common.utils.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Type;

import org.springframework.beans.factory.annotation.Value;

/**
 * Base of the remote API beans. A call X.m(a, b) POSTs the JSON object {"a": a, "b": b} to
 * ${nbbaby.api-base-url}/X/m and parses the response body into the declared return type. A failed
 * call or a blank body gives null.
 */
public abstract class ApiClient {

    @Value("${nbbaby.api-base-url:}")
    private String apiBaseUrl;

    protected <T> T call(String method, Type returnType, Object... namesAndValues) {
        JSONObject body = new JSONObject(true);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            body.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        String url = apiBaseUrl + "/" + getClass().getSimpleName() + "/" + method;
        HttpResult result = HttpClient.postWithBody(url, JSON.toJSONString(body), 5);
        if (result == null || result.statusCode != 200 || StringUtils.isBlank(result.content)) {
            return null;
        }
        return JSON.parseObject(result.content, returnType);
    }
}
