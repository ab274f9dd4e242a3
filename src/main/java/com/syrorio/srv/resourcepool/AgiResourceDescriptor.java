/*
 * Key that groups resources into subpools: equals and hashCode pick the subpool, and select
 * chooses one resource from it.
 */
package com.syrorio.srv.resourcepool;

import java.util.Collection;

public interface AgiResourceDescriptor {
	public boolean equals(Object obj);
	public int hashCode();
	public Collection getCollection();
	public AgPooledResource select(Collection resources) throws ResourcePoolException;
}
