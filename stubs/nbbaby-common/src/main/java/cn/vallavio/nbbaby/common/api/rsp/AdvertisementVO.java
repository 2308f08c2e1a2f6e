/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.api.rsp;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * An ad card. fromType 1 = the external ad system, 2 = a local operating ad.
 */
@Data
public class AdvertisementVO {
    private String media;
    private String ccUri;
    private String cc3dUri;
    private String vcUri;
    private String vc3dUri;
    private Integer fromType;
    private String extAdvertisementId;
    private Boolean enableClose;
    private JSONObject protocol;

    /**
     * The jump protocol of an ad. Fields left null are not serialized.
     */
    @Data
    public static class Protocol {
        private String target;
        private String type;
        private String url;
        private Integer fromType;
        private String location;
        private Integer roomId;
        private Integer playId;
    }
}
