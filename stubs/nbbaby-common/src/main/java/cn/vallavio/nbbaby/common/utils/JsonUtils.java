/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

/**
 * Blank or malformed text gives null.
 */
public class JsonUtils {

    public static JSONObject toJSONObject(String text) {
        try {
            return StringUtils.isBlank(text) ? null : JSON.parseObject(text);
        } catch (JSONException | ClassCastException e) {
            return null;
        }
    }

    public static JSONArray toJSONArray(String text) {
        try {
            return StringUtils.isBlank(text) ? null : JSON.parseArray(text);
        } catch (JSONException | ClassCastException e) {
            return null;
        }
    }
}
