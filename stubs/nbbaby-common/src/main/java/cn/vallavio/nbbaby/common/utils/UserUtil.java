/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserUtil {

    public static final String GRAVATAR_BASE = "https://face.vallavio.example/avatar/";

    /**
     * The user's default avatar: GRAVATAR_BASE + passportId.
     */
    public static String getGravatar(long passportId) {
        return GRAVATAR_BASE + passportId;
    }

    public static Map<Long, String> getGravatars(List<Long> passportIds) {
        Map<Long, String> gravatars = new HashMap<>();
        passportIds.forEach(id -> gravatars.put(id, getGravatar(id)));
        return gravatars;
    }
}
