/*
 * Pairs a rate list ID with its list of RateListItem entries, exposed read-only through getters.
 */
package in.torvivik.models;

import java.util.ArrayList;

public class RateList {
    private int rateListID;
    private ArrayList<RateListItem> rateListItems;

    public int getRateListID() {
        return rateListID;
    }

    public ArrayList<RateListItem> getRateListItems() {
        return rateListItems;
    }

}
