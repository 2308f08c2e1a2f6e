/*
 * Tests message reading against the Backend HTTP server and message publishing against a real
 * RabbitMQ broker. Reads cover the message index, system notices and private dialogues of a user
 * given as a string id, and the writes create a private message or a notice that is then read back
 * the same way. Publishing tests bind their own exclusive queues to the
 * bipSystemNoticeExchangeService exchange, receive what the service sent and decode it with
 * SimpleMessageConverter. The remaining tests check the session cookie name, the relative time
 * text and the UTF-8 byte conversion.
 */
package cn.vallavio.commonbusiness;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.vallavio.commonbusiness.base.config.BaseProperties;
import cn.vallavio.commonbusiness.base.service.impl.MessageService;
import cn.vallavio.commonbusiness.intf.pojo.message.InteractiveMessageVo;
import cn.vallavio.commonbusiness.intf.pojo.message.PrivateMessageVo;
import cn.vallavio.nbbaby.common.rest.PagerResult;

import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.SimpleMessageConverter;
import org.springframework.beans.factory.annotation.Autowired;

class MessageServiceTest extends JobTestBase {

    @Autowired
    private MessageService messageService;

    @Autowired
    private AmqpAdmin amqpAdmin;

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Test
    @SuppressWarnings("unchecked")
    void messageIndexHasTheLatestMessageOfEachSenderAndTheLatestNotice() {
        // User 2001 has two senders, so the index lists two messages, newest first, plus the
        // latest notice as systemMessage. User 2009 has none and gets zero messages and an empty
        // JSONObject rather than null.
        JSONObject index = messageService.messageIndex(1, 10, "2001");

        PagerResult<PrivateMessageVo> messages = (PagerResult<PrivateMessageVo>) index.get("messages");
        assertEquals(2, messages.getTotalRecord());
        assertEquals(List.of("谢谢你的建议！", "欢迎关注我的课程"), map(messages.getRsList(), PrivateMessageVo::getMsgContent));
        assertEquals(0, messages.getRsList().get(0).getReadStatus());
        assertEquals("点赞通知", ((InteractiveMessageVo) index.get("systemMessage")).getTitle());

        JSONObject empty = messageService.messageIndex(1, 10, "2009");
        assertEquals(0, ((PagerResult<PrivateMessageVo>) empty.get("messages")).getTotalRecord());
        assertEquals(new JSONObject(), empty.get("systemMessage"));
    }

    @Test
    void systemMessagesAreTheTypeNineThousandOneNoticesPaged() {
        // Page size 2 over three notices: page 1 holds two and page 2 holds the third, which is
        // already read (status 1).
        PagerResult<InteractiveMessageVo> page = messageService.systemMessages(1, 2, "2001");

        assertEquals(3, page.getTotalRecord());
        assertEquals(List.of("审核通知", "活动通知"), map(page.getRsList(), InteractiveMessageVo::getTitle));
        assertEquals(List.of("系统通知"), map(messageService.systemMessages(2, 2, "2001").getRsList(), InteractiveMessageVo::getTitle));
        assertEquals(1, messageService.systemMessages(2, 2, "2001").getRsList().get(0).getReadStatus());
    }

