/*
 * Stand-in for the Play billing helper's result: whether a billing step succeeded, and why.
 */
package com.android.vending.billing.util;

public class IabResult {
	private final boolean m_bSuccess;
	private final String m_message;

	IabResult(boolean bSuccess, String message) {
		m_bSuccess = bSuccess;
		m_message = message;
	}

	public boolean isSuccess() {
		return m_bSuccess;
	}

	@Override
	public String toString() {
		return "IabResult: " + m_message;
	}
}
