package com.garretro.miniphor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;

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
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Jobs A1-A7: start and init, licence check, no licence, resume, pause, boot start, settings screen. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
	static final String ESC = "\u001b";
	Host h;

	@After
	public void tearDown() throws Exception {
		if (h != null) h.stop();
		D2xxManager.detachAll();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0);
	}

	static File dir(String type) {
		return Environment.getExternalStoragePublicDirectory(type);
	}

	static File write(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) { o.write(s.getBytes()); }
		return f;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	/** Pauses as Android does. The remote hangs up first: the simulated link ends only from its side. */
	void pause() throws Exception {
		h.toApp.close();
		h.controller.pause();
	}

	/** Share of pixels of the screen that are not white. */
	double dark() {
		Bitmap b = h.screen();
		int n = 0;
		for (int y = 0; y < b.getHeight(); y += 4)
			for (int x = 0; x < b.getWidth(); x += 4)
				if ((b.getPixel(x, y) & 0xffffff) != 0xffffff) n++;
		return n * 16.0 / (b.getWidth() * b.getHeight());
	}

	/** A1: the start backs up the settings, stores its defaults, moves old pictures into the block folder and drops a downloaded APK. */
	@Test
	public void startAndInit() throws Exception {
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		File block = new File(dir(Environment.DIRECTORY_DCIM), "block");
		write(new File(files, "Logo.jpg"), "logo");
		write(new File(files, "foto.jpg"), "foto");
		File apk = write(new File(dir(Environment.DIRECTORY_DOWNLOADS), "Polaphor.apk"), "apk");
		prefs().edit().putInt("Distance", 20000).commit();	// out of range
		h = new Host().start(1).connect();
		int flags = h.app.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(1920, MainActivity.theScreenSizePX.x);
		assertEquals(1080, MainActivity.theScreenSizePX.y);
		assertEquals(24 * 25.4 / Math.hypot(1920, 1080), h.app.thePitch, 1e-9);
		assertEquals(1, h.app.theDevClass);
		assertEquals(4000, prefs().getInt("Distance", 0));
		assertEquals(4000, h.app.theDistance);
		assertEquals(300000, prefs().getInt("ScreenSaverTime1", 0));
		assertEquals(1800000, prefs().getInt("ScreenSaverTime2", 0));
		assertEquals(7200000, prefs().getInt("DeviceOffTime", 0));
		assertTrue(read(new File(dir(Environment.DIRECTORY_DOWNLOADS), "Miniphor.xml")).contains("gdt.Server"));
		assertEquals("logo", read(new File(block, "logo.jpg")));
		assertEquals("foto", read(new File(block, "foto.jpg")));
		assertFalse(new File(files, "Logo.jpg").exists());
		assertFalse(new File(files, "foto.jpg").exists());
		assertFalse(apk.exists());
	}

	/** A2: a bad licence file, the refused download and the refused block net leave the device unlicensed; the built-in licence lists its tests. */
	@Test
	public void licenceCheck() throws Exception {
		File www = Files.createTempDirectory("www").toFile();
		write(new File(www, "Miniphor/lics/001a7dda7113.cfg"), "refused anyway");
		write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "xPhor.cfg"), "no licence");
		DownloadServer srv = new DownloadServer(www);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + srv.start());
		try {
			h = new Host().start(0);
		} finally {
			srv.stop();
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		assertFalse(h.app.theLicenses.IsLoded());
		assertTrue(h.app.isFinishing());
		assertFalse(new File(dir(Environment.DIRECTORY_DOWNLOADS), "xPhor.cfg").exists());
		h.stop();

		h = new Host().start(1).connect();
		assertTrue(h.app.theLicenses.IsLoded());
		assertEquals(1, h.app.theDevType);
		String list = h.send("?s");
		for (int i = 0; i < 5 && !list.endsWith("\r\n"); i++)
			list += h.reply();	// a long line comes in parts
		assertTrue(list, list.startsWith("?s") && list.endsWith("\r\n"));
		for (String id : new String[]{"a05037", "a01004", "a04004", "a11037", "a14037"})
			assertTrue(id, list.contains(id));
	}

	/** A3: without licence the start says so and ends; a beamer box name starts in beamer-only mode. */
	@Test
	public void noLicence() throws Exception {
		BluetoothAdapter.getDefaultAdapter().setName("Box_123456_3");	// not a beamer box: ends in 3
		h = new Host().start(0);
		assertEquals("No configuration file found.\nTerminating.", ShadowToast.getTextOfLatestToast());
		assertTrue(h.app.isFinishing());
		h.stop();
		ShadowToast.reset();

		BluetoothAdapter.getDefaultAdapter().setName("Box_123456_1");
		h = new Host().start(0).connect();
		assertFalse(h.app.isFinishing());
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals("", h.send("?"));	// only beamer commands are taken
	}

	/** A4: the resume shows the start scheme, or the start test stored by the remote; an unknown start test falls back to the scheme. */
	@Test
	public void resumeShowsStartScreen() throws Exception {
		h = new Host().start(1).connect();
		assertTrue(dark() > 0.001);
		assertFalse(h.app.theSpecs.IsActive());
		assertTrue(h.send("??").startsWith(ESC + "S0"));
		assertNotNull(h.app.dongle);
		assertNotNull(h.app.regler);

		assertEquals("CA2S01004000000\r\n", h.send("CA2S01004"));
		pause();
		h.controller.resume();
		h.connect();
		assertTrue(h.app.theSpecs.IsActive());
		assertEquals(1004, h.app.theSpecs.GetActivetestID());
		assertTrue(h.send("??").startsWith(ESC + "S0011000s01004"));

		h.send("CA2S99999");
		pause();
		h.controller.resume();
		h.connect();
		assertFalse(h.app.theSpecs.IsActive());
		assertTrue(h.send("??").startsWith(ESC + "S0"));
	}

	/** A5: a pause stops the remote link with "O0"; a pause caused by a new USB device (distance box powering on) stops nothing. */
	@Test
	public void pauseTearsDown() throws Exception {
		h = new Host().start(1).connect();
		D2xxManager.attach("Distance box", "SN2");
		h.controller.pause();
		h.pump(300);
		assertNotNull(h.app.bt);
		assertEquals("", h.received());
		h.controller.resume();
		assertEquals("Polaphor Version 1.33\r\n", h.send("?"));

		pause();
		assertEquals("O0\r\n", h.reply());
		assertNull(h.app.bt);
		assertNull(h.app.dongle);
		assertNull(h.app.theScheme);
		h.controller.resume();
		h.connect();
	}

	/** A6: the boot broadcast starts the app in a new task; other broadcasts do not. */
	@Test
	public void bootStartsApp() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	/** The dongle passes on a remote key: "P", sender 215, flags, code, inverted code, inverted sender, length and sum digits, CR. */
	void key(FT_Device dongle, int code) {
		dongle.peerWrite(DeviceJobsTest.remote(0xD7, code, ~code & 255).getBytes());
		h.pump(500);
	}

	/** A7: menu key opens the settings; arrows move the line, right/left change it, key 48 reverts and closes, back saves and closes. */
	@Test
	public void settingsByRemote() throws Exception {
		FT_Device dongle = D2xxManager.attach("Polaphor HD Dongle", "SN1");
		h = new Host().start(1).connect();
		key(dongle, 0x50);	// no key of the table
		assertNull(h.app.settings);
		key(dongle, 9);		// key 33: menu
		assertNotNull(h.app.settings);
		assertTrue(dark() > 0.05);	// the list with its dark group bars
		dongle.peerRead();
		key(dongle, 19);	// key 23: up, but already on the first line
		assertTrue(new String(dongle.peerRead()).contains("s3"));	// error beep
		assertEquals(0, h.app.settings.activeParamIndex);
		key(dongle, 22);	// key 31: down to "Distance"
		key(dongle, 21);	// key 28: +10 cm
		assertEquals(4100, prefs().getInt("Distance", 0));
		key(dongle, 31);	// key 48: revert and close
		assertNull(h.app.settings);
		assertEquals(4000, prefs().getInt("Distance", 0));
		assertEquals(4000, h.app.savedDistance);
		double chart = dark();
		assertTrue(chart > 0.001 && chart < 0.05);	// the chart again: optotypes on white

		key(dongle, 9);		// opens on the last used line
		assertEquals(1, h.app.settings.activeParamIndex);
		key(dongle, 21);	// 4100
		key(dongle, 22);
		key(dongle, 21);	// visus display 1 -> 2
		for (int i = 0; i < 5; i++)
			key(dongle, 22);	// down to free key 1
		key(dongle, 21);	// its first function
		key(dongle, 40);	// key 27: save and close
		assertNull(h.app.settings);
		assertEquals(4100, h.app.savedDistance);
		assertEquals(2, prefs().getInt("ShowVis", 0));
		assertEquals(2, h.app.theVisusDesc);
		assertEquals(1, prefs().getInt("freekey1.num", 0));
		assertArrayEquals(new int[]{1}, h.app.freekeyFunc[0]);
		assertEquals(7, prefs().getInt("Settings.LastUsedLine", 0));
	}

	/** Settings rules: a check box toggles; a value picker and a list stop at their ends with an error beep instead of wrapping. */
	@Test
	public void settingsStopAtEnds() throws Exception {
		prefs().edit().putInt("Distance", 2000).putInt("ShowVis", 4).commit();	// both the first/last entry
		FT_Device dongle = D2xxManager.attach("Polaphor HD Dongle", "SN1");
		h = new Host().start(1).connect();
		key(dongle, 9);
		key(dongle, 21);	// "Mirror" on
		key(dongle, 22);
		dongle.peerRead();
		key(dongle, 20);	// below 200 cm
		assertTrue(new String(dongle.peerRead()).contains("s3"));
		assertEquals(2000, prefs().getInt("Distance", 0));
		key(dongle, 22);
		key(dongle, 21);	// past the last visus display
		assertTrue(new String(dongle.peerRead()).contains("s3"));
		assertEquals("4", prefs().getString("ShowVisS", ""));
		key(dongle, 40);
		assertTrue(h.app.theMirror);
		assertEquals(4, h.app.theVisusDesc);
	}
}
