// Stand-in for Firebase Realtime Database: what runTransaction takes (a Handler) and what the
// handler's doTransaction returns (success with the new data, or abort).
package com.google.firebase.database;

public class Transaction {

    public static Result success(MutableData mutableData) {
        return new Result(true, mutableData);
    }

    public static Result abort() {
        return new Result(false, null);
    }

    public interface Handler {

        Result doTransaction(MutableData mutableData);

        void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot);
    }

    public static class Result {
        final boolean success;
        final MutableData data;

        private Result(boolean success, MutableData data) {
            this.success = success;
            this.data = data;
        }
    }
}
