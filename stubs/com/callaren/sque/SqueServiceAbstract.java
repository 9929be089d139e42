package com.callaren.sque;

import com.callaren.sque.ds.entities.SqueJob;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the job queue library's service base (a library of the same maker that no registry
 * serves). onMessage runs execute in a Hibernate transaction, unless withoutTransaction, and then
 * finishes the event's job with the result, or fails it with the exception's message, unless
 * dontFinish.
 */
public abstract class SqueServiceAbstract<E, R> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqueServiceAbstract.class);

    protected SqueController squeController;
    protected boolean dontFinish;
    protected boolean withoutTransaction;
    private SessionFactory sessionFactory;

    public SqueServiceAbstract(SessionFactory sessionFactory, SqueController squeController) {
        this.sessionFactory = sessionFactory;
        this.squeController = squeController;
    }

    public void onMessage(E item) {
        Session session = withoutTransaction ? null : sessionFactory.openSession();
        Transaction transaction = session == null ? null : session.beginTransaction();
        try {
            R result = execute(session, item);
            if (transaction != null) {
                transaction.commit();
            }
            onPostExecute(result);
            if (!dontFinish) {
                squeController.finish(item, SqueJob.Status.FINISHED, result == null ? null : result.toString());
            }
        } catch (Exception e) {
            LOGGER.error("Job failed: " + e.getMessage(), e);
            if (transaction != null) {
                transaction.rollback();
            }
            if (!dontFinish) {
                squeController.finish(item, SqueJob.Status.FAILED, e.getMessage());
            }
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    protected abstract R execute(Session session, E item) throws Exception;

    protected abstract void onPostExecute(R result);
}
