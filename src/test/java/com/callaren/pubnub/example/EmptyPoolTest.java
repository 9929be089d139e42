/*
 * With pubnub.instances set to 0 the pool holds no clients, so any request fails with the message
 * checked below.
 */
package com.callaren.pubnub.example;

import org.junit.BeforeClass;
import org.junit.Test;

import static io.dropwizard.testing.ConfigOverride.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class EmptyPoolTest extends ExampleAppSupport {

    @BeforeClass
    public static void setUp() throws Exception {
        start(config("pubnub.instances", "0"));
    }

    @Test
    public void aRequestOnAnEmptyPoolThrowsInvalidInstance() throws Exception {
        try {
            controller.publishAndWait("{\"pool\":\"empty\"}", "news");
            // Reached only if publishAndWait returned instead of throwing.
            fail();
        } catch (Exception e) {
            assertEquals("Invalid Pubnub instance", e.getMessage());
        }
    }
}
