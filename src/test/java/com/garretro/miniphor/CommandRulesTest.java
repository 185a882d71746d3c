package com.garretro.miniphor;

import static org.junit.Assert.*;

import android.graphics.Color;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the command interpreter's jobs rest on: number fields, table steps, start defaults, stored settings. */
@RunWith(RobolectricTestRunner.class)
public class CommandRulesTest {
	static final String ESC = "\u001b";
	Host h;

	@After
	public void stop() throws Exception {
		if (h != null) h.stop();
	}

	@Test
	public void numberFieldsWrapClampAndStop() throws Exception {
		h = new Host().start(1).connect();
		assertTrue(h.send("CD 1 5").contains("CD0105\r\n"));	// blanks count as 0
		assertEquals(1050, h.app.Pref.getInt("Distance", 0));
		assertEquals("CD0105\r\n", h.send("CD05"));	// too short: echoes the saved one
		assertEquals("CSR1\r\n", h.send("CR7"));	// out of range: mode kept
		assertEquals("CVA01\r\n", h.send("CVA0.5003.0001.000"));	// stops at the first bad entry
		h.send("CF2300256999");
		assertEquals(44, h.app.Pref.getInt("Foto.bright", 0));
		assertEquals(0, h.app.Pref.getInt("Foto.contrast", -1));
		assertEquals(999, h.app.Pref.getInt("Foto.gamma", 0));
		h.send("CF1100100100");	// preview keeps the stored values
		assertEquals(44, h.app.fotoBright);
		h.send("CC12400255255120255255");	// hue 400 wraps to 40
		assertEquals("CC10040255255120255255\r\n", h.send("CC1?"));
		h.send("FC1");
		assertEquals(30000, h.app.milliContrastAkt);
		for (String s : new String[] {"FC+", "FC+", "FC+", "FC+"})
			h.send(s);
		assertEquals(100000, h.app.milliContrastAkt);	// stays at the table's end
		h.send("FC-");
		assertEquals(75000, h.app.milliContrastAkt);
		h.send("FX1");
		h.send("FY0");	// clears only its own axis
		assertEquals(1, h.app.screenHelper.getParallaxe());
	}

	@Test
	public void startDefaultsComeBackWithTheScreen() throws Exception {
		h = new Host().start(1).connect();
		h.send("FI1");
		assertTrue(h.send("CA1").matches("CA22\\d{4}0000000\r\n"));
		h.send("O0");
		h.send("O1");
		assertEquals(Color.BLACK, h.screen().getPixel(5, 5));	// inverse chart is the start default
		h.send("S0011000s01004");
		assertEquals("CA2S01004000000\r\n", h.send("CA1"));
		h.send("O0");
		assertTrue(h.send("O1").startsWith("O1\r\n" + ESC + "S0011000s01004"));
	}

	@Test
	public void settingsSurviveARestart() throws Exception {
		h = new Host().start(1).connect();
		for (String s : new String[] {"!1.30", "CD0300", "CM1", "CR0", "CSS0863", "CSZ007", "CW1", "CA2S01004"})
			h.send(s);
		h.stop();
		h = null;
		h = new Host().start(1).connect();
		String c = h.send("C?");
		assertTrue(c, c.startsWith("CD0300M1") && c.contains("SS0863") && c.contains("SZ007") && c.endsWith("A2S01004000000R0W1\r\n"));
		String desc = h.send("??");	// start test, and the remote's version kept per MAC
		assertTrue(desc, desc.startsWith(ESC + "S0011000s01004") && desc.endsWith("^D0^O0\r\n"));
	}
}
