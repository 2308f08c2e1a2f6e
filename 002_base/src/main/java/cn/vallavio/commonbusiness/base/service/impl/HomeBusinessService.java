/*
 * Builds the home page feed for three kinds of column and supplies the batch lookups that fill in
 * list cards. homePage picks a path from the column id: -1 reads the follow feed, 0 reads the
 * recommend feed and inserts configured flow items, and a positive id reads a tag-filtered column.
 * Both recommend-style paths can also insert advertisement cards. Each path calls the
 * recommendation and connect HTTP services and several social and content APIs, then builds
 * ContentVO or FollowVO lists and adds like, collect, share and comment figures. Redis caches flow
 * items, topic names, topic squares, author nicknames and a once-per-day marker that clears
 * exposure history; each cache is read before its remote source is called.
 */
package cn.vallavio.commonbusiness.base.service.impl;

import cn.vallavio.commonbusiness.base.bean.req.HomeIndexReq;
import cn.vallavio.commonbusiness.base.service.AdvertisementService;
import cn.vallavio.commonbusiness.base.service.IHomeBusinessService;
import cn.vallavio.commonbusiness.base.service.NoteBusinessService;
import cn.vallavio.commonbusiness.base.util.RedisKey;
import cn.vallavio.commonbusiness.base.vo.ContentVO;
import cn.vallavio.commonbusiness.base.vo.FollowVO;
import cn.vallavio.commonbusiness.base.vo.TopicVO;
import cn.vallavio.nbbaby.common.api.AppConfigApi;
import cn.vallavio.nbbaby.common.api.UserApi;
import cn.vallavio.nbbaby.common.api.UserInfoFromUC;
import cn.vallavio.nbbaby.common.api.content.ContentApi;
import cn.vallavio.nbbaby.common.api.pgc.PgcApi;
import cn.vallavio.nbbaby.common.api.rsp.AdvertisementVO;
import cn.vallavio.nbbaby.common.api.rsp.TalentVO;
import cn.vallavio.nbbaby.common.api.social.CommentApi;
import cn.vallavio.nbbaby.common.api.social.FeedApi;
import cn.vallavio.nbbaby.common.api.social.SocialApi;
import cn.vallavio.nbbaby.common.api.social.TopicApi;
import cn.vallavio.nbbaby.common.constant.ContentTagConstant;
import cn.vallavio.nbbaby.common.enums.AdvertisementMapper;
import cn.vallavio.nbbaby.common.enums.AdvertisementType;
import cn.vallavio.nbbaby.common.enums.ContentTypeEnum;
import cn.vallavio.nbbaby.common.enums.SocialTypeEnum;
import cn.vallavio.nbbaby.common.enums.StatusEnum;
import cn.vallavio.nbbaby.common.redis.RedisClient;
import cn.vallavio.nbbaby.common.redis.UserRedis;
import cn.vallavio.nbbaby.common.rest.PagerResult;
import cn.vallavio.nbbaby.common.utils.BabyTimelineExt;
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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Spring singleton with no per-request state: every method works only on its arguments, the
 * injected clients and Redis.
 */
@Service
public class HomeBusinessService implements IHomeBusinessService {

    private static final Logger log = LoggerFactory.getLogger(HomeBusinessService.class);

    /**
     * Endpoint fields are filled from configuration and default to an empty string when the
     * property is absent. Callers always join a base field with a path field, for example
     * CONTENT_API_BASE + OTHER_COLUMN_PAGE_URI, so each base and its paths must be set together.
     */
    @Value("${recommend-sys.other-column-page-uri:}")
    public String OTHER_COLUMN_PAGE_URI;

    @Value("${recommend-sys.recommend-column-page-uri:}")
    public String RECOMMEND_COLUMN_PAGE_URI;


    /**
     * Path called with HTTP DELETE by deleteExpose on the recommend service base.
     */
    @Value("${recommend-sys.clear-column-page-uri:}")
    public String CLEAR_EXPOSE_URI;

    @Value("${recommend-sys.api-base-url:}")
    public String CONTENT_API_BASE;


    @Value("${recommend-sys.topic-page-uri:}")
    public String TOPIC_PAGE_URI;


    /**
     * Base for the connect service; the follow feed, topic list and content batch paths below are
     * joined to it.
     */
    @Value("${connect-sys.api-base-url:}")
    public String CONNECT_API_BASE;


    @Value("${connect-sys.follow-content-uri:}")
    public String CONNECT_FOLLOW_CONTENT_URI;

    @Value("${connect-sys.topic-list-uri:}")
    public String CONNECT_TOPIC_LIST_URI;


    /**
     * Avatar base passed to StringUtils.getUserLogo when building old-style follow cards.
     */
    @Value("${face-sys.face-url:}")
    public String FACE_URL;

    @Value("${connect-sys.content-stat-uri:}")
    public String CONTENT_STAT_URI;

    @Value("${connect-sys.content-batch-uri:}")
    public String CONTENT_BATCH_URI;

    @Autowired
    public AppConfigApi appConfigApi;

    @Autowired
    public UserApi userApi;

    @Autowired
    public SocialApi socialApi;

    @Autowired
    public UserInfoFromUC userInfoFromUC;

    @Autowired
    public CommentApi commentApi;

    @Autowired
    public ContentApi contentApi;

    @Autowired
    public TopicApi topicApi;

    @Autowired
    FeedApi feedApi;

    @Autowired
    public NoteBusinessService noteBusinessService;

    @Autowired
    public ContentBusinessService contentBusinessService;

    @Autowired
    public TopicBusinessService topicBusinessService;

    @Autowired
    public AdvertisementService advertisementService;

    @Autowired
    PgcApi pgcApi;

    /**
     * The response always echoes pageNo, columnId and secColumnId. rsList and the other keys are
     * added only for column -1, 0 or a positive id, so any id below -1 returns just the echoed
     * fields.
     */
    @Override
    public JSONObject homePage(HomeIndexReq req) {
        JSONObject data = new JSONObject().fluentPut("pageNo", req.getPageNo()).fluentPut("columnId", req.getColumnId())
                .fluentPut("secColumnId", req.getSecColumnId());
        if (req.getColumnId() == -1) {
            // Holder object passed into pageFollow, which writes maxCreatedAt back into it when
            // the request has none. The value is then returned so the client can send it on the
            // next page.
            JSONObject maxCreatedAtJSON = new JSONObject();
            maxCreatedAtJSON.put("maxCreatedAt", req.getMaxCreatedAt());
            List<FollowVO> followVOS = pageFollow(req, maxCreatedAtJSON);

            data.put("rsList", followVOS);
            // The sourceId of the last card becomes the paging cursor for the next request, or 0
            // when the page is empty.
            data.put("sourceId", CollectionUtils.isEmpty(followVOS) ? 0 : followVOS.get(followVOS.size() - 1).getSourceId());
            data.put("maxCreatedAt", maxCreatedAtJSON.getString("maxCreatedAt"));

            // Topic squares are shown only above the first page of the follow feed.
            if (req.getPageNo() == 1) {
                data.put("topicSquareArr", listTopic(req));
            }
        } else if (req.getColumnId() == 0) {
            // Must run before the recommend call so that the recommend service sees the cleared
            // exposure history when the user has just entered a new stage.
            deleteExpose(req);
            List<ContentVO> contentVOS = null;
            if (CollectionUtils.isEmpty(contentVOS)) {
                contentVOS = pageRecommendContent(req);
            }

            // Configured flow items are merged only into the first recommend page; later pages
            // come straight from the recommend service.
            if (req.getPageNo() == 1) {
                insertFlowItem(req.getPregnancyStage(), contentVOS, req.getUserId());
            }
            // Ad cards are inserted only for client versions 5.1.0 and above; older clients get
            // the plain content list.
            if (StringUtils.versionGreaterEqual(req.getApiVersion(), "5.1.0")){
                insertAdToFlow(contentVOS, req.getPregnancyStage(), req.getPageNo(),req.getColumnId(),req.getDeviceId());
            }
            data.put("rsList", contentVOS);
        } else if (req.getColumnId() > 0) {
            List<ContentVO> contentVOS =  pageOtherContent(req);
            if (StringUtils.versionGreaterEqual(req.getApiVersion(), "5.1.0")){
                insertAdToFlow(contentVOS,req.getPregnancyStage(), req.getPageNo(),req.getColumnId(),req.getDeviceId());
            }
            data.put("rsList", contentVOS);
        }
        return data;
    }

    /**
     * Places the stage's configured flow cards into the first recommend page. Each card has a
     * 1-based seq position up to 20. While the list holds fewer than 20 items the card is
     * appended; once it holds 20, the card replaces the item at seq - 1. For example, seq 5 on a
     * full 20-item page replaces index 4. The list length is read again for each card, so appends
     * can fill the page and switch later cards to replacing.
     */
    private void insertFlowItem(int pregnancyStage, List<ContentVO> contentVOS, long passportId) {


        // Flow items come from the cache or are built by getFlowJsonList, each with an attached
        // contentVO when its content was found.
        List<JSONObject> flowList = getFlowJsonList(pregnancyStage);
        if (CollectionUtils.isEmpty(flowList)) {
            return;
        }
        // Builds one like-status query per flow card. A sourceId that is not numeric is logged and
        // dropped, so that card just keeps hadLike false.
        List<JSONObject> actionParams = flowList.stream().map(item -> {
            try {
                ContentVO contentVO = item.getObject("contentVO", ContentVO.class);
                if (contentVO == null) {
                    return null;
                }

                JSONObject actionParam = new JSONObject();
                // siteId is fixed at 1 in every action query in this class.
                actionParam.put("sourceId", Long.valueOf(contentVO.getSourceId()));
                actionParam.put("sourceType", contentVO.getSocialType());
                actionParam.put("siteId", 1);
                return actionParam;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                log.error("parseSourceIdErr::", e);
                return null;
            }
        }).filter(item -> item != null).collect(Collectors.toList());
        // Like status is fetched only for a signed-in user (passportId above 0); otherwise the
        // empty map leaves every hadLike false.
        Map<Long, Object> sourceIdMap = actionParams != null && passportId > 0 ? findArticleActionDataMap(actionParams, passportId) : new HashMap<>();
        for (JSONObject flowJson : flowList) {
            int seq = flowJson.getIntValue("seq");
            // Cards positioned beyond 20 are ignored, since the first page holds 20 items and seq
            // - 1 must stay a valid index.
            if (seq > 20) {
                continue;
            }
            ContentVO contentVO = flowJson.getObject("contentVO", ContentVO.class);
            if (contentVO == null) {
                continue;
            }

            // The lookup is guarded by isLong because sourceIds parsed in the query step may have
            // been non-numeric and dropped.
            JSONObject actionDataItem = NumberUtil.isLong(contentVO.getSourceId()) ? (JSONObject) sourceIdMap.get(Long.valueOf(contentVO.getSourceId())) : null;
            contentVO.setHadLike(actionDataItem != null ? actionDataItem.getBooleanValue("isAgree") : false);

            int size = contentVOS.size();
            if (size < 20) {
                contentVOS.add(contentVO);
            } else {
                // Remove then add at the same index replaces the item in place, so the page keeps
                // exactly 20 entries.
                contentVOS.remove(seq - 1);
                contentVOS.add(seq - 1, contentVO);
            }
        }

    }

