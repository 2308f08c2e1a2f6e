/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.rest;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One page of a list.
 */
@Data
@NoArgsConstructor
public class PagerResult<T> {
    private Integer pageNo;
    private Integer pageSize;
    private Integer totalRecord;
    private List<T> rsList;

    public PagerResult(Integer pageNo, Integer pageSize, Integer totalRecord, List<T> rsList) {
        this.pageNo = pageNo;
        this.pageSize = pageSize;
        this.totalRecord = totalRecord;
        this.rsList = rsList;
    }

    public static <T> PagerResult<T> build(Integer pageNo, Integer pageSize, int total, List<T> list) {
        return new PagerResult<>(pageNo, pageSize, total, list);
    }

    public static <T> PagerResult<T> buildEmpty(Integer pageNo, Integer pageSize) {
        return new PagerResult<>(pageNo, pageSize, 0, new ArrayList<>());
    }

    public static PagerResult buildEmpty() {
        return buildEmpty(1, 0);
    }
}
