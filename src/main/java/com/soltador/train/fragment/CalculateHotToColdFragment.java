/*
 * Hosts a CalculateHotToColdCard for a machine train taken from the fragment arguments. Once
 * started, it wires the card's hot and cold buttons to open the HotMeasurementItems and
 * ColdMeasurementItems activities. Results coming back to the fragment are shown as toasts: the
 * request code for every result, and two string extras from the returned intent when the request
 * code is 0 and the result is OK.
 */
package com.soltador.train.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.soltador.activity.ColdMeasurementItems;
import com.soltador.activity.HotMeasurementItems;
import com.soltador.common.fragment.CommonCalculationsFragment;
import com.soltador.train.R;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.views.cards.CalculateHotToColdCard;

public class CalculateHotToColdFragment<T extends MachineTrain> extends CommonCalculationsFragment {
    T mMachineTrain;

    private OnCalculateFeetValuesCardChangedListener mOnCalculateFeetValuesCardChangedListener;

    public void setListener(OnCalculateFeetValuesCardChangedListener listener) {
        mOnCalculateFeetValuesCardChangedListener = listener;
    }

    public static CalculateHotToColdFragment newInstance(MachineTrain machineTrain) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("ARG_MACHINE", machineTrain);

        CalculateHotToColdFragment fragment = new CalculateHotToColdFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    public CalculateHotToColdFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The train is read before super.onCreate, so it is already set during the base class's
        // creation; the cast to T is unchecked.
        mMachineTrain = (T) getArguments().getParcelable("ARG_MACHINE");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.HotAlignmentCheckKey);
    }

    @Override
    protected void updateCards(Object object) {
            // do nothing
    }


    @Override
    protected void addCards() {
        addCardFragments(CalculateHotToColdCard.newInstance(mMachineTrain));
    }

    @Override
    public Bundle getCalculatedResults() {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is toasted with its request code before any check.
        Toast.makeText(getContext(), "REQUEST CODE :"+requestCode , Toast.LENGTH_LONG).show();

        if (requestCode == 0) {
            // The returned intent and its extras are read only when the request code is 0 and the
            // result is RESULT_OK.
            if (resultCode == getActivity().RESULT_OK) {
                String name = data.getExtras().getString("KEY_REPORT_NAME");
                String address = data.getExtras().getString("KEY_REPORT_TIME");
                Toast.makeText(getContext(), "Name is : " + name + " Address : " + address, Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // getCard may return null when the card is not present, and in that case no listener is
        // attached.
        CalculateHotToColdCard card = (CalculateHotToColdCard) getCard(CalculateHotToColdCard.class);

        if (card != null) {
            // Only onHotPressed and onColdPressed act. They use startActivity, so those activities
            // return nothing through onActivityResult.
            card.setListener(new CalculateHotToColdCard.OnCalculateFeetValuesCardChangedListener() {
                @Override
                public void onNewValues(CalculateHotToColdCard card) {

                }

                @Override
                public void onCalculatePressed() {

                }

                @Override
                public void onHotPressed() {
                    Intent i =new Intent(getContext(), HotMeasurementItems.class);
                    startActivity(i);
                }

                @Override
                public void onColdPressed() {
                    Intent i =new Intent(getContext(), ColdMeasurementItems.class);
                    startActivity(i);
                }

                @Override
                public void onCardClicked(CalculateHotToColdCard card) {

                }
            });
        }
    }


    /**
     * Mirrors the card's own listener callbacks; an implementation can be stored through
     * setListener.
     */
    public interface OnCalculateFeetValuesCardChangedListener {

        void onNewValues(CalculateHotToColdCard card);

        void onCalculatePressed();

        void onHotPressed();

        void onColdPressed();

        void onCardClicked(CalculateHotToColdCard card);
    }
}
