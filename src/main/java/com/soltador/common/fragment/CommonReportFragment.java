package com.soltador.common.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.soltador.common.R;
import com.soltador.common.activity.CommonReportActivity;
import com.soltador.common.activity.ToolbarActivity;
import com.soltador.common.helper.CommonReportFragmentHelper;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.helper.ReportHelper;
import com.soltador.objects.CommonReport;
import com.soltador.objects.Report;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;

import java.io.ByteArrayOutputStream;

/**
 * Base for screens that render a report layout to a bitmap and show it as an image in a WebView.
 * Subclasses must call setFragmentHelper before the view is created, because onViewCreated uses
 * the helper without a null check.
 */
public abstract class CommonReportFragment<T extends CommonReport> extends FontHandlingFragment {

	/**
	 * Argument key for the id of the report to load
	 */
	public static final String ARG_REPORT_ID = "ARG_REPORT_ID";
	
	
	public static final String TAG = "CommonReportFragment";

	/**
	 * Some attributes we might use locally.
	 */
	protected ViewGroup mReportView;

	/**
	 * Special link we have in the html of the report bitmap
	 */
	private static final String EDIT_REPORT_LINK = "/";

	/**
	 * If we have the gathered bitmap or not.
	 */
	private boolean mImageViewGenerated;

	/**
	 * UI components
	 */
	private WebView mWebView;
	private View mProgressContainer;

	/**
	 * Our report data entity
	 */
	private T mReport;

	/**
	 * Helper we use to show and hide necessary report items.
	 */
	private CommonReportFragmentHelper mFragmentHelper;

