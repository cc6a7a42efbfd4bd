// Stand-in for the PayU India SDK's PostData: an answer of the SDK; code 0 means the result holds what
// was asked for, any other code that the result is an error message.
package com.payu.india.Model;

public class PostData {

    private int code;
    private String result;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
