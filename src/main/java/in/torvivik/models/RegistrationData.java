/*
 * Serializable record of one registration: its number, phone number, payment status, user ID and
 * date. All five are kept as strings and are readable only through getters.
 */
package in.torvivik.models;

import java.io.Serializable;

public class RegistrationData implements Serializable {
    private String registrationNo;
    private String phoneNumber;
    private String paymentStatus;
    private String userID;
    private String registrationDate;

    public RegistrationData() {
    }

    /**
     * Takes the five values in field order; nothing is checked or formatted, so a date string is
     * stored exactly as given.
     */
    public RegistrationData(String registrationNo, String phoneNumber, String paymentStatus, String userID, String registrationDate) {
        this.registrationNo = registrationNo;
        this.phoneNumber = phoneNumber;
        this.paymentStatus = paymentStatus;
        this.userID = userID;
        this.registrationDate = registrationDate;
    }

    public String getUserID() {
        return userID;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public String getRegistrationDate() {
        return registrationDate;
    }

    public String getRegistrationNo() {
        return registrationNo;
    }
}
