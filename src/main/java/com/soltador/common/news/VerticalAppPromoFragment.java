/*
 * Shows a promotion for another app and, on its button, opens that app's store page, falling back
 * to a web link when no app handles the market link. Creating the fragment marks the news as
 * viewed in the default shared preferences, and the close button finishes the hosting activity.
 */
package com.soltador.common.news;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.soltador.common.R;
import com.soltador.utilities.Log;

/**
 * The news: the promotion of the vertical shaft alignment app, with a link to its store page.
 * Once shown, the grid's news tile loses its "new" banner ("NewsViewed").
 */
public class VerticalAppPromoFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "VerticalAppPromoFragment";

    /**
     * Package id used in both store links, so changing it changes both.
     */
    private static final String VERTICAL_SHAFT_ALIGNMENT_PACKAGE = "com.soltador.vertical";

    public static VerticalAppPromoFragment newInstance() {
        return new VerticalAppPromoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate, before any view exists, so the news counts as viewed once the fragment
        // is created; apply() writes in the background.
        PreferenceManager.getDefaultSharedPreferences(requireContext().getApplicationContext())
                .edit().putBoolean("NewsViewed", true).apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vertical_app_promo, container, false);
        // Both buttons share this fragment as listener; onClick tells them apart by view id.
        view.findViewById(R.id.promo_get_app).setOnClickListener(this);
        view.findViewById(R.id.promo_close).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.promo_get_app) {
            Log.d(TAG, "open the store page of " + VERTICAL_SHAFT_ALIGNMENT_PACKAGE);
            try {
                // The market: link needs an installed store app; without one startActivity throws
                // ActivityNotFoundException and the web link below is opened instead.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + VERTICAL_SHAFT_ALIGNMENT_PACKAGE)));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + VERTICAL_SHAFT_ALIGNMENT_PACKAGE)));
            }
        } else if (v.getId() == R.id.promo_close) {
            // Closes the whole host activity, not only this fragment.
            getActivity().finish();
        }
    }
}
