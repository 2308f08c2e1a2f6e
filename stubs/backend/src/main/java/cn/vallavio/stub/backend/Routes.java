/*
 * Stand-in backend: the routes of the remote systems that the service calls. Each answers from the
 * request and the stored data.
 */
package cn.vallavio.stub.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class Routes {

    /**
     * The recommend system's page size.
     */
    static final int RECOMMEND_PAGE_SIZE = 20;

    private final Backend backend;

    private Routes(Backend backend) {
        this.backend = backend;
    }

    static void register(Backend b) {
        Routes r = new Routes(b);
        r.api(b);
        r.recommend(b);
        r.connect(b);
        b.route("GET /ad/show", q -> r.ad(q.params().getString("id")));
        r.admin(b);
        r.bip(b);
    }

    // ---------------------------------------------------------------- the company's API services

    private void api(Backend b) {
        b.route("POST /api/AppConfigApi/getAdvertisementSwitch", q -> backend.getData().getBoolean("advertisementSwitch"));
        b.route("POST /api/AppConfigApi/getOperatingAds", q -> filter("operatingAds",
            a -> Objects.equals(a.getString("location"), q.params().getString("location"))
                && Objects.equals(a.getInteger("status"), q.params().getInteger("status"))));
        b.route("POST /api/AppConfigApi/getOperatingBanner", q -> filter("banners",
            a -> Objects.equals(a.getInteger("bannerType"), q.params().getInteger("bannerType"))));
        b.route("POST /api/AppConfigApi/getFlowList", q -> page(filter("flows",
                f -> f.getIntValue("stage") == q.params().getIntValue("stage")
                    && f.getIntValue("status") == q.params().getIntValue("status")
                    && f.getIntValue("deleted") == q.params().getIntValue("deleted")),
            q.params().getIntValue("pageNo"), q.params().getIntValue("pageSize")));
        b.route("POST /api/AppConfigApi/getHomeConfig", q -> homeConfig(q.params()));
        b.route("POST /api/AppConfigApi/getTagIdsByColumnId", q -> first("columns", "columnId",
            q.params().getString("columnId"), "tagIds"));
        b.route("POST /api/AppConfigApi/getTopicSquareIds", q -> first("topicSquares", "stage",
            q.params().getString("stage"), "topicIds"));
        b.route("POST /api/RecommendApi/getTopicCount", q -> {
            JSONObject counts = new JSONObject();
            longs(q.params().getJSONArray("topicIds")).forEach(id -> {
                JSONObject stats = topicStats(id);
                counts.put(String.valueOf(id), new JSONObject().fluentPut("joinCount", stats.get("sourceAuthorNum"))
                    .fluentPut("contentCount", stats.get("themeRelationNum")));
            });
            return counts;
        });
        b.route("POST /api/UserApi/getUserInfo", q -> user(q.params().getLongValue("accountId")));
        b.route("POST /api/UserInfoFromUC/getbatchUserInfo", q -> new JSONObject().fluentPut("accounts",
            longs(q.params().getJSONArray("userIds")).stream().map(this::user).filter(Objects::nonNull)
                .map(u -> new JSONObject().fluentPut("userId", u.get("id")).fluentPut("nickName", u.get("nickname")))
                .collect(Collectors.toList())));
        b.route("POST /api/ContentApi/pagePost", q -> pageByType("Post", q.params().getJSONObject("query")));
        b.route("POST /api/ContentApi/pageArticle", q -> pageByType("Article", q.params().getJSONObject("query")));
        b.route("POST /api/ContentApi/pageCustomizedContent", q -> pageByType("Question", q.params().getJSONObject("query")));
        b.route("POST /api/ContentApi/pageVideo", q -> pageByType("Video", q.params().getJSONObject("query")));
        b.route("POST /api/ContentApi/pageContent", q -> pageByIds(contents(), q.params().getJSONObject("query")));
        b.route("POST /api/ContentTestApi/pageContentTokenTest", q -> pageByIds(backend.stream("testContents"),
            q.params().getJSONObject("query")));
        b.route("POST /api/PersonalListApi/authorRecall", q -> {
            JSONObject p = q.params();
            List<Long> authors = longs(p.getJSONArray("authorIds"));
            List<JSONObject> found = sorted(contents().filter(c -> authors.contains(author(c))
                && (p.getString("contentType") == null || p.getString("contentType").equals(c.getString("contentType")))), p.getJSONObject("sort"));
            return new JSONObject().fluentPut("content", page(found, p.getIntValue("pageNo"), p.getIntValue("pageSize")))
                .fluentPut("total", found.size());
        });
        b.route("POST /api/PgcApi/getTalentByPassportIds", q -> {
            List<Long> ids = longs(q.params().getJSONArray("passportIds"));
            return filter("talents", t -> ids.contains(t.getLong("passportId")));
        });
        b.route("POST /api/CommentApi/findComment", q -> Stream.of(q.params().getString("urls").split(","))
            .map(url -> new JSONObject().fluentPut("url", url).fluentPut("total", backend.stream("comments")
                .filter(c -> url.endsWith("=" + c.getString("sourceId"))).count()))
            .collect(Collectors.toList()));
        b.route("POST /api/FeedApi/getFeedInfo", q -> feed(q.params()));
        b.route("POST /api/SocialApi/listActionData", q -> items(q.params()).stream().map(item -> {
            JSONObject action = backend.stream("actions").filter(a -> a.getLongValue("passportId") == q.params().getLongValue("passportId")
                && sameSource(a, item)).findFirst().orElse(new JSONObject());
            return new JSONObject().fluentPut("articleParam", item).fluentPut("isAgree", action.getBooleanValue("isAgree"))
                .fluentPut("isCollect", action.getBooleanValue("isCollect")).fluentPut("isFoucs", action.getBooleanValue("isFoucs"));
        }).collect(Collectors.toList()));
        b.route("POST /api/SocialApi/listActionCountData", q -> items(q.params()).stream()
            .map(item -> new JSONObject().fluentPut("article", actionCount(item))).collect(Collectors.toList()));
        b.route("POST /api/SocialApi/getFocusData", q -> {
            long viewer = q.params().getLongValue("passportId");
            JSONObject status = new JSONObject();
            for (String author : q.params().getString("authorIds").split(",")) {
                long authorId = Long.parseLong(author.trim());
                status.put(author.trim(), (follows(viewer, authorId) ? 1 : 0) + (follows(authorId, viewer) ? 2 : 0));
            }
            return status;
        });
        b.route("POST /api/SocialApi/getSocialNum", q -> {
            JSONObject nums = new JSONObject();
            longs(q.params().getJSONArray("userIds")).forEach(userId -> nums.put(String.valueOf(userId),
                new JSONObject().fluentPut("praiseCollectNum", contents().filter(c -> author(c) == userId)
                    .map(c -> actionCount(new JSONObject().fluentPut("sourceId", c.getString("referId"))))
                    .mapToLong(n -> n.getLongValue("agreeCount") + n.getLongValue("collectCount")).sum())));
            return nums;
        });
        b.route("POST /api/TopicApi/getBatchThemes", q -> q.params().getJSONArray("topicIds").stream().map(id -> {
            JSONObject topic = topic(String.valueOf(id));
            return topic == null ? new JSONObject().fluentPut("code", 404)
                : new JSONObject().fluentPut("code", 0).fluentPut("theme", new JSONObject().fluentPut("id", topic.get("id"))
                    .fluentPut("name", topic.get("name")));
        }).collect(Collectors.toList()));
        b.route("POST /api/TopicApi/getTopic", q -> topic(q.params().getString("topicId")));
    }

    private Object homeConfig(JSONObject p) {
        int review = p.getIntValue("review");
        return backend.stream("homeConfigs").filter(c -> c.getIntValue("stage") == p.getIntValue("stage")
                && c.getIntValue("review") == review && versionAtMost(c.getString("minApiVersion"), p.getString("apiVersion")))
            .max(Comparator.comparing(c -> versionKey(c.getString("minApiVersion"))))
            .map(c -> c.getJSONObject("config")).orElse(null);
    }

    private JSONObject feed(JSONObject p) {
        long viewer = account(p.getString("cookie"));
        String maxCreatedAt = p.getString("maxCreatedAt");
        List<JSONObject> found = sorted(contents().filter(c -> follows(viewer, author(c))
                && (maxCreatedAt == null || maxCreatedAt.isBlank() || c.getString("createdAt").compareTo(maxCreatedAt) <= 0)
                && (!Boolean.TRUE.equals(p.getBoolean("onShelve")) || !Boolean.FALSE.equals(c.getBoolean("onShelve")))),
            new JSONObject().fluentPut("sortBy", "createdAt"));
        return new JSONObject().fluentPut("content", page(found, p.getIntValue("num"), p.getIntValue("size")));
    }

    // ---------------------------------------------------------------- the recommend system

    private void recommend(Backend b) {
        b.route("POST /recommend/column/recommend", q -> recommendPage(q.params(), c -> true));
        b.route("POST /recommend/column/other", q -> {
            List<Long> tags = longs(q.params().getJSONArray("pointTagIds"));
            return recommendPage(q.params(), c -> longs(c.getJSONArray("tagIds")).stream().anyMatch(tags::contains));
        });
        b.route("DELETE /recommend/column/expose", q -> {
            backend.list("exposeClears").add(new JSONObject().fluentPut("userId", q.params().getString("userId"))
                .fluentPut("time", System.currentTimeMillis()));
            return new JSONObject().fluentPut("userId", q.params().getString("userId")).fluentPut("cleared", true);
        });
        b.route("POST /recommend/topic/page", q -> {
            JSONObject p = q.params();
            List<Long> topicIds = longs(p.getJSONArray("topicIds"));
            List<JSONObject> found = sorted(contents().filter(c -> topicIdsOf(c).stream().anyMatch(topicIds::contains)),
                p.getJSONObject("sort"));
            return pageOf(found, p.getIntValue("num"), p.getIntValue("size"));
        });
    }

    /**
     * Contents of the stage-1 tag that match; those with the stage-2 tag first, then the newest.
     */
    private JSONObject recommendPage(JSONObject p, Predicate<JSONObject> match) {
        long stage1 = p.getLongValue("userStage1Id");
        long stage2 = p.getLongValue("userStage2Id");
        List<JSONObject> found = sorted(contents().filter(c -> longs(c.getJSONArray("tagIds")).contains(stage1) && match.test(c)),
            new JSONObject().fluentPut("sortBy", "createdAt"));
        found.sort(Comparator.comparing(c -> !longs(c.getJSONArray("tagIds")).contains(stage2)));
        return pageOf(found, p.getIntValue("num"), RECOMMEND_PAGE_SIZE);
    }

    // ---------------------------------------------------------------- the connect system

    private void connect(Backend b) {
        b.route("GET /connect/follow/content", q -> {
            JSONObject p = q.params();
            long lastId = p.getString("lastId") == null || p.getString("lastId").isBlank() ? 0 : p.getLongValue("lastId");
            List<JSONObject> notes = contents().filter(c -> "Post".equals(c.getString("contentType"))
                    && follows(p.getLongValue("userId"), author(c)) && (lastId == 0 || c.getLongValue("referId") < lastId))
                .sorted(Comparator.comparing(c -> -c.getLongValue("referId"))).limit(p.getIntValue("pageSize"))
                .map(c -> new JSONObject().fluentPut("id", c.getLongValue("referId")).fluentPut("userId", author(c))
                    .fluentPut("title", c.get("title")).fluentPut("content", c.getJSONObject("metaData").get("text")))
                .collect(Collectors.toList());
            return ok(new JSONObject().fluentPut("resultList", notes));
        });
        b.route("POST /connect/content/batch", q -> {
            JSONObject notes = new JSONObject();
            ((JSONArray) q.body()).stream().map(JSONObject.class::cast).forEach(n -> contents()
                .filter(c -> "Post".equals(c.getString("contentType")) && c.getString("referId").equals(n.getString("noteId")))
                .findFirst().ifPresent(c -> notes.put(n.getString("noteId"), new JSONObject().fluentPut("title", c.get("title"))
                    .fluentPut("content", c.getJSONObject("metaData").get("text")).fluentPut("images", c.getJSONArray("coverImages")
                        .stream().map(i -> ((JSONObject) i).get("url")).collect(Collectors.toList())))));
            return new JSONObject().fluentPut("data", notes);
        });
        b.route("POST /connect/topic/list", q -> new JSONObject().fluentPut("data", q.params().getJSONArray("themeList")
            .stream().map(t -> topic(((JSONObject) t).getString("id"))).filter(Objects::nonNull)
            .map(t -> new JSONObject().fluentPut("theme", ((JSONObject) t.clone()).fluentPutAll(topicStats(t.getLongValue("id")))))
            .collect(Collectors.toList())));
        b.route("GET /connect/topic/page", q -> {
            List<JSONObject> topics = backend.stream("topics").collect(Collectors.toList());
            return ok(new JSONObject().fluentPut("records", page(topics, q.params().getIntValue("pageNo"), q.params().getIntValue("pageSize")))
                .fluentPut("total", topics.size()));
        });
    }

    // ---------------------------------------------------------------- the ad system

    private JSONObject ad(String id) {
        JSONObject ads = backend.getData().getJSONObject("ads");
        JSONArray found = ads == null ? null : ads.getJSONArray(id);
        return found == null ? new JSONObject() : new JSONObject().fluentPut(id, new JSONObject().fluentPut("ads", found));
    }

    // ---------------------------------------------------------------- the connect system's bip (GBK)

    /**
     * Private messages are stored per owner (the session's account) and sender; system notices per
     * account. Reads give the newest first.
     */
    private void bip(Backend b) {
        b.route("POST /connect/bip/message", q -> store("messages", q.params(), new JSONObject()
            .fluentPut("ownerId", account(q.cookie())).fluentPut("senderId", q.params().getLongValue("accountId"))));
        b.route("GET /connect/bip/message", q -> {
            long owner = account(q.cookie());
            List<JSONObject> latest = newest("messages", m -> m.getLongValue("ownerId") == owner && status(m, q.params()))
                .stream().collect(Collectors.groupingBy(m -> m.getLongValue("senderId"), java.util.LinkedHashMap::new, Collectors.toList()))
                .values().stream().map(list -> list.get(0)).collect(Collectors.toList());
            return bipPage(latest, q.params(), m -> m);
        });
        b.route("GET /connect/bip/private-dialogue", q -> {
            long owner = account(q.cookie());
            return bipPage(newest("messages", m -> m.getLongValue("ownerId") == owner
                && m.getLongValue("senderId") == q.params().getLongValue("senderId")), q.params(), m -> ((JSONObject) m.clone())
                .fluentPut("content", escapeHtml(m.getJSONObject("content").toJSONString())).fluentPut("accountId", owner));
        });
        b.route("POST /connect/bip/sysnotice", q -> store("notices", q.params(), new JSONObject()
            .fluentPut("accountId", q.params().getLongValue("accountId")).fluentPut("typeId", q.params().getString("typeId"))
            .fluentPut("senderId", q.params().getLongValue("senderId"))));
        b.route("GET /connect/bip/sysnotice", q -> {
            long account = account(q.cookie());
            String typeIds = q.params().getString("typeIds");
            return bipPage(newest("notices", n -> n.getLongValue("accountId") == account && status(n, q.params())
                && (typeIds == null || List.of(typeIds.split(",")).contains(n.getString("typeId")))), q.params(), n -> n);
        });
    }

    private JSONObject store(String name, JSONObject params, JSONObject item) {
        item.fluentPut("id", backend.list(name).size() + 1).fluentPut("status", 0).fluentPut("createTime", System.currentTimeMillis())
            .fluentPut("content", JSONObject.parseObject(params.getString("content")));
        backend.list(name).add(item);
        return new JSONObject().fluentPut("code", 200).fluentPut("id", item.get("id"));
    }

    private List<JSONObject> newest(String name, Predicate<JSONObject> match) {
        return backend.stream(name).filter(match).sorted(Comparator.comparing(m -> -m.getLongValue("createTime")))
            .collect(Collectors.toList());
    }

    private static boolean status(JSONObject item, JSONObject params) {
        return params.getIntValue("status") == -1 || item.getIntValue("status") == params.getIntValue("status");
    }

    /**
     * Paged when pageNo is asked, else whole.
     */
    private static JSONObject bipPage(List<JSONObject> items, JSONObject params, java.util.function.UnaryOperator<JSONObject> shape) {
        List<JSONObject> shown = params.containsKey("pageNo") ? page(items, params.getIntValue("pageNo"), params.getIntValue("pageSize")) : items;
        return new JSONObject().fluentPut("total", items.size())
            .fluentPut("resultList", shown.stream().map(shape).collect(Collectors.toList()));
    }

    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- the content and video admin

    private void admin(Backend b) {
        String[][] kinds = {{"article", "article", "Article"}, {"topic", "topic", "Post"}, {"question", "answer", "Question"},
            {"video", "video", "Video"}};
        for (String[] kind : kinds) {
            b.route("POST /content-admin/content-syn/" + kind[0] + "-content-admin/admin/" + kind[1] + "/update-status", q -> {
                List<String> ids = Arrays.asList(q.params().getString("ids").split(","));
                List<JSONObject> updated = backend.stream("contents")
                    .filter(c -> kind[2].equals(c.getString("contentType")) && ids.contains(c.getString("referId")))
                    .collect(Collectors.toList());
                updated.forEach(c -> c.put("checkStatus", q.params().getIntValue("checkStatus")));
                return new JSONObject().fluentPut("code", 200).fluentPut("updated", updated.size());
            });
        }
        b.route("PATCH /video-admin/api/videos", q -> contents().filter(c -> "Video".equals(c.getString("contentType"))
            && c.getString("id").equals(q.params().getString("id"))).findFirst().map(c -> {
                c.getJSONObject("metaData").putAll(q.params().getJSONObject("metaData"));
                c.put("onShelve", q.params().getBoolean("onShelve"));
                return new JSONObject().fluentPut("id", c.get("id")).fluentPut("metaData", c.get("metaData"));
            }).orElse(null));
    }

    // ---------------------------------------------------------------- the data

    /**
     * Contents still served: a content taken down (checkStatus -1) is not.
     */
    Stream<JSONObject> contents() {
        return backend.stream("contents").filter(c -> c.getIntValue("checkStatus") != -1);
    }

    private JSONObject pageByType(String type, JSONObject query) {
        return pageByIds(contents().filter(c -> type.equals(c.getString("contentType"))), query);
    }

    /**
     * Filters by the ids asked for (ids "a,b" or contentIds [..]) and the site and biz given, then
     * pages.
     */
    private JSONObject pageByIds(Stream<JSONObject> contents, JSONObject query) {
        List<String> ids = query.getString("ids") != null ? List.of(query.getString("ids").split(","))
            : query.getJSONArray("contentIds") != null ? query.getJSONArray("contentIds").toJavaList(String.class) : null;
        List<JSONObject> found = contents.filter(c -> (ids == null || ids.contains(c.getString("id")))
                && (query.getString("site") == null || query.getString("site").equals(c.getString("site")))
                && (query.getString("biz") == null || query.getString("biz").equals(c.getString("biz"))))
            .collect(Collectors.toList());
        return pageOf(found, query.getIntValue("pageNo"), query.getIntValue("pageSize"));
    }

    static <T> List<T> page(List<T> items, int pageNo, int pageSize) {
        int from = Math.max(0, (pageNo - 1) * pageSize);
        return from >= items.size() ? new ArrayList<>() : new ArrayList<>(items.subList(from, Math.min(items.size(), from + pageSize)));
    }

    private static JSONObject pageOf(List<JSONObject> items, int pageNo, int pageSize) {
        return new JSONObject().fluentPut("content", page(items, pageNo, pageSize)).fluentPut("total", items.size())
            .fluentPut("totalPage", pageSize <= 0 ? 0 : (items.size() + pageSize - 1) / pageSize)
            .fluentPut("pageNum", pageNo).fluentPut("pageSize", pageSize);
    }

    private static JSONObject ok(JSONObject data) {
        return new JSONObject().fluentPut("code", 200).fluentPut("data", data);
    }

    /**
     * Sorted by sortBy ("createdAt", or "sum": likes, collects, shares and comments of metaData
     * and statData together), newest or highest first unless asc.
     */
    private static List<JSONObject> sorted(Stream<JSONObject> contents, JSONObject sort) {
        String sortBy = sort == null ? null : sort.getString("sortBy");
        Comparator<JSONObject> order = "sum".equals(sortBy) ? Comparator.comparingLong(Routes::heat)
            : "createdAt".equals(sortBy) ? Comparator.comparing(c -> c.getString("createdAt")) : null;
        List<JSONObject> list = contents.collect(Collectors.toList());
        if (order != null) {
            list.sort(sort.getBooleanValue("asc") ? order : order.reversed());
        }
        return list;
    }

    private static long heat(JSONObject c) {
        return Stream.of(c.getJSONObject("metaData"), c.getJSONObject("statData")).filter(Objects::nonNull)
            .mapToLong(d -> d.getLongValue("agreeCount") + d.getLongValue("collectCount") + d.getLongValue("shareCount")
                + d.getLongValue("cmtCount")).sum();
    }

    private JSONArray filter(String name, Predicate<JSONObject> match) {
        return backend.stream(name).filter(match).collect(Collectors.toCollection(JSONArray::new));
    }

    private Object first(String name, String key, String value, String field) {
        return backend.stream(name).filter(e -> e.getString(key).equals(value)).findFirst().map(e -> e.get(field)).orElse(null);
    }

    JSONObject user(long id) {
        return backend.stream("users").filter(u -> u.getLongValue("id") == id).findFirst().orElse(null);
    }

    JSONObject topic(String id) {
        return backend.stream("topics").filter(t -> t.getString("id").equals(id)).findFirst().orElse(null);
    }

    /**
     * A topic's authors (sourceAuthorNum) and contents (themeRelationNum).
     */
    private JSONObject topicStats(long topicId) {
        List<JSONObject> tagged = contents().filter(c -> topicIdsOf(c).contains(topicId)).collect(Collectors.toList());
        return new JSONObject().fluentPut("sourceAuthorNum", tagged.stream().map(Routes::author).distinct().count())
            .fluentPut("themeRelationNum", tagged.size());
    }

    private static List<Long> topicIdsOf(JSONObject content) {
        JSONObject metaData = content.getJSONObject("metaData");
        return metaData == null ? List.of() : longs(metaData.getJSONArray("topicIds"));
    }

    static long author(JSONObject content) {
        JSONObject author = content.getJSONObject("author");
        return author == null ? 0 : author.getLongValue("passportId");
    }

    private boolean follows(long viewer, long author) {
        return backend.stream("focus").anyMatch(f -> f.getLongValue("passportId") == viewer && f.getLongValue("authorId") == author);
    }

    private static List<JSONObject> items(JSONObject params) {
        return params.getJSONArray("items").toJavaList(JSONObject.class);
    }

    private static boolean sameSource(JSONObject stored, JSONObject item) {
        return stored.getString("sourceId").equals(item.getString("sourceId"));
    }

    /**
     * The stored counts of a source, zeros when it has none.
     */
    private JSONObject actionCount(JSONObject item) {
        JSONObject counts = new JSONObject().fluentPut("sourceId", item.getLongValue("sourceId"));
        backend.stream("actionCounts").filter(a -> sameSource(a, item)).findFirst().ifPresent(counts::putAll);
        return counts;
    }

    static List<Long> longs(JSONArray array) {
        return array == null ? List.of() : array.stream().map(o -> Long.valueOf(String.valueOf(o))).collect(Collectors.toList());
    }

    /**
     * The account a session cookie stands for: the digits of its value.
     */
    static long account(String cookie) {
        String value = cookie == null ? "" : cookie.substring(cookie.indexOf('=') + 1).replaceAll("[^0-9].*", "");
        return value.isEmpty() ? 0 : Long.parseLong(value);
    }

    private static boolean versionAtMost(String min, String version) {
        return version != null && versionKey(min).compareTo(versionKey(version)) <= 0;
    }

    private static String versionKey(String version) {
        return Stream.of(version.split("\\.")).map(part -> String.format("%05d", Integer.parseInt(part.replaceAll("\\D", "0"))))
            .collect(Collectors.joining("."));
    }
}
