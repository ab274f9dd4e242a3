package com.syrorio.srv.resources;

import java.io.Serializable;

/**
 * ParamResult
 *
 * This is a mini class for holding onto a parameter and whether it was
 * serialized.
 *
 */
class ParamResult {
    Serializable param;
    boolean      serialized;

    /**
     * Both fields are package-private and can be changed after construction.
     */
    ParamResult(Serializable param, boolean serialized) {
        this.param      = param;
        this.serialized = serialized;
    }
}
