/*
 * Declares the advertisement operations: fetching one ad per slot and device, blocking it per
 * device with flag lookup and reset, and fetching or clearing cached operating banners by banner
 * type.
 */
package cn.vallavio.commonbusiness.base.service;

import cn.vallavio.nbbaby.common.api.rsp.AdvertisementVO;
import cn.vallavio.nbbaby.common.enums.AdvertisementType;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public interface IAdvertisementService {

    /**
     * 获取广告内容
     *
     * @param adType
     * @param deviceId
     * @return
     */
    AdvertisementVO getAdvertisement(AdvertisementType adType, String deviceId);

    /**
     * 屏蔽广告
     *
     * @param deviceId
     */
    void disableAdvertisement(AdvertisementType adType, String deviceId);

    boolean getDisableAdvertisementCache(AdvertisementType adType, String deviceId);

    /**
     * Clears the device's block flag for the slot and also the slot's cached ad.
     */
    void clearDisableAdvertisementCache(AdvertisementType adType, String deviceId);

    /**
     * 获取即刻运营banner
     * @param bannerType
     * @return
     */
    List<JSONObject> getOperatingBanner(int bannerType);

    void clearOperatingBannerCache(int bannerType);
}
