/*
 * Shows the details of the single event stored at Events/0 and starts its booking. onStart
 * attaches a live listener that refreshes the event field and the detail views on every change,
 * and onStop removes it, so it runs only while the screen is visible. The book button queries the
 * current user's records under Bookings/Events/0. A successful payment there blocks a second
 * booking. Otherwise EventRegistrationActivity opens with the event and, when a record exists,
 * that record's details and key so it can be reused.
 */
package in.torvivik;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.dmoral.toasty.Toasty;

import in.torvivik.models.Events;
import in.torvivik.models.RegistrationData;

public class EventsActivity extends AppCompatActivity {

    /**
     * One non-cancellable spinner shared by the event load and the booking check; each of those
     * paths dismisses it in both its data and cancel callbacks.
     */
    private MaterialDialog loadingDialog;
    private DatabaseReference databaseReference;
    private String userID;
    /**
     * Held so onStop can detach the same listener that onStart attached.
     */
    private ValueEventListener eventListener;

    /**
     * Null until the first snapshot arrives, and while it is null the book button refuses to go
     * on.
     */
    private Events event;
    private TextView locationLine1, locationLine2, eventDate, eventPrice, registerBy, description;
    private LinearLayout descriptionContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events);

        loadingDialog = new MaterialDialog.Builder(this).content("Please wait!").progress(true, 360)
                .canceledOnTouchOutside(false).cancelable(false).build();

        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        databaseReference = FirebaseDatabase.getInstance().getReference();

        locationLine1 = findViewById(R.id.locationLine1);
        locationLine2 = findViewById(R.id.locationLine2);
        eventDate = findViewById(R.id.eventDate);
        eventPrice = findViewById(R.id.eventPrice);
        registerBy = findViewById(R.id.registerBy);
        description = findViewById(R.id.description);
        descriptionContainer  = findViewById(R.id.descriptionContainer);

        // Requires a signed-in user; this UID filters the booking query.
        userID = FirebaseAuth.getInstance().getCurrentUser().getUid();

        findViewById(R.id.bookBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (event == null) {
                    Toasty.error(EventsActivity.this, "Something unexpected happened!").show();
                    return;
                }
                loadingDialog.show();

                // A one-time read rather than a live listener, so each tap sees the bookings as
                // they stand at that moment.
                databaseReference.child("Bookings").child("Events").child("0")
                        .orderByChild("userID").equalTo(userID).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        boolean paymentCompleted = false;
                        String key = null;
                        RegistrationData data = null;
                        RegistrationData registration;

                        // Rechecks each record's userID and keeps the last matching record and its
                        // key; paymentCompleted turns true if any match is marked success, so
                        // records failed then success still block registration.
                        for (DataSnapshot bookingSnapshot : dataSnapshot.getChildren()) {
                            registration = bookingSnapshot.getValue(RegistrationData.class);

                            if (registration.getUserID().equals(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                                if (registration.getPaymentStatus().equals("success"))
                                    paymentCompleted = true;

                                data = registration;
                                key = bookingSnapshot.getKey();
                            }
                        }

                        // Any successful record blocks a new booking; the message quotes the
                        // event's tickets-per-user value.
                        if (paymentCompleted) {
                            loadingDialog.dismiss();
                            new MaterialDialog.Builder(EventsActivity.this).title("Already Registered!")
                                    .content("Only " + event.getTicketsPerUser() + " registration per user is allowed.")
                                    .positiveText("Okay!").show();
                        } else {
                            loadingDialog.dismiss();
                            Intent intent = new Intent(EventsActivity.this, EventRegistrationActivity.class);
                            intent.putExtra("event",event);

                            // Passing the earlier record's key lets the registration screen
                            // overwrite that node instead of pushing a new one, and its details
                            // prefill the form.
                            if (data != null) {
                                intent.putExtra("details", data);
                                intent.putExtra("key",key);
                            }

                            startActivity(intent);
                            overridePendingTransition(R.anim.right_to_left,R.anim.left_to_right);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        loadingDialog.dismiss();
                        Toasty.error(EventsActivity.this, "Something unexpected happened!").show();
                    }
                });
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        loadingDialog.show();
        // Fires once with the current data and again on every change to Events/0 while attached.
        eventListener = databaseReference.child("Events").child("0").addValueEventListener(new ValueEventListener() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getValue gives null when the node is missing; that case shows the error toast
                // and leaves the views as they were.
                event = dataSnapshot.getValue(Events.class);

                if (event != null) {
                    locationLine1.setText(event.getLocationLine1());
                    locationLine2.setText(event.getLocationLine2());
                    eventDate.setText(event.getEventDate());
                    // Prefixed with the Indian rupee sign.
                    eventPrice.setText("\u20B9 " + event.getTicketCost());
                    registerBy.setText(event.getRegistrationCloseDate());
                    // The description block is hidden when the description is null or empty.
                    if (event.getDescription() != null && !event.getDescription().isEmpty()) {
                        descriptionContainer.setVisibility(View.VISIBLE);
                        description.setText(event.getDescription());
                    } else {
                        descriptionContainer.setVisibility(View.GONE);
                    }
                } else {
                    Toasty.error(EventsActivity.this, "Something unexpected happened!").show();
                }

                loadingDialog.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                loadingDialog.dismiss();
                Toasty.error(EventsActivity.this, "Something unexpected happened!").show();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Must use the same path as onStart so the listener really detaches and stops updating a
        // stopped screen.
        databaseReference.child("Events").child("0").removeEventListener(eventListener);
    }

    /**
     * Finishes with the reverse slide animation, the same one the up button uses.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.in_from_left,R.anim.out_from_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.in_from_left,R.anim.out_from_right);
                return true;
            default:
                return false;
        }
    }
}
