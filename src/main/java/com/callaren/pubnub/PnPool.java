/*
 * Holds a set of PubNub clients built from one configuration and hands out one at random per call,
 * so PnServiceRequester spreads requests across them. init must run before getInstance, which
 * otherwise throws PnInvalidInstanceException; shutdown calls shutdown on every client but leaves
 * them in the list.
 */
package com.callaren.pubnub;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.callaren.pubnub.bundle.PnConfiguration;
import com.callaren.pubnub.exceptions.PnInvalidInstanceException;
import com.pubnub.api.Pubnub;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class PnPool {

    private static final Logger LOGGER = LoggerFactory.getLogger(PnPool.class);
    /**
     * Static, so the list is shared by every PnPool object; each init call appends getInstances()
     * more clients rather than replacing the existing ones.
     */
    private static final List<Pubnub> instances = new ArrayList<>();
    private PnConfiguration configuration;

    @Inject
    public PnPool() {
    }

    public void init(PnConfiguration configuration) {
        this.configuration = configuration;
        Pubnub pubnub;
        for (int i = 0; i < configuration.getInstances(); i++) {
            pubnub = null;
            // A null cipher key selects the constructor without one; any non-null key takes the
            // second branch.
            if (configuration.getCipherKey() == null) {
                pubnub = new Pubnub(configuration.getPublishKey(), configuration.getSubscribeKey(), configuration.getSecretKey(), configuration.isSslOn());
            } else if (configuration.getCipherKey() != null) {
                pubnub = new Pubnub(configuration.getPublishKey(), configuration.getSubscribeKey(), configuration.getSecretKey(), configuration.getCipherKey(), configuration.isSslOn());
            }
            instances.add(pubnub);
        }
    }

    /**
     * For example, with 3 clients a Math.random() of 0.7 gives 2.1, the modulo leaves 2.1 and the
     * cast picks index 2, so the index always lies from 0 to size minus 1.
     */
    public Pubnub getInstance() throws PnInvalidInstanceException {
        if (!instances.isEmpty()) {
            // Picks a random instance from the pool
            return instances.get((int) (Math.random() * instances.size() % instances.size()));
        } else {
            throw new PnInvalidInstanceException("Invalid Pubnub instance");
        }
    }

    public void shutdown() {
        for (int i = 0; i < instances.size(); i++) {
            Pubnub pubnub = instances.get(i);
            pubnub.shutdown();
        }
    }
}
