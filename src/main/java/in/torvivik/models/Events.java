/*
 * Serializable, read-only description of an event: name, two location lines, dates, ticket cost,
 * per-user ticket limit, a registration switch and a description.
 */
package in.torvivik.models;

import java.io.Serializable;

public class Events implements Serializable {
    private int eventID;
    private String eventName;
    private String locationLine1;
    private String locationLine2;
    private int ticketsPerUser;
    private boolean allowRegistration;
    /**
     * Both dates are plain strings; no parsing or comparison happens in this class.
     */
    private String eventDate;
    private String registrationCloseDate;
    /**
     * Stored as a float, so fractional costs are kept at float precision.
     */
    private float ticketCost;
    private String description;

    public int getEventID() {
        return eventID;
    }

    public float getTicketCost() {
        return ticketCost;
    }

    public int getTicketsPerUser() {
        return ticketsPerUser;
    }

    public String getEventDate() {
        return eventDate;
    }

    public String getLocationLine1() {
        return locationLine1;
    }

    public String getLocationLine2() {
        return locationLine2;
    }

    public String getEventName() {
        return eventName;
    }

    public String getRegistrationCloseDate() {
        return registrationCloseDate;
    }

    public boolean isAllowRegistration() {
        return allowRegistration;
    }

    public String getDescription() {
        return description;
    }
}
