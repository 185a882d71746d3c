/*
 * Checks that an Image written with saveAsPG3 keeps its header fields and pixels when loaded back,
 * and that plain PNGs and missing files report no PG3 header. It also checks that Circle draws a
 * ring with a transparent hole and that its extra argument limits the drawing to one quadrant.
 */
package com.garretro.miniphor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageRulesTest {
	/**
	 * Only builds the activity; no lifecycle call runs, so onCreate does not start.
	 */
	MainActivity app = Robolectric.buildActivity(MainActivity.class).get();

	@Test
	public void pg3KeepsHeaderAndPixelsAndPlainImagesHaveNoHeader() {
		String dir = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
		Image img = new Image(app, null, 40, 30);
		img.Fill(Color.WHITE);
		img.Rect(5, 5, 14, 9, Color.RED);
		img.getHeaderInfo().version = 3;
		img.getHeaderInfo().distance = 4000;
		img.getHeaderInfo().midX = 7;
		assertTrue(img.saveAsPG3(dir + "/bg1.pg3"));

		Image back = new Image(app, null, 40, 30);
		assertTrue(back.Load(dir + "/bg1.pg3"));
		assertEquals(4000, back.getHeaderInfo().distance);
		assertEquals(7, back.getHeaderInfo().midX);
		assertEquals("bg1.pg3", back.getHeaderInfo().filenameChk);
		// (10,7) falls inside the red rectangle whether its last two numbers are a corner or a
		// size, and (20,20) falls outside it either way.
		assertEquals(Color.RED, back.GetPixel(10, 7));
		assertEquals(Color.WHITE, back.GetPixel(20, 20));
		assertEquals(3, Image.getPg3Version(dir + "/bg1.pg3"));
		assertTrue(Image.checkPG3file(dir + "/bg1.pg3"));

		// a plain png has no header, and ScreenHelper decodes it from byte 0
		img.Save(dir + "/plain.png");
		assertEquals(0, Image.getPG3HeaderSize(dir + "/plain.png"));
		assertEquals(-1, Image.getPg3Version(dir + "/plain.png"));
		// A file that does not exist gives the same -1 as a headerless PNG.
		assertEquals(-1, Image.getPg3Version(dir + "/missing.pg3"));
		assertTrue(new File(dir + "/plain.png").length() > 0);
	}

	@Test
	public void ringsLeaveTheirHoleAndQuadrantMasksCutThem() {
		Image img = new Image(app, null, 100, 100);
		img.fillTransparent();
		img.Circle(50, 50, 20, 40, Color.BLACK);
		// (50,20) lies 30 px from the centre, between 20 and 40. The centre lies inside the inner
		// 20, so it stays transparent.
		assertEquals(Color.BLACK, img.GetPixel(50, 20));
		assertEquals(Color.TRANSPARENT, img.GetPixel(50, 50));
		img.fillTransparent();
		img.Circle(50, 50, 0, 40, Color.BLACK, 2);	// upper left only
		// (30,30) lies about 28 px from the centre, inside 40. (70,30) and (30,70) lie at the same
		// distance in other quadrants, so only the mask leaves them empty.
		assertEquals(Color.BLACK, img.GetPixel(30, 30));
		assertEquals(Color.TRANSPARENT, img.GetPixel(70, 30));
		assertEquals(Color.TRANSPARENT, img.GetPixel(30, 70));
	}
}
