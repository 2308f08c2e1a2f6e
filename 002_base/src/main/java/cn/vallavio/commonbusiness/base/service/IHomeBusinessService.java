package cn.vallavio.commonbusiness.base.service;

import cn.vallavio.commonbusiness.base.bean.req.HomeIndexReq;

import com.alibaba.fastjson.JSONObject;

public interface IHomeBusinessService {
	JSONObject homePage(HomeIndexReq vo);

	JSONObject getOptions(int month, String version, Long expectedDay, Integer firmwareVersion, String modelNum);
}
