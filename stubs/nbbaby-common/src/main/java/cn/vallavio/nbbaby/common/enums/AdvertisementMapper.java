/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * The home-feed ad slots "首页-<column>-<stage>-瀑布流卡片-第<seq>则". The ad id of a slot is its
 * column number (1 推荐, 2 栏目), its stage number (1 备孕, 2 怀孕, 3 育儿) and its seq (20, 30, 40):
 * "首页-栏目-怀孕-瀑布流卡片-第30则" is "2230".
 */
public class AdvertisementMapper {

    private static final Map<String, AdvertisementType> TYPES = new HashMap<>();

    static {
        String[] columns = {"推荐", "栏目"};
        String[] stages = {"备孕", "怀孕", "育儿"};
        for (int c = 0; c < columns.length; c++) {
            for (int s = 0; s < stages.length; s++) {
                for (int seq = 20; seq <= 40; seq += 10) {
                    String location = String.format("首页-%s-%s-瀑布流卡片-第%d则", columns[c], stages[s], seq);
                    TYPES.put(location, new AdvertisementType(location, "" + (c + 1) + (s + 1) + seq));
                }
            }
        }
    }

    /**
     * AdvertisementType.EMPTY for an unknown location.
     */
    public static AdvertisementType getTypeByLocation(String location) {
        return TYPES.getOrDefault(location, AdvertisementType.EMPTY);
    }
}
