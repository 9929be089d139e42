/*
 * A Dropwizard bundle that, when run, gets a PnConfiguration from the application configuration
 * through the subclass's strategy method. It then pulls the callback, pool, requester, receiver
 * and request controller from the Guice injector and initializes each with that configuration or
 * callback. The pool is wrapped in a Managed object registered with the lifecycle. That wrapper's
 * start uses the static request controller, so run must have set it before the lifecycle starts
 * managed objects.
 */
package com.callaren.pubnub.bundle;

import com.google.inject.Inject;
import com.hubspot.dropwizard.guice.GuiceBundle;
import com.callaren.pubnub.PnCallback;
import com.callaren.pubnub.PnPool;
import com.callaren.pubnub.PnRequestController;
import com.callaren.pubnub.PnServiceReceiver;
import com.callaren.pubnub.PnServiceRequester;

import io.dropwizard.Configuration;
import io.dropwizard.ConfiguredBundle;
import io.dropwizard.lifecycle.Managed;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PnBundle<T extends Configuration> implements ConfiguredBundle<T>, PnConfigurationStrategy<T> {
	
	private final static Logger LOGGER = LoggerFactory.getLogger(PnBundle.class);
	private GuiceBundle guice;
	private PnConfiguration configuration;
	private PnServiceRequester pnServiceRequester;
	private PnPoolManaged poolManaged;
	private PnPool pnPool;
	private Class requestCallbackClass;
	private PnCallback requestCallback;
	
	/**
	 * Static so the static nested PnPoolManaged can reach it. It is assigned only at the end of
	 * run, so it is null until then.
	 */
	private static PnRequestController requestController;
       
	
    /**
     * The callback class is a raw Class, so it is checked only in run, where the cast to
     * PnCallback throws ClassCastException if the class does not implement it.
     */
    public PnBundle(GuiceBundle guice, Class requestCallbackClass) {
    	this.guice = guice;
    	this.requestCallbackClass = requestCallbackClass;
    }

    @Override
    public void initialize(Bootstrap<?> bootstrap) {
    }

    @Override
    public void run(T configuration, Environment environment) throws Exception {
    	// Every init call below receives this same PnConfiguration instance.
    	this.configuration = this.getPnConfiguration(configuration);
    	
    	// create instance of callback class
    	this.requestCallback = (PnCallback) this.guice.getInjector().getInstance(this.requestCallbackClass);
    	
    	// create instance of pnPool class
    	this.pnPool = this.guice.getInjector().getInstance(PnPool.class);

        // init the managed pool and hand it to the lifecycle
        this.poolManaged = this.guice.getInjector().getInstance(PnPoolManaged.class);
        // Storing the configuration here is required because start, called later by the lifecycle,
        // passes it to the pool's init.
        this.poolManaged.init(this.configuration);
        
        // From here on, the server lifecycle calls start and stop on the wrapper.
        environment.lifecycle().manage(this.poolManaged);
        
        // create & init service classes
        PnServiceRequester serviceRequester = this.guice.getInjector().getInstance(PnServiceRequester.class);               
        // The requester and the receiver share the single callback instance created above.
        serviceRequester.init(this.requestCallback, this.configuration);        
        
        PnServiceReceiver serviceReceiver = this.guice.getInjector().getInstance(PnServiceReceiver.class);               
        serviceReceiver.init(this.requestCallback);        

        requestController = this.guice.getInjector().getInstance(PnRequestController.class);
        requestController.init(this.configuration);
    }

      
    /**
     * Adapts the pool to Dropwizard's Managed interface: start initializes the pool and
     * subscribes, and stop shuts the pool down.
     */
    public static class PnPoolManaged implements Managed {
    	
    	private final static Logger LOGGER = LoggerFactory.getLogger(PnPoolManaged.class);
    	private PnPool pool;
    	private PnConfiguration conf;
    	
        @Inject
        public PnPoolManaged(PnPool pool) {
            this.pool = pool;
        }
        
        public void init(PnConfiguration conf) {
        	this.conf = conf;
        }

        @Override
        public void start() throws Exception {
            // The pool is initialized before the subscribe call below.
            this.pool.init(conf);
            
            // subscribe to the configured channels
            if (conf.getChannels() != null && conf.getChannels().isEmpty() == false) {
            	// For example, a list of two channels fills a two-element array that is passed to
            	// subscribe.
            	String[] channels = new String[conf.getChannels().size()];
            	conf.getChannels().toArray(channels);
            	requestController.subscribe(channels);
            }
        }

        @Override
        public void stop() throws Exception {
            this.pool.shutdown();
        }
    }
      
}
