/*
 * Builds the rows for one order's items, each row showing the product name, the quantity and the
 * item's total price. Product names come from Product's shared list, which is indexed by product
 * ID into a SparseArray once, in the constructor, so products loaded later are not seen by this
 * instance. An item whose product is not indexed gets no content: getView returns convertView, or
 * a blank View if there is none.
 */
package in.torvivik.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import in.torvivik.R;
import in.torvivik.models.OrderedItem;
import in.torvivik.models.Product;

import java.util.ArrayList;

public class OrderListAdapter extends ArrayAdapter {

    private Context context;
    private ArrayList<OrderedItem> orderedItems;
    /**
     * Keyed by product ID. If two products share an ID, the later one in the list wins.
     */
    private SparseArray<Product> productHashMap;

    public OrderListAdapter(@NonNull Context context, ArrayList<OrderedItem> orderedItems) {
        super(context, R.layout.order_list_view_item);
        this.orderedItems = orderedItems;
        this.context = context;
        productHashMap = new SparseArray<>();
        // When the shared list has not been loaded yet, the index stays empty and every item falls
        // back to the blank view.
        if (Product.getProducts() != null) {
            // Index the cached products by their ID
            for (Product product : Product.getProducts())
                productHashMap.put(product.getProductID(), product);
        }
    }

    @Override
    public int getCount() {
        // orderedItems must be non-null; there is no guard here.
        return orderedItems.size();
    }

    @Nullable
    @Override
    public OrderedItem getItem(int position) {
        return orderedItems.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        OrderedItem orderedItem = orderedItems.get(position);
        if (productHashMap.get(orderedItem.getProductID()) != null) {
            View orderView = inflater.inflate(R.layout.order_list_view_item, parent, false);

            TextView productName = orderView.findViewById(R.id.productName);
            TextView quantity = orderView.findViewById(R.id.productQuantity);
            TextView price = orderView.findViewById(R.id.productPrice);

            Product product = productHashMap.get(orderedItem.getProductID());

            productName.setText(product.getProductName());
            quantity.setText(String.valueOf(orderedItem.getQuantity()));
            // The price comes from the ordered item's total, not from the product, so it reflects
            // the quantity ordered.
            price.setText("\u20B9 " + orderedItem.getTotalPrice());

            return orderView;
        } else {
            // The caller's convertView is returned unchanged. MyOrderListAdapter passes a new
            // empty LinearLayout here, so such items add a blank row to its card.
            return convertView != null ? convertView : new View(context);
        }
    }
}
