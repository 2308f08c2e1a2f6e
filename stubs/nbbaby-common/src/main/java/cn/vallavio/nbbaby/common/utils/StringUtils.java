/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

public class StringUtils {

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * Compares dotted versions part by part as numbers, so "5.10.0" is above "5.2.0". A missing
     * part counts as 0; a blank or non-numeric version is not greater or equal.
     */
    public static boolean versionGreaterEqual(String version, String base) {
        if (isBlank(version)) {
            return false;
        }
        String[] v = version.trim().split("\\.");
        String[] b = base.split("\\.");
        try {
            for (int i = 0; i < Math.max(v.length, b.length); i++) {
                int vi = i < v.length ? Integer.parseInt(v[i]) : 0;
                int bi = i < b.length ? Integer.parseInt(b[i]) : 0;
                if (vi != bi) {
                    return vi > bi;
                }
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static String join(Object[] array, String separator) {
        return join(Arrays.asList(array), separator);
    }

    public static String join(Collection<?> collection, String separator) {
        return collection.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }

    /**
     * The user's avatar under the face service: <faceUrl>/<userId>.
     */
    public static String getUserLogo(long userId, String faceUrl) {
        return faceUrl + "/" + userId;
    }
}