    @Test
    @SuppressWarnings("unchecked")
    void privateMessagesAreTheDialogueWithThatSender() {
        // The dialogue with sender 1001 lists the newest message first, createTime is in epoch
        // milliseconds, and only the older message is read. A second call and the index show the
        // same latest message and the same length.
        PagerResult<PrivateMessageVo> page = messageService.privateMessages(1, 10, 1001L, "2001");

        assertEquals(List.of("谢谢你的建议！", "你好，请问在哪里产检？"), map(page.getRsList(), PrivateMessageVo::getMsgContent));
        PrivateMessageVo first = page.getRsList().get(0);
        assertEquals(List.of(1001L, 2001L, 1765959000000L), List.of(first.getSenderId(), first.getAccountId(), first.getCreateTime()));
        assertEquals(List.of(0, 1), map(page.getRsList(), PrivateMessageVo::getReadStatus));

        PagerResult<PrivateMessageVo> index = (PagerResult<PrivateMessageVo>) messageService.messageIndex(1, 10, "2001").get("messages");
        assertEquals("谢谢你的建议！", index.getRsList().get(0).getMsgContent());
        assertEquals(page.getRsList().size(), messageService.privateMessages(1, 10, 1001L, "2001").getRsList().size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void aSentPrivateMessageShowsInTheMessageIndexWithTheSenderOfUserApi() {
        // The text holds markup, quotes and an ampersand, and must come back unchanged in both the
        // index and the dialogue. The sender's nickname and avatar are taken from the user API for
        // account 1004.
        String text = "你好 <b>\"宝宝\"</b> & 再见";
        messageService.createPrivateMessage(text, 1004L, "2002");

        PrivateMessageVo shown = ((PagerResult<PrivateMessageVo>) messageService.messageIndex(1, 10, "2002").get("messages")).getRsList().get(0);
        assertEquals(List.of("孕期营养师", "https://img.media.example/u/1004.jpg", text),
            List.of(shown.getSenderNickName(), shown.getSenderHeadImg(), shown.getMsgContent()));
        assertEquals(text, messageService.privateMessages(1, 10, 1004L, "2002").getRsList().get(0).getMsgContent());
    }

    @Test
    void aCreatedSystemNoticeShowsInSystemMessages() {
        InteractiveMessageVo notice = new InteractiveMessageVo();
        notice.setTitle("新通知");
        notice.setMsgContent("你关注的话题有新内容");
        // Type 9001 notices are the ones systemMessages lists, and a new notice starts unread
        // (status 0).
        messageService.createSystemNotice("9001", notice, 2004L);

        InteractiveMessageVo shown = messageService.systemMessages(1, 10, "2004").getRsList().get(0);
        assertEquals(List.of("新通知", "你关注的话题有新内容"), List.of(shown.getTitle(), shown.getMsgContent()));
        assertEquals(0, shown.getReadStatus());
    }

    private Map<String, Queue> boundQueues(String... keys) {
        // Redeclaring an exchange with the same settings is accepted by RabbitMQ, so each test can
        // declare it whether or not the service already has.
        DirectExchange exchange = new DirectExchange("bipSystemNoticeExchangeService");
        amqpAdmin.declareExchange(exchange);
        // toMap throws on a repeated key, so the routing keys passed in must be distinct. The
        // empty key used for reply counts as a key of its own.
        return List.of(keys).stream().collect(Collectors.toMap(key -> key, key -> {
            // Exclusive, so the server drops it with this test's connection.
            Queue queue = new Queue("test-" + UUID.randomUUID(), false, true, false);
            // A random name keeps the queues of different tests apart. Durable and auto-delete are
            // both off.
            amqpAdmin.declareQueue(queue);
            amqpAdmin.declareBinding(BindingBuilder.bind(queue).to(exchange).with(key));
            return queue;
        }));
    }

    private static InteractiveMessageVo read(Message message) {
        SimpleMessageConverter converter = new SimpleMessageConverter();
        // SimpleMessageConverter deserializes a Java-serialized body only when its classes match
        // these patterns, so the VO and every type it holds must fall under them.
        converter.setAllowedListPatterns(List.of("cn.vallavio.*", "java.*", "com.alibaba.fastjson.*"));
        return (InteractiveMessageVo) converter.fromMessage(message);
    }

    @Test
    void aSystemMessageIsPublishedWithTheNicknameOfItsAccount() {
        // The queue is bound before sending, because a direct exchange drops a message that no
        // bound queue matches.
        Queue queue = boundQueues("systemMessageExchangeKeyService").get("systemMessageExchangeKeyService");
        messageService.createSystemMessage("系统维护通知", 1001L);

        // receive waits up to 5000 ms for the message. The message carries the text, the nickname
        // looked up for account 1001, the type system and the account id.
        InteractiveMessageVo received = read(rabbitTemplate.receive(queue.getName(), 5000));
        assertEquals(List.of("系统维护通知", "小米妈妈", "system", 1001L),
            List.of(received.getMsgContent(), received.getNickName(), received.getInteractiveType(), received.getAccountId()));
    }

    @Test
    void eachInteractiveTypeIsRoutedWithItsOwnKey() {
        // Each type maps to its routing key, and reply uses the empty key. The second,
        // non-blocking receive returning null shows that each queue got exactly one message.
        Map<String, String> keys = Map.of("collect", "collectMessageExchangeKeyService", "like", "likeMessageExchangeKeyService",
            "focus", "focusMessageExchangeKeyService", "comment", "commentMessageExchangeKeyService", "reply", "");
        Map<String, Queue> queues = boundQueues(keys.values().toArray(new String[0]));
        keys.keySet().forEach(type -> {
            InteractiveMessageVo vo = new InteractiveMessageVo();
            vo.setInteractiveType(type);
            messageService.sendInteractiveMessageToMQ(vo);
        });

        keys.forEach((type, key) -> {
            assertEquals(type, read(rabbitTemplate.receive(queues.get(key).getName(), 5000)).getInteractiveType());
            assertEquals(null, rabbitTemplate.receive(queues.get(key).getName()));
        });
    }

    @Test
    void sessionCookieIsNamedByTheProfile() {
        // setHeaders builds the cookie header with the session name of the running profile. A
        // BaseProperties with profile test names it common_session_id1 instead.
        assertEquals("common_session_id=abc", messageService.setHeaders("abc").get("cookie"));
        BaseProperties test = new BaseProperties();
        test.setProfiles("test");
        assertEquals("common_session_id1", test.getCommonSessionIdName());
    }

    @Test
    void createTimeIsShownAsJustNowTimeOrDate() {
        long now = System.currentTimeMillis();
        InteractiveMessageVo vo = new InteractiveMessageVo();
        // Thirty seconds ago shows 刚刚. Two minutes ago shows HH:mm if it is still the same day and
        // MM-dd HH:mm otherwise, which is why the expected format is chosen at run time. An older
        // date shows the full date with minutes.
        vo.setCreateTime(new Date(now - 30_000));
        assertEquals("刚刚", vo.getCreateTimeDesc());

        Date twoMinutesAgo = new Date(now - 120_000);
        vo.setCreateTime(twoMinutesAgo);
        boolean sameDay = DateUtil.format(twoMinutesAgo, "yyyy-MM-dd").equals(DateUtil.format(new Date(now), "yyyy-MM-dd"));
        assertEquals(DateUtil.format(twoMinutesAgo, sameDay ? "HH:mm" : "MM-dd HH:mm"), vo.getCreateTimeDesc());

        vo.setCreateTime(DateUtil.parse("2020-03-18 13:00:00"));
        assertEquals("2020-03-18 13:00", vo.getCreateTimeDesc());
        // PrivateMessageVo takes createTime as epoch milliseconds and gives the same text as the
        // Date-based VO.
        assertEquals("2020-03-18 13:00", new PrivateMessageVo().setCreateTime(vo.getCreateTime().getTime()).getCreateTimeDesc());
    }

    @Test
    void gbkTextGivesItsUtf8Bytes() {
        // The result equals the string's UTF-8 encoding, including the four-byte emoji, and empty
        // input gives an empty array.
        assertArrayEquals("a中文b".getBytes(StandardCharsets.UTF_8), messageService.getUTF8BytesFromGBKString("a中文b"));
        assertArrayEquals("café 😀".getBytes(StandardCharsets.UTF_8), messageService.getUTF8BytesFromGBKString("café 😀"));
        assertTrue(messageService.getUTF8BytesFromGBKString("").length == 0);
    }
}
