/*
 * Keeps the signed-in user's profile as one shared User and stores it in Firebase under
 * Users/<uid>. getInstance creates a default profile on first use. prepareInstance takes a
 * database snapshot: when no record exists it fills the default profile from the auth account and
 * saves it; otherwise it merges auth values into the stored record, makes that the shared instance
 * and saves it back. After either branch it calls the registered completion listener, so the
 * listener must be set before the snapshot is handled. destroyInstance clears the shared profile,
 * so the next getInstance builds a fresh default.
 */
package in.torvivik.models;

import android.text.format.DateFormat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class User implements Serializable {

    /**
     * Shared instance that getInstance returns and prepareInstance replaces; as a static field it
     * is never part of a serialized User.
     */
    private static transient User user;
    /**
     * Listener called at the end of prepareInstance; null means nobody is notified.
     */
    private static onInstancePrepareComplete prepareComplete;

    private String userID;
    private ArrayList<ShippingDetails> shippingDetails;
    private ArrayList<Integer> orders;
    private String userType;
    private Integer locationID;
    private Integer subLocation;
    private String emailID;
    private String userName;
    private String phoneNumber;
    private String createdOn;
    private String instanceToken;

    /**
     * No-argument constructor that dataSnapshot.getValue(User.class) uses to build a stored
     * profile before filling its fields.
     */
    public User() {

    }

    /**
     * Used only by getInstance. Location and sub-location start at -1 rather than null.
     */
    private User(String userID, String phoneNumber, String userType, ArrayList<ShippingDetails> shippingDetails,
                 ArrayList<Integer> orders, String createdOn) {
        this.userID = userID;
        this.userType = userType;
        this.shippingDetails = shippingDetails;
        this.orders = orders;
        this.phoneNumber = phoneNumber;
        this.locationID = -1;
        this.subLocation = -1;
        this.createdOn = createdOn;
    }

    public String getUserID() {
        return userID;
    }

    public ArrayList<ShippingDetails> getShippingDetails() {
        return shippingDetails;
    }

    public ArrayList<Integer> getOrders() {
        return orders;
    }

    public String getEmailID() {
        return emailID;
    }

    public String getUserName() {

        return userName;
    }

    public Integer getLocationID() {

        return locationID;
    }

    public void setLocationID(int locationID) {

        this.locationID = locationID;
    }

    /**
     * Creates the list when it is missing and ignores IDs already present, so adding order 7 twice
     * leaves a single 7.
     */
    public void addOrder(int orderID) {
        if (orders == null)
            orders = new ArrayList<>();

        if (!orders.contains(orderID))
            orders.add(orderID);
    }

    /**
     * Unlike addOrder, this does not check for duplicates; the same address can be added more than
     * once.
     */
    public void addShippingDetails(ShippingDetails ship) {
        if (shippingDetails == null)
            shippingDetails = new ArrayList<>();

        shippingDetails.add(ship);
    }

    /**
     * Linear search that returns the first entry whose shipping ID matches, or null when none
     * does.
     */
    public ShippingDetails getShippingDetail(int shippingID) {

        for (ShippingDetails details : shippingDetails) {
            if (details.getShippingID() == shippingID)
                return details;
        }

        return null;
    }

    public void setEmailID(String emailID) {

        this.emailID = emailID;
    }

    public void setUserName(String userName) {

        this.userName = userName;
    }

    public Integer getSubLocation() {
        return subLocation;
    }

    public String getUserType() {
        return userType;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setShippingDetails(ArrayList<ShippingDetails> shippingDetails) {
        this.shippingDetails = shippingDetails;
    }

    public void setOrders(ArrayList<Integer> orders) {
        this.orders = orders;
    }

    /**
     * Builds the default profile with the current auth UID, no phone number, type "user", empty
     * lists and a creation stamp in the form "<Month> <day>, <year> / HH:mm" using a 24-hour
     * clock.
     */
    public static User getInstance() {
        if (user == null) {
            Date date = new Date();
            date.setTime(System.currentTimeMillis());
            String createdOn = getDate() + " / " + DateFormat.format("HH:mm", date);
            user = new User(FirebaseAuth.getInstance().getUid()
                    , null
                    , "user", new ArrayList<ShippingDetails>()
                    , new ArrayList<Integer>(), createdOn);
        }

        return user;
    }


    /**
     * Removes every entry whose shipping ID matches the given one. It goes through the iterator so
     * that removing during the loop does not throw ConcurrentModificationException.
     */
    public void removeShippingAddress(ShippingDetails details) {
        if (!shippingDetails.isEmpty()) {
            for (Iterator<ShippingDetails> iterator = shippingDetails.iterator(); iterator.hasNext(); ) {
                ShippingDetails shipDetails = iterator.next();
                if (shipDetails.getShippingID() == details.getShippingID())
                    iterator.remove();
            }
        }
    }

    public void setSubLocation(int subLocation) {
        this.subLocation = subLocation;
    }

    public void setUserID(String userID) {

        this.userID = userID;
    }

    public String getPhoneNumber() {

        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {

        this.phoneNumber = phoneNumber;
    }

    public void setUserType(String type) {
        userType = type;
    }

    /**
     * Writes on a background thread and does nothing when no user is signed in. The value written
     * is whatever getInstance returns when the thread runs, which is a new default profile if the
     * instance was destroyed in the meantime.
     */
    public static void updateUserDatabase() {

        new Thread() {
            @Override
            public void run() {
                if (FirebaseAuth.getInstance().getCurrentUser() != null &&
                        FirebaseAuth.getInstance().getCurrentUser().getUid() != null) {
                    FirebaseDatabase.getInstance().getReference().child("Users")
                            .child(FirebaseAuth.getInstance().getCurrentUser().getUid()).setValue(User.getInstance());
                }
            }
        }.start();

    }

    public static void prepareInstance(DataSnapshot dataSnapshot) {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // No stored record: the default profile takes its email and display name from the auth
        // account, but only when they are non-empty.
        if (!dataSnapshot.exists()) {
            if (firebaseUser.getEmail() != null && !firebaseUser.getEmail().isEmpty())
                getInstance().setEmailID(firebaseUser.getEmail());

            if (firebaseUser.getDisplayName() != null && !firebaseUser.getDisplayName().isEmpty())
                getInstance().setUserName(firebaseUser.getDisplayName());

            getInstance().setInstanceToken(FirebaseInstanceId.getInstance().getToken());

            updateUserDatabase();
        } else {
            // A stored record exists: the auth email, UID and display name replace the stored
            // values only when they are non-empty, and the push token is always refreshed.
            User user = dataSnapshot.getValue(User.class);
            if (firebaseUser.getEmail() != null && !firebaseUser.getEmail().isEmpty())
                user.setEmailID(firebaseUser.getEmail());

            String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
            if (uid != null && !uid.isEmpty())
                user.setUserID(uid);

            if (firebaseUser.getDisplayName() != null && !firebaseUser.getDisplayName().isEmpty())
                user.setUserName(firebaseUser.getDisplayName());

            user.setInstanceToken(FirebaseInstanceId.getInstance().getToken());

            // Null entries are dropped and missing lists become empty, so later code can iterate
            // both lists and call addOrder without null checks.
            user.setOrders(user.getOrders() != null ? checkForNullValues(user.getOrders()) : new ArrayList<>());
            user.setShippingDetails(user.getShippingDetails() != null ? checkForNullValues(user.getShippingDetails()) : new ArrayList<>());

            // The trimmed auth phone number is used only when the stored number is null or empty;
            // a stored number is kept as it is.
            if (firebaseUser.getPhoneNumber() != null && !firebaseUser.getPhoneNumber().trim().isEmpty()
                    && (user.getPhoneNumber() == null || user.getPhoneNumber().isEmpty())) {
                user.setPhoneNumber(firebaseUser.getPhoneNumber().trim());
            } else {
                user.setPhoneNumber(user.getPhoneNumber());
            }

            // The merged record becomes the shared instance before saving, so updateUserDatabase
            // writes the merged profile and not the old one.
            setUser(user);
            updateUserDatabase();
        }

        // This runs right after the background write is started, so the listener can fire before
        // that write has finished.
        if (prepareComplete != null)
            prepareComplete.onComplete();
    }

    public static void setOnPreparationCompleteListener(onInstancePrepareComplete listener) {
        prepareComplete = listener;
    }

    public static void destroyInstance() {
        user = null;
    }

    public static void removePreparationCompleteListener() {
        prepareComplete = null;
    }

    public interface onInstancePrepareComplete {

        void onComplete();
    }

    /**
     * Returns a new list holding the non-null elements in their original order and leaves the
     * input unchanged. Because it uses raw types, it works for both the order list and the
     * shipping list.
     */
    private static ArrayList checkForNullValues(ArrayList arrayList) {
        ArrayList nonNullValues = new ArrayList();
        for (Object object : arrayList)
            if (object != null)
                nonNullValues.add(object);

        return nonNullValues;
    }

    /**
     * Calendar.MONTH counts from 0, so adding 1 maps it to cases 1 to 12; for example MONTH 0 with
     * day 5 gives "January 5, " followed by the year.
     */
    private static String getDate() {
        String month = "";
        Calendar calendar = Calendar.getInstance();
        switch (calendar.get(Calendar.MONTH) + 1) {
            case 1:
                month = "January";
                break;

            case 2:
                month = "February";
                break;

            case 3:
                month = "March";
                break;

            case 4:
                month = "April";
                break;

            case 5:
                month = "May";
                break;

            case 6:
                month = "June";
                break;

            case 7:
                month = "July";
                break;

            case 8:
                month = "August";
                break;

            case 9:
                month = "September";
                break;

            case 10:
                month = "October";
                break;

            case 11:
                month = "November";
                break;

            case 12:
                month = "December";
                break;
        }

        return month + " " + calendar.get(Calendar.DAY_OF_MONTH) + ", " + calendar.get(Calendar.YEAR);
    }

    /**
     * Replaces the shared instance; used only by prepareInstance.
     */
    private static void setUser(User u) {
        user = u;
    }

    public String getInstanceToken() {
        return instanceToken;
    }

    public void setInstanceToken(String instanceToken) {
        this.instanceToken = instanceToken;
    }
}
