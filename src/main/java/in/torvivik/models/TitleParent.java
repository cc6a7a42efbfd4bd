/*
 * Copies the fields an order's header row shows out of an OrderSummary when it is built. It wraps
 * that same summary in a single TitleChild, so the expandable list puts exactly one detail row
 * under each order header.
 */
package in.torvivik.models;

import com.bignerdranch.expandablerecyclerview.model.Parent;

import java.util.ArrayList;
import java.util.List;

/**
 * Header row of an order in the expandable order lists; its only child holds the order details
 */
public class TitleParent implements Parent<TitleChild> {

    private int orderID;
    private String orderDate;
    private String paymentMode;
    private String transactionId;
    private float totalAmount;
    private List<TitleChild> childList;

    public TitleParent(OrderSummary orderSummary) {
        orderID = orderSummary.getOrderID();
        orderDate = orderSummary.getOrderTimeStamp();
        paymentMode = orderSummary.getPaymentMode();
        transactionId = orderSummary.getTransactionID();
        // The total is computed once here; later changes to the summary do not alter this stored
        // float.
        totalAmount = orderSummary.calculateTotalAmount();
        // A new list holding one child, so getChildList never returns null or an empty list for a
        // built parent.
        childList = new ArrayList<>();
        childList.add(new TitleChild(orderSummary));
    }

    public int getOrderID() {
        return orderID;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public String getPaymentMode() {
        return paymentMode;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public float getTotalAmount() {
        return totalAmount;
    }

    @Override
    public List<TitleChild> getChildList() {
        return childList;
    }

    /**
     * Every order row starts collapsed, showing only its header.
     */
    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }
}
