/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.api.rsp;

import lombok.Data;

@Data
public class TalentVO {
    private long passportId;
    private Integer agencyLevel;
    private String agencyDesc;
    private Integer insiderFlag;
    private String logoUrl;
    private String talentName;
}
