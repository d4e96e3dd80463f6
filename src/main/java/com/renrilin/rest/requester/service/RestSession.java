/*
 * Holds one serial queue's session id, built in RestAsyncService as "rq", a counter, "-" and the
 * queue key.
 */
package com.renrilin.rest.requester.service;

public record RestSession(String sessionId) {

}
