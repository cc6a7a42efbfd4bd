// Stand-in for Firebase Realtime Database: a location in the in-memory tree ("a/b" paths allowed in
// child()). Writes apply at once and return an already completed Task.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(List<String> path) {
        super(path, null, null);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(Store.split(pathString));
        return new DatabaseReference(childPath);
    }

    /** A child under a new unique key; keys made later sort after keys made earlier. */
    public DatabaseReference push() {
        return child(Store.newPushKey());
    }

    public String getKey() {
        return key();
    }

    /** Stores the value or object (null deletes); see Mapper for how objects are written. */
    public Task<Void> setValue(Object value) {
        Store.write(path, Mapper.toTree(value));
        return Tasks.forResult(null);
    }

    public void runTransaction(Transaction.Handler handler) {
        Store.runTransaction(this, handler);
    }
}
