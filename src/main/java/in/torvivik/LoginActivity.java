/*
 * Signs a user in, or creates an account, with email and password through Firebase Authentication,
 * then opens a home screen chosen by the account's userType. Both buttons run the same field
 * check, show the shared progress dialog and start an auth task whose result goes to
 * authCompleteListener. On success that listener calls openUserHome, which reads the record at
 * Users/<uid> once and picks VendorActivity, DeliveryActivity or HomeActivity. If a user is
 * already signed in when the screen is created, onCreate goes straight to openUserHome.
 */
package in.torvivik;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.dmoral.toasty.Toasty;

import in.torvivik.models.User;

/**
 * Launcher page of the app: signs the user in (or creates an account) with email and password
 * and opens the home page that belongs to the account type
 */
public class LoginActivity extends AppCompatActivity {

    private FirebaseAuth firebaseAuth;
    private EditText emailInput, passwordInput;
    /**
     * One dialog is built in onCreate and shown before every auth or database wait; each path that
     * ends a wait dismisses it, either on failure or just before leaving for the home screen.
     */
    private MaterialDialog progressDialog;

    // Signing in and creating an account end the same way
    private OnCompleteListener<AuthResult> authCompleteListener = new OnCompleteListener<AuthResult>() {
        @Override
        public void onComplete(@NonNull Task<AuthResult> task) {
            // On success the dialog stays up while openUserHome reads the record; on failure it is
            // dismissed so the form is usable again, and Firebase's exception message is shown as
            // it is.
            if (task.isSuccessful()) {
                openUserHome();
            } else {
                progressDialog.dismiss();
                Toasty.error(LoginActivity.this, task.getException().getMessage()).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        firebaseAuth = FirebaseAuth.getInstance();

        emailInput = findViewById(R.id.emailInput);
        passwordInput = findViewById(R.id.passwordInput);

        progressDialog = new MaterialDialog.Builder(this).content("Please Wait!").progress(true, 100)
                .cancelable(false).canceledOnTouchOutside(false).build();

        findViewById(R.id.signIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = emailInput.getText().toString().trim();
                // The password is not trimmed, unlike the email, so leading or trailing spaces
                // count as part of it.
                String password = passwordInput.getText().toString();
                // An empty field stops here, before the dialog is shown or any auth call is made.
                if (email.isEmpty() || password.isEmpty()) {
                    Toasty.error(LoginActivity.this, "Please fill each field!").show();
                } else {
                    progressDialog.show();
                    firebaseAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(authCompleteListener);
                }
            }
        });

        findViewById(R.id.createAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = emailInput.getText().toString().trim();
                String password = passwordInput.getText().toString();
                if (email.isEmpty() || password.isEmpty()) {
                    Toasty.error(LoginActivity.this, "Please fill each field!").show();
                } else {
                    progressDialog.show();
                    // Creating an account with Firebase also signs the new user in, which is why
                    // the shared listener can go on to openUserHome and read getCurrentUser.
                    firebaseAuth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(authCompleteListener);
                }
            }
        });

        // Already signed in, go straight on
        if (firebaseAuth.getCurrentUser() != null) {
            // The buttons above are already wired, so the form is usable if loading the record
            // fails.
            progressDialog.show();
            openUserHome();
        }
    }

    // Loads the user's record and opens the home page of his account type
    private void openUserHome() {
        // User.destroyInstance runs before the read, and User.prepareInstance runs with the
        // snapshot before getInstance is asked for the user type.
        User.destroyInstance();
        // A single-value listener reads the record once; later changes to it do not run this code
        // again.
        FirebaseDatabase.getInstance().getReference().child("Users").child(firebaseAuth.getCurrentUser().getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        User.prepareInstance(dataSnapshot);
                        String userType = User.getInstance().getUserType();
                        Intent intent;
                        // Comparing from the literal side means a null or missing userType falls
                        // to the last branch and opens HomeActivity instead of throwing.
                        if ("vendor".equals(userType)) {
                            intent = new Intent(LoginActivity.this, VendorActivity.class);
                        } else if ("delivery".equals(userType)) {
                            intent = new Intent(LoginActivity.this, DeliveryActivity.class);
                        } else {
                            intent = new Intent(LoginActivity.this, HomeActivity.class);
                        }
                        progressDialog.dismiss();
                        startActivity(intent);
                        overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                        // finish takes the login screen off the back stack, so pressing back on
                        // the home screen does not return here.
                        finish();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A cancelled read leaves the user on this screen with the dialog closed
                        // and an error toast.
                        progressDialog.dismiss();
                        Toasty.error(LoginActivity.this, "Something went wrong! Please try again!").show();
                    }
                });
    }
}
