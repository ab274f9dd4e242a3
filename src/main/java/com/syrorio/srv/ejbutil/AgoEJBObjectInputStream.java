package com.syrorio.srv.ejbutil;

import com.syrorio.srv.api.AgiHttpd;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;

/**
 * Reads what AgoEJBObjectOutputStream wrote: classes come from the given loader
 * (an application's), EJB handles become the EJB objects and homes again, and the
 * user transaction marker becomes the server's user transaction.
 */
public class AgoEJBObjectInputStream extends ObjectInputStream {

	private ClassLoader m_loader;
	private AgiHttpd m_server;

	public AgoEJBObjectInputStream(InputStream in, ClassLoader loader, AgiHttpd server) throws IOException {
		super(in);
		m_loader = loader;
		m_server = server;
		enableResolveObject(true);
	}

	protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		if (null != m_loader) {
			try {
				return Class.forName(desc.getName(), false, m_loader);
			} catch (ClassNotFoundException e) {
				// primitives and classes the loader cannot see are resolved as usual
			}
		}
		return super.resolveClass(desc);
	}

	protected Object resolveObject(Object obj) throws IOException {
		if (obj instanceof Handle)
			return ((Handle) obj).getEJBObject();
		if (obj instanceof HomeHandle)
			return ((HomeHandle) obj).getEJBHome();
		if (obj instanceof AgoEJBObjectOutputStream.UserTransactionMarker)
			return m_server.getUserTransaction();
		return obj;
	}
}
