/*
 * Logs each back-pressure change reported for one serial queue and takes no other action.
 * RestAsyncService creates one per queue, passing that queue's session id.
 */
package com.renrilin.rest.requester.service;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.function.Consumer;

public class RestBackPressureListener implements Consumer<Boolean> {

	private static final Logger log = LoggerFactory.getLogger(RestAsyncService.class, "WDE::REST:: ");

	private final String session;

	public RestBackPressureListener(String session) {
		this.session = session;
	}

	@Override
	public void accept(Boolean inBackPressure) {
		log.info("RestBackPressureListener. Session: {}, BackPressure: {} ", session, inBackPressure);
	}

}
