/*
 * Topic card that also lists a few of the topic's contents for search results. Equality includes
 * the inherited TopicVO fields.
 */
package cn.vallavio.commonbusiness.base.vo;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 话题搜索结果：话题及其前几篇内容
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SearchTopicVO extends TopicVO {
    private List<SimpleContentVO> contentArr;

    @Data
    public static class SimpleContentVO {
        private String contentId;
        private String sourceId;
        private String title;
        private List<String> coverImages;
    }
}
