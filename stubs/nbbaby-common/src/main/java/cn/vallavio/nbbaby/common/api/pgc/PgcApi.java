/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.api.pgc;

import cn.vallavio.nbbaby.common.api.ApiClient;
import cn.vallavio.nbbaby.common.api.rsp.TalentVO;

import com.alibaba.fastjson.TypeReference;

import java.util.List;

public class PgcApi extends ApiClient {

    public List<TalentVO> getTalentByPassportIds(List<Long> passportIds) {
        return call("getTalentByPassportIds", new TypeReference<List<TalentVO>>() {}.getType(), "passportIds", passportIds);
    }
}
