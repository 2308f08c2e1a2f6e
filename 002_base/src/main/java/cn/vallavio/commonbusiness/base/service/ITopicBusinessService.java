/*
 * Topic features: a paged topic square, one topic's posts paged under a numbered strategy with
 * viewer flags, and a paged topic search list.
 */
package cn.vallavio.commonbusiness.base.service;

import cn.vallavio.commonbusiness.base.vo.TopicVO;
import cn.vallavio.nbbaby.common.rest.PagerResult;

import com.alibaba.fastjson.JSONObject;

public interface ITopicBusinessService {
	PagerResult<TopicVO> pageTopicSquare(int pageNo, int pageSize);

	JSONObject pageTopicContent(long topicId, int strategy, int pageNo, int pageSize, long passportId);

	PagerResult<TopicVO> pageSearchTopic(int pageNo, int pageSize);
}
