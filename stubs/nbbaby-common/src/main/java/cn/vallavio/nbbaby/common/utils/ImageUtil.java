/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.utils;

/**
 * Image sizes are written into the file name: "abc.jpg" at 750 x 0 is "abc_750x0.jpg".
 */
public class ImageUtil {

    private static final String SIZE = "_\\d+x\\d+(?=\\.[A-Za-z0-9]+$)";

    public static String reSize(String url, int width, int height) {
        if (StringUtils.isBlank(url)) {
            return url;
        }
        String origin = getOriginUrl(url);
        int dot = origin.lastIndexOf('.');
        String suffix = "_" + width + "x" + height;
        return dot > origin.lastIndexOf('/') ? origin.substring(0, dot) + suffix + origin.substring(dot) : origin + suffix;
    }

    public static String getOriginUrl(String url) {
        return url == null ? null : url.replaceFirst(SIZE, "");
    }
}
