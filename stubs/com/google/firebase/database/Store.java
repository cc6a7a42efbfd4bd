// Stand-in for Firebase Realtime Database: holds the tree and the value listeners.
// The tree is made of TreeMap (children in Firebase key order), String, Long, Double and Boolean;
// lists are kept as maps keyed "0", "1", ...; empty maps are never kept (like Firebase, a node
// without children does not exist). A map is never changed once it is in the tree: a write copies
// the maps along its path, so snapshots stay as they were and unchanged parts compare equal at once.
// Every method is synchronized, as the app reads and writes from its own threads.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Keeps the whole database in static fields shared by every reference in the process, with no
 * server or disk behind it. Data lasts only until the process ends, unless load reads it from a
 * JSON file.
 */
final class Store {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static Object root;
    private static boolean loaded;
    private static final List<Registration> registrations = new ArrayList<>();

    private static long lastPushTime;
    private static int pushSequence;

    private Store() {
    }

    static synchronized void ensureLoaded() {
        if (!loaded) {
            load(System.getProperty("torvivik.data"));
        }
    }

    static synchronized void load(String jsonFile) {
        root = jsonFile == null ? null : Mapper.readFile(jsonFile);
        loaded = true;
        for (Registration registration : registrations) {
            registration.active = false;
        }
        registrations.clear();
    }

    static synchronized DataSnapshot read(List<String> path) {
        return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), valueAt(root, path));
    }

    /** Stores a tree value (null deletes), then tells every listener whose data changed. */
    static synchronized void write(List<String> path, Object value) {
        root = replace(root, path, 0, value);
        for (Registration registration : registrations) {
            Object now = registration.query.select(root);
            if (!Objects.equals(now, registration.last)) {
                registration.last = now;
                deliver(registration, now);
            }
        }
    }

    static synchronized void addListener(Query query, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(query, listener);
        registration.last = query.select(root);
        if (!once) {
            registrations.add(registration);
        }
        deliver(registration, registration.last);
    }

    static synchronized void removeListener(List<String> path, ValueEventListener listener) {
        for (Iterator<Registration> iterator = registrations.iterator(); iterator.hasNext(); ) {
            Registration registration = iterator.next();
            if (registration.listener == listener && registration.query.path.equals(path)) {
                registration.active = false;
                iterator.remove();
            }
        }
    }

    /**
     * Firebase may call doTransaction several times, first with locally cached data. This runs it
     * once on the current value and never retries, and onComplete always gets a null error.
     */
    static synchronized void runTransaction(DatabaseReference reference, final Transaction.Handler handler) {
        Transaction.Result result = handler.doTransaction(new MutableData(valueAt(root, reference.path)));
        if (result.success) {
            write(reference.path, result.data.value);
        }
        final boolean committed = result.success;
        final DataSnapshot snapshot = new DataSnapshot(reference.key(), valueAt(root, reference.path));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(null, committed, snapshot);
            }
        });
    }

    /** 20 characters: 8 for the time in milliseconds, 4 counting keys made in the same millisecond, 8 random. */
    static synchronized String newPushKey() {
        long now = System.currentTimeMillis();
        // Firebase fills the last 12 characters with random ones and bumps them for keys made in
        // the same millisecond. Here 4 of them count those keys instead, so keys made in one
        // millisecond still sort in the order they were made.
        pushSequence = now == lastPushTime ? pushSequence + 1 : 0;
        lastPushTime = now;
        StringBuilder key = new StringBuilder();
        appendBase64(key, now, 8);
        appendBase64(key, pushSequence, 4);
        for (int i = 0; i < 8; i++) {
            key.append(PUSH_CHARS.charAt(RANDOM.nextInt(64)));
        }
        return key.toString();
    }

    /**
     * Firebase rejects path keys that hold '.', '#', '$', '[' or ']'. This split keeps any
     * non-empty segment, so such paths are accepted here.
     */
    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts;
    }

    static Object valueAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object replace(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        TreeMap<String, Object> copy = new TreeMap<>(Mapper.KEY_ORDER);
        if (node instanceof Map) {
            copy.putAll((Map<String, Object>) node);
        }
        String key = path.get(index);
        Object child = replace(copy.get(key), path, index + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    private static void deliver(final Registration registration, Object value) {
        final DataSnapshot snapshot = new DataSnapshot(registration.query.key(), value);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (registration.active) {
                    registration.listener.onDataChange(snapshot);
                }
            }
        });
    }

    private static void appendBase64(StringBuilder key, long number, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (number % 64));
            number /= 64;
        }
        key.append(chars);
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        Object last;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }
}
