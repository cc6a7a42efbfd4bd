/*
 * Serializable shipping address of an order: customer name, two address lines and a contact
 * number, tied to a shipping ID.
 */
package in.torvivik.models;

import java.io.Serializable;

public class ShippingDetails implements Serializable {
    /**
     * Has no setter, so the ID is fixed once constructed while the other fields can change.
     */
    private int shippingID;
    private String customerName;
    private String shippingLine1;
    private String shippingLine2;
    /**
     * Held as text, so leading zeros or a plus sign are kept as entered.
     */
    private String contactNumber;

    /**
     * Leaves every string null and shippingID at 0.
     */
    public ShippingDetails() {
    }

    public ShippingDetails(int shippingID, String customerName, String shippingLine1, String shippingLine2, String contactNumber) {
        this.shippingID = shippingID;
        this.customerName = customerName;
        this.shippingLine1 = shippingLine1;
        this.shippingLine2 = shippingLine2;
        this.contactNumber = contactNumber;
    }

    public int getShippingID() {
        return shippingID;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getShippingLine1() {
        return shippingLine1;
    }

    public String getShippingLine2() {
        return shippingLine2;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setShippingLine1(String shippingLine1) {
        this.shippingLine1 = shippingLine1;
    }

    public void setShippingLine2(String shippingLine2) {
        this.shippingLine2 = shippingLine2;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }
}
