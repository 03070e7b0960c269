package com.soltador.common.object;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.soltador.utilities.ImageHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class ReduceBitmapSize {

	public static Bitmap decodeFile(File f) {
		try {

			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(f);
			try {
				BitmapFactory.decodeStream(in, null, o);
			} finally {
				ImageHelper.closeQuietly(in);
			}

			// The new size we want to scale to
			final int REQUIRED_SIZE = 75;
			// Find the correct scale value. It should be the power of 2.
			int scale = 1;
			// Doubles the sample size while both halved sides stay at least 75, so neither side
			// drops below 75. For 1000x600 this gives 8, which decodes to about 125x75.
			while (o.outWidth / scale / 2 >= REQUIRED_SIZE
					&& o.outHeight / scale / 2 >= REQUIRED_SIZE)
				scale *= 2;

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			FileInputStream in2 = new FileInputStream(f);
			try {
				return BitmapFactory.decodeStream(in2, null, o2);
			} finally {
				ImageHelper.closeQuietly(in2);
			}
		} catch (FileNotFoundException e) {
		}
		return null;
	}
}
