/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.enums;

public enum DataStatusEnum {
    ENABLE(1);

    public final Integer value;

    DataStatusEnum(Integer value) {
        this.value = value;
    }
}
