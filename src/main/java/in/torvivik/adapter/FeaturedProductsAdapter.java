/*
 * Feeds a ViewPager with featured-product pages that show image, name, vendor and price, plus an
 * add-to-cart button. Tapping the button merges the product into the cart list from
 * ProductListAdapter.getOrderedItems(). A product already in the cart gets its quantity and total
 * bumped, while a new one is appended and bumps the cart counter. Product images load through
 * Glide from the "Product Images" folder in Firebase Storage.
 */
package in.torvivik.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.andremion.counterfab.CounterFab;
import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import es.dmoral.toasty.Toasty;

import in.torvivik.R;
import in.torvivik.models.OrderedItem;
import in.torvivik.models.Product;
import in.torvivik.models.Vendor;

import java.util.ArrayList;

public class FeaturedProductsAdapter extends PagerAdapter {

    private ArrayList<Product> featuredProducts;
    private Context context;
    private CounterFab cartCounter;
    private StorageReference storageReference;
    /**
     * The cart list obtained from ProductListAdapter; the add-to-cart handler reads and appends to
     * it.
     */
    private ArrayList<OrderedItem> orderedItems;

    public FeaturedProductsAdapter(@NonNull Context context, ArrayList<Product> featuredProducts, CounterFab cartCounter) {
        this.featuredProducts = featuredProducts;
        this.context = context;
        this.cartCounter = cartCounter;
        storageReference = FirebaseStorage.getInstance().getReference();
        // Fetched once at construction, so the pager works with whatever list that call returned.
        orderedItems = ProductListAdapter.getOrderedItems();
    }

    @Override
    public int getCount() {
        return featuredProducts.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /**
     * Builds one page and attaches it to the pager; the returned view is also the key object that
     * isViewFromObject compares by identity.
     */
    @SuppressLint("SetTextI18n")
    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup collection, int position) {
        final Product product = featuredProducts.get(position);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View featuredProductView = layoutInflater.inflate(R.layout.menu_item_layout, collection, false);

        ImageView productImage = featuredProductView.findViewById(R.id.productImage);
        TextView productName = featuredProductView.findViewById(R.id.productName);
        TextView vendorName = featuredProductView.findViewById(R.id.vendorName);
        TextView productPrice = featuredProductView.findViewById(R.id.priceTag);
        Button addToCart = featuredProductView.findViewById(R.id.addToCart);
        // For a null product, the inflated view is returned without being filled or added to the
        // pager.
        if(product != null) {
            if (product.isAvailability()) {
                addToCart.setEnabled(true);
                addToCart.setText("Add to Cart");
                addToCart.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Toasty.success(context, "Added to Cart!").show();
                        // A fresh item has quantity 1 at the product's price with status
                        // "pending", and is used only if the product isn't already in the cart.
                        OrderedItem orderedItem = new OrderedItem(product.getProductID(), 1, product.getPrice(), "pending");
                        int location = checkOrderExistence(orderedItem);
                        // Tapping product 7 twice: the first tap appends it and raises the counter
                        // to 1; the second finds it, raises quantity to 2 and recalculates its
                        // total, leaving the counter at 1. The counter therefore counts distinct
                        // products.
                        if (location > -1) {
                            OrderedItem item = orderedItems.get(location);
                            item.incQuantity();
                            item.calculateTotal();
                        } else {
                            orderedItems.add(orderedItem);
                            cartCounter.increase();
                        }

                    }
                });
            } else {
                // Unavailable products get a disabled button and no click handler.
                addToCart.setText(R.string.out_of_stock);
                addToCart.setEnabled(false);
            }

            productName.setText(product.getProductName());
            productPrice.setText("Just ₹ "+product.getPrice());
            // Unlike the delivery adapter, there is no fallback if the vendor lookup returns
            // nothing.
            vendorName.setText(Vendor.getVendor(product.getVendorID()).getVendorName());
            Glide.with(context)
                    .using(new FirebaseImageLoader())
                    .load(storageReference.child("Product Images")
                            .child(product.getImageName()))
                    .centerCrop()
                    .placeholder(R.drawable.food_placeholder)
                    .into(productImage);
            collection.addView(featuredProductView);

        }
        return featuredProductView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup collection, int position, @NonNull Object view) {
        collection.removeView((View) view);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return featuredProducts.get(position).getProductName();
    }

    /**
     * Linear scan comparing product IDs with ==; returns the first matching index, or -1 if none.
     */
    private int checkOrderExistence(OrderedItem orderedItem) {
        for (int i = 0; i < orderedItems.size(); i++) {
            if (orderedItems.get(i).getProductID() == orderedItem.getProductID())
                return i;
        }
        return -1;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Delegates to PagerAdapter's default, which reports every page as unchanged, so
        // notifyDataSetChanged does not rebuild existing pages.
        return super.getItemPosition(object);
    }
}
