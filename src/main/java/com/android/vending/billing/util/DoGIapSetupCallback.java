/*
 * Callback contract receiving one flag that reports whether setup succeeded.
 */
package com.android.vending.billing.util;

public interface DoGIapSetupCallback {
    public void doCallback(boolean is_setup);
}
