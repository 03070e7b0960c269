/*
 * Compound view that inflates view_titled_button into itself and exposes its icon and title
 * through setters. Every constructor runs initView, which keeps the views found by the iconView
 * and titleView ids. setData sets the title and then the icon in one call.
 */
package com.soltador.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltador.common.R;

public class TitledButton extends RelativeLayout {
    private ImageView mIconView;
    private TextView mTitleView;

    public TitledButton(Context context) {
        super(context);
        initView(context);
    }

    public TitledButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TitledButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context){
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(mInflater != null) {
            mInflater.inflate(R.layout.view_titled_button, this);
        }

        mIconView = (ImageView) findViewById(R.id.iconView);
        mTitleView = (TextView) findViewById(R.id.titleView);
    }

    public void setTitle(int title)
    {
        // The int overload treats the value as a string resource id, via TextView.setText(int).
        mTitleView.setText(title);
    }

    public void setTitle(String title)
    {
        mTitleView.setText(title);
    }

    public void setIcon(int icon)
    {
        // The value is a drawable resource id.
        mIconView.setImageResource(icon);
    }

    public void setData(String title, int icon)
    {
        setTitle(title);
        setIcon(icon);
    }

    public void setData(int title, int icon)
    {
        setTitle(title);
        setIcon(icon);
    }
 }
