/*
 * Contract for messaging. It covers a message index, paged system and private messages read for a
 * session, creating system and private messages, and sending an interactive message to a message
 * queue.
 */
package cn.vallavio.commonbusiness.base.service;

import cn.vallavio.commonbusiness.intf.pojo.message.InteractiveMessageVo;
import cn.vallavio.commonbusiness.intf.pojo.message.PrivateMessageVo;
import cn.vallavio.nbbaby.common.rest.PagerResult;

import com.alibaba.fastjson.JSONObject;

public interface IMessageService {
	JSONObject messageIndex(Integer pageNo, Integer pageSize, String commonSessionId);

	PagerResult<InteractiveMessageVo> systemMessages(Integer pageNo, Integer pageSize, String commonSessionId);

	PagerResult<PrivateMessageVo> privateMessages(Integer pageNo, Integer pageSize, Long passportId, String commonSessionId);

	void createSystemMessage(String msgContent, Long accountId);

	void sendInteractiveMessageToMQ(InteractiveMessageVo interactiveMessageVo);

	void createPrivateMessage(String msgContent, Long accountId, String commonSessionId);
}
