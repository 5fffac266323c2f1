/*
 * Makes a JPEG thumbnail for script calls. getImageThumb reads the operation id, source path,
 * target path, target width and an optional quality type from its arguments, then checks the
 * source with fileIsExists. It decodes a down-sampled bitmap, writes it, and reports to
 * uexThumb.cbThumb with status 0 for success or 1 for failure.
 */
package com.synoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

public class getThumb extends EUExBase {

	public getThumb(Context context, EBrowserView view) {
		super(context, view);
	}

	@Override
	protected boolean clean() {
		return false;
	}

	public void getImageThumb(String[] parm) {

		String opid = parm[0];
		String imagePath = parm[1];
		String savePath = parm[2];
		float thumbWidth = Float.parseFloat(parm[3]);
		int quality = 100;
		// 0原图,2高质量,3最小
		if (parm.length >= 5) {
			int qualityType = Integer.parseInt(parm[4]);
			if (qualityType == 0) {
				quality = 100;
			} else if (qualityType == 2) {
				quality = 50;
			} else if (qualityType == 3) {
				quality = 20;
			} else {
				quality = 80;
			}

		}

		int status;
		if (fileIsExists(imagePath)) {

			BitmapFactory.Options newOpts = new BitmapFactory.Options();
			newOpts.inJustDecodeBounds = true;
			// This pass only fills outWidth and outHeight and decodes no pixels, so the returned
			// bitmap is discarded.
			Bitmap bitmap = BitmapFactory.decodeFile(imagePath, newOpts);
			newOpts.inJustDecodeBounds = false;
			// The sample factor is taken from width alone and truncated. For example, 4000 px wide
			// with thumbWidth 300 gives 13, and the decoder may round that down to a power of two,
			// so the result is never narrower than requested. Zero or a negative value, from a
			// smaller image or a failed bounds read, falls back to 1.
			int sampleSize = (int) (newOpts.outWidth / thumbWidth);
			if (sampleSize <= 0)
				sampleSize = 1;
			newOpts.inSampleSize = sampleSize;
			bitmap = BitmapFactory.decodeFile(imagePath, newOpts);
			try {
				if (bitmap == null)
					throw new IOException("not an image: " + imagePath);
				File f = new File(savePath);
				FileOutputStream fOut = new FileOutputStream(f);
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fOut);
				fOut.flush();
				fOut.close();
				status = 0;
			} catch (FileNotFoundException e) {
				status = 1;
				Log.i("FileNotFoundException", "FileNotFoundException");
				e.printStackTrace();
			} catch (IOException e) {
				status = 1;
				e.printStackTrace();
			}

		} else {
			status = 1;
			// Only a nonexistent source clears the path; a decode or write failure reports status
			// 1 and keeps the target path.
			savePath = "";
		}

		// opid is inserted unquoted, so it must be a valid JavaScript expression such as a number;
		// status and path are single-quoted.
		String jsCallBack = "javascript:uexThumb.cbThumb(" + opid
				+ ",\'"
				+ status
				+ "\',\'"
				+ savePath
				+ "\');";
		onCallback(jsCallBack);
	}

	public boolean fileIsExists(String filepath) {
		boolean exists;
		try {
			File f = new File(filepath);
			if (!f.exists()) {
				exists = false;
			} else {
				exists = true;
			}

		} catch (Exception e) {
			// Also covers a null path, since new File(null) throws.
			exists = false;
		}
		return exists;
	}

}
