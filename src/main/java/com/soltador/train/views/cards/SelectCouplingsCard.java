/*
 * Lists the train lengths from a resource array as tappable rows, each tagged with its coupling
 * count and labelled with the component count, one more than the couplings. The initial coupling
 * count comes from the fragment arguments; tapping a row changes it, recolors the rows and tells
 * the listener. Only the row matching the current count shows blue text and a blue-tinted check
 * icon at its end; all others are black with no icon.
 */
package com.soltador.train.views.cards;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.soltador.common.helper.FontHelper;
import com.soltador.common.view.cards.FocusableCard;
import com.soltador.train.R;
import com.soltador.utilities.Log;

public class SelectCouplingsCard extends FocusableCard {

	/**
	 * Index of the right-hand drawable in the array that getCompoundDrawables returns, ordered
	 * left, top, right, bottom.
	 */
	private static final int DRAWABLE_END = 2;
	public static final String TAG = SelectCouplingsCard.class.getSimpleName();
	private static final String ARG_COUPLINGS = "ARG_COUPLINGS";

	/**
	 * Currently selected coupling count; rows are compared against it by their tag.
	 */
	private int mCouplings;
	private LinearLayout mList;
	private OnSelectCouplingsCardChangedListener mOnSelectComponentsCardChangedListener;

	public SelectCouplingsCard() {
		// Required empty public constructor
	}

	public void setListener(OnSelectCouplingsCardChangedListener listener) {
		this.mOnSelectComponentsCardChangedListener = listener;
	}

	public static SelectCouplingsCard newInstance(int couplings) {
		Bundle bundle = new Bundle();
		bundle.putInt(ARG_COUPLINGS, couplings);
		SelectCouplingsCard card = new SelectCouplingsCard();
		card.setArguments(bundle);
		return card;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are expected to be set through newInstance; without the key the selection
		// starts at 0.
		if (getArguments().containsKey(ARG_COUPLINGS)) {
			mCouplings = getArguments().getInt(ARG_COUPLINGS);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.select_couplings_card, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnSelectComponentsCardChangedListener != null) {
					mOnSelectComponentsCardChangedListener.onCardClicked(SelectCouplingsCard.this);
				}
			}
		});

		mList = (LinearLayout) view.findViewById(R.id.list);

		// Each value in the resource array becomes one row, in array order.
		final int[] couplings = getResources().getIntArray(R.array.machine_train_lengths);
		for (int i = 0; i < couplings.length; i++) {
			mList.addView(inflateRow(couplings[i]));
		}

		updateSelectedRow();
	}

	private View inflateRow(int couplings) {
		final RelativeLayout view = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.machine_train_element_row, mList, false);
		// The tag holds the row's coupling count, read back by the click listener and by
		// updateSelectedRow.
		view.setTag(couplings);
		view.setOnClickListener(mRowClickListener);

		AppCompatTextView text = (AppCompatTextView) setFont(view.findViewById(R.id.text), FontHelper.FontStyle.BOLD);
		Drawable drawable = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_check_white_18px);
		// API 17 and later place the check icon at the end edge using relative drawables; older
		// versions load it as a vector compat drawable and place it on the right.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			text.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
		} else {
			drawable = VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ic_check_white_18px, null);
			text.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
		}
		text.setText(convertCouplingNumberToComponentNumber(couplings));

		return view;
	}

	private String convertCouplingNumberToComponentNumber(int componentElements) {
		// The label shows components rather than couplings, so a row for 3 couplings shows 4 in
		// the formatted string.
		return getString(R.string.MachineInfoElementsKey, Integer.toString(componentElements + 1));
	}

	private void setCouplings(int couplings) {
		Log.d(TAG,"setCouplings(" + couplings + ")");

		// Tapping the already selected row changes nothing and sends no callback.
		if (mCouplings != couplings) {
			mCouplings = couplings;
			updateSelectedRow();

			if (mOnSelectComponentsCardChangedListener != null) {
				mOnSelectComponentsCardChangedListener.onSelectedCouplings(couplings);
			}
		}
	}

	private void updateSelectedRow() {
		for (int i = 0; i < mList.getChildCount(); i++) {
			final View child = mList.getChildAt(i);
			final int value = (Integer) child.getTag();
			final TextView text = (TextView) child.findViewById(R.id.text);

			if (value == mCouplings) {
				text.setTextColor(getResources().getColor(R.color.skf_blue));
				// An existing end icon is only tinted; a row that had its icon cleared as
				// unselected gets a new one with explicit bounds, since
				// setCompoundDrawablesRelative does not size it.
				Drawable drawable = text.getCompoundDrawables()[DRAWABLE_END];
				if (drawable != null){
					drawable.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.skf_blue), PorterDuff.Mode.SRC_IN));
				} else {
					drawable = getResources().getDrawable(R.drawable.ic_check_white_18px);
					drawable.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.skf_blue), PorterDuff.Mode.SRC_IN));
					drawable.setBounds(0,0,drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());

					text.setCompoundDrawablesRelative(null, null, drawable, null);
				}
			} else {
				text.setTextColor(getResources().getColor(R.color.black));
				// Unselected rows lose their check icon entirely, which is why reselecting a row
				// may have to recreate it.
				text.setCompoundDrawablesRelative(null, null, null, null);
			}
		}
	}

	private View.OnClickListener mRowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int tag = (Integer) v.getTag();
			setCouplings(tag);
		}
	};

	public interface OnSelectCouplingsCardChangedListener {
		void onSelectedCouplings(int couplings);

		void onCardClicked(SelectCouplingsCard card);
	}

}
