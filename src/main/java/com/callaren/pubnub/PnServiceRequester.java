/*
 * Executes queued PnRequestEvent items against a pooled PubNub client, turning PubNub's
 * asynchronous callbacks into a blocking result for the sque service base class. execute starts
 * subscribe, unsubscribe or publish with an anonymous Callback that forwards events to the
 * PnCallback from init and settles a jdeferred Deferred on the first outcome. The worker thread
 * then waits on its promise and returns the first response as text, or throws with the failure
 * text. Subscriptions keep running afterwards, re-queueing each later message as a PnReceiveEvent
 * for PnServiceReceiver.
 */
package com.callaren.pubnub;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.callaren.pubnub.bundle.PnConfiguration;
import com.callaren.pubnub.model.PnReceiveEvent;
import com.callaren.pubnub.model.PnRequestEvent;
import com.callaren.sque.SqueController;
import com.callaren.sque.SqueEventBus;
import com.callaren.sque.SqueServiceAbstract;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;

import org.hibernate.Session;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class PnServiceRequester extends SqueServiceAbstract<PnRequestEvent, String> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PnServiceRequester.class);

    @Inject
    private PnPool pnPool;
    private PnCallback requestCallback;
    private PnConfiguration configuration;

    @Inject
    public PnServiceRequester(SqueController squeController, SqueEventBus eventBus, PnPool pnPool) {
        // No SessionFactory is given and withoutTransaction is set; execute never uses its session
        // argument.
        super(null, squeController);
        dontFinish = false;
        withoutTransaction = true;
        this.pnPool = pnPool;
        eventBus.registerReceiver(this);
    }

    /**
     * Must run before the first event: the callbacks use requestCallback, and the subscribe path
     * reads the queue for received messages from configuration.
     */
    public void init(PnCallback requestCallback, PnConfiguration configuration) {
        this.requestCallback = requestCallback;
        this.configuration = configuration;
    }

    @Override
    @Subscribe
    @AllowConcurrentEvents
    public void onMessage(PnRequestEvent item) {
        super.onMessage(item);
    }


    @Override
    protected String execute(Session session, final PnRequestEvent req) throws Exception {

        // The pool is asked before the null checks, so even a null request or operation needs a
        // filled pool, or PnInvalidInstanceException leaves execute.
        Pubnub pubnub = pnPool.getInstance();
        if (req != null && req.getOperation() != null) {

            // Settled once by whichever event comes first; every callback checks isPending, so
            // later messages, reconnects or errors still reach requestCallback but leave the
            // result alone.
            final Deferred deferred = new DeferredObject();
            Promise promise = deferred.promise();

            // The match is exact and case-sensitive: an operation of Subscribe falls through to
            // the final else and is rejected.
            if (req.getOperation().equals("subscribe")) {
                pubnub.subscribe(req.getChannels(), new Callback() {

                            @Override
                            public void successCallback(String channel, Object response) {

                                // PubNub then calls the overload below for the same message, which
                                // queues it; the first message also resolves this request.
                                if (deferred.isPending()) {
                                    deferred.resolve(response);
                                }
                            }

                            @Override
                            public void successCallback(String channel, Object response, String timetoken) {

                                try {
                                    // Every message, not just the first, is re-queued as a
                                    // PnReceiveEvent on the same queue.
                                    PnReceiveEvent receiveEvent = new PnReceiveEvent();
                                    receiveEvent.setRequestEvent(req);
                                    receiveEvent.setChannel(channel);
                                    // The message is kept as text via toString, which is also what
                                    // PnServiceReceiver hands to receive.
                                    receiveEvent.setMessage(response.toString());
                                    receiveEvent.setTimeToken(timetoken);

                                    // If enqueueing fails, only the stack trace is printed: that
                                    // message is not delivered, yet the code below still resolves
                                    // the request if it is pending.
                                    squeController.enqueue(receiveEvent, configuration.getQueue(), 20);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (deferred.isPending()) {
                                    deferred.resolve(response);
                                }
                            }

                            @Override
                            public void errorCallback(String channel, PubnubError error) {

                                // Errors reach the callback on every occurrence, including after
                                // the request has already settled.
                                requestCallback.error(req, channel, error);

                                if (deferred.isPending()) {
                                    deferred.reject(error.getErrorString());
                                }
                            }

                            @Override
                            public void connectCallback(String channel, Object message) {

                                // Connect, message and reconnect all resolve, so whichever arrives
                                // first becomes the subscribe result, for example the connect
                                // message rather than any payload.
                                requestCallback.connect(req, channel, message);

                                if (deferred.isPending()) {
                                    deferred.resolve(message);
                                }
                            }

                            @Override
                            public void disconnectCallback(String channel, Object message) {

                                requestCallback.disconnect(req, channel, message);

                                if (deferred.isPending()) {
                                    // Disconnect rejects, so if it comes first its message's
                                    // toString becomes the text of the exception thrown below.
                                    deferred.reject(message);
                                }

                            }

                            @Override
                            public void reconnectCallback(String channel, Object message) {

                                requestCallback.reconnect(req, channel, message);
                                if (deferred.isPending()) {
                                    deferred.resolve(message);
                                }
                            }


                        }


                );
            } else if (req.getOperation().equals("unsubscribe")) {
                // Only the success and error callbacks are overridden here, so the request settles
                // on one of those two.
                pubnub.unsubscribe(req.getChannels(), new Callback() {
                            @Override
                            public void successCallback(String channel, Object response) {
                                if (deferred.isPending()) {
                                    deferred.resolve(response);
                                }
                            }

                            @Override
                            public void errorCallback(String channel, PubnubError error) {
                                requestCallback.error(req, channel, error);
                                if (deferred.isPending()) {
                                    deferred.reject(error.getErrorString());
                                }
                            }
                        }
                );
            } else if (req.getOperation().equals("publish")) {

                LOGGER.info("Publishing message " + req.getMessage() + " to " + req.getChannel());

                // The message text is parsed before publishing; text that is not a JSON object,
                // such as [1,2], makes the JSONObject constructor throw out of execute before any
                // callback is registered or the wait begins.
                pubnub.publish(req.getChannel(), new JSONObject(req.getMessage()), new Callback() {
                            @Override
                            public void successCallback(String channel, Object response) {

                                // The two-argument success variant has no timetoken, so the
                                // callback gets null where the three-argument variant below passes
                                // one on.
                                requestCallback.success(req, channel, response, null);
                                if (deferred.isPending()) {
                                    deferred.resolve(response);
                                }
                            }

                            @Override
                            public void successCallback(String channel, Object response, String timetoken) {
                                requestCallback.success(req, channel, response, timetoken);
                                if (deferred.isPending()) {
                                    deferred.resolve(response);
                                }
                            }

                            @Override
                            public void errorCallback(String channel, PubnubError error) {

                                requestCallback.error(req, channel, error);
                                if (deferred.isPending()) {
                                    deferred.reject(error.getErrorString());
                                }
                            }

                            @Override
                            public void connectCallback(String channel, Object message) {

                                requestCallback.connect(req, channel, message);

                                if (deferred.isPending()) {
                                    deferred.resolve(message);
                                }
                            }

                            @Override
                            public void disconnectCallback(String channel, Object message) {

                                requestCallback.disconnect(req, channel, message);

                                if (deferred.isPending()) {
                                    deferred.reject(message);
                                }
                            }

                            @Override
                            public void reconnectCallback(String channel, Object message) {

                                requestCallback.reconnect(req, channel, message);
                                if (deferred.isPending()) {
                                    deferred.resolve(message);
                                }
                            }
                        }

                );
            } else {
                // Nothing would settle the request, so it fails here instead of blocking below.
                deferred.reject("Unknown operation " + req.getOperation());
            }

            // One-element arrays let the anonymous callbacks write results, since Java lets them
            // capture only effectively final locals.
            String ret[] = new String[]{null};
            String failed[] = new String[1];

            // jdeferred runs these callbacks at once if the promise already settled, as after the
            // unknown-operation reject above, so attaching them late loses nothing.
            promise.done(new DoneCallback() {
                        @Override
                        public void onDone(Object o) {

                            ret[0] = o.toString();
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object o) {

                            // Rejection fills both slots, so ret alone cannot tell the outcomes
                            // apart; failed stays null only on success.
                            ret[0] = o.toString();
                            failed[0] = ret[0];
                        }
                    });

            // Blocks this worker thread until the promise is resolved or rejected.
            promise.waitSafely();

            // Checked against failed rather than ret, because ret holds text after both outcomes.
            if (failed[0] != null) {
                // For example, a PubNub error rejects with error.getErrorString(), and that string
                // becomes this exception's message.
                throw new Exception(failed[0]);
            }

            // The text of the first success, connect or reconnect value, for example a publish
            // response or the first subscribed message.
            return ret[0];

        } else {
            // A null request or null operation does no PubNub call and yields a null result.
            return null;
        }

    }

    @Override
    protected void onPostExecute(String response) {

    }

}
