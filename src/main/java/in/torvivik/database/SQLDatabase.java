/*
 * Keeps a local SQLite record of orders, products and vendors, and rebuilds order objects from it.
 * Each order is spread over a summary row, an address row and item rows in one of three item
 * tables, all keyed by the same order ID. The summary's ORDER_TYPE value ("food", "ecommerceReq"
 * or "printing") chooses which item table is written and read. insertSummary writes an order, and
 * the update and delete methods change it. The readers query the summary and address first and
 * only then fetch items. Each public method gets its own database handle from the helper, so the
 * methods can be called in any order.
 */
package in.torvivik.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import in.torvivik.models.OrderSummary;
import in.torvivik.models.OrderedItem;
import in.torvivik.models.Product;
import in.torvivik.models.ShippingDetails;
import in.torvivik.models.Vendor;

import java.util.ArrayList;

/**
 * A single helper serves every table. The framework calls onCreate when the database file is new
 * and onUpgrade when the stored version is lower than the one passed to super.
 */
public class SQLDatabase extends SQLiteOpenHelper {

    /**
     * Name of the file in the app's database directory. Changing it makes the helper open a new,
     * empty database; the old file is not renamed.
     */
    private static final String DATABASE_NAME = "torvivik.db";

    // Order Summary Table
    private final static String SUMMARY_TABLE = "summary_table";
    /**
     * Primary key of the summary row and the order ID that links every other order table. It has
     * the same text as COLUMN_ADDRESS_ID, which is why the address queries below can filter on
     * COLUMN_ID.
     */
    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_ORDER_TYPE = "ORDER_TYPE";
    private static final String COLUMN_PAY_MODE= "PAYMENT_METHOD";
    private static final String COLUMN_TRANSACTION= "TRANSACTION_ID";
    private static final String COLUMN_ORDER_STATUS = "ORDER_STATUS";
    /**
     * The readers that work by date match this column as a substring, so a search for "05" finds
     * every order whose stored time contains those two characters anywhere.
     */
    private static final String COLUMN_ORDER_TIME= "ORDER_TIMESTAMP";
    private static final String COLUMN_ORDER_CHARGES= "ORDER_CHARGES";
    /**
     * Stores how many items the order had when it was inserted, not the items themselves. The food
     * readers use this number to decide how many item rows to take.
     */
    private static final String COLUMN_ORDERED_ITEMS= "ORDERED_ITEMS";
    /**
     * Stored as INTEGER, but read back as a string when the summary is rebuilt.
     */
    private static final String COLUMN_ORDER_OTP= "ORDER_OTP";

    // Shipping Table Columns
    private final String SHIPPING_ADDRESS_TABLE ="address_table";
    /**
     * Address rows reuse the order ID as their key, so there is one address per order.
     */
    private final String COLUMN_ADDRESS_ID = "ID";
    private final String COLUMN_CUSTOMER_NAME = "CUSTOMER_NAME";
    private final String COLUMN_SHIPPING_LINE_1="SHIPPING_LINE_1";
    private final String COLUMN_SHIPPING_LINE_2="SHIPPING_LINE_2";
    private final String COLUMN_CONTACT_NUMBER = "CONTACT_NUMBER";

    // Food Orders Table Columns
    private final String FOOD_ORDER_TABLE ="food_orders";
    private final String ECOMMERCE_ORDER_TABLE ="ecommerce_orders";
    private final String PRINT_ORDER_TABLE ="print_orders";
    /**
     * Link column shared by the food, ecommerce and print tables. Its value is the summary's ID.
     */
    private final String COLUMN_ORDER_ID = "ORDER_ID";
    private final String COLUMN_PRODUCT_NAME = "PRODUCT_NAME";
    private final String COLUMN_QUANTITY = "QUANTITY";
    private final String COLUMN_PRODUCT_ID = "PRODUCT_ID";
    private final String COLUMN_TOTAL_PRICE = "TOTAL_PRICE";
    /**
     * Only the food table has this column. updateFoodOrderItemStatus rewrites it for one item at a
     * time.
     */
    private final String COLUMN_ITEM_STATUS = "ITEM_STATUS";

    // Cake Order Table Columns
    private final String COLUMN_NAME_ON_CAKE="NAME_ON_CAKE";

    // Ecommerce Order Table Columns
    private final String COLUMN_PARCEL_NAME="PARCEL_NAME";
    private final String COLUMN_REG_NO="REG_NO";
    private final String COLUMN_ECOMMERCE_NAME="ECOMMERCE_NAME";
    private final String COLUMN_LOGISTIC_NAME="LOGISTIC_NAME";
    private final String COLUMN_PARCEL_PAY_MODE="PARCEL_PAY_MODE";
    /**
     * Used by both the ecommerce table and the print table, together with COLUMN_COMMENTS.
     */
    private final String COLUMN_UPLOADED_FILE ="UPLOADED_FILE";
    private final String COLUMN_COMMENTS="COMMENTS";


    // Print Order Table Columns
    private final String COLUMN_COLOR_PAGES="COLOR_PAGES";
    private final String COLUMN_BLACK_PAGES="BLACK_PAGES";
    /**
     * Stored as the text "1" or "0" and turned back into a boolean by revertToBoolean.
     */
    private final String COLUMN_SPIRAL_BIND="SPIRAL_BIND";


    // Products Table Columns
    private final String PRODUCTS_TABLE ="products";

    /**
     * Present in both the products table and the vendors table. getProductDetails joins the two
     * tables on this column.
     */
    private final String COLUMN_VENDOR_ID ="VENDOR_ID";

    private final String VENDORS_TABLE = "vendors";
    private final String COLUMN_VENDOR_NAME = "VENDOR_NAME";



    /**
     * Version 2 is the current schema, and databases still at version 1 go through onUpgrade. The
     * null factory selects the default cursor implementation.
     */
    public SQLDatabase(Context context) {
        super(context, DATABASE_NAME,null, 2);
    }

