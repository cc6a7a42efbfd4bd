/*
 * Serializable order record holding shipping details, the ordered items, payment and status
 * strings, an OTP and a flat order charge. It offers two ways of totalling money.
 * calculateTotalAmount adds item prices to the charge depending on the order type.
 * getTotalAmountByVendor sums only the items whose product, looked up in the static Product cache,
 * belongs to one vendor.
 */
package in.torvivik.models;

import java.io.Serializable;
import java.util.ArrayList;

public class OrderSummary implements Serializable  {
    private int orderID;
    private String userID;
    private ShippingDetails shippingDetails;
    private ArrayList<OrderedItem> orderedItems;
    private String paymentMode;
    private String transactionID;
    private String orderType;
    private String orderTimeStamp;
    private String orderStatus;
    private String orderOTP;
    private String deliveryID;
    private float orderCharges;
    private String orderedFrom;
    private String preOrder;

    /**
     * Leaves every field at its default (null, 0 or 0f), so orderType and orderedItems stay null
     * until filled.
     */
    public OrderSummary() {
    }

    /**
     * deliveryID, orderedFrom and preOrder are not taken here and stay null. orderOTP comes before
     * orderStatus in the parameter order.
     */
    public OrderSummary(int orderID, String userID, ShippingDetails shippingDetails, ArrayList<OrderedItem> orderedItems, String paymentMode, String transactionID, String orderType, String orderTimeStamp, String orderOTP, String orderStatus, float orderCharges) {
        this.orderID = orderID;
        this.userID = userID;
        this.shippingDetails = shippingDetails;
        this.orderedItems = orderedItems;
        this.paymentMode = paymentMode;
        this.transactionID = transactionID;
        this.orderType = orderType;
        this.orderTimeStamp = orderTimeStamp;
        this.orderOTP = orderOTP;
        this.orderStatus = orderStatus;
        this.orderCharges = orderCharges;
    }

    public int getOrderID() {
        return orderID;
    }

    public ShippingDetails getShippingDetails() {
        return shippingDetails;
    }

    public ArrayList<OrderedItem> getOrderedItems() {
        return orderedItems;
    }

    public String getPaymentMode() {
        return paymentMode;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public String getOrderTimeStamp() {
        return orderTimeStamp;
    }

    public void setOrderID(int id) {
        this.orderID = id;
    }

    public String getUserID() {
        return userID;
    }

    public String getOrderType() {
        return orderType;
    }

    public float getOrderCharges() {
        return orderCharges;
    }

    public String getOrderedFrom() {
        return orderedFrom;
    }

    public void setOrderedFrom(String orderedFrom) {
        this.orderedFrom = orderedFrom;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public void setDeliveryID(String deliveryID) {
        this.deliveryID = deliveryID;
    }

    public String getOrderOTP() {
        return orderOTP;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    /**
     * Starts from orderCharges and adds item totals by order type. "food" adds every item,
     * "ecommerceReq" adds only items whose parcel pay mode is exactly "COD", and "printing" or any
     * other type adds nothing. Example: charges 20 with food items of 50 and 30 give 100; the same
     * items as ecommerceReq, with only the 50 marked COD, give 70.
     */
    public float calculateTotalAmount() {
        float totalAmount = orderCharges;
        switch (orderType) {
            case "food":
                for (OrderedItem orderedItem: orderedItems) {
                    totalAmount += orderedItem.getTotalPrice();
                }
                break;
            case "printing":
                break;
            case "ecommerceReq":
                for (OrderedItem orderedItem: orderedItems) {
                    if (orderedItem.getParcelPayMode().equals("COD"))
                        totalAmount += orderedItem.getTotalPrice();
                }
                break;
        }
        return totalAmount;
    }

    public String getDeliveryID() {
        return deliveryID;
    }

    /**
     * Ignores orderCharges and adds the totalPrice of each item whose product is cached with the
     * given vendor ID; items whose product is not cached are skipped. Example: items of 40 (vendor
     * 3), 25 (vendor 5) and 10 (not cached) give 40 for vendor 3.
     */
    public float getTotalAmountByVendor(int vendorID) {
        float amount = 0;
        for (OrderedItem orderedItem: orderedItems) {
            Product product = Product.getProduct(orderedItem.getProductID());
            if (product != null && product.getVendorID() == vendorID) {
                amount += orderedItem.getTotalPrice();
            }
        }
        return amount;
    }

    public String getPreOrder() {
        return preOrder;
    }

    public void setPreOrder(String preOrder) {
        this.preOrder = preOrder;
    }
}
