// Stand-in for Firebase Authentication's EmailAuthProvider: makes the credential of an email and
// password account.
package com.google.firebase.auth;

public class EmailAuthProvider {

    private EmailAuthProvider() {
    }

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(email, password);
    }
}