	/**
	 * Class for the helper methods to the report data
	 */
	private ReportHelper reportHelper;

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_report, container, false);

		// Report webview ui
		mWebView = (WebView) view.findViewById(R.id.webview);
		// Wide viewport with overview mode opens the image page fitted to the screen width, and
		// zoom controls let the user enlarge it.
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);

		mProgressContainer = view.findViewById(R.id.progress_container);
		ProgressBar pb = ((ProgressBar) view.findViewById(R.id.progress));
		pb.getIndeterminateDrawable().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.skf_blue), PorterDuff.Mode.SRC_IN));
		setFont(view.findViewById(R.id.progress_hint), FontHelper.FontStyle.BOLD);

		mReportView = (ViewGroup) view.findViewById(R.id.report_view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d(TAG, "OnViewCreated");

		// The listener is registered before createReportView so that it is in place when the
		// helper reports the inflated layout.
		mFragmentHelper.setReportLayoutInflatedListener(new CommonReportFragmentHelper.ReportLayoutInflatedListener() {

			@Override
			public void onReportLayoutInflated(View view) {
				// Only if we have context and have the report data loaded
				// Hide the report fields that not needed.
				if (mReport != null) {
					// With no report yet, the empty layout is still added and previewed; setReport
					// later attaches the data and rebuilds the preview.
					mFragmentHelper.attachReportData(view, mReport);
					reportHelper = new ReportHelper<T>(mReport);

					if (getActivity() instanceof CommonReportActivity) {
						if (!TextUtils.isEmpty(mReport.getName())) {
							((ToolbarActivity) getActivity()).setToolbarTitle(mReport.getName());
						} else {
							((ToolbarActivity) getActivity()).setToolbarTitle(getString(R.string.ReportKey));
						}
					}
				}

				// The layout must be inside mReportView before generatePreview captures that view
				// as a bitmap.
				mReportView.addView(view);
				generatePreview();
			}
		});

		mFragmentHelper.createReportView(getActivity(), mReportView);

		// Make sure we display the progress bar until we have the report
		// bitmap generated
		showProgress(true);

	}

	/**
	 * Runs once until the flag is cleared; setReport clears it to force a new preview. The bitmap
	 * is taken on the UI thread and only the PNG and HTML encoding runs in the background.
	 */
	protected void generatePreview() {
		Log.d(TAG, "generatePreview()");
		// First of all, generate the image containing the report
		// Create the report preview and show it when the preview is ready.
		if (isImageViewGenerated()) {
			return;
		}

		Bitmap bmp = ImageHelper.getBitmapFromView(mReportView);

		new CreateImageAsyncTask() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				// Before we create the html and fire the webview we need to
				// make sure we show the report view in order to get the
				// dimensions.
				showReportView(true);
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
			 */
			@Override
			protected void onPostExecute(String html) {
				super.onPostExecute(html);

				// The fragment may have been detached while the task ran; getResources and the
				// abstract callbacks below need it attached.
				if (!isAdded())
					return;

				// The flag is set first so that any generatePreview call made during the steps
				// below returns early.
				setImageViewGenerated(true);
				showReportView(false);
				showProgress(false);

				// Only the thumbnail fields are shown while the view is captured; showEntireReport
				// restores the full layout afterwards, so this order must hold.
				showOnlyThumbnailViews();

				Bitmap b = ImageHelper.getBitmapFromView(mReportView);

				// Creates thumbnail.
				Bitmap thumb;
				// If report is A4 format.
				if (b.getHeight() > (getResources().getDimension(R.dimen.height_of_a4) + 10.0f))
				{
					// Taller reports are cropped to one A4 page, with 10 px of slack. If
					// height_of_a4 is 1000 px, a 1011 px bitmap is cropped to 1000 px and a 1010
					// px bitmap is kept whole.
					thumb = Bitmap.createBitmap(b, 0, 0, 
							b.getWidth(), 
							(int)getResources().getDimension(R.dimen.height_of_a4)); 
				}
				else
				{
					thumb = b;
				}
				thumb = ImageHelper.scaleBitmap(
						thumb,
						(int) (getResources().getDimension(R.dimen.report_thumbnail_bitmap_width))
				);

				ContentValues cv = new ContentValues();
				// The thumbnail is only stored once a report has been set.
				cv.put("thumbnail", ImageHelper.getBytes(thumb));
				if (mReport != null)
					updateThumbnail(mReport.getId(), cv);
				showEntireReport();
			}
		}.execute(bmp);

	}

	public ReportHelper getReportHelper() {
		return reportHelper;
	}

	/**
	 * Logs the given report.
	 * 
	 * @param report
	 *            The current report
	 */
	@Deprecated
	public void updateReportValues(Report report) {
		// report must be non-null.
		Log.d(TAG, "updateReportValues(" + report.toShortString() + ")");
	}

	/**
	 * It takes care of the call of {@link ImageHelper#getBitmapFromView(View)}
	 * to read the whole report view into a bitmap and hides the report view
	 * after that step. The class keeps a reference to the bitmap internally by
	 * setting it on {@link #mWebView}.
	 * 
	 * @return The bitmap containing the report.
	 */
	@Deprecated
	public Bitmap createImageView() {
		// Synchronous form of generatePreview plus CreateImageAsyncTask; all the encoding runs on
		// the calling UI thread.
		Log.d(TAG, "createImageView()");
		// First of all, generate the image containing the report
		// Create the report preview and show it when the preview is ready.
		Bitmap bmp = ImageHelper.getBitmapFromView(mReportView);
		mReportView.setVisibility(View.GONE);

		// Create the html with the image and set it to the webview
		String imagePath;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 is ignored.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);

		imagePath = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
		String data = "<html><body>" +
				"<a href='{LINK_URL}'>" +
				"<img " +
				"src='{IMAGE_URL}' " +
					"style=\"margin:40px; width: 100%; height: auto;" +
				"\"" +
				"/>" +
				"</a>" +
				"</body></html>";

		// Replace image placeholder with the real one.
		data = data.replace("{IMAGE_URL}", "data:image/png;base64," + imagePath);
		// Replace link placeholder with the real one.
		data = data.replace("{LINK_URL}", EDIT_REPORT_LINK);
		// The "/" link in the page resolves against this base URL, so a tap on the image reaches
		// shouldOverrideUrlLoading.
		mWebView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "utf-8", "");

		// Each time we load a new html with the image view we need to recalc
		// the zoom (for different device resolutions)
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Replaces any client set by an earlier call.
		mWebView.setWebViewClient(new WebViewClient() {

			public void onPageFinished(WebView view, String url) {
				// Here is where we will do the size magic!
				// Calculate the logical diference of density
				// We check if we are still added
				if (!isAdded())
					return;

				DisplayMetrics displayMetrics = new DisplayMetrics();
				WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(displayMetrics);

				// Now, check the true screen size
				if (Build.VERSION.SDK_INT < 21 && displayMetrics.widthPixels < 600) {
					String myZoomFactor = String.valueOf(displayMetrics.density);
					mWebView.loadUrl("javascript:document.body.style.zoom = " + myZoomFactor + ";");
				} else {
					if (displayMetrics.density == 1.0f)
						mWebView.loadUrl("javascript:document.body.style.zoom = 2;");
				}

			}

			/**
			 * Interaction with the report at hand
			 * 
			 * (non-Javadoc)
			 * 
			 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView,
			 *      java.lang.String)
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// We know and only accept specific rules.
				if (url.contains(EDIT_REPORT_LINK)) {
					// Allow the report to be edited.
					if (!TextUtils.isEmpty(mReport.getSignatureFile())) {
						((IReportFragmentListener) getActivity()).onEditReport(true);
					} else {
						((IReportFragmentListener) getActivity()).onEditReport(false);
					}

					// True keeps the WebView from navigating to the link.
					return true;
				} else {
					return super.shouldOverrideUrlLoading(view, url);
				}

			}
		});

		return bmp;
	}

	/**
	 * Indicates if we can proceed to {@link #createImageView()}.
	 * 
	 * @return True if we have already performed {@link #createImageView()}. Or
	 *         false otherwise.
	 */
	public boolean isImageViewGenerated() {
		Log.d(TAG, "isImageViewGenerated()");
		return mImageViewGenerated;
	}

	/**
	 * Tell the class if it can proceed to {@link #createImageView()}.
	 * 
	 * @param imageViewGenerated
	 *            If fragment is ready to generate and show only the image.
	 */
	public void setImageViewGenerated(boolean imageViewGenerated) {
		Log.d(TAG, "setImageViewGenerated(" + imageViewGenerated + ")");
		this.mImageViewGenerated = imageViewGenerated;
	}

	/**
	 * Inner class, so it holds a reference to the fragment. It builds the image HTML off the UI
	 * thread and loads it in onPostExecute. The subclass in generatePreview calls super first, so
	 * the page loads before the thumbnail is made.
	 */
	public class CreateImageAsyncTask extends AsyncTask<Bitmap, Integer, String> {

		/**
		 *
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected String doInBackground(Bitmap... params) {
			// With no bitmap the result is null and onPostExecute loads nothing.
			if (params.length == 0) {
				return null;
			}

			Bitmap bmp = params[0];

			// Create the html with the image and set it to the webview
			String imagePath;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);

			imagePath = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
			String data = "<html><body>" +
						"<a href='{LINK_URL}'>" +
						"<img " +
							"src='{IMAGE_URL}' " +
							"style=\"margin:40px; width: 100%; height: auto;" +
						"\"" +
						"/>" +
						"</a>" +
					"</body></html>";

			// Replace image placeholder with the real one.
			data = data.replace("{IMAGE_URL}", "data:image/png;base64," + imagePath);
			// Replace link placeholder with the real one.
			data = data.replace("{LINK_URL}", EDIT_REPORT_LINK);

			return data;
		}

		/**
		 *
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(String data) {
			super.onPostExecute(data);

			// Same detach check as in generatePreview; mWebView and getActivity are used below.
			if (!isAdded())
				return;

						// If we have data
			if (data != null) {
				mWebView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "utf-8", "");

				// Each time we load a new html with the image view we need to
				// recalc
				// the zoom (for different device resolutions)
				mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.setWebViewClient(new WebViewClient() {

					public void onPageFinished(WebView view, String url) {
						// Here is where we will do the size magic!
						// Calculate the logical diference of density
						// We check if we are still added
						if (!isAdded())
							return;

						DisplayMetrics displayMetrics = new DisplayMetrics();
						WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
						wm.getDefaultDisplay().getMetrics(displayMetrics);

						// Now, check the true screen size
						if (Build.VERSION.SDK_INT < 21 && displayMetrics.widthPixels < 600) {
							String myZoomFactor = String.valueOf(displayMetrics.density);
							mWebView.loadUrl("javascript:document.body.style.zoom = " + myZoomFactor + ";");
						} else {
							if (displayMetrics.density == 1.0f)
								mWebView.loadUrl("javascript:document.body.style.zoom = 2;");
						}

					}

					/**
					 * Interaction with the report at hand
					 * 
					 * (non-Javadoc)
					 * 
					 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView,
					 *      java.lang.String)
					 */
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// We know and only accept specific rules.
						if (url.contains(EDIT_REPORT_LINK)) {
							// Allow the report to be edited.
							if (!TextUtils.isEmpty(mReport.getSignatureFile())) {
								((IReportFragmentListener) getActivity()).onEditReport(true);
							} else {
								((IReportFragmentListener) getActivity()).onEditReport(false);
							}

							return true;
						} else {
							return super.shouldOverrideUrlLoading(view, url);
						}

					}
				});
			}
		}

	}

	/**
	 * Sets the helper used to fill out all report's data field*.
	 * @param fragmentHelper
	 */
	protected void setFragmentHelper(CommonReportFragmentHelper fragmentHelper) {
		// fragmentHelper must be non-null, or getClass throws.
		Log.d(TAG, "setFragmentHelper(" + fragmentHelper.getClass().getSimpleName() + ")");
		this.mFragmentHelper = fragmentHelper;
	}

	/**
	 * Returns the report fragment helper object in charge to help building the
	 * report fragment.
	 * @return The report fragment helper
	 */
	protected CommonReportFragmentHelper getFragmentHelper() {
		return mFragmentHelper;
	}

	/**
	 * Each fragment has to know which are the currents references that we need
	 * to make to generate to base64 image for the html.
	 */
	public abstract void loadArguments(Bundle arguments);

	/**
	 * Sets the report to display on the fragment. The report fragment should
	 * hide all nodes that should be hidden, depending on the report data state
	 * (e.g. if condition field is not set then it should be invisible).
	 * 
	 * @param report
	 *            The report to be set to the fragment
	 */
	public void setReport(T report) {
		// report must be non-null.
		Log.d(TAG, "setReport(" + report.toShortString() + ")");

		this.mReport = report;

		showProgress(true);
		// machine_id is only found once the report layout has been inflated into mReportView.
		// Before that, the layout-inflated listener attaches this report instead.
		if (mReportView != null)
			if (mReportView.findViewById(R.id.machine_id) != null) {
				Log.d(TAG, "INIF1");
				mFragmentHelper.attachReportData(mReportView, mReport);
				reportHelper = new ReportHelper<T>(mReport);
				Log.d(TAG, "INIF2");
				// Clears the flag so that generatePreview builds a new image for the new data.
				setImageViewGenerated(false);
				Log.d(TAG, "INIF3");
				generatePreview();
			}
	}

	/**
	 * Sets the report helper object in charge to perform all the changes in the
	 * report fragment.
	 * 
	 * @param reportHelper
	 *            The report helper
	 */
	protected void setReportHelper(ReportHelper reportHelper) {
		this.reportHelper = reportHelper;
	}

	/**
	 * Returns the report data set to the fragment.
	 * 
	 * @return The report data entity
	 */
	public T getReport() {
		Log.d(TAG, "getReport()");
		return mReport;
	}

	/**
	 * Fires all the queries necessary to build the final report data object
	 * according. If this is meant to be used by a entity with one source table
	 * then the fragment which overrides this method will only be in charge of
	 * performing a loader call to get all the data object. If this is meant to
	 * be used by a entity with more than one source table, the fragment which
	 * overrides this method is in charge of gathering the data from all source
	 * tables and binding it in one object.
	 */
	public abstract void runQueryLoader(int loaderId, Bundle args);

	/**
	 * Each fragment has its own logic to create the thumbnail and this thumbnail
	 * is only a part of the report/image so each fragment has its logic to get
	 * it and send the appropriate values to update the thumbnail.
	 *
	 * @param id
	 *            The id of the report
	 * @param cv
	 *            The values holding the thumbnail
	 */
	protected abstract void updateThumbnail(long id, ContentValues cv);

	/**
	 * Function used to expand the report view for the user and to "collapse"
	 * the view if it is presented as an image.
	 */
	protected abstract void showEntireReport();

	/**
	 * Function used to "collapse" the report view if it is presented as an
	 * image. Each fragment should hide every field of his report that is just a
	 * small view of something.
	 */
	protected abstract void showOnlyThumbnailViews();

	/**
	 * Shows or hides the progress view of the fragment.
	 * 
	 * @param show
	 *            True if the view should be visible or false otherwise
	 */
	@SuppressWarnings("deprecation")
	protected void showProgress(boolean show) {
		Log.d(TAG, "showProgress(" + show + ")");

		if (mProgressContainer == null) {
			return;
		}

		// Visibility is only changed when it differs, which avoids needless relayouts.
		if (show && mProgressContainer.getVisibility() != View.VISIBLE) {
			mProgressContainer.setVisibility(View.VISIBLE);
		} else if (!show && mProgressContainer.getVisibility() != View.GONE) {
			mProgressContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows or hides the report entire view of the fragment.
	 * 
	 * @param show
	 *            True if the view should be visible or false otherwise
	 */
	@SuppressWarnings("deprecation")
	protected void showReportView(boolean show) {
		Log.d(TAG, "showReportView(" + show + ")");

		if (mReportView == null) {
			return;
		}

		if (show && mReportView.getVisibility() != View.VISIBLE) {
			mReportView.setVisibility(View.VISIBLE);
		} else if (!show && mReportView.getVisibility() != View.GONE) {
			mReportView.setVisibility(View.GONE);
		}
	}

	/**
	 * Utility method to get the reference to the {@link CommonReportActivity}
	 * that is the parent of this fragment.
	 * 
	 * @return The report activity parent of this fragment
	 * @throws ClassCastException
	 *             If the parent activity does not extend
	 *             {@link CommonReportActivity}
	 */
	public CommonReportActivity getReportActivity() throws ClassCastException {
		// Also throws, with no message, when the fragment is detached and getActivity returns
		// null.
		if (!(getActivity() instanceof CommonReportActivity)) {
			throw new ClassCastException();
		}

		return (CommonReportActivity) getActivity();
	}

}
