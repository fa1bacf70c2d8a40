/*
 * Stand-in for the Play billing helper's result: whether a billing step succeeded.
 */
package com.android.vending.billing.util;

public class IabResult {
	private final boolean m_bSuccess;

	IabResult(boolean bSuccess) {
		m_bSuccess = bSuccess;
	}

	public boolean isSuccess() {
		return m_bSuccess;
	}
}
