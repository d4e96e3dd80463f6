/*
 * Has one method, so an identity can be supplied as a lambda returning the header text.
 */
package com.renrilin.user;

/** An identity that authenticates REST requests with its own Authorization header value. */
public interface IRestRequestIdentity {
    String httpAuthorizationHeader();
}
