/*
 * Builds the pages of a community topic feature: a topic square, a topic's header plus its post
 * list, and a search view that pairs each topic with a few of its posts. Topic lists and details
 * come over HTTP from the connect service, posts and topic counts come from the recommend service,
 * and user, talent and favourite data come from injected APIs. Redis caches most results briefly.
 * Shown counts are a real count plus an extra value read from keys ending in fakeJoinCount or
 * fakeContentCount. Real counts are kept in a hash under "topicId:<id>" that pageTopicSquare,
 * installRecommendFromTopicPage and pageTopicContent all read or write. Raw post pages from
 * queryContentByTopicId go either to buildFollowFromRecommendSys for full cards or to
 * buildSimpleFollowFromRecommendSys for slim search cards.
 */
package cn.vallavio.commonbusiness.base.service.impl;

import cn.vallavio.commonbusiness.base.service.ITopicBusinessService;
import cn.vallavio.commonbusiness.base.util.RedisKey;
import cn.vallavio.commonbusiness.base.vo.FollowVO;
import cn.vallavio.commonbusiness.base.vo.SearchTopicVO;
import cn.vallavio.commonbusiness.base.vo.TopicVO;
import cn.vallavio.nbbaby.common.api.RecommendApi;
import cn.vallavio.nbbaby.common.api.UserInfoFromUC;
import cn.vallavio.nbbaby.common.api.content.ContentApi;
import cn.vallavio.nbbaby.common.api.pgc.PgcApi;
import cn.vallavio.nbbaby.common.api.rsp.TalentVO;
import cn.vallavio.nbbaby.common.api.social.SocialApi;
import cn.vallavio.nbbaby.common.api.social.TopicApi;
import cn.vallavio.nbbaby.common.enums.ContentTypeEnum;
import cn.vallavio.nbbaby.common.enums.SocialTypeEnum;
import cn.vallavio.nbbaby.common.redis.RedisClient;
import cn.vallavio.nbbaby.common.redis.UserRedis;
import cn.vallavio.nbbaby.common.rest.PagerResult;
import cn.vallavio.nbbaby.common.utils.BeanCopyUtil;
import cn.vallavio.nbbaby.common.utils.CollectionUtils;
import cn.vallavio.nbbaby.common.utils.H5Utils;
import cn.vallavio.nbbaby.common.utils.HttpClient;
import cn.vallavio.nbbaby.common.utils.HttpResult;
import cn.vallavio.nbbaby.common.utils.ImageUtil;
import cn.vallavio.nbbaby.common.utils.NumberUtils;
import cn.vallavio.nbbaby.common.utils.StringUtils;
import cn.vallavio.nbbaby.common.utils.UserUtil;

import cn.hutool.core.util.NumberUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * 社区话题
 *
 */
@Service
public class TopicBusinessService implements ITopicBusinessService {

    private static final Logger log = LoggerFactory.getLogger(TopicBusinessService.class);

    /**
     * Base URL of the recommend service. It is joined with TOPIC_PAGE_URI in
     * queryContentByTopicId. The default is empty, so a missing property leaves only the path.
     */
    @Value("${recommend-sys.api-base-url:}")
    public String CONTENT_API_BASE;

    /**
     * Path of the recommend service's post-page endpoint, which returns a topic's posts.
     */
    @Value("${recommend-sys.topic-page-uri:}")
    public String TOPIC_PAGE_URI;

    /**
     * Path of the connect service's paged topic list, which pageTopicSquare reads with a GET
     * request.
     */
    @Value("${connect-sys.topic-page-uri:}")
    public String CONNECT_TOPIC_PAGE_URI;

    @Value("${connect-sys.topic-content-page-uri:}")
    public String CONNECT_TOPIC_CONTENT_PAGE_URI;

    /**
     * Path of the connect service's topic-detail endpoint. It takes a POST body {"themeList":[{id,
     * siteId}]} and answers with items that each hold a "theme" object.
     */
    @Value("${connect-sys.topic-list-uri:}")
    public String CONNECT_TOPIC_LIST_URI;

    /**
     * Base URL of the connect service, joined with the CONNECT_* paths.
     */
    @Value("${connect-sys.api-base-url:}")
    public String CONNECT_API_BASE;

    @Value("${face-sys.face-url:}")
    public String FACE_URL;

    @Autowired
    public ContentApi contentApi;

    @Autowired
    public SocialApi socialApi;

    /**
     * Supplies topic counts as a JSON object keyed by the topic id string, with joinCount and
     * contentCount in each entry.
     */
    @Autowired
    public RecommendApi recommendApi;

    /**
     * Used for the recommend-service POST and for filling in favourite, follow and nickname data
     * on post cards.
     */
    @Autowired
    public HomeBusinessService homeBusinessService;

    /**
     * Parses post body text and copies stat data onto post cards.
     */
    @Autowired
    public ContentBusinessService contentBusinessService;

    @Autowired
    public UserInfoFromUC userInfoFromUC;

    /**
     * Source of single-topic details for getTopic when its Redis entry is missing.
     */
    @Autowired
    public TopicApi topicApi;

    /**
     * Looks up talent records for a batch of author passport ids.
     */
    @Autowired
    PgcApi pgcApi;


