/*
 * Exercises the content service's detail, short-video, take-down, test-content and fake-count
 * paths against the Backend HTTP server and Redis. Before any test runs, addOwnContents adds
 * contents k1 to k6, which only this class touches, because the take-down and fake-count calls
 * change them. Tests on c-prefixed ids read shared data.json entries. detail varies only the
 * content id and baby type, with viewer 2001, while the V531 and short-video tests go through a
 * ContentDetailReq built by req.
 */
package cn.vallavio.commonbusiness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.vallavio.commonbusiness.base.bean.req.ContentDetailReq;
import cn.vallavio.commonbusiness.base.service.impl.ContentBusinessService;
import cn.vallavio.commonbusiness.base.vo.ContentDetailVO;
import cn.vallavio.nbbaby.common.redis.RedisClient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ContentBusinessServiceTest extends JobTestBase {

    @Autowired
    private ContentBusinessService contentBusinessService;

    /**
     * Contents of this class alone, since its jobs change them: one of each type, by author 1004.
     */
    @BeforeAll
    static void addOwnContents() {
        // Each row holds id, referId, content type and the rest of metaData after videoType. k5's
        // tail closes videoType 2 and adds two topic ids, of which
        // shortVideoTopicsLeaveOutThemesNotFound expects only one to resolve.
        String[][] own = {{"k1", "70001", "Article", "1"}, {"k2", "70002", "Post", "1"}, {"k3", "70003", "Question", "1"},
            {"k4", "70004", "Video", "1"}, {"k6", "70006", "Video", "1"}, {"k5", "70005", "Video", "2,\"topicIds\":[1374611630655348737,1374611630655348999]"}};
        for (String[] c : own) {
            // The JSON is built by concatenating text, so a row value containing its own quotes
            // would change the structure, as k5's tail does on purpose.
            addContent("{\"id\":\"" + c[0] + "\",\"referId\":\"" + c[1]
                + "\",\"contentType\":\"" + c[2] + "\",\"title\":\"own " + c[0] + "\",\"site\":\"VallaVio\",\"biz\":\"own\","
                + "\"createdAt\":\"2026-10-01 08:00:00\",\"author\":{\"passportId\":1004},\"coverImages\":[],"
                + "\"metaData\":{\"videoType\":" + c[3] + ",\"viewNum\":10,\"text\":\"own\"}}");
        }
    }

    /**
     * The site is fixed to VallaVio. contentType is the numeric type passed to the service: 10 in
     * the short-video tests and 4 for c401.
     */
    private static ContentDetailReq req(String contentId, int contentType, Long uid) {
        ContentDetailReq req = new ContentDetailReq();
        req.setContentId(contentId);
        req.setContentType(contentType);
        req.setSite("VallaVio");
        req.setUid(uid);
        return req;
    }

    private ContentDetailVO detail(String contentId, int babyType) {
        // Leaves the first argument and the cookie null. The note test instead fills them with a
        // source id and a session cookie, which sends it down the note path.
        return contentBusinessService.getContentDetail(null, contentId, babyType, 2001, "VallaVio", null, 0, null);
    }

    @Test
    void contentDetailCombinesTheContentAuthorCountsTopicsAndViewerFlags() {
        // Counts come back as strings. Viewer 2001 has liked, collected and followed c101 in the
        // data, and c201's author has a talent name.
        ContentDetailVO vo = detail("c101", 1);

        assertEquals("孕12周第一次产检", vo.getTitle());
        assertEquals("小米妈妈", vo.getFromName());
        assertEquals("25", vo.getLikeCount());
        assertEquals("13", vo.getCollectCount());
        assertEquals("3", vo.getCommentCount());
        assertEquals("4", vo.getFromContentCount());
        assertEquals(List.of("#孕期日记", "#孕期营养"), vo.getTopicArr().stream().map(ContentDetailVO.TopicVO::getTitle).collect(Collectors.toList()));
        assertTrue(vo.isHadLike() && vo.isHadCollect() && vo.isHadFollow());
        assertEquals("王老师", detail("c201", 2).getTalentName());
    }

    @Test
    void detailOfAContentWithoutReferIdByAnAuthorUnknownToTheUserCenterStillComesBack() {
        // k7 has no referId, and author 1099 is unknown to the user center. The detail still comes
        // back, with a null author name and a comment count of "0".
        addContent("{\"id\":\"k7\",\"contentType\":\"Post\",\"title\":\"own k7\",\"site\":\"VallaVio\","
            + "\"createdAt\":\"2026-10-01 08:00:00\",\"author\":{\"passportId\":1099},\"metaData\":{\"text\":\"own\"}}");

        ContentDetailVO vo = detail("k7", 1);
        assertEquals("own k7", vo.getTitle());
        assertNull(vo.getFromName());
        assertEquals("0", vo.getCommentCount());
    }

    @Test
    void noteDetailComesFromTheConnectSystemWithTheViewerFlags() {
        // The note path takes source id 90101 and a session cookie. The unknown source id 99999
        // gives null rather than an empty VO.
        ContentDetailVO note = contentBusinessService.getContentDetail("90101", null, 1, 2001, null, null, 1001, "common_session_id=2001");

        assertEquals("孕12周第一次产检", note.getTitle());
        assertEquals("今天做了NT检查，一切顺利。", note.getContent());
        assertEquals(2, note.getImages().size());
        assertEquals("小米妈妈", note.getFromName());
        assertEquals("90101", note.getSourceId());
        assertTrue(note.isHadLike() && note.isHadCollect() && note.isHadFollow());
        assertNull(contentBusinessService.getContentDetail("99999", null, 1, 2001, null, null, 1001, "x"));
    }

    @Test
    void detailV531CachesTheStaticPartAndWorksOutTheViewerFlagsEachCall() {
        // The share url ends with site, biz, content id and source id, here source 90501 for c501.
        ContentDetailVO first = contentBusinessService.getContentDetailV531(req("c501", 10, 2001L));
        assertTrue(first.isHadLike());
        assertTrue(first.getShareUrl().endsWith("/h5/share?site=VallaVio&biz=video&contentId=c501&sourceId=90501"));

        // The title is changed in the backend before a second call by viewer 2002. The old title
        // still comes back, so the static part is cached. hadLike is false for the new viewer, so
        // the viewer flags are worked out on each call.
        changeData(data -> data.getJSONArray("contents").stream().map(JSONObject.class::cast)
            .filter(c -> "c501".equals(c.getString("id"))).findFirst().get().put("title", "changed"));
        ContentDetailVO second = contentBusinessService.getContentDetailV531(req("c501", 10, 2002L));
        assertEquals("宝宝翻身瞬间", second.getTitle());
        assertFalse(second.isHadLike());
        assertNull(contentBusinessService.getContentDetailV531(req("nope", 10, 2001L)));
    }

    @Test
    void shortVideosArePagedWithTheGivenContentFirstAndCachedByTheJob() {
        // Page 1 with c401 given puts c401 first, then the short videos c501 to c504 and k5 in no
        // fixed order, hence the sort before comparing.
        List<ContentDetailVO> list = contentBusinessService.getShortVideoDetailList(req(null, 10, 2001L), 1, "c401");

        assertEquals("c401", list.get(0).getContentId());
        assertEquals(List.of("c501", "c502", "c503", "c504", "k5"),
            list.stream().skip(1).map(ContentDetailVO::getContentId).sorted().collect(Collectors.toList()));
        assertTrue(list.stream().allMatch(vo -> vo.getShareUrl().contains("contentId=" + vo.getContentId())));
        assertTrue(list.stream().filter(vo -> "c501".equals(vo.getContentId())).findFirst().get().isHadLike());

        // The job stores each short video's detail in Redis as a JSON string. The key is
        // setShortVideoCacheByScheduleJob_contentId_ followed by the content id, and the stored VO
        // has contentType 10.
        contentBusinessService.setShortVideoCacheByScheduleJob(1);
        ContentDetailVO cached = JSON.parseObject((String) RedisClient.get("setShortVideoCacheByScheduleJob_contentId_c502"), ContentDetailVO.class);
        assertEquals("辅食制作一分钟", cached.getTitle());
        assertEquals(10, cached.getContentType());
    }

    @Test
    void takenDownContentIsNoLongerServed() {
        // Taking down source 70001 for baby type 1 returns code 200, and k1, whose referId is
        // 70001, is no longer served.
        assertEquals(200, contentBusinessService.cancelConstrant(1, "70001").getCode());

        assertNull(detail("k1", 2));
    }

    @Test
    void testContentIsReadThroughTheTestTokenSystem() {
        // t901 is found only through the test-token path, and c101 from the normal data gives null
        // there.
        assertEquals("测试环境内容", contentBusinessService.findContentTest("t901", 1, "VallaVio", null).getString("title"));
        assertNull(contentBusinessService.findContentTest("c101", 1, "VallaVio", null));
    }

    @Test
    void fakeViewCountIsStoredAndShownInTheNextDetail() throws Exception {
        // The fake count 5000 comes back in the result, then shows as the string "5000" in the
        // next detail of k6.
        assertEquals(5000, contentBusinessService.videoContentFakeData("k6", 5000L).getIntValue("viewNum"));

        assertEquals("5000", detail("k6", 4).getVideo().getViewCount());
    }

    @Test
    void detailTextFallsBackByContentType() {
        // The text is chosen by content type: c301 (type 3) returns HTML, c201 (type 2) plain
        // text, and c401 (type 4) text with a line break.
        assertEquals("<p>一般<b>6个月</b>左右。</p>", detail("c301", 3).getContent());
        assertEquals("孕早期要补充叶酸。", detail("c201", 2).getContent());
        assertEquals("胎教音乐\n推荐", detail("c401", 4).getContent());
    }

    @Test
    void coverImageIsTheOnlyImageElseTheBigImageElseTheFirst() {
        // With a single image, that image is the cover. With several, the one whose desc is
        // bigImage wins. With none marked bigImage, the first is used, as the third case shows
        // with 封面图 as its desc.
        JSONArray one = JSON.parseArray("[{\"url\":\"a.jpg\"}]");
        JSONArray big = JSON.parseArray("[{\"url\":\"a.jpg\"},{\"url\":\"b.jpg\",\"desc\":\"bigImage\"}]");
        JSONArray none = JSON.parseArray("[{\"url\":\"a.jpg\"},{\"url\":\"b.jpg\",\"desc\":\"封面图\"}]");

        assertEquals(List.of("a.jpg", "b.jpg", "a.jpg"), List.of(contentBusinessService.parseCoverImage(one),
            contentBusinessService.parseCoverImage(big), contentBusinessService.parseCoverImage(none)));
    }

    @Test
    void shortVideoTopicsLeaveOutThemesNotFound() {
        // k5 lists two topic ids. Only one resolves to a topic, so the list holds one title, and
        // the unresolved id adds no entry.
        List<ContentDetailVO.TopicVO> topics = contentBusinessService.getContentDetailV531(req("k5", 10, 2001L)).getTopicArr();

        assertEquals(List.of("#孕期日记"), topics.stream().map(ContentDetailVO.TopicVO::getTitle).collect(Collectors.toList()));
    }

    @Test
    void shareUrlOnlyForShortVideosAndNotes() {
        // For content type 4 the share url is the empty string, not null. For the short video c504
        // it carries the content id.
        assertEquals("", contentBusinessService.getContentDetailV531(req("c401", 4, 2001L)).getShareUrl());
        assertTrue(contentBusinessService.getContentDetailV531(req("c504", 10, 2001L)).getShareUrl().contains("contentId=c504"));
    }

    @Test
    void shortVideoListKeepsOnlyVideoTypeTwoAndLeadsOnlyPageOne() {
        // Page 1 leads with the given c401, and every later item has videoType 2. Page 2 is empty
        // with this data.
        JSONArray first = contentBusinessService.getShortVideos(1, "c401");
        assertEquals("c401", first.getJSONObject(0).getString("id"));
        assertTrue(first.stream().skip(1).allMatch(v -> ((JSONObject) v).getJSONObject("metaData").getIntValue("videoType") == 2));
        assertTrue(contentBusinessService.getShortVideos(2, "c401").isEmpty());
    }

    @Test
    void takeDownPostsToTheAdminRouteOfItsBabyType() {
        // Baby types 2, 3 and 4 each take down their own k content, which then gives null. k5
        // (source 70005) is still served after take-downs under baby types 1 and 5.
        Map<Integer, String> byType = Map.of(2, "70002", 3, "70003", 4, "70004");
        byType.forEach((babyType, sourceId) -> contentBusinessService.cancelConstrant(babyType, sourceId));
        contentBusinessService.cancelConstrant(1, "70005");
        contentBusinessService.cancelConstrant(5, "70005");

        assertNull(detail("k2", 1));
        assertNull(detail("k3", 3));
        assertNull(detail("k4", 4));
        assertEquals("own k5", detail("k5", 10).getTitle());
    }
}
