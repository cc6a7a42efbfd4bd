/*
 * Holds one feedback entry: an ID, the user's ID, a type, the text and a timestamp, all strings.
 */
package in.torvivik.models;

public class Feedback {
    private String id;
    private String userID;
    private String type;
    private String feedback;
    private String timeStamp;
    /**
     * Leaves every field null. There are no setters, so within this class only the five-argument
     * constructor fills them.
     */
    public Feedback() {
    }
    public Feedback(String id, String userID, String type, String feedback, String timeStamp) {
        this.id = id;
        this.userID = userID;
        this.type = type;
        this.feedback = feedback;
        this.timeStamp = timeStamp;
    }
    public String getTimeStamp() {
        return timeStamp;
    }
    public String getUserID() {
        return userID;
    }
    public String getFeedback() {
        return feedback;
    }
    public String getId() {
        return id;
    }
    public String getType() {
        return type;
    }
}
