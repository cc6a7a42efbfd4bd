/*
 * Carries the details shown for one order when its row is expanded: the constructor copies the
 * ordered items, order type and shipping contact fields out of an OrderSummary, and the getters
 * expose those copies. The image name is filled only for orders of type "ecommerceReq" and stays
 * null for every other type.
 */
package in.torvivik.models;

import java.util.ArrayList;

public class TitleChild {

    private String orderType;
    private String imageName;

    private ArrayList<OrderedItem> orderedItems;

    private String customerName;
    private String customerPhoneNo;
    private String shippingLine1, shippingLine2;

    /**
     * The order type must be non-null because equals is called on it. For "ecommerceReq" orders
     * the item list must also have at least one entry, since the image name comes from the first
     * item's uploaded file name.
     */
    public TitleChild(OrderSummary orderSummary) {
        orderedItems = orderSummary.getOrderedItems();
        orderType = orderSummary.getOrderType();
        if(orderType.equals("ecommerceReq")) {
            imageName = orderedItems.get(0).getUploadedFileName();
        }

        // All four contact fields are read from the same shipping details object, so the summary
        // must have shipping details set.
        customerName = orderSummary.getShippingDetails().getCustomerName();
        shippingLine1 = orderSummary.getShippingDetails().getShippingLine1();
        shippingLine2 = orderSummary.getShippingDetails().getShippingLine2();
        customerPhoneNo = orderSummary.getShippingDetails().getContactNumber();
    }

    public ArrayList<OrderedItem> getOrderedItems() {
        return orderedItems;
    }

    public String getOrderType() {
        return orderType;
    }

    public String getImageName() {
        return imageName;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getCustomerPhoneNo() {
        return customerPhoneNo;
    }

    public String getShippingLine1() {
        return shippingLine1;
    }

    public String getShippingLine2() {
        return shippingLine2;
    }
}
