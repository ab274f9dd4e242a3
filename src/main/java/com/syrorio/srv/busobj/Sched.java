package com.syrorio.srv.busobj;

/**
 * Result of computeNext for one field, with values in that field's own range.
 */
class Sched {
    int first; /* first available time in the pattern */
    int next; /* next available time */
    boolean today; /* true if time is today */
    boolean any; /* logically "*" */

    public String toString() {
        return "next=" + next + " first=" + first + " today=" + today
                + " any=" + any;
    }

}
