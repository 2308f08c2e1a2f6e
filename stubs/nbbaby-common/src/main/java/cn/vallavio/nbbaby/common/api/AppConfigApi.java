/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.api;

import cn.vallavio.nbbaby.common.api.rsp.OperatingAdvertisementRsp;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.List;

/**
 * App configuration: home config, flows, columns, topic square, operating ads and banners.
 */
public class AppConfigApi extends ApiClient {

    public Boolean getAdvertisementSwitch() {
        return call("getAdvertisementSwitch", Boolean.class);
    }

    public List<OperatingAdvertisementRsp> getOperatingAds(String location, Integer status) {
        return call("getOperatingAds", new TypeReference<List<OperatingAdvertisementRsp>>() {}.getType(),
            "location", location, "status", status);
    }

    public List<JSONObject> getOperatingBanner(int bannerType) {
        return call("getOperatingBanner", new TypeReference<List<JSONObject>>() {}.getType(), "bannerType", bannerType);
    }

    public List<JSONObject> getFlowList(int stage, int pageNo, int deleted, Integer status, int pageSize) {
        return call("getFlowList", new TypeReference<List<JSONObject>>() {}.getType(), "stage", stage, "pageNo", pageNo,
            "deleted", deleted, "status", status, "pageSize", pageSize);
    }

    public JSONObject getHomeConfig(int stage, String apiVersion, Long passportId, Integer review, String deviceId) {
        return call("getHomeConfig", JSONObject.class, "stage", stage, "apiVersion", apiVersion, "passportId", passportId,
            "review", review, "deviceId", deviceId);
    }

    public List<Long> getTagIdsByColumnId(Integer columnId) {
        return call("getTagIdsByColumnId", new TypeReference<List<Long>>() {}.getType(), "columnId", columnId);
    }

    public List<Long> getTopicSquareIds(Integer stage) {
        return call("getTopicSquareIds", new TypeReference<List<Long>>() {}.getType(), "stage", stage);
    }
}