    /**
     * Returns the enriched flow list for a pregnancy stage. A cached list under the stage's Redis
     * key is returned as is. Otherwise up to 20 items with normal status are read from the app
     * config and grouped by contentType. Types 1 to 4 are fetched and built into ContentVOs, type
     * 5 is built as a topic guide card, and the ContentVO is attached to its flow item before the
     * list is cached.
     */
    private List<JSONObject> getFlowJsonList(int pregnancyStage) {

        // A cached list is returned even when it is empty, because only a missing key triggers a
        // rebuild.
        List<JSONObject> flowList = (List<JSONObject>) RedisClient.get(RedisKey.getHomeRecommendFlowKey(pregnancyStage));
        log.info("getFlowJsonList::cache = {}", JSON.toJSONString(flowList));
        if (flowList != null) {
            return flowList;
        }

        flowList = appConfigApi.getFlowList(pregnancyStage, 1, 0, StatusEnum.STATUS_NORMAL.getStatus(), 20);

        // An empty config result is not cached, so the config API is asked again on the next call.
        if (CollectionUtils.isEmpty(flowList)) {
            return Collections.emptyList();
        }
        Map<Integer, List<JSONObject>> contentTypeMap = flowList.stream().collect(Collectors.groupingBy(item -> item.getIntValue("contentType")));

        // Each content type is fetched in one batch call by its own endpoint, and the results are
        // merged before building so that buildContentList runs once.
        JSONArray noteContent = findContentByTypeAndIds(1, contentTypeMap);
        JSONArray articleContent = findContentByTypeAndIds(2, contentTypeMap);
        JSONArray askContent = findContentByTypeAndIds(3, contentTypeMap);
        JSONArray videoContent = findContentByTypeAndIds(4, contentTypeMap);

        JSONArray contentArray = new JSONArray();
        contentArray.addAll(noteContent);
        contentArray.addAll(articleContent);
        contentArray.addAll(askContent);
        contentArray.addAll(videoContent);
        // Built with passportId 0, so no viewer-specific state goes into the cached cards;
        // insertFlowItem adds hadLike per user later.
        List<ContentVO> contentVOs = contentBusinessService.buildContentList(contentArray, 0L);
        // Keyed by contentId with no merge function, so two built items sharing a contentId would
        // make Collectors.toMap throw IllegalStateException.
        Map<String, ContentVO> contentIdMap = contentVOs.stream().collect(Collectors.toMap(item -> item.getContentId(), item -> item));


        // Topic items are keyed by the theme id as a string, which matches the sourceId string of
        // a type 5 flow item.
        Map<String, JSONObject> topicIdMap = getIdMap(5, contentTypeMap);

        for (JSONObject flowJson : flowList) {
            String sourceId = flowJson.getString("sourceId");
            int contentType = flowJson.getIntValue("contentType");
            ContentVO contentVO = null;
            // Flow items of types 1 to 4 are matched by comparing sourceId with the built
            // contentId. An item whose content was not returned gets no contentVO and is skipped
            // by insertFlowItem.
            if (contentType == 1 || contentType == 2 || contentType == 3 || contentType == 4) {
                contentVO = contentIdMap.get(String.valueOf(sourceId));
            }
            if (contentType == 5) {
                JSONObject contentJson = topicIdMap.get(String.valueOf(sourceId));
                contentVO = buildTopicGuideVO(contentJson);
            }
            if (contentVO == null) {
                continue;
            }
            flowJson.put("contentVO", contentVO);
        }
        // The enriched list is stored with setMin and a lifetime argument of 5; flow cards shown
        // during that time come from this copy.
        RedisClient.setMin(RedisKey.getHomeRecommendFlowKey(pregnancyStage), flowList, 5);
        log.info("setFlowJsonList::cache = {}", JSON.toJSONString(flowList));
        return flowList;
    }

    /**
     * Builds an id-keyed map from one content type's fetch. Types 1 and 2 are keyed by each item's
     * "id". Type 5 is keyed by its theme id, holds the theme object, and drops items without a
     * theme. Every other type, or an empty fetch, returns an empty map.
     */
    public Map<String, JSONObject> getIdMap(int babyType, Map<Integer, List<JSONObject>> contentTypeMap) {


        JSONArray contents = findContentByTypeAndIds(babyType, contentTypeMap);
        if (CollectionUtils.isNotEmpty(contents)) {
            if (babyType == 1 || babyType == 2) {
                // No merge function, so a duplicate id in the response makes toMap throw.
                return contents.stream().collect(Collectors.toMap(item -> ((JSONObject) item).getString("id"), item -> (JSONObject) item));
            } else if (babyType == 5) {
                return contents.stream().filter(item -> {
                    JSONObject itemJson = (JSONObject) item;
                    return itemJson.getJSONObject("theme") != null;
                }).collect(Collectors.toMap(item -> {
                    JSONObject theme = ((JSONObject) item).getJSONObject("theme");
                    return String.valueOf(theme.getLongValue("id"));
                }, item -> {
                    JSONObject itemJson = (JSONObject) item;
                    return itemJson.getJSONObject("theme");
                }));
            }
        }
        return new HashMap<>();

    }

    /**
     * Fetches full records for every flow item of one content type in a single call. Types 1, 2
     * and 3 use the page endpoints with pageSize equal to the number of ids, so one page holds
     * them all. Type 4 uses the video endpoint and type 5 uses the topic service. Any other type,
     * or no items of that type, returns an empty array.
     */
    private JSONArray findContentByTypeAndIds(int babyType, Map<Integer, List<JSONObject>> contentTypeMap) {
        List<JSONObject> flow = contentTypeMap.get(babyType);
        if (CollectionUtils.isEmpty(flow)) {
            return new JSONArray();
        }

        // distinct drops repeated sourceIds, so the same content is requested once even if it is
        // configured at several positions.
        List<String> sourceIds = flow.stream().map(item -> item.getString("sourceId")).distinct().collect(Collectors.toList());
        if (babyType == 1) {


            // Ids are sent comma-joined, for example ["12","34"] becomes "12,34" with pageSize 2.
            JSONObject query = new JSONObject().fluentPut("pageSize", sourceIds.size())
                    .fluentPut("pageNo", 1).fluentPut("ids", StringUtils.join(sourceIds.toArray(), ","))
                    .fluentPut("site", "VallaVio");
            JSONObject jsonObject = contentApi.pagePost(query);
            JSONArray content = jsonObject.getJSONArray("content");
            if (CollectionUtils.isNotEmpty(content)) {
                // Each record is tagged with a content type name so that buildContentList can tell
                // the merged types apart.
                content.stream().forEach(item -> ((JSONObject) item).put("contentType", ContentTypeEnum.Post.getName()));
            }
            return content;
        } else if (babyType == 2) {
            JSONObject query = new JSONObject().fluentPut("pageSize", sourceIds.size())
                    .fluentPut("pageNo", 1).fluentPut("ids", StringUtils.join(sourceIds.toArray(), ","))
                    .fluentPut("site", "VallaVio");
            JSONObject jsonObject = contentApi.pageArticle(query);
            JSONArray content = jsonObject.getJSONArray("content");
            if (CollectionUtils.isNotEmpty(content)) {
                content.stream().forEach(item -> ((JSONObject) item).put("contentType", ContentTypeEnum.Article.getName()));
            }
            return content;
        } else if (babyType == 5) {
            return topicBusinessService.listTopicByIds(sourceIds);
        } else if (babyType == 3) {

            // The question query also passes the type number as babyType to the customized content
            // endpoint.
            JSONObject query = new JSONObject().fluentPut("pageSize", sourceIds.size())
                    .fluentPut("pageNo", 1).fluentPut("site", "VallaVio")
                    .fluentPut("ids", StringUtils.join(sourceIds.toArray(), ","))
                    .fluentPut("babyType", babyType);
            JSONObject jsonObject = contentApi.pageCustomizedContent(query);
            JSONArray content = jsonObject.getJSONArray("content");
            if (CollectionUtils.isNotEmpty(content)) {
                content.stream().forEach(item -> ((JSONObject) item).put("contentType", ContentTypeEnum.Question.getName()));
            }
            return content;
        } else if (babyType == 4) {
            // The video query sends no site field, unlike the post, article and question queries.
            JSONObject query = new JSONObject().fluentPut("pageSize", sourceIds.size())
                    .fluentPut("pageNo", 1).fluentPut("ids", StringUtils.join(sourceIds.toArray(), ","));
            JSONObject jsonObject = contentApi.pageVideo(query);
            JSONArray content = jsonObject.getJSONArray("content");
            if (CollectionUtils.isNotEmpty(content)) {
                content.stream().forEach(item -> ((JSONObject) item).put("contentType", ContentTypeEnum.Video.getName()));
            }
            return content;
        }
        return new JSONArray();
    }

