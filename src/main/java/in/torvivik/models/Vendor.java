/*
 * Describes a vendor and keeps one shared list of vendors for lookup by ID. setVendors refills
 * that list in place, so any list reference already returned by getVendors stays current. Each
 * vendor's checked flag records selection, and setAllUnchecked resets it on every vendor in the
 * list. A vendor with no user ID is reported as disabled whatever its stored flag says.
 */
package in.torvivik.models;

import java.util.ArrayList;
import java.util.Iterator;

public class Vendor {

    private static ArrayList<Vendor> vendors;

    private int vendorID;
    private int locationID;
    private int shopLocationID;
    private String vendorName, vendorUserID;
    private boolean checked;
    private boolean accountDisabled;

    public Vendor() {

    }

    /**
     * The checked flag always starts as false for vendors made with this constructor.
     */
    public Vendor(int vendorID, int locationID, int shopLocationID, String vendorName, String vendorUserID, boolean disable) {
        this.vendorID = vendorID;
        this.locationID = locationID;
        this.shopLocationID = shopLocationID;
        this.vendorName = vendorName;
        this.accountDisabled = disable;
        this.checked = false;
        this.vendorUserID = vendorUserID;
    }

    public String getVendorUserID() {
        return vendorUserID;
    }

    public int getVendorID() {
        return vendorID;
    }

    public int getLocationID() {
        return locationID;
    }

    public int getShopLocationID() {
        return shopLocationID;
    }

    public String getVendorName() {
        return vendorName;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isAccountDisabled() {
        // A missing user ID counts as disabled; for example, a vendor with a user ID and disable
        // set to false is enabled.
        return vendorUserID == null || accountDisabled;
    }

    public void setChecked(boolean check) {
        checked = check;
    }

    public static ArrayList<Vendor> getVendors() {
        return vendors;
    }

    /**
     * On the first call this creates the list; later calls clear and refill the same list object.
     */
    public static void setVendors(ArrayList<Vendor> vens) {
        if (getVendors() != null)
            getVendors().clear();
        else
            vendors = new ArrayList<>();

        vendors.addAll(vens);
    }

    /**
     * Returns null when the list was never set or when no vendor has that ID.
     */
    public static Vendor getVendor(int vendorID) {
        if (vendors != null) {
            for (Vendor ven : vendors) {
                if (ven.getVendorID() == vendorID)
                    return ven;
            }
        }

        return null;
    }

    public static void setAllUnchecked() {
        if (vendors != null && !vendors.isEmpty()) {
            for (Vendor vendor : vendors)
                vendor.setChecked(false);
        }
    }
}
