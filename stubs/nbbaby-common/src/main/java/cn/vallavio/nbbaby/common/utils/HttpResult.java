/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.utils;

public class HttpResult {
    public int statusCode;
    public String content;

    public HttpResult(int statusCode, String content) {
        this.statusCode = statusCode;
        this.content = content;
    }
}
