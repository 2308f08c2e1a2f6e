/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * H5 page URLs: <H5_BASE>/<page>?<params>, leaving out null params. The leading site, biz and
 * channel are optional.
 */
public class H5Utils {

    public static final String H5_BASE = "https://h5.vallavio.example";

    private static String url(String page, Object... namesAndValues) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                params.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        }
        String query = params.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        return H5_BASE + "/" + page + (query.isEmpty() ? "" : "?" + query);
    }

    public static String getTopicGuideUrl(String site, String biz, String channel, String topicId) {
        return url("topic/guide", "site", site, "biz", biz, "channel", channel, "topicId", topicId);
    }

    public static String getTopicUrl(String site, String biz, String channel, String topicId) {
        return url("topic", "site", site, "biz", biz, "channel", channel, "topicId", topicId);
    }

    public static String getNoteUrl(String site, String biz, String channel, String sourceId, String userId) {
        return url("note", "site", site, "biz", biz, "channel", channel, "userId", userId, "sourceId", sourceId);
    }

    /**
     * The comment page of a content: ".../comment/<contentType>?sourceId=<sourceId>", so the text
     * after the only '=' is the sourceId.
     */
    public static String getCommentUrl(Long sourceId, Integer contentType) {
        return url("comment/" + contentType, "sourceId", sourceId);
    }

    public static String getWapUrl(Integer contentType, String contentId, String site, String biz, String referId,
        String channel) {
        return url("content/" + contentType, "site", site, "biz", biz, "channel", channel, "referId", referId,
            "contentId", contentId);
    }
}