    /**
     * 分页查询话题广场
     * @return
     */
    @Override
    public PagerResult<TopicVO> pageTopicSquare(int pageNo, int pageSize) {
        // Request for the connect topic page. siteId is always 1 in this class.
        JSONObject params = new JSONObject();
        params.put("siteId", 1);
        params.put("pageNo", pageNo);
        params.put("pageSize", pageSize);

        JSONObject data;
        // Cache key per page and size. For example, page 2 of size 20 gives "topicList:PN_2PS_20".
        if (RedisClient.hasKey("topicList:"+"PN_"+pageNo+"PS_"+pageSize)) {
            data = (JSONObject) RedisClient.get("topicList:"+"PN_"+pageNo+"PS_"+pageSize);
        } else {
            // getJSONReturnData gives the "data" object only when the body's code is 200. A null
            // result is not cached, so the next call asks again.
            data = getJSONReturnData(CONNECT_API_BASE + CONNECT_TOPIC_PAGE_URI, params);
            if (data != null) {
                JSONArray records = data.getJSONArray("records");
                // A short page, under 10 records, is logged together with its request. This only
                // logs and changes no result.
                if (records != null && records.size() < 10) {
                    log.info("pageTopicSquare: params = {}, result = {}", params, data);
                }
                RedisClient.setMin("topicList:"+"PN_"+pageNo+"PS_"+pageSize, data, 5);
            }
        }
        List<TopicVO> list = new ArrayList<>();
        List<Long> topicIds = new ArrayList<>();
        if(data!=null){
            JSONArray records = data.getJSONArray("records");
            // On page 1 a fixed topic, loaded through getTopic, is put at index 0. The records
            // array is created if the service returned none.
            if (pageNo == 1) {
                JSONObject topic = getTopic("1374611630655348737");
                if (records == null) {
                    records = new JSONArray();
                }
                if (topic != null) {
                    records.add(0, topic);
                }
            }
            if (CollectionUtils.isNotEmpty(records)) {
                for (int i = 0; i < records.size(); i++) {
                    JSONObject recordJson = (JSONObject) records.get(i);
                    String topicId = String.valueOf(recordJson.getLongValue("id"));
                    // Drops a second copy of the pinned topic on page 1. Index 0 is the pinned
                    // copy and is kept. If the service also returned that topic at index 3, that
                    // copy is skipped.
                    if (pageNo == 1 && i > 0 && "1374611630655348737".equals(topicId)) {
                        continue;
                    }
                    TopicVO topicVO = new TopicVO();
                    // The view count is kept as a plain number string because
                    // installRecommendFromTopicPage parses it back with Long.valueOf.
                    topicVO.setViewCount(String.valueOf(recordJson.getLongValue("faskViewCount")));
                    // A leading '#' is removed from the title, so "#Sleep" becomes "Sleep".
                    if (recordJson.getString("name").charAt(0) == '#') {
                        String title = recordJson.getString("name").substring(1);
                        topicVO.setTitle(title);
                    } else {
                        topicVO.setTitle(recordJson.getString("name"));
                    }

                    //话题内容下的假的参与、评论量
                    if (RedisClient.hasKey("topicId:" + (recordJson.getLongValue("id"))))
                    {
                        String topicKey = "topicId:" + recordJson.getLongValue("id");
                        long fakeJoinCount = Objects.isNull(RedisClient.get(topicKey + "fakeJoinCount")) ? 0 : (Long) RedisClient.get(topicKey + "fakeJoinCount");
                        long fakeContentCount = Objects.isNull(RedisClient.get(topicKey + "fakeContentCount")) ? 0 : (Long) RedisClient.get(topicKey + "fakeContentCount");

                        Long joinCount = (Long) RedisClient.hget("topicId:" + recordJson.getLongValue("id"), "joinCount");
                        // A missing hash field counts as 0.
                        joinCount = joinCount == null ? 0 : joinCount;
                        topicVO.setJoinCount(NumberUtils.getCountString(joinCount + fakeJoinCount));//真实的+假的
                        Long contentCount = (Long) RedisClient.hget("topicId:" + recordJson.getLongValue("id"), "contentCount");
                        contentCount = contentCount == null ? 0 : contentCount;
                        topicVO.setContentCount(NumberUtils.getCountString(contentCount + fakeContentCount));
                    } else {
                        // Topics with no cached hash are gathered and fetched in one batch after
                        // the loop.
                        topicIds.add(recordJson.getLongValue("id"));
                    }
                    topicVO.setId(String.valueOf(recordJson.getLongValue("id")));
                    topicVO.setDescription(recordJson.getString("summary"));
                    topicVO.setImage(recordJson.getString("coverPictureUrl"));
                    topicVO.setUrl(H5Utils.getTopicGuideUrl(null, null,null, String.valueOf(topicVO.getId())));
                    topicVO.setSocialType(SocialTypeEnum.getSocialTypeByBabyType(11));
                    list.add(topicVO);
                }

                // The recommend service is called only when at least one topic lacked cached
                // counts.
                if (topicIds.size() > 0) {
                    installRecommendFromTopicPage(list, topicIds);
                }
            }
            // The total is the connect service's figure as returned. The pinned insert and the
            // skipped duplicate do not change it.
            return PagerResult.build(pageNo, pageSize, data.getIntValue("total"), list);
        }else{
            // A failed or non-200 fetch yields an empty page with total 0.
            return PagerResult.build(pageNo, pageSize, 0, list);
        }
    }