    /**
     * Inserts ad cards into the first two pages of the recommend or column feed. Page 1 holds slot
     * 20, and slots 30 and 40 when the page is short. Page 2 holds slot 30 at index 9 and slot 40
     * at index 19. The follow feed (columnId below 0), empty lists and pages above 2 get no ads.
     * stage must be 1, 2 or 3 because it picks an element of the stage label array.
     */
    private void insertAdToFlow(List<ContentVO> vos, int stage,int pageNo,long columnId,String deviceId) {
        if(CollectionUtils.isEmpty(vos)||pageNo>2){
            return;
        }
        if(columnId<0){
            return;
        }
        String[] columnStrArr = {"推荐","栏目"};
        String[] stageStrArr = {"备孕","怀孕","育儿"};
        // Column 0 takes the first label and any positive column takes the second; these labels
        // form part of the ad location text.
        String columnStr = columnStrArr[columnId==0? 0:1];
        String stageStr = stageStrArr[stage-1];
        // The size is taken before any insert, so every branch below decides on the original page
        // length.
        int size = vos.size();
        // On page 1 a missing slot-20 ad ends the method, so slots 30 and 40 are not tried either.
        if(pageNo == 1){
            ContentVO contentVO = buildContentVOFromAd(columnStr,stageStr,20,deviceId);
            if(contentVO ==null){
                return;
            }
            if(size<20){
                vos.add(contentVO);
            }else{
                // Adding at index 19 moves the former 20th item to index 20, and removing index 20
                // drops it. This replaces the 20th item while keeping 20 entries.
                vos.add(19, contentVO);
                vos.remove(20);
            }
            // A short first page, with fewer than 20 items, is the whole feed on the client, so
            // slots 30 and 40 are appended to it rather than waiting for page 2.
            if(size<20){
                ContentVO contentVO30 = buildContentVOFromAd(columnStr,stageStr,30,deviceId);
                if(contentVO30!=null){
                    vos.add(contentVO30);
                }
                ContentVO contentVO40 = buildContentVOFromAd(columnStr,stageStr,40,deviceId);
                if(contentVO40!=null){
                    vos.add(contentVO40);
                }
            }
        }else if(pageNo == 2){
            // On page 2, slot 30 replaces the 10th item of a list with at least 10 items;
            // otherwise it is appended.
            ContentVO contentVO30 = buildContentVOFromAd(columnStr,stageStr,30,deviceId);
            if(contentVO30!=null){
                if(size<10){
                    vos.add(contentVO30);
                }else{
                    vos.add(9, contentVO30);
                    vos.remove(10);
                }
            }
            ContentVO contentVO40 = buildContentVOFromAd(columnStr,stageStr,40,deviceId);
            if(contentVO40!=null){
                // The check uses the size before slot 30 was added. A 15-item page gets slot 30 at
                // index 9 and then slot 40 appended as the 16th card.
                if(size<20){
                    vos.add(contentVO40);
                }else{
                    vos.add(19, contentVO40);
                    vos.remove(20);
                }
            }
        }

    }

    /**
     * Turns the ad configured for one feed slot into an ad card, or returns null when no ad is
     * served for this device. The slot is named by the column label, stage label and position, and
     * that name is mapped to an AdvertisementType.
     */
    private ContentVO buildContentVOFromAd(String columnStr, String stageStr, int seq,String deviceId) {
        // The location text must match the names known to AdvertisementMapper exactly; changing
        // the template breaks the lookup.
        String adCodeTemp = "首页-%s-%s-瀑布流卡片-第%d则";
        String location = String.format(adCodeTemp,columnStr,stageStr,seq);
        AdvertisementType adType = AdvertisementMapper.getTypeByLocation(location);
        AdvertisementVO ad = advertisementService.getAdvertisement( adType, deviceId);
        if(ad ==null){
            return null;
        }
        ContentVO contentVO = new ContentVO();
        contentVO.setImage(ImageUtil.getOriginUrl(ad.getMedia()));
        // contentType 13 marks the card as an ad for the client, and the full ad fields travel in
        // the nested AD object.
        contentVO.setContentType(13);
        contentVO.setBusinessType(1);
        ContentVO.AD contentAd = new ContentVO.AD();
        contentAd.setCcUri(ad.getCcUri());
        contentAd.setEnableClose(ad.getEnableClose());
        contentAd.setFromType(ad.getFromType());
        contentAd.setLocation(location);
        contentAd.setCc3dUri(ad.getCc3dUri());
        contentAd.setVc3dUri(ad.getVc3dUri());
        contentAd.setProtocol(ad.getProtocol());
        contentAd.setVcUri(ad.getVcUri());

        contentVO.setAd(contentAd);
        // showAd mirrors the ad's enableClose flag.
        contentVO.setShowAd(contentAd.getEnableClose());
        return contentVO;
    }

    /**
     * Builds a topic guide card from a topic record. A null record gives null, and the caller then
     * skips that flow item. Counts go out as strings, for example themeRelationNum 42 gives a
     * guide line ending in 42 followed by its label.
     */
    private ContentVO buildTopicGuideVO(JSONObject topicJson) {
        if (topicJson == null) {
            return null;
        }
        ContentVO vo = new ContentVO();
        // Topic cards have no content id; the topic is identified through sourceId and the topic
        // guide url instead.
        vo.setContentId(null);
        vo.setContentType(5);

        // The cover is resized to width 700; height 0 is passed to ImageUtil.reSize.
        vo.setImage(ImageUtil.reSize(topicJson.getString("coverPictureUrl"), 700, 0));
        vo.setTitle(topicJson.getString("name"));

        vo.setUrl(H5Utils.getTopicGuideUrl(null, null, null, String.valueOf(topicJson.getLongValue("id"))));
        vo.setSourceId(String.valueOf(topicJson.getLongValue("id")));
        vo.setJoinCount(String.valueOf(topicJson.getLongValue("sourceAuthorNum")));

        vo.setTopicGuide("话题·" + (topicJson.getLongValue("themeRelationNum")) + "篇笔记");

        vo.setSocialType(SocialTypeEnum.TOPIC.getSocialValue());
        vo.setBusinessType(1);

        return vo;
    }


    /**
     * Delegates straight to the app config service.
     */
    @Override
    public JSONObject getOptions(int stage, String apiVersion, Long passportId, Integer review, String deviceId) {
        return appConfigApi.getHomeConfig(stage, apiVersion, passportId, review, deviceId);
    }

    /**
     * Loads one page of a column's content from the recommend service. The column's tag ids
     * restrict the results, and the viewer's two stage tags are sent as well. A positive
     * secColumnId, the sub-column, takes priority over columnId. A failed call gives an empty
     * list.
     */
    public List<ContentVO> pageOtherContent(HomeIndexReq req) {

        Integer targetColumnId;
        if (req.getSecColumnId() != null && req.getSecColumnId() > 0) {
            targetColumnId = req.getSecColumnId();
        } else {
            targetColumnId = req.getColumnId();
        }

        // Tags are read for the chosen column, so a sub-column narrows results to its own tags.
        List<Long> tagIds = appConfigApi.getTagIdsByColumnId(targetColumnId);

        JSONObject params = new JSONObject();
        // Stage ids go out as strings, for example "207" and "0", because the recommend service
        // receives them in that form.
        Integer userStage1Id =  parseUserStage1Id(req);
        Integer userStage2Id =  parseUserStage2Id(req);
        params.put("userStage1Id", String.valueOf(userStage1Id));
        params.put("userStage2Id", String.valueOf(userStage2Id));
        params.put("num", req.getPageNo());
        // The recommend service gets the device id as its userId, so paging and exposure history
        // follow the device, not the account.
        params.put("userId", req.getDeviceId());
        params.put("pointTagIds", tagIds);

        // postJSON returns null on a non-200 status, an empty body or an exception, which all end
        // in an empty page.
        JSONObject data = postJSON(CONTENT_API_BASE + OTHER_COLUMN_PAGE_URI, params);
        if (data == null) {
            return new ArrayList<>();
        }
        return contentBusinessService.buildContentList(data.getJSONArray("content"), req.getUserId());
    }

    /**
     * Loads one recommend page in the same way as pageOtherContent but without tag filtering. A
     * null response gives an empty list that homePage can still fill with flow cards and ads.
     */
    public List<ContentVO> pageRecommendContent(HomeIndexReq req) {


        JSONObject params = new JSONObject();
        Integer userStage1IdNum = parseUserStage1Id(req);
        Integer userStage2Id =  parseUserStage2Id(req);
        params.put("userStage1Id", String.valueOf(userStage1IdNum));
        params.put("userStage2Id", String.valueOf(userStage2Id));
        params.put("num", req.getPageNo());
        params.put("userId", req.getDeviceId());


        JSONObject data = postJSON(CONTENT_API_BASE + RECOMMEND_COLUMN_PAGE_URI, params);
        log.debug("pageRecommendContent: passportId = {}, params = {}, result = {}", req.getUserId(), params.toJSONString(), data);
        if (data == null) {
            return new ArrayList<>();
        }
        return contentBusinessService.buildContentList(data.getJSONArray("content"), req.getUserId());
    }

    /**
     * Maps pregnancy stage 1, 2 or 3 to a fixed first-level tag id; any other stage falls back to
     * the stage 1 id.
     */
    private Integer parseUserStage1Id(HomeIndexReq req) {
        return req.getPregnancyStage() == 1 ? 207 : req.getPregnancyStage() == 2 ? 208 : req.getPregnancyStage() == 3 ? 209 : 207;
    }

