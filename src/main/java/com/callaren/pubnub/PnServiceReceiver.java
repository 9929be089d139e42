/*
 * Delivers the subscription messages that PnServiceRequester re-queues as PnReceiveEvent items to
 * the PnCallback given to init, with one receive call per event. It runs inside the sque service
 * base class with a Hibernate session, though execute never uses that session.
 */
package com.callaren.pubnub;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.callaren.pubnub.model.PnReceiveEvent;
import com.callaren.sque.SqueController;
import com.callaren.sque.SqueEventBus;
import com.callaren.sque.SqueServiceAbstract;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class PnServiceReceiver extends SqueServiceAbstract<PnReceiveEvent, String> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PnServiceReceiver.class);
    private PnCallback requestCallback;

    @Inject
    public PnServiceReceiver(SessionFactory sessionFactory, SqueController squeController, SqueEventBus eventBus) {
        super(sessionFactory, squeController);
        // Registering with the bus is what routes PnReceiveEvent items to onMessage; init must
        // also have run, or execute throws NullPointerException on requestCallback.
        eventBus.registerReceiver(this);
    }

    public void init(PnCallback requestCallback) {
        this.requestCallback = requestCallback;
    }

    /**
     * AllowConcurrentEvents lets Guava's EventBus call this from several threads at once, so the
     * callback's receive must tolerate concurrent calls.
     */
    @Override
    @Subscribe
    @AllowConcurrentEvents
    public void onMessage(PnReceiveEvent item) {
        super.onMessage(item);
    }


    @Override
    protected String execute(Session session, PnReceiveEvent receiveEvent) throws Exception {

        if (receiveEvent != null) {
            requestCallback.receive(receiveEvent.getRequestEvent(), receiveEvent.getChannel(), receiveEvent.getMessage(), receiveEvent.getTimeToken());
        }

        // The result is always OK, and onPostExecute ignores it.
        return "OK";
    }

    @Override
    protected void onPostExecute(String response) {

    }

}
