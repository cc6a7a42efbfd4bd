/*
 * Runs the home screen: a navigation drawer, category tiles, a call-support button, an
 * auto-flipping banner slider and a pager of featured products, all fed from Firebase Realtime
 * Database and Storage. onCreate wires the views and attaches the banner and customer-care
 * listeners. onStart attaches Products and Vendors listeners whose callbacks each set a buffered
 * flag and call updateFeaturedProducts, which only continues once both flags are set and then
 * fills the pager through populateFeaturedProducts. onStop detaches those two listeners and clears
 * the flags so the next onStart reloads them, while onDestroy detaches the banner and
 * customer-care listeners. onResume and onPause register and unregister the push-notification
 * receiver.
 */
package in.torvivik;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.andremion.counterfab.CounterFab;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.gigamole.infinitecycleviewpager.HorizontalInfiniteCycleViewPager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.mikhaellopez.circularimageview.CircularImageView;

import es.dmoral.toasty.Toasty;

import in.torvivik.adapter.FeaturedProductsAdapter;
import in.torvivik.adapter.ProductListAdapter;
import in.torvivik.models.Banners;
import in.torvivik.models.Config;
import in.torvivik.models.Product;
import in.torvivik.models.User;
import in.torvivik.models.Vendor;
import in.torvivik.utils.NotificationUtils;

import java.util.ArrayList;

/**
 * Acts as its own drawer-item listener and click listener, so onNavigationItemSelected and onClick
 * route purely by menu id or view id.
 */