    /**
     * Derives the second-level stage tag from the timeline. BabyTimelineExt formats the timeline
     * into a display label, and that label is looked up in ContentTagConstant.NAME_TAG_ID_MAP. A
     * blank label or one missing from the map yields 0.
     */
    private Integer parseUserStage2Id(HomeIndexReq req) {
        BabyTimelineExt ext = new BabyTimelineExt();
        // The format strings must match the names in NAME_TAG_ID_MAP exactly, or the lookup finds
        // nothing.
        ext.calDisplayTimeLine(req.getTimeline(), "时间轴:孕%s", "时间轴:%d周","时间轴:2月", "时间轴:%s月", "时间轴:%s岁");
        String displayTimeLine = ext.getDisplayTimeLine();
        Integer userStage2Id = 0;
        if(StringUtils.isNotBlank(displayTimeLine)){
            Integer stage2TagId = ContentTagConstant.NAME_TAG_ID_MAP.get(displayTimeLine);
            userStage2Id = stage2TagId!=null? stage2TagId:0;
        }
        return userStage2Id;
    }


    /**
     * Loads one page of the follow feed, either from FeedApi (new clients) or from the connect
     * service by lastId (older ones). When the request had no maxCreatedAt, the first item's
     * createdAt is written into maxCreatedAtJSON, so later pages stay anchored to the first page.
     */
    public List<FollowVO> pageFollow(HomeIndexReq req, JSONObject maxCreatedAtJSON) {

        // These params are used only on the older path; the FeedApi call takes its values directly
        // from the request.
        JSONObject params = new JSONObject();
        params.put("userId", req.getUserId());
        params.put("appId", 1);
        params.put("lastId", req.getSourceId());
        params.put("pageSize", req.getPageSize());

        List<FollowVO> list;

        // Version 5.2.0 and later, compared part by part as numbers, read the follow feed from
        // FeedApi; older versions use the connect service by lastId.
        if (StringUtils.versionGreaterEqual(req.getApiVersion(), "5.2.0")) {
            JSONObject data = getFeedInfo(1, req.getPageNo(), req.getPageSize(), req.getCookie(), req.getMaxCreatedAt(), req.getOnShelve());
            JSONArray array = data != null ? data.getJSONArray("content") : null;
            list = buildNewVersionFollowList(array, req.getUserId(), req.getSourceId(), req.getPageNo());
        } else {
            JSONObject data = getJSONReturnData(CONNECT_API_BASE + CONNECT_FOLLOW_CONTENT_URI, params);
            list = buildFollowContentList(data, req.getUserId(), req.getSourceId(), req.getPageNo());
        }
        // A value already sent by the client is kept, so only the first page sets the anchor.
        String maxCreatedAt = maxCreatedAtJSON.getString("maxCreatedAt");
        if (StringUtils.isBlank(maxCreatedAt) && list != null && !list.isEmpty()) {
            maxCreatedAt = list.get(0).getCreatedAt();
            maxCreatedAtJSON.put("maxCreatedAt", maxCreatedAt);
        }
        return list;
    }


    /**
     * Builds old-style follow cards from the connect service's resultList. A null response falls
     * back to topic recommendations only on page 1. An empty resultList falls back only when the
     * cursor sourceId is "0", meaning the start of the feed; otherwise it gives an empty list.
     * Counts, titles and names are filled afterwards by installFollow.
     */
    private List<FollowVO> buildFollowContentList(JSONObject data, long passportId, String sourceId, int pageNo) {
        List<FollowVO> list = new ArrayList<>();
        if (data == null) {
            if (pageNo == 1) {
                list = getFollowVOS(passportId);
            }
            return list;
        }
        JSONArray contentArr = data.getJSONArray("resultList");
        if (CollectionUtils.isEmpty(contentArr)) {
            if ("0".equals(sourceId)) {
                return getFollowVOS(passportId);
            }
            return Collections.emptyList();
        }


        List<JSONObject> params = new ArrayList<>();
        List<JSONObject> actionParams = new ArrayList<>();
        List<Long> users = new ArrayList<>();
        List<String> commentUrls = new ArrayList<>();

        // Each note's batch query, action query and comment url are added in the same pass that
        // builds its card, so the three lists line up with the cards.
        for (Object item : contentArr) {
            JSONObject content = (JSONObject) item;
            FollowVO vo = new FollowVO();


            // The avatar is derived from the author id and FACE_URL, with no remote call.
            vo.setFromIcon(StringUtils.getUserLogo(content.getLongValue("userId"), FACE_URL));

            vo.setSourceId(String.valueOf(content.getLongValue("id")));

            vo.setFromId(content.getLongValue("userId"));

            //从缓存获取作者名称，统一从UC获取
            if (UserRedis.hasUserInfo(content.getLongValue("userId"), "nickName")) {
                vo.setFromName(UserRedis.hgetUserInfoByItem(content.getLongValue("userId"), "nickName"));
            } else {
                //UC获取作者名称
                users.add(content.getLongValue("userId"));
            }

            // Title and content set here are provisional; installFollow replaces them with the
            // values from the batch note lookup.
            vo.setContent(content.getString("content") == null ? "" : content.getString("content"));
            vo.setTitle("N/A".equals(content.getString("title")) ? "" : content.getString("title"));
            vo.setUrl(H5Utils.getNoteUrl(null, null, null, vo.getSourceId(), String.valueOf(content.getLongValue("userId"))));
            vo.setContentType(1);
            vo.setSocialType(SocialTypeEnum.getSocialTypeByBabyType(1));
            list.add(vo);

            JSONObject singleParams = new JSONObject();
            singleParams.put("noteId", vo.getSourceId());
            singleParams.put("userId", vo.getFromId());
            params.add(singleParams);

            // sourceId comes from getLongValue, so it is always numeric and this parse cannot
            // fail.
            try {
                JSONObject actionParam = new JSONObject();
                actionParam.put("sourceId", Long.valueOf(vo.getSourceId()));
                actionParam.put("sourceType", vo.getSocialType());
                actionParam.put("siteId", 1);
                actionParams.add(actionParam);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // The comment url for each note is collected so that findCommentMap fetches all
            // comment totals in one call.
            commentUrls.add(H5Utils.getCommentUrl(Long.parseLong(vo.getSourceId()), vo.getContentType()));
        }

        // The same actionParams list serves as both the stat query and the like-status query,
        // since both take sourceId, sourceType and siteId.
        installFollow(list, params, actionParams, actionParams, passportId, users, commentUrls);

        return list;
    }

    /**
     * Fills the remaining fields of old-style follow cards from batch lookups done once for the
     * whole page: action counts, like and collect status, note details, author nicknames and
     * comment totals. Each card then reads its own entry by sourceId. A null query list skips that
     * lookup and leaves the defaults. users must not be null because its size is read.
     */
    public void installFollow(List<FollowVO> list, List<JSONObject> params, List<JSONObject> statParams, List<JSONObject> articleInfoArr, long passportId, List<Long> users, List<String> commentUrls) {

        Map<Long, Object> idToArticleMap = statParams != null ? findActionCountMap(statParams) : new HashMap<>();
        Map<Long, Object> sourceIdMap = articleInfoArr != null ? findArticleActionDataMap(articleInfoArr, passportId) : new HashMap<>();
        JSONObject data = params != null ? findArticleInfoMap(params) : new JSONObject();
        // UC is called only for authors whose nickname was not cached.
        JSONObject usersBatch = users.size() > 0 ? userInfoFromUC.getbatchUserInfo(users) : new JSONObject();
        JSONArray userArray = usersBatch.getJSONArray("accounts");
        Map<Long, JSONObject> userMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(userArray)) {
            // Later duplicates win, so repeated userIds in the UC reply cannot break the map.
            userMap = userArray.stream().collect(Collectors.toMap(item -> ((JSONObject) item).getLongValue("userId"), item -> (JSONObject) item, (key1, key2) -> key2));
        }

        // Comment totals are keyed by the sourceId string taken from each comment url.
        Map<String, Integer> sourceIdToTotalMap = commentUrls != null ? findCommentMap(commentUrls) : new HashMap<>();

        Long currentTime = System.currentTimeMillis();

        for (FollowVO followVO : list) {
            // Title, content and images come from the batch note lookup. When a note is missing,
            // the card gets empty text and no images.
            JSONObject note = data.getJSONObject(followVO.getSourceId());
            followVO.setTitle(note != null ? note.getString("title") : "");
            followVO.setContent(note != null ? note.getString("content") == null ? "" : note.getString("content") : "");
            // Images are resized to width 700 and capped at 9; with 12 images only the first 9 are
            // kept.
            if (note != null && CollectionUtils.isNotEmpty(note.getJSONArray("images"))) {
                List<String> imageUrls = note.getJSONArray("images").toJavaList(String.class);
                imageUrls = imageUrls.stream().map(item -> ImageUtil.reSize(item, 700, 0)).collect(Collectors.toList());
                followVO.setImageArr(imageUrls.size() > 9 ? imageUrls.subList(0, 9) : imageUrls);
            } else {
                followVO.setImageArr(Collections.emptyList());
            }

            if (sourceIdToTotalMap.get(followVO.getSourceId()) != null) {
                followVO.setCommentCount(NumberUtils.getCountString(sourceIdToTotalMap.get(followVO.getSourceId())));
            } else {
                followVO.setCommentCount("0");
            }

            // Display counts add the real and fake figures, while the Num fields hold only the
            // real figure. For example, collectCount 3 and fakeCollectCount 10 give a display
            // string for 13 but collectCountNum 3.
            JSONObject statItem = (JSONObject) idToArticleMap.get(Long.valueOf(followVO.getSourceId()));
            followVO.setCollectCountNum(statItem != null ? statItem.getIntValue("collectCount") : 0);
            followVO.setCollectCount(statItem != null ? NumberUtils.getCountString(statItem.getLongValue("collectCount") + statItem.getLongValue("fakeCollectCount")) : "0");
            followVO.setShareCount(statItem != null ? NumberUtils.getCountString(statItem.getLongValue("shareCount") + statItem.getLongValue("fakeShareCount")) : "0");
            followVO.setLikeCount(statItem != null ? NumberUtils.getCountString(statItem.getLongValue("agreeCount") + statItem.getLongValue("fakeAgreeCount")) : "0");
            followVO.setLikeCountNum(statItem != null ? statItem.getIntValue("agreeCount") : 0);

            JSONObject actionDataItem = (JSONObject) sourceIdMap.get(Long.valueOf(followVO.getSourceId()));
            followVO.setHadLike(actionDataItem != null ? actionDataItem.getBooleanValue("isAgree") : false);
            followVO.setHadCollect(actionDataItem != null ? actionDataItem.getBooleanValue("isCollect") : false);
            // Follow status is left null on these cards; the client already follows every author
            // in this feed.
            followVO.setHadFollow(null);
            // A nickname fetched from UC is written back to the Redis user cache, so the next page
            // finds it there and skips UC.
            JSONObject userInfo = userMap.get(followVO.getFromId());
            if (userInfo != null) {
                followVO.setFromName(userInfo.getString("nickName"));
                UserRedis.hsetUserInfo(followVO.getFromId(), "nickName", userInfo.getString("nickName"));
            }
        }
    }


