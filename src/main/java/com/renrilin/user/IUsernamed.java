/*
 * A one-method interface that lets code read a user name without knowing the implementing type.
 */
package com.renrilin.user;

/** Anything that has a user name. */
public interface IUsernamed {
    String getUsername();
}
