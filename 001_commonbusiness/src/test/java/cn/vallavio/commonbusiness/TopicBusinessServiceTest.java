/*
 * Checks the topic square, the topic page and the topic search against fixed data: titles, counts,
 * order, viewer flags, where the pinned topic appears, counts read from Redis, the two post sort
 * strategies and which page of posts is cached. Most tests call the service through its interface.
 * One test calls buildFollowFromRecommendSys on the implementation bean, because that method is
 * not on the interface.
 */
package cn.vallavio.commonbusiness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.vallavio.commonbusiness.base.service.ITopicBusinessService;
import cn.vallavio.commonbusiness.base.service.impl.TopicBusinessService;
import cn.vallavio.commonbusiness.base.vo.FollowVO;
import cn.vallavio.commonbusiness.base.vo.SearchTopicVO;
import cn.vallavio.commonbusiness.base.vo.TopicVO;
import cn.vallavio.nbbaby.common.redis.RedisClient;
import cn.vallavio.nbbaby.common.rest.PagerResult;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class TopicBusinessServiceTest extends JobTestBase {

    /**
     * PINNED is the topic expected first on page one of the square; the other ids are passed as
     * topicId by the tests below.
     */
    private static final long PINNED = 1374611630655348737L;
    private static final long T1 = 1374611630655348801L;
    private static final long T2 = 1374611630655348802L;
    private static final long T3 = 1374611630655348803L;
    private static final long T6 = 1374611630655348806L;

    @Autowired
    private ITopicBusinessService topicBusinessService;

    @Autowired
    private TopicBusinessService topicBusinessServiceImpl;

    /**
     * JSONObject.get returns Object, so the rsList of a topic page is cast to the FollowVO list
     * that the service puts there.
     */
    @SuppressWarnings("unchecked")
    private static List<String> contentIds(JSONObject page) {
        return map((List<FollowVO>) page.get("rsList"), FollowVO::getContentId);
    }

    @Test
    void topicSquareListsThePinnedTopicFirstWithNamesCountsAndUrls() {
        PagerResult<TopicVO> page = topicBusinessService.pageTopicSquare(1, 5);

        assertEquals(List.of("孕期日记", "辅食添加", "早教游戏", "孕期营养", "宝宝睡眠"), map(page.getRsList(), TopicVO::getTitle));
        // Seven topics in total with a page size of 5 leaves 2 for page two, which
        // pinnedTopicIsOnPageOneAndOnce asserts.
        assertEquals(7, page.getTotalRecord());
        TopicVO topic = page.getRsList().get(1);
        // Counts come back as strings: the topic at index 1 is T1 (checked by its url below), with
        // joinCount 151, contentCount 3 and viewCount 150.
        assertEquals(List.of("151", "3", "150"), List.of(topic.getJoinCount(), topic.getContentCount(), topic.getViewCount()));
        assertTrue(topic.getUrl().endsWith("topicId=" + T1));
    }

    @Test
    void topicPageHasTheHeaderOnPageOneAndThePostsWithViewerFlags() {
        JSONObject page = topicBusinessService.pageTopicContent(T3, 1, 1, 10, 2001);

        assertEquals("孕期营养", page.getString("title"));
        assertEquals("4", page.getString("contentCount"));
        assertFalse(page.getBooleanValue("hadFollow"));
        // Strategy 1 orders by heat; postsAreSortedByHeatOrByTime asserts the same order for
        // viewer 0.
        assertEquals(List.of("c201", "c402", "c101", "c302"), contentIds(page));
        @SuppressWarnings("unchecked")
        List<FollowVO> posts = (List<FollowVO>) page.get("rsList");
        assertEquals("王老师", posts.get(0).getTalentName());
        assertTrue(posts.get(0).getHadLike() && posts.get(0).getHadFollow());
        assertTrue(posts.get(2).getHadCollect());
        assertEquals("小米妈妈", posts.get(2).getFromName());
        assertEquals(List.of("孕期日记", "孕期营养"), map(posts.get(2).getTopicArr(), FollowVO.TopicVO::getTitle));

        // Viewer 2001 follows T1 but not T3, page two carries no header fields, and an unknown
        // topic id gives null instead of an empty page.
        assertTrue(topicBusinessService.pageTopicContent(T1, 1, 1, 10, 2001).getBooleanValue("hadFollow"));
        assertFalse(topicBusinessService.pageTopicContent(T3, 1, 2, 10, 2001).containsKey("title"));
        assertNull(topicBusinessService.pageTopicContent(1374611630655348999L, 1, 1, 10, 2001));
    }

    @Test
    void topicSearchGivesEachSquareTopicItsFirstThreePostsByHeat() {
        List<TopicVO> topics = topicBusinessService.pageSearchTopic(1, 5).getRsList();

        SearchTopicVO topic = (SearchTopicVO) topics.get(1);
        assertEquals(String.valueOf(T1), topic.getId());
        // T1's first three posts in order of heat, with no more than three kept.
        assertEquals(List.of("c502", "c301", "c102"), map(topic.getContentArr(), SearchTopicVO.SimpleContentVO::getContentId));
        assertEquals(5, topics.size());
    }

    @Test
    void pinnedTopicIsOnPageOneOnlyAndOnce() {
        List<String> first = map(topicBusinessService.pageTopicSquare(1, 5).getRsList(), TopicVO::getId);
        List<String> second = map(topicBusinessService.pageTopicSquare(2, 5).getRsList(), TopicVO::getId);

        assertEquals(String.valueOf(PINNED), first.get(0));
        assertEquals(1, first.stream().filter(String.valueOf(PINNED)::equals).count());
        assertFalse(second.contains(String.valueOf(PINNED)));
        assertEquals(2, second.size());
    }

    @Test
    void cachedCountsWithFakeCountsComeBeforeTheRecommendSystem() {
        // Counts held in the topic's Redis hash win over the recommend system. The fake join count
        // is added on top, so 1000 + 5 gives "1005", while contentCount 50 is shown as stored.
        RedisClient.hset("topicId:" + T2, "joinCount", 1000L, 300);
        RedisClient.hset("topicId:" + T2, "contentCount", 50L, 300);
        RedisClient.set("topicId:" + T2 + "fakeJoinCount", 5L, 300);

        // Index 2 of page one is expected to be T2, so it shows the cached counts set above.
        TopicVO topic = topicBusinessService.pageTopicSquare(1, 5).getRsList().get(2);
        assertEquals(List.of("1005", "50"), List.of(topic.getJoinCount(), topic.getContentCount()));
        JSONObject page = topicBusinessService.pageTopicContent(T2, 1, 1, 10, 0);
        assertEquals(List.of("1005", "50"), List.of(page.getString("joinCount"), page.getString("contentCount")));
    }

    @Test
    void postsAreSortedByHeatOrByTime() {
        assertEquals(List.of("c201", "c402", "c101", "c302"), contentIds(topicBusinessService.pageTopicContent(T3, 1, 1, 10, 0)));
        // The same four posts under strategy 2 are ordered by time instead.
        assertEquals(List.of("c101", "c201", "c302", "c402"), contentIds(topicBusinessService.pageTopicContent(T3, 2, 1, 10, 0)));
    }

    @Test
    void onlyTheFirstPageOfPostsIsCached() {
        // Page one of T6 with strategy 2 and size 1 is c503, and that page is cached.
        assertEquals(List.of("c503"), contentIds(topicBusinessService.pageTopicContent(T6, 2, 1, 1, 0)));
        addContent("{\"id\":\"t6\",\"referId\":\"70601\",\"contentType\":\"Post\","
            + "\"createdAt\":\"2026-12-20 08:00:00\",\"author\":{\"passportId\":1002},\"metaData\":{\"topicIds\":[" + T6 + "]}}");

        // A newer post tagged T6 has been added, so the fresh list reads t6, c503, c202. Page one
        // still gives the cached c503, while pages two and three are read fresh and give c503 and
        // c202.
        assertEquals(List.of("c503"), contentIds(topicBusinessService.pageTopicContent(T6, 2, 1, 1, 0)));
        assertEquals(List.of("c503"), contentIds(topicBusinessService.pageTopicContent(T6, 2, 2, 1, 0)));
        assertEquals(List.of("c202"), contentIds(topicBusinessService.pageTopicContent(T6, 2, 3, 1, 0)));
    }

    @Test
    void postsOfAnUnknownTypeOrWithoutMetaDataReferIdOrWithCachedShortTopicIdsAreStillListed() {
        // Topic id 502 has no stored topic, so its title comes from this cached topicName key.
        RedisClient.setMin("topicName:ID_502", "小话题", 5);
        JSONObject page = topicBusinessServiceImpl.buildFollowFromRecommendSys(JSON.parseObject("{\"content\":["
            + "{\"id\":\"p1\",\"referId\":\"90911\",\"contentType\":\"Poll\",\"author\":{\"passportId\":1001}},"
            + "{\"id\":\"p2\",\"referId\":\"90912\",\"contentType\":\"Post\",\"author\":{\"passportId\":1001},\"metaData\":{\"topicIds\":[502]}},"
            + "{\"id\":\"p3\",\"contentType\":\"Post\",\"author\":{\"passportId\":1001},\"metaData\":{}},"
            + "{\"id\":\"p4\",\"referId\":\"90913\",\"contentType\":\"Video\",\"author\":{\"passportId\":1001}}]}"), 2001);

        assertEquals(List.of("p1", "p2", "p3", "p4"), contentIds(page));
        @SuppressWarnings("unchecked")
        List<FollowVO> posts = (List<FollowVO>) page.get("rsList");
        // The Poll post still gets contentType 1, p3 is listed without a referId, and a video with
        // no stats gets a play count of "0".
        assertEquals(1, posts.get(0).getContentType());
        assertEquals(List.of("小话题"), map(posts.get(1).getTopicArr(), FollowVO.TopicVO::getTitle));
        assertEquals("0", posts.get(3).getVideo().getPlayCount());
    }
}