    /**
     * Returns the FeedApi response, or null when it is null or has no keys, so callers only need a
     * null check.
     */
    public JSONObject getFeedInfo(long appId, long num, long size, String cookie, String maxCreatedAt, Boolean onShelve) {

        JSONObject feed = feedApi.getFeedInfo(appId, num, size, cookie, maxCreatedAt, onShelve);
        if (feed == null || feed.isEmpty()) {
            return null;
        }
        return feed;
    }


    /**
     * Builds new-style follow cards from FeedApi content, which covers several content types. Each
     * item gets author details, talent badges, a type-specific url, topics, a video block for
     * video types and images. The batch queries needed by installNewVersionFollow are gathered
     * along the way. An empty feed falls back to topic recommendations on page 1 and gives an
     * empty list on other pages.
     */
    public List<FollowVO> buildNewVersionFollowList(JSONArray contentArr, long passportId, String sourceId, int pageNo) {
        List<FollowVO> list = new ArrayList<>();
        if (CollectionUtils.isEmpty(contentArr)) {
            if (pageNo == 1) {
                list = getFollowVOS(passportId);
            }
            return list;
        }
        List<JSONObject> params = new ArrayList<>();
        List<JSONObject> actionParams = new ArrayList<>();
        List<Long> userIdsQuery = new ArrayList<>();
        List<String> commentUrls = new ArrayList<>();
        JSONObject meta = new JSONObject();

        // Avatars for all authors are fetched in one call. Items without an author put 0 in the
        // list but get an empty icon below.
        List<Long> passportIds = parsePassportIdsFromConnectNewVersion(contentArr);
        Map<Long, String> gravatars = UserUtil.getGravatars(passportIds);

        List<Long> fromIds = new ArrayList<>();
        for (Object item : contentArr) {
            JSONObject content = (JSONObject) item;
            FollowVO vo = new FollowVO();
            JSONObject author = content.getJSONObject("author");
            // -1 marks a card with no usable author; it leads to an empty avatar and will not
            // match any talent.
            long userId = -1l;
            if (author != null && author.containsKey("passportId")) {
                userId = author.getLongValue("passportId");
            }
            if (author != null) {
                //从缓存获取作者名称，统一从UC获取
                if (UserRedis.hasUserInfo(author.getLongValue("passportId"), "nickName")) {
                    vo.setFromName(UserRedis.hgetUserInfoByItem(author.getLongValue("passportId"), "nickName"));
                } else {
                    //UC获取作者名称
                    userIdsQuery.add(author.getLongValue("passportId"));
                }
            } else {
                vo.setFromName("");
            }

            // An author with no entry in the avatar map gets a null icon.
            vo.setFromIcon(userId == -1 ? "" : gravatars.get(userId));

            vo.setSourceId(content.getString("referId"));
            vo.setContentId(content.getString("id"));
            vo.setFromId(userId);
            fromIds.add(userId);

            // Talent fields start at neutral defaults (-1 or empty) and are replaced below only
            // when the author is a known talent.
            vo.setAgencyLevel(-1);         //机构等级
            vo.setAgencyDesc("");          //蓝V认证描述
            vo.setInsiderFlag(-1);         //专家标志
            vo.setLogoUrl("");             //专家头像
            vo.setTalentName("");          //专家名字

            // Metadata is stored by content id, an empty object when the item has none.
            // installNewVersionFollow reads it back by contentId for the count figures.
            meta.put(content.getString("id"), content.getJSONObject("metaData") != null ? content.getJSONObject("metaData") : new JSONObject());
            // Each item's metaData is saved by content id so that installNewVersionFollow can
            // later add its figures to the counts.
            vo.setContent(contentBusinessService.parseContent(content));

            vo.setTitle("N/A".equals(content.getString("title")) ? "" : content.getString("title"));
            // An unknown type name gives null, and every later use falls back to type value 1.
            ContentTypeEnum contentTypeEnum = ContentTypeEnum.getSourceByName(content.getString("contentType"));
            vo.setUrl(H5Utils.getWapUrl(contentTypeEnum != null ? contentTypeEnum.getValue() : 1,
                    content.getString("id"), content.getString("site"),
                    content.getString("biz"),
                    content.getString("referId"),
                    null));
            vo.setBiz(content.getString("biz"));
            vo.setSite(content.getString("site"));
            vo.setCreatedAt(content.getString("createdAt"));

            // 视频：metaData.videoType=1 时 contentType 取 4，否则取 10
            JSONObject metaData = content.getJSONObject("metaData");
            // Only a video item (type value 4) that has metaData is split by videoType; a video
            // without metaData keeps 4.
            if (contentTypeEnum != null && contentTypeEnum.getValue() == 4 && metaData != null) {
                Integer videoType = metaData.getInteger("videoType");
                vo.setContentType((videoType != null && videoType == 1) ? 4 : 10);
                log.info("关注列表::构建新版follow列表--1:: contentTypeEnum = {}, metaData = {}, videoType = {}, vo.getContentType = {}",
                        contentTypeEnum, metaData, videoType, vo.getContentType());
            } else {
                vo.setContentType(contentTypeEnum != null ? contentTypeEnum.getValue() : 1);
                log.info("关注列表::构建新版follow列表--2:: contentTypeEnum = {}, vo.getContentType = {}", contentTypeEnum, vo.getContentType());
            }

            // Topics are taken from metaData.topicIds; no metaData or no ids gives an empty list.
            List<FollowVO.TopicVO> topicVOS = buildTopicArr(metaData);
            vo.setTopicArr(topicVOS);

            // Video cards use the first cover image as is, unless a later image is marked as the
            // big or cover image, whose url is then resized to width 700.
            if (vo.getContentType() == 4 || vo.getContentType() == 10) {
                FollowVO.VideoVO videoVO = new FollowVO.VideoVO();
                JSONArray images = content.getJSONArray("coverImages");
                if (CollectionUtils.isNotEmpty(images)) {
                    String coverImage = "";
                    for (int i = 0; i < images.size(); i++) {
                        JSONObject image = (JSONObject) images.get(i);
                        if (i == 0) {
                            coverImage = image.getString("url");
                        } else if ("bigImage".equals(image.getString("desc")) || "封面图".equals(image.getString("desc"))) {
                            coverImage = ImageUtil.reSize(image.getString("url"), 700, 0);
                            break;
                        }
                    }
                    videoVO.setImage(coverImage);
                }
                // Play count shows 0 when metaData or viewNum is missing.
                videoVO.setPlayCount(metaData != null && metaData.getLong("viewNum") != null ? NumberUtils.getCountString(metaData.getLongValue("viewNum")) : "0");
                videoVO.setPlayCountNum(metaData != null && metaData.getLong("viewNum") != null ? metaData.getInteger("viewNum") : 0);
                videoVO.setLength(content.getIntValue("duration"));

                vo.setVideo(videoVO);
            }

            // Every card, including videos, also gets the resized cover images, capped at 9.
            JSONArray coverImages = content.getJSONArray("coverImages");
            if (CollectionUtils.isNotEmpty(coverImages)) {
                List<String> urls = coverImages.stream().map(imageJson -> {
                    return ImageUtil.reSize(((JSONObject) imageJson).getString("url"), 700, 0);
                }).collect(Collectors.toList());

                vo.setImageArr(urls.size() > 9 ? urls.subList(0, 9) : urls);
            } else {
                vo.setImageArr(Collections.emptyList());
            }

            // The social type follows the same fallback to type value 1 as the content type.
            vo.setSocialType(SocialTypeEnum.getSocialTypeByBabyType(contentTypeEnum != null ? contentTypeEnum.getValue() : 1));

            list.add(vo);

            JSONObject singleParams = new JSONObject();
            singleParams.put("noteId", vo.getSourceId());
            singleParams.put("userId", vo.getFromId());
            params.add(singleParams);

            // A non-numeric referId makes Long.valueOf throw, so that card gets no action query
            // and no comment url and keeps default counts.
            try {
                JSONObject actionParam = new JSONObject();
                actionParam.put("sourceId", Long.valueOf(vo.getSourceId()));
                actionParam.put("sourceType", vo.getSocialType());
                actionParam.put("siteId", 1);
                actionParams.add(actionParam);
                // The comment url for each item with a numeric sourceId is collected so that all
                // counts come back in a single batch call.
                commentUrls.add(H5Utils.getCommentUrl(Long.parseLong(vo.getSourceId()), vo.getContentType()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

        }
        // Talent info for all authors comes in one call and is matched to cards by passport id; an
        // author with no match keeps the defaults set earlier.
        List<TalentVO> talents = pgcApi.getTalentByPassportIds(fromIds);
        if (talents != null && !talents.isEmpty()) {
            for (FollowVO followVO : list) {
                for (TalentVO talentVO : talents) {
                    if (followVO.getFromId() == talentVO.getPassportId()) {
                        followVO.setAgencyLevel(talentVO.getAgencyLevel());         //机构等级
                        followVO.setAgencyDesc(StringUtils.isBlank(talentVO.getAgencyDesc()) ? "" : talentVO.getAgencyDesc());          //蓝V认证描述
                        followVO.setInsiderFlag(talentVO.getInsiderFlag());         //专家标志
                        followVO.setLogoUrl(talentVO.getLogoUrl());                 //专家头像
                        followVO.setTalentName(talentVO.getTalentName());           //专家名字
                    }
                }
            }
        }

        // As in the old path, actionParams is passed as both the stat query and the like-status
        // query.
        installNewVersionFollow(list, params, actionParams, actionParams, passportId, commentUrls, meta, userIdsQuery);
        return list;
    }

    /**
     * Resolves metaData.topicIds into id and title pairs. Titles are read from the per-topic Redis
     * cache. If any id is not cached, the partial list is thrown away and all ids are fetched
     * again in one call to the connect topic list. Each name loses one leading '#', and the result
     * is cached. For example, with ids [11, 12] and only 11 cached, both are fetched again.
     */
    private List<FollowVO.TopicVO> buildTopicArr(JSONObject metaData) {
        JSONArray topicIds = metaData != null ? metaData.getJSONArray("topicIds") : null;
        List<FollowVO.TopicVO> topicVOS = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(topicIds)) {

            boolean flag = false;
            for (Object topicId : topicIds) {
                if (RedisClient.hasKey("topicName:ID_" + topicId)) {
                    FollowVO.TopicVO topicVO = new FollowVO.TopicVO();
                    // Topic ids must be JSON numbers, since the cache hit path casts them to
                    // Number.
                    topicVO.setId(((Number) topicId).longValue());
                    topicVO.setTitle((String) RedisClient.get("topicName:ID_" + topicId));
                    topicVOS.add(topicVO);
                } else {
                    flag = true;
                }
            }

            // 有任一话题名未缓存时，整体重新查询
            if (flag) {
                // Rebuilt from scratch, so the order and contents of the result follow the remote
                // reply, not the cached order.
                topicVOS = new ArrayList<>();
                JSONObject topicParams = new JSONObject();
                List<JSONObject> collect = topicIds.stream().map(topicId -> {
                    JSONObject query = new JSONObject();
                    query.put("id", topicId);
                    query.put("siteId", 1);
                    return query;
                }).collect(Collectors.toList());

                topicParams.put("themeList", collect);
                JSONArray topics = postJSONGetArr(CONNECT_API_BASE + CONNECT_TOPIC_LIST_URI, topicParams);
                if (CollectionUtils.isNotEmpty(topics)) {
                    topicVOS = topics.stream().map(topic -> {
                        JSONObject topicMesg = (JSONObject) topic;
                        JSONObject theme = topicMesg.getJSONObject("theme");
                        if (theme == null)
                            return null;
                        FollowVO.TopicVO topicVO = new FollowVO.TopicVO();
                        topicVO.setId(theme.getLongValue("id"));
                        // The stored title drops one leading '#', so "#abc" is kept as "abc".
                        if (theme.getString("name").charAt(0) == '#') {
                            String title = theme.getString("name").substring(1);
                            topicVO.setTitle(title);
                        } else {
                            topicVO.setTitle(theme.getString("name"));
                        }
                        // Titles are cached per topic id with setMin and argument 5, filling the
                        // cache for later calls.
                        RedisClient.setMin("topicName:ID_" + topicVO.getId(), topicVO.getTitle(), 5);
                        return topicVO;
                    }).filter(topicItem -> topicItem != null).collect(Collectors.toList());
                }
            }

        } else {
            // Without topic ids the result is an immutable empty list.
            topicVOS = Collections.emptyList();
        }
        return topicVOS;
    }

    /**
     * Picks a cover url from an image array using the same rule as the video cards in
     * buildNewVersionFollowList. An empty array gives "". A single image gives its url unresized.
     * Otherwise the first url is the default, replaced by the resized url of the first later image
     * marked as the big image or the cover image.
     */
    public String parseCoverImage(JSONArray images) {
        if (CollectionUtils.isEmpty(images)) {
            return "";
        }
        if (images.size() == 1) {
            JSONObject imageJson = (JSONObject) images.get(0);
            return imageJson.getString("url");
        }
        String coverImage = "";
        for (int i = 0; i < images.size(); i++) {
            JSONObject image = (JSONObject) images.get(i);
            if (i == 0) {
                coverImage = image.getString("url");
            } else if ("bigImage".equals(image.getString("desc")) || "封面图".equals(image.getString("desc"))) {
                coverImage = ImageUtil.reSize(image.getString("url"), 700, 0);
                break;
            }
        }
        return coverImage;
    }

    /**
     * Returns every image url resized to width 700 with no limit on count; an empty or null array
     * gives an immutable empty list.
     */
    public List<String> exactImages(JSONArray images) {
        if (CollectionUtils.isEmpty(images)) {
            return Collections.emptyList();

        }
        List<String> imageUrls = images.stream().map(item -> {
            String url = ((JSONObject) item).getString("url");
            return ImageUtil.reSize(url, 700, 0);
        }).collect(Collectors.toList());

        return imageUrls;
    }

    /**
     * Fills new-style follow cards from page-wide batch lookups, like installFollow. Here the
     * display counts add each item's own metaData figures from meta, looked up by contentId, in
     * place of fake counts. meta must hold an entry for every card's contentId;
     * buildNewVersionFollowList always stores one, using an empty object when an item has none.
     */
    public void installNewVersionFollow(List<FollowVO> list, List<JSONObject> params, List<JSONObject> statParams, List<JSONObject> articleInfoArr, long passportId, List<String> commentUrls, JSONObject meta, List<Long> userIds) {

        Map<Long, Object> idToArticleMap = statParams != null ? findActionCountMap(statParams) : new HashMap<>();
        Map<Long, Object> sourceIdMap = articleInfoArr != null ? findArticleActionDataMap(articleInfoArr, passportId) : new HashMap<>();
        JSONObject data = params != null ? findArticleInfoMap(params) : new JSONObject();
        Map<String, Integer> sourceIdToTotalMap = commentUrls != null ? findCommentMap(commentUrls) : new HashMap<>();

        // UC is asked only for authors whose nickname was missing from the Redis cache.
        JSONObject usersBatch = CollectionUtils.isNotEmpty(userIds) ? userInfoFromUC.getbatchUserInfo(userIds) : new JSONObject();
        JSONArray userArray = usersBatch.getJSONArray("accounts");
        Map<Long, JSONObject> userMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(userArray)) {
            userMap = userArray.stream().collect(Collectors.toMap(item -> ((JSONObject) item).getLongValue("userId"), item -> (JSONObject) item, (key1, key2) -> key2));
        }

        // Title, content and images are not replaced here; they keep what
        // buildNewVersionFollowList took from the feed.
        for (FollowVO followVO : list) {
            if (sourceIdToTotalMap.get(followVO.getSourceId()) != null) {
                followVO.setCommentCount(NumberUtils.getCountString(sourceIdToTotalMap.get(followVO.getSourceId())));
            } else {
                followVO.setCommentCount("0");
            }

            JSONObject metaData = meta.getJSONObject(followVO.getContentId());

            // Missing metaData figures count as 0. For example, agreeCount 5 from stats plus
            // metaData agreeCount 20 gives a like display string for 25, while likeCountNum stays
            // 5.
            long metaCollectCount = metaData.containsKey("collectCount") ? metaData.getLongValue("collectCount") : 0;
            long metaShareCount = metaData.containsKey("shareCount") ? metaData.getLongValue("shareCount") : 0;
            long metaAgreeCount = metaData.containsKey("agreeCount") ? metaData.getLongValue("agreeCount") : 0;

            // isLong guards the lookups, because new-style sourceIds may not be numeric; such
            // cards keep "0" counts and false flags.
            JSONObject statItem = NumberUtil.isLong(followVO.getSourceId()) ? (JSONObject) idToArticleMap.get(Long.valueOf(followVO.getSourceId())) : null;
            followVO.setCollectCountNum(statItem != null ? statItem.getIntValue("collectCount") : 0);
            followVO.setCollectCount(statItem != null ? NumberUtils.getCountString(statItem.getLongValue("collectCount") + metaCollectCount) : "0");
            followVO.setShareCount(statItem != null ? NumberUtils.getCountString(statItem.getLongValue("shareCount") + metaShareCount) : "0");
            followVO.setLikeCount(statItem != null ? NumberUtils.getCountString(statItem.getLongValue("agreeCount") + metaAgreeCount) : "0");
            followVO.setLikeCountNum(statItem != null ? statItem.getIntValue("agreeCount") : 0);


            JSONObject actionDataItem = NumberUtil.isLong(followVO.getSourceId()) ? (JSONObject) sourceIdMap.get(Long.valueOf(followVO.getSourceId())) : null;
            followVO.setHadLike(actionDataItem != null ? actionDataItem.getBooleanValue("isAgree") : false);
            followVO.setHadCollect(actionDataItem != null ? actionDataItem.getBooleanValue("isCollect") : false);
            followVO.setHadFollow(null);

            JSONObject userInfo = userMap.get(followVO.getFromId());
            if (userInfo != null) {
                followVO.setFromName(userInfo.getString("nickName"));
                UserRedis.hsetUserInfo(followVO.getFromId(), "nickName", userInfo.getString("nickName"));
            }
        }
    }


    /**
     * Returns the topic square for a pregnancy stage. The topic list comes from the cache, or from
     * the app config ids through the connect service, and is then cached. Join and content counts
     * are read from the Redis topic hash plus fake counts. Topics missing either count are passed
     * to installRecommendFromTopicPage to fill them. An empty id list or remote reply gives an
     * empty list and caches nothing.
     */
    public List<TopicVO> listTopic(HomeIndexReq req) {
        JSONArray array;
        if (RedisClient.hasKey("focusTopicArray:" + req.getPregnancyStage())) {
            array = (JSONArray) RedisClient.get("focusTopicArray:" + req.getPregnancyStage());
        } else {
            // Config supplies only the topic ids; names, images and view counts come from the
            // connect service.
            List<Long> topicSquareIds = appConfigApi.getTopicSquareIds(req.getPregnancyStage());
            if (CollectionUtils.isEmpty(topicSquareIds)) {
                return Collections.emptyList();
            }

            List<JSONObject> list = new ArrayList<>(topicSquareIds.size());
            for (Long topicSquareId : topicSquareIds) {
                JSONObject item = new JSONObject();
                item.put("id", topicSquareId);
                item.put("siteId", 1);
                list.add(item);
            }

            JSONObject params = new JSONObject();
            params.put("themeList", list);

            array = postJSONGetArr(CONNECT_API_BASE + CONNECT_TOPIC_LIST_URI, params);

            if (array == null || array.isEmpty()) {
                return Collections.emptyList();
            }
            // Only non-empty replies are cached, with setMin and argument 5.
            RedisClient.setMin("focusTopicArray:" + req.getPregnancyStage(), array, 5);
        }

        List<TopicVO> topicVOS = new ArrayList<>();
        List<Long> topicIds = new ArrayList<>();
        for (Object o : array) {
            JSONObject item = (JSONObject) o;

            JSONObject theme = item.getJSONObject("theme");
            if (theme != null) {
                TopicVO topic = new TopicVO();

                // View count is read from the theme field "faskViewCount" without adding any fake
                // figure.
                topic.setViewCount(String.valueOf(theme.getLongValue("faskViewCount")));

                long topicId = theme.getLongValue("id");
                String topicKey = "topicId:" + topicId;
                // Fake counts are stored under their own keys and count as 0 when absent.
                long fakeJoinCount = Objects.isNull(RedisClient.get(topicKey + "fakeJoinCount")) ? 0 : (long) RedisClient.get(topicKey + "fakeJoinCount");
                long fakeContentCount = Objects.isNull(RedisClient.get(topicKey + "fakeContentCount")) ? 0 : (long) RedisClient.get(topicKey + "fakeContentCount");
                // Both hash fields must exist to use the cache. For example, joinCount 120 with
                // fakeJoinCount 30 gives the display string for 150.
                if (Objects.nonNull(RedisClient.hget(topicKey, "joinCount")) && Objects.nonNull(RedisClient.hget(topicKey, "contentCount"))) {
                    topic.setJoinCount(NumberUtils.getCountString((long) RedisClient.hget("topicId:" + theme.getLongValue("id"), "joinCount") + fakeJoinCount));
                    topic.setContentCount(NumberUtils.getCountString((long) RedisClient.hget("topicId:" + theme.getLongValue("id"), "contentCount") + fakeContentCount));
                } else {
                    topicIds.add(theme.getLongValue("id"));
                }


                topic.setId(String.valueOf(theme.getLongValue("id")));
                topic.setTitle(theme.getString("name"));
                topic.setUrl(H5Utils.getTopicUrl(null, null, null, String.valueOf(theme.getLongValue("id"))));
                topic.setImage(theme.getString("coverPictureUrl"));


                topicVOS.add(topic);
            }


        }

        // installRecommendFromTopicPage is called only when at least one topic still lacks its
        // counts.
        if (topicIds.size() > 0) {
            topicBusinessService.installRecommendFromTopicPage(topicVOS, topicIds);
        }

        return topicVOS;
    }

    /**
     * Clears the recommend service's exposure history for this device once, on the first day of a
     * new second-level stage. A one-day Redis marker per user and device, set with setIfAbsent,
     * makes sure only one request performs the clear even when several arrive at the same time.
     */
    public void deleteExpose(HomeIndexReq req) {
        // On any other day the method returns at once, without touching Redis.
        boolean newStage = BabyTimelineExt.isFirstDayOfNewLevel2Stage(req.getTimeline());
        log.info("deleteExposeNewStage:newStage = {}, req = {}", newStage, JSON.toJSONString(req));
        if (!newStage) {
            return;
        }
        String isNewLevel2StageKey = RedisKey.getIsNewLevel2StageKey(String.valueOf(req.getUserId()), req.getDeviceId());
        Object o = RedisClient.get(isNewLevel2StageKey);
        log.info("deleteExposeNewStageMark:cache = {}, req = {}", JSON.toJSONString(o), JSON.toJSONString(req));
        // The plain get is a cheap early exit; setIfAbsent below still decides the race.
        if (o != null) {
            return;
        }
        JSONObject userNewsStage = new JSONObject();
        userNewsStage.put("timeline", req.getTimeline());
        userNewsStage.put("currentTime", new Date().getTime());
        // Only the request that creates the marker gets true; others, or a failed write, skip the
        // DELETE.
        boolean result = RedisClient.setIfAbsent(isNewLevel2StageKey, userNewsStage.toJSONString(), 1, TimeUnit.DAYS);
        log.info("deleteExposeSetNewStageMark:cache = {}, result = {}, req = {}", JSON.toJSONString(userNewsStage), result, JSON.toJSONString(req));
        if (result) {
            JSONObject params = new JSONObject();
            // As with the recommend paging calls, the exposure history is keyed by the device id.
            params.put("userId", req.getDeviceId());
            JSONObject data = deleteJSON(CONTENT_API_BASE + CLEAR_EXPOSE_URI, params);
            log.info("deleteExpose:req = {}, result = {}", JSON.toJSONString(req), JSON.toJSONString(data));
        }
    }


    /**
     * Sets hadLike and author nicknames on content cards using one like-status call and one UC
     * call. Like status is fetched only when passportId is above 0. Every card's sourceId must be
     * numeric because Long.valueOf is applied without a guard, and users must not be null.
     */
    public void installContent(List<ContentVO> list, List<JSONObject> actionParams, long passportId, List<Long> users) {

        Map<Long, Object> sourceIdMap = actionParams != null && passportId > 0 ? findArticleActionDataMap(actionParams, passportId) : new HashMap<>();
        JSONObject usersBatch = users.size() > 0 ? userInfoFromUC.getbatchUserInfo(users) : new JSONObject();
        JSONArray userArray = usersBatch.getJSONArray("accounts");
        Map<Long, JSONObject> userMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(userArray)) {
            userMap = userArray.stream().collect(Collectors.toMap(item -> ((JSONObject) item).getLongValue("userId"), item -> (JSONObject) item, (key1, key2) -> key2));
        }

        for (ContentVO vo : list) {
            JSONObject actionDataItem = (JSONObject) sourceIdMap.get(Long.valueOf(vo.getSourceId()));
            vo.setHadLike(actionDataItem != null ? actionDataItem.getBooleanValue("isAgree") : false);
            JSONObject userInfo = userMap.get(vo.getFromId());
            if (userInfo != null) {
                vo.setFromName(userInfo.getString("nickName"));
                UserRedis.hsetUserInfo(vo.getFromId(), "nickName", userInfo.getString("nickName"));
            }
        }


    }

