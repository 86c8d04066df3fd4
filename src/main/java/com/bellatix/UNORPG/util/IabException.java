package com.bellatix.UNORPG.util;

/** A billing request that failed, with its result. */
public class IabException extends Exception {
	final IabResult mResult;

	public IabException(IabResult result) {
		super(result.toString());
		mResult = result;
	}
}
