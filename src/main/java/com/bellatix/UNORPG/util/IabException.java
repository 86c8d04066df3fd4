/*
 * A checked exception whose message is the IabResult's text.
 */
package com.bellatix.UNORPG.util;

/** A billing request that failed; its message is the result's. */
public class IabException extends Exception {
	public IabException(IabResult result) {
		super(result.toString());
	}
}
