/*
 * Sets up three bundles in initialize: Hibernate, with its data source taken from the database
 * section, then Guice, whose module supplies that bundle's SessionFactory, then PnBundle, which
 * gets the Guice bundle, the callback class and the pubnub section. Dropwizard runs bundles in the
 * order they are added. The injector is read only in run, after the bundles have run. A POST then
 * goes from PnResource to PnRequestController and returns the result it waited for. Events come
 * back through LoggingCallback, one log line each.
 */
package com.callaren.pubnub.example;

import com.callaren.pubnub.PnCallback;
import com.callaren.pubnub.PnRequestController;
import com.callaren.pubnub.bundle.PnBundle;
import com.callaren.pubnub.bundle.PnConfiguration;
import com.callaren.pubnub.model.PnRequestEvent;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provides;
import com.hubspot.dropwizard.guice.GuiceBundle;
import com.pubnub.api.PubnubError;

import io.dropwizard.Application;
import io.dropwizard.Configuration;
import io.dropwizard.db.DataSourceFactory;
import io.dropwizard.hibernate.HibernateBundle;
import io.dropwizard.hibernate.SessionFactoryFactory;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An example host for the bundle: its configuration holds a PnConfiguration section, it binds the
 * SessionFactory that PnServiceReceiver needs, logs every PnCallback event and lets a user call
 * PnRequestController over HTTP. Starts with: server example.yml
 */
public class ExampleApplication extends Application<ExampleApplication.ExampleConfiguration> {

    /**
     * No entity classes are listed. The data source comes from the configuration's database
     * section, read when the bundle runs.
     */
    private final HibernateBundle<ExampleConfiguration> hibernate = new HibernateBundle<ExampleConfiguration>(ImmutableList.of(), new SessionFactoryFactory()) {
        @Override
        public DataSourceFactory getDataSourceFactory(ExampleConfiguration configuration) {
            return configuration.database;
        }
    };
    /**
     * Package-private. It is set in initialize and read in run, and the tests reach the same
     * injector through it to get PnRequestController and SqueController.
     */
    GuiceBundle<ExampleConfiguration> guice;

    public static void main(String[] args) throws Exception {
        new ExampleApplication().run(args);
    }

    @Override
    public void initialize(Bootstrap<ExampleConfiguration> bootstrap) {
        guice = GuiceBundle.<ExampleConfiguration>newBuilder()
                .addModule(new AbstractModule() {
                    // Guice calls this at injection time, so the factory is fetched then and not
                    // when the module is built; the Hibernate bundle creates its factory in its
                    // own run.
                    @Provides
                    SessionFactory sessionFactory() {
                        return hibernate.getSessionFactory();
                    }
                })
                .setConfigClass(ExampleConfiguration.class)
                .build();
        // The SessionFactory and the injector must exist before the PnBundle runs.
        bootstrap.addBundle(hibernate);
        bootstrap.addBundle(guice);
        bootstrap.addBundle(new PnBundle<ExampleConfiguration>(guice, LoggingCallback.class) {
            @Override
            public PnConfiguration getPnConfiguration(ExampleConfiguration configuration) {
                return configuration.pubnub;
            }
        });
    }

    @Override
    public void run(ExampleConfiguration configuration, Environment environment) {
        // Taking the resource from the injector, not with new, gets its PnRequestController
        // injected through the @Inject constructor.
        environment.jersey().register(guice.getInjector().getInstance(PnResource.class));
    }

    public static class ExampleConfiguration extends Configuration {
        @JsonProperty
        private PnConfiguration pubnub;
        @JsonProperty
        private DataSourceFactory database;
    }

    /**
     * Every line starts with the event name, " on " and the channel. The tests find events by
     * these prefixes, for example "receive on news: ...", so changing the wording breaks them.
     */
    public static class LoggingCallback implements PnCallback {

        private static final Logger LOGGER = LoggerFactory.getLogger(LoggingCallback.class);

        @Override
        public void success(PnRequestEvent req, String channel, Object message, String timeToken) {
            // The message is printed through toString, so a received JSON object appears as its
            // JSON text, which the tests match.
            LOGGER.info("success on " + channel + ": " + message + " at " + timeToken);
        }

        @Override
        public void receive(PnRequestEvent req, String channel, Object message, String timeToken) {
            LOGGER.info("receive on " + channel + ": " + message + " at " + timeToken);
        }

        @Override
        public void error(PnRequestEvent req, String channel, PubnubError error) {
            LOGGER.info("error on " + channel + ": " + error);
        }

        @Override
        public void connect(PnRequestEvent req, String channel, Object message) {
            LOGGER.info("connect on " + channel + ": " + message);
        }

        @Override
        public void reconnect(PnRequestEvent req, String channel, Object message) {
            LOGGER.info("reconnect on " + channel + ": " + message);
        }

        @Override
        public void disconnect(PnRequestEvent req, String channel, Object message) {
            LOGGER.info("disconnect on " + channel + ": " + message);
        }
    }

    /**
     * The waiting calls of PnRequestController; each answers the request's result.
     */
    @Path("/pubnub")
    public static class PnResource {

        private final PnRequestController requestController;

        @Inject
        public PnResource(PnRequestController requestController) {
            this.requestController = requestController;
        }

        @POST
        @Path("/subscribe/{channel}")
        public String subscribe(@PathParam("channel") String channel) throws Exception {
            // Blocks the HTTP thread until the subscribe's result is known and returns it as the
            // body; an exception from the controller fails the call.
            return requestController.subscribeAndWait(channel);
        }

        @POST
        @Path("/unsubscribe/{channel}")
        public String unsubscribe(@PathParam("channel") String channel) throws Exception {
            // unsubscribeAndWait takes an array, so the single path channel is wrapped.
            return requestController.unsubscribeAndWait(new String[]{channel});
        }

        @POST
        @Path("/publish/{channel}")
        public String publish(@PathParam("channel") String channel, String message) throws Exception {
            // The unannotated parameter receives the request body, which must be JSON object text;
            // other text fails the publish.
            return requestController.publishAndWait(message, channel);
        }
    }
}
