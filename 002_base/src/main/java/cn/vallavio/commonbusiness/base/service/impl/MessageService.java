/*
 * A Spring service that reads a user's private and system messages from a remote HTTP service and
 * creates new ones, either by posting to that service or by publishing to a RabbitMQ exchange. The
 * read methods send a GET through getJSON, with the caller's session id put into a cookie header
 * by setHeaders. They turn each "resultList" item's nested "content" object into a value object,
 * take the read status from the outer item, and wrap the list in a PagerResult. getJSON returns
 * null on any failed request, so callers fall back to an empty pager or an empty JSON object. A
 * char-by-char UTF-8 encoder sits at the end, separate from the rest.
 */
package cn.vallavio.commonbusiness.base.service.impl;

import cn.vallavio.commonbusiness.base.config.BaseProperties;
import cn.vallavio.commonbusiness.base.service.IMessageService;
import cn.vallavio.nbbaby.common.api.UserApi;
import cn.vallavio.nbbaby.common.domain.UserSocialInfoVO;
import cn.vallavio.nbbaby.common.rest.PagerResult;
import cn.vallavio.nbbaby.common.utils.HttpClient;
import cn.vallavio.nbbaby.common.utils.HttpResult;
import cn.vallavio.nbbaby.common.utils.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cn.vallavio.commonbusiness.intf.pojo.message.InteractiveMessageVo;
import cn.vallavio.commonbusiness.intf.pojo.message.PrivateMessageVo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class MessageService implements IMessageService {

    private static final Logger log = LoggerFactory.getLogger(MessageService.class);

    /**
     * Each endpoint is built as bipBaseUrl plus one of these paths. Every property defaults to an
     * empty string, so an unset one adds nothing to the concatenated URL.
     */
    @Value("${connect-sys.api-base-url:}")
    private String bipBaseUrl;
    @Value("${connect-sys.sysnotice-uri:}")
    private String bipSysNoticeApi;
    @Value("${connect-sys.message-uri:}")
    private String bipMessageApi;
    @Value("${connect-sys.private-dialogue-uri:}")
    private String bipPrivateDialogueApi;

    /**
     * Supplies the cookie name that setHeaders pairs with the session id.
     */
    @Autowired
    private BaseProperties baseProperties;

    @Autowired
    private UserApi userApi;

    /**
     * Used only by sendInteractiveMessageToMQ.
     */
    @Autowired
    private RabbitTemplate rabbitTemplate;

    /**
     * Makes two independent requests, one for merged private messages and one for system notices.
     * Either may fail without affecting the other.
     */
    @Override
    public JSONObject messageIndex(Integer pageNo, Integer pageSize, String commonSessionId) {

        // Defaults are stored first, so a failed or empty response still leaves an empty pager
        // under "messages" and an empty object under "systemMessage".
        JSONObject messageIndex = new JSONObject();
        messageIndex.put("messages", PagerResult.buildEmpty(pageNo, pageSize));
        messageIndex.put("systemMessage", new JSONObject());

        //私信消息
        JSONObject privateParam = new JSONObject();
        // The "act" value picks the operation on the shared message endpoint. Here it asks for
        // merged messages, paged by pageNo and pageSize.
        privateParam.put("act", "findMergeMsg");
        // 状态传-1
        privateParam.put("status", InteractiveMessageVo.STATUS_ALL);
        privateParam.put("pageNo", pageNo);
        privateParam.put("pageSize", pageSize);
        JSONObject messages = getJSON(bipBaseUrl + bipMessageApi, privateParam, setHeaders(commonSessionId));
        if (Objects.nonNull(messages)) {
            log.info("messages json is {}", messages.toJSONString());
            // The pager replaces the default only when the service reports a positive total. A
            // total of 0 or a missing total, which getIntValue reads as 0, keeps the empty pager.
            if (messages.getIntValue("total") > 0) {
                List<PrivateMessageVo> privateMessages = messages.getJSONArray("resultList").toJavaList(JSONObject.class)
                        .stream().map(item -> {
                    // The message fields live in the item's "content" object, while the read
                    // status sits on the outer item and is copied across.
                    PrivateMessageVo privateMessageVo = item.getJSONObject("content").toJavaObject(PrivateMessageVo.class);
                    // 读取状态塞入大mes
                    privateMessageVo.setReadStatus(item.getInteger("status"));
                    return privateMessageVo;
                }).collect(Collectors.toList());
                PagerResult<PrivateMessageVo> messagePager = PagerResult.build(pageNo, pageSize, messages.getIntValue("total"), privateMessages);
                messageIndex.put("messages", messagePager);
            }
        }

        //系统消息
        //先查出来所有类型是系统消息的条数
        JSONObject param = new JSONObject();
        // Unlike the private query, this request sends no pageNo or pageSize, and only the first
        // entry of resultList is kept as the single system message.
        param.put("act", "find");
        param.put("status", InteractiveMessageVo.STATUS_ALL);
        param.put("siteId", 5);
        param.put("groupType", 0);

        JSONObject systemMessage = getJSON(bipBaseUrl + bipSysNoticeApi, param, setHeaders(commonSessionId));
        if (Objects.nonNull(systemMessage)) {
            log.info("systemMessage json is {}", systemMessage.toJSONString());
            if (systemMessage.getIntValue("total") > 0) {
                List<JSONObject> jsonObjects = systemMessage.getJSONArray("resultList").toJavaList(JSONObject.class);
                // Index 0 is whichever entry the service lists first.
                JSONObject jsonObject = jsonObjects.get(0);
                InteractiveMessageVo interactiveMessageVo = jsonObject.getJSONObject("content").toJavaObject(InteractiveMessageVo.class);
                // 读取状态
                interactiveMessageVo.setReadStatus(jsonObject.getInteger("status"));
                messageIndex.put("systemMessage", interactiveMessageVo);
            }
        }

        return messageIndex;
    }

    /**
     * Pages through system notices filtered by typeIds and maps them the same way as messageIndex.
     * Any failure or a total of 0 returns an empty pager for the requested page.
     */
    @Override
    public PagerResult<InteractiveMessageVo> systemMessages(Integer pageNo, Integer pageSize, String commonSessionId) {

        //系统消息
        //先查出来所有类型是系统消息的条数
        JSONObject param = new JSONObject();
        param.put("act", "find");
        param.put("status", InteractiveMessageVo.STATUS_ALL);
        param.put("siteId", 5);
        param.put("pageNo", pageNo);
        param.put("pageSize", pageSize);
        // typeIds is sent as a string, not a number.
        param.put("typeIds", "9001");

        JSONObject systemMessage = getJSON(bipBaseUrl + bipSysNoticeApi, param, setHeaders(commonSessionId));
        if (Objects.nonNull(systemMessage)) {
            log.info("systemMessage json is {}", systemMessage.toJSONString());
            if (systemMessage.getIntValue("total") > 0) {
                List<InteractiveMessageVo> messageVos = systemMessage.getJSONArray("resultList").toJavaList(JSONObject.class)
                        .stream().map(item -> {
                    InteractiveMessageVo interactiveMessageVo = item.getJSONObject("content").toJavaObject(InteractiveMessageVo.class);
                    interactiveMessageVo.setReadStatus(item.getInteger("status"));
                    return interactiveMessageVo;
                }).collect(Collectors.toList());
                // The pager's total comes from the service's "total", not from the size of the
                // mapped list.
                return PagerResult.build(pageNo, pageSize, systemMessage.getIntValue("total"), messageVos);
            }
        }

        return PagerResult.buildEmpty(pageNo, pageSize);
    }

    /**
     * Queries the private-dialogue endpoint, with no "act" parameter, filtered by senderId =
     * passportId. Unlike the other readers, it also copies the timestamps and ids from the outer
     * item.
     */
    @Override
    public PagerResult<PrivateMessageVo> privateMessages(Integer pageNo, Integer pageSize, Long passportId, String commonSessionId){

        //私信消息
        JSONObject privateParam = new JSONObject();
        privateParam.put("pageNo", pageNo);
        privateParam.put("pageSize", pageSize);
        privateParam.put("senderId", passportId);
        JSONObject messages = getJSON(bipBaseUrl + bipPrivateDialogueApi, privateParam, setHeaders(commonSessionId));
        if (Objects.nonNull(messages)) {
            log.info("messages json is {}", messages.toJSONString());
            if (messages.getIntValue("total") > 0) {
                List<PrivateMessageVo> privateMessages = messages.getJSONArray("resultList").toJavaList(JSONObject.class)
                        .stream().map(item -> {
                    // The content string is HTML-unescaped and written back into the item before
                    // getJSONObject reads it, so the parse sees the unescaped text.
                    item.put("content", StringEscapeUtils.unescapeHtml(item.getString("content")));
                    PrivateMessageVo privateMessageVo = item.getJSONObject("content").toJavaObject(PrivateMessageVo.class);
                    // 读取状态塞入大mes
                    privateMessageVo.setReadStatus(item.getInteger("status"));
                    // These outer-item values overwrite whatever the content object held. A
                    // missing createTime becomes 0 through getLongValue, while getLong leaves
                    // missing ids as null.
                    privateMessageVo.setCreateTime(item.getLongValue("createTime"));
                    privateMessageVo.setSenderId(item.getLong("senderId"));
                    privateMessageVo.setAccountId(item.getLong("accountId"));
                    return privateMessageVo;
                }).collect(Collectors.toList());
                return PagerResult.build(pageNo, pageSize, messages.getIntValue("total"), privateMessages);
            }
        }

        return PagerResult.buildEmpty(pageNo, pageSize);
    }
    /**
     * Builds a "system" message for accountId, using that account's nickname from userApi, and
     * hands it to sendInteractiveMessageToMQ. Nothing is posted over HTTP.
     */
    @Override
    public void createSystemMessage(String msgContent, Long accountId) {

        InteractiveMessageVo interactiveMessageVo = new InteractiveMessageVo();
        interactiveMessageVo.setMsgContent((msgContent));
        // 查昵称
        UserSocialInfoVO userInfo = userApi.getUserInfo(accountId);
        interactiveMessageVo.setInteractiveType("system");
        interactiveMessageVo.setNickName(userInfo.getNickname());
        interactiveMessageVo.setTitle("系统发了一条消息给你");
        interactiveMessageVo.setAccountId(accountId);
        sendInteractiveMessageToMQ(interactiveMessageVo);
    }

    /**
     * Every message goes to the exchange "bipSystemNoticeExchangeService", and the routing key is
     * chosen from the interactive type. For example, "like" goes out with
     * "likeMessageExchangeKeyService". The type must not be null, because a switch on a null
     * String throws NullPointerException.
     */
    @Override
    public void sendInteractiveMessageToMQ(InteractiveMessageVo interactiveMessageVo) {
        String exchangekey = null;
        switch (interactiveMessageVo.getInteractiveType()) {
            case "system":
                exchangekey = "systemMessageExchangeKeyService";
                break;
            case "collect":
                exchangekey = "collectMessageExchangeKeyService";
                break;
            case "like":
                exchangekey = "likeMessageExchangeKeyService";
                break;
            case "focus":
                exchangekey = "focusMessageExchangeKeyService";
                break;
            case "comment":
                exchangekey = "commentMessageExchangeKeyService";
                break;
            // Any unlisted type still gets published, with an empty routing key.
            default:
                exchangekey = "";
                break;
        }
        // 指定路由key
        rabbitTemplate.convertAndSend("bipSystemNoticeExchangeService",exchangekey, interactiveMessageVo);

    }

    /**
     * Posts a create request to the system-notice endpoint, encoded as GBK, with the whole message
     * object serialized as JSON into "content". Only the response body is logged, and it is never
     * checked.
     */
    public void createSystemNotice(String typeId, InteractiveMessageVo interactiveMessageVo,Long accountId) {

        Map<String, Object> params = new HashMap<>();
        params.put("act", "create");
        params.put("accountId", accountId);
        params.put("typeId", typeId);
        // The sender id is fixed at 0.
        params.put("senderId", 0);
        params.put("content", JSON.toJSONString(interactiveMessageVo));
        // The message object is serialized straight into "content", which the notice reads map
        // onto InteractiveMessageVo. No session cookie is sent here.
        HttpResult httpResult = HttpClient.post(bipBaseUrl + bipSysNoticeApi, false, params, null, "GBK", 3);
        // A null result is logged as null instead of being dereferenced.
        log.info("create system message response is {}", httpResult == null ? null : httpResult.content);
    }


    /**
     * Posts a create request to the message endpoint using the caller's session cookie. The
     * response is discarded, so a failure is not reported to the caller.
     */
    @Override
    public void createPrivateMessage(String msgContent, Long accountId, String commonSessionId) {

        Map<String, Object> params = new HashMap<>();
        params.put("act", "create");
        params.put("accountId", accountId);
        // 查头像和昵称，塞入大mes
        UserSocialInfoVO userInfo = userApi.getUserInfo(accountId);
        PrivateMessageVo privateMessageVo = new PrivateMessageVo();
        // The sender nickname and head image come from the user looked up by the same accountId
        // that goes into params.
        privateMessageVo.setSenderNickName(userInfo.getNickname());
        privateMessageVo.setSenderHeadImg(userInfo.getImage());
        privateMessageVo.setMsgContent(msgContent);
        // The message JSON goes in "content" directly, as in createSystemNotice.
        params.put("content",JSON.toJSONString(privateMessageVo));
        HttpClient.post(bipBaseUrl + bipMessageApi, false, params, setHeaders(commonSessionId), "GBK", 3);
    }

    //GET请求获取json 请求出错则返回null
    public JSONObject getJSON(String url, JSONObject params, Map<String, String> headers) {
        // Returns null in each failure case: no result, a status other than 200, a blank body, or
        // any exception, including a JSON parse error. Callers treat null as "no data".
        try {
            HttpResult httpResult = HttpClient.get(url, params, headers, "GBK", 3);
            if (httpResult == null || (httpResult.statusCode != HttpStatus.OK.value()) || !StringUtils.isNotBlank(httpResult.content)) {
                return null;
            }
            return JSON.parseObject(httpResult.content);
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is both printed to stderr and logged as a string, without the logger's
            // stack trace.
            log.error("postJSONErr:" + e);
            return null;
        }
    }

    //GET请求获取json 返回json中含有code字段时视为出错，返回null
    public JSONObject getJSONReturnData(String url, JSONObject params, Map<String, String> headers) {
        // Applies getJSON and then rejects any body that has a top-level "code" key, whatever its
        // value. Null from getJSON passes straight through as null.
        JSONObject result = getJSON(url, params, headers);
        if (result != null) {
            if (!result.containsKey("code")) {
                return result;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }


    public Map<String, String> setHeaders(String commonSessionId) {
        // A null session id produces the literal text "null" after the '=' in the cookie.
        Map<String, String> headers = new HashMap<>();
        // 设置cookie中的通信券以访问http服务
        headers.put("cookie", baseProperties.getCommonSessionIdName() + "=" + commonSessionId);
        return headers;
    }

    /**
     * Writes every char below 128 as one byte, every char below 0x800 as two bytes, a surrogate
     * pair as the four bytes of its code point and every other char as three bytes (0xE0 with its
     * top 4 bits, then two 0x80 bytes with the next 6 and the low 6 bits). The buffer of 3 * n is
     * the largest possible size. For "a中", n = 2, so 6 bytes are reserved and 1 + 3 = 4 are used.
     */
    public byte[] getUTF8BytesFromGBKString(String gbkStr) {
        int n = gbkStr.length();
        // Each char needs at most three bytes, and a surrogate pair needs four bytes for two
        // chars, so 3 * n is never exceeded.
        byte[] utfBytes = new byte[3 * n];
        int k = 0;
        for (int i = 0; i < n; i++) {
            int m = gbkStr.charAt(i);
            // ASCII chars are copied as single bytes. A char value is never negative, so only the
            // upper bound matters.
            if (m < 128 && m >= 0) {
                utfBytes[k++] = (byte) m;
                continue;
            }
            // Two-byte form: for 'é' (0xE9), 0xC0 | 3 = 0xC3 and 0x80 | 0x29 = 0xA9.
            if (m < 0x800) {
                utfBytes[k++] = (byte) (0xc0 | (m >> 6));
                utfBytes[k++] = (byte) (0x80 | (m & 0x3f));
                continue;
            }
            // A high surrogate is combined only when a low surrogate directly follows it. A lone
            // surrogate falls through to the three-byte form.
            if (Character.isHighSurrogate((char) m) && i + 1 < n && Character.isLowSurrogate(gbkStr.charAt(i + 1))) {
                // Pre-incrementing i consumes the low surrogate, so the loop does not encode it a
                // second time.
                m = Character.toCodePoint((char) m, gbkStr.charAt(++i));
                utfBytes[k++] = (byte) (0xf0 | (m >> 18));
                utfBytes[k++] = (byte) (0x80 | ((m >> 12) & 0x3f));
                utfBytes[k++] = (byte) (0x80 | ((m >> 6) & 0x3f));
                utfBytes[k++] = (byte) (0x80 | (m & 0x3f));
                continue;
            }
            // Three-byte form: for '中' (0x4E2D), the bytes are 0xE0 | 4 = 0xE4, 0x80 | 0x38 = 0xB8
            // and 0x80 | 0x2D = 0xAD.
            utfBytes[k++] = (byte) (0xe0 | (m >> 12));
            utfBytes[k++] = (byte) (0x80 | ((m >> 6) & 0x3f));
            utfBytes[k++] = (byte) (0x80 | (m & 0x3f));
        }
        // Trims the buffer to the k bytes written unless every char took three bytes. An empty
        // string gives an empty array.
        if (k < utfBytes.length) {
            byte[] tmp = new byte[k];
            System.arraycopy(utfBytes, 0, tmp, 0, k);
            return tmp;
        }
        return utfBytes;
    }
}
