// Stand-in for Firebase Realtime Database: a location in the in-memory tree, optionally narrowed by
// orderByChild(key).equalTo(value) to the children whose child `key` holds that value. Listeners
// are kept by Store and called on the main looper.
package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query {

    final List<String> path;
    private final String orderByChild;
    private final Object equalTo;

    Query(List<String> path, String orderByChild, Object equalTo) {
        this.path = path;
        this.orderByChild = orderByChild;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String key) {
        // A second orderByChild replaces the first and clears any equalTo, whereas Firebase throws
        // when orderBy is called twice on one query.
        return new Query(path, key, null);
    }

    public Query equalTo(String value) {
        return new Query(path, orderByChild, value);
    }

    public Query equalTo(double value) {
        return new Query(path, orderByChild, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Store.addListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Store.addListener(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        Store.removeListener(path, listener);
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** What this query sees in the given tree. */
    Object select(Object root) {
        Object value = Store.valueAt(root, path);
        if (orderByChild == null) {
            return value;
        }
        if (!(value instanceof Map)) {
            return null;
        }
        TreeMap<String, Object> matches = new TreeMap<>(Mapper.KEY_ORDER);
        for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
            Object field = Store.valueAt(child.getValue(), Store.split(orderByChild));
            if (matches(field)) {
                matches.put((String) child.getKey(), child.getValue());
            }
        }
        return matches.isEmpty() ? null : matches;
    }

    private boolean matches(Object field) {
        if (equalTo instanceof Double) {
            return field instanceof Number && ((Number) field).doubleValue() == (Double) equalTo;
        }
        return equalTo.equals(field);
    }
}
