/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.utils;

public class HtmlUtils {

    /**
     * The text of the html without markup; null gives "".
     */
    public static String parseText(String html) {
        if (html == null) {
            return "";
        }
        return html.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&amp;", "&").trim();
    }

    /**
     * As parseText, with a line break for each <br> and each closed paragraph or div.
     */
    public static String parseTextWithNewLine(String html) {
        return html == null ? "" : parseText(html.replaceAll("(?i)<br\\s*/?>|</p>|</div>", "\n"));
    }
}
