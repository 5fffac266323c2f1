/*
 * Checks uexThumb.getImageThumb through Host. Callbacks reach the page as cbThumb(id, status,
 * path), with '0' for a thumbnail that was written and '1' when the source can't be read. The
 * written file must be a JPEG scaled to the requested width with the source's aspect ratio kept.
 */
package com.synoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quasanor.app.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class getThumbTest {
	@Test
	public void thumbnailIsAJpegSampledDownAtTheQualityOfItsType() throws Exception {
		Host host = new Host();
		File dir = Files.createTempDirectory("thumb").toFile();
		File source = new File(dir, "photo.png");
		// The colours vary along a diagonal so the picture isn't uniform, which makes JPEG size
		// depend on the last argument.
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 400; x++) {
			photo.setPixel(x, x % 300, 0xff336699 + x);
		}
		try (FileOutputStream out = new FileOutputStream(source)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		File best = new File(dir, "best.jpg");
		File small = new File(dir, "small.jpg");
		host.run("uexThumb.getImageThumb [\"1\",\"" + source + "\",\"" + best + "\",\"100\",\"0\"]");
		assertEquals("javascript:uexThumb.cbThumb(1,'0','" + best + "');", host.page.scripts.get(0));
		// Same source and width, but the last argument is '3' instead of '0'; this output must
		// come out smaller than the first.
		host.run("uexThumb.getImageThumb [\"2\",\"" + source + "\",\"" + small + "\",\"100\",\"3\"]");
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(best.getPath(), bounds);
		byte[] jpeg = Files.readAllBytes(best.toPath());
		// 0xFFD8 starts every JPEG, which shows the PNG source was re-encoded.
		assertEquals(0xffd8, (jpeg[0] & 0xff) << 8 | (jpeg[1] & 0xff));
		assertEquals(100, bounds.outWidth);
		// Width 100 out of 400 keeps the 4:3 ratio, so the height is 300 × 100 / 400 = 75.
		assertEquals(75, bounds.outHeight);
		assertTrue(best.length() + " > " + small.length(), best.length() > small.length());
	}

	@Test
	public void missingOrUndecodableSourceAnswersStatusOne() throws Exception {
		Host host = new Host();
		host.run("uexThumb.getImageThumb [\"3\",\"/no/such/photo.jpg\",\"/tmp/never.jpg\",\"100\"]");
		// A missing source answers with an empty path, while the undecodable file below still
		// echoes its target path.
		assertEquals("javascript:uexThumb.cbThumb(3,'1','');", host.page.scripts.get(0));
		File text = File.createTempFile("notes", ".jpg");
		Files.writeString(text.toPath(), "not an image");
		host.run("uexThumb.getImageThumb [\"4\",\"" + text + "\",\"" + text + ".thumb\",\"100\"]");
		assertEquals("javascript:uexThumb.cbThumb(4,'1','" + text + ".thumb');", host.page.scripts.get(1));
	}
}
