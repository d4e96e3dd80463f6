/*
 * Serializable wrapper that gives a long plan identifier its own type; it defines no equals or
 * hashCode, so instances compare by identity.
 */
package com.renrilin.keys;

import java.io.Serializable;

/**
 * The unique id of a backup plan.
 */
public class PlanUid implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long uid;

    public PlanUid(long uid) {
        this.uid = uid;
    }

    public long asPrimitive() {
        return uid;
    }
}
