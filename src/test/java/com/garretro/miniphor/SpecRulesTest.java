package com.garretro.miniphor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of Spec_Factory the test jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SpecRulesTest {

	@Test	// scene, photo, slide and user background names from test IDs and image numbers
	public void baseFilenames() {
		assertEquals("easter_islands", Spec_Factory.getBaseFilename(25632, 0));
		assertEquals("lake_green", Spec_Factory.getBaseFilename(34932, 0));
		assertEquals("", Spec_Factory.getBaseFilename(34933, 0));
		assertEquals("desk", Spec_Factory.getBaseFilename(4006, 0));
		assertEquals("bg", Spec_Factory.getBaseFilename(24132, 1));
		assertEquals("bg2", Spec_Factory.getBaseFilename(24000, 2));
		assertEquals("foto3", Spec_Factory.getBaseFilename(22432, 3));
		assertEquals("slide", Spec_Factory.getBaseFilename(22200, 0));
		assertEquals("slide2", Spec_Factory.getBaseFilename(22200, 2));
		assertEquals("map", Spec_Factory.getBaseFilename(50100, 0));
		assertEquals("eye(en)", Spec_Factory.getBaseFilename(22300, 0));
	}

	@Test	// first licensed owner, background index, and the licence as "?s" and a selection see it
	public void ownerBackgroundAndLicence() throws Exception {
		Host h = new Host().start(1).connect();
		try {
			Spec_Factory f = h.app.theSpecs;
			assertEquals(8, f.GetFIfromID(21005));		// SpecFliesstext is registered twice: the first wins
			assertTrue(f.test[f.GetFIfromID(1004)] instanceof SpecRG);
			assertEquals(-1, f.GetFIfromID(99999));
			assertEquals(48, f.getBackgroundIDFromTestID(22000));
			assertEquals(64, f.getBackgroundIDFromTestID(24000));	// no user background
			assertEquals(32, f.getBackgroundIDFromTestID(5137));
			assertEquals(112, f.getBackgroundIDFromTestID(25132));
			assertEquals(272, f.getBackgroundIDFromTestID(35000));
			assertEquals(16, f.getBackgroundIDFromTestID(4004));

			MainActivity.wolt = 0;		// from here the built-in licence list decides
			assertEquals(-1, f.GetFIfromID(4505));
			assertTrue(f.GetFIfromID(17004) >= 0);		// every plate counts as 17000
			assertTrue(f.GetFIfromID(11137) >= 0);		// licensed through 11037
			String list = ChartJobsTest.list(h);
			assertTrue(list, list.contains("a05037") && list.contains("c04505") && list.contains("a17004") && list.contains("a11137"));
			assertTrue(h.send("S0011000s04505").startsWith("\u0015\r\n"));
			h.app.theLicenses.AddTestLic(4505);
			assertEquals("\u001bS0011000s04505Asti1@0.400\r\n", h.send("S0011000s04505"));
		} finally {
			h.stop();
		}
	}
}
