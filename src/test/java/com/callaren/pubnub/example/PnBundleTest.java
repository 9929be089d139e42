/*
 * Runs requests through the app against the relay: a second client's message, waiting and
 * non-waiting subscribes, unsubscribe, an unknown operation, and publishes of text, a map and
 * invalid text. The tests share one app and its subscription to news, so each test uses its own
 * channel names.
 */
package com.callaren.pubnub.example;

import com.callaren.pubnub.model.PnRequestEvent;
import com.callaren.sque.SqueController;
import com.callaren.sque.ds.entities.SqueJob;
import com.pubnub.api.Callback;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class PnBundleTest extends ExampleAppSupport {

    @BeforeClass
    public static void setUp() throws Exception {
        start();
        await("connect on news");
    }

    @Test
    public void aMessageOfAnotherClientIsReceivedOnceWithItsTimeToken() throws Exception {
        // Publishes straight to the relay, so the app sees it only through its subscription to
        // news.
        otherClient().publish("news", new JSONObject("{\"from\":\"other\"}"), new Callback() {
        });
        await("receive on news: {\"from\":\"other\"} at 1");
        // The pause gives a duplicate delivery time to be logged before counting.
        Thread.sleep(500);
        assertEquals(1, count("receive on news: {\"from\":\"other\"}"));
    }

    @Test
    public void subscribeOneChannelOrSeveral() throws Exception {
        assertTrue(controller.subscribeAndWait("solo").contains("Subscribe connected"));
        // subscribe does not wait, so the connect lines are awaited instead.
        controller.subscribe(new String[]{"left", "right"});
        await("connect on left");
        await("connect on right");
        controller.publishAndWait("{\"to\":\"solo\"}", "solo");
        controller.publishAndWait("{\"to\":\"right\"}", "right");
        await("receive on solo: {\"to\":\"solo\"}");
        await("receive on right: {\"to\":\"right\"}");
    }

    @Test
    public void unsubscribeCompletesAndItsMessagesStop() throws Exception {
        controller.subscribeAndWait("gone");
        assertTrue(controller.unsubscribeAndWait(new String[]{"gone"}).contains("leave"));
        controller.publishAndWait("{\"after\":\"leave\"}", "gone");
        // publishAndWait for gone has already returned, so once this marker is received the pause
        // gives any late receive on gone time to be logged.
        controller.publishAndWait("{\"marker\":\"unsubscribe\"}", "news");
        await("receive on news: {\"marker\":\"unsubscribe\"}");
        Thread.sleep(500);
        assertEquals(0, count("receive on gone"));
    }

    @Test
    public void anOperationOtherThanTheThreeFailsTheRequest() throws Exception {
        PnRequestEvent req = new PnRequestEvent();
        req.setOperation("history");
        try {
            // Goes straight to the queue, since PnRequestController has no method for another
            // operation. The failure message names the operation.
            app.<ExampleApplication>getApplication().guice.getInjector().getInstance(SqueController.class)
                    .enqueueAndWait(req, "pubnub", 20, 5);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("history"));
        }
    }

    @Test
    public void publishTextWaitsForTheAnswerAndAnObjectGoesOnTheQueue() throws Exception {
        String answer = controller.publishAndWait("{\"kind\":\"text\"}", "news");
        // The relay answers a publish with [1,"Sent","timetoken"], and publishAndWait returns that
        // text.
        assertTrue(answer, answer.startsWith("[1,\"Sent\",\""));
        await("success on news: " + answer);
        await("receive on news: {\"kind\":\"text\"}");

        // publish returns its job without waiting; the job's status is checked only after the
        // message has been received.
        SqueJob job = controller.publish(Collections.singletonMap("kind", "object"), "news");
        await("receive on news: {\"kind\":\"object\"}");
        assertEquals(SqueJob.Status.FINISHED, job.getStatus());
    }

    @Test
    public void textThatIsNoJsonObjectFailsTheRequest() throws Exception {
        try {
            // A JSON array is valid JSON but not an object, so the request fails.
            controller.publishAndWait("[\"an array\"]", "news");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("JSONObject"));
        }
    }
}
