package com.syrorio.jts.api;

import javax.transaction.xa.XAResource;

/**
 * An XAResource that maps onto a local transaction and so can only commit in one
 * phase. A transaction holds at most one of them and commits it last, after all
 * other resources prepared (last resource commit).
 */
public interface OnePhaseResource extends XAResource {
}
