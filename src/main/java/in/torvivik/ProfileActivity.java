/*
 * Shows the signed-in account's profile. The name comes from the Firebase auth user, the photo is
 * loaded from the auth profile with Glide, and the order count, address count and phone come from
 * the User singleton. Buttons open the orders, addresses, notifications, feedback and location
 * screens. They also sign out, re-read the singleton from the Realtime Database, change the
 * password after reauthentication, and edit the phone number. refreshProfile copies singleton
 * state into the views on creation and after a sync, while onStart and onResume redraw the address
 * count each time the screen becomes visible.
 */
package in.torvivik;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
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
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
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
import com.mikhaellopez.circularimageview.CircularImageView;

import es.dmoral.toasty.Toasty;

import in.torvivik.models.User;

public class ProfileActivity extends AppCompatActivity {

    /**
     * These views are written by refreshProfile, the lifecycle methods and the phone-edit
     * callback.
     */
    private TextView userName, userMobile, ordersCount, addressCount;
    private FirebaseAuth firebaseAuth;
    private DatabaseReference databaseReference;
    private CircularImageView userProfileImage;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Assigned before refreshProfile runs, which reads the current user through this field.
        firebaseAuth = FirebaseAuth.getInstance();
        databaseReference = FirebaseDatabase.getInstance().getReference();

        this.setSupportActionBar(this.findViewById(R.id.toolbar));

        // Initialize all views
        userName = this.findViewById(R.id.userName);
        userMobile = this.findViewById(R.id.userMobile);
        ordersCount = this.findViewById(R.id.ordersCount);
        addressCount = this.findViewById(R.id.addressCount);
        userProfileImage = this.findViewById(R.id.userProfileImage);

