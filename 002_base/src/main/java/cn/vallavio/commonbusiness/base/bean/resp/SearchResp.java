/*
 * Holds one page of search results with paging totals, plus the result words and suggested
 * corrections.
 */
package cn.vallavio.commonbusiness.base.bean.resp;

import java.util.List;
import lombok.Data;

@Data
public class SearchResp {
    public Integer pageNo;
    public Integer pageSize;
    public Integer totalRecord;
    public boolean hasNext;
    public List rsList;
    public String resultWords;
    public List<String> correctWords;
}
