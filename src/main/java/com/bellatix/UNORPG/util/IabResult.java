/*
 * Pairs a response code with a message. isSuccess tests for code 0 alone, so the helper's negative
 * codes and every store error count as failures.
 */
package com.bellatix.UNORPG.util;

/** The outcome of a billing request: the store's response code (0 is success) and a message. */
public class IabResult {
	final int mResponse;
	final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
