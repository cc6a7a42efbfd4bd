// Stand-in for Firebase Realtime Database: the listener the app passes to addValueEventListener and
// addListenerForSingleValueEvent. Callbacks arrive on the main looper.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
