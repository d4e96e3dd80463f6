package com.renrilin.rest.requester;

/**
 * Bound to a single request when created, so execute takes no arguments.
 */
public interface IRestRequestExecutor {
  /**
   * Executes the request this Executor was created for.
   * @return The IRestResponse returned by the request.
   */
  IRestResponse execute();
}
