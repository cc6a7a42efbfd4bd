/*
 * Shows the result of a registration payment from four string extras in the launching intent, and
 * sends the user back to HomeActivity from both Up and Back. onCreate fills three text views with
 * the registration number, contact and transaction id, then chooses the status view. Any status
 * other than "success" gets a failure image, a hidden note and a changed message. "success" starts
 * the animation of the image already set on the status view.
 */
package in.torvivik;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class RegistrationSummaryActivity extends AppCompatActivity {

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_summary);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            // The title is hidden and the Up arrow is shown, so tapping it arrives in
            // onOptionsItemSelected as android.R.id.home.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        String regNo = getIntent().getStringExtra("regNo");
        String contact = getIntent().getStringExtra("contact");
        String transactionID = getIntent().getStringExtra("transactionID");
        String status = getIntent().getStringExtra("status");

        TextView registrationNumber = findViewById(R.id.registrationNumber);
        TextView contactNo = findViewById(R.id.contactNo);
        TextView transactionNo = findViewById(R.id.transactionNo);
        registrationNumber.setText(regNo);
        contactNo.setText(contact);
        transactionNo.setText(transactionID);

        TextView message = findViewById(R.id.message);
        ImageView registrationStatus = findViewById(R.id.status);
        // The comparison is exact, so only the string "success" takes the animated branch.
        if (!status.equals("success")) {
            registrationStatus.setImageResource(R.drawable.failed);
            findViewById(R.id.note).setVisibility(View.GONE);
            message.setText("Payment Unsuccessful");
        } else {
            // This branch relies on the layout's drawable implementing Animatable; the cast fails
            // with ClassCastException otherwise.
            Animatable animatable = (Animatable) registrationStatus.getDrawable();
            animatable.start();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, HomeActivity.class);
                // With CLEAR_TOP, an existing HomeActivity in the task is reused and the screens
                // above it are removed, instead of a new home being stacked on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(intent);
                finish();

                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // Back does the same as Up, so the user cannot step back into the earlier screens.
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);
        finish();
    }
}
