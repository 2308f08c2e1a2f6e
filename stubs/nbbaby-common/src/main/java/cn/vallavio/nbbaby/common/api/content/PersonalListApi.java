/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.api.content;

import cn.vallavio.nbbaby.common.api.ApiClient;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

public class PersonalListApi extends ApiClient {

    /**
     * The authors' contents, paged and sorted: {content: [item], total}. A null contentType means
     * every type.
     */
    public JSONObject authorRecall(int pageNo, int pageSize, Map<String, Object> sort, String contentType,
        List<Long> authorIds, boolean onShelve) {
        return call("authorRecall", JSONObject.class, "pageNo", pageNo, "pageSize", pageSize, "sort", sort,
            "contentType", contentType, "authorIds", authorIds, "onShelve", onShelve);
    }
}
