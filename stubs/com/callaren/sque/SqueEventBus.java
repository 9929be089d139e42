package com.callaren.sque;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.google.inject.Singleton;

import java.util.concurrent.Executors;

/**
 * Stand-in for the job queue library's event bus (a library of the same maker that no registry
 * serves). Registered services get events by their type on threads that grow as needed.
 */
@Singleton
public class SqueEventBus {

    private final EventBus eventBus = new AsyncEventBus(Executors.newCachedThreadPool());

    public void registerReceiver(Object receiver) {
        eventBus.register(receiver);
    }

    public void post(Object event) {
        eventBus.post(event);
    }
}
