package com.syrorio.srv.compctx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.List;

/**
 * Unsynchronized stack for the context.
 *
 */
// We use an unsynchronized stack because the stack is maintained
// in thread local storage, and thus there is no state to synchronize.
// In addition, we want the dump() method synchronized, but want the
// other methods to be unsynchronized because they are more critical.
class UnSyncStack extends ArrayList {

    public UnSyncStack()
    {
      super();
    }

    public Object push (Object element) {
        add(element);
        return element;
    }

    /**
     * On an empty stack, peek throws EmptyStackException before anything is removed.
     */
    public Object pop() {
      int length = size();
      Object obj = peek();
      remove(length - 1);
      return obj;
    }

    public Object peek() {
      int length = size();
      if (length == 0) {
        throw new EmptyStackException();
      }

      return get(length - 1);
    }

    public boolean empty() {
      return size() == 0;
    }

    /**
     * Distance from the top, counting from 1: with three elements, the bottom one gives 3. Returns
     * -1 when absent.
     */
    public int search(Object obj) {
      int i = lastIndexOf(obj);
      if (i >= 0) {
        return size() - i;
      }
      return -1;
    }
    public void dump() {
      // Copies the elements first; the lock on this only keeps dump calls on the same stack from
      // interleaving.
      List list = Arrays.asList(toArray());
      Iterator iterator = list.iterator();
      synchronized (this) {
        System.out.print(" ----Stack for thread " + Thread.currentThread().getName() + " has ");
        while (iterator.hasNext()) {
          // Every element must be an AgInvocationContext, and getID throws for a destroyed one.
          AgInvocationContext ctx = (AgInvocationContext)iterator.next();
          if (iterator != null) {
            System.out.print (" " + ctx.getID() + " ");
          }
        }
        System.out.println("----");
      }
    }
}
