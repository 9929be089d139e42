/*
 * Turns subscribe, unsubscribe and publish calls into PnRequestEvent items placed on the sque
 * queue named by the configuration, where PnServiceRequester, which handles that event type,
 * performs them against PubNub. Methods returning SqueJob only enqueue; the AndWait variants go
 * through SqueController.enqueueAndWait and return its String result. init must run first, because
 * every method reads the queue from the configuration field.
 */
package com.callaren.pubnub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.callaren.pubnub.bundle.PnConfiguration;
import com.callaren.pubnub.model.PnRequestEvent;
import com.callaren.sque.SqueController;
import com.callaren.sque.ds.entities.SqueJob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class PnRequestController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PnRequestController.class);

    private SqueController squeController;
    private ObjectMapper objectMapper;
    private PnConfiguration configuration;

    @Inject
    public PnRequestController(SqueController squeController, ObjectMapper objectMapper) {
        this.squeController = squeController;
        this.objectMapper = objectMapper;
    }

    /**
     * Until this runs, configuration is null and any request method throws NullPointerException at
     * getQueue().
     */
    public void init(PnConfiguration configuration) {
        this.configuration = configuration;
    }


    /**
     * Wraps the single channel in a one-element array and delegates to the array overload, as
     * subscribe(String) does below.
     */
    public String subscribeAndWait(String channel) throws Exception {
        return subscribeAndWait(new String[]{channel});
    }

    public SqueJob subscribe(String channel) throws Exception {
        return subscribe(new String[]{channel});
    }

    public String subscribeAndWait(String[] channels) throws Exception {
        PnRequestEvent req = new PnRequestEvent();
        req.setOperation("subscribe");
        req.setChannels(channels);
        // Subscribe passes 30 as the last argument where the other waiting calls pass 20.
        return squeController.enqueueAndWait(req, configuration.getQueue(), 20, 30);
    }

    public SqueJob subscribe(String[] channels) throws Exception {
        PnRequestEvent req = new PnRequestEvent();
        req.setOperation("subscribe");
        req.setChannels(channels);
        return squeController.enqueue(req, configuration.getQueue(), 20);
    }

    public String unsubscribeAndWait(String[] channels) throws Exception {
        PnRequestEvent req = new PnRequestEvent();
        req.setOperation("unsubscribe");
        req.setChannels(channels);
        return squeController.enqueueAndWait(req, configuration.getQueue(), 20, 20);
    }

    public SqueJob unsubscribe(String[] channels) throws Exception {
        PnRequestEvent req = new PnRequestEvent();
        req.setOperation("unsubscribe");
        req.setChannels(channels);
        return squeController.enqueue(req, configuration.getQueue(), 20);
    }


    /**
     * The message text is queued unchanged; PnServiceRequester later parses it with new
     * JSONObject, so it must hold a JSON object such as {"a":1}, while text like hello or [1]
     * makes that request fail.
     */
    public SqueJob publish(String message, String channel) throws Exception {

        PnRequestEvent req = new PnRequestEvent();
        req.setOperation("publish");
        req.setChannel(channel);
        req.setMessage(message);
        return squeController.enqueue(req, configuration.getQueue(), 20);
    }

    public String publishAndWait(String message, String channel) throws Exception {
        PnRequestEvent req = new PnRequestEvent();
        req.setOperation("publish");
        req.setChannel(channel);
        req.setMessage(message);
        return squeController.enqueueAndWait(req, configuration.getQueue(), 20, 20);
    }

    /**
     * Serialises the object with the injected Jackson ObjectMapper before queueing; a value that
     * serialises to a JSON array or a plain string, such as a List, would not parse as a
     * JSONObject in PnServiceRequester.
     */
    public SqueJob publish(Object object, String channel) throws Exception {
        PnRequestEvent req = new PnRequestEvent();
        req.setOperation("publish");
        req.setChannel(channel);
        req.setMessage(objectMapper.writeValueAsString(object));
        return squeController.enqueue(req, configuration.getQueue(), 20);
    }

    public String publishAndWait(Object object, String channel) throws Exception {
        PnRequestEvent req = new PnRequestEvent();
        req.setOperation("publish");
        req.setChannel(channel);
        req.setMessage(objectMapper.writeValueAsString(object));
        return squeController.enqueueAndWait(req, configuration.getQueue(), 20, 20);
    }


}
