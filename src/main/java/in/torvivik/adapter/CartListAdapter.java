/*
 * Binds a list of OrderedItem entries to cart_layout rows showing product name, vendor name, a
 * Firebase Storage image, quantity and total price, recycling rows through a ViewHolder kept in
 * each view's tag. The adapter works on the caller's list directly: getCount and getItem read it,
 * and the remove, increment and decrement buttons change the list or its items in place. Quantity
 * changes recompute the item total and then pass the whole list to
 * MyCartActivity.updateTotalAmount.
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

import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import in.torvivik.MyCartActivity;
import in.torvivik.R;
import in.torvivik.models.OrderedItem;
import in.torvivik.models.Product;
import in.torvivik.models.Vendor;

import java.util.ArrayList;

public class CartListAdapter extends ArrayAdapter {

    /**
     * Caches a row's views so findViewById runs only when a row is first inflated.
     */
    private static class ViewHolder {
        TextView productName;
        TextView vendorName;
        TextView price;
        ImageView productImage;
        Button removeProduct;
        TextView quantity;
        ImageButton incButton;
        ImageButton decButton;

        /**
         * The item's total at bind time; the +/- buttons do not update it.
         */
        float productPrice;
    }

    /**
     * The same list object the caller passed in, so removals here change the caller's list too.
     */
    private ArrayList<OrderedItem> dataSet;
    private Context context;
    private StorageReference storageReference;

    public CartListAdapter(Context context, ArrayList<OrderedItem> data) {
        // No list is given to super, so ArrayAdapter's own storage stays empty; the getCount and
        // getItem overrides are what supply the rows.
        super(context, R.layout.cart_layout);
        dataSet = data;
        this.context = context;
        storageReference = FirebaseStorage.getInstance().getReference();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        ViewHolder viewHolder;

        final View result;

        // Inflate only when there is no recycled row; otherwise reuse the holder stored in its
        // tag.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.cart_layout, parent, false);
            viewHolder.decButton = convertView.findViewById(R.id.removeItem);
            viewHolder.incButton = convertView.findViewById(R.id.addItem);
            viewHolder.productImage = convertView.findViewById(R.id.productImage);
            viewHolder.price = convertView.findViewById(R.id.price);
            viewHolder.productName = convertView.findViewById(R.id.productName);
            viewHolder.removeProduct = convertView.findViewById(R.id.removeProduct);
            viewHolder.quantity = convertView.findViewById(R.id.itemQuantity);
            viewHolder.vendorName = convertView.findViewById(R.id.vendorName);
            result = convertView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        final OrderedItem item = getItem(position);

        if(item != null){

            // Product details come from Product.getProduct by ID; if it returns null, quantity and
            // price are still bound below.
            Product product = Product.getProduct(item.getProductID());

            if(product != null){
                viewHolder.productName.setText(product.getProductName());

                Vendor vendor = Vendor.getVendor(product.getVendorID());
                if (vendor != null) {
                    viewHolder.vendorName.setText(vendor.getVendorName());
                }

                // Loads the image from "Product Images/<imageName>" in Firebase Storage through
                // FirebaseImageLoader.
                Glide.with(context)
                        .using(new FirebaseImageLoader())
                        .load(storageReference.child("Product Images").child(product.getImageName()))
                        .into(viewHolder.productImage);
            }

            viewHolder.quantity.setText(String.valueOf(item.getQuantity()));
            viewHolder.price.setText("\u20b9 " + item.getTotalPrice());
            viewHolder.productPrice = item.getTotalPrice();

            // Listeners are set on every bind so a recycled row's buttons act on the item now
            // shown in it.
            viewHolder.removeProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dataSet.remove(item);
                    // Redraws the list so the removed row disappears and later rows shift up.
                    notifyDataSetChanged();
                }
            });

            // Final copy so the anonymous listeners can capture the holder.
            final ViewHolder holder = viewHolder;

            viewHolder.incButton.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("SetTextI18n")
                @Override
                public void onClick(View view) {

                    //Increase the product quantity and set it to textview
                    item.setQuantity(item.getQuantity() + 1);
                    holder.quantity.setText(String.valueOf(item.getQuantity()));

                    //Increase the total price and set it to textview
                    item.calculateTotal();
                    holder.price.setText("\u20b9 " + item.getTotalPrice());

                    // Recomputes the cart total from the whole list after this item's total
                    // changes.
                    MyCartActivity.updateTotalAmount(dataSet);
                }
            });

            viewHolder.decButton.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("SetTextI18n")
                @Override
                public void onClick(View view) {
                    // Quantity never goes below 1; at 1 this button does nothing, so an item
                    // leaves only through removeProduct. Example: quantity 2 becomes 1, and a
                    // second press leaves it at 1.
                    if (item.getQuantity() > 1) {
                        item.setQuantity(item.getQuantity() - 1);
                        holder.quantity.setText(String.valueOf(item.getQuantity()));
                        item.calculateTotal();
                        holder.price.setText("\u20b9 " + item.getTotalPrice());
                        MyCartActivity.updateTotalAmount(dataSet);
                    }
                }
            });
        }

        return result;
    }

    @Override
    public int getCount() {
        // The count comes from dataSet, not from ArrayAdapter's empty internal list.
        return dataSet.size();
    }

    @Override
    public OrderedItem getItem(int position) {
        return dataSet.get(position);
    }
}
