package cn.vallavio.commonbusiness.intf.pojo.comment;

import java.io.Serializable;

/**
 * 评论，随互动消息一起经 RabbitMQ 以 Java 序列化发送
 */
public class CommentVO implements Serializable {
}
