/*
 * Declares home-page and options lookups, each returning a fastjson JSONObject.
 */
package cn.vallavio.commonbusiness.base.service;

import cn.vallavio.commonbusiness.base.bean.req.HomeIndexReq;

import com.alibaba.fastjson.JSONObject;

public interface IHomeBusinessService {
	JSONObject homePage(HomeIndexReq req);

	JSONObject getOptions(int stage, String apiVersion, Long passportId, Integer review, String deviceId);
}
