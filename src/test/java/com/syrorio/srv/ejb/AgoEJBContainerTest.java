/*
 * Checks that AgoEJBContainer.addHomeObject throws RemoteException for a home it cannot export,
 * and that the refused home then does not appear in enumerateHomeObjects. The server and database
 * are dynamic proxies that answer only the calls made here, and the home is an anonymous
 * AgoEJBHome whose methods return fixed values or do nothing.
 */
package com.syrorio.srv.ejb;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiHttpd;

import java.lang.reflect.Proxy;
import java.rmi.RemoteException;

import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;

import org.junit.jupiter.api.Test;

class AgoEJBContainerTest
{
    /** A home that cannot be exported is reported to the deployer, not left out in silence. */
    @Test
    void aHomeThatCannotBeExportedThrows()
    {
        // Every boolean method of this stub server answers false and every other method answers
        // null. A proxy that returned null for a primitive boolean would throw
        // NullPointerException.
        AgiHttpd server = (AgiHttpd) Proxy.newProxyInstance(AgiHttpd.class.getClassLoader(),
            new Class[] { AgiHttpd.class }, (p, m, a) -> m.getReturnType() == boolean.class ? Boolean.FALSE : null);
        // Only getName gives a value, and it matches the name handed to the container below.
        AgiDatabase db = (AgiDatabase) Proxy.newProxyInstance(AgiDatabase.class.getClassLoader(),
            new Class[] { AgiDatabase.class }, (p, m, a) -> m.getName().equals("getName") ? "ejbdb" : null);
        AgoEJBContainer container = new AgoEJBContainer(server, db, null, "ejbdb");
        AgoEJBBeanInfo info = new AgoEJBBeanInfo("cart.jar", "Cart", "/shop/Cart", "shop.CartHome", null);
        AgoEJBHome home = new AgoEJBHome() {
            public AgoEJBBeanInfo getInfo() { return info; }
            public ClassLoader getClassLoader() { return getClass().getClassLoader(); }
            public AgiStatistics getHomeStatistics() { return null; }
            public void initHomeSpecific() { }
            public void remove(Handle handle) { }
            public void remove(Object primaryKey) { }
            public EJBMetaData getEJBMetaData() { return null; }
            public HomeHandle getHomeHandle() { return null; }
        };
        // Not exported: this ORB makes no OTS policy, and the home names no tie class.
        assertThrows(RemoteException.class, () -> container.addHomeObject("shop/Cart", home));
        // An empty enumeration shows that the failed add left no entry behind.
        assertFalse(container.enumerateHomeObjects().hasMoreElements());
    }
}
