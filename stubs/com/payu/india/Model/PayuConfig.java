// Stand-in for the PayU India SDK's PayuConfig: the environment (0 production, 1 test) handed to
// PayUBaseActivity in the "payuConfig" extra.
package com.payu.india.Model;

import java.io.Serializable;

public class PayuConfig implements Serializable {

    private int environment;

    public void setEnvironment(int environment) {
        this.environment = environment;
    }
}
