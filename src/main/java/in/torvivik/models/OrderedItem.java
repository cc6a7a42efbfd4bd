/*
 * Serializable line of an order, shared by several kinds: plain products, products with a name on
 * a cake, e-commerce parcels and print jobs. Each kind has its own constructor that fills its own
 * group of fields. Quantity and total price can be changed after creation, and calculateTotal
 * rebuilds the total from the stored unit price.
 */
package in.torvivik.models;

import java.io.Serializable;

@SuppressWarnings("SameParameterValue")
public class OrderedItem implements Serializable {

    private int productID;
    private int quantity;
    private float totalPrice;
    /**
     * Unit price, set from the totalPrice argument by the two product constructors and otherwise
     * left at 0f; calculateTotal multiplies it by quantity.
     */
    private float price;
    private String itemStatus;

    //printing
    private String uploadedFileName;
    private String comments;
    private String colorPages;
    private String blackPages;
    /**
     * Boxed, so it is null for every item not built by the print-job constructor.
     */
    private Boolean spiralBind;

    //eCommerce
    private String parcelName;
    private String regNo;
    private String logisticName;
    private String parcelPayMode;
    private String ecommerceName;

    //cake
    private String nameOnCake;

    public OrderedItem() {
    }

    public OrderedItem(int productID, int quantity, float totalPrice, String itemStatus) {
        this.productID = productID;
        this.quantity = quantity;
        this.totalPrice = totalPrice;
        this.price = totalPrice;
        this.itemStatus = itemStatus;
    }

    public OrderedItem(int productID, int quantity, float totalPrice, String itemStatus, String nameOnCake) {
        this.productID = productID;
        this.quantity = quantity;
        this.totalPrice = totalPrice;
        this.itemStatus = itemStatus;
        this.nameOnCake = nameOnCake;
        this.price = totalPrice;
    }

    /**
     * productID, quantity and price are not set here and stay 0.
     */
    public OrderedItem(float totalPrice, String parcelName, String regNo, String ecommerceName, String logisticName, String parcelPayMode, String uploadedFileName, String comments) {
        this.totalPrice = totalPrice;
        this.parcelName = parcelName;
        this.regNo = regNo;
        this.ecommerceName = ecommerceName;
        this.logisticName = logisticName;
        this.parcelPayMode = parcelPayMode;
        this.uploadedFileName = uploadedFileName;
        this.comments = comments;
    }

    /**
     * No price fields are set here, so totalPrice and price stay 0f.
     */
    public OrderedItem(String colorPages, String blackPages, Boolean spiralBind, String uploadedFileName, String comments) {
        this.uploadedFileName = uploadedFileName;
        this.comments = comments;
        this.colorPages = colorPages;
        this.blackPages = blackPages;
        this.spiralBind = spiralBind;
    }



    public int getProductID() {
        return productID;
    }

    public int getQuantity() {
        return quantity;
    }

    public float getTotalPrice() {
        return totalPrice;
    }

    public String getParcelName() {
        return parcelName;
    }

    public String getRegNo() {
        return regNo;
    }

    public String getLogisticName() {
        return logisticName;
    }

    public String getParcelPayMode() {
        return parcelPayMode;

    }

    public String getUploadedFileName() {
        return uploadedFileName;
    }

    public String getEcommerceName() {
        return ecommerceName;
    }

    public String getComments() {
        return comments;
    }

    public String getBlackPages() {
        return blackPages;
    }

    public String getColorPages() {
        return colorPages;
    }

    public Boolean getSpiralBind() {
        return spiralBind;
    }

    public String getNameOnCake() {
        return nameOnCake;
    }

    public String getItemStatus() {
        return itemStatus;
    }

    public void setItemStatus(String itemStatus) {
        this.itemStatus = itemStatus;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setTotalPrice(float totalPrice) {
        this.totalPrice = totalPrice;
    }

    /**
     * Raises quantity by one without touching totalPrice; call calculateTotal afterwards to bring
     * the total in line.
     */
    public void incQuantity() {
        this.quantity += 1;
    }

    /**
     * Overwrites totalPrice with quantity times unit price. Example: an item built with quantity 1
     * and totalPrice 40 reaches quantity 3 after two incQuantity calls, and this then sets
     * totalPrice to 120.
     */
    public void calculateTotal() {
        totalPrice = quantity * price;
    }

    public void setUploadedFileName(String uploadedFileName) {
        this.uploadedFileName = uploadedFileName;
    }
}
