/*
 * Drives homePage and getOptions through the home service for the follow column (columnId -1), the
 * recommend column (0) and other columns, reading result lists from each page's rsList. Before any
 * test, fillRecommendPages adds 47 Article contents so that the stage 2 and stage 3 recommend
 * pages fill up. req builds a page-one request whose session cookie carries the same user id. Each
 * test uses its own device id, which keeps per-device records such as exposure clears apart. Some
 * tests change backend data or Redis directly before checking the order, counts, flags and ad
 * slots returned.
 */
package cn.vallavio.commonbusiness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.vallavio.commonbusiness.base.bean.req.HomeIndexReq;
import cn.vallavio.commonbusiness.base.service.IHomeBusinessService;
import cn.vallavio.commonbusiness.base.service.impl.HomeBusinessService;
import cn.vallavio.commonbusiness.base.vo.ContentVO;
import cn.vallavio.commonbusiness.base.vo.FollowVO;
import cn.vallavio.commonbusiness.base.vo.TopicVO;
import cn.vallavio.nbbaby.common.redis.RedisClient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class HomeBusinessServiceTest extends JobTestBase {

    @Autowired
    private IHomeBusinessService homeBusinessService;

    @Autowired
    private HomeBusinessService homeBusinessServiceImpl;

    /**
     * Full recommend pages: 22 more contents for stage 3 (tag 209) and 25 for stage 2 (tag 208).
     */
    @BeforeAll
    static void fillRecommendPages() {
        // Items 0 to 21 carry tag 209 and items 22 to 46 carry tag 208, giving the 22 and 25 named
        // above. The creation day cycles through 1 to 28 via i % 28, so i = 28 gets day 01 again.
        for (int i = 0; i < 47; i++) {
            addContent("{\"id\":\"g" + i + "\",\"referId\":\"" + (80000 + i)
                + "\",\"contentType\":\"Article\",\"title\":\"generated " + i + "\",\"site\":\"VallaVio\",\"createdAt\":\"2026-11-"
                + String.format("%02d", 1 + i % 28) + " 08:00:00\",\"tagIds\":[" + (i < 22 ? 209 : 208)
                + "],\"author\":{\"passportId\":1002},\"metaData\":{\"text\":\"g\"}}");
        }
    }

    /**
     * The page number is always 1. The cookie is common_session_id= followed by the user id, so
     * userId and the session name the same user.
     */
    private static HomeIndexReq req(int columnId, int stage, String apiVersion, String userId, String deviceId) {
        HomeIndexReq req = new HomeIndexReq();
        req.setColumnId(columnId);
        req.setPregnancyStage(stage);
        req.setApiVersion(apiVersion);
        req.setUserId(userId);
        req.setDeviceId(deviceId);
        req.setCookie("common_session_id=" + userId);
        req.setPageNo(1);
        return req;
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> rsList(JSONObject page) {
        return (List<T>) page.get("rsList");
    }

    private static List<String> contentIds(List<ContentVO> list) {
        return list.stream().map(ContentVO::getContentId).collect(Collectors.toList());
    }

    @Test
    void followColumnReadsTheFeedOfFollowedAuthorsWithCountsFlagsAndTopicSquare() {
        // User 2001 on 5.2.0 gets the new follow feed: eight contents of followed authors, with
        // counts as strings, the viewer's flags and topic titles without a # sign. The page also
        // carries maxCreatedAt and sourceId. The topic square's titles come as stored, two with a
        // # prefix and one without.
        JSONObject page = homeBusinessService.homePage(req(-1, 1, "5.2.0", "2001", "d-follow"));

        List<FollowVO> list = rsList(page);
        assertEquals(List.of("c503", "c501", "c401", "c101", "c103", "c104", "c201", "c302"),
            list.stream().map(FollowVO::getContentId).collect(Collectors.toList()));
        FollowVO note = list.get(3);
        assertEquals("小米妈妈", note.getFromName());
        assertEquals("22", note.getLikeCount());
        assertEquals("3", note.getCommentCount());
        assertTrue(note.getHadLike() && note.getHadCollect());
        assertEquals(List.of("孕期日记", "孕期营养"), note.getTopicArr().stream().map(FollowVO.TopicVO::getTitle).collect(Collectors.toList()));
        assertEquals("王老师", list.get(0).getTalentName());
        assertEquals(List.of(10, 4), List.of(list.get(0).getContentType(), list.get(2).getContentType()));
        assertEquals("2026-12-14 08:00:00", page.getString("maxCreatedAt"));
        assertEquals("90302", page.get("sourceId"));
        List<TopicVO> square = (List<TopicVO>) page.get("topicSquareArr");
        assertEquals(List.of("#辅食添加", "早教游戏", "#孕期营养"), square.stream().map(TopicVO::getTitle).collect(Collectors.toList()));
    }

    @Test
    void followColumnOfAUserWhoFollowsNobodyFallsBackToTopicSquareContent() {
        // User 2002 follows nobody, so the feed starts with topic-square contents. Only the first
        // five positions are checked.
        List<FollowVO> list = rsList(homeBusinessService.homePage(req(-1, 1, "5.2.0", "2002", "d-empty")));

        assertEquals(List.of("c201", "c401", "c103", "c501", "c402"),
            list.stream().limit(5).map(FollowVO::getContentId).collect(Collectors.toList()));
    }

    @Test
    void recommendColumnServesTheStagePageThenFlowItemsThenAds() {
        // For stage 1 on 5.1.0, the first eight items are the stage page. Indexes 8 to 10 are flow
        // items, with index 9 a type-5 topic item. Indexes 11 to 13 are the ad cards for slots 20,
        // 30 and 40, making 14 items in all.
        List<ContentVO> list = rsList(homeBusinessService.homePage(req(0, 1, "5.1.0", "2001", "d-rec")));

        assertEquals(List.of("c503", "c501", "c401", "c101", "c103", "c201", "c203", "c301"), contentIds(list.subList(0, 8)));
        assertEquals("c201", list.get(8).getContentId());
        assertEquals(5, list.get(9).getContentType());
        assertEquals("早教游戏", list.get(9).getTitle());
        assertEquals("c402", list.get(10).getContentId());
        assertEquals(List.of("首页-推荐-备孕-瀑布流卡片-第20则", "首页-推荐-备孕-瀑布流卡片-第30则", "首页-推荐-备孕-瀑布流卡片-第40则"),
            list.subList(11, 14).stream().map(vo -> vo.getAd().getLocation()).collect(Collectors.toList()));
        assertEquals(14, list.size());
        assertTrue(list.get(3).isHadLike());
        assertEquals("王老师", list.get(0).getTalentName());
    }

    @Test
    void otherColumnServesTheColumnTagsPageWithAnAdCard() {
        // Column 3 for stage 1 gives two contents and then a type-13 ad card. With secColumnId 4
        // and stage 2, the list is just the two contents of that sub-column.
        List<ContentVO> list = rsList(homeBusinessService.homePage(req(3, 1, "5.1.0", "2001", "d-other")));
        assertEquals(List.of("c401", "c201"), contentIds(list.subList(0, 2)));
        assertEquals(13, list.get(2).getContentType());
        assertEquals(3, list.size());

        HomeIndexReq second = req(3, 2, "5.1.0", "2001", "d-other");
        second.setSecColumnId(4);
        assertEquals(List.of("c202", "c302"), contentIds(rsList(homeBusinessService.homePage(second))));
    }

    @Test
    void optionsAreTheHomeConfigForStageVersionAndReview() {
        // Version 5.2.0 gets four columns and 5.1.9 gets three. The fourth argument set to 1
        // leaves a single column.
        assertEquals(4, homeBusinessService.getOptions(1, "5.2.0", 2001L, 0, "d").getJSONArray("columns").size());
        assertEquals(3, homeBusinessService.getOptions(1, "5.1.9", 2001L, 0, "d").getJSONArray("columns").size());
        assertEquals(1, homeBusinessService.getOptions(1, "5.2.0", 2001L, 1, "d").getJSONArray("columns").size());
    }

    @Test
    void versionSwitchComparesVersionPartsAsNumbers() {
        // 5.10.0 must count as newer than 5.2.0, which a plain string comparison would get wrong
        // because '1' sorts before '2'; it gets the new feed starting with c503. 5.1.9 gets the
        // old feed, built from note source ids with no content id.
        List<FollowVO> newFeed = rsList(homeBusinessService.homePage(req(-1, 1, "5.10.0", "2001", "d-v")));
        assertEquals("c503", newFeed.get(0).getContentId());

        List<FollowVO> oldFeed = rsList(homeBusinessService.homePage(req(-1, 1, "5.1.9", "2001", "d-v")));
        assertEquals(List.of("90104", "90103", "90101"), oldFeed.stream().map(FollowVO::getSourceId).collect(Collectors.toList()));
        assertNull(oldFeed.get(0).getContentId());
        assertEquals("25", oldFeed.get(2).getLikeCount());
        assertEquals("今天做了NT检查，一切顺利。", oldFeed.get(2).getContent());
    }

    @Test
    void flowItemsReplaceTheirSeqSlotOnAFullFirstPage() {
        List<ContentVO> list = rsList(homeBusinessService.homePage(req(0, 3, "5.0.0", "2001", "d-flow")));

        // The generated contents fill stage 3's first page to 20 items. Flow items c102 and c301
        // take indexes 1 and 4 in place of recommend items.
        assertEquals(20, list.size());
        assertEquals("c102", list.get(1).getContentId());
        assertEquals("c301", list.get(4).getContentId());
    }

    @Test
    void adCardsTakeSlotTwentyOnPageOneAndSlotThirtyOnPageTwo() {
        // Stage 2 page 1 holds 20 items, with the slot-20 ad last at index 19. Page 2 holds 12
        // items with the slot-30 ad at index 9, that is position 20 + 10 = 30 counting from 1
        // across pages. Ad cards have content type 13.
        List<ContentVO> first = rsList(homeBusinessService.homePage(req(0, 2, "5.1.0", "2001", "d-ads")));
        assertEquals(20, first.size());
        assertEquals("首页-推荐-怀孕-瀑布流卡片-第20则", first.get(19).getAd().getLocation());

        HomeIndexReq req = req(0, 2, "5.1.0", "2001", "d-ads");
        req.setPageNo(2);
        List<ContentVO> second = rsList(homeBusinessService.homePage(req));
        assertEquals(12, second.size());
        assertEquals("首页-推荐-怀孕-瀑布流卡片-第30则", second.get(9).getAd().getLocation());
        assertEquals(13, second.stream().filter(vo -> vo.getAd() != null).findFirst().get().getContentType());
    }

    @Test
    void stageTagsAreSentToTheRecommendSystem() {
        // With timeline P78, stage 1 leads with c101 and c203. Stage 2 without a timeline leads
        // with c503 and c502.
        HomeIndexReq req = req(0, 1, "5.0.0", "2001", "d-stage");
        req.setTimeline("P78");
        assertEquals(List.of("c101", "c203"), contentIds(rsList(homeBusinessService.homePage(req))).subList(0, 2));

        assertEquals(List.of("c503", "c502"),
            contentIds(rsList(homeBusinessService.homePage(req(0, 2, "5.0.0", "2001", "d-stage")))).subList(0, 2));
    }

    @Test
    void exposureIsClearedOncePerDayOnTheFirstDayOfANewStage() {
        // P77 counts as the first day of a new stage: two calls for d-clear record one clear, so
        // the clear runs once a day. P78 for d-keep records none.
        HomeIndexReq newStage = req(0, 1, "5.0.0", "2001", "d-clear");
        newStage.setTimeline("P77");
        homeBusinessService.homePage(newStage);
        homeBusinessService.homePage(newStage);
        HomeIndexReq sameStage = req(0, 1, "5.0.0", "2001", "d-keep");
        sameStage.setTimeline("P78");
        homeBusinessService.homePage(sameStage);

        assertEquals(1, clears("d-clear"));
        assertEquals(0, clears("d-keep"));
    }

    private static long clears(String deviceId) {
        // Reads exposeClears under the same lock that changeData uses, because the backend's
        // routes append to it while serving. Each record's userId holds the device id.
        synchronized (BACKEND.getData()) {
            return BACKEND.getData().getJSONArray("exposeClears").stream()
                .filter(c -> deviceId.equals(((JSONObject) c).getString("userId"))).count();
        }
    }

    @Test
    void followFeedItemsWithoutAuthorMetaDataKnownTypeOrReferIdAreStillShown() {
        // Stores topic 501's name in Redis under topicName:ID_501, so f1's topic resolves with id
        // 501.
        RedisClient.setMin("topicName:ID_501", "小话题", 5);
        // Each item lacks something: f1 has no author, f2 has the type Poll, f3 has no metaData,
        // and f4 has no referId. All four are still built, with an empty name and icon, content
        // type 1, and zero play, like and comment counts.
        List<FollowVO> list = homeBusinessServiceImpl.buildNewVersionFollowList(JSON.parseArray("["
            + "{\"id\":\"f1\",\"referId\":\"90901\",\"contentType\":\"Post\",\"metaData\":{\"topicIds\":[501]}},"
            + "{\"id\":\"f2\",\"referId\":\"90902\",\"contentType\":\"Poll\",\"author\":{\"passportId\":1001},\"metaData\":{}},"
            + "{\"id\":\"f3\",\"referId\":\"90903\",\"contentType\":\"Video\",\"author\":{\"passportId\":1001}},"
            + "{\"id\":\"f4\",\"contentType\":\"Post\",\"author\":{\"passportId\":1001},\"metaData\":{}}]"), 2001L, null, 1);

        assertEquals(List.of("f1", "f2", "f3", "f4"), list.stream().map(FollowVO::getContentId).collect(Collectors.toList()));
        assertEquals(List.of("", ""), List.of(list.get(0).getFromName(), list.get(0).getFromIcon()));
        assertEquals(501L, list.get(0).getTopicArr().get(0).getId());
        assertEquals(1, list.get(1).getContentType());
        assertEquals(List.of("0", "0"), List.of(list.get(2).getVideo().getPlayCount(), list.get(2).getLikeCount()));
        assertEquals("0", list.get(3).getCommentCount());
    }

    @Test
    void flowItemWithoutReferIdShowsAsNotLiked() {
        // h1 has no referId. Added as a stage-4 flow item at seq 2, it must come back with hadLike
        // false.
        addContent("{\"id\":\"h1\",\"contentType\":\"Post\",\"title\":\"no refer\",\"site\":\"VallaVio\",\"createdAt\":\"2026-09-01 08:00:00\","
            + "\"author\":{\"passportId\":1004},\"metaData\":{\"text\":\"h\"}}");
        changeData(data -> data.getJSONArray("flows").add(JSON.parseObject("{\"stage\":4,\"contentType\":1,\"sourceId\":\"h1\",\"seq\":2,\"status\":1,\"deleted\":0}")));

        List<ContentVO> list = rsList(homeBusinessService.homePage(req(0, 4, "5.0.0", "2001", "d-h1")));
        assertFalse(list.stream().filter(vo -> "h1".equals(vo.getContentId())).findFirst().get().isHadLike());
    }
}
