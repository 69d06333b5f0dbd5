/*
 * Mutable chat message record holding the type, content, sender, recipient, packet id, send time
 * and a flag for messages this user sent. ChatMessageDao persists only type, content, packetId and
 * timeSend, keyed by packetId, with the owner and friend ids passed in separately. Sender names,
 * toUserId and isMySend are therefore not stored.
 */
package com.sk.weichat.bean.message;

public class ChatMessage {
    private int type;
    private String content;
    private String fromUserId;
    private String fromUserName;
    private String toUserId;
    private String packetId;
    /**
     * ChatMessageDao writes this value unchanged into the INTEGER timeSend column; its unit is
     * whatever the setter received.
     */
    private long timeSend;
    private boolean isMySend;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getToUserId() {
        return toUserId;
    }

    public void setToUserId(String toUserId) {
        this.toUserId = toUserId;
    }

    public String getPacketId() {
        return packetId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    public long getTimeSend() {
        return timeSend;
    }

    public void setTimeSend(long timeSend) {
        this.timeSend = timeSend;
    }

    public boolean isMySend() {
        return isMySend;
    }

    public void setMySend(boolean isMySend) {
        this.isMySend = isMySend;
    }
}
