/*
 * Carries one interaction notification (a like, collect, follow, comment or system message aimed
 * at a post or comment) with its sender, target, jump protocol and reply details. Fields are
 * filled through chained setters, each returning the same instance, and read back through plain
 * getters. The one derived value is the display time: getCreateTimeDesc reads createTime and the
 * current clock on every call and picks one of four text forms. As a result, the text changes as
 * time passes and needs no refresh.
 */
package cn.vallavio.commonbusiness.intf.pojo.message;

import cn.hutool.core.date.DateUtil;
import cn.vallavio.commonbusiness.intf.pojo.comment.CommentVO;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * 帖子被点赞/收藏/加关注/评论的消息
 */
public class InteractiveMessageVo implements Serializable {
    /**
     * String codes for interaction kinds, matching the types listed for interactiveType; no code
     * in this class compares against them.
     */
    public static final String LIKE = "like";
    public static final String COLLECT = "collect";
    public static final String FOCUS = "focus";
    public static final String COMMENT = "comment";
    public static final String SYSTEM = "system";

    // 一秒
    public static final Long SECOND = TimeUnit.SECONDS.toMillis(1);
    // 一分钟
    public static final Long MINUTE = TimeUnit.MINUTES.toMillis(1);
    // 一小时
    public static final Long HOUR = TimeUnit.HOURS.toMillis(1);
    // 一天
    public static final Long DAY = TimeUnit.DAYS.toMillis(1);
    // 一年
    public static final Long YEAR = TimeUnit.DAYS.toMillis(365);

    /**
     * Builds the display time on each call from createTime and the current clock rather than
     * returning the stored createTimeDesc field. The branches run from finest to coarsest and the
     * first match wins: within one minute, then the same calendar day, then the same calendar
     * year, else the full date and time.
     */
    public String getCreateTimeDesc() {
        long nowTime = System.currentTimeMillis();
        Date nowDate = new Date(nowTime);
        // Today's date and year as text, so the branches below can compare calendar positions by
        // plain string equality.
        String nowDateStr = DateUtil.format(nowDate, "yyyy-MM-dd");
        String nowDateYear = DateUtil.format(nowDate, "yyyy");
        if (Objects.nonNull(createTime)) {
            String createDateStr = DateUtil.format(createTime, "yyyy-MM-dd");
            String createDateYear = DateUtil.format(createTime, "yyyy");
            long postCreateTime = createTime.getTime();
            // Elapsed milliseconds. The thresholds are fixed spans, with DAY at 86,400,000 and
            // YEAR at 31,536,000,000 (365 days), so each branch pairs a span test with a
            // calendar-string test.
            long minus = nowTime - postCreateTime;
            // 当前时间小于 创建时间一分钟
            if (minus <= MINUTE) {
                // The bound is inclusive, so exactly 60,000 ms still gives this text. A createTime
                // ahead of the clock gives a negative difference, which also lands here.
                return "刚刚";
            }
            // 当前时间小于创建时间一天，且在同一天发的 显示xx:xx
            if (minus <= DAY && createDateStr.equals(nowDateStr)) {
                // Both tests are needed. A message 3 hours old sent earlier today shows HH:mm, but
                // one 3 hours old sent before midnight fails the date match and falls to the next
                // branch.
                return DateUtil.format(createTime, "HH:mm");
            }
            // 当前时间小于创建时间一年，且在同一年发的 显示mm-dd xx:xx (如：03-18 13:00)
            if (minus <= YEAR && nowDateYear.equals(createDateYear)) {
                // A message 2 days old in the current year shows MM-dd HH:mm. One only 10 days old
                // but dated in the previous calendar year fails the year match and gets the full
                // date, even though it is well under YEAR.
                return DateUtil.format(createTime, "MM-dd HH:mm");
            }
            // 否则显示yyyy-mm-dd xx:xx (如: 2017-03-18 13:00)
            return DateUtil.format(createTime, "yyyy-MM-dd HH:mm");
        }
        // Reached only when createTime is null; callers get an empty string rather than null.
        return "";
    }

