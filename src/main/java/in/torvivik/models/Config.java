/*
 * Shared string constants: four topic names and two further keys, so every user of them spells
 * them identically.
 */
package in.torvivik.models;

public class Config {
    public static final String TOPIC_GLOBAL = "global";
    public static final String TOPIC_USER = "user";
    public static final String TOPIC_VENDOR = "vendor";
    public static final String TOPIC_DELIVERY = "delivery";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String PUSH_NOTIFICATION = "pushNotification";
}
