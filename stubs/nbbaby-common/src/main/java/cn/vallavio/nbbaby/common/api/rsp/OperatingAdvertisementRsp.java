/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.api.rsp;

import lombok.Data;

/**
 * An operating ad of the app config. otherAttributes is a JSON array text of {name, value}.
 */
@Data
public class OperatingAdvertisementRsp {
    private String image;
    private String target;
    private Integer type;
    private String url;
    private String otherAttributes;
}
