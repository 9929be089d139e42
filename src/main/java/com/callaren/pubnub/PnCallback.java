/*
 * Receives the outcomes of queued PubNub requests: PnServiceRequester reports publish success,
 * errors and connection changes through it, and PnServiceReceiver passes each subscribed message
 * to receive.
 */
package com.callaren.pubnub;

import com.callaren.pubnub.model.PnRequestEvent;
import com.pubnub.api.PubnubError;

public interface PnCallback {

    void success(PnRequestEvent req, String channel, Object message, String timeToken);

    void receive(PnRequestEvent req, String channel, Object message, String timeToken);

    void error(PnRequestEvent req, String channel, PubnubError error);

    void connect(PnRequestEvent req, String channel, Object message);

    void reconnect(PnRequestEvent req, String channel, Object message);

    void disconnect(PnRequestEvent req, String channel, Object message);

}
