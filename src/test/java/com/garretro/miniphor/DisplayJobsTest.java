package com.garretro.miniphor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Distance sensor, docking, mirror sensor, second display, screensaver, full screen. */
@RunWith(RobolectricTestRunner.class)
public class DisplayJobsTest {
	Host h;

	@After
	public void tearDown() throws Exception {
		if (h != null) h.stop();
	}

	/** Type 4 has separation 8, so a MirrorSensor listens to the proximity sensor (the tablet has one). */
	static SensorManager proximitySensor() {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		MirrorSensor.integratedSensor = -1;
		return sm;
	}

	static int dimmerAlpha(Host h) {
		TextView tv = h.app.findViewById(R.id.debugPrint);
		return Color.alpha(((ColorDrawable) tv.getBackground()).getColor());
	}

	/** Readings of the "DIST" box against the target distance fade the chart and go to the remote coded. */
	@Test
	public void distanceSensor() throws Exception {
		proximitySensor();
		FT_Device dev = D2xxManager.attach("FT230X Basic UART", "DIST0001");
		h = new Host().start(4).connect();
		assertEquals(",", new String(dev.peerRead()));	// sensor on by default
		h.send("#sA1");	// fading on
		h.send("#sV250");	// below the minimum
		assertEquals("#V300\r\n", h.send("#gV"));
		h.send("#sV400");
		assertEquals("#A1\r\n", h.send("#gA"));
		// the mirror counts as on until the proximity sensor reports: 120 mm are added
		dev.peerWrite("3100 ".getBytes());	// 430 mm: 20 beyond the tolerance
		assertEquals("#.\r\n", h.reply());
		assertEquals(63, dimmerAlpha(h));
		h.pump(1000);
		dev.peerWrite("2800 ".getBytes());
		assertEquals("#+\r\n", h.reply());
		assertEquals(0, dimmerAlpha(h));
		assertTrue(h.app.Pref.getBoolean("DistAvail", false));
	}

	static int blackShare(Host h) {
		Bitmap b = h.screen();
		int black = 0, n = 0;
		for (int y = 5; y < b.getHeight(); y += 40)
			for (int x = 5; x < b.getWidth(); x += 40, n++)
				if ((b.getPixel(x, y) & 0xffffff) == 0) black++;
		return black * 100 / n;
	}

	static void battery(Host h, int status) {
		h.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status));
	}

	/** Docked (charging) the screen goes black and "O0" goes to the remote; undocked the default chart returns. */
	@Test
	public void docking() throws Exception {
		proximitySensor();
		h = new Host().start(4).connect();
		assertTrue(blackShare(h) < 100);
		assertNotEquals(0, h.app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		battery(h, BatteryManager.BATTERY_STATUS_CHARGING);
		assertEquals("O0\r\n", h.reply());
		assertEquals(100, blackShare(h));
		assertEquals(0, h.app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertEquals("O0\r\n", h.send("O?"));
		battery(h, BatteryManager.BATTERY_STATUS_FULL);	// still docked: nothing new
		battery(h, BatteryManager.BATTERY_STATUS_UNKNOWN);	// ignored
		assertEquals("", h.reply());
		battery(h, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertTrue(h.reply().startsWith("O1\r\n\u001bS0253020s00003"));
		assertTrue(blackShare(h) < 100);
	}

	/** The proximity sensor switches the separation between 0 (front free) and the licensed 8 (mirror on). */
	@Test
	public void mirrorSensor() throws Exception {
		SensorManager sm = proximitySensor();
		h = new Host().start(4).connect();
		Sensor p = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		assertEquals(8, h.app.theSep);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(p, new float[]{5}).build());
		assertTrue(h.reply().startsWith("\u001bS0253020s00003"));
		assertEquals(0, h.app.theSep);
		assertEquals(400, h.app.theDistance);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, h.app.getRequestedOrientation());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(p, new float[]{5}).build());
		assertEquals("", h.reply());	// no change, no report
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(p, new float[]{0}).build());
		assertTrue(h.reply().startsWith("\u001bS0253020s00003"));
		assertEquals(8, h.app.theSep);
		assertEquals(520, h.app.theDistance);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, h.app.getRequestedOrientation());
	}

	/** With separation 5 the MPH3D display gets the drawing of a stereo test; a mono test clears it. */
	@Test
	public void screen2() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit().putInt("Separation", 5).commit();
		FT_Device dev = D2xxManager.attach("FT232R USB UART", "A9XYZ");
		h = new Host().start(1).connect();
		assertEquals("DsB255,255,255\rDsC0,0,0\rDdB255,255,255\rDsI1\r", new String(dev.peerRead()));	// blank, off
		assertTrue(h.send("\u001bS0011000s15037").startsWith("\u001bS0011000s15037"));
		assertTrue(new String(dev.peerRead()).contains("DdC160,120,571,571\rDdR103,-188,41,207\r"));
		h.send("\u001bS0011000s12037");
		assertTrue(new String(dev.peerRead()).contains("DdZ211,478,170,90,1900,0\r"));
		h.send("\u001bS0011000s01004");
		assertTrue(new String(dev.peerRead()).endsWith("DdB255,255,255\rDsI1\r"));
	}

	/** After the first saver time the logo test runs, after the second the screen goes black; a chart wakes it up. */
	@Test
	public void screensaver() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit().putInt("ScreenSaverType", 1)
				.putInt("ScreenSaverTime1", 1500).putInt("ScreenSaverTime2", 1000).commit();
		h = new Host().start(1).connect();
		assertTrue(h.send("\u001bS0011000s01004").contains("\u001bS0011000s01004"));	// restarts the saver
		assertEquals("\u001bS0011000s22000Logo\r\n", h.reply());
		assertEquals("O0\r\n", h.reply());
		assertEquals(100, blackShare(h));
		assertEquals("O0\r\n", h.send("O?"));
		assertEquals("CST002\r\n", h.send("CST002"));	// photo: none imported, so nothing shows before black
		assertTrue(h.send("\u001bS0011000s01004").startsWith("O1\r\n\u001bS0011000s01004"));
		assertTrue(blackShare(h) < 100);
		assertEquals("O0\r\n", h.reply());
		assertEquals(100, blackShare(h));
	}

	/** A navigation bar brought up is hidden again, except while a touch test (blue 19104) wants it; ISO 19498 sounds each key. */
	@Test
	public void fullscreen() throws Exception {
		h = new Host().start(1).connect();
		View decor = h.app.getWindow().getDecorView();
		decor.setSystemUiVisibility(0);	// the user pulled the bar up
		h.pump(2500);
		assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.getSystemUiVisibility());
		h.send("\u001bS0011000s19104");
		decor.setSystemUiVisibility(0);
		h.pump(500);
		assertEquals(0, decor.getSystemUiVisibility());
		h.send("\u001bS0011000s01004");
		h.pump(500);
		assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.getSystemUiVisibility());
		// ISO 19498 sounds Download/wupp.mp3 at each key
		String wupp = h.app.strDownloadDir + "/wupp.mp3";
		new File(wupp).createNewFile();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wupp), new ShadowMediaPlayer.MediaInfo(10000, 0));
		h.send("\u001bS0011000s00103");
		MediaPlayer sound = ReflectionHelpers.getField(h.app.theSpecs.test[h.app.theSpecs.GetFIfromID(103)], "soundPlayer");
		assertFalse(sound.isPlaying());
		h.send("K26");
		assertTrue(sound.isPlaying());
	}
}
