/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * The recommend system's stage-2 tag id of each display timeline (see BabyTimelineExt):
 * "时间轴:孕<w>周" is 3000 + w (w 1 to 40), "时间轴:<w>周" is 4000 + w (w 0 to 7), "时间轴:2月" is
 * 4102, "时间轴:<m>月" is 4100 + m (m 3 to 11) and "时间轴:<y>岁" is 4200 + y (y 1 to 6).
 */
public class ContentTagConstant {

    public static Map<String, Integer> NAME_TAG_ID_MAP = new HashMap<>();

    static {
        for (int w = 1; w <= 40; w++) {
            NAME_TAG_ID_MAP.put("时间轴:孕" + w + "周", 3000 + w);
        }
        for (int w = 0; w <= 7; w++) {
            NAME_TAG_ID_MAP.put("时间轴:" + w + "周", 4000 + w);
        }
        NAME_TAG_ID_MAP.put("时间轴:2月", 4102);
        for (int m = 3; m <= 11; m++) {
            NAME_TAG_ID_MAP.put("时间轴:" + m + "月", 4100 + m);
        }
        for (int y = 1; y <= 6; y++) {
            NAME_TAG_ID_MAP.put("时间轴:" + y + "岁", 4200 + y);
        }
    }
}