    /**
     * Returns one passport id per content item, in order, with 0 for items that have no author.
     */
    private List<Long> parsePassportIdsFromContent(JSONArray contentArr) {

        List<Long> passportIds = contentArr.stream().map((item) -> {
            JSONObject author = ((JSONObject) item).getJSONObject("author");
            if (author != null) {
                return author.getLongValue("passportId");
            } else {
                return 0l;
            }
        }).collect(Collectors.toList());

        return passportIds;
    }

    /**
     * Returns the userId of each connect item in order; missing values read as 0 through
     * getLongValue.
     */
    private List<Long> parsePassportIdsFromConnect(JSONArray contentArr) {

        List<Long> passportIds = contentArr.stream().map((item -> {
            JSONObject content = (JSONObject) item;
            return content.getLongValue("userId");
        })).collect(Collectors.toList());

        return passportIds;

    }

    /**
     * Keeps the feed order and length, using 0 for items without an author, so duplicates and
     * zeros may appear; the result feeds the batch avatar lookup.
     */
    private List<Long> parsePassportIdsFromConnectNewVersion(JSONArray contentArr) {

        List<Long> passportIds = contentArr.stream().map((item -> {
            JSONObject content = (JSONObject) item;
            JSONObject author = content.getJSONObject("author");

            return author == null ? 0 : author.getLongValue("passportId");
        })).collect(Collectors.toList());

        return passportIds;

    }


