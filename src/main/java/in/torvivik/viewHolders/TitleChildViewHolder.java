/*
 * Holds the views of one expanded order row in the expandable list. Each view is looked up once by
 * ID when the holder is created, and the fields are public so the code that binds a row can set
 * product, vendor, comment, attachment, customer and shipping views directly. Note that
 * commentsLabel holds the view with ID commentsText, while comments holds the view with ID
 * comments.
 */
package in.torvivik.viewHolders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.bignerdranch.expandablerecyclerview.ChildViewHolder;

import in.torvivik.R;

public class TitleChildViewHolder extends ChildViewHolder {

    public LinearLayout orderDetailsView;
    public TextView productNameLabel, vendorNameLabel, productQuantityLabel, commentsLabel;
    public TextView comments;
    public RippleView downloadAttachment;
    public TextView customerName, customerPhoneNo;
    public TextView shippingLine1, shippingLine2;

    /**
     * The passed view must be inflated from a layout that contains these IDs; a missing ID leaves
     * its field null.
     */
    public TitleChildViewHolder(View itemView) {
        super(itemView);
        orderDetailsView = itemView.findViewById(R.id.orderDetailView);
        productNameLabel = itemView.findViewById(R.id.productNameLabel);
        vendorNameLabel = itemView.findViewById(R.id.vendorNameLabel);
        productQuantityLabel = itemView.findViewById(R.id.productQuantityLabel);
        commentsLabel = itemView.findViewById(R.id.commentsText);
        comments = itemView.findViewById(R.id.comments);

        downloadAttachment = itemView.findViewById(R.id.downloadAttachment);

        customerName = itemView.findViewById(R.id.customerName);
        customerPhoneNo = itemView.findViewById(R.id.customerPhoneNo);
        shippingLine1 = itemView.findViewById(R.id.shippingLine1);
        shippingLine2 = itemView.findViewById(R.id.shippingLine2);
    }
}
