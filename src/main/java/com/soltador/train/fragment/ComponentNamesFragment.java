/*
 * Lets the user edit component names on one EditComponentNamesCard, starting from names passed in
 * the fragment arguments. Edits on the card are written into mNames by position. The up action
 * passes that array to the host activity through OnComponentNamesFragmentChangedListener.
 */
package com.soltador.train.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.soltador.common.fragment.CardFragment;
import com.soltador.train.R;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.views.cards.EditComponentNamesCard;

public class ComponentNamesFragment extends CardFragment<MachineTrain> {

    private static final String TAG = ComponentNamesFragment.class.getSimpleName();

    private static final String ARG_COMPONENT_NAMES = "ARG_COMPONENT_NAMES";

    private String[] mNames;

    private OnComponentNamesFragmentChangedListener mListener;

    public static ComponentNamesFragment newInstance(String[] componentNames) {
        Bundle arguments = new Bundle();
        arguments.putStringArray(ARG_COMPONENT_NAMES, componentNames);

        ComponentNamesFragment fragment = new ComponentNamesFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    public ComponentNamesFragment() {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.MachineInfoElementNamesKey);
        setSubTitle(null);
        // Pressing up reports the current names to the activity.
        setUp(R.string.MachineInformationKey, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                triggerComponentNamesChangedEvent();
            }
        });
        setNext(null);
    }

    @Override
    protected void updateCards(MachineTrain machine) {
    }

    @Override
    protected void addCards() {
        // mNames is filled when the cards are added, and the listener set in onStart writes into
        // it, so it has to be set before any edits arrive.
        mNames = getArguments().getStringArray(ARG_COMPONENT_NAMES);
        addCardFragments(EditComponentNamesCard.newInstance(mNames));
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement the listener; otherwise the cast fails and is
            // rethrown with a message naming the activity.
            mListener = (OnComponentNamesFragmentChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnComponentNamesFragmentChangedListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        EditComponentNamesCard card = getCard(EditComponentNamesCard.class);

        if (card != null) {
            card.setListener(new EditComponentNamesCard.OnEditComponentNamesCardChangedListener() {

                @Override
                public void onComponentNameChanged(int component, String name) {
                    // component is used directly as an array position, so it must lie between 0
                    // and the number of names passed in minus one.
                    mNames[component] = name;
                }

                @Override
                public void onFocusChanged(boolean focusState) {
                }

                @Override
                public void onCardClicked(EditComponentNamesCard card) {
                }
            });
        }
    }

    public void triggerComponentNamesChangedEvent() {
        // Sends the array that the card's edits have updated, so the activity gets every change
        // made so far.
        mListener.onComponentNamesChanged(mNames);
    }

    public interface OnComponentNamesFragmentChangedListener {

        void onComponentNamesChanged(String[] newNames);
    }
}
