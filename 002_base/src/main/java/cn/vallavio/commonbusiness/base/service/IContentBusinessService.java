package cn.vallavio.commonbusiness.base.service;

import cn.vallavio.commonbusiness.base.bean.req.ContentDetailReq;
import cn.vallavio.commonbusiness.base.vo.ContentDetailVO;
import cn.vallavio.nbbaby.common.rest.RespResult;

import java.util.List;

public interface IContentBusinessService {
	ContentDetailVO getContentDetail(String deviceId, String version, int width, long userid, String token, String client, long contentId,
			String contentType);

	RespResult cancelConstrant(Integer contentId, String client);

	ContentDetailVO getContentDetailV531(ContentDetailReq req);

	List<ContentDetailVO> getShortVideoDetailList(ContentDetailReq req, Integer limit, String lastId);
}
