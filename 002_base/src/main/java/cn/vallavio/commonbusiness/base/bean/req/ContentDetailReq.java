/*
 * Lombok data holder naming one content, its type, site, biz and uid.
 */
package cn.vallavio.commonbusiness.base.bean.req;

import lombok.Data;

@Data
public class ContentDetailReq {
    private String contentId;
    private Integer contentType;
    private String site;
    private String biz;
    private Long uid;
}