    /**
     * 用户昵称
     */
    private String nickName ;

    /**
     * 点赞、收藏、评论对象的id
     */
    private String contentId ;

    /**
     * 被点赞的内容类型：0论坛帖子、1帖子评论
     */
    private Integer contentType;

    /**
     * 被点赞对象的标题
     */
    private String title ;

    /**
     * 消息创建时间
     */
    private Date createTime ;
    private String createTimeDesc;

    /**
     * 阅读状态， 0未读，1已读
     */
    private Integer readStatus ;

    public static final Integer READ = 1;
    public static final Integer UNREAD = 0;
    /**
     * -1 lies outside the 0/1 values documented for readStatus, so it never matches a stored read
     * state.
     */
    public static final Integer STATUS_ALL = -1;

    /**
     * 给你点赞、收藏、评论的用户id
     */
    private Long senderId ;

    /**
     * 发送消息人的头像
     */
    private String headImg;

    /**
     * 点赞、收藏、评论对象的封面 图片
     */
    private String coverUrl ;

    /**
     * 回复内容，某人回复你
     */
    private String msgContent ;


    /**
     * 业务标识
     */
    private String specialTag;

    /**
     * 互动消息的类型，点赞帖子、收藏帖子、加关注、评论帖子
     */
    private String interactiveType ;
    /**
     * 跳转协议
     */
    private JSONObject protocol;

    /**
     * 跳转协议
     * */
    private JSONObject commentReplyProtocol;

    /**
     * 是否关注对方
     * 0: 未关注
     * 1: 已关注
     * 2: 相互关注
     */
    private Integer isFocus;

    /**
     * 评论跳转h5页面url
     */
    private String commentUrl;

    private Long accountId;


    /**
     * 1: 取消
     * 2: 确定
     */
    private String action;

    private String cookie;

    /**
     * 评论返回的 Id
     */
    private Long commentId;

    /**
     * 消息中的图片
     */
    private List<String> messageImages;

    /**
     * 收藏和点赞对方头像
     */
    private List<String> userLogos;

    /**
     * 宝宝Id
     */
    private Integer babyId;

    /**
     * 回复评论的评论
     */
    private CommentVO commentVO;

    /**
     * 宝宝头像
     */
    private String logoUrl;
    /**
     * 用户回复的楼层信息
     */
    private Integer replyFloor2;
    /**
     * 目标帖子/评论的帖子类型 0：普通 1：日历分享
     */
    private Integer postType = 0;




    /**
     * Every setter stores its argument as given, without checks, and returns this, so a message
     * can be built in one chained expression such as new
     * InteractiveMessageVo().setNickName(n).setTitle(t).
     */
    public InteractiveMessageVo setNickName(String nickName) {
        this.nickName = nickName;
        return this;
    }


    public InteractiveMessageVo setContentId(String contentId) {
        this.contentId = contentId;
        return this;
    }

    public InteractiveMessageVo setContentType(Integer contentType) {
        this.contentType = contentType;
        return this;
    }

    public InteractiveMessageVo setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * createTime is the only input to getCreateTimeDesc; leaving it null makes that getter return
     * an empty string.
     */
    public InteractiveMessageVo setCreateTime(Date createTime) {
        this.createTime = createTime;
        return this;
    }

    public InteractiveMessageVo setCreateTimeDesc(String createTimeDesc) {
        this.createTimeDesc = createTimeDesc;
        return this;
    }

    public InteractiveMessageVo setReadStatus(Integer readStatus) {
        this.readStatus = readStatus;
        return this;
    }

    /**
     * 给你点赞、收藏、评论的用户id
     */

    public InteractiveMessageVo setSenderId(Long senderId) {
        this.senderId = senderId;
        return this;
    }

    /**
     * 发送消息人的头像
     */

    public InteractiveMessageVo setHeadImg(String headImg) {
        this.headImg = headImg;
        return this;
    }

