package com.syrorio.shr.util;

/**
 * A list in the order of last use: the element used last is at the head, the one used longest
 * ago at the tail. Any thread may use the list.
 */
public class AsyncLRUList
{
    private LRUAble m_head;
    private LRUAble m_tail;

    /** Puts node at the head, taking it from where it was if it is in the list. */
    public synchronized void toHead(LRUAble node)
    {
        if (node == m_head)
            return;
        if (node.getLRUPrev() != null)
            unlink(node);
        node.setLRUPrev(null);
        node.setLRUNext(m_head);
        if (m_head != null)
            m_head.setLRUPrev(node);
        m_head = node;
        if (m_tail == null)
            m_tail = node;
    }

    /** The element used longest ago, or null when the list is empty. */
    public synchronized LRUAble getTail()
    {
        return m_tail;
    }

    /** Takes node out of the list and gives it back. */
    public synchronized LRUAble remove(LRUAble node)
    {
        if (node == m_head || node.getLRUPrev() != null)
            unlink(node);
        return node;
    }

    private void unlink(LRUAble node)
    {
        LRUAble prev = node.getLRUPrev();
        LRUAble next = node.getLRUNext();
        if (prev != null)
            prev.setLRUNext(next);
        else
            m_head = next;
        if (next != null)
            next.setLRUPrev(prev);
        else
            m_tail = prev;
        node.setLRUPrev(null);
        node.setLRUNext(null);
    }
}
