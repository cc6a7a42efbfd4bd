/*
 * Shows a list of products as rows with name, vendor, price and image, and keeps the user's cart
 * in a static list that all instances share. getView reuses rows through a ViewHolder kept in each
 * row's tag. It takes the vendor name from Vendor's cache, or failing that from a one-time read of
 * the Vendors node, and wires the add-to-cart and info buttons. Add-to-cart goes through
 * addToCart, which merges lines by product ID into orderedItems and bumps the counter button only
 * when it adds a new line. getOrderedItems hands that same list to other code.
 */
package in.torvivik.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.andremion.counterfab.CounterFab;
import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import in.torvivik.R;
import in.torvivik.models.OrderedItem;
import in.torvivik.models.Product;
import in.torvivik.models.Vendor;

import java.util.ArrayList;

public class ProductListAdapter extends ArrayAdapter {

    private ArrayList<Product> productList;
    /**
     * Static, so the cart outlives any one adapter and is the same list for every instance and for
     * callers of getOrderedItems; nothing in this class clears it.
     */
    private static ArrayList<OrderedItem> orderedItems = new ArrayList<>();

    private StorageReference storageReference;
    private DatabaseReference databaseReference;
    private CounterFab counterFab;
    private Context context;

    /**
     * getView inflates R.layout.products itself rather than the layout handed to super. The list
     * is held by reference, so changes the caller makes to it show up after notifyDataSetChanged.
     */
    public ProductListAdapter(Context context, ArrayList<Product> data, CounterFab counterFab){
        super(context, R.layout.menu_item_layout);
        productList = data;
        this.context = context;
        this.counterFab = counterFab;
        storageReference = FirebaseStorage.getInstance().getReference();
        databaseReference = FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Count and items come from productList, not from ArrayAdapter's own storage.
     */
    @Override
    public int getCount() {
        return productList.size();
    }

    @Override
    public Product getItem(int position) {
        return productList.get(position);
    }

    @SuppressLint("SetTextI18n")
    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        final ViewHolder holder;
        final View result;

        final Product product = productList.get(position);

        // A null convertView means a new row: its child views are looked up once and kept in a
        // holder set as the row's tag. A recycled row gets its holder back from the tag, so
        // findViewById runs only for new rows.
        if (convertView == null){
            holder = new ViewHolder();

            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.products, parent, false);

            holder.productName = convertView.findViewById(R.id.productName);
            holder.vendorName = convertView.findViewById(R.id.vendorName);
            holder.priceTag = convertView.findViewById(R.id.priceTag);
            holder.productImage = convertView.findViewById(R.id.productImage);
            holder.addToCart = convertView.findViewById(R.id.addToCart);
            holder.infoButton = convertView.findViewById(R.id.infoButton);

            result = convertView;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        holder.productName.setText(product.getProductName());
        // Recording the bound product lets the async vendor callback check that the row still
        // shows this product before writing into it.
        holder.product = product;

        // Fall back to loading the vendor list from the database when it isn't cached yet
        if (Vendor.getVendors() == null || Vendor.getVendors().isEmpty() || Vendor.getVendor(product.getVendorID()) == null) {
            // Cleared first so a recycled row doesn't keep the previous product's vendor while the
            // read is pending; if the read is cancelled, onCancelled does nothing and the name
            // stays blank.
            holder.vendorName.setText("");
            databaseReference.child("Vendors").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Every child of Vendors is mapped to a Vendor and compared by ID; the
                    // listener fires once and does not keep watching.
                    for (DataSnapshot data : dataSnapshot.getChildren()) {
                        Vendor vendor = data.getValue(Vendor.class);
                        // the row may show another product by now
                        if (vendor != null && vendor.getVendorID() == product.getVendorID() && holder.product == product) {
                            holder.vendorName.setText(vendor.getVendorName());
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        } else {
            Vendor vendor = Vendor.getVendor(product.getVendorID());
            if (vendor != null) {
                holder.vendorName.setText(vendor.getVendorName());
            }
        }

        // Formats the price with %s, so a price of 120 shows as "₹ 120".
        holder.priceTag.setText(String.format("₹ %s", product.getPrice()));
        holder.addToCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Category 2 products first ask for a name in an input dialog and pass the trimmed
                // text to addToCart; every other product is added at once with a null name.
                if (product.getCategoryID() == 2) {
                    new MaterialDialog.Builder(context)
                            .title("Name on the cake")
                            .input("Name", "", new MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                    addToCart(product, input.toString().trim());
                                }
                            }).show();
                } else {
                    addToCart(product, null);
                }
            }
        });
        holder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MaterialDialog.Builder(context)
                        .title(product.getProductName())
                        .content(product.getDescription())
                        .positiveText("Okay!")
                        .show();
            }
        });
        // Loads the image from "Product Images/<imageName>" in Firebase Storage through
        // FirebaseUI's loader, cropped to fill the view, with a placeholder shown until it
        // arrives.
        Glide.with(context).using(new FirebaseImageLoader()).load(storageReference.child("Product Images").child(product.getImageName())).centerCrop().placeholder(R.drawable.food_placeholder).into(holder.productImage);

        return result;
    }

    public static ArrayList<OrderedItem> getOrderedItems(){return orderedItems;}

    /**
     * Linear search on product ID alone, returning the index of the first match or -1. The name
     * carried by a category 2 item is not compared, so adding the same product again under another
     * name lands on the existing line.
     */
    private int checkOrderExistence(OrderedItem orderedItem) {
        for (int i = 0; i < orderedItems.size(); i++) {
            if (orderedItems.get(i).getProductID() == orderedItem.getProductID()) {
                return i;
            }
        }
        return -1;
    }

    private void addToCart(Product product, String nameOnCake) {
        OrderedItem orderedItem;
        // Both kinds of item start at quantity 1 with status "pending"; only category 2 items
        // carry the entered name.
        if(product.getCategoryID()==2){
            orderedItem = new OrderedItem(
                    product.getProductID(),
                    1,
                    product.getPrice(),
                    "pending",
                    nameOnCake);
        }
        else {
            orderedItem = new OrderedItem(
                    product.getProductID(),
                    1,
                    product.getPrice(),
                    "pending");
        }
        int location = checkOrderExistence(orderedItem);

        // For example, adding product 7 twice: the first call appends it and raises the counter to
        // 1; the second finds index 0, raises that item's quantity to 2 and recomputes its total,
        // and leaves the counter at 1.
        if (location > -1) {
            OrderedItem item = orderedItems.get(location);
            item.incQuantity();
            item.calculateTotal();
        } else {
            orderedItems.add(orderedItem);
            // The counter tracks distinct cart lines, not total quantity.
            counterFab.increase();
        }
    }

    /**
     * Caches a row's child views plus the product currently bound to it.
     */
    private static class ViewHolder{
        Product product;
        Button addToCart;
        ImageView productImage;
        TextView productName, priceTag;
        TextView vendorName;
        ImageButton infoButton;
    }

}