    public InteractiveMessageVo setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
        return this;
    }

    /**
     * 回复内容，某人回复你
     */

    public InteractiveMessageVo setMsgContent(String msgContent) {
        this.msgContent = msgContent;
        return this;
    }


    /**
     * 业务类型
     */

    public InteractiveMessageVo setSpecialTag(String specialTag) {
        this.specialTag = specialTag;
        return this;
    }

    /**
     * 互动消息的类型，点赞、收藏、关注、评论
     */

    public InteractiveMessageVo setInteractiveType(String interactiveType) {
        this.interactiveType = interactiveType;
        return this;
    }

    /**
     * 跳转协议
     */

    public InteractiveMessageVo setProtocol(JSONObject protocol) {
        this.protocol = protocol;
        return this;
    }

    public InteractiveMessageVo setCommentReplyProtocol(JSONObject commentReplyProtocol) {
        this.commentReplyProtocol = commentReplyProtocol;
        return this;
    }

    public InteractiveMessageVo setIsFocus(Integer isFocus) {
        this.isFocus = isFocus;
        return this;
    }

    public InteractiveMessageVo setCommentUrl(String commentUrl) {
        this.commentUrl = commentUrl;
        return this;
    }

    public InteractiveMessageVo setAccountId(Long accountId) {
        this.accountId = accountId;
        return this;
    }

    public InteractiveMessageVo setAction(String action) {
        this.action = action;
        return this;
    }

    public InteractiveMessageVo setCookie(String cookie) {
        this.cookie = cookie;
        return this;
    }


    public InteractiveMessageVo setCommentId(Long commentId) {
        this.commentId = commentId;
        return this;
    }

    public InteractiveMessageVo setMessageImages(List<String> messageImages) {
        this.messageImages = messageImages;
        return this;
    }

    public InteractiveMessageVo setUserLogos(List<String> userLogos) {
        this.userLogos = userLogos;
        return this;
    }

    public InteractiveMessageVo setBabyId(Integer babyId) {
        this.babyId = babyId;
        return this;
    }

    public InteractiveMessageVo setCommentVO(CommentVO commentVO) {
        this.commentVO = commentVO;
        return this;
    }

    public InteractiveMessageVo setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
        return this;
    }

    public InteractiveMessageVo setReplyFloor2(Integer replyFloor2) {
        this.replyFloor2 = replyFloor2;
        return this;
    }

    /**
     * Passing null overwrites the default 0, so getPostType then returns null.
     */
    public InteractiveMessageVo setPostType(Integer postType) {
        this.postType = postType;
        return this;
    }

    /**
     * Getters hand back fields as stored, including the List and JSONObject references, so changes
     * made through those objects alter this message.
     */
    public String getNickName() {
        return nickName;
    }


    public String getContentId() {
        return contentId;
    }

    public Integer getContentType() {
        return contentType;
    }

    public String getTitle() {
        return title;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Integer getReadStatus() {
        return readStatus;
    }

    public Long getSenderId() {
        return senderId;
    }

    public String getHeadImg() {
        return headImg;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getMsgContent() {
        return msgContent;
    }


    public String getSpecialTag() {
        return specialTag;
    }

    public String getInteractiveType() {
        return interactiveType;
    }

    public JSONObject getProtocol() {
        return protocol;
    }

    public JSONObject getCommentReplyProtocol() {
        return commentReplyProtocol;
    }

    public Integer getIsFocus() { return isFocus; }

    public String getCommentUrl() {
        return commentUrl;
    }

    public Long getAccountId() {
        return accountId;
    }

    public String getAction() {
        return action;
    }

    public String getCookie() {
        return cookie;
    }

    public Long getCommentId() {
        return commentId;
    }

    public List<String> getMessageImages() {
        return messageImages;
    }

    public List<String> getUserLogos() {
        return userLogos;
    }

    public Integer getBabyId() {
        return babyId;
    }

    public CommentVO getCommentVO() {
        return commentVO;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public Integer getReplyFloor2() {
        return replyFloor2;
    }

    /**
     * Returns 0 unless setPostType was called, because the field is initialised to 0.
     */
    public Integer getPostType() {
        return postType;
    }
}
