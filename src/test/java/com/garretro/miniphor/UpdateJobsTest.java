package com.garretro.miniphor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.os.Environment;

import com.garretro.stubs.DownloadServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/** Media import from the update folder and a USB stick, and the internet update. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
	Host h;

	@After
	public void tearDown() throws Exception {
		if (h != null) h.stop();
	}

	static byte[] jpg(int color) {
		Bitmap b = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	static File put(File dir, String name, byte[] data) throws Exception {
		dir.mkdirs();
		return Files.write(new File(dir, name).toPath(), data).toFile();
	}

	static byte[] read(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) for (File c : children) deleteTree(c);
		f.delete();
	}

	/**
	 * DL/update is taken in at start without asking; a stick plugged in later is taken in after "Ja",
	 * and its slide is offered to the remote as a slide. A left/right pair that is no stereo photo or
	 * background is no slide either.
	 */
	@Test
	public void updateFromPath() throws Exception {
		File upd = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "update");
		File block = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "block");
		byte[] logo = jpg(0xffff0000), slide = jpg(0xff0000ff), foto = jpg(0xff00ff00);
		File logoSrc = put(upd, "logo.jpg", logo);
		File slideSrc = put(upd, "a.jpg", slide);
		put(upd, "14037.pg3", new byte[]{1, 2, 3});
		File notes = put(upd, "notes.txt", new byte[]{1});	// no media: left alone
		File pairL = put(upd, "xl.jpg", foto);
		put(upd, "xr.jpg", foto);
		File bgSrc = put(upd, "bg1.jpg", foto);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File stick = new File("mnt/media_rw/1A2B-3C4D");	// where this host's sticks are mounted, relative like the app's list
		try {
			h = new Host().start(1);
			for (int i = 0; i < 100 && (logoSrc.exists() || slideSrc.exists()); i++) h.pump(100);	// all taken in before the remote connects, which would be offered them
			h.pump(500);
			h.connect();
			assertArrayEquals(logo, read(new File(block, "logo.jpg")));
			assertArrayEquals(slide, read(new File(block, "slide.jpg")));
			assertArrayEquals(new byte[]{1, 2, 3}, read(new File(block, "14037.pg3")));
			assertTrue(pairL.exists());
			assertFalse(new File(block, "slide2.jpg").exists());
			assertFalse(bgSrc.exists());
			assertTrue(new File(h.app.strFileDir, "bg" + h.app.screenHelper.getFilenameExtension(1, false, 0) + ".pg3").exists());
			assertFalse(slideSrc.exists());
			assertTrue(notes.exists());
			String r = h.send("\u001bS0011000s22200");
			assertTrue(r, r.startsWith("\u001bS0011000s22200"));

			File fotoSrc = put(stick, "foto.jpg", foto);
			put(stick, "s.jpg", slide);
			h.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
			for (int i = 0; i < 100 && ShadowDialog.getShownDialogs().size() < 2; i++) h.pump(100);
			AlertDialog d = (AlertDialog) ShadowDialog.getShownDialogs().get(1);
			assertEquals("Soll das neue Bild für eine Slideshow importiert werden?", shadowOf(d).getMessage().toString());
			h.received();
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(h.reply().startsWith("\u00011e1\u0018\u0000"));	// offer: command 1, ID 24 (slide), number 0
			d = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
			assertEquals("Soll das neue Foto importiert werden?", shadowOf(d).getMessage().toString());
			assertFalse(new File(block, "foto.jpg").exists());
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			h.pump(500);
			assertArrayEquals(foto, read(new File(block, "foto.jpg")));
			assertTrue(fotoSrc.exists());	// a stick is not emptied

			// a logo that cannot be copied: the slide is still taken in at start, and files/Logo.jpg is kept
			h.stop();
			File logoDir = new File(block, "logo.jpg");
			logoDir.delete();
			put(logoDir, "x", logo);
			File ownLogo = put(RuntimeEnvironment.getApplication().getFilesDir(), "Logo.jpg", logo);
			put(upd, "logo.jpg", logo);
			slideSrc = put(upd, "a.jpg", foto);
			h = new Host().start(1);
			for (int i = 0; i < 100 && slideSrc.exists(); i++) h.pump(100);
			assertTrue(ownLogo.exists() || new File(block, "tmp/logo.jpg").exists());	// or moved on by the version check
			assertArrayEquals(foto, read(new File(block, "slide.jpg")));
			assertTrue(ShadowToast.getTextOfLatestToast().contains("logo.jpg"));
		} finally {
			deleteTree(new File("mnt"));
			deleteTree(upd);
		}
	}

	/** CU1 fetches the logo bound to the BT MAC to files/Logo.jpg and, when Version.info is newer, the APK to DL and installs it. */
	@Test
	public void internetUpdate() throws Exception {
		File root = Files.createTempDirectory("srv").toFile();
		File upd = new File(root, "PolaphorBox/Update");
		byte[] logo = jpg(0xffffff00), apk = "PK apk".getBytes();
		put(upd, "Version.info", "1.33".getBytes());	// the running version: no APK
		put(upd, "Polaphor.apk", apk);
		put(new File(root, "PolaphorBox/Logo"), "001a7dda7113.logo", logo);
		DownloadServer srv = new DownloadServer(root);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + srv.start());
		File dlApk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Polaphor.apk");
		try {
			h = new Host().start(1).connect();
			assertEquals("", h.send("CU1"));	// the licence server refuses: no licence reply
			assertArrayEquals(logo, read(new File(h.app.strFileDir, "Logo.jpg")));
			assertFalse(dlApk.exists());
			assertFalse(h.app.isFinishing());
			put(upd, "Version.info", "1.34".getBytes());
			String r = h.send("CU1");
			assertTrue(r.endsWith("CU2100\r\n"));
			assertArrayEquals(apk, read(dlApk));
			Intent i = shadowOf(h.app).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", i.getType());
			assertEquals(dlApk.getAbsolutePath(), i.getData().getPath());
			assertTrue(h.app.isFinishing());
		} finally {
			srv.stop();
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			dlApk.delete();
			deleteTree(root);
		}
	}
}
