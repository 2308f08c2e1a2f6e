/*
 * Declares content-detail lookups: one taking explicit source, content, baby type, passport and
 * session arguments, one taking a request object, and a paged short-video list. It also declares
 * cancelConstrant, which returns a RespResult.
 */
package cn.vallavio.commonbusiness.base.service;

import cn.vallavio.commonbusiness.base.bean.req.ContentDetailReq;
import cn.vallavio.commonbusiness.base.vo.ContentDetailVO;
import cn.vallavio.nbbaby.common.rest.RespResult;

import java.util.List;

public interface IContentBusinessService {
	ContentDetailVO getContentDetail(String sourceId, String contentId, int babyType, long passportId, String site, String biz, long fromId,
			String commonSessionId);

	RespResult cancelConstrant(Integer babyType, String sourceId);

	ContentDetailVO getContentDetailV531(ContentDetailReq req);

	List<ContentDetailVO> getShortVideoDetailList(ContentDetailReq req, Integer pageNo, String contentId);
}
