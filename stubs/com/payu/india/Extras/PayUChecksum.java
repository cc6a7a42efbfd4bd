// Stand-in for the PayU India SDK's PayUChecksum: the SHA-512 hash (lower-case hex) PayU checks, of
// key|txnid|amount|productinfo|firstname|email|udf1|udf2|udf3|udf4|udf5||||||salt for a payment, or of
// key|command|var1|salt for a command. A missing mandatory field gives an error code instead.
package com.payu.india.Extras;

import com.payu.india.Model.PostData;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PayUChecksum {

    private static final int MISSING_FIELD = 1;

    private String key;
    private String txnid;
    private String amount;
    private String productinfo;
    private String firstname;
    private String email;
    private String udf1;
    private String udf2;
    private String udf3;
    private String udf4;
    private String udf5;
    private String salt;
    private String command;
    private String var1;

    public void setKey(String key) {
        this.key = key;
    }

    public void setTxnid(String txnid) {
        this.txnid = txnid;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setProductinfo(String productinfo) {
        this.productinfo = productinfo;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setUdf1(String udf1) {
        this.udf1 = udf1;
    }

    public void setUdf2(String udf2) {
        this.udf2 = udf2;
    }

    public void setUdf3(String udf3) {
        this.udf3 = udf3;
    }

    public void setUdf4(String udf4) {
        this.udf4 = udf4;
    }

    public void setUdf5(String udf5) {
        this.udf5 = udf5;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setVar1(String var1) {
        this.var1 = var1;
    }

    public PostData getHash() {
        String[] names;
        String[] values;
        if (command != null) {
            names = new String[]{"key", "command", "var1", "salt"};
            values = new String[]{key, command, var1, salt};
        } else {
            names = new String[]{"key", "txnid", "amount", "productinfo", "firstname", "email", "salt"};
            values = new String[]{key, txnid, amount, productinfo, firstname, email, salt};
        }
        PostData postData = new PostData();
        for (int i = 0; i < names.length; i++) {
            if (values[i] == null || values[i].isEmpty()) {
                postData.setCode(MISSING_FIELD);
                postData.setResult("Mandatory param " + names[i] + " is missing");
                return postData;
            }
        }
        String text;
        if (command != null) {
            text = key + "|" + command + "|" + var1 + "|" + salt;
        } else {
            text = key + "|" + txnid + "|" + amount + "|" + productinfo + "|" + firstname + "|" + email
                    + "|" + orEmpty(udf1) + "|" + orEmpty(udf2) + "|" + orEmpty(udf3) + "|" + orEmpty(udf4)
                    + "|" + orEmpty(udf5) + "||||||" + salt;
        }
        postData.setCode(0);
        postData.setResult(sha512Hex(text));
        return postData;
    }

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }

    private static String sha512Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
