// Stand-in for Firebase Realtime Database: the error type named by the app's callbacks. The in-memory
// database never fails, so no error is ever handed out (onCancelled is never called, and a
// transaction's onComplete receives null).
package com.google.firebase.database;

public class DatabaseError {
}
