/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.enums;

/**
 * Content types by name, as the content and recommend systems send them.
 */
public enum ContentTypeEnum {
    Post(1), Article(2), Question(3), Video(4);

    private final int value;

    ContentTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name();
    }

    /**
     * null for an unknown name.
     */
    public static ContentTypeEnum getSourceByName(String name) {
        for (ContentTypeEnum type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 0 for an unknown name.
     */
    public static int getTypeByName(String name) {
        ContentTypeEnum type = getSourceByName(name);
        return type == null ? 0 : type.value;
    }
}