    /**
     * Cache-aside read of one topic. On a miss, topicApi is asked and a non-null answer is stored
     * for 5 * 60 seconds plus NumberUtils.getRandomNum(1, 60), which spreads out key expiry. A
     * null answer is not cached.
     */
    private JSONObject getTopic(String topicId) {
        String topicKey = RedisKey.getTopicKey(topicId);
        JSONObject topicCache = (JSONObject) RedisClient.get(topicKey);
        if (topicCache != null) {
            return topicCache;
        }
        JSONObject topic = topicApi.getTopic(topicId);
        if (topic != null) {
            RedisClient.setSecond(topicKey, topic, 5 * 60 + NumberUtils.getRandomNum(1, 60));
        }
        return topic;
    }

    /**
     * 获取话题数据
     * @param list
     * @param topicIds
     */
    public void installRecommendFromTopicPage(List<TopicVO> list, List<Long> topicIds) {
        // One recommend call covers all ids. Entries are matched to cards by id string, and topics
        // missing from the answer keep their counts unset. The join count adds the card's view
        // count, which must already be set. For example, joinCount 50, view "300" and extra 10
        // display 360, while 350 goes into the hash. Extra counts are left out of the hash because
        // readers add them themselves.
        JSONObject topicCount = recommendApi.getTopicCount(topicIds);
        for (TopicVO topicVO : list) {
            if (topicCount.containsKey(topicVO.getId())) {
                JSONObject topic = topicCount.getJSONObject(topicVO.getId());
                long joinCount = topic.getLongValue("joinCount") + Long.valueOf(topicVO.getViewCount());
                long fakeJoinCount = Objects.isNull(RedisClient.get("topicId:" + topicVO.getId() + "fakeJoinCount")) ? 0 : (Long) RedisClient.get("topicId:" + topicVO.getId() + "fakeJoinCount");
                long fakeContentCount = Objects.isNull(RedisClient.get("topicId:" + topicVO.getId() + "fakeContentCount")) ? 0 : (Long) RedisClient.get("topicId:" + topicVO.getId() + "fakeContentCount");

                topicVO.setJoinCount(NumberUtils.getCountString(joinCount+fakeJoinCount));
                topicVO.setContentCount(NumberUtils.getCountString(topic.getLongValue("contentCount")+fakeContentCount));
                RedisClient.hset("topicId:" + topicVO.getId(), "joinCount", joinCount,5*60L);
                RedisClient.hset("topicId:" + topicVO.getId(), "contentCount", topic.getLongValue("contentCount"),5*60L);
            }
        }
    }

