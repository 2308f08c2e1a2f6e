/*
 * Checks the ad service against ads and banners served by the Backend HTTP server. Each test
 * builds an advertisement type from a home-page location string made of column, stage and slot
 * number. Most fetches go through fresh, which calls clearDisableAdvertisementCache before
 * getAdvertisement, so a data change made with changeData shows up in the next fresh call. A plain
 * getAdvertisement after a change shows whether the service still answers from its cache. The
 * close-switch test restores the switch in a finally block so that later tests see it switched on.
 */
package cn.vallavio.commonbusiness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.vallavio.commonbusiness.base.service.AdvertisementService;
import cn.vallavio.nbbaby.common.api.rsp.AdvertisementVO;
import cn.vallavio.nbbaby.common.enums.AdvertisementMapper;
import cn.vallavio.nbbaby.common.enums.AdvertisementType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class AdvertisementServiceTest extends JobTestBase {

    @Autowired
    private AdvertisementService advertisementService;

    /**
     * Formats the location from column, stage and sequence, so type("推荐", "备孕", 30) yields the
     * location ending in 第30则. The tests rely on distinct slots mapping to distinct ads: in the
     * recommend column for that stage, slot 20 serves ad 1120 and slot 30 serves ad 1130.
     */
    private static AdvertisementType type(String column, String stage, int seq) {
        return AdvertisementMapper.getTypeByLocation(String.format("首页-%s-%s-瀑布流卡片-第%d则", column, stage, seq));
    }

    /**
     * The ad of the type for a device, after dropping the shared cached ad.
     */
    private AdvertisementVO fresh(AdvertisementType type) {
        advertisementService.clearDisableAdvertisementCache(type, "d-ad");
        return advertisementService.getAdvertisement(type, "d-ad");
    }

    @Test
    void externalAdIsMendedParsedClosableAndCached() {
        AdvertisementType type = type("推荐", "备孕", 20);
        AdvertisementVO ad = fresh(type);

        // Expected values come from ad 1120 in data.json. One fetch checks the media, the external
        // source (fromType 1), the close flag and the click url parsed into the protocol object.
        assertEquals("https://img.media.example/ad/1120.gif", ad.getMedia());
        assertEquals(1, ad.getFromType());
        assertTrue(ad.getEnableClose());
        assertEquals("https://ad.vallavio.example/cc/1120", ad.getProtocol().getString("url"));
        // A location with no ad configured yields null rather than an empty VO.
        assertNull(advertisementService.getAdvertisement(AdvertisementMapper.getTypeByLocation("首页-其他"), "d-ad"));

        // The backend's media is changed after the fetch, and a different device still gets the
        // old media, so the cached ad is shared across device ids.
        changeData(data -> data.getJSONObject("ads").getJSONArray("1120").getJSONObject(0).put("media", "https://changed.jpg"));
        assertEquals("https://img.media.example/ad/1120.gif", advertisementService.getAdvertisement(type, "d-other").getMedia());
    }

    @Test
    void aBlockedAdIsNotShownToThatDeviceUntilTheBlockIsLifted() {
        AdvertisementType type = type("推荐", "备孕", 30);
        // Disabling is per device: d-block gets null while d-free still gets ad 1130, and clearing
        // the flag makes ad 1130 reachable for d-block again.
        advertisementService.disableAdvertisement(type, "d-block");

        assertTrue(advertisementService.getDisableAdvertisementCache(type, "d-block"));
        assertNull(advertisementService.getAdvertisement(type, "d-block"));
        assertEquals("1130", advertisementService.getAdvertisement(type, "d-free").getExtAdvertisementId());

        advertisementService.clearDisableAdvertisementCache(type, "d-block");
        assertFalse(advertisementService.getDisableAdvertisementCache(type, "d-block"));
        assertEquals("1130", advertisementService.getAdvertisement(type, "d-block").getExtAdvertisementId());
    }

    @Test
    void operatingBannersAreCachedUntilTheCacheIsCleared() {
        // The first call fills the cache for banner type 1. The added banner stays unseen until
        // clearOperatingBannerCache runs, and then it comes last in the list.
        assertEquals(List.of("孕期课堂", "育儿好物"), titles(advertisementService.getOperatingBanner(1)));
        changeData(data -> data.getJSONArray("banners").add(JSON.parseObject("{\"bannerType\":1,\"title\":\"新品\"}")));
        assertEquals(2, advertisementService.getOperatingBanner(1).size());

        advertisementService.clearOperatingBannerCache(1);
        assertEquals(List.of("孕期课堂", "育儿好物", "新品"), titles(advertisementService.getOperatingBanner(1)));
    }

    private static List<String> titles(List<JSONObject> banners) {
        return banners.stream().map(b -> b.getString("title")).collect(Collectors.toList());
    }

    @Test
    void mediaWithoutProtocolHeadGetsHttps() {
        // Each input pairs with the expected output at the same index. Protocol-relative and http
        // media get https, and a jpgImg= or https:gifImg= prefix is cut down to the url after it.
        // https and ftp pass through unchanged, and the empty string stays empty.
        List<String> media = Arrays.asList("//a.example/1.jpg", "http://a.example/1.jpg", "jpgImg=//a.example/1.jpg",
            "https:gifImg=//a.example/1.gif", "https://a.example/1.jpg", "ftp://a.example/1.jpg", "");
        assertEquals(Arrays.asList("https://a.example/1.jpg", "https://a.example/1.jpg", "https://a.example/1.jpg",
            "https://a.example/1.gif", "https://a.example/1.jpg", "ftp://a.example/1.jpg", ""),
            media.stream().map(advertisementService::dealMedia).collect(Collectors.toList()));
    }

    @Test
    void ctUriGivesTargetRoomAndPlay() {
        // Adds ad 2330, whose ct-uri has an empty roomId and playId 7. The last lines check the
        // 栏目/育儿/30 type: its target is room, it has no roomId key, and its playId is the integer
        // 7.
        changeData(data -> data.getJSONObject("ads").put("2330",
            JSON.parseArray("[{\"media\":\"https://a.example/2330.jpg\",\"ct-uri\":\"target=room@roomId=@playId=7\"}]")));

        // Recommend slot 20 resolves to a live target with the numeric roomId 12 and playId 3.
        // Slots 30 and 40 open external links, and slot 20 of the 栏目 column opens an in-app
        // webView.
        JSONObject live = fresh(type("推荐", "备孕", 20)).getProtocol();
        assertEquals(List.of("live", 12, 3), List.of(live.get("target"), live.get("roomId"), live.get("playId")));
        assertEquals("webView-externalLinks", fresh(type("推荐", "备孕", 30)).getProtocol().get("target"));
        assertEquals("webView-externalLinks", fresh(type("推荐", "备孕", 40)).getProtocol().get("target"));
        assertEquals("webView", fresh(type("栏目", "备孕", 20)).getProtocol().get("target"));
        JSONObject room = fresh(type("栏目", "育儿", 30)).getProtocol();
        assertEquals("room", room.get("target"));
        assertFalse(room.containsKey("roomId"));
        assertEquals(7, room.get("playId"));
    }

    @Test
    void externalAdComesFirstThenTheEnabledOperatingAd() {
        // At first this type has no external ad, so the enabled operating ad is served with
        // fromType 2. Once external ad 1230 is added, the same type returns fromType 1. A type
        // with neither kind of ad yields null.
        AdvertisementType type = type("推荐", "怀孕", 30);
        AdvertisementVO local = fresh(type);
        assertEquals(2, local.getFromType());
        assertEquals("https://img.media.example/op/1230.jpg", local.getMedia());

        changeData(data -> data.getJSONObject("ads").put("1230", JSON.parseArray("[{\"media\":\"https://a.example/1230.jpg\"}]")));
        assertEquals(1, fresh(type).getFromType());
        assertNull(fresh(type("推荐", "育儿", 20)));
    }

    @Test
    void onlyExternalAdsFollowTheCloseSwitch() {
        // With advertisementSwitch false, the external ad at slot 40 is not closable. With the
        // switch back on it is closable again, while the operating ad at 怀孕 slot 20 stays not
        // closable.
        changeData(data -> data.put("advertisementSwitch", false));
        try {
            assertFalse(fresh(type("推荐", "备孕", 40)).getEnableClose());
        } finally {
            changeData(data -> data.put("advertisementSwitch", true));
        }
        assertTrue(fresh(type("推荐", "备孕", 40)).getEnableClose());
        assertFalse(fresh(type("推荐", "怀孕", 20)).getEnableClose());
    }

    @Test
    void operatingAttributesFillOnlyWhatTheProtocolLacks() {
        // The operating ad's attributes supply url, target, type and title only where the protocol
        // lacks them, and no key with an empty name is added.
        JSONObject protocol = fresh(type("推荐", "怀孕", 20)).getProtocol();

        assertEquals("https://h5.vallavio.example/op/1220", protocol.get("url"));
        assertEquals("webView", protocol.get("target"));
        assertEquals("1", protocol.get("type"));
        assertEquals("孕期课堂", protocol.get("title"));
        assertFalse(protocol.containsKey(""));
    }
}
