package com.syrorio.srv.ejbutil;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.transaction.UserTransaction;

/**
 * Writes objects (such as a passivated HTTP session) that may hold references to
 * EJBs: an EJB object or home is written as its handle, the user transaction as a
 * marker that AgoEJBObjectInputStream resolves to the server's.
 */
public class AgoEJBObjectOutputStream extends ObjectOutputStream {

	/** Stands for the server's user transaction in the stream. */
	static class UserTransactionMarker implements Serializable {
	}

	public AgoEJBObjectOutputStream(OutputStream out) throws IOException {
		super(out);
		enableReplaceObject(true);
	}

	protected Object replaceObject(Object obj) throws IOException {
		if (obj instanceof EJBObject)
			return ((EJBObject) obj).getHandle();
		if (obj instanceof EJBHome)
			return ((EJBHome) obj).getHomeHandle();
		if (obj instanceof UserTransaction)
			return new UserTransactionMarker();
		return obj;
	}
}
