/*
 * Each test class calls start once, which launches a relay, routes the app's HTTP through it and
 * runs the app. The inherited stop tears both down after the class. Tests wait for log lines with
 * await or check them with count.
 */
package com.callaren.pubnub.example;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.callaren.pubnub.PnRequestController;
import com.callaren.pubnub.example.ExampleApplication.ExampleConfiguration;
import com.callaren.pubnub.example.ExampleApplication.LoggingCallback;
import com.google.common.collect.ObjectArrays;
import com.pubnub.api.Pubnub;

import io.dropwizard.setup.Environment;
import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.DropwizardTestSupport;

import org.junit.AfterClass;
import org.slf4j.LoggerFactory;
import pnrelay.PnRelay;

import static io.dropwizard.testing.ConfigOverride.config;
import static org.junit.Assert.fail;

/**
 * Starts the example application as Dropwizard does, with example.yml, its clients pointed at a
 * relay stand-in on a free port, and records the lines its LoggingCallback logs.
 */
public abstract class ExampleAppSupport {

    /**
     * Static, so each test class shares one app and one relay across its tests. LostConnectionTest
     * replaces relay, and stop stops whichever one is current.
     */
    static PnRelay relay;
    static DropwizardTestSupport<ExampleConfiguration> app;
    static PnRequestController controller;
    /**
     * Collects events of the LoggingCallback logger only, once onRun attaches it.
     */
    private static final ListAppender<ILoggingEvent> callbackLog = new ListAppender<>();

    static void start(ConfigOverride... overrides) throws Exception {
        // Port 0 picks a free port, which getPort reports.
        relay = new PnRelay(0);
        relay.start();
        // These are JVM-wide properties, so every plain-HTTP PubNub client in the test JVM, the
        // app's and otherClient's alike, goes to the relay.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(relay.getPort()));
        // The caller's overrides come first, then both server ports are set to 0 so no test class
        // needs a fixed port.
        app = new DropwizardTestSupport<>(ExampleApplication.class, "example.yml", ObjectArrays.concat(overrides,
                new ConfigOverride[]{config("server.applicationConnectors[0].port", "0"), config("server.adminConnectors[0].port", "0")}, ConfigOverride.class));
        app.addListener(new DropwizardTestSupport.ServiceListener<ExampleConfiguration>() {
            @Override
            public void onRun(ExampleConfiguration configuration, Environment environment, DropwizardTestSupport<ExampleConfiguration> support) {
                // Dropwizard resets logging before this, and the clients start after it.
                callbackLog.start();
                ((Logger) LoggerFactory.getLogger(LoggingCallback.class)).addAppender(callbackLog);
            }
        });
        app.before();
        // Comes from the app's own injector, so it is the controller the HTTP resource uses.
        controller = app.<ExampleApplication>getApplication().guice.getInjector().getInstance(PnRequestController.class);
    }

    @AfterClass
    public static void stop() {
        app.after();
        relay.stop();
    }

    static Pubnub otherClient() {
        // The relay pairs publishers and subscribers by subscribe key, so this client sees the
        // app's messages only if example.yml gives the app the same key.
        return new Pubnub("demo-pub", "demo-sub", "", false);
    }

    /**
     * How many lines the callback has logged that start with the given text.
     */
    static int count(String start) {
        synchronized (callbackLog) {
            // AppenderBase appends while holding the appender's lock, so holding it here keeps
            // client threads from adding to the list while it is streamed.
            return (int) callbackLog.list.stream().filter(event -> event.getFormattedMessage().startsWith(start)).count();
        }
    }

    static void await(String start, int seconds) throws InterruptedException {
        // Checks every 50 ms and fails once the deadline passes. A matching line logged before the
        // call satisfies it at once.
        for (long end = System.currentTimeMillis() + seconds * 1000L; count(start) == 0; Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail("The callback logged no '" + start + "' within " + seconds + " s");
            }
        }
    }

    static void await(String start) throws InterruptedException {
        await(start, 10);
    }
}
