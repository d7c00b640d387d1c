// Stand-in for the Stripe SDK (a billing service, not rebuilt): a customer session that holds
// nothing, so ending it does nothing.
package com.stripe.android;

public class CustomerSession {
    public static void endCustomerSession() {
    }
}
