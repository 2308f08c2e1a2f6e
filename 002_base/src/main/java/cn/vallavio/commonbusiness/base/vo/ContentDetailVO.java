/*
 * Carries the details of one content item: identifiers, type, images, topics, title and link, the
 * source's profile and counters, the viewer's like, collect and follow flags, body text, location,
 * publish time and an optional video. Lombok's @Data generates accessors, equals, hashCode and
 * toString for the outer class and both nested classes.
 */
package cn.vallavio.commonbusiness.base.vo;

import com.alibaba.fastjson.JSONArray;
import lombok.Data;

import java.util.List;

@Data
public class ContentDetailVO {
    private String contentId;
    private String sourceId;
    private Integer contentType;
    private List<String> images;
    private List<TopicVO> topicArr;
    private String title;
    private String url;
    private String fromIcon;
    private String fromName;
    private String fromRank;
    private String fromContentCount;
    private String fromGainLikeCount;
    private Long fromId;
    /**
     * Primitive booleans default to false when unset, and Lombok names their getters isHadLike,
     * isHadCollect and isHadFollow.
     */
    private boolean hadLike;
    private boolean hadCollect;
    private boolean hadFollow;
    /**
     * Counts here are strings, so any arithmetic needs parsing first.
     */
    private String likeCount;
    private String usefulCount;
    private String viewCount;
    private String joinCount;
    private String collectCount;
    private String commentCount;
    private String topicGuide;
    private String content;
    private String location;
    private Long publishTime;
    private VideoVO video;

    private Integer socialType;
    private Integer status;
    private String biz;
    private String site;

    private Integer insiderFlag;
    private Integer agencyLevel;
    private String agencyDesc;
    private String logoUrl;
    private String talentName;
    private String shareUrl;

    @Data
    public static class TopicVO{
        private String id;
        private String title;
    }

    @Data
    public static class VideoVO{
        /**
         * Holds raw fastjson values with no fixed element type.
         */
        private JSONArray videoStoreInfos;
        private String viewCount;
        /**
         * Numeric counterpart kept beside the string viewCount.
         */
        private Integer viewCountNum;
        private Integer videoType;
    }
}
