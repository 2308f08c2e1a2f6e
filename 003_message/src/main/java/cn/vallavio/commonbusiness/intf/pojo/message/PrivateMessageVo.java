/*
 * Carries one private or system message for display, holding sender details, content, images, a
 * jump protocol and read state. Instances are built with chained setters that return the same
 * object and are read through plain getters; dialogueUserType, systemGroup and postType start at
 * 0. createTime is kept as epoch milliseconds, and getCreateTimeDesc turns it into display text on
 * each call using the same four-step scheme as InteractiveMessageVo.
 */
package cn.vallavio.commonbusiness.intf.pojo.message;

import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Unlike InteractiveMessageVo, this class does not implement Serializable and stores createTime as
 * a Long rather than a Date.
 */
public class  PrivateMessageVo {
    /**
     * 消息发送人昵称
     */
    private String senderNickName;
    /**
     * 业务协议
     */
    private JSONObject protocol;
    /**
     * 消息内容
     */
    private String msgContent;
    /**
     * 用户消息发送方id
     */
    private Long senderId;
    /**
     * 当前用户id
     */
    private Long accountId;
    /**
     * 消息发送方头像
     */
    private String senderHeadImg;

    /**
     * 私信内容封面图
     */
    private String coverUrl;

    /**
     * 消息创建时间
     */
    private Long createTime ;

    private String createTimeDesc;

    /**
     * 阅读状态， 0未读，1已读
     */
    private Integer readStatus ;
    private String cookie;

    /**
     * Starts at 0 and keeps that value unless setDialogueUserType is called; a null passed to the
     * setter replaces it.
     */
    private Integer dialogueUserType = 0 ;

    /**
     * 消息中的图片
     */
    private List<String> messageImages;

    /**
     * 标题
     */
    private String title;

    /**
     * 系统消息分组
     */
    private Integer systemGroup = 0;

    /**
     * 目标帖子/评论的帖子类型 0：普通 1：日历分享
     */
    private Integer postType = 0;

    // 一秒
    public final static Long SECOND = TimeUnit.SECONDS.toMillis(1);
    // 一分钟
    public final static Long MINUTE = TimeUnit.MINUTES.toMillis(1);
    // 一小时
    public final static Long HOUR = TimeUnit.HOURS.toMillis(1);
    // 一天
    public final static Long DAY = TimeUnit.DAYS.toMillis(1);
    // 一年
    public final static Long YEAR = TimeUnit.DAYS.toMillis(365);
    /**
     * Computed afresh from createTime and the clock, not taken from the createTimeDesc field; a
     * null createTime yields an empty string.
     */
    public String getCreateTimeDesc() {
        long nowTime = System.currentTimeMillis();
        Date nowDate = new Date(nowTime);
        String nowDateStr = DateUtil.format(nowDate, "yyyy-MM-dd");
        String nowDateYear = DateUtil.format(nowDate, "yyyy");
        if (Objects.nonNull(createTime)) {
            // createTime holds epoch milliseconds, so it is wrapped in a Date for formatting while
            // the raw Long is subtracted directly below.
            Date createTimeDate = new Date(createTime);
            String createDateStr = DateUtil.format(createTimeDate, "yyyy-MM-dd");
            String createDateYear = DateUtil.format(createTimeDate, "yyyy");
            long minus = nowTime - createTime;
            // 当前时间小于创建时间一分钟
            if (minus <= MINUTE) {
                // The bound is inclusive: 60,000 ms elapsed still gives this text, as does any
                // createTime ahead of the clock, since minus is then negative.
                return "刚刚";
            }
            // 当前时间小于创建时间一天，且在同一天发的 显示xx:xx
            if (minus <= DAY && createDateStr.equals(nowDateStr)) {
                return DateUtil.format(createTimeDate, "HH:mm");
            }
            // 当前时间小于创建时间一年，且在同一年发的 显示mm-dd xx:xx (如：03-18 13:00)
            if (minus <= YEAR && nowDateYear.equals(createDateYear)) {
                return DateUtil.format(createTimeDate, "MM-dd HH:mm");
            }
            // 否则显示yyyy-mm-dd xx:xx (如: 2017-03-18 13:00)
            return DateUtil.format(createTimeDate, "yyyy-MM-dd HH:mm");
        }
        return "";
    }

    public PrivateMessageVo setSenderNickName(String senderNickName) {
        this.senderNickName = senderNickName;
        return this;
    }

    public PrivateMessageVo setProtocol(JSONObject protocol) {
        this.protocol = protocol;
        return this;
    }

    public PrivateMessageVo setMsgContent(String msgContent) {
        this.msgContent = msgContent;
        return this;
    }

    public PrivateMessageVo setSenderId(Long senderId) {
        this.senderId = senderId;
        return this;
    }

    public PrivateMessageVo setAccountId(Long accountId) {
        this.accountId = accountId;
        return this;
    }

    public PrivateMessageVo setSenderHeadImg(String senderHeadImg) {
        this.senderHeadImg = senderHeadImg;
        return this;
    }

    public PrivateMessageVo setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
        return this;
    }

    /**
     * Expects epoch milliseconds; the value feeds getCreateTimeDesc directly.
     */
    public PrivateMessageVo setCreateTime(Long createTime) {
        this.createTime = createTime;
        return this;
    }
    public PrivateMessageVo setCreateTimeDesc(String createTimeDesc) {
        this.createTimeDesc = createTimeDesc;
        return this;
    }

    /**
     * Setters store the argument unchecked and return this for chaining.
     */
    public PrivateMessageVo setReadStatus(Integer readStatus) { this.readStatus = readStatus; return this; }

    public PrivateMessageVo setCookie(String cookie) { this.cookie = cookie; return this; }

    public PrivateMessageVo setDialogueUserType(Integer dialogueUserType) { this.dialogueUserType = dialogueUserType; return this; }

    public PrivateMessageVo setMessageImages(List<String> messageImages) { this.messageImages = messageImages; return this; }

    public PrivateMessageVo setTitle(String title) { this.title = title; return this; }

    public PrivateMessageVo setSystemGroup(Integer systemGroup) { this.systemGroup = systemGroup; return this; }

    public PrivateMessageVo setPostType(Integer postType) { this.postType = postType; return this; }

    public String getSenderNickName() {
        return senderNickName;
    }

    public JSONObject getProtocol() {
        return protocol;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public Long getSenderId() {
        return senderId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public String getSenderHeadImg() {
        return senderHeadImg;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public Integer getReadStatus() { return readStatus; }

    public String getCookie() { return cookie; }

    public Integer getDialogueUserType() { return dialogueUserType; }

    /**
     * Returns the stored list itself, so edits through it change this message.
     */
    public List<String> getMessageImages() { return messageImages; }

    public String getTitle() { return title; }

    public Integer getSystemGroup() { return systemGroup; }

    public Integer getPostType() {
        return postType;
    }
}
