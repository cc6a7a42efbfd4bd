/*
 * Tree node for a location, holding nested sub-locations of the same type and a rate list ID.
 */
package in.torvivik.models;

import java.util.ArrayList;

public class Location {
    private int id;
    private String locationName;
    /**
     * Never assigned in this class, so it stays null unless filled from outside.
     */
    private ArrayList<Location> subLocations;
    private int rateListID;

    public int getId() {
        return id;
    }

    public String getLocationName() {
        return locationName;
    }

    public ArrayList<Location> getSubLocations(){
        return subLocations;
    }

    public int getRateListID() {
        return rateListID;
    }
}
