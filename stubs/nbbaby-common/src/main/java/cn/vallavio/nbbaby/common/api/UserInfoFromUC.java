/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.api;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * User center: {accounts: [{userId, nickName}]}.
 */
public class UserInfoFromUC extends ApiClient {

    public JSONObject getbatchUserInfo(List<Long> userIds) {
        return call("getbatchUserInfo", JSONObject.class, "userIds", userIds);
    }
}
