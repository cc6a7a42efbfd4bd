/*
 * Shows a vendor's profile screen. It reads the signed-in user's name and phone number once from
 * the Realtime Database "Users" node, and wires buttons that open order and payment history, sign
 * out, change the password and edit the phone number. Signing out clears Firebase auth and the
 * local orders, then restarts at the login screen in a cleared task. A password change gathers the
 * current and new passwords in a dialog, then updatePassword reauthenticates before setting the
 * new password, nesting the second call in the first call's listener so it runs only after
 * reauthentication succeeds. Back and Up both finish with the same reverse slide animation.
 */
package in.torvivik;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

public class VendorProfileActivity extends AppCompatActivity{

    /**
     * Root of the Realtime Database; kept as a field so the background thread below can reach it.
     */
    private DatabaseReference databaseReference;
    /**
     * Used by updatePassword to get the current user and reauthenticate it.
     */
    private FirebaseAuth firebaseAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delivery_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Guard so the up-button setup cannot throw if no action bar is attached.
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
                startActivity(new Intent(VendorProfileActivity.this,VendorOrderHistoryActivity.class));
                // Called right after startActivity so the slide animation applies to this
                // transition rather than the default one.
                overridePendingTransition(R.anim.right_to_left,R.anim.left_to_right);
            }
        });

        findViewById(R.id.viewPaymentHistory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(VendorProfileActivity.this,VendorPaymentHistoryActivity.class));
                overridePendingTransition(R.anim.right_to_left,R.anim.left_to_right);
            }
        });

        findViewById(R.id.logOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(VendorProfileActivity.this)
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
                                // Sign out first, then clear the orders kept in the local
                                // SQLDatabase, so the next account to log in starts from an empty
                                // local store.
                                FirebaseAuth.getInstance().signOut();
                                SQLDatabase sqlDatabase = new SQLDatabase(VendorProfileActivity.this);
                                sqlDatabase.deleteAllOrders();
                                Intent intent = new Intent(VendorProfileActivity.this, LoginActivity.class);
                                // NEW_TASK with CLEAR_TASK removes every activity in the task, so
                                // Back from the login screen cannot return to this signed-out
                                // profile.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                                overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                            }
                        })
                        .show();
            }
        });

        findViewById(R.id.changePassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final MaterialDialog changePasswordDialog = new MaterialDialog.Builder(VendorProfileActivity.this)
                        .title("Enter Current Password")
                        .customView(R.layout.change_password_layout, false)
                        .build();

                // The custom view is the inflated change_password_layout, so the fields and button
                // are looked up in it, not in the activity layout.
                View changePasswordView = changePasswordDialog.getCustomView();

                // These padding values are raw pixels, not dp, so the inset varies with screen
                // density.
                changePasswordView.setPadding(70,0,70,0);

                final EditText currentPassword = changePasswordView.findViewById(R.id.currentPassword);
                final EditText newPassword = changePasswordView.findViewById(R.id.newPassword);

                changePasswordView.findViewById(R.id.updatePassword).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String currentPass = currentPassword.getText().toString();
                        String newPass = newPassword.getText().toString();

                        // Both fields must be non-empty; isEmpty does not trim, so whitespace-only
                        // input passes. On an error the dialog stays open so the user can correct
                        // it.
                        if(currentPass.isEmpty() || newPass.isEmpty()){
                            Toasty.error(VendorProfileActivity.this,"Please fill each field!").show();
                        }else{
                            // The input dialog is dismissed before the progress dialog that
                            // updatePassword shows.
                            changePasswordDialog.dismiss();
                            updatePassword(currentPass,newPass);
                        }
                    }
                });

                changePasswordDialog.show();
            }
        });

        final TextView userName = findViewById(R.id.userName);
        final TextView userMobile = findViewById(R.id.userMobile);

        // The thread only registers the listener; the read is asynchronous and Firebase delivers
        // onDataChange on the main thread, which is why setText there is allowed.
        Thread th = new Thread(){
            public void run(){
                // Requires a signed-in user, since getUid is used as the child key.
                databaseReference.child("Users").child(FirebaseAuth.getInstance().getUid())
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                // The snapshot is mapped to User once per field, and the node must
                                // exist for getValue to return an object.
                                userName.setText(dataSnapshot.getValue(User.class).getUserName());
                                userMobile.setText(dataSnapshot.getValue(User.class).getPhoneNumber());
                            }

                            // On a cancelled read the name and mobile views keep their layout
                            // text.
                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
            }
        };
        th.start();

        findViewById(R.id.editProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Numeric keyboard input; the false flag forbids empty input, so Update cannot
                // submit an empty string.
                new MaterialDialog.Builder(VendorProfileActivity.this)
                        .inputType(InputType.TYPE_CLASS_NUMBER)
                        .title("Enter Mobile Number")
                        .positiveText("Update")
                        .input("Enter Mobile Number", "", false, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                String mobile = input.toString().trim();

                                // Rejects any non-digit character and anything under 10 digits;
                                // there is no upper bound. Example: "98765 4321" is rejected for
                                // its space, while the 11-digit "98765432101" is accepted.
                                if(mobile.matches(".*[^0-9].*") || mobile.length() < 10){
                                    Toasty.error(VendorProfileActivity.this,"Incorrect Phone Number!").show();
                                }else{
                                    // The number is set on the shared User instance before
                                    // User.updateUserDatabase is called, so that call sees the new
                                    // value; the success toast is shown before that call.
                                    User.getInstance().setPhoneNumber(mobile);
                                    Toasty.success(VendorProfileActivity.this,"Updated Successfully!").show();
                                    User.updateUserDatabase();
                                    userMobile.setText(mobile);
                                }
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up button is handled; returning false for other items lets default menu
        // handling continue.
        switch (item.getItemId()){
            case android.R.id.home :
                finish();
                overridePendingTransition(R.anim.in_from_left,R.anim.out_from_right);
                return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // Overridden so that Back plays the same reverse animation as Up.
        finish();
        overridePendingTransition(R.anim.in_from_left,R.anim.out_from_right);
    }

    /**
     * Reauthenticates with the old password, then sets the new one, reporting each outcome with a
     * toast.
     */
    private void updatePassword(final String oldPass, final String newPass){

        // Indeterminate and non-cancelable so the user cannot dismiss it mid-request; every
        // completion path below dismisses it.
        final MaterialDialog progressDialog = new MaterialDialog.Builder(this)
                .progress(true,360)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .content("Updating Password!\nPlease wait!")
                .build();

        progressDialog.show();
        final FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

        // The credential pairs the account's email with the typed old password, so this path only
        // works for email/password accounts.
        AuthCredential credential = EmailAuthProvider
                .getCredential(firebaseUser.getEmail(), oldPass);

        firebaseAuth.getCurrentUser().reauthenticate(credential)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Runs only after reauthentication succeeds, because updating a
                            // password needs a recent sign-in.
                            firebaseUser.updatePassword(newPass).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        Toasty.success(VendorProfileActivity.this,"Password Successfully Updated \u263b!").show();
                                    } else {
                                        Toasty.error(VendorProfileActivity.this,"Something went wrong :( Please try again!").show();
                                    }
                                    // Dismissed after either result of the update.
                                    progressDialog.dismiss();
                                }
                            });
                        }

                        else {
                            // Any reauthentication failure takes this branch, not only a wrong
                            // password.
                            Toasty.error(VendorProfileActivity.this,"Incorrect Password!").show();
                            progressDialog.dismiss();
                        }
                    }
                });
    }
}
