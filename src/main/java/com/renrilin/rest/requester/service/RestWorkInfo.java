/*
 * Pairs a RestWork with its estimated byte size for an engine queue.
 */
package com.renrilin.rest.requester.service;

import com.lorbetec.wde.WdeWorkInfo;

public class RestWorkInfo extends WdeWorkInfo<RestWork> {
	public RestWorkInfo(RestWork restWork, int sizeOfWorkInBytes) {
		super(restWork, sizeOfWorkInBytes);
	}
}
