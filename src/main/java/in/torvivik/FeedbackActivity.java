/*
 * Collects a feedback type and text and stores them as a new child of Feedback in the Firebase
 * Realtime Database. onCreate fills the type spinner from a fixed array and wires the submit
 * button. The click handler checks the text and builds a Feedback from a pushed key, the signed-in
 * user's uid, the chosen type, the text and a timestamp, then writes it. The screen closes only
 * after the write reports success; on failure it stays open with the typed text in place.
 */
package in.torvivik;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import es.dmoral.toasty.Toasty;

import in.torvivik.models.Feedback;

import java.util.Calendar;
import java.util.Date;

/**
 * Lets the user send a feedback of a chosen type
 */
public class FeedbackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // Configure the action bar
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Both views are final because the submit listener reads them later, at click time.
        final Spinner feedbackType = findViewById(R.id.feedbackType);
        final EditText feedbackText = findViewById(R.id.feedbackText);

        // The spinner shows these four labels in this order, and the selected label's text is what
        // gets stored, so renaming an entry changes the stored type value.
        String[] types = {"Suggestion", "Complaint", "Appreciation", "Other"};
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, types);
        feedbackType.setAdapter(typeAdapter);

        findViewById(R.id.submitFeedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming makes input of only spaces count as empty, so it is rejected; the
                // stored text is the trimmed version.
                String text = feedbackText.getText().toString().trim();
                if (text.isEmpty()) {
                    Toasty.error(FeedbackActivity.this, "Please write your feedback!").show();
                } else {
                    // push() makes a child with a generated key before anything is written, so
                    // that key can be stored inside the Feedback record and the record's id
                    // matches its database key.
                    DatabaseReference reference = FirebaseDatabase.getInstance().getReference().child("Feedback").push();
                    Date time = new Date();
                    time.setTime(System.currentTimeMillis());
                    // The timestamp reuses getDate's "Month day, year" form and adds a 24-hour
                    // time, so a submission at seven minutes past nine in the morning ends in " /
                    // 09:07".
                    String timeStamp = DeliveryOrderHistoryActivity.getDate(Calendar.getInstance()) + " / " + DateFormat.format("HH:mm", time);
                    Feedback feedback = new Feedback(reference.getKey(), FirebaseAuth.getInstance().getCurrentUser().getUid(),
                            feedbackType.getSelectedItem().toString(), text, timeStamp);
                    // setValue completes asynchronously, so the result toast and the closing of
                    // the screen happen in this listener, not right after the call.
                    reference.setValue(feedback).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                Toasty.success(FeedbackActivity.this, "Thanks for your feedback!").show();
                                finish();
                                overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
                            } else {
                                Toasty.error(FeedbackActivity.this, "Something went wrong!").show();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home navigation closes the screen with the same slide-out animation as back, and the
        // call still goes on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
    }
}
