package com.syrorio.jts.api;

import javax.transaction.xa.XAResource;

/**
 * Maps XA resources to byte handles that can be kept in a transaction log, and
 * handles back to resources, so that transactions can be recovered.
 */
public interface XAResourceHandleMapper {

	public byte[] toHandle(XAResource xares);

	public XAResource toXAResource(byte[] handle);

	/** Gives back a resource obtained from {@link #toXAResource(byte[])}. */
	public void release(XAResource xares);
}