        // Runs only after every view above has been found, since it writes into them.
        refreshProfile();   // Bring all data

        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayShowTitleEnabled(false);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Set Logging Out action
        this.findViewById(R.id.logOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MaterialDialog.Builder(ProfileActivity.this).title("Signing Out")
                        .content("See you soon!").titleColor(Color.BLACK).contentColor(Color.BLACK).canceledOnTouchOutside(true).
                        positiveText("Bye!").negativeText("I Wanna Stay!").onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // After signing out, login starts with NEW_TASK and CLEAR_TASK so the
                        // whole back stack is dropped and back cannot return to the profile.
                        FirebaseAuth.getInstance().signOut();
                        Intent intent = new Intent(ProfileActivity.this, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        ProfileActivity.this.finish();
                    }
                }).show();
            }
        });
        // To sync latest profile data
        this.findViewById(R.id.syncProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toasty.info(ProfileActivity.this, "Updating Profile!").show();
                // Reads the user's node once with a single-value listener, so later database
                // changes do not refresh this screen on their own.
                ProfileActivity.this.databaseReference.child("Users").child(User.getInstance().getUserID())
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // The listener is registered before prepareInstance so its
                                // completion is not missed. It refreshes the views and then
                                // removes itself, so later preparations elsewhere do not call back
                                // into this screen.
                                User.setOnPreparationCompleteListener(new User.onInstancePrepareComplete() {
                                    @Override
                                    public void onComplete() {
                                        refreshProfile();
                                        Toasty.success(ProfileActivity.this, "Profile Updated!").show();
                                        User.removePreparationCompleteListener();
                                    }
                                });
                                User.prepareInstance(dataSnapshot);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Toasty.error(ProfileActivity.this, "Something went wrong :( Please try again!").show();
                            }
                        });
            }
        });
        // Open notifications
        this.findViewById(R.id.notification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfileActivity.this.startActivity(new Intent(ProfileActivity.this, NotificationActivity.class));
            }
        });
        // Redirecting to order activity
        this.findViewById(R.id.viewOrders).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this, MyOrdersActivity.class);
                // backWay false tells MyOrdersActivity that the user came from the profile.
                intent.putExtra("backWay", false);  // Coming from profile
                startActivity(intent);
            }
        });
        // Redirecting to address activity
        this.findViewById(R.id.viewAddress).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ProfileActivity.this, ShippingAddressActivity.class));
            }
        });
        // Change Password functionality
        TextView changePassword = this.findViewById(R.id.changePassword);
        // Only the first provider in the list is checked; a provider id containing "google" or
        // "facebook" hides the option, since such accounts have no password to change.
        String provider = FirebaseAuth.getInstance().getCurrentUser().getProviders().get(0);
        if (provider.contains("google") || provider.contains("facebook")) {
            // Google and Facebook user don't have password
            changePassword.setVisibility(View.GONE);
        }
        changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is built rather than shown so its custom view can be padded and wired
                // before display.
                final MaterialDialog changePasswordDialog = new MaterialDialog.Builder(ProfileActivity.this)
                        .title("Enter Current Password")
                        .customView(R.layout.change_password_layout, false)
                        .build();
                View changePasswordView = changePasswordDialog.getCustomView();
                // Padding is in raw pixels, not density-independent units.
                changePasswordView.setPadding(70, 0, 70, 0);
                final EditText newPassword = changePasswordView.findViewById(R.id.newPassword);
                final EditText currentPassword = changePasswordView.findViewById(R.id.currentPassword);
                changePasswordView.findViewById(R.id.updatePassword).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String currentPass = currentPassword.getText().toString();
                        String newPass = newPassword.getText().toString();
                        // Only emptiness is checked here. The dialog is closed before the
                        // asynchronous update starts, and updatePassword shows its own progress
                        // dialog.
                        if (!currentPass.isEmpty() && !newPass.isEmpty()) {
                            changePasswordDialog.dismiss();
                            updatePassword(currentPass, newPass);
                        } else {
                            Toasty.error(ProfileActivity.this, "Please fill each field!").show();
                        }
                    }
                });
                changePasswordDialog.show();
            }
        });
        // Button to edit profile
        this.findViewById(R.id.editProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MaterialDialog.Builder(ProfileActivity.this).
                        inputType(InputType.TYPE_CLASS_NUMBER).
                        title("Enter Mobile Number").
                        positiveText("Update").input("Enter Mobile Number", "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        String mobile = input.toString().trim();
                        // The regex matches any string containing a non-digit, so its negation
                        // accepts digits only; with the length rule, "9876543210" passes while
                        // "98765-43210" and "12345" fail. Pasted text reaches this check
                        // regardless of the numeric keyboard.
                        if (!mobile.matches(".*[^0-9].*") && mobile.length() >= 10) {
                            // The singleton is updated first, then persisted with
                            // updateUserDatabase, then the new number is shown.
                            User.getInstance().setPhoneNumber(mobile);
                            Toasty.success(ProfileActivity.this, "Updated Successfully!").show();
                            User.updateUserDatabase();
                            userMobile.setText(mobile);
                        } else {
                            Toasty.error(ProfileActivity.this, "Incorrect Phone Number!").show();
                        }
                    }
                }).show();
            }
        });
        // Send feedback by user
        this.findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfileActivity.this.startActivity(new Intent(ProfileActivity.this, FeedbackActivity.class));
            }
        });
        // Change location only for accounts of type "user"
        TextView changeLocation = this.findViewById(R.id.changeLocation);
        // Only accounts whose type is exactly "user" get the location action; other accounts have
        // it hidden.
        if (User.getInstance().getUserType().equals("user")) {
            changeLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(ProfileActivity.this, SelectLocationActivity.class));
                }
            });
        } else {
            changeLocation.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        this.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void onStart() {
        super.onStart();
        // The photo comes from the auth profile, not the database; when it is null, the image view
        // keeps its layout default.
        Uri photoUrl = firebaseAuth.getCurrentUser().getPhotoUrl();
        // Show the profile picture if the account has one
        if (photoUrl != null) {
            // asBitmap with a SimpleTarget hands the decoded bitmap straight to the circular view
            // instead of binding Glide to the view.
            Glide.with(this).load(photoUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    userProfileImage.setImageBitmap(resource);
                }
            });
        }
        final User user = User.getInstance();
        // Initialize shipping details count
        if (user.getShippingDetails() != null && user.getShippingDetails().size() >= 0) {
            addressCount.setText(user.getShippingDetails().size() + " Addresses");
        }
    }


    @SuppressLint("SetTextI18n")
    @Override
    protected void onResume() {
        // Repeating the count here shows the current number each time the screen returns to the
        // foreground.
        super.onResume();
        final User user = User.getInstance();
        if (user.getShippingDetails() != null && user.getShippingDetails().size() >= 0) {
            addressCount.setText(user.getShippingDetails().size() + " Addresses");
        }
    }

    @SuppressLint("SetTextI18n")
    private void refreshProfile() {
        final User user = User.getInstance();
        // Initialize user name
        if (firebaseAuth.getCurrentUser() != null) {
            String name = firebaseAuth.getCurrentUser().getDisplayName();
            // A missing or blank display name shows a prompt text instead.
            userName.setText((name == null || name.trim().isEmpty()) ? "Enter full name" : name);
        }
        // Update orders count
        if (user.getOrders() != null && user.getOrders().size() >= 0) {
            ordersCount.setText(user.getOrders().size() + " Orders");
        }
        // Initialize shipping details count
        if (user.getShippingDetails() != null && user.getShippingDetails().size() >= 0) {
            addressCount.setText(user.getShippingDetails().size() + " Addresses");
        }
        // Initialize user contact number
        if (user.getPhoneNumber() != null) {
            userMobile.setText(user.getPhoneNumber());
        }
    }

    private void updatePassword(String oldPass, final String newPass) {
        // Indeterminate progress that cannot be cancelled, so it stays until one of the completion
        // branches below dismisses it.
        final MaterialDialog progressDialog = new MaterialDialog.Builder(ProfileActivity.this).progress(true, 360).
                cancelable(false).canceledOnTouchOutside(false).content("Updating Password!\nPlease wait!").build();
        progressDialog.show();
        final FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
        // Firebase requires a recent sign-in before updatePassword, so the typed old password is
        // first checked by reauthenticating with an email credential.
        AuthCredential credential = EmailAuthProvider.getCredential(firebaseUser.getEmail(), oldPass);
        firebaseAuth.getCurrentUser().reauthenticate(credential)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // The password change is chained so it runs only after
                            // reauthentication succeeds.
                            firebaseUser.updatePassword(newPass).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (!task.isSuccessful()) {
                                        Toasty.error(ProfileActivity.this, "Something went wrong :( Please try again!").show();
                                    } else {
                                        Toasty.success(ProfileActivity.this, "Password Successfully Updated \u263b!").show();
                                    }
                                    // Dismissed after both the success and the failure toast.
                                    progressDialog.dismiss();
                                }
                            });
                        } else {
                            // Every reauthentication failure, whatever its cause, is reported as
                            // an incorrect password.
                            Toasty.error(ProfileActivity.this, "Incorrect Password!").show();
                            progressDialog.dismiss();   // Dismiss progress dialog
                        }
                    }
                });
    }
}
