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

/** The scheme's remote keys: groups, visus, masks, arrows across screens, red/green, and keys it lacks. */
@RunWith(RobolectricTestRunner.class)
public class SchemeRulesTest {
	static final String NAK = "\u0015\r\n";
	Host h;

	@After
	public void tearDown() throws Exception {
		if (h != null) h.stop();
	}

	/** The reply's selection part: red/green, group, width, height, mask, mask column and row, "s", screen. */
	String key(String k) throws Exception {
		String r = h.send(k);
		return r.startsWith("\u001bS") ? r.substring(2, 15) : r;
	}

	@Test
	public void keysChangeTheChartAndItsReply() throws Exception {
		h = new Host().start(1).connect();
		Bitmap landolt = h.screen();
		assertEquals("0153020s00006", key("K05"));	// group 1 (E), screen 6 stays
		assertFalse(landolt.sameAs(h.screen()));
		assertEquals("0153020s00005", key("K10"));	// visus key 0.32: its screen
		assertEquals("0153220s00005", key("K25"));	// row mask
		assertEquals("0132220s00004", key("K26"));	// left with a row mask: the screen before
		assertEquals("0153220s00005", key("K28"));
		assertEquals("0132221s00004", key("K23"));	// up from the first row: last row of the screen before
		assertEquals("1132021s00004", key("K91"));	// red/green, mask off
		Bitmap rg = h.screen();
		assertEquals(Color.RED, rg.getPixel(10, 540) | 0xff000000);
		assertEquals(Color.GREEN, rg.getPixel(1910, 540) | 0xff000000);
		assertEquals("1111000s00002", key("K02"));	// visus 0.08: one sign
		assertEquals("1111000s00001", key("K23"));
		assertEquals("1111000s00000", key("K23"));
		assertTrue(h.send("K23").startsWith(NAK));	// above the first screen
		assertTrue(h.send("K64").startsWith(NAK));	// no such key
	}
}
