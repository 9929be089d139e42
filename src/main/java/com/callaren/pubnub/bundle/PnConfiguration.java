package com.callaren.pubnub.bundle;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The bundle's settings, bound from the application's YAML. A null cipherKey means no encryption;
 * instances is how many clients the pool opens, channels are subscribed on start and queue is the
 * queue every request goes on.
 */
public class PnConfiguration {

    @JsonProperty
    private String publishKey;
    @JsonProperty
    private String subscribeKey;
    @JsonProperty
    private String secretKey;
    @JsonProperty
    private String cipherKey;
    @JsonProperty
    private boolean sslOn;
    @JsonProperty
    private int instances;
    @JsonProperty
    private List<String> channels;
    @JsonProperty
    private String queue;

    public String getPublishKey() {
        return publishKey;
    }

    public String getSubscribeKey() {
        return subscribeKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getCipherKey() {
        return cipherKey;
    }

    public boolean isSslOn() {
        return sslOn;
    }

    public int getInstances() {
        return instances;
    }

    public List<String> getChannels() {
        return channels;
    }

    public String getQueue() {
        return queue;
    }
}
