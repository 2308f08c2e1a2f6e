/*
 * Holds the parameters of a paged home-index request, with getters that fill defaults for unset
 * paging and device fields.
 */
package cn.vallavio.commonbusiness.base.bean.req;

import cn.vallavio.nbbaby.common.utils.StringUtils;
import lombok.Data;

@Data
public class HomeIndexReq {

    public Integer pregnancyStage;
    public Integer pageNo;
    public Integer pageSize;
    public Integer columnId;
    public Integer secColumnId;
    public Long userId;
    public String deviceId;
    public String sourceId;
    public String timeline;
    public String apiVersion; // 版本标记
    public String maxCreatedAt;
    public String cookie;
    public Boolean onShelve;

    /**
     * Null means page 1.
     */
    public Integer getPageNo() {
        return pageNo == null ? 1 : pageNo;
    }

    public Integer getPageSize() {
        return pageSize == null ? 10 : pageSize;
    }

    /**
     * Null, empty or whitespace-only ids read as "0".
     */
    public String getDeviceId() {
        return StringUtils.isBlank(deviceId) ? "0" : deviceId;
    }

    /**
     * Null becomes 0; text that is not a whole number makes Long.parseLong throw.
     */
    public void setUserId(String userId) {
        this.userId = userId != null ? Long.parseLong(userId) : 0L;
    }
}
