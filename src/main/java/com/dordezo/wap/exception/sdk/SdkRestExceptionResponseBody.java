/*
 * Serializable holder for the reason given in a REST exception response body; the reason stays
 * null until set.
 */
package com.dordezo.wap.exception.sdk;

import java.io.Serializable;

/**
 * Payload for exception response.
 */
public class SdkRestExceptionResponseBody implements Serializable{

	private static final long serialVersionUID = 1L;

	private SdkRestExceptionReason reason;

	public SdkRestExceptionReason getReason() {
		return reason;
	}

	public void setReason(SdkRestExceptionReason reason) {
		this.reason = reason;
	}
}
