/*
 * Shows the products of one category that can be ordered from vendors at the user's location, with
 * a dialog to narrow the list to chosen vendors. onCreate reads the category, sets up the cart
 * button and two adapters over lists it owns, then either reads Vendors and Products from Firebase
 * into the static Vendor and Product stores or reuses what those stores already return.
 * loadProducts builds categoryProducts and vendors from those stores, and filterProducts copies
 * into shownProducts the subset allowed by the vendors' checked flags. The adapters are bound to
 * these list objects once, so both methods refill the lists in place and notify.
 */
package in.torvivik;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.andremion.counterfab.CounterFab;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import in.torvivik.adapter.ProductListAdapter;
import in.torvivik.adapter.VendorListAdapter;
import in.torvivik.models.Product;
import in.torvivik.models.User;
import in.torvivik.models.Vendor;

import java.util.ArrayList;

/**
 * Lists the available products of one category (intent extra "category": 1 food, 2 cakes,
 * 3 fruits and vegetables, 4 groceries) sold by the vendors of the user's location,
 * with a filter by vendor
 */
public class SelectVendorActivity extends AppCompatActivity {

    private int category;
    private CounterFab cartFab;
    private ProductListAdapter productListAdapter;
    private VendorListAdapter vendorListAdapter;

    // all products of the category and the ones the vendor filter lets through
    private ArrayList<Product> categoryProducts;
    private ArrayList<Product> shownProducts;
    // vendors selling products of the category
    private ArrayList<Vendor> vendors;

    private DatabaseReference databaseReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_vendor);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A missing extra gives 1, and getCategoryName titles any value other than 2, 3 or 4 as
        // "Food", while loadProducts compares the raw number, so a category of 7 is titled Food
        // but matches only products whose category ID is 7.
        category = getIntent().getIntExtra("category", 1);

        if (getSupportActionBar() != null) {
            // Configure the action bar
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView activityTitle = findViewById(R.id.activityTitle);
        activityTitle.setText(getCategoryName());

        databaseReference = FirebaseDatabase.getInstance().getReference();

        categoryProducts = new ArrayList<>();
        shownProducts = new ArrayList<>();
        vendors = new ArrayList<>();

        cartFab = findViewById(R.id.cartFab);
        cartFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SelectVendorActivity.this, MyCartActivity.class));
                overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
            }
        });

        ListView productList = findViewById(R.id.productList);
        // The cart button is passed to the product adapter, and onResume also sets its count from
        // ProductListAdapter.getOrderedItems.
        productListAdapter = new ProductListAdapter(this, shownProducts, cartFab);
        productList.setAdapter(productListAdapter);

        // The vendor adapter is created once over vendors, and each opening of the filter dialog
        // wraps it in a new ListView; filterProducts reads the checked flags from the Vendor
        // objects in vendors, not from that view.
        vendorListAdapter = new VendorListAdapter(this, vendors);

        findViewById(R.id.filterVendors).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListView vendorList = new ListView(SelectVendorActivity.this);
                vendorList.setAdapter(vendorListAdapter);
                new MaterialDialog.Builder(SelectVendorActivity.this)
                        .title("Select Vendors")
                        .customView(vendorList, false)
                        .positiveText("Apply")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // The filter runs only when Apply is pressed; closing the dialog
                                // any other way leaves shownProducts unchanged.
                                filterProducts();
                            }
                        })
                        .show();
            }
        });

        // Use the products and vendors the home page buffered, else read them once
        if (Product.getProducts() == null || Product.getProducts().isEmpty()
                || Vendor.getVendors() == null || Vendor.getVendors().isEmpty()) {
            // The dialog blocks the screen while the reads run. Vendors are read and stored first,
            // then products, so each product's vendor can be looked up when loadProducts runs.
            final MaterialDialog progressDialog = new MaterialDialog.Builder(this).content("Please Wait!").progress(true, 100)
                    .cancelable(false).canceledOnTouchOutside(false).build();
            progressDialog.show();
            databaseReference.child("Vendors").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot vendorSnapshot) {
                    ArrayList<Vendor> vendorsList = new ArrayList<>();
                    for (DataSnapshot data : vendorSnapshot.getChildren()) {
                        vendorsList.add(data.getValue(Vendor.class));
                    }
                    Vendor.setVendors(vendorsList);
                    databaseReference.child("Products").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot productSnapshot) {
                            ArrayList<Product> products = new ArrayList<>();
                            for (DataSnapshot data : productSnapshot.getChildren()) {
                                products.add(data.getValue(Product.class));
                            }
                            Product.setProducts(products);
                            // loadProducts runs only after both stores are set; if either read is
                            // cancelled, the dialog closes and the lists stay empty.
                            loadProducts();
                            progressDialog.dismiss();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            progressDialog.dismiss();
                        }
                    });
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    progressDialog.dismiss();
                }
            });
        } else {
            loadProducts();
        }
    }

    // Picks the available products of the category whose vendor serves the user's location
    private void loadProducts() {
        int locationID = User.getInstance().getLocationID();
        // Vendor.setAllUnchecked is called before the lists are rebuilt, and filterProducts at the
        // end then reads the vendors' checked flags.
        Vendor.setAllUnchecked();
        categoryProducts.clear();
        vendors.clear();
        for (Product product : Product.getProducts()) {
            Vendor vendor = Vendor.getVendor(product.getVendorID());
            // The null check comes before the vendor's fields are read, so a product whose vendor
            // ID finds no vendor is skipped instead of throwing; a product also needs the
            // category, availability, the user's location ID and an enabled vendor account.
            if (product.getCategoryID() == category && product.isAvailability() && vendor != null
                    && vendor.getLocationID() == locationID && !vendor.isAccountDisabled()) {
                categoryProducts.add(product);
                // Each vendor is added at most once, as judged by contains, in the order of its
                // first matching product.
                if (!vendors.contains(vendor)) {
                    vendors.add(vendor);
                }
            }
        }
        vendorListAdapter.notifyDataSetChanged();
        filterProducts();
    }

    // Shows the products of the checked vendors, or all when no vendor is checked
    private void filterProducts() {
        ArrayList<Integer> checkedVendors = new ArrayList<>();
        for (Vendor vendor : vendors) {
            if (vendor.isChecked()) {
                checkedVendors.add(vendor.getVendorID());
            }
        }
        shownProducts.clear();
        for (Product product : categoryProducts) {
            // With vendors whose IDs are 3 and 5 and only 5 checked, checkedVendors is [5] and
            // only that vendor's products show; with none checked, the empty list lets every
            // product of the category through.
            if (checkedVendors.isEmpty() || checkedVendors.contains(product.getVendorID())) {
                shownProducts.add(product);
            }
        }
        productListAdapter.notifyDataSetChanged();
    }

    private String getCategoryName() {
        switch (category) {
            case 2:
                return "Cakes";
            case 3:
                return "Fruits & Vegetables";
            case 4:
                return "Groceries";
            default:
                return "Food";
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onCreate and again on return from the cart, so the badge matches the
        // current number of ordered items.
        cartFab.setCount(ProductListAdapter.getOrderedItems().size());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home navigation closes the screen with the same slide-out animation as back, and the
        // call still reaches the superclass.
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
