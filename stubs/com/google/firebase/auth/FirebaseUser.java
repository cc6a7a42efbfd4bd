// Stand-in for Firebase Authentication's FirebaseUser: an email and password account of the FirebaseAuth
// stand-in. Such accounts have no display name, phone number or photo, and "password" as their provider.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.List;

public class FirebaseUser {

    private final String uid;
    private final String email;
    private String password;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return null;
    }

    public String getPhoneNumber() {
        return null;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public List<String> getProviders() {
        return Collections.singletonList("password");
    }

    public synchronized Task<Void> reauthenticate(AuthCredential credential) {
        if (!email.equalsIgnoreCase(credential.email)) {
            return Tasks.forException(new Exception("The credential belongs to another account."));
        }
        // A wrong password fails with a plain Exception here, where Firebase fails with a
        // FirebaseAuthInvalidCredentialsException.
        if (!password.equals(credential.password)) {
            return Tasks.forException(new Exception("The password is incorrect."));
        }
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> updatePassword(String password) {
        // Any new password is accepted, unlike Firebase, which rejects a weak one with a
        // FirebaseAuthWeakPasswordException.
        this.password = password;
        return Tasks.forResult(null);
    }

    synchronized boolean hasPassword(String password) {
        return this.password.equals(password);
    }
}