    /**
     * Builds the fallback follow list shown when the follow feed is empty. It takes the first 5
     * topics of the topic square, loads the first 20 items from those topics ranked by "sum" in
     * descending order, and has TopicBusinessService build FollowVOs from the reply.
     */
    private List<FollowVO> getFollowVOS(long passportId) {
        PagerResult<TopicVO> topicSquare = topicBusinessService.pageTopicSquare(1, 5);
        List<TopicVO> topicVOList = topicSquare.getRsList();
        List<Long> topicIds = new ArrayList<>();
        for (TopicVO topicVO : topicVOList) {
            // Topic square ids must be numeric strings, since Long.parseLong throws otherwise.
            topicIds.add(Long.parseLong(topicVO.getId()));
        }

        JSONObject params = new JSONObject();
        params.put("num", 1);
        params.put("size", 20);
        params.put("viewType", "appView");
        params.put("topicIds", topicIds);
        JSONObject query = new JSONObject();
        query.put("sortBy", "sum");
        query.put("asc", false);
        params.put("sort", query);
        JSONObject contentData = postJSON(CONTENT_API_BASE + TOPIC_PAGE_URI, params);
        // A failed content call passes null to buildFollowFromRecommendSys.
        JSONObject contentPage = topicBusinessService.buildFollowFromRecommendSys(contentData, passportId);
        return (List<FollowVO>) contentPage.get("rsList");
    }

