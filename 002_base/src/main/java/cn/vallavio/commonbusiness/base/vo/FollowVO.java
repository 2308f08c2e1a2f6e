/*
 * A Lombok @Data view object for one followed content item, with its author, text, media, topics,
 * counts and per-viewer flags. The nested VideoVO and TopicVO types hold the video details and the
 * id/title pairs in topicArr. Collect and like counts appear twice, as a display string and as an
 * Integer.
 */
package cn.vallavio.commonbusiness.base.vo;

import java.util.List;

import lombok.Data;

@Data
public class FollowVO {
    private String fromIcon;
    private String contentId;
    private String fromName;
    private Long   fromId;
    private String content;
    private String title;
    private String url;
    private Integer contentType;
    private List<String> imageArr;
    private List<TopicVO> topicArr;
    private String shareCount;
    private String commentCount;
    private String collectCount;
    private Integer collectCountNum;
    private String likeCount;
    private Integer likeCountNum;
    private Boolean hadCollect;
    private Boolean hadLike;
    private Boolean hadFollow;
    private VideoVO video;
    private String sourceId;
    private Integer socialType;
    private String site;
    private String biz;
    private String createdAt;
    private String logoUrl;
    private String talentName;
    private Integer businessType;
    private Integer insiderFlag;
    private Integer agencyLevel;
    private String agencyDesc;

    /**
     * This getter replaces the Lombok one, so a null businessType reads as 0, while the field
     * itself keeps null.
     */
    public Integer getBusinessType() {
        return businessType == null ? 0 : businessType;
    }

    @Data
    public static class VideoVO{
        private String image;
        private String playCount;
        private Integer playCountNum;
        private Integer length;
    }
    
    @Data
    public static class TopicVO{
        private Long id;
        private String title;
    }
}
