/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.redis;

/**
 * Cached user information (a hash per user, kept a day) and the keys of users' counts.
 */
public class UserRedis {

    private static final long USER_INFO_SECONDS = 24 * 3600L;

    private static String userInfoKey(long userId) {
        return "user:info:" + userId;
    }

    public static boolean hasUserInfo(long userId, String item) {
        return RedisClient.hget(userInfoKey(userId), item) != null;
    }

    public static String hgetUserInfoByItem(long userId, String item) {
        return (String) RedisClient.hget(userInfoKey(userId), item);
    }

    /**
     * A null value is not stored, so the next read asks the user center again.
     */
    public static void hsetUserInfo(Long userId, String item, String value) {
        if (value != null) {
            RedisClient.hset(userInfoKey(userId), item, value, USER_INFO_SECONDS);
        }
    }

    // 用户假数据发帖总数 key
    public static String getUserFakeContentCountKey(long userId) {
        return "user:fake-content-count:" + userId;
    }

    // 用户假数据赞数量 key
    public static String getUserFakeLikedCountKey(long userId) {
        return "user:fake-liked-count:" + userId;
    }

    public static String getUserContentCountKey(long userId) {
        return "user:content-count:" + userId;
    }

    public static String getUserLikedCountKey(long userId) {
        return "user:liked-count:" + userId;
    }
}