    /**
     * 分页查询帖子列表
     * @param topicId
     * @param strategy
     * @param pageNo
     * @param pageSize
     * @return
     */
    @Override
    public JSONObject pageTopicContent(long topicId, int strategy, int pageNo, int pageSize, long passportId) {
        // The header fields are built only for page 1. Later pages return just the post page
        // fields.
        JSONObject returnTopic = new JSONObject();
        if (pageNo == 1) {
            //查询话题信息,只有在pageNo=1时显示头部话题信息
            JSONObject jTopicDetail = findTopicById(topicId);
            // An unknown topic on page 1 makes the whole result null, and no posts are fetched.
            if (jTopicDetail == null) {
                return null;
            }

            returnTopic.put("topicId", String.valueOf(topicId));
            // The '#' is stripped as on the topic square.
            if (jTopicDetail.getString("name").charAt(0) == '#') {
                String title = jTopicDetail.getString("name").substring(1);
                returnTopic.put("title", title);
            } else {
                returnTopic.put("title", jTopicDetail.getString("name"));
            }
            returnTopic.put("coverImage", jTopicDetail.getString("coverPictureUrl"));
            returnTopic.put("viewCount", NumberUtils.getCountString(jTopicDetail.getIntValue("faskViewCount")));
            //从缓存获取真实的参与量和内容量
            String topicIdKey = "topicId:" + topicId;
            Long realJoinCount = (Long) RedisClient.hget(topicIdKey, "joinCount");
            Long realContentCount = (Long) RedisClient.hget(topicIdKey, "contentCount");

            //从缓存获取假的参与量和内容量
            long fakeJoinCount = Objects.isNull(RedisClient.get(topicIdKey + "fakeJoinCount")) ? 0 : (Long) RedisClient.get(topicIdKey + "fakeJoinCount");
            long fakeContentCount = Objects.isNull(RedisClient.get(topicIdKey + "fakeContentCount")) ? 0 : (Long) RedisClient.get(topicIdKey + "fakeContentCount");

            // Cached real counts are used only when both are present. Otherwise both are fetched
            // from the recommend system and cached with a 5 * 60 expiry; a topic it has no entry
            // for counts 0. This join count does not add the view count, unlike the topic square.
            if (Objects.nonNull(realJoinCount) && Objects.nonNull(realContentCount)) {
                returnTopic.put("joinCount", NumberUtils.getCountString(realJoinCount + fakeJoinCount));
                returnTopic.put("contentCount", NumberUtils.getCountString(realContentCount + fakeContentCount));
            } else {

                List<Long> topicIds = new ArrayList<>();
                topicIds.add(topicId);
                // The recommend answer is keyed by the topic id string. A missing entry becomes an
                // empty object, so both counts read as 0.
                JSONObject topicCount = recommendApi.getTopicCount(topicIds).getJSONObject(String.valueOf(topicId));
                topicCount = topicCount == null ? new JSONObject() : topicCount;
                returnTopic.put("joinCount", NumberUtils.getCountString(topicCount.getLongValue("joinCount") + fakeJoinCount));
                returnTopic.put("contentCount", NumberUtils.getCountString(topicCount.getLongValue("contentCount") + fakeContentCount));
                RedisClient.hset(topicIdKey, "joinCount", topicCount.getLongValue("joinCount"), 5 * 60L);
                RedisClient.hset(topicIdKey, "contentCount", topicCount.getLongValue("contentCount"), 5 * 60L);
            }
            returnTopic.put("description", jTopicDetail.getString("summary"));
            // Defaults to not favourited. It is overwritten only when the social service returns
            // at least one entry, and then the first entry's "isFoucs" flag is used.
            returnTopic.put("hadFollow", false);
            returnTopic.put("socialType", SocialTypeEnum.getSocialTypeByBabyType(11));
            //查询是否被收藏
            List<JSONObject> hadParams = new ArrayList<>();
            JSONObject article = new JSONObject();
            article.put("sourceId", topicId);
            article.put("sourceType", SocialTypeEnum.TOPIC.getSocialValue());
            article.put("siteId", 1);
            hadParams.add(article);
            JSONArray actionData = socialApi.listActionData(passportId, hadParams);
            if (CollectionUtils.isNotEmpty(actionData)) {
                JSONObject action = (JSONObject) actionData.get(0);
                boolean isFoucs = action.getBooleanValue("isFoucs");  //是否收藏
                returnTopic.put("hadFollow", isFoucs);
            }
        }
        JSONObject contentData = null;
        // Only page 1 of posts is cached, under "topicContent:ID_<id>TYPE_<strategy>". For
        // example, topic 42 with strategy 2 gives "topicContent:ID_42TYPE_2". The key has no page
        // size, so a cached page 1 is served whatever pageSize is asked for. Later pages are
        // always queried live.
        if (pageNo == 1 && RedisClient.hasKey("topicContent:ID_" + topicId + "TYPE_" + strategy)) { // 第一页帖子列表
            contentData = (JSONObject) RedisClient.get("topicContent:ID_" + topicId + "TYPE_" + strategy);
        } else {
            //查询帖子列表
            contentData = queryContentByTopicId(topicId, strategy, pageNo, pageSize);
            if (pageNo == 1) {
                RedisClient.setMin("topicContent:ID_" + topicId + "TYPE_" + strategy, contentData, 5);
            }
        }
        // The cache holds the raw recommend answer. Per-user favourite and follow state is added
        // here on every call, so it is never shared between users.
        JSONObject contentPage = buildFollowFromRecommendSys(contentData, passportId);
        // Merges rsList, totalPage and totalRecord into the header object.
        returnTopic.putAll(contentPage);
        return returnTopic;
    }

    /**
     * 分页返回符合搜索的话题(精简话题)
     * @param pageNo
     * @param pageSize
     * @return
     */
    @Override
    public PagerResult<TopicVO> pageSearchTopic(int pageNo, int pageSize) {
        // Reuses the topic square page, with its pinned topic and counts. Each topic then costs
        // one pageSimpleContent call for its top 3 posts by strategy 1 (hot).
        PagerResult<TopicVO> topics = pageTopicSquare(pageNo, pageSize);
        List<TopicVO> rsList = topics.getRsList();
        // An empty square page is returned as it is.
        if (CollectionUtils.isEmpty(rsList)) {
            return topics;
        }
        List<SearchTopicVO> searchVOs = new ArrayList<>();
        for (TopicVO topicVO : rsList) {
            SearchTopicVO searchTopicVO = BeanCopyUtil.copySingle(topicVO, SearchTopicVO.class);
            PagerResult pagerResult = pageSimpleContent(Long.valueOf(searchTopicVO.getId()), 1, 1, 3);
            searchTopicVO.setContentArr(pagerResult.getRsList());
            searchVOs.add(searchTopicVO);
        }
        // Keeps the square's paging numbers but swaps in the search cards.
        return new PagerResult(topics.getPageNo(), topics.getPageSize(), topics.getTotalRecord(), searchVOs);
    }

