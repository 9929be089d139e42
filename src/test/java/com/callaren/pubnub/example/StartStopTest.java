/*
 * Starts the app itself, then stops it and waits up to 5 s for the PubNub client threads to end.
 * The inherited stop still runs afterward.
 */
package com.callaren.pubnub.example;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

public class StartStopTest extends ExampleAppSupport {

    @Test
    public void startSubscribesTheConfiguredChannelsAndStopShutsTheClientsDown() throws Exception {
        start();
        await("connect on news");
        assertFalse(clientThreadsAlive() == 0);

        app.after();
        for (long end = System.currentTimeMillis() + 5000; clientThreadsAlive() > 0; Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail("PubNub client threads still run after stop");
            }
        }
    }

    private static long clientThreadsAlive() {
        // Finds client threads by the class name of the PubNub client's thread type.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getClass().getName().equals("com.pubnub.api.PnThread")).count();
    }
}
