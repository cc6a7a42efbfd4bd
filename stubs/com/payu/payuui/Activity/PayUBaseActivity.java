// Stand-in for the PayU UI's PayUBaseActivity: there is no payment server, so every payment stays
// unpaid. The activity finishes at once with RESULT_CANCELED and a "payu_response" extra holding the JSON
// {"status":"failure","txnid":<txnid of the "payment_params" extra>,"amount":<its amount>,
// "error_Message":"No payment was made"}.
package com.payu.payuui.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.payu.india.Model.PaymentParams;

import org.json.JSONException;
import org.json.JSONObject;

public class PayUBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PaymentParams params = (PaymentParams) getIntent().getSerializableExtra("payment_params");
        JSONObject response = new JSONObject();
        try {
            response.put("status", "failure");
            response.put("txnid", params.getTxnId());
            response.put("amount", params.getAmount());
            response.put("error_Message", "No payment was made");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        setResult(RESULT_CANCELED, new Intent().putExtra("payu_response", response.toString()));
        finish();
    }
}
