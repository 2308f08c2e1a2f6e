/*
 * Lombok data holder for a topic card; counts are strings, such as joinCount "151".
 */
package cn.vallavio.commonbusiness.base.vo;

import lombok.Data;

/**
 * 话题卡片
 */
@Data
public class TopicVO {
    private String id;
    private String title;
    private String viewCount;
    private String joinCount;
    private String contentCount;
    private String image;
    private String url;
    private String description;
    private Integer socialType;
}
