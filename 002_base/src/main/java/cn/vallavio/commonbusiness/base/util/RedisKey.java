/*
 * Builds Redis cache key strings for the common-business API from public static format templates,
 * which static getters fill in with String.format. Most templates share the "common-business-api:"
 * prefix, while both advertisement keys use inline formats with no prefix. Getters read the
 * template fields at call time.
 */
package cn.vallavio.commonbusiness.base.util;

public class RedisKey {

    /**
     * 是否新的二级阶段缓存
     * 缓存key由userId，deviceId组成
     */
    public static String IS_NEW_LEVEL2_STAGE_KEY = "common-business-api:userId_%s:deviceId_%s";

    /**
     * 话题列表
     */
    public static String TOPIC_LIST_SIMPLE_KEY = "common-business-api:topic_all";
    
    /**
     * 话题详情
     */
    public static String TOPIC_KEY = "common-business-api:topic-id:%s";
    
    /**
     * 搜索联想词
     * 根据搜索词缓存
     */
    public static String SEARCH_ASSOCIATE_WORD_KEY = "common-business-api:search-associate-word:word_%s";
    
    /**
     * 首页推荐流
     * 按阶段缓存
     */
    public static String HOME_RECOMMEND_FLOW_KEY = "common-business-api:home-flow:stage_%d";
    
    /**
     * 内容详情
     */
    public static String CONTENT_DETAIL_KEY = "common-business-api:content-detail:cid-%s";

    public static String getIsNewLevel2StageKey(String userId, String deviceId) {
        // The two placeholders are filled in order, so ("7", "abc") gives
        // "common-business-api:userId_7:deviceId_abc"; a null argument is written as the text
        // "null".
        return String.format(IS_NEW_LEVEL2_STAGE_KEY, userId, deviceId);
    }
    
    public static String getDisableAdvertisementKey(String extAdvertisementId, String deviceId) {
        // Joins the ad id, the device id and a suffix, so ("ad1", "d9") gives "ad1_d9_disable".
        return String.format("%s_%s_disable", extAdvertisementId, deviceId);
    }

    public static String getAdvertisementKey(String extAdvertisementId) {
        // The "%s" format returns the ad id as its text, or "null" for null, with nothing added.
        return String.format("%s", extAdvertisementId);
    }
    
    public static String getTopicListSimpleKey() {
        // The template has no placeholders, so the whole topic list shares this one key.
        return TOPIC_LIST_SIMPLE_KEY;
    }

	public static String getSearchAssociateWordKey(String word) {
		return String.format(SEARCH_ASSOCIATE_WORD_KEY, word);
	}
	
	public static String getHomeRecommendFlowKey(int stage) {
		// Uses %d, so stage 3 gives "common-business-api:home-flow:stage_3".
		return String.format(HOME_RECOMMEND_FLOW_KEY, stage);
	}

	public static String getTopicKey(String topicId) {
		return String.format(TOPIC_KEY, topicId);
	}

	public static String getContentDetailKey(String contentId) {
		return String.format(CONTENT_DETAIL_KEY, contentId);
	}
}
