/*
 * Shows a card where the user picks a "hot" and a "cold" measurement result, displays the name,
 * date and thumbnail of each pick, and enables a calculate button once both are present. The hot,
 * cold and calculate buttons only forward clicks to the registered listener; the host then pushes
 * its choices back through setHotResult and setColdResult. Those setters write into views looked
 * up in onViewCreated and use the formatter made in onCreate, so they must be called after both
 * have run. Every setter ends in valuesUpdated, which keeps the button state in step with the two
 * stored results. The offset and angle getters report cold minus hot.
 */
package com.soltador.common.view.cards;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.objects.MeasurementResult;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CalculateHotColdCard<T extends MeasurementResult> extends FontHandlingFragment {

    public static final String TAG = CalculateHotColdCard.class.getSimpleName();

    /**
     * May stay null; every click handler checks it before calling, so clicks with no listener do
     * nothing.
     */
    private OnCalculateFeetValuesCardChangedListener mOnCalculateFeetValuesCardChangedListener;

    private ImageView mHotThumbImage;
    private ImageView mColdThumbImage;

    private ValueFormatter mValueFormatter;

    private TextView mHotNameText;
    private TextView mHotDateText;
    private TextView mColdNameText;
    private TextView mColdDateText;

    private String mHotName;
    private String mColdName;
    private Date mHotDate;
    private Date mColdDate;
    private Bitmap mHotThumb;
    private Bitmap mColdThumb;
    private long mHotReportId;
    private long mColdReportId;

	private ButtonRectangle mCalculate;

    /**
     * Built with the no-argument constructor, so dates use the default pattern and symbols of the
     * device locale.
     */
    private SimpleDateFormat mSimpleDateFormat;

    /**
     * The selections that drive valuesUpdated and the difference getters; both are null until the
     * matching setter runs.
     */
    private T hotResult;
    private T coldResult;
    private T mHotResult;
    private T mColdResult;

    public interface OnCalculateFeetValuesCardChangedListener {
        void onCardClicked(CalculateHotColdCard card);
        void onNewValues(CalculateHotColdCard card);
        void onColdPressed();
        void onHotPressed();
        void onCalculatePressed();
    }

    public void setListener(OnCalculateFeetValuesCardChangedListener listener) {
        mOnCalculateFeetValuesCardChangedListener = listener;
    }

	/**
	 * Returns the raw type with an empty argument Bundle; nothing in this class reads arguments
	 * back.
	 */
	public static CalculateHotColdCard newInstance() {
		Bundle args = new Bundle();
		CalculateHotColdCard fragment = new CalculateHotColdCard();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        mSimpleDateFormat = new SimpleDateFormat();

        // Needed before onViewCreated, which formats the card title with this formatter's offset
        // unit.
        mValueFormatter = ValueFormatter.getInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.calculate_hot_cold_card, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        ((TextView) setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD)).setText(getString(R.string.FeetValuesHeaderKey, mValueFormatter.getOffsetUnit()));

        view.findViewById(R.id.hot_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mOnCalculateFeetValuesCardChangedListener != null) {
                    mOnCalculateFeetValuesCardChangedListener.onHotPressed();
                }
            }
        });
        mHotNameText = (TextView) setFont(view.findViewById(R.id.hot_name), FontHelper.FontStyle.BOLD);
        mHotDateText = (TextView) setFont(view.findViewById(R.id.hot_date), FontHelper.FontStyle.LIGHT);
        mHotThumbImage = (ImageView) view.findViewById(R.id.hot_thumbnail);

        view.findViewById(R.id.cold_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mOnCalculateFeetValuesCardChangedListener != null) {
                    mOnCalculateFeetValuesCardChangedListener.onColdPressed();
                }
            }
        });
        mColdNameText = (TextView) setFont(view.findViewById(R.id.cold_name), FontHelper.FontStyle.BOLD);
		mColdDateText = (TextView) setFont(view.findViewById(R.id.cold_date), FontHelper.FontStyle.LIGHT);
		mColdThumbImage = (ImageView) view.findViewById(R.id.cold_thumbnail);

		mCalculate = (ButtonRectangle) setFont(view.findViewById(R.id.calculate_button), FontHelper.FontStyle.BOLD);

		mCalculate.setRippleSpeed(60);
		// Starts disabled; only valuesUpdated turns it on, once both results are set.
		mCalculate.setEnabled(false);
		mCalculate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mOnCalculateFeetValuesCardChangedListener != null) {
					mOnCalculateFeetValuesCardChangedListener.onCalculatePressed();
				}
			}
		});

        setFont(view.findViewById(R.id.hint), FontHelper.FontStyle.LIGHT);
	}

    /**
     * Enables the button only when both results are non-null and disables it otherwise, so a later
     * state change always leaves the button matching the current pair.
     */
    private void valuesUpdated() {
        boolean ok = (hotResult != null && coldResult != null);
        if(ok) {
			mCalculate.setEnabled(true);
        } else {
            mCalculate.setEnabled(false);
        }
    }

    public void setHotResult(long reportId, String name, Date date, String thumb, T result) {
        // The log line calls date.toString() and result.getId(), so a null date or result throws
        // here before any field changes.
        Log.d(TAG, "setHotResult(" + reportId + ", " + name + ", " + date.toString() + ", " + thumb + ", " + result.getId() + ")");
        mHotReportId = reportId;
        hotResult = result;
        mHotName = name;
        mHotNameText.setText(name);
        mHotDate = date;
        mHotDateText.setText(mSimpleDateFormat.format(date));
        mHotDateText.setVisibility(View.VISIBLE);

        // With a null thumb the view keeps whatever image it already had, and mHotThumb keeps the
        // earlier bitmap, yet the view is still made visible.
        if(thumb != null) {
            setThumbnail(mHotThumbImage, thumb);
        }
        mHotThumbImage.setVisibility(View.VISIBLE);

		valuesUpdated();
    }

    public void setColdResult(long reportId, String name, Date date, String thumb, T result) {
		Log.d(TAG, "setColdResult(" + reportId + ", " + name + ", " + date.toString() + ", " + thumb + ", " + result.getId() + ")");
		mColdReportId = reportId;
        coldResult = result;
        mColdName = name;
        mColdNameText.setText(name);
		mColdDate = date;
		mColdDateText.setText(mSimpleDateFormat.format(date));
		mColdDateText.setVisibility(View.VISIBLE);

		if(thumb != null) {
			setThumbnail(mColdThumbImage, thumb);
		}
		mColdThumbImage.setVisibility(View.VISIBLE);

		valuesUpdated();
    }

	/**
	 * The decoded bitmap is kept for getHotThumb or getColdThumb, and posted to the UI thread only
	 * while the fragment is attached. After detachment it is not shown.
	 */
	private void setThumbnail(final ImageView imageView, final String thumb) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int density = metrics.densityDpi;
		// Decode and scale off the UI thread, then post the result back
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap result = ImageHelper.readBitmap(thumb);
				final Bitmap finalBitmap = ImageHelper.scaleBitmap(result, ImageHelper.getThumbnailSize());
				// The slot is chosen by comparing view references, so a view other than the two
				// thumbnails still gets its image but stores no bitmap.
				if(imageView == mHotThumbImage) {
					mHotThumb = finalBitmap;
				} else if(imageView == mColdThumbImage) {
					mColdThumb = finalBitmap;
				}

				final android.app.Activity activity = getActivity();
				if(activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							imageView.setImageBitmap(finalBitmap);
						}
					});
				}
			}
		}).start();
	}

    public T getHotResult() {
        return hotResult;
    }

    public T getColdResult() {
        return coldResult;
    }

    /**
     * Example: cold 1.5 and hot 0.5 give 1.0. Returns 0 while either pick is missing, so 0 alone
     * cannot tell "no selection" from equal values; the other three getters follow the same rule.
     */
    public double getVerticalOffset() {
        if(hotResult != null && coldResult != null) {
            return coldResult.getVerticalOffset() - hotResult.getVerticalOffset();
        } else {
            return 0;
        }
    }

    public double getVerticalAngle() {
        if(hotResult != null && coldResult != null) {
            return coldResult.getVerticalAngle() - hotResult.getVerticalAngle();
        } else {
            return 0;
        }
    }

    public double getHorizontalOffset() {
        if(hotResult != null && coldResult != null) {
            return coldResult.getHorizontalOffset() - hotResult.getHorizontalOffset();
        } else {
            return 0;
        }
    }

    public double getHorizontalAngle() {
        if(hotResult != null && coldResult != null) {
            return coldResult.getHorizontalAngle() - hotResult.getHorizontalAngle();
        } else {
            return 0;
        }
    }

    public String getHotName() {
        return mHotName;
    }

    public String getColdName() {
        return mColdName;
    }

    public Date getHotDate() {
        return mHotDate;
    }

    public Date getColdDate() {
        return mColdDate;
    }

    public Bitmap getHotThumb() {
        return mHotThumb;
    }

    public Bitmap getColdThumb() {
        return mColdThumb;
    }

    /**
     * Both report ids read 0 until the matching setter has run.
     */
    public long getHotReportId() {
        return mHotReportId;
    }

    public long getColdReportId() {
        return mColdReportId;
    }
}
