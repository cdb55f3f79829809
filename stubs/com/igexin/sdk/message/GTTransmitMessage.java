// Stand-in for the push SDK's GTTransmitMessage: one pushed message with its payload bytes.
package com.igexin.sdk.message;

public class GTTransmitMessage {
    private final String appid;
    private final String messageId;
    private final byte[] payload;

    public GTTransmitMessage(String appid, String messageId, byte[] payload) {
        this.appid = appid;
        this.messageId = messageId;
        this.payload = payload;
    }

    public String getAppid() {
        return appid;
    }

    public String getMessageId() {
        return messageId;
    }

    public byte[] getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "GTTransmitMessage{appid=" + appid + ", messageId=" + messageId + "}";
    }
}
