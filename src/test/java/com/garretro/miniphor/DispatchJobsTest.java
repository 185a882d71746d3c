package com.garretro.miniphor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;
import com.garretro.stubs.DownloadServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Update, examination prefix, chart/test dispatch, beamer prefix, GDT and distance commands over the Bluetooth remote. */
@RunWith(RobolectricTestRunner.class)
public class DispatchJobsTest {
	static final String ESC = "\u001b", NAK = "\u0015\r\n", RS = "\u001e";
	Host h;

	@After
	public void tearDown() throws Exception {
		if (h != null)
			h.stop();
	}

	static void write(File f, byte[] data) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	/** Runs the main looper's delayed posts (the app's Handler.postDelayed) as time passes. */
	void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** CU0 reports progress and the update mask, CU1 loads the APK and logo; the licence request is refused. */
	@Test
	public void internetUpdate() throws Exception {
		File root = Files.createTempDirectory("update").toFile();
		File info = new File(root, "PolaphorBox/Update/Version.info");
		byte[] apk = new byte[5000];
		apk[4999] = 42;
		write(info, "1.20".getBytes());
		write(new File(root, "PolaphorBox/Update/Polaphor.apk"), apk);
		write(new File(root, "PolaphorBox/Logo/001a7dda7113.logo"), new byte[300]);
		DownloadServer srv = new DownloadServer(root);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + srv.start());
		try {
			h = new Host().start(1).connect();
			// older version on the server: only the logo is new; licence (2) refused
			assertEquals("CH0001\r\nCH0002\r\nCH0003\r\nCH0005\r\nCH0006\r\nCH0000\r\nCU04\r\n", h.send("CU0"));
			write(info, "1.40".getBytes());
			assertTrue(h.send("CU0").endsWith("CH0000\r\nCU05\r\n"));
			String r = h.send("CU1");
			assertTrue(r, r.startsWith("CU2") && r.endsWith("CU2100\r\n") && !r.contains("CU12"));
			assertArrayEquals(apk, Files.readAllBytes(new File(h.app.getDownloadPath(), "Polaphor.apk").toPath()));
			Intent i = shadowOf(h.app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertEquals("application/vnd.android.package-archive", i.getType());
			assertTrue(h.app.isFinishing());
			assertEquals(300, new File(h.app.strFileDir, "Logo.jpg").length());
		} finally {
			srv.stop();
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	/** U…@S… and U…S… keep the examination prefix before the test's reply; a U without S part is refused. */
	@Test
	public void examinationPrefix() throws Exception {
		h = new Host().start(1).connect();
		assertTrue(h.send("U12@S0011000s01004").startsWith("U12@" + ESC + "S0011000s01004Mono R/G"));
		assertEquals(1004, h.app.theSpecs.GetActivetestID());
		assertTrue(h.send("U7S0011000s04004").startsWith("U7@" + ESC + "S0011000s04004"));
		assertEquals(4004, h.app.theSpecs.GetActivetestID());
		assertEquals("U7@", h.app.aktiveUntersuchung);
		assertEquals(NAK, h.send("U9"));
		assertEquals(NAK, h.send("U9@"));
	}

	static boolean hasRed(Bitmap b) {
		for (int y = 0; y < b.getHeight(); y += 4)
			for (int x = 0; x < b.getWidth(); x += 4) {
				int c = b.getPixel(x, y);
				if ((c >> 16 & 255) > 150 && (c >> 8 & 255) < 80 && (c & 255) < 80)
					return true;
			}
		return false;
	}

	/** Lines go to the scheme (charts) or Spec_Factory (tests); unknown IDs get NAK, E1/E2 where the code refuses. */
	@Test
	public void chartAndTestDispatch() throws Exception {
		h = new Host().start(4).connect();	// device class 2, separation 8
		assertTrue(h.send("S0011000s01004").startsWith(ESC + "S0011000s01004Mono R/G"));
		assertEquals(1004, h.app.theSpecs.GetActivetestID());
		assertTrue(hasRed(h.screen()));
		assertEquals(ESC + "S0011000s05037Cross +\r\n", h.send(ESC + "S0011000s05037"));
		assertFalse(hasRed(h.screen()));
		assertEquals(NAK + ESC + "S0011000s05037Cross +\r\n", h.send("S0011000s99999"));
		assertEquals(NAK + ESC + "S0011000s05037Cross +\r\n", h.send(ESC + "BS_1"));	// no beamer name
		assertTrue(h.send("CD0400").endsWith("CD0400\r\n"));	// beyond 3 m only R/G
		assertTrue(h.send("S0011000s04004").startsWith("E1\r\n" + NAK));
		assertEquals(5037, h.app.theSpecs.GetActivetestID());
		assertTrue(h.send("S0011000s01004").startsWith(ESC + "S0011000s01004"));
		h.send("CD0200");
		assertTrue(h.send("S0011000s22300").startsWith("E2\r\n" + NAK));	// anatomy picture with separation 8
		assertEquals(1004, h.app.theSpecs.GetActivetestID());
		Bitmap test = h.screen();
		assertTrue(h.send("K05").startsWith(ESC + "S015"));
		assertTrue(h.app.theScheme.IsActive());
		assertFalse(h.app.theSpecs.IsActive());
		assertFalse(test.sameAs(h.screen()));
	}

	/** With a beamer-box Bluetooth name, ESC BS_… lines are taken silently. */
	@Test
	public void beamerPrefix() throws Exception {
		BluetoothAdapter.getDefaultAdapter().setName("Beamer_123456_1");
		h = new Host().start(1).connect();
		assertEquals("Polaphor Version 1.33\r\n", h.send(ESC + "BS_1\r" + ESC + "BS_S0011000s01004\r?"));
	}

	/** The GDT thread (device type 7) fetches PVS2BLO* from the share and sends gdt_ToSend to it; g commands report and delete. */
	@Test
	public void gdtExchange() throws Exception {
		File share = new File("/tmp/gdt_smb/share");
		for (File f : share.listFiles())
			if (f.getName().startsWith("PVS2BLO") || f.getName().startsWith("BLO2PVS"))
				f.delete();
		byte[] in = "01380006301\r\n".getBytes(), out = "0138000BLO\r\n".getBytes();
		write(new File(share, "PVS2BLO.gdt"), in);
		write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "gdt_ToSend/x.gdt"), out);
		h = new Host().start(7).connect();
		File rec = new File(h.app.strFileDir, "gdt_Reced/PVS2BLO.gdt"), sent = new File(share, "BLO2PVS.gdt");
		String told = "";	// the thread tells the remote of the new file
		for (long end = System.currentTimeMillis() + 20000; (!told.contains("gn" + RS + "1\r\n") || !sent.exists()) && System.currentTimeMillis() < end; )
			told += h.reply();
		assertArrayEquals(in, Files.readAllBytes(rec.toPath()));
		assertArrayEquals(out, Files.readAllBytes(sent.toPath()));
		assertFalse(new File(share, "PVS2BLO.gdt").exists());
		assertEquals("gs" + RS + "2\r\n", h.send("gs"));
		h.send("gd");				// a delete without a file name is no GDT command
		assertEquals("gz" + RS + "0\r\n", h.send("gz"));
		assertEquals("gn" + RS + "1\r\n", h.send("gn"));
		assertEquals("gr" + RS + "PVS2BLO.gdt\r\n", h.send("gr"));
		File second = new File(rec.getParent(), "PVS2BLO.001");
		write(second, in);
		assertEquals("gd" + RS + "0\r\n", h.send("gd" + RS + "PVS2BLO.001"));
		assertFalse(second.exists());
		assertEquals("gd" + RS + "1\r\n", h.send("gd" + RS + "PVS2BLO.001"));
		assertEquals("gl" + RS + "1\r\n", h.send("gl" + RS + "nix.gdt"));
		// last: the file offer comes from a short-lived thread, after which the test's pipe breaks
		assertTrue(h.send("gl" + RS + "PVS2BLO.gdt").startsWith("gl" + RS + "0\r\n\u00011e1f\u00000000000d"));
		sent.delete();
	}

