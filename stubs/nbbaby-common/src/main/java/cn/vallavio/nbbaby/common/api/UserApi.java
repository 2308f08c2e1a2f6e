/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.api;

import cn.vallavio.nbbaby.common.domain.UserSocialInfoVO;

public class UserApi extends ApiClient {

    public UserSocialInfoVO getUserInfo(Long accountId) {
        return call("getUserInfo", UserSocialInfoVO.class, "accountId", accountId);
    }
}
