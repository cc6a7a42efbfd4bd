// Stand-in for the PayU India SDK's Payu: the SDK's one instance, which the app sets up before paying.
// There is no payment server; PayUBaseActivity answers every payment as unpaid.
package com.payu.india.Payu;

import android.content.Context;

public class Payu {

    private static Payu instance;

    private Payu() {
    }

    public static synchronized Payu setInstance(Context context) {
        if (instance == null) {
            instance = new Payu();
        }
        return instance;
    }
}
