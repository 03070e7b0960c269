/*
 * Lets the user pick how many couplings a machine train has. The starting count arrives in the
 * fragment arguments, is read when the cards are added and is shown in one SelectCouplingsCard. A
 * pick on that card or the up button sends mCouplings to the host activity, which was stored as
 * the listener in onAttach.
 */
package com.soltador.train.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.soltador.common.fragment.CardFragment;
import com.soltador.train.R;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.views.cards.SelectCouplingsCard;

/**
 * Shows the SelectCouplingsCard, where the length of the machine train (its number of couplings)
 * is chosen. A picked row, the up button or a touch outside hands the number to the host.
 */
public class SelectCouplingsFragment extends CardFragment<MachineTrain> {

    /**
     * Bundle key under which newInstance stores the starting count.
     */
    private static final String ARG_COUPLINGS = "ARG_COUPLINGS";

    /**
     * Starts as the argument value and is replaced by each card pick. The up button sends it
     * unchanged, for example 3 if nothing was picked.
     */
    private int mCouplings;

    private OnSelectCouplingsFragmentChangedListener mListener;

    public static SelectCouplingsFragment newInstance(int couplings) {
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_COUPLINGS, couplings);

        SelectCouplingsFragment fragment = new SelectCouplingsFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    public SelectCouplingsFragment() {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.MachineInfoNumberOfElementsKey);
        setSubTitle(null);
        setUp(R.string.MachineInformationKey, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                triggerSelectCouplingEvent();
            }
        });
        setNext(null);
    }

    @Override
    protected void updateCards(MachineTrain machine) {
    }

    @Override
    protected void addCards() {
        // getArguments() is only non-null when the fragment was built with newInstance; the
        // no-argument constructor alone leaves it null.
        mCouplings = getArguments().getInt(ARG_COUPLINGS);
        addCardFragments(SelectCouplingsCard.newInstance(mCouplings));
    }

    /**
     * The host activity must implement OnSelectCouplingsFragmentChangedListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (OnSelectCouplingsFragmentChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSelectCouplingsFragmentChangedListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // getCard returns null when the card is not attached; then no listener is set and picks on
        // the card never reach the host.
        SelectCouplingsCard card = getCard(SelectCouplingsCard.class);

        if (card != null) {
            card.setListener(new SelectCouplingsCard.OnSelectCouplingsCardChangedListener() {

                @Override
                public void onSelectedCouplings(int couplings) {
                    mCouplings = couplings;
                    triggerSelectCouplingEvent();
                }

                @Override
                public void onCardClicked(SelectCouplingsCard card) {
                }
            });
        }
    }

    /**
     * Needs mListener, which is only set in onAttach; a call before attach throws
     * NullPointerException.
     */
    public void triggerSelectCouplingEvent() {
        mListener.onSelectedCouplings(mCouplings);
    }

    public interface OnSelectCouplingsFragmentChangedListener {

        void onSelectedCouplings(int couplings);
    }
}
