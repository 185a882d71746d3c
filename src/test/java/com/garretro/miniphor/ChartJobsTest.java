package com.garretro.miniphor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.util.function.IntPredicate;

/** Tests selected over the Bluetooth remote by "S0011000s<id>", their reply and what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class ChartJobsTest {
	static final String ESC = "\u001b", NAK = "\u0015\r\n";
	Host h;

	@After
	public void stop() throws Exception {
		if (h != null) h.stop();
	}

	Host start() throws Exception {
		h = new Host().start(1);
		return h.connect();
	}

	String sel(int id) throws Exception {
		return h.send(String.format("S0011000s%05d", id));
	}

	String active() {
		Spec_Factory f = h.app.theSpecs;
		return f.activeTest < 0 ? "" : f.test[f.activeTest].getClass().getSimpleName();
	}

	/** Pixels on a 4-pixel grid of the screen that match. */
	int count(IntPredicate p) {
		Bitmap b = h.screen();
		int n = 0;
		for (int y = 0; y < b.getHeight(); y += 4)
			for (int x = 0; x < b.getWidth(); x += 4)
				if (p.test(b.getPixel(x, y))) n++;
		return n;
	}

	/** Points where the screen alternates line by line, as the line-separated stereo images do. */
	int striped() {
		Bitmap b = h.screen();
		int n = 0;
		for (int y = 0; y < b.getHeight() - 2; y++)
			for (int x = 0; x < b.getWidth(); x += 4)
				if (b.getPixel(x, y) != b.getPixel(x, y + 1) && b.getPixel(x, y) == b.getPixel(x, y + 2)) n++;
		return n;
	}

	/** The "?s" list; it comes in more than one piece. */
	static String list(Host h) throws Exception {
		String s = h.send("?s");
		for (int i = 0; i < 5 && !s.endsWith("\r\n"); i++) s += h.reply();
		return s;
	}

	static boolean dark(int c) { return Color.red(c) + Color.green(c) + Color.blue(c) < 150; }

	@Test	// first licensed owner started, old one stopped; mono and photo paths reach the screen; a scheme key ends the test
	public void specFactoryDisplayPath() throws Exception {
		start();
		assertEquals(ESC + "S0011000s01004Mono R/G@2442 8-8 360063\r\n", sel(1004));
		assertEquals("SpecRG", active());
		assertEquals(0xffff0000, h.screen().getPixel(100, 540));
		assertEquals(0xff00ff00, h.screen().getPixel(1820, 540));
		assertEquals(ESC + "S0011000s22000Logo\r\n", sel(22000));
		assertEquals("SpecPicture", active());
		assertEquals(0, count(c -> c == 0xffff0000));
		assertTrue(count(c -> c == 0xff1e1e78) > 1000);
		assertEquals(NAK + ESC + "S0011000s22000Logo\r\n", sel(99999));
		assertTrue(h.send("K01").startsWith(ESC + "S005"));
		assertFalse(h.app.theSpecs.IsActive());
	}

	@Test	// mono charts, black on white without line separation
	public void monoCharts() throws Exception {
		start();
		assertEquals(ESC + "S0011000s04505Asti1@0.400\r\n", sel(4505));
		assertEquals("SpecAsti", active());
		int asti = count(ChartJobsTest::dark);
		assertTrue(asti > 10);
		assertTrue(striped() < 20);
		assertEquals(ESC + "S0011000s07004Dots\r\n", sel(7004));
		assertEquals("SpecPunkte", active());
		assertTrue(count(ChartJobsTest::dark) > 100 && count(ChartJobsTest::dark) != asti);
		assertEquals(NAK + ESC + "S0011000s07004Dots\r\n", sel(4506));
	}

	@Test	// registered new tests: ETDRS rows and Amsler grids
	public void etdrsAndAmsler() throws Exception {
		start();
		assertTrue(sel(20305).startsWith(ESC + "S0011000s20305ETDRS@S0053000"));
		assertEquals("SpecETDRS", active());
		assertTrue(count(c -> c == Color.BLACK) > 300);
		assertTrue(sel(20405).startsWith(ESC + "S0011000s20405ETDRS R@S0053000"));
		assertEquals(ESC + "S0011000s18105Amsler 1\r\n", sel(18105));
		assertEquals("SpecAmsler", active());
		int grid1 = count(c -> c == Color.WHITE);
		assertEquals(ESC + "S0011000s18705Amsler 7\r\n", sel(18705));
		assertTrue(grid1 > 1000 && count(c -> c == Color.WHITE) != grid1 && count(c -> c == Color.BLACK) > 20000);
		assertEquals(NAK + ESC + "S0011000s18705Amsler 7\r\n", sel(18805));
	}

	@Test	// binocular charts drawn line by line for the two eyes
	public void binocularCharts() throws Exception {
		start();
		assertEquals(ESC + "S0011000s05037Cross +\r\n", sel(5037));
		assertEquals("SpecKreuz", active());
		int cross = striped();
		assertTrue(cross > 500);
		assertEquals(ESC + "S0011000s12037Stereo@20\r\n", sel(12037));
		assertEquals("SpecStereo", active());
		assertTrue(striped() > 500 && striped() != cross);
		assertEquals(NAK + ESC + "S0011000s12037Stereo@20\r\n", sel(5437));
	}

	@Test	// photo scenes, 2D and 3D, and a user background that is not there
	public void photoScenes() throws Exception {
		start();
		assertEquals(ESC + "S0011000s25000Easter Islands\r\n", sel(25000));
		assertEquals("SpecPicture", active());
		assertTrue(count(c -> c == 0xffdc0000) > 1000);
		int flat = striped();
		assertEquals(ESC + "S0011000s25132Easter Islands\r\n", sel(25132));
		assertTrue(count(c -> c == 0xff0000dc) > 1000);
		assertTrue(striped() > flat + 1000);
		assertEquals(NAK + ESC + "S0011000s25132Easter Islands\r\n", sel(24000));
	}

	static boolean orange(int c) { return Color.red(c) > 150 && Color.red(c) - Color.green(c) > 40 && Color.blue(c) < 100; }
	static boolean green(int c) { return Color.green(c) > 120 && Color.green(c) - Color.red(c) > 40; }

	@Test	// colour vision plates and the noise test
	public void colourVision() throws Exception {
		start();
		assertEquals(ESC + "S0011000s17000Ishihara@W1\r\n", sel(17000));
		assertEquals("SpecIshihara", active());
		assertTrue(count(ChartJobsTest::orange) > 1000 && count(ChartJobsTest::green) > 1000);
		assertEquals(ESC + "S0011000s17905Matsubara@W6\r\n", sel(17905));
		assertEquals("SpecMatsubara", active());
		assertTrue(count(ChartJobsTest::orange) > 1000 && count(ChartJobsTest::green) > 1000);
		assertEquals(ESC + "S0011000s17800IshiLand@0.000\r\n", sel(17800));
		assertTrue(count(ChartJobsTest::orange) > 1000);
		assertEquals(NAK + ESC + "S0011000s17800IshiLand@0.000\r\n", sel(17999));
		// the noise test draws its own pictures (blue noise placeholders) from a delayed post
		assertTrue(sel(19304).startsWith(ESC + "S0011000s19304@00200\n\r"));
		assertTrue(count(c -> c == 0xff0000ff) > 1000 && count(ChartJobsTest::orange) == 0);
		assertTrue(h.send("K26").startsWith(ESC + "S0011000s19304@0010"));	// one step down: 20 to 10 Hz
		SpecSchrageRauschen sr = (SpecSchrageRauschen) h.app.theSpecs.test[h.app.theSpecs.GetFIfromID(19304)];
		h.send("K31");				// 16 small pictures, then back to the 8 large ones while beyond the 8th
		while (sr.bitmapCounter <= 8) h.pump(20);
		h.send("K23");
		h.pump(500);
		assertTrue(count(c -> c == 0xff0000ff) > 1000);
	}

	@Test	@Config(qualifiers = "w1280dp-h800dp-land-mdpi")	// the plates on a screen less than 1024 pixels high
	public void colourVisionSmallScreen() throws Exception {
		start();
		sel(17000);
		assertTrue(count(ChartJobsTest::orange) > 1000 && count(ChartJobsTest::green) > 1000);
		sel(17905);
		assertTrue(count(ChartJobsTest::orange) > 1000 && count(ChartJobsTest::green) > 1000);
	}

	@Test	// adaptive procedures; ISO 19498 reports its step
	public void procedures() throws Exception {
		start();
		assertTrue(sel(5805).matches("(?s)" + ESC + "S0011000s05805Contrast B@S0011000c\\d\\d0\\.080@W50\\.00% \\(1 / 18\\)\r\n"));
		assertEquals("SpecBach", active());
		assertTrue(count(c -> c != Color.WHITE) > 20);
		assertTrue(sel(5905).matches("(?s)" + ESC + "S0011000s05905Acuity B@S0011000c\\d\\d0\\.100@W0\\.1 \\(1 / 18\\)\r\n"));
		String iso = sel(103);
		assertTrue(iso.matches(ESC + "S00110000\\d\\.\\d\\d\\d@W0/0=0%\r\n"));
		assertEquals("SpecISO19498", active());
		assertEquals(NAK + iso, sel(5705));
	}

	@Test	// the acuity procedure with the E instead of the Landolt ring
	public void procedureWithE() throws Exception {
		h = new Host().create(1);
		h.app.Pref.edit().putBoolean("BAcuity_Landolt", false).commit();
		h.resume().connect();
		for (int i = 0; i < 12; i++) {	// each start draws one of the E's four directions
			assertTrue(sel(5905).contains("Acuity B@S0011000e"));
			sel(1004);
		}
	}

	@Test	// a slide handed over in the files folder is shown; film and animation are not listed without their files
	public void mediaTests() throws Exception {
		Bitmap slide = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
		slide.eraseColor(Color.MAGENTA);
		try (FileOutputStream o = new FileOutputStream(RuntimeEnvironment.getApplication().getFilesDir() + "/Slide0.jpg")) {
			slide.compress(Bitmap.CompressFormat.JPEG, 100, o);
		}
		start().pump(3000);	// the background cache is built from the block folder
		h.toApp.close();	// the remote hangs up, the app goes to the background and comes back:
		h.pump(500);
		h.controller.pause().resume();	// the tests count what is cached now
		h.connect();
		String list = list(h);
		assertFalse(list.contains("51000") || list.contains("51100") || list.contains("14400"));
		assertTrue(list.contains("22200"));
		assertEquals(ESC + "S0011000s22200Slide1/1\r\n", sel(22200));
		assertTrue(count(c -> Color.red(c) > 200 && Color.blue(c) > 200 && Color.green(c) < 60) > 10000);
		assertEquals(NAK + ESC + "S0011000s22200Slide1/1\r\n", sel(51000));
	}

	@Test	// device tests: Binophor sets; the Active Frame test needs its frame
	public void deviceTests() throws Exception {
		start();
		String desc = h.app.getSerialDesc();
		assertEquals(NAK + desc, sel(10105));
		assertEquals(ESC + "S0011100s40000Meso@c020.100\r\n", sel(40000));
		assertEquals("SpecBinophor", active());
		assertTrue(count(c -> c == 0xffa0a0a0) > 3000);
		// the Binophor replies from a thread that ends at once; Host's pipe reader does not outlive it, so no reply is read here
		sel(40500);
		assertEquals(40500, h.app.theSpecs.lastID);
		assertTrue(count(c -> c == Color.WHITE) > 3000 && count(c -> c == 0xffa0a0a0) == 0);
		h.app.Pref.edit().putInt("Tisch.rotateDisplay", 1).commit();	// the display is turned
		sel(40000);
		sel(41300);
		h.pump(2000);
		assertTrue(count(c -> c == Color.WHITE) > 1000);	// the random dots are drawn
	}
}
