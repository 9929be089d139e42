package com.callaren.pubnub.model;

/**
 * A message received on a subscribed channel, queued for the receiver; requestEvent is the
 * subscribe request that it came through.
 */
public class PnReceiveEvent {

    private PnRequestEvent requestEvent;
    private String channel;
    private String message;
    private String timeToken;

    public PnRequestEvent getRequestEvent() {
        return requestEvent;
    }

    public void setRequestEvent(PnRequestEvent requestEvent) {
        this.requestEvent = requestEvent;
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

    public String getTimeToken() {
        return timeToken;
    }

    public void setTimeToken(String timeToken) {
        this.timeToken = timeToken;
    }
}
