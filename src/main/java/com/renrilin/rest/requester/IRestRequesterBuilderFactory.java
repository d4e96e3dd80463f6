/*
 * Hands out RestRequesterBuilder instances through its single method, newBuilder.
 */
package com.renrilin.rest.requester;

public interface IRestRequesterBuilderFactory {
  RestRequesterBuilder newBuilder();
}