    /**
     * Sets like, collect and follow status and author nicknames on cards built from topic content.
     * Follow status comes from one SocialApi focus query over the listed passport ids. A focus
     * value of 1 or 3 counts as following; any other value, or no focus data, counts as not
     * following.
     */
    public void installFollowFromTopicContentPage(List<FollowVO> voList, List<JSONObject> articleInfoArr, List<String> focusPassportIds, long passportId, List<Long> users) {
        Map<Long, Object> sourceIdMap = articleInfoArr != null ? findArticleActionDataMap(articleInfoArr, passportId) : new HashMap<>();
        JSONObject focusData = CollectionUtils.isNotEmpty(focusPassportIds) ? socialApi.getFocusData(passportId, StringUtils.join(focusPassportIds, ",")) : null;

        JSONObject usersBatch = users.size() > 0 ? userInfoFromUC.getbatchUserInfo(users) : new JSONObject();
        JSONArray userArray = usersBatch.getJSONArray("accounts");
        Map<Long, JSONObject> userMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(userArray)) {
            userMap = userArray.stream().collect(Collectors.toMap(item -> ((JSONObject) item).getLongValue("userId"), item -> (JSONObject) item, (key1, key2) -> key2));
        }

        for (FollowVO followVO : voList) {
            JSONObject actionDataItem = NumberUtil.isLong(followVO.getSourceId()) ? (JSONObject) sourceIdMap.get(Long.valueOf(followVO.getSourceId())) : null;
            followVO.setHadLike(actionDataItem != null ? actionDataItem.getBooleanValue("isAgree") : false);
            followVO.setHadCollect(actionDataItem != null ? actionDataItem.getBooleanValue("isCollect") : false);
            // This value is always replaced a few lines below by the focus status, which decides
            // hadFollow.
            followVO.setHadFollow(actionDataItem != null ? actionDataItem.getBooleanValue("isFoucs") : false);

            int focusStatus = 0;
            if (focusData != null) {
                focusStatus = focusData.getIntValue(String.valueOf(followVO.getFromId()));
            }
            // Focus data is keyed by the author id as a string; for example {"88": 3} marks author
            // 88 as followed.
            followVO.setHadFollow(focusStatus == 1 || focusStatus == 3);


            JSONObject userInfo = userMap.get(followVO.getFromId());
            if (userInfo != null) {
                followVO.setFromName(userInfo.getString("nickName"));
                UserRedis.hsetUserInfo(followVO.getFromId(), "nickName", userInfo.getString("nickName"));
            }
        }

    }

    /**
     * Fetches comment totals for many comment urls in one call. The urls are joined with commas,
     * with no trailing comma. Each result is keyed by the text after the first '=' in its url, so
     * a url ending in "=123" becomes key "123", matching the cards' sourceId. Entries without a
     * total are dropped.
     */
    private Map<String, Integer> findCommentMap(List<String> commentUrls) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < commentUrls.size(); i++) {
            if ((i + 1) == commentUrls.size()) {
                stringBuilder.append(commentUrls.get(i));
            } else {
                stringBuilder.append(commentUrls.get(i)).append(",");
            }
        }
        // Comment results arrive as LinkedHashMap entries, not JSONObjects, which is why the casts
        // below use LinkedHashMap.
        JSONArray comments = commentApi.findComment(stringBuilder.toString());

        Map<String, Integer> commentMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(comments)) {
            commentMap = comments.stream().filter(item -> {
                Integer total = (Integer) ((LinkedHashMap) item).get("total");
                return total != null;
            }).collect(Collectors.toMap(item -> {
                // No merge function, so two results with the same key make toMap throw
                // IllegalStateException.
                String url = (String) ((LinkedHashMap) item).get("url");
                return url.substring(url.indexOf("=") + 1);
            }, item -> (Integer) ((LinkedHashMap) item).get("total")));

        }
        return commentMap;
    }

    /**
     * Fetches the viewer's action data (such as isAgree and isCollect) for a batch of sources and
     * keys each record by articleParam.sourceId. Records without articleParam are dropped, later
     * duplicates overwrite earlier ones, and a null list or empty reply gives an empty map.
     */
    public Map<Long, Object> findArticleActionDataMap(List<JSONObject> articleInfoArr, long passportId) {
        JSONArray actionArr = articleInfoArr != null ? socialApi.listActionData(passportId, articleInfoArr) : null;
        if (CollectionUtils.isEmpty(actionArr)) {
            return new HashMap<>();
        }

        // The value is the whole action record, which callers cast to JSONObject to read the
        // flags.
        Map<Long, Object> sourceIdMap = actionArr.stream().filter(item -> {
            JSONObject itemJson = (JSONObject) item;
            JSONObject articleParam = itemJson.getJSONObject("articleParam");
            return articleParam != null;
        }).collect(Collectors.toMap(item -> {
            JSONObject itemJson = (JSONObject) item;
            JSONObject articleParam = itemJson.getJSONObject("articleParam");
            return articleParam != null ? articleParam.getLongValue("sourceId") : 0l;
        }, item -> {
            return item;
        }, (key1, key2) -> key2));
        return sourceIdMap;
    }

    /**
     * Posts the note batch query to the connect service. The "data" object is returned when
     * present and non-empty, and an empty object otherwise, so callers can read it without null
     * checks.
     */
    private JSONObject findArticleInfoMap(List<JSONObject> params) {
        JSONObject data = postJSONReturnData(CONNECT_API_BASE + CONTENT_BATCH_URI, params);
        return data != null && !data.isEmpty() ? data : new JSONObject();
    }

    /**
     * Fetches action counts for a batch of sources and keys each item's "article" object by its
     * sourceId. Items without an article are dropped, and an empty reply gives an empty map. There
     * is no merge function, so a repeated sourceId makes toMap throw.
     */
    private Map<Long, Object> findActionCountMap(List<JSONObject> statParams) {

        JSONArray actionCountArr = socialApi.listActionCountData(statParams);
        Map<Long, Object> idToArticleMap;
        if (CollectionUtils.isNotEmpty(actionCountArr)) {
            idToArticleMap = actionCountArr.stream().filter(item -> {
                JSONObject article = ((JSONObject) item).getJSONObject("article");
                return article != null;
            }).collect(Collectors.toMap(item -> {
                JSONObject article = ((JSONObject) item).getJSONObject("article");
                return article.getLongValue("sourceId");
            }, item -> ((JSONObject) item).getJSONObject("article")));
        } else {
            idToArticleMap = new HashMap<>();
        }
        return idToArticleMap;
    }


    /**
     * POSTs the params as a JSON body and returns the parsed body. It returns null for a non-200
     * status, a blank body or any exception, which is logged; callers treat null as "no data".
     */
    public JSONObject postJSON(String url, JSONObject params) {

        try {
            HttpResult httpResult = HttpClient.postWithBody(url, params.toJSONString(), 5);
            if (httpResult != null && httpResult.statusCode == HttpStatus.OK.value() && StringUtils.isNotBlank(httpResult.content)) {
                return JSON.parseObject(httpResult.content);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("postJSONErr:" + e);
        }
        return null;
    }


    /**
     * Like postJSON, but accepts any object as the body and returns the reply's "data" array. A
     * failure gives an empty array, while a 200 reply with no "data" field gives null.
     */
    public JSONArray postJSONGetArr(String url, Object params) {
        try {
            HttpResult httpResult = HttpClient.postWithBody(url, JSON.toJSONString(params), 5);
            if (httpResult != null && httpResult.statusCode == HttpStatus.OK.value() && StringUtils.isNotBlank(httpResult.content)) {
                JSONObject result = JSON.parseObject(httpResult.content);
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
     * Returns the reply's "data" object. A failure gives an empty object, while a successful reply
     * without "data" gives null; findArticleInfoMap handles both cases.
     */
    public JSONObject postJSONReturnData(String url, Object params) {
        try {
            HttpResult httpResult = HttpClient.postWithBody(url, JSON.toJSONString(params), 5);
            if (httpResult != null && httpResult.statusCode == HttpStatus.OK.value() && StringUtils.isNotBlank(httpResult.content)) {
                JSONObject result = JSON.parseObject(httpResult.content);
                return result.getJSONObject("data");
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("postJSONErr:" + e);
            return new JSONObject();
        }
        return new JSONObject();
    }

    /**
     * Wraps getJSON and also requires the body's own code field to be 200. It returns the "data"
     * object in that case and null for any other code or a failed call.
     */
    public JSONObject getJSONReturnData(String url, JSONObject params) {
        JSONObject result = getJSON(url, params);


        if (result != null && result.getIntValue("code") == 200) {
            return result.getJSONObject("data");
        }
        return null;
    }


    /**
     * Sends the params with HttpClient.get and returns the parsed body only for a 200 status with
     * a non-blank body; otherwise, or on an exception, it logs and returns null.
     */
    public JSONObject getJSON(String url, JSONObject params) {

        try {
            HttpResult httpResult = HttpClient.get(url, params);

            if (httpResult != null && httpResult.statusCode == HttpStatus.OK.value() && StringUtils.isNotBlank(httpResult.content)) {
                return JSON.parseObject(httpResult.content);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("postJSONErr:" + e);
        }
        return null;
    }


    /**
     * Sends a DELETE with a JSON body and returns the parsed reply, or null under the same failure
     * rules as postJSON; deleteExpose only logs the result.
     */
    public JSONObject deleteJSON(String url, JSONObject params) {

        try {
            HttpResult httpResult = HttpClient.deleteWithBody(url, params.toJSONString(), 5);

            if (httpResult != null && httpResult.statusCode == HttpStatus.OK.value() && StringUtils.isNotBlank(httpResult.content)) {
                return JSON.parseObject(httpResult.content);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("deleteJSONErr:" + e);
        }
        return null;
    }
}
