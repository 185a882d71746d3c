/*
 * Robolectric tests that drive the app through the Bluetooth remote and check each command's
 * reply, the stored preferences and the screen's pixels. Each test calls start, which creates,
 * starts and connects a Host kept in h, then sends commands with h.send and reads further replies
 * with h.reply; stop ends that Host after every test.
 */
package com.garretro.miniphor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Handshake, screen power, display modifiers, configuration and calibration commands over the Bluetooth remote. */
@RunWith(RobolectricTestRunner.class)
public class CommandJobsTest {
	/**
	 * NAK plus CR LF is prefixed to a reply when a command is refused; ESC opens each chart
	 * description.
	 */
	static final String NAK = "\u0015\r\n", ESC = "\u001b";
	Host h;

	Host start() throws Exception {
		h = new Host().start(1);
		return h.connect();
	}

	@After
	public void stop() throws Exception {
		// h stays null when a test fails before start, so there is nothing to stop then.
		if (h != null) h.stop();
	}

	SharedPreferences pref() {
		return h.app.Pref;
	}

	int px(int x, int y) {
		return h.screen().getPixel(x, y);
	}

	/** Darkest green level of the chart's middle. */
	int darkest() {
		android.graphics.Bitmap b = h.screen();
		int min = 255;
		// Sampling every second pixel from 255 downwards gives 0 when a black optotype lies in the
		// area and stays high on a greyed chart.
		for (int y = 400; y < 650; y += 2)
			for (int x = 700; x < 1250; x += 2)
				min = Math.min(min, Color.green(b.getPixel(x, y)));
		return min;
	}

	@Test
	public void job08Handshake() throws Exception {
		start();
		// Before the "!" handshake the description has no "^D0^O0" ending; after it, it has.
		assertFalse(h.send("??").contains("^D0^O0"));
		assertEquals("!1.30\r\n", h.send("!1.30"));
		assertEquals("1.30", pref().getString("00:11:22:33:44:55", null));
		String desc = h.send("??");
		assertTrue(desc, desc.startsWith(ESC + "S0253020s00006Ferne@") && desc.endsWith("^D0^O0\r\n"));
		// The remote's clock is sent 60 s ahead; the offset is checked to within 5000 ms to allow
		// for transfer time.
		long remote = System.currentTimeMillis() + 60000;
		assertEquals("", h.send("=D" + remote));
		assertEquals(60000, h.app.lTimeOffset, 5000);
		assertEquals("Polaphor Version 1.33\r\n", h.send("?"));
		assertEquals("?ca01a05\r\n", h.send("?c"));
		assertEquals("?fR0C0I0O0X0Y0Z0\r\n", h.send("?f"));
		String list = h.send("?s");
		// The "?s" list can arrive in several pieces, so up to five more replies are read until it
		// ends with a newline.
		for (int i = 0; i < 5 && !list.endsWith("\n"); i++) list += h.reply();
		assertTrue(list.startsWith("?sa") && list.contains("a01004") && list.contains("a05037"));
		assertEquals("Ixyz", h.send("Ixyz"));
		assertEquals("v01.33", h.send("Cv"));
		assertEquals("NPOL144711", h.send("CN"));
		// Each CB entry is five digits, a colon, a number and a semicolon.
		assertTrue(h.send("CB").matches("CB( \\d{5}:\\d+;)+\r\n"));
		String c = h.send("C?");
		assertTrue(c, c.startsWith("CD0400M0v01.33I") && c.contains("NBPOL144711NM00:1A:7D:DA:71:13SS609SX0202ST001SZ005SA030SO120")
				&& c.contains("CM255320F100100100P19201080A2206300000000R1W0\r\n"));
		assertEquals("", h.send("?x"));	// unknown query: no answer
	}

	@Test
	public void job09ScreenPower() throws Exception {
		start();
		assertEquals("O1\r\n", h.send("O?"));
		// A chart is made active first, so that O0 can be seen to stop it.
		assertTrue(h.send("S0011000s01004").startsWith(ESC + "S0011000s01004"));
		assertEquals("O0\r\n", h.send("O0"));
		assertFalse(h.app.theSpecs.IsActive());
		assertEquals(Color.BLACK, px(5, 5));
		assertEquals("O0\r\n", h.send("O?"));
		// Switching on from off answers "O1" and then the start chart's description.
		assertTrue(h.send("O1").startsWith("O1\r\n" + ESC + "S0253020s"));
		assertEquals(Color.WHITE, px(5, 5));
		assertTrue(h.send("O1").startsWith(ESC + "S0253020s"));	// on already: chart again, no O1
		// K48 toggles the power: here off, then on again.
		assertEquals("O0\r\n", h.send("K48"));
		assertEquals("O0\r\n", h.send("O?"));
		assertTrue(h.send("K48").startsWith("O1\r\n" + ESC));
		assertEquals("O1\r\n", h.send("O?"));
		assertEquals(NAK, h.send("O5"));
		assertEquals(NAK, h.send("O12"));
	}

