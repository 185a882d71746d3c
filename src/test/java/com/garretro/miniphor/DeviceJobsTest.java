package com.garretro.miniphor;

import static org.junit.Assert.*;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The dongle and the serial remotes, fed with the bytes the devices send. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
	Host h;

	@After
	public void tearDown() throws Exception {
		if (h != null) h.stop();
		D2xxManager.detachAll();
	}

	/**
	 * Starts like Host.start. Between onCreate (built-in licence loaded) and onResume (devices opened)
	 * it sets the licence's serial and Nidek values and adds a scheme, from test code only, as onCreate
	 * adds test licences for type 6; the built-in licence has none of them.
	 */
	Host start(int wolt, int serial, int nidek, int scheme) {
		if (serial == 0 && nidek == 0 && scheme == 0) return h = new Host().start(wolt);
		h = new Host().create(wolt);
		Object lics = ReflectionHelpers.getField(h.app.theLicenses, "MyLics");
		ReflectionHelpers.setField(lics, "seriell", serial);
		ReflectionHelpers.setField(lics, "nidek", nidek);
		if (scheme != 0) ReflectionHelpers.callInstanceMethod(lics, "AddSchemeLic", ClassParameter.from(int.class, scheme));
		return h.resume();
	}

	/** Starts and connects the Bluetooth remote (Bluetooth.stop waits for the accept thread, which only a connection ends). */
	Host run(int wolt, int serial, int nidek, int scheme) throws Exception {
		return start(wolt, serial, nidek, scheme).connect();
	}

	/** Dongle frame: text, its length and byte sum mod 36 as one digit 0-9/A-Z each, CR. */
	static String frame(String s) {
		int sum = 0;
		for (char c : s.toCharArray()) sum += c;
		return s + d36(s.length() % 36) + d36(sum % 36) + "\r";
	}

	static char d36(int v) { return (char) (v < 10 ? '0' + v : 'A' + v - 10); }

	/** Remote frame: sender, flags, key code, inverted key code, inverted sender. */
	static String remote(int sender, int code, int inv) {
		return frame(String.format("P%02X60%02X%02X%02X", sender, code, inv, ~sender & 255));
	}

	static String hex(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) b.append(String.format("%02X", (int) c));
		return b.toString();
	}

	void feed(FT_Device dev, String s) {
		dev.peerWrite(s.getBytes());
		h.pump(600);
	}

	static String out(FT_Device dev) { return new String(dev.peerRead()); }

	@Test
	public void dongleRemoteKeysAndExtSerial() throws Exception {
		FT_Device dev = D2xxManager.attach("Polaphor HD Dongle", "D1");
		run(1, 0, 0, 0);
		assertTrue(out(dev).startsWith(frame("?")));	// version query "?1R\r"
		Scheme s = h.app.theScheme;
		int g = s.GetGroupAkt();
		feed(dev, remote(Dongle.riDefault, 1, 0xFE));		// key 1 -> "K01": next group
		assertNotEquals(g, s.GetGroupAkt());
		assertEquals(2, h.app.strg);
		g = s.GetGroupAkt();
		feed(dev, remote(Dongle.riDefault, 1, 0xFD));		// inverted code wrong: dropped
		assertEquals(g, s.GetGroupAkt());
		out(dev);
		feed(dev, remote(Dongle.riDefault, 10, 0xF5));	// key 37, free key without function: error beep
		assertEquals(frame("s3"), out(dev));
		feed(dev, frame("X" + hex("?\r\n")));			// "?" on the external serial port, answered there
		assertEquals(frame("x" + hex("Polaphor Version 1.33\r\n")), out(dev));
	}

	@Test
	public void nidekCodesViaDongle() throws Exception {
		FT_Device dev = D2xxManager.attach("Polaphor HD Dongle", "D1");
		run(1, 0, 1, 0);	// Nidek licence 1: scheme 3
		assertTrue(out(dev).contains(frame("m1")));		// InitNidek for firmware up to 2.00
		feed(dev, frame("N970601"));			// standard code 6: group 1, page 1
		Scheme s = h.app.theScheme;
		assertEquals(3, s.GetID());
		assertEquals(1, s.GetGroupAkt());
		assertEquals(1, s.getScreenAkt());
		assertFalse(s.GetRG());
		assertTrue(out(dev).contains(frame("o1")));		// acknowledged
		assertTrue(h.reply().startsWith("\u001bS01"));
		feed(dev, frame("N972601"));			// the same code shifted by 0x2000: red/green
		assertTrue(s.GetRG());
		feed(dev, frame("N97F701"));			// contrast 25 %
		assertEquals(25000, h.app.milliContrastAkt);
		feed(dev, frame("N974001"));			// special code: test 5037
		assertEquals(5037, h.app.theSpecs.GetActivetestID());
		out(dev);
		feed(dev, frame("N97EE01"));			// unknown code: error beep
		assertTrue(out(dev).contains(frame("s3")));
	}

	@Test
	public void topconIR() throws Exception {
		FT_Device dev = D2xxManager.attach("Polaphor HD Dongle", "D1");
		run(1, 0, 0, 19);		// scheme 19: the CSV tables
		Scheme s = h.app.theScheme;
		feed(dev, frame("T00" + Integer.toHexString(123)));	// 1gp: group 2, page 3
		assertEquals(19, s.GetID());
		assertEquals(2, s.GetGroupAkt());
		assertEquals(3, s.getScreenAkt());
		assertTrue(h.reply().startsWith("\u001bS02"));
		feed(dev, frame("T00" + Integer.toHexString(502)));	// 5xx: third test of the table, 1004
		assertEquals(1004, h.app.theSpecs.GetActivetestID());
		out(dev);
		feed(dev, frame("T00" + Integer.toHexString(999)));	// not in the tables
		assertEquals(1004, h.app.theSpecs.GetActivetestID());
		h.stop();
		dev = D2xxManager.attach("Polaphor HD Dongle", "D1");
		run(1, 0, 0, 11);		// scheme 11: the fixed key table
		s = h.app.theScheme;
		feed(dev, frame("T0008"));			// 8: test 1004
		assertEquals(11, s.GetID());
		assertEquals(1004, h.app.theSpecs.GetActivetestID());
		feed(dev, frame("T000E"));			// 14: group 3, screen 1
		assertFalse(h.app.theSpecs.IsActive());
		assertEquals(3, s.GetGroupAkt());
		assertEquals(1, s.getScreenAkt());
	}

	/** CS-Pola telegram: SOH "CE", command, CR, parameter, CR, digit, code, number; EOT ends it. */
	static String cs(String cmd) { return "\u0001CE" + cmd + "\u0004"; }

	@Test
	public void csPola600SerialAndIR() throws Exception {
		FT_Device ser = D2xxManager.attach("USB Serial Converter", "S1");
		FT_Device ir = D2xxManager.attach("CS600IR", "S2");
		run(1, 4, 0, 0);		// serial licence 4
		Scheme s = h.app.theScheme;
		feed(ser, cs("42"));			// 42: red/green on
		assertEquals(13, s.GetID());
		assertTrue(s.GetRG());
		assertTrue(h.reply().startsWith("\u001bS1"));
		feed(ser, cs("28"));			// 28: test 1004
		assertEquals(1004, h.app.theSpecs.GetActivetestID());
		assertTrue(h.reply().contains("s01004"));
		feed(ser, cs(" 0\r 6\r003  3"));	// chart 3 with contrast level 3: group 1, screen 2
		assertFalse(h.app.theSpecs.IsActive());
		assertEquals(1, s.GetGroupAkt());
		assertEquals(2, s.getScreenAkt());
		assertEquals(25000, h.app.screenHelper.getContrast());
		assertTrue(h.reply().startsWith("\u001bS0"));
		feed(ser, "\u0001CX44\u0004");		// not a CE telegram: ignored
		assertEquals("", h.reply());
		feed(ir, cs("32"));			// the IR receiver: 32 is test 3237
		assertEquals(3237, h.app.theSpecs.GetActivetestID());
	}

	@Test
	public void cvtIR() throws Exception {
		FT_Device dev = D2xxManager.attach("CVT", "C1");
		run(1, 0, 0, 0);
		Scheme s = h.app.theScheme;
		feed(dev, "0004\r");			// 4: group 2, screen 1
		assertEquals(16, s.GetID());
		assertEquals(2, s.GetGroupAkt());
		assertEquals(1, s.getScreenAkt());
		assertTrue(h.reply().startsWith("\u001bS02"));
		feed(dev, "004a\r".repeat(40));	// 74, left: row by row, then screen by screen, up to the group's last screen
		assertEquals(s.group[2].screenCount - 1, s.getScreenAkt());
		feed(dev, "004a\r");			// and no further
		assertEquals(s.group[2].screenCount - 1, s.getScreenAkt());
		feed(dev, "0013\r");			// 19: test 1004
		assertEquals(1004, h.app.theSpecs.GetActivetestID());
		feed(dev, "00ff\r");			// no such code
		assertEquals(1004, h.app.theSpecs.GetActivetestID());
		feed(dev, "004e\r");			// 78: screen off
		assertTrue(h.app.bScreenOff);
		assertTrue(h.reply().contains("O0\r\n"));
	}

	@Test
	public void huvitzHCP7000() throws Exception {
		FT_Device dev = D2xxManager.attach("HCP7000", "H1");
		run(1, 0, 0, 0);
		Scheme s = h.app.theScheme;
		feed(dev, "H#0300 3O02\r");		// O: group 0, screen 2
		assertEquals(12, s.GetID());
		assertEquals(0, s.GetGroupAkt());
		assertEquals(2, s.getScreenAkt());
		assertTrue(h.reply().startsWith("\u001bS00"));
		feed(dev, "H#0300 3R00\r");		// R: red/green
		assertTrue(s.GetRG());
		feed(dev, "H#0300 3S11\r");		// S11: test 1004
		assertEquals(1004, h.app.theSpecs.GetActivetestID());
		feed(dev, "H#0300 3S99\r");		// beyond the test list
		assertEquals(1004, h.app.theSpecs.GetActivetestID());
		feed(dev, "H#0300 3L00\r");		// L00: screen off
		assertTrue(h.app.bScreenOff);
	}

	@Test
	public void huvitzHCP7000Adapter() throws Exception {
		FT_Device dev = D2xxManager.attach("HCP7000L", "H1");
		run(1, 0, 0, 0);
		feed(dev, "t0600\r");			// a CAN frame without payload
		feed(dev, "t0603AB\r");			// one that is shorter than it says
		feed(dev, "t0607" + hex("#0300 3") + "\r");	// a command in two frames; the second ends with '$'
		feed(dev, "t0604" + hex("O02$") + "\r");
		assertEquals(12, h.app.theScheme.GetID());
		assertEquals(2, h.app.theScheme.getScreenAkt());
	}

	@Test
	public void rc420() throws Exception {
		FT_Device dev = D2xxManager.attach("RC420", "R1");
		run(1, 5, 0, 0);		// serial licence 5
		Scheme s = h.app.theScheme;
		feed(dev, "SC1112E");			// row mask, group 4, cell 12: screen 0, row 1
		assertEquals(14, s.GetID());
		assertEquals(4, s.GetGroupAkt());
		assertEquals(2, s.GetMask());
		assertTrue(h.reply().startsWith("\u001bS04"));
		feed(dev, "SC3600E");			// special code: test 1004
		assertEquals(1004, h.app.theSpecs.GetActivetestID());
		feed(dev, "SC3570E");			// no such special code
		assertEquals(1004, h.app.theSpecs.GetActivetestID());
		feed(dev, "SC5100E");			// off
		assertTrue(h.app.bScreenOff);
		assertTrue(h.reply().contains("O0\r\n"));
	}

	@Test
	public void adjustersDriveHaken() throws Exception {
		FT_Device regler = D2xxManager.attach("Schielomat", "A1");
		FT_Device irr = D2xxManager.attach("IRR", "A2");
		run(1, 0, 0, 0);
		assertTrue(h.send("S0011000s08437").contains("s08437"));	// horizontal hook test, interactive
		feed(regler, "0003\r");			// first reading only sets the reference
		assertEquals(0, h.app.schieldata.xSteps);
		feed(regler, "0005\r");			// the next reading is added
		assertEquals(5, h.app.schieldata.xSteps);
		assertTrue(h.reply().contains("s08437"));
		feed(irr, "00fe\r");			// IR adjuster: signed delta -2
		assertEquals(3, h.app.schieldata.xSteps);
		feed(irr, "01fe\r");			// slot 1 does not exist
		feed(irr, "00FE\r");			// upper case is no reading
		assertEquals(3, h.app.schieldata.xSteps);
		h.received();
		assertTrue(h.send("S0011000s08537").contains("s08537"));	// another variant: its thread takes over the adjuster
		feed(regler, "0007\r");			// a new reference
		feed(regler, "0009\r");
		assertEquals(12, h.app.schieldata.xSteps);
	}
}
