/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.domain;

import lombok.Data;

@Data
public class UserSocialInfoVO {
    private String nickname;
    private String image;
}
