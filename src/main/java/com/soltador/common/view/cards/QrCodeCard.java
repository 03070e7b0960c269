/*
 * Fragment whose only control is a select/remove text button for a QR code. The code value itself
 * lives in that button's view tag, which setQrCode writes and getQrCode reads. Tapping the button
 * reports the card to the listener, and the owner decides whether to add or remove. Both accessors
 * use mSelector, so they depend on onViewCreated having run.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;

public class QrCodeCard extends FontHandlingFragment
{
    public static final String TAG = "QrCodeCard";
    public interface OnQrCodeCardChangedListener
    {
        void onCardClicked(QrCodeCard card);
    }
    
    private OnQrCodeCardChangedListener mOnQrCodeCardChangedListener;
    private TextView mSelector;
    
    public QrCodeCard()
    {
    }
    
    public void setListener(OnQrCodeCardChangedListener listener)
    {
        mOnQrCodeCardChangedListener = listener;
    }
    
    public static QrCodeCard newInstance()
    {
        final QrCodeCard fragment = new QrCodeCard();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.qr_code_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        /* Name */
        setFont(view.findViewById(R.id.qr_code_name), FontHelper.FontStyle.BOLD);
        
        /* Selector (Select/Remove) */
        mSelector = (TextView)setFont(view.findViewById(R.id.qr_code_select), FontHelper.FontStyle.BOLD);
        // Only the selector is made clickable; no click listener is attached to the card's root
        // view here.
        if(mSelector != null)
        {
            mSelector.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(mOnQrCodeCardChangedListener != null)
                    {
                        mOnQrCodeCardChangedListener.onCardClicked(QrCodeCard.this);
                    }
                }
            });
        }
    }
    
    /**
     * Empty and null are treated alike: setQrCode("") shows the add label and clears the tag, so
     * getQrCode then returns null rather than an empty string. Any non-empty value switches the
     * label to remove and is stored as given.
     */
    public void setQrCode(String newQrCode)
    {
        if(!TextUtils.isEmpty(newQrCode))
        {
            mSelector.setText(R.string.RemoveQRCodeKey);
            mSelector.setTag(newQrCode);
        }
        else
        {
            mSelector.setText(R.string.AddQRCodeKey);
            mSelector.setTag(null);
        }
    }
    
    /**
     * Returns whatever setQrCode last stored, or null before any non-empty code has been set.
     */
    public String getQrCode()
    {
        return (String)mSelector.getTag();
    }
}
