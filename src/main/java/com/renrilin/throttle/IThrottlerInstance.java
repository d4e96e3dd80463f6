/*
 * Has a single method, so an implementation may be given as a lambda.
 */
package com.renrilin.throttle;

/**
 * Slows a caller down: each call blocks for as long as the throttle's policy requires.
 */
public interface IThrottlerInstance {

    void throttle();
}
