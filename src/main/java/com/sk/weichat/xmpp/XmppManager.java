/*
 * A process-wide singleton that owns one XMPP connection. login and sendMessage queue their work
 * on a single background thread, so a send queued after a login runs only once that login attempt
 * has ended, and the connection is replaced and used only on that thread. Message bodies in both
 * directions are ChatMessage JSON. Incoming chats with types 100 to 199 become call events on the
 * default EventBus, and failures are logged, never reported to callers.
 */
package com.sk.weichat.xmpp;

import com.alibaba.fastjson.JSON;
import com.sk.weichat.AppConfig;
import com.sk.weichat.AppLog;
import com.sk.weichat.bean.message.ChatMessage;
import com.sk.weichat.call.CallAnsweredEvent;
import com.sk.weichat.call.CallHangupEvent;
import com.sk.weichat.call.CallStatusEvent;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.impl.JidCreate;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import de.greenrobot.event.EventBus;

public class XmppManager {
    private static final XmppManager instance = new XmppManager();
    /**
     * A single thread keeps connection tasks in the order they were queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private XMPPTCPConnection connection;

    public static XmppManager getInstance() {
        return instance;
    }

    public void login(AppConfig config, String userId, String token) {
        executor.execute(() -> {
            try {
                // The previous session is closed first, so logging in again replaces the
                // connection rather than adding a second one.
                if (connection != null) {
                    connection.disconnect();
                }
                connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                        .setXmppDomain(AppConfig.XMPP_DOMAIN)
                        .setHostAddress(InetAddress.getByName(config.xmppHost))
                        .setPort(config.xmppPort)
                        .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                        .setUsernameAndPassword(userId, token)
                        .build());
                // Registered before connect, so no early chat stanza is missed; the listener runs
                // on the library's own thread, not on the executor or the main thread.
                connection.addAsyncStanzaListener(this::onMessage, MessageTypeFilter.CHAT);
                // The token serves as the XMPP password for the userId account.
                connection.connect().login();
            } catch (Exception e) {
                // Any failure, including an unresolvable host, is only logged. If connect or login
                // failed, connection still holds the new, unconnected object.
                AppLog.error("聊天服务登录失败，", e);
            }
        });
    }

    public void sendMessage(String fromUserId, String toUserId, ChatMessage message, boolean isGroup) {
        executor.execute(() -> {
            try {
                // Addresses the recipient as userId@XMPP_DOMAIN. isGroup chooses between the
                // groupchat and chat stanza types.
                Message stanza = new Message(JidCreate.entityBareFrom(toUserId + "@" + AppConfig.XMPP_DOMAIN),
                        isGroup ? Message.Type.groupchat : Message.Type.chat);
                stanza.setBody(JSON.toJSONString(message));
                // If login never ran, connection is null, and the resulting exception is caught
                // and logged like any other send failure.
                connection.sendStanza(stanza);
            } catch (Exception e) {
                AppLog.error("消息发送失败，" + fromUserId + " -> " + toUserId, e);
            }
        });
    }

    private void onMessage(Stanza stanza) {
        // The body must be ChatMessage JSON; anything else throws here, on the listener thread.
        ChatMessage message = JSON.parseObject(((Message) stanza).getBody(), ChatMessage.class);
        int type = message.getType();
        // The exact types are checked before the range. For example, 103 becomes a
        // CallHangupEvent, 123 a CallAnsweredEvent, 102 a CallStatusEvent, and 200 is dropped.
        if (type == 103) {
            EventBus.getDefault().post(new CallHangupEvent(message));
        } else if (type == 123) {
            EventBus.getDefault().post(new CallAnsweredEvent(message));
        } else if (type >= 100 && type < 200) {
            EventBus.getDefault().post(new CallStatusEvent(message));
        }
    }
}
