// Stand-in for Firebase Realtime Database: one JSON-like tree kept in memory. At the first
// getInstance() it is loaded from the JSON file named by the system property `torvivik.data`
// (an empty tree when the property is unset).
package com.google.firebase.database;

import java.util.ArrayList;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        Store.ensureLoaded();
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<String>());
    }

    /**
     * Stand-in only (for the start and the tests): replaces the whole tree with the content of the
     * JSON file at {@code jsonFile}, or with an empty tree when it is null, and drops every
     * listener registered so far.
     */
    public static void load(String jsonFile) {
        Store.load(jsonFile);
    }

    /**
     * Stand-in only (for the orders server and the tests): the data at {@code path} ("a/b/c"),
     * read at once on the calling thread.
     */
    public static DataSnapshot snapshot(String path) {
        Store.ensureLoaded();
        return Store.read(Store.split(path));
    }
}