    /**
     * Runs only when the database file does not exist yet. It creates all seven tables at the
     * current version, so a fresh install never passes through onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase){
        // One row per order. ORDER_TYPE decides which item table receives the order's items, and
        // ORDERED_ITEMS records how many items there were.
        sqLiteDatabase.execSQL("CREATE TABLE "+SUMMARY_TABLE+" ("+COLUMN_ID+" INTEGER PRIMARY KEY,"
                +COLUMN_ORDER_TYPE+" TEXT,"
                +COLUMN_ORDER_OTP+" INTEGER, "
                +COLUMN_PAY_MODE+" TEXT, "
                +COLUMN_TRANSACTION+" TEXT, "
                +COLUMN_ORDER_STATUS+" TINYINT, "
                +COLUMN_ORDER_TIME+" TINYINT, "
                +COLUMN_ORDER_CHARGES+" REAL, "
                +COLUMN_ORDERED_ITEMS+" INTEGER)");
        // The address ID is the order ID, so an order and its address are found with the same key.
        sqLiteDatabase.execSQL("CREATE TABLE "+SHIPPING_ADDRESS_TABLE+" ("+COLUMN_ADDRESS_ID+" INTEGER PRIMARY KEY,"
                +COLUMN_CUSTOMER_NAME+" TEXT, "
                +COLUMN_SHIPPING_LINE_1+" TEXT, "
                +COLUMN_SHIPPING_LINE_2+" TEXT, "
                +COLUMN_CONTACT_NUMBER+" TEXT)");
        // This table has no primary key, so a food order can have many item rows sharing one
        // ORDER_ID, and repeated inserts of the same item are kept as separate rows.
        sqLiteDatabase.execSQL("CREATE TABLE "+FOOD_ORDER_TABLE+" ("+COLUMN_ORDER_ID+" INTEGER,"
                +COLUMN_PRODUCT_ID+" INTEGER,"
                +COLUMN_QUANTITY+" INTEGER, "
                +COLUMN_TOTAL_PRICE+" REAL, "
                +COLUMN_ITEM_STATUS+" TEXT)");
        // ORDER_ID is the primary key here, so each order keeps at most one ecommerce row. A
        // second item under the same ID is refused by the key.
        sqLiteDatabase.execSQL("CREATE TABLE "+ECOMMERCE_ORDER_TABLE+" ("+COLUMN_ORDER_ID+" INTEGER PRIMARY KEY, "
                +COLUMN_TOTAL_PRICE+" REAL, "
                +COLUMN_PARCEL_NAME+" TEXT, "
                +COLUMN_REG_NO+" TEXT, "
                +COLUMN_ECOMMERCE_NAME+" TEXT, "
                +COLUMN_LOGISTIC_NAME+" TEXT, "
                +COLUMN_PARCEL_PAY_MODE+" TEXT, "
                +COLUMN_UPLOADED_FILE+" TEXT, "
                +COLUMN_COMMENTS+" TEXT)");
        // As with the ecommerce table, ORDER_ID is the key, so one print row per order.
        sqLiteDatabase.execSQL("CREATE TABLE "+PRINT_ORDER_TABLE+" ("+COLUMN_ORDER_ID+" INTEGER PRIMARY KEY, "
                +COLUMN_COLOR_PAGES+" TEXT, "
                +COLUMN_BLACK_PAGES+" TEXT, "
                +COLUMN_SPIRAL_BIND+" TINYINT, "
                +COLUMN_UPLOADED_FILE+" TEXT, "
                +COLUMN_COMMENTS+" TEXT)");

        // The column order fixes the indices that the SELECT * readers use: 0 is the product ID, 1
        // the name, 2 the vendor ID.
        sqLiteDatabase.execSQL("CREATE TABLE "+PRODUCTS_TABLE+" ("+COLUMN_PRODUCT_ID+" INTEGER PRIMARY KEY, "
                +COLUMN_PRODUCT_NAME+" TEXT, "
                 +COLUMN_VENDOR_ID+" INTEGER)");

        // Fresh installs get the vendors table here and version 1 databases get it in onUpgrade.
        // The SELECT * readers rely on index 0 being the vendor ID and index 1 the name.
        sqLiteDatabase.execSQL("CREATE TABLE "+VENDORS_TABLE+" ("+COLUMN_VENDOR_ID+" INETER PRIMARY KEY, "
                +COLUMN_VENDOR_NAME+" TEXT)");

    }

    /**
     * The only step defined is from version 1 to 2. It adds the vendors table and leaves every
     * other table and its rows untouched.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion){

        // A database at version 1 lacks the vendors table. Any other old version runs no
        // statements.
        if(oldVersion==1){
            // A SQLException, for example when the table already exists, is printed and swallowed.
            // The upgrade therefore returns normally and the helper records the new version.
            try{
                sqLiteDatabase.execSQL("CREATE TABLE "+VENDORS_TABLE+" ("+COLUMN_VENDOR_ID+" INETER PRIMARY KEY, "
                        +COLUMN_VENDOR_NAME+" TEXT)");
            } catch (SQLException ex){
                ex.printStackTrace();
            }

        }
    }

    /**
     * Writes one order across the summary, address and item tables. Nothing is written when the
     * summary or its item list is null, or when doesExist already finds the order ID. A repeated
     * call for the same order therefore leaves the first copy in place.
     */
    public void insertSummary(OrderSummary orderSummary) {
        if (orderSummary != null && orderSummary.getOrderedItems() != null) {
            // doesExist opens and closes its own handle, so the writable handle is taken only
            // after the check returns.
            if(!doesExist(orderSummary.getOrderID())){
                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues orderDetails = new ContentValues();
                orderDetails.put(COLUMN_ID, orderSummary.getOrderID());
                orderDetails.put(COLUMN_ORDER_TYPE,orderSummary.getOrderType());
                orderDetails.put(COLUMN_ORDER_OTP,orderSummary.getOrderOTP());
                orderDetails.put(COLUMN_PAY_MODE, orderSummary.getPaymentMode());
                orderDetails.put(COLUMN_TRANSACTION, orderSummary.getTransactionID());
                orderDetails.put(COLUMN_ORDER_STATUS, orderSummary.getOrderStatus());
                orderDetails.put(COLUMN_ORDER_TIME, orderSummary.getOrderTimeStamp());
                orderDetails.put(COLUMN_ORDER_CHARGES, orderSummary.getOrderCharges());
                // Only the count is stored. For example, a food order with 3 items stores 3, and
                // getSummary later reads the last 3 food rows for that ID.
                orderDetails.put(COLUMN_ORDERED_ITEMS, orderSummary.getOrderedItems().size());
                db.insert(SUMMARY_TABLE, null, orderDetails);

                ContentValues orderAddress = new ContentValues();
                // The shipping details are used without a null check, so any summary passed here
                // must carry them.
                ShippingDetails shippingDetails = orderSummary.getShippingDetails();
                orderAddress.put(COLUMN_ADDRESS_ID,orderSummary.getOrderID());
                orderAddress.put(COLUMN_CUSTOMER_NAME,shippingDetails.getCustomerName());
                orderAddress.put(COLUMN_SHIPPING_LINE_1,shippingDetails.getShippingLine1());
                orderAddress.put(COLUMN_SHIPPING_LINE_2,shippingDetails.getShippingLine2());
                orderAddress.put(COLUMN_CONTACT_NUMBER,shippingDetails.getContactNumber());
                db.insert(SHIPPING_ADDRESS_TABLE, null, orderAddress);

                ContentValues orderItems;
                ArrayList<OrderedItem> orderedItemsList = orderSummary.getOrderedItems();

                // The order type string picks the item table. Any other value writes the summary
                // and address rows but no item rows.
                switch(orderSummary.getOrderType()){
                    case "food":
                        for (OrderedItem item : orderedItemsList) {
                            orderItems = new ContentValues();
                            // Every item row carries the parent order ID. Together with the
                            // product ID, it identifies the row for later status updates.
                            orderItems.put(COLUMN_ORDER_ID,orderSummary.getOrderID());
                            orderItems.put(COLUMN_PRODUCT_ID,item.getProductID());
                            orderItems.put(COLUMN_QUANTITY,item.getQuantity());
                            orderItems.put(COLUMN_TOTAL_PRICE,item.getTotalPrice());
                            orderItems.put(COLUMN_ITEM_STATUS,item.getItemStatus());
                            db.insert(FOOD_ORDER_TABLE,null,orderItems);
                        }
                        break;
                    case "ecommerceReq":
                        for (OrderedItem item : orderedItemsList) {
                            orderItems = new ContentValues();
                            orderItems.put(COLUMN_ORDER_ID, orderSummary.getOrderID());
                            orderItems.put(COLUMN_TOTAL_PRICE, item.getTotalPrice());
                            orderItems.put(COLUMN_PARCEL_NAME, item.getParcelName());
                            orderItems.put(COLUMN_LOGISTIC_NAME, item.getLogisticName());
                            orderItems.put(COLUMN_ECOMMERCE_NAME, item.getEcommerceName());
                            orderItems.put(COLUMN_PARCEL_PAY_MODE, item.getParcelPayMode());
                            orderItems.put(COLUMN_UPLOADED_FILE,item.getUploadedFileName());
                            orderItems.put(COLUMN_REG_NO, item.getRegNo());
                            orderItems.put(COLUMN_COMMENTS, item.getComments());
                            db.insert(ECOMMERCE_ORDER_TABLE, null, orderItems);
                        }
                        break;
                    case "printing":
                        for (OrderedItem item : orderedItemsList) {
                            orderItems = new ContentValues();
                            orderItems.put(COLUMN_ORDER_ID, orderSummary.getOrderID());
                            orderItems.put(COLUMN_COLOR_PAGES, item.getColorPages());
                            orderItems.put(COLUMN_BLACK_PAGES, item.getBlackPages());
                            // The boolean is unboxed, so getSpiralBind must not return null. It is
                            // stored as the text "1" or "0".
                            orderItems.put(COLUMN_SPIRAL_BIND, item.getSpiralBind().booleanValue()?"1":"0");
                            orderItems.put(COLUMN_UPLOADED_FILE,item.getUploadedFileName());
                            orderItems.put(COLUMN_COMMENTS, item.getComments());
                            db.insert(PRINT_ORDER_TABLE, null, orderItems);
                        }
                        break;
                }
                // Closing after the last insert releases the handle; later calls reopen it through
                // the helper.
                db.close();
            }
        }
    }

