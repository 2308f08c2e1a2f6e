/*
 * Lombok data holder for one home-feed card, plus an optional ad block in the nested AD class.
 * Counts are held as strings, while flags and levels are numbers or booleans.
 */
package cn.vallavio.commonbusiness.base.vo;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

/**
 * 首页信息流卡片
 */
@Data
public class ContentVO {
    private String contentId;
    private String content;
    private Integer contentType;
    private String image;
    private String title;
    private String url;
    private Long fromId;
    private String fromName;
    private String fromRank;
    private String fromIcon;
    private String sourceId;
    private Integer businessType;
    /**
     * Counts are strings, so callers format them before setting them.
     */
    private String likeCount;
    private String viewCount;
    private String commentCount;
    private String site;
    private String biz;
    private Integer socialType;
    /**
     * A primitive, so it defaults to false; showAd is boxed and stays null until it is set.
     */
    private boolean hadLike;
    private Integer agencyLevel;
    private String agencyDesc;
    private Integer insiderFlag;
    private String logoUrl;
    private String talentName;
    private String joinCount;
    private String topicGuide;
    private AD ad;
    private Boolean showAd;

    /**
     * Ad block of a card; protocol holds a raw JSON object as received.
     */
    @Data
    public static class AD {
        private String ccUri;
        private Boolean enableClose;
        private Integer fromType;
        private String location;
        private String cc3dUri;
        private String vc3dUri;
        private JSONObject protocol;
        private String vcUri;
    }
}
