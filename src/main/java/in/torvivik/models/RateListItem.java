/*
 * One rate entry pairing an order charge with a minimum amount, both read-only.
 */
package in.torvivik.models;

public class RateListItem {
    private float orderCharges;
    private double minAmount;

    public float getOrderCharges() {
        return orderCharges;
    }

    public double getMinAmount() {
        return minAmount;
    }
}
