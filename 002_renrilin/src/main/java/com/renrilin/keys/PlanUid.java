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

    @Override
    public boolean equals(Object o) {
        return o instanceof PlanUid && ((PlanUid) o).uid == uid;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(uid);
    }

    @Override
    public String toString() {
        return Long.toString(uid);
    }
}
