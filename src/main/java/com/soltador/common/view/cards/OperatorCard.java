/*
 * Fragment showing an operator name field inside a card, which reports card taps, focus changes
 * and committed name edits to one listener set through setListener. Typed text is committed,
 * trimmed, when the field loses focus or the keyboard's Done action fires. Both paths go through
 * updateOperatorName, which notifies only when the value differs from mOperatorName, while
 * setOperatorName pushes a value in from outside without notifying. mOperatorNameInput exists only
 * once onViewCreated has run, so both name setters must be called after that.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.view.AutoUnfocusableEditText;

public class OperatorCard extends FontHandlingFragment
{
    public static final String TAG = "OperatorCard";
    /**
     * Callbacks for the owning screen; every call site checks for a null listener, so events are
     * dropped while no listener is set.
     */
    public interface OnOperatorCardChangedListener
    {
        void onCardClicked(OperatorCard card);
        void onOperatorNameChanged(String operatorName);
        void onFocusChanged(boolean isInFocus);
    }
    
    /**
     * Forwards only changes of mHasFocus to the listener, so repeated focus events with the same
     * resulting state produce no duplicate onFocusChanged call.
     */
    public class FocusListener implements View.OnFocusChangeListener
    {
        protected boolean mNameHasFocus = false;
        
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            // The flag is set by any focus event whose view has the name id, whether focus was
            // gained or lost.
            if(v.getId() == R.id.name)
            {
                mNameHasFocus = true;
            }
            
            if(mNameHasFocus)
            {
                if(mOnOperatorCardChangedListener != null && !mHasFocus)
                {
                    mHasFocus = true;
                    mOnOperatorCardChangedListener.onFocusChanged(mHasFocus);
                }
            }
            else
            {
                if(mOnOperatorCardChangedListener != null && mHasFocus)
                {
                    mHasFocus = false;
                    mOnOperatorCardChangedListener.onFocusChanged(mHasFocus);
                }
            }
        }
    }
    
    private OnOperatorCardChangedListener mOnOperatorCardChangedListener;
    private String mOperatorName;
    private AutoUnfocusableEditText mOperatorNameInput;
    /**
     * Last focus state sent to the listener, shared with FocusListener so that repeated
     * notifications are suppressed.
     */
    private boolean mHasFocus;
    
    public OperatorCard()
    {
    }
    
    public void setListener(OnOperatorCardChangedListener listener)
    {
        mOnOperatorCardChangedListener = listener;
    }
    
    /**
     * Fragments are recreated through the public no-argument constructor, so any state would
     * travel in the arguments Bundle; here it starts empty.
     */
    public static OperatorCard newInstance()
    {
        final OperatorCard fragment = new OperatorCard();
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
        return inflater.inflate(R.layout.operator_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        /* Top level view */
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(mOnOperatorCardChangedListener != null)
                {
                    mOnOperatorCardChangedListener.onCardClicked(OperatorCard.this);
                }
            }
        });

        /* Title */
        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.MEDIUM);
        
        /* Operator Name */
        mOperatorNameInput = (AutoUnfocusableEditText)setFont(view.findViewById(R.id.name), FontHelper.FontStyle.MEDIUM);
        // In this override only focus loss matters: it commits the trimmed text, and gaining focus
        // does nothing.
        mOperatorNameInput.setOnFocusChangeListener(new FocusListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(!hasFocus)
                {
                    String newOperatorName = mOperatorNameInput.getText().toString().trim();
                    updateOperatorName(newOperatorName);
                }
            }
        });
        
        mOperatorNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() 
        {        
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
            {
                if (actionId == EditorInfo.IME_ACTION_DONE) 
                {
                    String newOperatorName = mOperatorNameInput.getText().toString().trim();
                    updateOperatorName(newOperatorName);
                }
                // Returning false leaves the Done action unconsumed, so the editor's default
                // handling still runs after the commit.
                return false;
            }
        });
    }
    
    private void updateOperatorName(String newOperatorName)
    {
        if(!newOperatorName.equals(mOperatorName))
        {
            mOperatorName = newOperatorName;
            if(mOnOperatorCardChangedListener != null)
            {
                mOnOperatorCardChangedListener.onOperatorNameChanged(mOperatorName);
            }
            mOperatorNameInput.setText(newOperatorName);
        }
    }
    
    /**
     * Sets the name without calling onOperatorNameChanged; because mOperatorName is updated first,
     * a later commit of the same text is not reported either. A null argument throws on trim.
     */
    public void setOperatorName(String newOperatorName)
    {
        newOperatorName = newOperatorName.trim();
        if(!newOperatorName.equals(mOperatorName))
        {
            mOperatorName = newOperatorName;
            mOperatorNameInput.setText(mOperatorName);
        }
    }
}
