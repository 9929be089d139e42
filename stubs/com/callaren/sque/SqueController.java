package com.callaren.sque;

import com.callaren.sque.ds.entities.SqueJob;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the job queue library's controller (a library of the same maker that no registry
 * serves). Jobs live in memory; each event is handed to the bus, and the service that executes it
 * finishes or fails its job.
 */
@Singleton
public class SqueController {

    private final SqueEventBus eventBus;
    private final Map<Object, SqueJob> jobs = new ConcurrentHashMap<>();

    @Inject
    public SqueController(SqueEventBus eventBus) {
        this.eventBus = eventBus;
    }

    public SqueJob enqueue(Object event, String queue, int priority) {
        SqueJob job = new SqueJob();
        jobs.put(event, job);
        eventBus.post(event);
        return job;
    }

    public String enqueueAndWait(Object event, String queue, int priority, int seconds) throws Exception {
        SqueJob job = enqueue(event, queue, priority);
        if (!job.getDone().await(seconds, TimeUnit.SECONDS)) {
            throw new Exception("Job on queue " + queue + " not finished within " + seconds + " s");
        }
        if (job.getStatus() == SqueJob.Status.FAILED) {
            throw new Exception(job.getResult());
        }
        return job.getResult();
    }

    void finish(Object event, SqueJob.Status status, String result) {
        SqueJob job = jobs.remove(event);
        if (job != null) {
            job.finish(status, result);
        }
    }
}
