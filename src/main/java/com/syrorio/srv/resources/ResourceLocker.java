package com.syrorio.srv.resources;

/**
 * Represents a lock holder on a resource. In particular,
 * this lock holder gets notified when the lock is forcibly removed.
 */
public interface ResourceLocker
{
    /**
     * Called when the lock held on source is forcibly removed. The holder no longer owns it.
     */
    void notifyResourceLockBreak(Resource source);
}
