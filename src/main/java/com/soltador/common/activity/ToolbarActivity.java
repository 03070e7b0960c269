/*
 * Gives activities a custom toolbar whose title, subtitle, back text and left and right actions
 * are TextViews inside the toolbar layout rather than the action bar's own title. setupToolbar
 * finds the toolbar, installs it as the support action bar and has to run first, because every
 * setter checks the stored toolbar and only logs a warning while it is still null. Back navigation
 * from both the navigation icon and the back text goes through onBackPressed. Subclasses can also
 * fetch the application's analytics helper.
 */
package com.soltador.common.activity;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.soltador.common.R;
import com.soltador.common.analytics.AnalyticsHelper;
import com.soltador.common.application.AnalyticsEnabledApplication;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.Log;

public class ToolbarActivity extends PermissionsHandlingActivity {
    private static final String TAG = ToolbarActivity.class.getSimpleName();
    /**
     * Set only by setupToolbar and null until then; each setter checks it before touching child
     * views.
     */
    private Toolbar mToolbar;

    /**
     * Needs a content layout with R.id.toolbar already set, since findViewById would otherwise
     * return null and the next line would throw.
     */
    protected void setupToolbar(boolean displayHomeButton) {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setMinimumHeight((int) getResources().getDimension(R.dimen.toolbar_height));
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.show();
        // The built-in title is turned off so that only the toolbar's own title TextView shows
        // text.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setElevation(10f);
        actionBar.setDisplayHomeAsUpEnabled(displayHomeButton);

        // With the home button shown the back text reads the main-menu string; otherwise it is set
        // to an empty string but still gets its back listener.
        if (displayHomeButton) {
            setBackText(getResources().getString(R.string.MainMenuKey));
        } else {
            setBackText("");
        }
        // The navigation icon and the back text both lead to onBackPressed, so overriding that
        // method changes both.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void setToolbarTitle(int res) {
        setToolbarTitle(getString(res));
    }

    /**
     * A null title hides the title view instead of showing empty text; a later non-null call makes
     * it visible again.
     */
    public void setToolbarTitle(String title) {
        if (mToolbar != null) {
            if (title == null) {
                mToolbar.findViewById(R.id.title).setVisibility(View.GONE);
            } else {
                ((TextView) mToolbar.findViewById(R.id.title)).setText(title);
                ((TextView) mToolbar.findViewById(R.id.title)).setTypeface(FontLoader.getTypeface(this, 1));
                mToolbar.findViewById(R.id.title).setVisibility(View.VISIBLE);
            }
        } else {
            Log.w(TAG, "Call setupToolbar() prior to setToolbarTitle()");
        }
    }

    public void setToolbarSubTitle(int res) {
        setToolbarSubTitle(getString(res));
    }

    /**
     * Same hide-on-null rule as setToolbarTitle, applied to the sub_title view.
     */
    public void setToolbarSubTitle(String title) {
        if (mToolbar != null) {
            if (title == null) {
                mToolbar.findViewById(R.id.sub_title).setVisibility(View.GONE);
            } else {
                ((TextView) mToolbar.findViewById(R.id.sub_title)).setText(title);
                ((TextView) mToolbar.findViewById(R.id.sub_title)).setTypeface(FontLoader.getTypeface(this, 1));
                mToolbar.findViewById(R.id.sub_title).setVisibility(View.VISIBLE);
            }
        } else {
            Log.w(TAG, "Call setupToolbar() prior to setToolbarSubTitle()");
        }
    }

    public void setBackText(int res) {
        setBackText(getString(res));
    }

    public void setBackText(String text) {
        setBackText(text, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Unlike the other setters this never changes visibility, so the back text stays shown and
     * clickable with the given listener whatever text it gets.
     */
    public void setBackText(String text, View.OnClickListener listener) {
        if (mToolbar != null) {
            ((TextView) mToolbar.findViewById(R.id.back_text)).setText(text);
            ((TextView) mToolbar.findViewById(R.id.back_text)).setTypeface(FontLoader.getTypeface(this, 2));
            mToolbar.findViewById(R.id.back_text).setOnClickListener(listener);
        } else {
            Log.w(TAG, "Call setupToolbar() prior to setBackText()");
        }
    }

    /**
     * A null text hides the action; a null listener keeps whatever listener the view already had,
     * so the text can change without rebinding the click.
     */
    public void setRightAction(String text, View.OnClickListener listener) {
        if (mToolbar != null) {
            if (text == null) {
                mToolbar.findViewById(R.id.right_action).setVisibility(View.GONE);
            } else {
                ((TextView) mToolbar.findViewById(R.id.right_action)).setText(text);
                ((TextView) mToolbar.findViewById(R.id.right_action)).setTypeface(FontLoader.getTypeface(this, 2));
                if (listener != null) {
                    mToolbar.findViewById(R.id.right_action).setOnClickListener(listener);
                }
                mToolbar.findViewById(R.id.right_action).setVisibility(View.VISIBLE);
            }
        } else {
            Log.w(TAG, "Call setupToolbar() prior to setRightAction()");
        }
    }

    /**
     * Mirrors setRightAction for the left_action view, including keeping the previous listener
     * when listener is null.
     */
    public void setLeftAction(String text, View.OnClickListener listener) {
        if (mToolbar != null) {
            if (text == null) {
                mToolbar.findViewById(R.id.left_action).setVisibility(View.GONE);
            } else {
                ((TextView) mToolbar.findViewById(R.id.left_action)).setText(text);
                ((TextView) mToolbar.findViewById(R.id.left_action)).setTypeface(FontLoader.getTypeface(this, 2));
                if (listener != null) {
                    mToolbar.findViewById(R.id.left_action).setOnClickListener(listener);
                }
                mToolbar.findViewById(R.id.left_action).setVisibility(View.VISIBLE);
            }
        } else {
            Log.w(TAG, "Call setupToolbar() prior to setLeftAction()");
        }
    }

    /**
     * Throws a RuntimeException instead of returning null when the application does not extend
     * AnalyticsEnabledApplication, so call it only in apps that do.
     */
    protected AnalyticsHelper getAnalytics() {
        if (!(getApplication() instanceof AnalyticsEnabledApplication)) {
            throw new RuntimeException("This is not an analytics enabled application!");
        }
        return ((AnalyticsEnabledApplication) getApplication()).getAnalyticsHelper();
    }
}