    /**
     * Rewrites only ORDER_STATUS of the summary row whose ID matches the order. Other columns and
     * the item rows keep their values. An ID with no row changes nothing and raises no error.
     */
    public void updateOrderStatus(OrderSummary orderSummary){
        if(orderSummary!=null) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues orderStatus = new ContentValues();
            orderStatus.put(COLUMN_ORDER_STATUS, orderSummary.getOrderStatus());
            db.update(SUMMARY_TABLE, orderStatus, COLUMN_ID + " =? ", new String[]{String.valueOf(orderSummary.getOrderID())});
            db.close();
        }
    }

    /**
     * Matches on both the parent order ID and the product ID, so the same product in another order
     * is left alone. If the pair occurs in several rows, they all get the new status.
     */
    public void updateFoodOrderItemStatus(int parentOrderID, OrderedItem orderedItem){
        if(orderedItem!=null) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues itemStatus = new ContentValues();
            itemStatus.put(COLUMN_ITEM_STATUS, orderedItem.getItemStatus());
            db.update(FOOD_ORDER_TABLE, itemStatus, COLUMN_ORDER_ID + " =? AND "+COLUMN_PRODUCT_ID+" =? ",
                    new String[]{String.valueOf(parentOrderID),String.valueOf(orderedItem.getProductID())});
            db.close();
        }
    }

    /**
     * Deletes the order from all five order tables without checking its type, since deleting where
     * no row matches is harmless. Products and vendors are not touched.
     */
    public void deleteOrder(OrderSummary orderSummary){
        if(orderSummary!=null){
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(SUMMARY_TABLE, COLUMN_ID + " =? ",new String[]{String.valueOf(orderSummary.getOrderID())});
            db.delete(FOOD_ORDER_TABLE, COLUMN_ORDER_ID + " =? ",new String[]{String.valueOf(orderSummary.getOrderID())});
            db.delete(ECOMMERCE_ORDER_TABLE, COLUMN_ORDER_ID + " =? ",new String[]{String.valueOf(orderSummary.getOrderID())});
            db.delete(PRINT_ORDER_TABLE, COLUMN_ORDER_ID + " =? ",new String[]{String.valueOf(orderSummary.getOrderID())});
            db.delete(SHIPPING_ADDRESS_TABLE, COLUMN_ADDRESS_ID + " =? ",new String[]{String.valueOf(orderSummary.getOrderID())});
            db.close();
        }
    }
    /**
     * A null where clause deletes every row, so this empties the five order tables. The product
     * and vendor catalogue is kept.
     */
    public void deleteAllOrders() {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(SUMMARY_TABLE, null, null);
            db.delete(FOOD_ORDER_TABLE, null, null);
            db.delete(ECOMMERCE_ORDER_TABLE, null, null);
            db.delete(PRINT_ORDER_TABLE, null, null);
            db.delete(SHIPPING_ADDRESS_TABLE, null, null);
            db.close();
    }


    /**
     * Rebuilds an order by ID, or returns null when the summary row or the address row is missing.
     * Summary and address are read first, then the item table named by the stored type is queried.
     * An unrecognised type gives a summary with an empty item list.
     */
    public OrderSummary getSummary(final int orderID){

        SQLiteDatabase db =this.getReadableDatabase();
        Cursor itemCursor = null;
        ArrayList<OrderedItem> orderedItems = new ArrayList<>();
        OrderSummary orderSummary = null;

        // Filters on COLUMN_ID, which has the same text as the address key, so this finds the
        // order's address row.
        Cursor addressCursor = db.query(SHIPPING_ADDRESS_TABLE,
                new String[]{COLUMN_ADDRESS_ID, COLUMN_CUSTOMER_NAME, COLUMN_SHIPPING_LINE_1,COLUMN_SHIPPING_LINE_2,COLUMN_CONTACT_NUMBER},
                COLUMN_ID+"=?",
                new String[]{String.valueOf(orderID)},
                null,null,null);

        // The projection order fixes the indices read below: 0 is ID, 3 is ORDER_TYPE, 7 is
        // ORDER_CHARGES and 8 is ORDERED_ITEMS.
        Cursor summaryCursor =  db.query(SUMMARY_TABLE,
                new String[]{COLUMN_ID, COLUMN_PAY_MODE,COLUMN_TRANSACTION,COLUMN_ORDER_TYPE,
                        COLUMN_ORDER_TIME, COLUMN_ORDER_OTP, COLUMN_ORDER_STATUS,COLUMN_ORDER_CHARGES,COLUMN_ORDERED_ITEMS},
                COLUMN_ID + "=?",
                new String[]{String.valueOf(orderID)},
                null, null, null);


        if (summaryCursor != null && summaryCursor.getCount()>0 && addressCursor!=null && addressCursor.getCount()>0) {
            // A new cursor sits before its first row, and moveToLast gives it a position the
            // getters can read from. ID is the primary key, so there is only one row to land on.
            summaryCursor.moveToLast();
            addressCursor.moveToLast();

            // The stored address row ID is not carried over; the ShippingDetails is built with 0
            // in that place.
            ShippingDetails shippingDetails = new ShippingDetails(0, addressCursor.getString(1),
                    addressCursor.getString(2), addressCursor.getString(3),
                    addressCursor.getString(4));

            // Index 3 is ORDER_TYPE in the summary projection.
            switch(summaryCursor.getString(3)){
                case "food":
                    itemCursor = db.query(FOOD_ORDER_TABLE,
                            new String[]{COLUMN_PRODUCT_ID,COLUMN_QUANTITY,COLUMN_TOTAL_PRICE,COLUMN_ITEM_STATUS},
                            COLUMN_ORDER_ID + "=?", new String[]{String.valueOf(orderID)},
                            null, null, null);
                    if(itemCursor!=null && itemCursor.getCount()>0) {
                        // only the last rows of this order, as many as the summary records
                        int itemCount=summaryCursor.getInt(8);
                        // Example: the order has 5 food rows and the summary records 3 items. The
                        // cursor starts at position 5 - 3 = 2 and the loop reads positions 2, 3
                        // and 4. It stops when the counter reaches 0 or moveToNext finds no
                        // further row.
                        itemCursor.moveToPosition(itemCursor.getCount()-itemCount);
                        do {
                            OrderedItem orderedItem = new OrderedItem(itemCursor.getInt(0), itemCursor.getInt(1),
                                    itemCursor.getFloat(2), itemCursor.getString(3));
                            orderedItems.add(orderedItem);
                            itemCount--;
                        }while(itemCursor.moveToNext() && itemCount>0);
                    }
                    break;
                case "ecommerceReq":
                    itemCursor = db.query(ECOMMERCE_ORDER_TABLE,
                            new String[]{COLUMN_TOTAL_PRICE, COLUMN_PARCEL_NAME,COLUMN_REG_NO,COLUMN_ECOMMERCE_NAME,COLUMN_LOGISTIC_NAME,
                                    COLUMN_PARCEL_PAY_MODE,COLUMN_UPLOADED_FILE,COLUMN_COMMENTS},
                            COLUMN_ORDER_ID + "=?", new String[]{String.valueOf(orderID)},
                            null, null, null);
                    if(itemCursor!=null && itemCursor.getCount()>0) {
                        // A fresh cursor sits before the first row, so moveToNext both advances
                        // and visits row 0 first. Every matching row is taken.
                        while(itemCursor.moveToNext()) {
                            OrderedItem orderedItem =new OrderedItem(itemCursor.getFloat(0),itemCursor.getString(1),
                                    itemCursor.getString(2),itemCursor.getString(3),itemCursor.getString(4),
                                    itemCursor.getString(5), itemCursor.getString(6), itemCursor.getString(7));
                            orderedItems.add(orderedItem);
                        }
                    }
                    break;
                case "printing":
                    itemCursor = db.query(PRINT_ORDER_TABLE,
                            new String[]{COLUMN_COLOR_PAGES, COLUMN_BLACK_PAGES,COLUMN_SPIRAL_BIND,COLUMN_UPLOADED_FILE,COLUMN_COMMENTS},
                            COLUMN_ORDER_ID + "=?", new String[]{String.valueOf(orderID)},
                            null, null, null);
                    if(itemCursor!=null && itemCursor.getCount()>0) {
                        while(itemCursor.moveToNext()) {
                            // revertToBoolean turns the stored "1" or "0" back into the
                            // spiral-binding flag.
                            OrderedItem orderedItem =new OrderedItem(itemCursor.getString(0),
                                    itemCursor.getString(1), revertToBoolean(itemCursor.getString(2)),
                                    itemCursor.getString(3), itemCursor.getString(4));
                            orderedItems.add(orderedItem);
                        }
                    }
                    break;
            }

            // Summary columns are passed in projection order. ID comes first. Payment mode,
            // transaction ID, type, time, OTP and status follow as strings. Charges come last as a
            // float. The second argument is always null here.
            orderSummary = new OrderSummary(summaryCursor.getInt(0), null, shippingDetails, orderedItems,
                    summaryCursor.getString(1), summaryCursor.getString(2),summaryCursor.getString(3),
                    summaryCursor.getString(4), summaryCursor.getString(5), summaryCursor.getString(6), summaryCursor.getFloat(7));

        }
        // Cursors are closed here on the normal path. itemCursor is still null when the type
        // matched no case, hence its separate check.
        if (addressCursor!=null)addressCursor.close();
        if (itemCursor!=null)itemCursor.close();
        if (summaryCursor!=null)summaryCursor.close();
        db.close();
        return orderSummary;
    }

    /**
     * Works like getSummary, but the summary row must also have a stored time containing
     * timeStamp. Unlike getSummary, the food branch reads every row of the order rather than only
     * the last ORDERED_ITEMS of them. Cleanup sits in a finally block, so it also runs when a read
     * throws.
     */
    public OrderSummary getSummaryByDate(final int orderID, String timeStamp){
        SQLiteDatabase db =this.getReadableDatabase();
        ArrayList<OrderedItem> orderedItems = new ArrayList<>();
        OrderSummary orderSummary = null;
        Cursor addressCursor = null;
        Cursor itemCursor = null;
        Cursor summaryCursor = null;
        try{
        addressCursor = db.query(SHIPPING_ADDRESS_TABLE,
                new String[]{COLUMN_ADDRESS_ID, COLUMN_CUSTOMER_NAME, COLUMN_SHIPPING_LINE_1,COLUMN_SHIPPING_LINE_2,COLUMN_CONTACT_NUMBER},
                COLUMN_ID+"=?",
                new String[]{String.valueOf(orderID)},
                null,null,null);

        summaryCursor =  db.query(SUMMARY_TABLE,
                new String[]{COLUMN_ID, COLUMN_PAY_MODE,COLUMN_TRANSACTION,COLUMN_ORDER_TYPE,
                        COLUMN_ORDER_TIME, COLUMN_ORDER_OTP, COLUMN_ORDER_STATUS,COLUMN_ORDER_CHARGES,COLUMN_ORDERED_ITEMS},
                COLUMN_ID + "=? AND "+COLUMN_ORDER_TIME+" LIKE ?",
                new String[]{String.valueOf(orderID),"%"+timeStamp+"%"},
                null, null, null);


        if (summaryCursor != null && summaryCursor.getCount()>0 && addressCursor!=null && addressCursor.getCount()>0) {
            summaryCursor.moveToLast();
            addressCursor.moveToLast();

            ShippingDetails shippingDetails = new ShippingDetails(0, addressCursor.getString(1),
                    addressCursor.getString(2), addressCursor.getString(3),
                    addressCursor.getString(4));

            switch(summaryCursor.getString(3)){
                case "food":
                    itemCursor = db.query(FOOD_ORDER_TABLE,
                            new String[]{COLUMN_PRODUCT_ID,COLUMN_QUANTITY,COLUMN_TOTAL_PRICE,COLUMN_ITEM_STATUS},
                            COLUMN_ORDER_ID + "=?", new String[]{String.valueOf(orderID)},
                            null, null, null);
                    if(itemCursor!=null && itemCursor.getCount()>0) {
                        while(itemCursor.moveToNext()) {
                            OrderedItem orderedItem = new OrderedItem(itemCursor.getInt(0), itemCursor.getInt(1),
                                    itemCursor.getFloat(2), itemCursor.getString(3));
                            orderedItems.add(orderedItem);
                        }
                    }
                    break;
                case "ecommerceReq":
                    itemCursor = db.query(ECOMMERCE_ORDER_TABLE,
                            new String[]{COLUMN_TOTAL_PRICE, COLUMN_PARCEL_NAME,COLUMN_REG_NO,COLUMN_ECOMMERCE_NAME,COLUMN_LOGISTIC_NAME,
                                    COLUMN_PARCEL_PAY_MODE,COLUMN_UPLOADED_FILE,COLUMN_COMMENTS},
                            COLUMN_ORDER_ID + "=?", new String[]{String.valueOf(orderID)},
                            null, null, null);
                    if(itemCursor!=null && itemCursor.getCount()>0) {
                        while(itemCursor.moveToNext()) {
                            OrderedItem orderedItem =new OrderedItem(itemCursor.getFloat(0),itemCursor.getString(1),
                                    itemCursor.getString(2),itemCursor.getString(3),itemCursor.getString(4),
                                    itemCursor.getString(5), itemCursor.getString(6), itemCursor.getString(7));
                            orderedItems.add(orderedItem);
                        }
                    }
                    break;
                case "printing":
                    itemCursor = db.query(PRINT_ORDER_TABLE,
                            new String[]{COLUMN_COLOR_PAGES, COLUMN_BLACK_PAGES,COLUMN_SPIRAL_BIND,COLUMN_UPLOADED_FILE,COLUMN_COMMENTS},
                            COLUMN_ORDER_ID + "=?", new String[]{String.valueOf(orderID)},
                            null, null, null);
                    if(itemCursor!=null && itemCursor.getCount()>0) {
                        while(itemCursor.moveToNext()) {
                            OrderedItem orderedItem =new OrderedItem(itemCursor.getString(0),
                                    itemCursor.getString(1), revertToBoolean(itemCursor.getString(2)),
                                    itemCursor.getString(3), itemCursor.getString(4));
                            orderedItems.add(orderedItem);
                        }
                    }
                    break;
            }

            orderSummary = new OrderSummary(summaryCursor.getInt(0), null, shippingDetails, orderedItems,
                    summaryCursor.getString(1), summaryCursor.getString(2),summaryCursor.getString(3),
                    summaryCursor.getString(4), summaryCursor.getString(5), summaryCursor.getString(6), summaryCursor.getFloat(7));

        }
        }
        finally {
            if (addressCursor != null) addressCursor.close();
            if (itemCursor != null) itemCursor.close();
            if (summaryCursor != null) summaryCursor.close();
            db.close();
        }

        return orderSummary;
    }

    /**
     * Returns every order whose stored time contains timeStamp, or an empty list when none match.
     * For each matching summary row, the address and the rows of that type's item table are
     * fetched with their own queries.
     */
    public ArrayList<OrderSummary> getSummariesByDate(String timeStamp){

        ArrayList<OrderSummary> orderSummaries = new ArrayList<>();

        SQLiteDatabase db =this.getReadableDatabase();
        Cursor summaryCursor = null;
        Cursor itemCursor = null;
        Cursor addressCursor = null;
        try {
            summaryCursor = db.rawQuery("select " + COLUMN_ID + "," + COLUMN_PAY_MODE + "," + COLUMN_TRANSACTION + ","
                    + COLUMN_ORDER_TYPE + "," + COLUMN_ORDER_TIME + "," + COLUMN_ORDER_OTP + "," + COLUMN_ORDER_STATUS + "," +
                    COLUMN_ORDER_CHARGES + "," + COLUMN_ORDERED_ITEMS + " from " + SUMMARY_TABLE +
                    " where " + COLUMN_ORDER_TIME + " LIKE ?", new String[]{"%" + timeStamp + "%"});

            if (summaryCursor != null && summaryCursor.getCount() > 0) {
                // Each iteration builds a fresh item list, so the returned orders never share
                // items.
                while (summaryCursor.moveToNext()) {
                    ArrayList<OrderedItem> orderedItems = new ArrayList<>();
                    int orderID = summaryCursor.getInt(0);
                    if (addressCursor != null) addressCursor.close();
                    if (itemCursor != null) itemCursor.close();
                    addressCursor = db.query(SHIPPING_ADDRESS_TABLE,
                            new String[]{COLUMN_ADDRESS_ID, COLUMN_CUSTOMER_NAME, COLUMN_SHIPPING_LINE_1, COLUMN_SHIPPING_LINE_2, COLUMN_CONTACT_NUMBER},
                            COLUMN_ID + "=?",
                            new String[]{String.valueOf(orderID)},
                            null, null, null);
                    addressCursor.moveToLast();
                    ShippingDetails shippingDetails = new ShippingDetails(0, addressCursor.getString(1),
                            addressCursor.getString(2), addressCursor.getString(3),
                            addressCursor.getString(4));

                    switch (summaryCursor.getString(3)) {
                        case "food":
                            itemCursor = db.query(FOOD_ORDER_TABLE,
                                    new String[]{COLUMN_PRODUCT_ID, COLUMN_QUANTITY, COLUMN_TOTAL_PRICE, COLUMN_ITEM_STATUS},
                                    COLUMN_ORDER_ID + "=?", new String[]{String.valueOf(orderID)},
                                    null, null, null);
                            if (itemCursor != null && itemCursor.getCount() > 0) {
                                // Same tail rule as getSummary. Example: with 4 food rows and a
                                // recorded count of 4, reading starts at position 0 and takes all
                                // four.
                                int itemCount = summaryCursor.getInt(8);
                                itemCursor.moveToPosition(itemCursor.getCount() - itemCount);
                                do {
                                    OrderedItem orderedItem = new OrderedItem(itemCursor.getInt(0), itemCursor.getInt(1),
                                            itemCursor.getFloat(2), itemCursor.getString(3));
                                    orderedItems.add(orderedItem);
                                    itemCount--;
                                } while (itemCursor.moveToNext() && itemCount > 0);
                            }
                            break;
                        case "ecommerceReq":
                            itemCursor = db.query(ECOMMERCE_ORDER_TABLE,
                                    new String[]{COLUMN_TOTAL_PRICE, COLUMN_PARCEL_NAME, COLUMN_REG_NO, COLUMN_ECOMMERCE_NAME, COLUMN_LOGISTIC_NAME,
                                            COLUMN_PARCEL_PAY_MODE, COLUMN_UPLOADED_FILE, COLUMN_COMMENTS},
                                    COLUMN_ORDER_ID + "=?", new String[]{String.valueOf(orderID)},
                                    null, null, null);
                            if (itemCursor != null && itemCursor.getCount() > 0) {
                                while (itemCursor.moveToNext()) {
                                    OrderedItem orderedItem = new OrderedItem(itemCursor.getFloat(0), itemCursor.getString(1),
                                            itemCursor.getString(2), itemCursor.getString(3), itemCursor.getString(4),
                                            itemCursor.getString(5), itemCursor.getString(6), itemCursor.getString(7));
                                    orderedItems.add(orderedItem);
                                }
                            }
                            break;
                        case "printing":
                            itemCursor = db.query(PRINT_ORDER_TABLE,
                                    new String[]{COLUMN_COLOR_PAGES, COLUMN_BLACK_PAGES, COLUMN_SPIRAL_BIND, COLUMN_UPLOADED_FILE, COLUMN_COMMENTS},
                                    COLUMN_ORDER_ID + "=?", new String[]{String.valueOf(orderID)},
                                    null, null, null);
                            if (itemCursor != null && itemCursor.getCount() > 0) {
                                while (itemCursor.moveToNext()) {
                                    OrderedItem orderedItem = new OrderedItem(itemCursor.getString(0),
                                            itemCursor.getString(1), revertToBoolean(itemCursor.getString(2)),
                                            itemCursor.getString(3), itemCursor.getString(4));
                                    orderedItems.add(orderedItem);
                                }
                            }
                            break;
                    }

                    // Built from the current summary row, so its fields belong to the order whose
                    // address and items were just read.
                    OrderSummary orderSummary = new OrderSummary(summaryCursor.getInt(0), null, shippingDetails, orderedItems,
                            summaryCursor.getString(1), summaryCursor.getString(2), summaryCursor.getString(3),
                            summaryCursor.getString(4), summaryCursor.getString(5), summaryCursor.getString(6), summaryCursor.getFloat(7));

                    orderSummaries.add(orderSummary);

                }
            }
        }finally {
            // The finally block runs even when a query or read throws, releasing the cursors last
            // assigned and the handle.
            if (addressCursor != null) addressCursor.close();
            if (itemCursor != null) itemCursor.close();
            if (summaryCursor != null) summaryCursor.close();
            db.close();
        }
        return orderSummaries;
    }

    /**
     * Counts orders by fetching every summary ID and taking the cursor's row count. An empty table
     * gives 0.
     */
    public long countSummaries(){
        long numberOfOrders;
        SQLiteDatabase db =this.getReadableDatabase();
        Cursor summaryCursor = null;
        try {
            summaryCursor = db.rawQuery(
                    "SELECT " + COLUMN_ID + " FROM " + SUMMARY_TABLE, null);
            numberOfOrders = summaryCursor.getCount();
        }finally {
            if (summaryCursor != null) summaryCursor.close();
        }
        return numberOfOrders;
    }


    /**
     * Adds a product only when doesProductExist finds no row with its ID, so calling it twice for
     * one product writes one row. The existence check closes its own handle before the writable
     * one is taken.
     */
    public void insertProduct(Product product){
        if(product!=null){
            if(!doesProductExist(product.getProductID())) {
                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues productDetails = new ContentValues();
                productDetails.put(COLUMN_PRODUCT_ID, product.getProductID());
                productDetails.put(COLUMN_PRODUCT_NAME, product.getProductName());
                productDetails.put(COLUMN_VENDOR_ID, product.getVendorID());
                db.insert(PRODUCTS_TABLE, null, productDetails);
                db.close();
            }
        }
    }

    /**
     * Returns the product with this ID, or null when none is stored. The table holds only the ID,
     * name and vendor ID, so the other constructor arguments are filled with 0, null or true.
     */
    public Product getProduct(final int productID){

        SQLiteDatabase db =this.getReadableDatabase();
        Product product = null;
        Cursor productCursor = null;
        try {
            productCursor = db.query(PRODUCTS_TABLE,
                    new String[]{COLUMN_PRODUCT_ID, COLUMN_PRODUCT_NAME, COLUMN_VENDOR_ID},
                    COLUMN_PRODUCT_ID + "=?",
                    new String[]{String.valueOf(productID)},
                    null, null, null);

        if (productCursor != null && productCursor.getCount() > 0) {
            productCursor.moveToLast();
            // Cursor indices follow the projection: 0 is the product ID, 1 the name, 2 the vendor
            // ID.
            product = new Product(productCursor.getInt(0), 0, productCursor.getInt(2), null,
                    productCursor.getString(1), 0, true, null);
        }
    } finally {
        if (productCursor != null) productCursor.close();
        db.close();
    }
        return product;

    }

    /**
     * Lists every stored product in the order the query returns them. An empty table gives an
     * empty list.
     */
    public ArrayList<Product> getProducts(){

        ArrayList<Product> products = new ArrayList<>();
        SQLiteDatabase db =this.getReadableDatabase();
        Cursor productCursor = null;
        try {
            productCursor = db.rawQuery("SELECT * FROM " + PRODUCTS_TABLE, null);
            while(productCursor.moveToNext()){
                // SELECT * returns columns in table order, so index 1 is the name and index 2 the
                // vendor ID.
                Product product = new Product(productCursor.getInt(0), 0, productCursor.getInt(2),
                        null, productCursor.getString(1), 0, true, null);
                products.add(product);
            }
        }finally {
            if (productCursor != null) productCursor.close();
            db.close();
        }

        return products;
    }

    /**
     * Returns a two-element list, the product's name then its vendor's name, found by joining
     * products and vendors on VENDOR_ID. The row is read without checking the count, so both the
     * product and its vendor row must exist.
     */
    public ArrayList<String> getProductDetails(final int productID){
        ArrayList<String> details = new ArrayList<>();
        SQLiteDatabase db =this.getReadableDatabase();
        Cursor productCursor = null;
        try {
            productCursor = db.rawQuery("select "+COLUMN_PRODUCT_NAME+", "+COLUMN_VENDOR_NAME+" from "+PRODUCTS_TABLE+" t1, "+VENDORS_TABLE+" t2"+
                    " where t1."+COLUMN_VENDOR_ID+" == t2."+COLUMN_VENDOR_ID+" AND "+
                    COLUMN_PRODUCT_ID+" == " +productID,null);
            productCursor.moveToLast();
            details.add(productCursor.getString(0));
            details.add(productCursor.getString(1));

        }finally {
            if (productCursor != null) productCursor.close();
            db.close();
        }
        return details;
    }

    /**
     * Returns the stored name for the ID, or the text "NA" when no product matches. Callers get a
     * value they can display rather than null, unless the stored name itself is null.
     */
    public String getProductNameByID(final int productID){

        String productName = null;
        SQLiteDatabase db =this.getReadableDatabase();
        Cursor productCursor = null;
        try {
            productCursor = db.query(PRODUCTS_TABLE,
                    new String[]{COLUMN_PRODUCT_NAME},
                    COLUMN_PRODUCT_ID + "=?",
                    new String[]{String.valueOf(productID)},
                    null, null, null);

        if(productCursor.getCount()>0){
            productCursor.moveToLast();
            productName=productCursor.getString(0);
        }else{
            productName="NA";
        }
    } finally {
        if (productCursor != null) productCursor.close();
        db.close();
    }
        return productName;
    }

    /**
     * Counts products by loading every row and reading the cursor's count. An empty table gives 0.
     */
    public long countProducts(){
        long items;
        SQLiteDatabase db =this.getReadableDatabase();
        Cursor productCursor = null;
        try {
            productCursor = db.rawQuery(
                    "SELECT * FROM " + PRODUCTS_TABLE, null);
            items = productCursor.getCount();
        }finally {
            if (productCursor != null) productCursor.close();
            db.close();
        }
        return items;
    }
    /**
     * True only when exactly one product row matches. The ID is compared with LIKE against the
     * bare number. Without wildcards this compares the text forms, so 12 matches 12 but not 112.
     */
    public boolean doesProductExist(int productID){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor productCursor=null;
        int count=0;
        try {
            productCursor = db.rawQuery("SELECT " + COLUMN_PRODUCT_ID + " FROM " + PRODUCTS_TABLE + " WHERE "+COLUMN_PRODUCT_ID+" LIKE " + productID, null);
            count = productCursor.getCount();
        }
        finally {
            if (productCursor != null) productCursor.close();
            db.close();
        }
        return (count==1);
    }

    /**
     * Writes the vendor without an existence check. SQLiteDatabase.insert reports a constraint
     * conflict by returning -1 rather than throwing, and that result is not used here.
     */
    public void insertVendor(Vendor vendor){
        if(vendor!=null){
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues vendorDetails = new ContentValues();
            vendorDetails.put(COLUMN_VENDOR_ID,vendor.getVendorID());
            vendorDetails.put(COLUMN_VENDOR_NAME,vendor.getVendorName());
            db.insert(VENDORS_TABLE,null,vendorDetails);
            db.close();
        }
    }

    /**
     * Lists every vendor, with index 0 the vendor ID and index 1 the name. Fields not kept in the
     * table are passed as 0, 0, null and true.
     */
    public ArrayList<Vendor> getVendors(){
        ArrayList<Vendor> vendors = new ArrayList<>();
        SQLiteDatabase db =this.getReadableDatabase();
        Cursor vendorCursor = null;
        try {
            vendorCursor = db.rawQuery("SELECT * FROM " + VENDORS_TABLE, null);
            while(vendorCursor.moveToNext()){
                Vendor vendor = new Vendor(vendorCursor.getInt(0), 0, 0, vendorCursor.getString(1), null, true);
                vendors.add(vendor);
            }
        }finally {
            if (vendorCursor != null) vendorCursor.close();
            db.close();
        }

        return vendors;
    }


    /**
     * Returns "NA" when the lookup finds no row; otherwise the text of the last matching row.
     */
    public String getVendorNameByID(final int vendorID){

        String vendorName = null;
        SQLiteDatabase db =this.getReadableDatabase();
        Cursor vendorCursor = null;
        try {
            vendorCursor = db.query(VENDORS_TABLE,
                    new String[]{COLUMN_VENDOR_NAME},
                    COLUMN_VENDOR_ID + "=?",
                    new String[]{String.valueOf(vendorID)},
                    null, null, null);

            if(vendorCursor.getCount()>0){
                vendorCursor.moveToLast();
                vendorName=vendorCursor.getString(0);
            }else{
                vendorName="NA";
            }
        } finally {
            if (vendorCursor != null) vendorCursor.close();
            db.close();
        }
        return vendorName;
    }



    /**
     * Counts vendor rows by loading them all. Gives 0 when the table is empty.
     */
    public long countVendors(){
        long vendors;
        SQLiteDatabase db =this.getReadableDatabase();
        Cursor vendorCursor = null;
        try {
            vendorCursor = db.rawQuery(
                    "SELECT * FROM " + VENDORS_TABLE, null);
            vendors = vendorCursor.getCount();
        }finally {
            if (vendorCursor != null) vendorCursor.close();
            db.close();
        }
        return vendors;
    }

    /**
     * Clears the product table only. Vendors and all order tables keep their rows, and a later
     * insertProduct can use any ID again.
     */
    public void deleteProducts(){
                SQLiteDatabase db = this.getWritableDatabase();
                db.delete(PRODUCTS_TABLE, null, null);
                db.close();
    }


    /**
     * Maps the stored spiral-binding text back to a boolean. "1" gives true; "0" and any other
     * integer give false. Integer.parseInt throws NumberFormatException for null or non-numeric
     * text, so the column must hold a number.
     */
    private boolean revertToBoolean(String value){
        switch(Integer.parseInt(value)){
            case 0: return false;
            case 1: return true;
            default: return false;
        }
    }


    /**
     * True only when exactly one summary row has this ID; insertSummary uses it to skip
     * duplicates. Like doesProductExist, it compares through LIKE with the bare number. The cursor
     * and the handle are both closed before the result is returned.
     */
    public boolean doesExist(int orderID){
        SQLiteDatabase database = this.getReadableDatabase();
        String sql = "select "+COLUMN_ID+" from "+SUMMARY_TABLE+" where "
                +COLUMN_ID+" Like "+orderID;
        Cursor cursor = database.rawQuery(sql,null);
        boolean isExist = cursor.getCount() == 1;
        cursor.close();
        database.close();
        return isExist;
    }


}
