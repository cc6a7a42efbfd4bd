package in.torvivik;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

import in.torvivik.adapter.ShippingDetailsListAdapter;
import in.torvivik.models.User;

/**
 * Shows the saved shipping addresses of the user, where he can edit or remove them
 */
public class ShippingAddressActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipping_address);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // Configure the action bar
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        ListView addressList = findViewById(R.id.addressList);
        // The adapter works on the user's own list, so edits and removals change the user's record
        ShippingDetailsListAdapter shippingListAdapter = new ShippingDetailsListAdapter(this,
                User.getInstance().getShippingDetails(), true, true);
        addressList.setAdapter(shippingListAdapter);

        // Save the record whenever the list changes
        shippingListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                User.updateUserDatabase();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
