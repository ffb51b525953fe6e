/*
 * XA variant of the manual-finish wrapper, which the start and finish transformers use. Apart from
 * a few calls it inherits from XaTransaction, every call delegates to the transaction passed to
 * setInner. Because of that, setInner has to be called before any other method. setInner also
 * makes the wrapper the bound transaction in TransactionCoordination. The commit, rollback and
 * begin hooks are empty, and isRollbackOnly is fixed at false, so FinishXaTxTransformer reads the
 * inner transaction's flag and finishes it directly.
 */
package com.vellelia.dee.mule.transaction.impl;

import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

import org.mule.api.MuleContext;
import org.mule.api.MuleRuntimeException;
import org.mule.api.transaction.TransactionException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transaction.TransactionCoordination;
import org.mule.transaction.TransactionRollbackException;
import org.mule.transaction.TransactionStatusException;
import org.mule.transaction.XaTransaction;

/**
 * Wraps an XA transaction and delegates to it, but commit and rollback do
 * nothing; the inner transaction has to be finished explicitly.
 */
public class ManualFinishXaTransactionWrapper extends XaTransaction
{

	/**
	 * Null until setInner runs; the superclass state built in the constructor is otherwise not
	 * consulted by the delegating methods.
	 */
	private XaTransaction inner;

	public ManualFinishXaTransactionWrapper(MuleContext muleContext)
	{
		super(muleContext);
	}

	public void bindResource(Object key, Object resource)
			throws TransactionException
	{
		inner.bindResource(key, resource);
	}

	public Object getResource(Object key)
	{
		return inner.getResource(key);
	}

	public int getStatus() throws TransactionStatusException
	{
		return inner.getStatus();
	}

	public boolean hasResource(Object key)
	{
		return inner.hasResource(key);
	}

	public void setRollbackOnly()
	{
		inner.setRollbackOnly();
	}

	/**
	 * Empty because the wrapper never begins a transaction of its own; begin delegates to the
	 * inner transaction.
	 */
	protected void doBegin() throws TransactionException
	{
	}

	public void begin() throws TransactionException
	{
		inner.begin();
	}

	public void commit() throws TransactionException
	{
	}

	public boolean delistResource(XAResource resource, int tmflag)
			throws TransactionException
	{
		return inner.delistResource(resource, tmflag);
	}

	public boolean enlistResource(XAResource resource)
			throws TransactionException
	{
		return inner.enlistResource(resource);
	}

	public String getId()
	{
		return inner.getId();
	}

	public Transaction getTransaction()
	{
		return inner.getTransaction();
	}

	/**
	 * hashCode and toString come from the inner transaction, so log lines that print the wrapper
	 * show the inner transaction. equals is not overridden.
	 */
	public int hashCode()
	{
		return inner.hashCode();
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
	 * Fixed at false whatever the inner transaction's state; FinishXaTxTransformer reads
	 * getInner().isRollbackOnly() to decide between commit and rollback.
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

	public void rollback() throws TransactionException
	{
	}

	public Transaction suspend() throws TransactionException
	{
		return inner.suspend();
	}

	public String toString()
	{
		return inner.toString();
	}

	public XaTransaction getInner()
	{
		return inner;
	}

	/**
	 * The field is set before the rebinding, so it stays set when the rebinding fails and a
	 * MuleRuntimeException is thrown. On success, TransactionCoordination holds the wrapper until
	 * FinishXaTxTransformer swaps the inner transaction back.
	 */
	public void setInner(XaTransaction inner)
	{
		this.inner = inner;

		try
		{
			TransactionCoordination.getInstance().unbindTransaction(inner);
			TransactionCoordination.getInstance().bindTransaction(this);

		} catch (TransactionException e)
		{
			throw new MuleRuntimeException(
					MessageFactory
							.createStaticMessage("error to unbindtransaction or bindtransaction"),
					e);
		}
	}

	/**
	 * The empty hooks keep the superclass commit and rollback paths from acting on the
	 * superclass's own transaction state.
	 */
	protected void doCommit() throws TransactionException
	{

	}

	protected void doRollback() throws TransactionRollbackException
	{

	}

}