public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    private NavigationView navigationView;
    /**
     * Set to true only in onRequestPermissionsResult after CALL_PHONE is granted; read by the call
     * button handler.
     */
    private boolean callPermission = false;
    private CounterFab cartFab;
    /**
     * The same list instance is handed to every FeaturedProductsAdapter built here, so clearing
     * and refilling it in the Featured listener changes what the pager shows once the adapter is
     * notified.
     */
    private ArrayList<Product> featuredProducts;
    private FeaturedProductsAdapter featuredProductsAdapter;
    private HorizontalInfiniteCycleViewPager featuredProductsViewPager;
    private LinearLayout featuredProductContainer;
    private DatabaseReference databaseReference;
    private StorageReference storageReference;
    private ViewFlipper bannerViewFilpper;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Phone number read from Xtras/customerCare; it stays null until the first snapshot arrives,
     * and callExperts refuses to dial while it is null.
     */
    private String customerCare;
    /**
     * Listener handles are kept so onStop and onDestroy can detach each one from the same database
     * path it was attached to.
     */
    private ValueEventListener customerCareListener, bannersListener, productsListener, vendorsListener;

    /**
     * Set true by the Products callback and reset in onStop; updateFeaturedProducts does nothing
     * until this and vendorsBuffered are both true.
     */
    private boolean productsBuffered = false;
    private boolean vendorsBuffered = false;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Toolbar toolbar = findViewById(R.id.toolbar);
        databaseReference = FirebaseDatabase.getInstance().getReference();
        storageReference = FirebaseStorage.getInstance().getReference();
        featuredProducts = new ArrayList<>();
        featuredProductContainer = findViewById(R.id.featuredProductContainer);
        bannerViewFilpper = findViewById(R.id.img_slider);
        //Statusbar color
        Window window = getWindow();
        // Drawing system bar backgrounds and clearing the translucent flag are both needed for
        // setStatusBarColor below to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(getResources().getColor(R.color.torvivik_color));
        ImageButton call = findViewById(R.id.call);
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When CALL_PHONE is missing the permission dialog answers asynchronously, so the
                // actual dial happens in onRequestPermissionsResult under request code 1, which
                // must match the code passed here.
                if (ActivityCompat.checkSelfPermission(HomeActivity.this, android.Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(HomeActivity.this, new String[]{android.Manifest.permission.CALL_PHONE}, 1);
                    if (callPermission) {
                        callExperts();
                    }
                }else{
                    callExperts();
                }
            }
        });
        LinearLayout food = findViewById(R.id.food);
        LinearLayout cake = findViewById(R.id.cake);
        LinearLayout fruit_vegi = findViewById(R.id.fruit_vegi);
        LinearLayout events = findViewById(R.id.events);
        LinearLayout ecommerce = findViewById(R.id.ecommerce);
        LinearLayout print = findViewById(R.id.onlinePrint);
        food.setOnClickListener(this);
        cake.setOnClickListener(this);
        fruit_vegi.setOnClickListener(this);
        events.setOnClickListener(this);
        ecommerce.setOnClickListener(this);
        print.setOnClickListener(this);
        cartFab = findViewById(R.id.cartFab);
        cartFab.setOnClickListener(this);
        // The badge starts at the size of the shared ordered-items list; onResume refreshes it
        // whenever the screen comes back.
        cartFab.setCount(ProductListAdapter.getOrderedItems().size());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Aligns the hamburger icon with the drawer's current open or closed state.
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Header view 0 is the first header inflated into the NavigationView; tapping it is routed
        // to onClick, which only closes the drawer.
        RelativeLayout home = (RelativeLayout) navigationView.getHeaderView(0).findViewById(R.id.home_layout);
        home.setOnClickListener(this);
        final CircularImageView userProfile = home.findViewById(R.id.userProfileImage);
        // getCurrentUser returns null when nobody is signed in, so this screen expects a signed-in
        // user; a null photo URL simply keeps the layout's default image.
        Uri photoUrl = FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl();

        if (photoUrl != null) {
            // Loading into a SimpleTarget sets the decoded bitmap directly on the circular view
            // instead of letting Glide manage that view.
            Glide.with(HomeActivity.this)
                    .load(photoUrl)
                    .asBitmap()
                    .centerCrop()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            userProfile.setImageBitmap(resource);
                        }
                    });
        }
        // The flipper fills asynchronously as banner images load; the animation and autostart
        // settings below apply to whatever views are added later.
        updateBanners();
        Animation in = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        Animation out = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        bannerViewFilpper.setInAnimation(in);
        bannerViewFilpper.setOutAnimation(out);
        // Each banner stays for 5000 ms (5 s); updateBanners later switches flipping off for a
        // single banner and hides the flipper for none.
        bannerViewFilpper.setFlipInterval(5000);
        bannerViewFilpper.setAutoStart(true);

        // Toasty's config is global, so these colours and text size apply to every later Toasty
        // call in the process.
        Toasty.Config.getInstance()
                .setErrorColor(Color.parseColor("#FF5E64")) // optional
                .setInfoColor(Color.parseColor("#03A9F4")) // optional
                .setSuccessColor(Color.parseColor("#53C378")) // optional
                .setTextColor(Color.WHITE) // optional
                .tintIcon(true) // optional (apply textColor also to the icon)
                .setTextSize(14) // optional
                .apply(); // required

        // The adapter receives the shared featuredProducts list and the cart badge view; it starts
        // empty and is rebuilt in populateFeaturedProducts.
        featuredProductsAdapter = new FeaturedProductsAdapter(this, featuredProducts, cartFab);
        featuredProductsViewPager = findViewById(R.id.featuredViewPager);
        featuredProductsViewPager.setAdapter(featuredProductsAdapter);
        featuredProductsViewPager.setInterpolator(new AccelerateDecelerateInterpolator());
        new Thread(){
            @Override
            public void run() {
                // The listener stays attached until onDestroy removes it, so customerCare follows
                // every change to the number.
                customerCareListener = databaseReference.child("Xtras").child("customerCare")
                        .addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // A missing node yields null, which callExperts treats as not yet
                                // available.
                                customerCare = dataSnapshot.getValue(String.class);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
            }
        }.start();
        //Firebase notification
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // One receiver serves both actions registered in onResume; the intent's action
                // picks the branch and any other action is ignored.
                if (intent.getAction().equals(Config.REGISTRATION_COMPLETE)) {
                    //After firebase registration completed successfully
                    FirebaseMessaging.getInstance().subscribeToTopic(Config.TOPIC_GLOBAL);
                    // Both topic subscriptions happen only after registration completes.
                    FirebaseMessaging.getInstance().subscribeToTopic(Config.TOPIC_USER);
                } else if (intent.getAction().equals(Config.PUSH_NOTIFICATION)) {
                    //Receiving push notification
                    String message = intent.getStringExtra("message");
                    // A missing message extra shows as "null" through string concatenation.
                    Toast.makeText(HomeActivity.this, "Push notification: " + message, Toast.LENGTH_LONG).show();
                }
            }
        };
        findViewById(R.id.changeLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lets the user change location with the same slide transition used by every other
                // navigation here.
                startActivity(new Intent(HomeActivity.this, SelectLocationActivity.class));
                overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
            }
        });
    }

    /**
     * Keeps the banner flipper in step with the Banners node: on each change it clears the
     * flipper, then loads each child's image from Storage under Banners/<bannerName> and adds an
     * ImageView once that image is ready.
     */
    private void updateBanners() {
        bannersListener = databaseReference.child("Banners")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot bannerSnapshot) {
                        // Clearing first keeps repeated callbacks from stacking duplicate banners.
                        bannerViewFilpper.removeAllViews();
                        if (bannerSnapshot.exists()) {
                            for (final DataSnapshot bannerChild : bannerSnapshot.getChildren()) {
                                // Glide refuses to start a load for a destroyed activity, so no
                                // loads are started once the activity is finishing or destroyed.
                                if (!isFinishing() && !isDestroyed()) {
                                    final Banners banner = bannerChild.getValue(Banners.class);
                                    final ImageView imageView = new ImageView(HomeActivity.this);
                                    Glide.with(HomeActivity.this)
                                            .using(new FirebaseImageLoader())
                                            .load(storageReference.child("Banners")
                                                    .child(banner.getBannerName()))
                                            .asBitmap()
                                            .centerCrop()
                                            .into(new SimpleTarget<Bitmap>() {
                                                @Override
                                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                                    imageView.setImageBitmap(resource);
                                                    // A click handler is attached only when the banner
                                                    // has a non-empty web URL; other banners are
                                                    // display-only.
                                                    if (banner.getWebUrl() != null && !banner.getWebUrl().isEmpty()){
                                                        imageView.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                openURLinBrowser(banner.getWebUrl());
                                                            }
                                                        });
                                                    }
                                                    // Views are added in the order their images finish
                                                    // loading, which need not match the snapshot's
                                                    // order.
                                                    bannerViewFilpper.addView(imageView);
                                                }
                                            });
                                }
                            }
                            // Chooses behaviour from the number of children in the snapshot, not
                            // from images already loaded: 3 banners reach default and start
                            // flipping, 1 stops flipping since there is nothing to flip to, 0
                            // hides the flipper. When the node does not exist this switch is
                            // skipped, so the flipper is emptied but keeps its visibility.
                            switch ((int) bannerSnapshot.getChildrenCount()) {
                                case 0:
                                    bannerViewFilpper.setVisibility(View.GONE);
                                    break;
                                case 1:
                                    bannerViewFilpper.setAutoStart(false);
                                    bannerViewFilpper.setVisibility(View.VISIBLE);
                                    bannerViewFilpper.stopFlipping();
                                    break;
                                default:
                                    bannerViewFilpper.setAutoStart(true);
                                    bannerViewFilpper.startFlipping();
                                    bannerViewFilpper.setVisibility(View.VISIBLE);
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            // Finishes this activity and every activity below it in the task; the thread then
            // waits 1000 ms and ends the process with System.exit(0), so the next launch starts a
            // new process.
            finishAffinity();
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    System.exit(0);
                }
            }.start();
        }
    }

    /**
     * Maps drawer ids to target screens: Food, cakes, fruit_vegetable and grocery all open
     * SelectVendorActivity with category 1, 2, 3 and 4. An id with no case leaves intent null, so
     * the drawer only closes.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Intent intent = null;
        switch (id) {
            case R.id.Food:
                intent = new Intent(this, SelectVendorActivity.class);
                intent.putExtra("category", 1);
                break;
            case R.id.cakes:
                intent = new Intent(this, SelectVendorActivity.class);
                intent.putExtra("category", 2);
                break;
            case R.id.ecommerce:
                intent = new Intent(this, EcommerceRequestActivity.class);
                break;
            case R.id.fruit_vegetable:
                intent = new Intent(this, SelectVendorActivity.class);
                intent.putExtra("category", 3);
                break;
            case R.id.grocery:
                intent = new Intent(this, SelectVendorActivity.class);
                intent.putExtra("category", 4);
                break;
            case R.id.my_account:
                intent = new Intent(this, ProfileActivity.class);
                break;
            case R.id.my_cart:
                intent = new Intent(this, MyCartActivity.class);
                break;
            case R.id.my_order:
                intent = new Intent(this, MyOrdersActivity.class);
                // MyOrdersActivity receives backWay set to false when opened from the drawer.
                intent.putExtra("backWay", false);
                break;
            case R.id.notification:
                intent = new Intent(this, NotificationActivity.class);
                break;
            case R.id.online_print:
                intent = new Intent(this, PrintingActivity.class);
                break;
        }
        item.setChecked(false);
        // Every item is unchecked, not just the tapped one, so no entry stays highlighted when the
        // user returns.
        for (int i = 0; i < navigationView.getMenu().size(); i++) {
            navigationView.getMenu().getItem(i).setChecked(false);
        }
        if (intent != null) {
            startActivity(intent);
            overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the selection as handled.
        return true;
    }

    /**
     * Tiles reuse the drawer's category numbers (food 1, cake 2, fruit_vegi 3); the header tap
     * closes the drawer and starts nothing, since intent stays null.
     */
    @Override
    public void onClick(View view) {
        Intent intent = null;
        int id = view.getId();
        switch (id) {
            case R.id.cake:
                intent = new Intent(this, SelectVendorActivity.class);
                intent.putExtra("category", 2);
                break;
            case R.id.cartFab:
                intent = new Intent(this, MyCartActivity.class);
                break;
            case R.id.ecommerce:
                intent = new Intent(this, EcommerceRequestActivity.class);
                break;
            case R.id.events:
                intent = new Intent(this, EventsActivity.class);
                break;
            case R.id.food:
                intent = new Intent(this, SelectVendorActivity.class);
                intent.putExtra("category", 1);
                break;
            case R.id.fruit_vegi:
                intent = new Intent(this, SelectVendorActivity.class);
                intent.putExtra("category", 3);
                break;
            case R.id.home_layout:
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
                break;
            case R.id.notification:
                intent = new Intent(this, NotificationActivity.class);
                break;
            case R.id.onlinePrint:
                intent = new Intent(this, PrintingActivity.class);
                break;
        }
        if (intent != null) {
            startActivity(intent);
            overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the one used by the call button's permission request.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The flag is set and the call placed right away, so the user does not have to
                    // tap again.
                    callPermission = true;
                    callExperts();
                } else {
                    Toasty.info(this, "You Denied!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cart may have changed on another screen, so the badge is recomputed on every resume.
        cartFab.setCount(ProductListAdapter.getOrderedItems().size());
        // The same receiver is registered under two filters so it gets both the registration and
        // push actions.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter(Config.REGISTRATION_COMPLETE));

        // register new push message receiver
        // by doing this, the activity will be notified each time a new message arrives
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter(Config.PUSH_NOTIFICATION));

        // clear the notification area when the app is opened
        NotificationUtils.clearNotifications(getApplicationContext());
        User user = User.getInstance();
        // Null or -1 in either id counts as unset; for example locationID 5 with subLocation -1
        // opens SelectLocationActivity, and this repeats on every resume until both are set.
        if (user.getLocationID() == null || user.getLocationID() == -1 || user.getSubLocation() == null || user.getSubLocation() == -1) {
            startActivity(new Intent(HomeActivity.this, SelectLocationActivity.class));
        }
    }

    @Override
    protected void onPause() {
        // A single unregister call removes both filter registrations made in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Because onStop clears the flags, each onStart normally attaches a fresh Products
        // listener.
        if (!productsBuffered) {
            new Thread() {
                @Override
                public void run() {
                    // The list is created once per attach and refilled on every change before
                    // being published through Product.setProducts.
                    final ArrayList<Product> products = new ArrayList<>();
                    productsListener = databaseReference.child("Products")
                            .addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot productSnapshot) {
                                    products.clear();
                                    for (DataSnapshot productChild : productSnapshot.getChildren()) {
                                        products.add(productChild.getValue(Product.class));
                                    }
                                    Product.setProducts(products);
                                    // The flag is set before updateFeaturedProducts runs because
                                    // that method checks both flags; if vendors have not arrived
                                    // yet the call does nothing, and the later Vendors callback
                                    // triggers the load.
                                    productsBuffered = true;
                                    updateFeaturedProducts();
                                }

                                @Override
                                public void onCancelled(DatabaseError error) {
                                }
                            });
                }
            }.start();
        }
        if (!vendorsBuffered) {
            new Thread() {
                @Override
                public void run() {
                    final ArrayList<Vendor> vendorsList = new ArrayList<>();
                    vendorsListener = databaseReference.child("Vendors")
                            .addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot vendorSnapshot) {
                                    vendorsList.clear();
                                    for (DataSnapshot vendorChild : vendorSnapshot.getChildren()) {
                                        vendorsList.add(vendorChild.getValue(Vendor.class));
                                    }
                                    Vendor.setVendors(vendorsList);
                                    // Same handshake as for products: whichever of the two
                                    // callbacks arrives second finds both flags set and lets the
                                    // featured load go ahead.
                                    vendorsBuffered = true;
                                    updateFeaturedProducts();
                                }

                                @Override
                                public void onCancelled(DatabaseError error) {
                                }
                            });
                }
            }.start();
        }
    }

    @Override
    protected void onStop() {
        // Stopped here, so the next onStart loads and follows them again
        if (productsListener != null)
            databaseReference.child("Products").removeEventListener(productsListener);
        if (vendorsListener != null)
            databaseReference.child("Vendors").removeEventListener(vendorsListener);
        // Clearing the flags makes the next onStart attach both listeners again.
        productsBuffered = false;
        vendorsBuffered = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The customer-care listener is assigned on a background thread, so it may still be null
        // here.
        if (customerCareListener != null)
            databaseReference.child("Xtras").child("customerCare").removeEventListener(customerCareListener);
        // The banner listener was assigned synchronously in onCreate through updateBanners.
        databaseReference.child("Banners").removeEventListener(bannersListener);
        super.onDestroy();
    }

    @SuppressLint("MissingPermission")
    private void callExperts() {
        // Until the Xtras/customerCare snapshot arrives the number is null, so an early tap shows
        // an error instead of dialling.
        if (customerCare == null) {
            Toasty.error(this, "Something went wrong :( Please try again!").show();
            return;
        }
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        // The number is prefixed with "tel:"; ACTION_CALL places the call directly and needs
        // CALL_PHONE, which both callers check before calling this method.
        callIntent.setData(Uri.parse("tel:"+customerCare));
        Toasty.success(this, "Calling Experts!", Toast.LENGTH_SHORT).show();
        startActivity(callIntent);
    }

    /**
     * Featured Products
     */
    private void updateFeaturedProducts() {
        // Needs both caches loaded: with products loaded and vendors not, nothing happens. The
        // Featured listener is attached only while featuredProducts is empty; otherwise the pager
        // is just rebuilt.
        if (productsBuffered && vendorsBuffered)
            if (featuredProducts.isEmpty()) {
                databaseReference
                        .child("Featured")
                        .addValueEventListener(new ValueEventListener() {
                            @Override
                            @SuppressLint("SetTextI18n")
                            public void onDataChange(DataSnapshot featuredSnapshot) {
                                featuredProducts.clear();
                                if (featuredSnapshot.exists()) {
                                    for (DataSnapshot featuredChild : featuredSnapshot.getChildren()) {
                                        // Each child holds an Integer product id, which is
                                        // resolved through Product.getProduct against the cached
                                        // product list.
                                        featuredProducts.add(Product.getProduct(featuredChild.getValue(Integer.class)));
                                    }
                                }
                                // The adapter is notified before populateFeaturedProducts replaces
                                // it with a new one built over the same list.
                                featuredProductsAdapter.notifyDataSetChanged();
                                populateFeaturedProducts();
                            }

                            @Override
                            public void onCancelled(DatabaseError error) {
                            }
                        });
            } else {
                // The featured list was filled by an earlier Featured callback, so only the pager
                // needs rebuilding.
                populateFeaturedProducts();
            }
    }

    /**
     * Populate the pager with featured products
     */
    private void populateFeaturedProducts() {
        // When the product cache is empty, a one-time read appends to the list returned by
        // getProducts, and the pager is rebuilt once that read completes.
        if (Product.getProducts().isEmpty()) {
            databaseReference.child("Products")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot productSnapshot) {
                            for (DataSnapshot productChild : productSnapshot.getChildren()) {
                                Product.getProducts().add(productChild.getValue(Product.class));
                            }
                            // A fresh adapter over the shared featuredProducts list is set so the
                            // pager lays out its items again.
                            featuredProductsAdapter = new FeaturedProductsAdapter(HomeActivity.this, featuredProducts, cartFab);
                            featuredProductsViewPager.setAdapter(featuredProductsAdapter);
                            featuredProductsAdapter.notifyDataSetChanged();
                            featuredProductsViewPager.notifyDataSetChanged();
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                        }
                    });
        } else {
            featuredProductsAdapter = new FeaturedProductsAdapter(this, featuredProducts, cartFab);
            featuredProductsViewPager.setAdapter(featuredProductsAdapter);
            featuredProductsAdapter.notifyDataSetChanged();
            featuredProductsViewPager.notifyDataSetChanged();
            // Scrolls back to the first featured item with animation after each rebuild.
            featuredProductsViewPager.setCurrentItem(0, true);
        }
        // In the empty-cache branch this check runs before the one-time read returns, so the
        // container is hidden at that point.
        if (featuredProducts.isEmpty() || Product.getProducts().isEmpty()) {
            featuredProductContainer.setVisibility(View.GONE);
        } else {
            featuredProductContainer.setVisibility(View.VISIBLE);
        }
    }
    public void openURLinBrowser(String sourceURL) {

        String url = sourceURL;

        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);

    }
}
