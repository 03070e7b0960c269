/*
 * Shows the certification-expired line when the certification period of either of two Tksa71 units
 * has run out. setCertificationDates does nothing unless both units are Tksa71. It only ever makes
 * the line visible and never hides it.
 */
package com.soltador.common.view.statusviews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soltador.common.R;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.measuringunit.Tksa71;
import com.soltador.utilities.Log;

import java.util.Calendar;

public class Tksa71CertificationRow extends AbstractCertificationRow {

	public static final String TAG = Tksa71CertificationRow.class.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.certification_row, container, false);
	}

	@Override
	public void setCertificationDates(MeasuringUnit s, MeasuringUnit m) {
		try {
			if ((s instanceof Tksa71) && (m instanceof Tksa71)) {
				boolean expired = false;
				// A timestamp of zero skips that unit's check.
				int timeS = ((Tksa71) s).getCertificationTimestamp();
				int timeM = ((Tksa71) m).getCertificationTimestamp();
				Calendar c = Calendar.getInstance();
				Calendar now = Calendar.getInstance();

				// Timestamps count seconds from 2001-01-01 UTC; shift them to the Unix epoch.
				if (timeS != 0) {
					// For example, 86400 becomes 978393600 Unix seconds, then times 1000 for
					// milliseconds; the long literals keep the sum from overflowing int. The
					// configured number of months is then added to get the expiry moment.
					c.setTimeInMillis((timeS + 978307200L) * 1000L);
					c.add(Calendar.MONTH,
							getResources().getInteger(R.integer.certification_time_months));
					expired = now.after(c);
				}
				if (timeM != 0) {
					c.setTimeInMillis((timeM + 978307200L) * 1000L);
					c.add(Calendar.MONTH,
							getResources().getInteger(R.integer.certification_time_months));
					// If either unit is past its expiry, the pair counts as expired.
					expired = expired || now.after(c);
				}
				if (expired) {
					getView().findViewById(R.id.certification_expired_row).setVisibility(
							View.VISIBLE);
				}
			}
		} catch (java.lang.NullPointerException e) {
			// Any NullPointerException in the checks is logged at debug level and leaves the row
			// as it was.
			Log.d(TAG, "Tksa71 threw NPE. Probably calibration data hasn't been received yet...");
		}
	}
}
