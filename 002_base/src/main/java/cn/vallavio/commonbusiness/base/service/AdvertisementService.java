/*
 * Serves one advertisement per slot and device. It checks a per-device Redis block flag first,
 * then a Redis cache keyed by the external ad id, then the external ad system over HTTP, and last
 * the operating ads from AppConfigApi. External ads get fromType 1 and a close flag from a config
 * switch. Local ads get fromType 2 and can never be closed. Only non-null results are cached, so
 * when both sources yield nothing, each call queries them again. Operating banner lists have their
 * own one-hour Redis cache.
 */
package cn.vallavio.commonbusiness.base.service;

import cn.vallavio.commonbusiness.base.util.RedisKey;
import cn.vallavio.nbbaby.common.api.AppConfigApi;
import cn.vallavio.nbbaby.common.api.rsp.AdvertisementVO;
import cn.vallavio.nbbaby.common.api.rsp.OperatingAdvertisementRsp;
import cn.vallavio.nbbaby.common.enums.AdvertisementType;
import cn.vallavio.nbbaby.common.enums.DataStatusEnum;
import cn.vallavio.nbbaby.common.redis.RedisClient;
import cn.vallavio.nbbaby.common.utils.CollectionUtils;
import cn.vallavio.nbbaby.common.utils.HttpClient;
import cn.vallavio.nbbaby.common.utils.HttpResult;
import cn.vallavio.nbbaby.common.utils.ImageUtil;
import cn.vallavio.nbbaby.common.utils.JsonUtils;
import cn.vallavio.nbbaby.common.utils.LocalDateTimeUtil;
import cn.vallavio.nbbaby.common.utils.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class AdvertisementService implements IAdvertisementService {

    private static final Logger log = LoggerFactory.getLogger(AdvertisementService.class);

    private static final String GET_ADVERTISEMENT_URI = "/show";

    /**
     * Base URL of the external ad system, blank by default; getExtAdvertisement appends
     * GET_ADVERTISEMENT_URI to it.
     */
    @Value("${advertisement-sys.api-base-url:}")
    private String advertisementSysUrl;

    @Autowired
    private AppConfigApi appConfigApi;

    @Override
    public AdvertisementVO getAdvertisement(AdvertisementType adType, String deviceId) {
        // A null or empty ad type returns null before Redis or either ad source is touched.
        if (adType == null || adType.isEmpty()) {
            return null;
        }
        //校验是否被屏蔽
        boolean disableAdvertisement = this.getDisableAdvertisementCache(adType, deviceId);
        if (disableAdvertisement) {
            return null;
        }

        //查看缓存中是否存在
        AdvertisementVO vo = getAdvertisementFromCache(adType.getExtAdvertisementId());
        if (vo != null) {
            return vo;
        }
        //调用外部系统
        vo = getExtAdvertisement(adType.getExtAdvertisementId(), adType.getLocation());
        log.info("广告vo：vo = {}", vo);
        if (vo == null) {
            //获取即刻推送内的广告数据
            vo = getLocalAdvertisement(adType);
        }
        // The close flag is set before saving, so the cached copy keeps the switch value it was
        // read with until the entry expires.
        if (vo != null) {
            //设置是否可关闭
            handleEnableClose(vo);
            saveAdvertisementCache(vo);
        }
        return vo;
    }

    /**
     * 外部系统广告按配置开关设置是否可关闭，其余广告不可关闭
     */
    private void handleEnableClose(AdvertisementVO vo) {
        if (vo == null) {
            return;
        }
        if (vo.getFromType() == 1) {
            Boolean advertisementSwitch = appConfigApi.getAdvertisementSwitch();
            vo.setEnableClose(advertisementSwitch);
        } else {

            vo.setEnableClose(false);
        }
    }


    private AdvertisementVO getAdvertisementFromCache(String extAdvertisementId) {
        String cacheKey = RedisKey.getAdvertisementKey(extAdvertisementId);
        // The cast relies on the entry having been written by saveAdvertisementCache.
        return (AdvertisementVO) RedisClient.get(cacheKey);
    }

    @Override
    public boolean getDisableAdvertisementCache(AdvertisementType adType, String deviceId) {
        String cacheKey = RedisKey.getDisableAdvertisementKey(adType.getExtAdvertisementId(), deviceId);
        // Any stored value counts as blocked; disableAdvertisement writes "1".
        return RedisClient.get(cacheKey) != null;
    }


    private AdvertisementVO getExtAdvertisement(String extAdvertisementId, String location) {

        Map<String, Object> params = new HashMap<>();
        params.put("id", extAdvertisementId);
        params.put("media", "js");
        String url = String.format("%s%s",advertisementSysUrl,GET_ADVERTISEMENT_URI);
        try {
            HttpResult httpResult = HttpClient.get(url, params);
            log.info("advertisementSysUrl = {}, extAdvertisementId = {}, content = {}", url, extAdvertisementId,
                httpResult.content);
            // A null parse result means no ad. A response without the id key or with an empty ads
            // array throws and is caught below as null.
            JSONObject jsonObject = JsonUtils.toJSONObject(httpResult.content);
            if (jsonObject == null) {
                return null;
            }
            // The expected body is an object keyed by the requested id, whose ads array supplies
            // the ad; only the first element is used.
            JSONArray ads = jsonObject.getJSONObject(extAdvertisementId).getJSONArray("ads");
            JSONObject ad = ads.getJSONObject(0);

            AdvertisementVO vo = new AdvertisementVO();
            String media = ad.getString("media");
            media = dealMedia(media);
            vo.setMedia(media);
            String ccUri = ad.getString("cc-uri");
            vo.setCcUri(ccUri);
            vo.setCc3dUri(ad.getString("cc3d-uri"));
            vo.setVcUri(ad.getString("vc-uri"));
            vo.setVc3dUri(ad.getString("vc3d-uri"));
            vo.setFromType(1);
            vo.setExtAdvertisementId(extAdvertisementId);
            AdvertisementVO.Protocol protocol = new AdvertisementVO.Protocol();
            // A blank ct-uri or the literal none falls back to webView-externalLinks. Anything
            // else goes through installAdvertisementParams, which may also set roomId and playId
            // on the protocol.
            String target = (StringUtils.isBlank(ad.getString("ct-uri")) || "none".equals(ad.getString("ct-uri")))
                ? "webView-externalLinks" : installAdvertisementParams(ad.getString("ct-uri"), protocol);
            protocol.setTarget(target);
            protocol.setType("0");
            protocol.setUrl(ccUri);
            protocol.setFromType(1);
            protocol.setLocation(location);
            // The protocol round-trips through a fastjson string to become the JSONObject that the
            // view object carries.
            vo.setProtocol(JsonUtils.toJSONObject(JSON.toJSONString(protocol)));
            return vo;
        } catch (Exception e) {
            log.error("获取广告位内容:extAdvertisementId:{}", extAdvertisementId, e);
            return null;
        }
    }

    /**
     * Parses a ct-uri of @-separated key=value pairs. For example, "target=live@roomId=12@playId="
     * gives target live, roomId 12 and playId null, because split drops trailing empty strings. A
     * ct-uri that does not start with "target" is returned whole as the target. A non-numeric
     * roomId or playId throws NumberFormatException, and the caller's catch turns the whole
     * external ad into null.
     */
    private String installAdvertisementParams(String ctUri, AdvertisementVO.Protocol protocol) {
        String target = "webView-externalLinks";
        if (StringUtils.isBlank(ctUri)) {
            return target;
        }

        if (ctUri.startsWith("target")) {
            String[] variables = ctUri.split("@");
            if (variables != null && variables.length > 0) {
                for (String element : variables) {
                    if (element.contains("=")) {
                        // Splitting on every "=" keeps only the text between the first and second
                        // "=", so "target=a=b" yields target a.
                        String[] couples = element.split("=");
                        if ("target".equals(couples[0]) && couples.length > 1) {
                            target = couples[1];
                        }
                        if ("roomId".equals(couples[0])) {
                            if (couples.length > 1) {
                                protocol.setRoomId(StringUtils.isBlank(couples[1]) ? null : Integer.valueOf(couples[1]));
                            } else {
                                protocol.setRoomId(null);
                            }
                        }
                        if ("playId".equals(couples[0])) {
                            if (couples.length > 1) {
                                protocol.setPlayId(StringUtils.isBlank(couples[1]) ? null : Integer.valueOf(couples[1]));
                            } else {
                                protocol.setPlayId(null);
                            }
                        }
                    }

                }
                return target;
            } else {
                return target;
            }

        } else {
            return ctUri;
        }
    }

    /**
     * 广告外层系统返回出现协议头缺失的问题
     * @param media
     */
    public String dealMedia(String media) {
        log.info("dealMedia:mediaBefore:{}", media);
        if (StringUtils.isBlank(media)) {
            return media;
        }
        //正则匹配http、https、jpgImg=和gifImg开头的拼接产生图片丢失协议头的问题，现在把本身是 '//' 的格式套上https://
        if (media.matches("(http:|https:)?(jpgImg=|gifImg=)?//(.*)")) {
            media = media.replaceAll("(http:|https:)?(jpgImg=|gifImg=)?//(.*)", "https://$3");
        }
        log.info("dealMedia:mediaAfter:{}", media);
        return media;
    }

    private void saveAdvertisementCache(AdvertisementVO vo) {
        // The key matches the one getAdvertisementFromCache reads and
        // clearDisableAdvertisementCache deletes; the entry expires after 5 via
        // RedisClient.setMin.
        RedisClient.setMin(RedisKey.getAdvertisementKey(vo.getExtAdvertisementId()), vo, 5);
    }

    private AdvertisementVO getLocalAdvertisement(AdvertisementType adType) {
        //调取即刻推送内部接口
        List<OperatingAdvertisementRsp> list = appConfigApi.getOperatingAds(adType.getLocation(),
            DataStatusEnum.ENABLE.value);
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        OperatingAdvertisementRsp rsp = list.get(0);
        AdvertisementVO vo = new AdvertisementVO();
        vo.setEnableClose(false);
        vo.setFromType(2);
        String media = rsp.getImage();
        vo.setMedia(ImageUtil.getOriginUrl(media));
        vo.setExtAdvertisementId(adType.getExtAdvertisementId());
        JSONObject protocolJson = getProtocolJsonFromBanner(rsp);
        vo.setProtocol(protocolJson);
        return vo;
    }

    private JSONObject getProtocolJsonFromBanner(OperatingAdvertisementRsp rsp) {
        AdvertisementVO.Protocol protocol = new AdvertisementVO.Protocol();
        protocol.setTarget(rsp.getTarget());
        protocol.setType(rsp.getType().toString());
        protocol.setUrl(rsp.getUrl());
        // fastjson leaves null fields out of the string by default, so a null target, type or url
        // from the banner leaves that key open for otherAttributes to fill.
        JSONObject protocolJson = JSON.parseObject(JSON.toJSONString(protocol));

        //合并protocol和otherAttributes
        JSONArray list = JsonUtils.toJSONArray(rsp.getOtherAttributes());
        if (CollectionUtils.isNotEmpty(list)) {
            list.stream().forEach(v -> {
                JSONObject vjson = (JSONObject)v;
                String name = vjson.getString("name");
                if (StringUtils.isBlank(name)) {
                    return;
                }
                protocolJson.putIfAbsent(name, vjson.getString("value"));
            });
        }
        return protocolJson;
    }

    /**
     * 屏蔽广告
     *
     * @param deviceId
     */
    @Override
    public void disableAdvertisement(AdvertisementType adType, String deviceId) {
        String cacheKey = RedisKey.getDisableAdvertisementKey(adType.getExtAdvertisementId(), deviceId);
        // The block expires at the LocalDateTime that maxLocalDateTimeParse derives from today's
        // date, not after a fixed span.
        LocalDateTime expireAt = LocalDateTimeUtil.maxLocalDateTimeParse(LocalDate.now());
        RedisClient.setExpireAt(cacheKey, "1", expireAt);
        log.info("屏蔽广告:locationName:{} extAdvertisementId:{} deviceId:{} cacheKey:{}", adType.getLocation(),
            adType.getExtAdvertisementId(), deviceId, cacheKey);
    }

    @Override
    public void clearDisableAdvertisementCache(AdvertisementType adType, String deviceId) {
        // This removes the device's block flag and also the slot's shared ad cache, so the next
        // request from any device refetches the ad.
        String cacheKey = RedisKey.getDisableAdvertisementKey(adType.getExtAdvertisementId(), deviceId);
        RedisClient.del(cacheKey);

        cacheKey = RedisKey.getAdvertisementKey(adType.getExtAdvertisementId());
        RedisClient.del(cacheKey);
    }

    @Override
    public List<JSONObject> getOperatingBanner(int bannerType) {
        // The key is built inline rather than through RedisKey, so clearOperatingBannerCache must
        // build the same string.
        String cacheKey = "operatingBanner::bannerType::" + bannerType;
        List<JSONObject> list = RedisClient.getList(cacheKey, JSONObject.class);
        // An empty cached list counts as a miss. An empty result from AppConfigApi is written with
        // an expiry of 3600, but each call still refetches it.
        if (Objects.nonNull(list) && !list.isEmpty()) {
            return list;
        }
        list = appConfigApi.getOperatingBanner(bannerType);
        RedisClient.setList(cacheKey, list, 3600);
        return list;
    }

    @Override
    public void clearOperatingBannerCache(int bannerType) {
        String cacheKey = "operatingBanner::bannerType::" + bannerType;
        RedisClient.del(cacheKey);

    }
}
