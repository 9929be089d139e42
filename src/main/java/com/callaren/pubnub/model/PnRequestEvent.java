package com.callaren.pubnub.model;

/**
 * A request for the requester: operation is "subscribe", "unsubscribe" or "publish"; subscribe and
 * unsubscribe use channels, publish uses channel and message (JSON object text).
 */
public class PnRequestEvent {

    private String operation;
    private String[] channels;
    private String channel;
    private String message;

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String[] getChannels() {
        return channels;
    }

    public void setChannels(String[] channels) {
        this.channels = channels;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
