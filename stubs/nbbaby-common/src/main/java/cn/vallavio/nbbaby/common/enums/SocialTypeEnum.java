/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.enums;

/**
 * The social system's source type of each content type (babyType): 1 post, 2 article, 3 question,
 * 4 video, 10 short video, 11 topic.
 */
public enum SocialTypeEnum {
    POST(1, 1), ARTICLE(2, 2), QUESTION(3, 3), VIDEO(4, 4), SHORT_VIDEO(10, 5), TOPIC(11, 6);

    private final int babyType;
    private final int socialValue;

    SocialTypeEnum(int babyType, int socialValue) {
        this.babyType = babyType;
        this.socialValue = socialValue;
    }

    public int getSocialValue() {
        return socialValue;
    }

    /**
     * 0 for a null or unknown babyType.
     */
    public static int getSocialTypeByBabyType(Integer babyType) {
        for (SocialTypeEnum type : values()) {
            if (babyType != null && type.babyType == babyType) {
                return type.socialValue;
            }
        }
        return 0;
    }
}
