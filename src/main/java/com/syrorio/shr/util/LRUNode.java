/*
 * Link storage for AsyncLRUList elements; a subclass supplies the payload.
 */
package com.syrorio.shr.util;

/**
 * An element of an AsyncLRUList with its links.
 */
public abstract class LRUNode implements LRUAble
{
    /**
     * Both links are null while the node is outside a list; AsyncLRUList changes them only inside
     * its synchronized methods.
     */
    private LRUAble m_prev;
    private LRUAble m_next;

    public LRUAble getLRUPrev()
    {
        return m_prev;
    }

    public LRUAble getLRUNext()
    {
        return m_next;
    }

    public void setLRUPrev(LRUAble prev)
    {
        m_prev = prev;
    }

    public void setLRUNext(LRUAble next)
    {
        m_next = next;
    }
}