    /**
     * 查询话题信息
     * @param topicId
     * @return
     */
    private JSONObject findTopicById(long topicId) {
        // Asks the connect service for one topic and unwraps the first item's "theme". An empty
        // array, a null array or a missing theme all give null.
        JSONObject topicParams = new JSONObject();
        topicParams.put("id", topicId);
        topicParams.put("siteId", 1);
        JSONArray array = new JSONArray();
        array.add(topicParams);
        JSONObject finalParams = new JSONObject();
        finalParams.put("themeList", array);
        JSONArray topicArr = postJSONGetArr(CONNECT_API_BASE + CONNECT_TOPIC_LIST_URI, finalParams);
        if (topicArr == null || topicArr.isEmpty()) {
            return null;
        }
        JSONObject jTopic = (JSONObject) topicArr.get(0);
        JSONObject jTopicDetail = jTopic.getJSONObject("theme");
        if (jTopicDetail == null) {
            return null;
        }
        return jTopicDetail;
    }

    /**
     * Empty or null input returns an empty array without an HTTP call. Otherwise the wrapper items
     * are returned as received, each still holding its "theme" object.
     */
    public JSONArray listTopicByIds(List<String> topicIds) {
        if(CollectionUtils.isEmpty(topicIds)) {
            return new JSONArray();
        }
        List<JSONObject> paramArr = topicIds.stream().map(topicId -> {
            JSONObject item = new JSONObject();
            item.put("id", topicId);
            item.put("siteId", 1);
            return item;
        }).collect(Collectors.toList());

        JSONObject params = new JSONObject().fluentPut("themeList", paramArr);

        return postJSONGetArr(CONNECT_API_BASE + CONNECT_TOPIC_LIST_URI, params);
    }

