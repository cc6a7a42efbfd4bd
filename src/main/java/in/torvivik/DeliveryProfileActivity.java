/*
 * Profile screen for a delivery account, backed by Firebase Authentication and Realtime Database.
 * onCreate wires buttons that open the order and payment history screens, sign out after
 * confirmation, change the password and edit the mobile number. It also loads the signed-in user's
 * name and phone number once from the Users node. Password changes go through updatePassword,
 * which reauthenticates with the current password before setting the new one. Both the home button
 * and back finish the screen with a reverse slide animation.
 */
package in.torvivik;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.dmoral.toasty.Toasty;

import in.torvivik.database.SQLDatabase;
import in.torvivik.models.User;

public class DeliveryProfileActivity extends AppCompatActivity {

    /**
     * Both handles are obtained in onCreate before any listener below can fire, and are read by
     * the profile load and by updatePassword.
     */
    private FirebaseAuth firebaseAuth;
    private DatabaseReference databaseReference;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delivery_profile);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        firebaseAuth = FirebaseAuth.getInstance();
        databaseReference = FirebaseDatabase.getInstance().getReference();

        findViewById(R.id.viewOrders).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(DeliveryProfileActivity.this, DeliveryOrderHistoryActivity.class);
                startActivity(myIntent);
                // Slides the new screen in from the right; onBackPressed and the home button use
                // the opposite animation pair when leaving.
                overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
            }
        });

        findViewById(R.id.viewPaymentHistory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(DeliveryProfileActivity.this, DeliveryPaymentHistoryActivity.class);
                startActivity(myIntent);
                overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
            }
        });

        findViewById(R.id.logOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sign-out needs confirmation; tapping outside or pressing the negative button
                // just closes the dialog and leaves the session intact.
                new MaterialDialog.Builder(DeliveryProfileActivity.this)
                        .title("Signing Out")
                        .content("See you soon!")
                        .titleColor(Color.BLACK)
                        .contentColor(Color.BLACK)
                        .canceledOnTouchOutside(true)
                        .positiveText("Bye!")
                        .negativeText("I Wanna Stay!")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Signs out of Firebase first, then removes the orders kept
                                // locally through SQLDatabase.deleteAllOrders, before the login
                                // screen is started.
                                FirebaseAuth.getInstance().signOut();
                                SQLDatabase sqlDatabase = new SQLDatabase(DeliveryProfileActivity.this);
                                sqlDatabase.deleteAllOrders();
                                Intent myIntent = new Intent(DeliveryProfileActivity.this, LoginActivity.class);
                                // NEW_TASK together with CLEAR_TASK removes every activity of the
                                // current task, so pressing back on the login screen cannot return
                                // to this signed-out profile.
                                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(myIntent);
                                finish();
                            }
                        }).show();
            }
        });

        findViewById(R.id.changePassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is built but not shown yet, so its custom view can be looked up and
                // wired before show is called at the end of this handler.
                final MaterialDialog alertDialog = new MaterialDialog.Builder(DeliveryProfileActivity.this)
                        .title("Enter Current Password")
                        .customView(R.layout.change_password_layout, false)
                        .build();
                View changePasswordView = alertDialog.getCustomView();
                // Padding values are in pixels, so the visible inset varies with screen density.
                changePasswordView.setPadding(70, 0, 70, 0);
                final EditText currentPassword = changePasswordView.findViewById(R.id.currentPassword);
                final EditText newPassword = changePasswordView.findViewById(R.id.newPassword);

                changePasswordView.findViewById(R.id.updatePassword).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String currentPass = currentPassword.getText().toString();
                        String newPass = newPassword.getText().toString();

                        // Both fields must be non-empty. The dialog is dismissed before
                        // updatePassword so that the progress dialog is the only one on screen. An
                        // empty field leaves this dialog open and shows an error toast.
                        if (!currentPass.isEmpty() && !newPass.isEmpty()) {
                            alertDialog.dismiss();
                            updatePassword(currentPass, newPass);
                        } else {
                            Toasty.error(DeliveryProfileActivity.this, "Please fill each field!").show();
                        }
                    }
                });
                alertDialog.show();
            }
        });

        final TextView userName = findViewById(R.id.userName);
        final TextView userMobile = findViewById(R.id.userMobile);

        // The single-value listener is registered from a background thread. Firebase Realtime
        // Database delivers its callbacks on the main thread, which is why onDataChange can set
        // text views directly.
        new Thread() {
            public void run() {
                // Reads the node Users/<uid> of the signed-in account once, without keeping a
                // listener attached.
                databaseReference.child("Users").child(FirebaseAuth.getInstance().getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The snapshot is mapped onto the User model twice, once for each field.
                        userName.setText(dataSnapshot.getValue(User.class).getUserName());
                        userMobile.setText(dataSnapshot.getValue(User.class).getPhoneNumber());
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Toasty.error(DeliveryProfileActivity.this, "Something went wrong :( Please try again!").show();
                    }
                });
            }
        }.start();

        findViewById(R.id.editProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The input dialog requests a number keyboard; what was typed reaches onInput only
                // after Update is pressed.
                new MaterialDialog.Builder(DeliveryProfileActivity.this)
                        .inputType(InputType.TYPE_CLASS_NUMBER)
                        .title("Enter Mobile Number")
                        .positiveText("Update")
                        .input("Enter Mobile Number", "", false, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                String mobile = input.toString().trim();
                                // The regex matches any string holding at least one non-digit, so
                                // its negation accepts only digit strings, which must also be at
                                // least ten long. "0123456789" passes, while "01234 56789" (with a
                                // space) or a nine-digit entry is rejected.
                                if (!mobile.matches(".*[^0-9].*") && mobile.length() >= 10) {
                                    // The in-memory User singleton is changed before
                                    // User.updateUserDatabase is called, and the success toast
                                    // appears before that call. The text view is set directly
                                    // rather than re-read from the database.
                                    User.getInstance().setPhoneNumber(mobile);
                                    Toasty.success(DeliveryProfileActivity.this, "Updated Successfully!").show();
                                    User.updateUserDatabase();
                                    userMobile.setText(mobile);
                                } else {
                                    Toasty.error(DeliveryProfileActivity.this, "Incorrect Phone Number!").show();
                                }
                            }
                        }).show();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
                return true;
        }
        // Any other menu item is reported as not handled.
        return false;
    }

    @Override
    public void onBackPressed() {
        // Finishing directly lets the reverse slide animation replace the default back transition.
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
    }

    /**
     * Runs two chained asynchronous steps: reauthenticate with the old password, then, only if
     * that succeeds, set the new one. Each completion path dismisses the progress dialog and shows
     * a toast.
     */
    private void updatePassword(String oldPass, final String newPass) {
        // Indeterminate progress dialog; cancelable(false) and canceledOnTouchOutside(false) keep
        // the user from dismissing it while the tasks run.
        final MaterialDialog progressDialog = new MaterialDialog.Builder(DeliveryProfileActivity.this)
                .progress(true, 360)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .content("Updating Password!\nPlease wait!")
                .build();
        progressDialog.show();

        // The user is captured once, so the inner callback updates the same account that was
        // reauthenticated.
        final FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

        AuthCredential authCredential = EmailAuthProvider.getCredential(firebaseUser.getEmail(), oldPass); // Current Logged in user email and password

        // Firebase requires recent sign-in before a password change, hence the reauthentication.
        // Any failure of this step is reported as an incorrect password.
        firebaseAuth.getCurrentUser().reauthenticate(authCredential).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    firebaseUser.updatePassword(newPass).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // A failed update keeps the old password, which the reauthentication
                            // has just confirmed.
                            if (!task.isSuccessful()) {
                                Toasty.error(DeliveryProfileActivity.this, "Something went wrong :( Please try again!").show();
                            } else {
                                Toasty.success(DeliveryProfileActivity.this, "Password Successfully Updated ☻!").show();
                            }

                            progressDialog.dismiss();
                        }
                    });
                } else {
                    Toasty.error(DeliveryProfileActivity.this, "Incorrect Password!").show();
                    progressDialog.dismiss();
                }
            }
        });

    }
}
