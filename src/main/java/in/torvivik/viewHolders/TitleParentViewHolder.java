/*
 * Holds the views of one collapsed order header in the expandable list: order ID, date, payment
 * mode, transaction ID and its label, total amount and the OTP entry view.
 */
package in.torvivik.viewHolders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ParentViewHolder;

import in.torvivik.R;

public class TitleParentViewHolder extends ParentViewHolder {

    public TextView orderID;
    public TextView orderDate;
    public TextView paymentMode;
    public TextView transactionId;
    public TextView totalAmount;
    public TextView enterOTP;
    public TextView transactionIdLabel;
    public ImageButton _imageButton;

    /**
     * Each field is set by a findViewById lookup on the header layout, so a missing ID leaves that
     * field null.
     */
    public TitleParentViewHolder(View itemView) {
        super(itemView);
        orderID = itemView.findViewById(R.id.orderID);
        orderDate = itemView.findViewById(R.id.orderDate);
        paymentMode = itemView.findViewById(R.id.orderPaymentMode);
        transactionId = itemView.findViewById(R.id.orderTransactionID);
        totalAmount = itemView.findViewById(R.id.orderTotalAmount);
        enterOTP = itemView.findViewById(R.id.enterOTP);
        transactionIdLabel = itemView.findViewById(R.id.transactionIdLabel);
    }
}