    /**
     * postJson 返回数组
     * @param url
     * @param params
     * @return
     */
    public JSONArray postJSONGetArr(String url, Object params) {
        // Returns the "data" array of the response body. A null result, non-200 status, blank body
        // or thrown exception gives an empty array. A body with no "data" array gives null, so
        // callers check for both.
        try {
            HttpResult httpResult = HttpClient.postWithBody(url, JSON.toJSONString(params), 5);
            if (null != httpResult && httpResult.statusCode == HttpStatus.OK.value()) {
                String homeJson = null;
                if (StringUtils.isNotBlank(httpResult.content)) {
                    homeJson = httpResult.content;
                } else {
                    return new JSONArray();
                }
                JSONObject result = JSON.parseObject(homeJson);
                return result.getJSONArray("data");
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("postJSONErr:" + e);
            return new JSONArray();
        }
        return new JSONArray();
    }

    /**
     * 分页查询精简帖子内容
     * @param pageNo
     * @param pageSize
     * @return
     */
    public PagerResult
            pageSimpleContent(long topicId, int strategy, int pageNo, int pageSize) {
        // Cache key covering all four inputs. For example, topic 42, strategy 1, page 1, size 3
        // gives "common-business-api:pageTopicSimpleContent:TID_42_S_1_PN_1_PS_3". Only page 1 is
        // stored.
        String key = "common-business-api:pageTopicSimpleContent:TID_" + topicId + "_S_" + strategy + "_PN_" + pageNo + "_PS_" + pageSize;
        JSONObject contentPage = (JSONObject) RedisClient.get(key);
        if (contentPage == null) {
            contentPage = queryContentByTopicId(topicId, strategy, pageNo, pageSize);
            if (pageNo == 1) {
                RedisClient.setMin(key, contentPage, 5);
            }
        }

        return buildSimpleFollowFromRecommendSys(contentPage);
    }

    //使用推荐系统接口查询稿件
    private JSONObject queryContentByTopicId(long topicId, int strategy, int pageNo, int pageSize) {
        // Request body: num and size for paging, viewType "appView", a one-item topicIds list, and
        // sort {sortBy, asc:false}.
        JSONObject params = new JSONObject();
        params.put("num", pageNo);
        params.put("size", pageSize);
        params.put("viewType", "appView");
        JSONObject query = new JSONObject();
        params.put("topicIds", Arrays.asList(topicId));

        // Strategy 1 sorts by "sum" and strategy 2 by "createdAt", both descending. Any other
        // value sends only asc false, with no sortBy.
        if (strategy == 1) { //热度
            query.put("sortBy", "sum");
        } else if (strategy == 2) {  //时间排序
            query.put("sortBy", "createdAt");
        }
        query.put("asc", false);
        params.put("sort", query);


        return homeBusinessService.postJSON(CONTENT_API_BASE + TOPIC_PAGE_URI, params);
    }

    /**
     * 填充帖子内容
     * @param data
     * @return
     */
    public JSONObject buildFollowFromRecommendSys(JSONObject data, long passportId) {
        // With null data the list stays empty and both totals are 0.
        List<FollowVO> list = new ArrayList<>();
        if (data != null) {
            JSONArray noteArr = data.getJSONArray("content");
            if (CollectionUtils.isNotEmpty(noteArr)) {
                // hadParams collects favourite lookups, focusParams collects author ids for follow
                // state, and users collects authors whose nickname is not in Redis.
                List<JSONObject> hadParams = new ArrayList<>();   //能被收藏的所有类型的ID
                List<String> focusParams = new ArrayList<>();
                List<Long> users = new ArrayList<>();
                // One id per post, 0 when a post has no author, so avatars are fetched in one
                // batch before the loop.
                List<Long> passportIds = parsePassportIds(noteArr);
                //用户信息
                Map<Long, String> gravatarMap = UserUtil.getGravatars(passportIds);
                List<Long> fromIds = new ArrayList<>();

                for (Object record : noteArr) {
                    JSONObject noteJson = (JSONObject) record;
                    FollowVO followVO = new FollowVO();
                    followVO.setContentId(noteJson.getString("id"));
                    followVO.setBiz(noteJson.getString("biz"));
                    followVO.setSite(noteJson.getString("site"));
                    followVO.setSourceId(noteJson.getString("referId"));
                    ContentTypeEnum contentTypeEnum = ContentTypeEnum.getSourceByName(noteJson.getString("contentType"));
                    JSONObject metaData = noteJson.getJSONObject("metaData");
                    // A type-4 post with metaData becomes 4 when videoType is 1 and 10 otherwise,
                    // including a missing videoType. A post with no enum match becomes 1.
                    if(contentTypeEnum!=null && contentTypeEnum.getValue() == 4 && metaData != null) {
                        Integer videoType = metaData.getInteger("videoType");
                        followVO.setContentType((videoType!=null && videoType == 1 )? 4 : 10); //是不是PGC视频
                    }else{
                        followVO.setContentType(contentTypeEnum != null?contentTypeEnum.getValue():1);
                    }
                    // The social type and the later URL use the enum value, not the adjusted 4 or
                    // 10, so a type-10 video still maps through 4.
                    followVO.setSocialType(SocialTypeEnum.getSocialTypeByBabyType(contentTypeEnum != null ? contentTypeEnum.getValue() : 1));
                    followVO.setTitle("N/A".equals(noteJson.getString("title")) ? "" : noteJson.getString("title"));

                    JSONArray coverImages = noteJson.getJSONArray("coverImages");
                    if (CollectionUtils.isNotEmpty(coverImages)) {
                        // Each cover is resized with ImageUtil.reSize(url, 700, 0), and at most 9
                        // are kept. Twelve covers give the first nine.
                        List<String> urls = coverImages.stream().map(item -> ImageUtil.reSize(((JSONObject)item).getString("url"), 700, 0)).collect(Collectors.toList());
                        followVO.setImageArr(urls.size() > 9 ? urls.subList(0, 9) : urls);
                    } else {
                        followVO.setImageArr(Collections.emptyList());
                    }

                    JSONObject author = noteJson.getJSONObject("author");
                    if (author != null) {
                        // The nickname comes from UserRedis when cached. Otherwise the author id
                        // goes into users for installFollowFromTopicContentPage, and fromName
                        // stays unset here.
                        if (UserRedis.hasUserInfo(author.getLongValue("passportId"), "nickName")) {// 去redis取用户信息
                            followVO.setFromName(UserRedis.hgetUserInfoByItem(author.getLongValue("passportId"), "nickName"));
                        } else {
                            users.add(author.getLongValue("passportId"));
                        }
                    } else {
                        followVO.setFromName("");
                    }
                    // A post without an author gets fromId 0 and an empty icon. An author missing
                    // from gravatarMap gets a null icon.
                    followVO.setFromId(author != null ? author.getLongValue("passportId") : 0L);
                    followVO.setFromIcon(author != null ?  gravatarMap.get(author.getLongValue("passportId")) : "" );

                    // Only non-zero authors go into the talent lookup.
                    if(!followVO.getFromId().equals(0L)) {
                        long userId = author.getLongValue("passportId");
                        fromIds.add(userId);
                    }
                    // Non-talent defaults. The talent loop below overwrites them for matching
                    // authors.
                    followVO.setAgencyLevel(-1);
                    followVO.setAgencyDesc("");
                    followVO.setInsiderFlag(-1);
                    followVO.setLogoUrl("");
                    followVO.setTalentName("");
                    followVO.setUrl(H5Utils.getWapUrl(contentTypeEnum != null ? contentTypeEnum.getValue() : 1, noteJson.getString("id"), noteJson.getString("site"), noteJson.getString("biz"), noteJson.getString("referId"), null));
                    String content = contentBusinessService.parseContent(noteJson);
                    followVO.setContent(content);

                    // Topic names are used from Redis only when every id has a "topicName:ID_<id>"
                    // entry. If any is missing, the partial list is discarded and all ids are
                    // fetched in one POST. For example, ids [5,7] with only 5 cached send one
                    // request for both.
                    JSONArray topicIds = metaData != null ? metaData.getJSONArray("topicIds") : null;
                    List<FollowVO.TopicVO> topicVOS = new ArrayList<>();
                    if (CollectionUtils.isNotEmpty(topicIds)) {
                        boolean flag = false;
                        for (Object topicId : topicIds) {
                            if (RedisClient.hasKey("topicName:" + "ID_" + topicId)) {
                                FollowVO.TopicVO topicVO = new FollowVO.TopicVO();
                                topicVO.setId(((Number) topicId).longValue());
                                topicVO.setTitle((String) RedisClient.get("topicName:" + "ID_" + topicId));
                                topicVOS.add(topicVO);
                            } else {
                                flag = true;
                            }
                        }
                        if (flag) {
                            topicVOS = new ArrayList<>();
                            JSONObject params = new JSONObject();
                            List<JSONObject> collect = topicIds.stream().map(topicId -> {
                                JSONObject query = new JSONObject();
                                query.put("id", topicId);
                                query.put("siteId", 1);
                                return query;
                            }).collect(Collectors.toList());
                            params.put("themeList", collect);
                            JSONArray topics = postJSONGetArr(CONNECT_API_BASE + CONNECT_TOPIC_LIST_URI, params);
                            if (CollectionUtils.isNotEmpty(topics)) {
                                topicVOS = topics.stream().map(topic -> {
                                    JSONObject topicMesg = (JSONObject) topic;
                                    JSONObject theme = topicMesg.getJSONObject("theme");
                                    // Items without a "theme" are dropped by the filter below.
                                    if (theme == null) {
                                        return null;
                                    }
                                    FollowVO.TopicVO topicVO = new FollowVO.TopicVO();
                                    topicVO.setId(theme.getLongValue("id"));
                                    if (theme.getString("name").charAt(0) == '#') {
                                        String title = theme.getString("name").substring(1);
                                        topicVO.setTitle(title);
                                    } else {
                                        topicVO.setTitle(theme.getString("name"));
                                    }
                                    // Names are cached with the '#' already removed, so later
                                    // cache hits match the fetched form.
                                    RedisClient.setMin("topicName:" + "ID_" + topicVO.getId(), topicVO.getTitle(), 5);
                                    return topicVO;
                                }).filter(item -> item != null).collect(Collectors.toList());
                            }
                        }
                    } else {
                        topicVOS = Collections.emptyList();
                    }
                    followVO.setTopicArr(topicVOS);

                    // Video cover: the first image's URL is used unresized. It is replaced by the
                    // first later image whose desc is "bigImage" or "封面图", and that image is
                    // resized. Images [a, b(bigImage)] give resized b. [a] alone gives raw a.
                    if (followVO.getContentType() == 4 || followVO.getContentType() == 10) {
                        FollowVO.VideoVO videoVO = new FollowVO.VideoVO();
                        JSONArray images = noteJson.getJSONArray("coverImages");
                        if (CollectionUtils.isNotEmpty(images)) {
                            String coverImage = "";
                            for (int i = 0; i < images.size(); i++) {
                                JSONObject image = (JSONObject) images.get(i);
                                if (i == 0) {
                                    coverImage = image.getString("url");
                                } else {
                                    if ("bigImage".equals(image.getString("desc")) || "封面图".equals(image.getString("desc"))) {
                                        coverImage = ImageUtil.reSize(image.getString("url"), 700, 0);
                                        break;
                                    }
                                }
                            }
                            videoVO.setImage(coverImage);
                        }
                        // Play count comes from metaData viewNum as a display string and as a
                        // number. It is "0" and 0 when missing.
                        videoVO.setPlayCount(metaData != null && metaData.getLong("viewNum") != null ? NumberUtils.getCountString(metaData.getLongValue("viewNum")) : "0");
                        videoVO.setPlayCountNum(metaData != null && metaData.getLong("viewNum") != null ? metaData.getInteger("viewNum") : 0);
                        videoVO.setLength(noteJson.getIntValue("duration"));
                        followVO.setVideo(videoVO);
                    }


                    // Stat fields are copied from metaData and statData after the card is built.
                    contentBusinessService.insertStatData(followVO, metaData, noteJson.getJSONObject("statData"));
                    list.add(followVO);

                    //收藏
                    // referId is the source id used for the favourite-state lookup. A post whose
                    // referId does not parse as a long is left out of it.
                    if (NumberUtil.isLong(noteJson.getString("referId"))) {
                        JSONObject article = new JSONObject();
                        article.put("sourceId", Long.parseLong(noteJson.getString("referId")));
                        article.put("sourceType", followVO.getSocialType());
                        article.put("siteId", 1);
                        hadParams.add(article);
                    }

                    //是否关注
                    if (followVO.getFromId() != null) {
                        focusParams.add(String.valueOf(followVO.getFromId()));
                    }
                }

                // Talents are fetched once for all authors. Each card is compared with every
                // talent, and the last match wins.
                List<TalentVO> talents = pgcApi.getTalentByPassportIds(fromIds);
                if(talents !=null && !talents.isEmpty()) {
                    for (FollowVO followVO : list) {
                        for(TalentVO talentVO:talents) {
                            if (followVO.getFromId() == talentVO.getPassportId()) {
                                followVO.setAgencyLevel(talentVO.getAgencyLevel());
                                followVO.setAgencyDesc(StringUtils.isBlank(talentVO.getAgencyDesc())?"":talentVO.getAgencyDesc());
                                followVO.setInsiderFlag(talentVO.getInsiderFlag());
                                followVO.setLogoUrl(talentVO.getLogoUrl());
                                followVO.setTalentName(talentVO.getTalentName());
                            }
                        }
                    }
                }

                // When passportId is 0 or less, null is passed instead of the favourite and follow
                // lists.
                hadParams = passportId > 0 ? hadParams : null;
                focusParams = passportId > 0 ? focusParams : null;

                homeBusinessService.installFollowFromTopicContentPage(list, hadParams, focusParams, passportId,users);
            }
        }
        // totalRecord comes from the response's "total" field, and totalPage from "totalPage".
        JSONObject returnData = new JSONObject();
        returnData.put("rsList", list);
        returnData.put("totalPage", data != null ? data.getIntValue("totalPage") : 0);
        returnData.put("totalRecord", data != null ? data.getIntValue("total") : 0);
        return returnData;
    }

    /**
     * Builds slim search cards with id, source id, title and up to 9 resized covers. Null data or
     * empty content gives an empty page. Paging comes from the response's pageNum, pageSize and
     * total.
     */
    public PagerResult buildSimpleFollowFromRecommendSys(JSONObject data) {
        if (data == null) {
            return PagerResult.buildEmpty();
        }
        JSONArray contentArr = data.getJSONArray("content");
        if (CollectionUtils.isEmpty(contentArr)) {
            return PagerResult.buildEmpty();
        }
        List<SearchTopicVO.SimpleContentVO> list = new ArrayList<>();
        for (Object record : contentArr) {
            JSONObject noteJson = (JSONObject) record;
            SearchTopicVO.SimpleContentVO contentVo = new SearchTopicVO.SimpleContentVO();
            contentVo.setContentId(noteJson.getString("id"));
            contentVo.setSourceId(noteJson.getString("referId"));
            contentVo.setTitle("N/A".equals(noteJson.getString("title")) ? "" : noteJson.getString("title"));
            JSONArray coverImages = noteJson.getJSONArray("coverImages");
            List<String> urls = coverImages == null ? Collections.emptyList() : coverImages.stream().limit(9).map(item -> ImageUtil.reSize(((JSONObject)item).getString("url"), 700, 0)).collect(Collectors.toList());
            contentVo.setCoverImages(urls);
            int contentType = ContentTypeEnum.getTypeByName(noteJson.getString("contentType"));
            // For type 4 or 10, the covers are replaced by the first "bigImage" alone, resized.
            // Unlike the full builder, "封面图" is not matched here, and with no match the covers
            // stay as they were.
            if(contentType == 4 || contentType == 10) {
                JSONArray images = noteJson.getJSONArray("coverImages");
                if (CollectionUtils.isNotEmpty(images)) {
                    for (Object item : images) {
                        JSONObject image = (JSONObject) item;
                        if ("bigImage".equals(image.getString("desc"))) {
                            contentVo.setCoverImages(Arrays.asList(ImageUtil.reSize(image.getString("url"), 700, 0)));
                            break;
                        }
                    }
                }
            }

            list.add(contentVo);
        }

        return new PagerResult(data.getIntValue("pageNum"), data.getIntValue("pageSize"), data.getIntValue("total"), list);
    }

    /**
     * Returns one id per post in order, with 0 for posts without an author. Duplicates are kept so
     * the list lines up with the posts.
     */
    private List<Long> parsePassportIds(JSONArray contentArr) {
        List<Long> passportIds = contentArr.stream()
                .map(item -> {
                    JSONObject author = ((JSONObject)item).getJSONObject("author");
                    if (author != null) {
                        return author.getLongValue("passportId");
                    } else {
                        return 0L;
                    }
                }).collect(Collectors.toList());
        return passportIds;
    }

    /**
     * 解析帖子的话题
     * @param noteJson
     * @return
     */
    public List<FollowVO.TopicVO> buildTopicOfContentDetail(JSONObject noteJson) {
        // Reads a post detail's "topics" array. Null input or an empty array gives an empty list.
        // Names are copied as they are, without the '#' stripping used elsewhere.
        if (noteJson == null) {
            return Collections.emptyList();
        }
        JSONArray topics = noteJson.getJSONArray("topics");
        if (CollectionUtils.isEmpty(topics)) {
            return Collections.emptyList();
        }
        List<FollowVO.TopicVO> topicVOS = topics.stream().map(item -> {
            JSONObject originTopic = (JSONObject) item;
            FollowVO.TopicVO topicVO = new FollowVO.TopicVO();
            topicVO.setId(originTopic.getLongValue("id"));
            topicVO.setTitle(originTopic.getString("name"));
            return topicVO;
        }).collect(Collectors.toList());
        return topicVOS;
    }

    /**
     * getJson 返回json
     * @param url
     * @param params
     * @return
     */
    public JSONObject getJSON(String url, JSONObject params) {
        // GET with params as query values. The whole body is parsed as an object. Non-200 status,
        // a blank body or any exception gives null.
        try {
            HttpResult httpResult = HttpClient.get(url, params);
            if (null != httpResult && httpResult.statusCode == HttpStatus.OK.value()) {
                String json = null;
                if (StringUtils.isNotBlank(httpResult.content)) {
                    json = httpResult.content;
                }else{
                    return null;
                }
                return JSON.parseObject(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("postJSONErr:"+e);
            return null;
        }
        return null;
    }
    public JSONObject getJSONReturnData(String url, JSONObject params) {
        JSONObject result = getJSON(url,params);
        // The code checked is the one inside the body, separate from the HTTP status. A missing
        // code reads as 0 and gives null.
        if(result !=null && result.getIntValue("code") == 200) {
            return result.getJSONObject("data");
        }else{
            return null;
        }
    }
}
