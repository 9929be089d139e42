package com.callaren.sque.ds.entities;

import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the job queue library's job record (a library of the same maker that no registry
 * serves): a job's state and result, kept in memory.
 */
public class SqueJob {

    public enum Status { QUEUED, FINISHED, FAILED }

    private final CountDownLatch done = new CountDownLatch(1);
    private volatile Status status = Status.QUEUED;
    private volatile String result;

    public void finish(Status status, String result) {
        this.result = result;
        this.status = status;
        done.countDown();
    }

    public Status getStatus() {
        return status;
    }

    public String getResult() {
        return result;
    }

    public CountDownLatch getDone() {
        return done;
    }
}