	/** '#' commands reach the distance sensor (device type 4 with a DIST FTDI device). */
	@Test
	public void distanceSensorCommands() throws Exception {
		FT_Device dev = D2xxManager.attach("FT232R USB UART", "DIST0001");
		h = new Host().start(4).connect();
		assertNotNull(h.app.dist);
		dev.peerRead();
		assertEquals("#V450\r\n", h.send("#sV450\r#gV"));
		assertEquals("#V300\r\n", h.send("#sV250\r#gV"));	// raised to the minimum
		assertEquals("#S002\r\n", h.send("#sS2\r#gS"));
		assertEquals("#S002\r\n", h.send("#sSx\r#gS"));	// no digit: kept
		assertEquals("#T003\r\n", h.send("#sT3\r#gT"));
		assertEquals("#A1\r\n", h.send("#sA1\r#gA"));
		assertEquals(2, h.app.Pref.getInt("DisSlope", 0));
		assertEquals(3, h.app.Pref.getInt("DisTolerance", 0));
		assertEquals(1, h.app.Pref.getInt("DisAusblend", 0));
		h.send("#c3\r#gA");
		later(300);
		assertEquals("ES", new String(dev.peerRead()));
		h.send("#c6\r#gA");
		later(300);
		assertEquals("EW", new String(dev.peerRead()));
		h.send("#o\r#gA");
		later(300);
		assertEquals(".", new String(dev.peerRead()));	// any model but the Nexus 10 has a version 2 sensor, which "." switches off
		assertEquals("dist off!", ShadowToast.getTextOfLatestToast());
	}
}
