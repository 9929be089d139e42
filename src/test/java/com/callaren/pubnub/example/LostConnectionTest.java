/*
 * Cuts the relay after connecting and expects errors and a failed publish. It then restarts the
 * relay on the same port to see a reconnect, and stops it again to see a disconnect.
 */
package com.callaren.pubnub.example;

import org.junit.BeforeClass;
import org.junit.Test;
import pnrelay.PnRelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class LostConnectionTest extends ExampleAppSupport {

    @BeforeClass
    public static void setUp() throws Exception {
        start();
        await("connect on news");
    }

    @Test
    public void aLostNetworkIsReportedThenReconnectedOrDisconnected() throws Exception {
        int port = relay.getPort();
        relay.stop();
        await("error on news");
        try {
            controller.publishAndWait("{\"lost\":true}", "news");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Response Code"));
        }
        assertEquals(2, count("error on news: [Error: 128"));
        // Uses the same port because the proxy property still names it.
        relay = new PnRelay(port);
        relay.start();
        await("reconnect on news", 25);
        relay.stop();
        await("disconnect on news", 40);
    }
}
