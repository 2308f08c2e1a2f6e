/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.enums;

/**
 * An ad slot: its location name and the ad system's id for it. EMPTY stands for no slot.
 */
public final class AdvertisementType {

    public static final AdvertisementType EMPTY = new AdvertisementType("", "");

    private final String location;
    private final String extAdvertisementId;

    AdvertisementType(String location, String extAdvertisementId) {
        this.location = location;
        this.extAdvertisementId = extAdvertisementId;
    }

    public boolean isEmpty() {
        return extAdvertisementId.isEmpty();
    }

    public String getExtAdvertisementId() {
        return extAdvertisementId;
    }

    public String getLocation() {
        return location;
    }
}
