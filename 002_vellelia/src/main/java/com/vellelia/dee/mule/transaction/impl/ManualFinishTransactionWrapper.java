/*
 * Wraps any Transaction so that commit and rollback only log and leave the real transaction open.
 * The constructor swaps the wrapper for the inner transaction in TransactionCoordination.
 * isRollbackOnly always reports false, and the remaining calls delegate to the inner transaction.
 * The real transaction is finished by reaching it through getInner.
 */
package com.vellelia.dee.mule.transaction.impl;

import org.apache.log4j.Logger;
import org.mule.api.MuleRuntimeException;
import org.mule.api.transaction.Transaction;
import org.mule.api.transaction.TransactionException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transaction.TransactionCoordination;

public class ManualFinishTransactionWrapper implements
        Transaction
{

    private static final Logger log = Logger
            .getLogger(ManualFinishTransactionWrapper.class);

    private Transaction inner;

    /**
     * The inner transaction is assigned before the rebinding, so it stays set even when the
     * rebinding fails and a MuleRuntimeException is thrown.
     */
    public ManualFinishTransactionWrapper(Transaction inner)
    {
        this.inner = inner;

        try
        {

            TransactionCoordination.getInstance().unbindTransaction(inner);
            TransactionCoordination.getInstance().bindTransaction(this);

        }
        catch (TransactionException e)
        {
            throw new MuleRuntimeException(MessageFactory
                    .createStaticMessage("error to unbindtransaction or bindtransaction"), e);
        }
    }

    public void begin() throws TransactionException
    {
        inner.begin();
    }

    public void bindResource(Object key, Object resource)
            throws TransactionException
    {
        inner.bindResource(key, resource);
    }

    /**
     * Only logs at info level; the inner transaction stays open until getInner().commit() is
     * called.
     */
    public void commit() throws TransactionException
    {
        log.info("Dummy commit raised.");
    }

    public Object getResource(Object key)
    {
        return inner.getResource(key);
    }

    public int getStatus() throws TransactionException
    {
        return inner.getStatus();
    }

    public boolean hasResource(Object key)
    {
        return inner.hasResource(key);
    }

    public boolean isBegun() throws TransactionException
    {
        return inner.isBegun();
    }

    public boolean isCommitted() throws TransactionException
    {
        return inner.isCommitted();
    }

    /**
     * This stays false even after setRollbackOnly marks the inner transaction, so callers must
     * check getInner().isRollbackOnly().
     */
    public boolean isRollbackOnly() throws TransactionException
    {
        return false;
    }

    public boolean isRolledBack() throws TransactionException
    {
        return inner.isRolledBack();
    }

    public boolean isXA()
    {
        return inner.isXA();
    }

    public void resume() throws TransactionException
    {
        inner.resume();
    }

    /**
     * Only logs, so a rollback requested through the wrapper does not undo any work; a caller has
     * to roll back getInner() itself.
     */
    public void rollback() throws TransactionException
    {
        log.info("Dummy rollback raised.");
    }

    public void setRollbackOnly() throws TransactionException
    {
        inner.setRollbackOnly();
    }

    public javax.transaction.Transaction suspend()
            throws TransactionException
    {
        return inner.suspend();
    }

    public Transaction getInner()
    {
        return inner;
    }

    public String getId()
    {
        return inner.getId();
    }
}
