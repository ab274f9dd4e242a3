package com.syrorio.shr.util;

/**
 * An element of an AsyncLRUList: it keeps its links to its neighbours in the list.
 */
public interface LRUAble
{
    LRUAble getLRUPrev();

    LRUAble getLRUNext();

    void setLRUPrev(LRUAble prev);

    void setLRUNext(LRUAble next);
}
