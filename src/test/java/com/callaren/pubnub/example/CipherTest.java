/*
 * Starts the app with a cipher key. It checks that a publish crosses the relay as ciphertext while
 * the app's own subscription still logs the plain object.
 */
package com.callaren.pubnub.example;

import com.pubnub.api.Callback;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import static io.dropwizard.testing.ConfigOverride.config;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CipherTest extends ExampleAppSupport {

    @BeforeClass
    public static void setUp() throws Exception {
        start(config("pubnub.cipherKey", "example-cipher-key"));
        await("connect on news");
    }

    @Test
    public void messagesCrossTheNetworkEncryptedAndArriveDecrypted() throws Exception {
        // A client without the cipher key sees what crosses the network.
        CountDownLatch connected = new CountDownLatch(1);
        BlockingQueue<Object> seen = new LinkedBlockingQueue<>();
        // otherClient has no cipher key, so its successCallback gets the payload as relayed.
        otherClient().subscribe("news", new Callback() {
            @Override
            public void connectCallback(String channel, Object message) {
                connected.countDown();
            }

            @Override
            public void successCallback(String channel, Object message) {
                seen.add(message);
            }
        });
        // Waits for its subscribe to connect, so the publish below is not missed.
        assertTrue(connected.await(10, TimeUnit.SECONDS));

        controller.publishAndWait("{\"secret\":\"plain text\"}", "news");
        // The app's subscription decrypts, so its log shows the original JSON.
        await("receive on news: {\"secret\":\"plain text\"}");
        // Waits up to 10 s; a null here fails the instanceof check below.
        Object crossed = seen.poll(10, TimeUnit.SECONDS);
        // Ciphertext arrives as a Base64 string, plain text as a JSON object.
        assertTrue(String.valueOf(crossed), crossed instanceof String);
        assertFalse(crossed.toString().contains("plain text"));
    }
}