	@Test
	public void job10DisplayModifiers() throws Exception {
		start();
		// FI1 inverts the chart, giving a black corner and a white centre optotype.
		assertTrue(h.send("FI1").startsWith(ESC + "S0253020s"));
		assertEquals(Color.BLACK, px(5, 5));
		assertEquals(Color.WHITE, px(960, 540));	// centre optotype
		h.send("FI0");
		assertEquals(Color.WHITE, px(5, 5));
		assertTrue(h.send("FC1").startsWith(ESC + "S0253020s"));
		// FC1 greys the chart: the corner is below full green and the middle's darkest green stays
		// above 100.
		assertTrue(Color.green(px(5, 5)) < 255 && darkest() > 100);	// grey chart
		h.send("FC0");
		assertEquals(Color.WHITE, px(5, 5));
		assertEquals(0, darkest());
		assertEquals("", h.send("FD0"));
		assertFalse(pref().getBoolean("DistanceDefaultOn", true));
		h.send("FO1");
		assertTrue(h.app.screenHelper.get4O());
		h.send("FZ1");
		assertEquals(3, h.app.screenHelper.getParallaxe());
		h.send("FZ0");
		assertEquals(0, h.app.screenHelper.getParallaxe());
		String spec = h.send("S0011000s01004");
		// With test 1004 active, an unknown F command returns NAK followed by that test's
		// description.
		assertEquals(NAK + spec, h.send("FQ1"));	// an F the active test does not take
	}

	@Test
	public void job11Configuration() throws Exception {
		start();
		// The distance field is stored times ten: CD0500 gives 5000.
		assertTrue(h.send("CD0500").contains("CD0500\r\n"));
		assertEquals(5000, pref().getInt("Distance", 0));
		assertEquals("CM1\r\n", h.send("CM1"));
		assertTrue(pref().getBoolean("Mirror", false));
		assertEquals("CSR2\r\n", h.send("CR2"));
		assertEquals(2, pref().getInt("Random", 0));
		assertEquals("CSS0863\r\n", h.send("CSS0863"));
		// 863 is stored divided by 25.4, about 33.98.
		assertEquals(863 / 25.4, pref().getFloat("ScreenSize", 0), 0.01);
		assertEquals("", h.send("CSX1202"));
		assertEquals(12, pref().getInt("Separation", 0));
		assertEquals("CST002\r\n", h.send("CST002"));
		assertEquals(2, pref().getInt("ScreenSaverType", 0));
		assertEquals("CSZ010\r\n", h.send("CSZ010"));
		// The screensaver time is in minutes and stored in ms: 10 times 60000 is 600000; CSO090
		// gives 90 times 60000.
		assertEquals(600000, pref().getInt("ScreenSaverTime1", 0));
		assertEquals("CSO090\r\n", h.send("CSO090"));
		assertEquals(5400000, pref().getInt("DeviceOffTime", 0));
		assertEquals("CW1\r\n", h.send("CW1"));
		assertEquals(75, pref().getInt("WhiteBreak", 0));
		// a new chart of the scheme: its sign is hidden while the looper's clock stands, and back after the break
		View sign = h.app.findViewById(R.id.LayerTestZeichen);
		// K05 is written directly, without waiting for a reply, so the sign's visibility can be
		// watched while the main looper is idled in 10 ms steps, at most 300 times.
		h.toApp.write("K05\r".getBytes());
		h.toApp.flush();
		for (int i = 0; i < 300 && sign.getVisibility() == View.VISIBLE; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(View.INVISIBLE, sign.getVisibility());
		h.reply();
		assertEquals(View.VISIBLE, sign.getVisibility());
		String cv = h.send("CV?");
		assertTrue(cv, cv.startsWith("CV0.") && cv.contains("0.6300.7000.800") && cv.endsWith("\r\n"));
		assertEquals("CVA02\r\n", h.send("CVA0.5001.000"));
		assertEquals("CA2106300100000\r\n", h.send("CA2106300100"));
		assertEquals(630, pref().getInt("StartVisus", 0));
		assertEquals(1, pref().getInt("StartRG", 0));
		assertEquals("CA2S01004000000\r\n", h.send("CA2S01004"));
		assertEquals(1004, pref().getInt("StartSpec", 0));
		assertEquals(NAK, h.send("CX"));
	}

	@Test
	public void job12Calibration() throws Exception {
		start();
		assertEquals("CC10332255140152255120\r\n", h.send("CC1?"));
		assertEquals("CC40255\r\n", h.send("CC4?"));
		// CC11 only previews the colours: the screen changes but Filter.red is not stored until
		// CC12.
		assertEquals("", h.send("CC11000255255120255255"));	// preview only
		assertEquals(0xffff0000, px(1300, 140));
		assertEquals(0xff00ff00, px(1300, 940));
		assertFalse(pref().contains("Filter.red"));
		h.send("CC12000255255120255255");
		assertEquals(0xffff0000, pref().getInt("Filter.red", 0));
		assertEquals(0xff00ff00, pref().getInt("Filter.green", 0));
		assertEquals("CC10000255255120255255\r\n", h.send("CC1?"));
		h.send("CC42200150");
		assertEquals(Color.rgb(200, 200, 200), px(5, 5));
		assertEquals(150, pref().getInt("MKH.size", 0));
		assertEquals("CC40200\r\n", h.send("CC4?"));
		h.send("CF1100100100");
		int bright = px(5, 5);
		// CF2 stores brightness 50, and the corner's blue falls below what the CF1 preview at 100
		// showed.
		assertEquals("", h.send("CF2050100100"));
		assertTrue(Color.blue(px(5, 5)) < Color.blue(bright));
		assertEquals(50, pref().getInt("Foto.bright", 0));
		assertEquals(NAK, h.send("CC3200025525512025525"));	// one digit short
	}
}
