/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.rest;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class RespResult<T> {
    private int code;
    private String message;
    private T data;

    public static <T> RespResult<T> success() {
        return new RespResult<>(200, "success", null);
    }
}
