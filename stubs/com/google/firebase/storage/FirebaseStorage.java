// Stand-in for Firebase Storage's FirebaseStorage: the bucket is a local folder, named by the system
// property torvivik.storage (default: java.io.tmpdir/torvivik-storage), read at every use.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    static File folder() {
        return new File(System.getProperty("torvivik.storage",
                System.getProperty("java.io.tmpdir") + File.separator + "torvivik-storage"));
    }
}
