// Stand-in for the Play in-app billing helper (IAB v3 sample utils): IabResult.
package com.jalbelia.google.billing;

/** The outcome of a billing operation: a response code (0 = success) and a message. */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + getMessage();
	}
}
