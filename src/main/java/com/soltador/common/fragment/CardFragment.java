package com.soltador.common.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.soltador.common.R;

/**
 * A card screen: a toolbar, a scrolling list of cards (child fragments placed in
 * R.id.card_container, each tagged with its class's simple name) and, in the subclasses' layouts,
 * a button bar. Subclasses add their cards in {@link #addCards()} and fill them from an object of
 * type T in {@link #updateCards(Object)}.
 */
public abstract class CardFragment<T> extends ToolbarDialogFragment {

    private ScrollView mScrollView;

    @Override
    protected int getLayout() {
        return R.layout.fragment_cards;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View scrollView = view.findViewById(R.id.scroll_view);
        mScrollView = scrollView instanceof ScrollView ? (ScrollView) scrollView : null;
        // Restored cards come back by themselves; addCardFragments skips a tag already there.
        addCards();
    }

    /** Adds the screen's cards, with addCardFragments. */
    protected abstract void addCards();

    /** Fills the cards from the object. */
    protected abstract void updateCards(T object);

    /**
     * Adds the cards below each other to R.id.card_container, each tagged with its class's simple
     * name. A card whose tag is already present is not added again.
     */
    protected void addCardFragments(Fragment... fragments) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (Fragment fragment : fragments) {
            if (fragment == null) {
                continue;
            }
            String tag = fragment.getClass().getSimpleName();
            if (fm.findFragmentByTag(tag) == null) {
                ft.add(R.id.card_container, fragment, tag);
            }
        }
        ft.commitNow();
    }

    /** The card of that class, or null when it was not added. */
    @SuppressWarnings("unchecked")
    protected <C extends Fragment> C getCard(Class<C> cardClass) {
        return (C) getChildFragmentManager().findFragmentByTag(cardClass.getSimpleName());
    }

    /** Scrolls the list of cards back to its top. */
    public void scrollToTop() {
        if (mScrollView != null) {
            mScrollView.smoothScrollTo(0, 0);
        }
    }
}
