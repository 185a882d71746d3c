package com.garretro.miniphor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.garretro.stubs.DownloadServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** The Bluetooth remote, its file transfer, touch and the Binophor keys. */
@RunWith(RobolectricTestRunner.class)
public class RemoteJobsTest {
	Host h;

	@After
	public void tearDown() throws Exception {
		if (h != null) h.stop();
	}

	static final String VERSION = "Polaphor Version 1.33\r\n";

	@Test
	public void bluetoothLinesAndReconnect() throws Exception {
		h = new Host().start(1).connect();
		assertEquals(VERSION, h.send("?"));
		h.toApp.write("S0011000".getBytes());	// a line in two parts
		h.pump(300);
		assertTrue(h.send("s01004").startsWith("\u001bS0011000s01004"));
		h.pump(1000);
		h.received();
		assertEquals("", h.send("."));		// keep-alive: no answer
		assertEquals("!1.30\r\n", h.send("!1.30"));
		assertEquals("1.30", h.app.Pref.getString("00:11:22:33:44:55", null));
		Thread last = new Thread(() -> {		// the remote's last line, then the link is lost
			try { h.toApp.write("?\r".getBytes()); } catch (Exception e) { }
		});
		last.start();
		last.join();
		assertEquals(VERSION, h.reply());
		h.connect();				// the app listens again
		assertEquals(VERSION, h.send("?"));
	}

	/** A file block: SOH, length of the rest in two hex digits, command, file ID, level, payload. */
	static byte[] block(char cmd, int id, int level, byte[] payload) {
		byte[] b = new byte[6 + payload.length];
		byte[] head = String.format("\u0001%02x%c", payload.length + 3, cmd).getBytes();
		System.arraycopy(head, 0, b, 0, 4);
		b[4] = (byte) id;
		b[5] = (byte) level;
		System.arraycopy(payload, 0, b, 6, payload.length);
		return b;
	}

	/**
	 * Host.connect with a reader that outlasts the app's short-lived sender threads: the pipe
	 * reports "write end dead" whenever the thread that wrote last has ended.
	 */
	void connectFiles() throws Exception {
		Object accept = null;
		while (accept == null) {
			h.pump(50);
			accept = ReflectionHelpers.getField(h.app.bt, "mAcceptThread");
		}
		BluetoothServerSocket server = ReflectionHelpers.getField(accept, "mmServerSocket");
		BluetoothSocket socket = shadowOf(server).deviceConnected(
				BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
		h.toApp = shadowOf(socket).getInputStreamFeeder();
		InputStream in = shadowOf(socket).getOutputStreamSink();
		Thread reader = new Thread(() -> {
			while (!h.app.isDestroyed())
				try {
					int c = in.read();
					if (c < 0) return;
					synchronized (h.replies) { h.replies.write(c); }
				} catch (Exception e) {
					SystemClock.sleep(5);
				}
		});
		reader.setDaemon(true);
		reader.start();
		h.pump(500);
		h.received();
	}

	byte[] transfer(byte[] block) throws Exception {
		h.toApp.write(block);
		h.toApp.flush();
		return h.reply().getBytes("ISO-8859-1");
	}

	@Test
	public void fileUploadAndDownload() throws Exception {
		h = new Host().start(1);
		connectFiles();
		Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff3366cc);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
		byte[] logo = png.toByteArray();
		assertTrue(logo.length <= 224);
		File imported = upload(logo);
		assertArrayEquals(logo, Files.readAllBytes(imported.toPath()));
		// download the logo thumbnail: the app announces it, the remote asks block after block
		byte[] ann = transfer(block('2', 21, 0, new byte[0]));
		assertEquals('1', ann[3]);
		int size = Integer.parseInt(new String(ann, 6, 8), 16);
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		byte[] b = transfer(block('3', 21, 0, new byte[0]));
		for (int errors = 0; ; errors++) {
			assertEquals('4', b[3]);
			if (errors < 3) assertArrayEquals(b, transfer(block('6', 21, 0, new byte[0])));	// an error reply to each of the first blocks: the same block again
			file.write(b, 18, b.length - 18);
			if (file.size() >= size) break;
			b = transfer(block('5', 21, 0, new byte[0]));
		}
		Bitmap thumb = BitmapFactory.decodeByteArray(file.toByteArray(), 0, file.size());
		assertEquals(192, thumb.getWidth());
		assertEquals(108, thumb.getHeight());
		assertTrue(size > logo.length);
		imported.delete();			// the small logo again, after the larger thumbnail went through the same transfer file
		assertArrayEquals(logo, Files.readAllBytes(upload(logo).toPath()));
		// a slide that does not exist: error 'U'
		assertArrayEquals(new byte[]{1, '0', '1', 'U'}, transfer(block('2', 24, 7, new byte[0])));
	}

	/** Uploads the logo (ID 21): announce length, date and ending, then one data block; it is imported 10 s after the last transfer. */
	File upload(byte[] logo) throws Exception {
		byte[] ok = transfer(block('1', 21, 0, String.format("%08x%016xpng", logo.length, 1500000000000L).getBytes()));
		assertArrayEquals(block('3', 21, 0, new byte[0]), ok);
		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		pack.write("000000000001".getBytes());
		pack.write(logo);
		h.toApp.write(block('4', 21, 0, pack.toByteArray()));
		File imported = new File(h.app.strBlockPicturePath, "logo.png");
		for (int i = 0; i < 80 && !imported.exists(); i++) h.pump(250);
		return imported;
	}

	void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		h.app.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void touchTrackerAndBlueTests() throws Exception {
		h = new Host().start(1).connect();
		assertTrue(h.send("S0011000s19304").contains("s19304"));
		h.send("pI4711");
		touch(MotionEvent.ACTION_DOWN, 960, 540);
		assertEquals(")5050\r\n", h.reply());
		h.pump(100);
		touch(MotionEvent.ACTION_UP, 192, 108);
		assertEquals(")1010\r\n", h.reply());
		h.send("K27");				// stop: the record is saved and shown
		File dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File[] txt = dl.listFiles((d, n) -> n.startsWith("4711") && n.endsWith(".txt"));
		assertEquals(1, txt.length);
		String rec = new String(Files.readAllBytes(txt[0].toPath()));
		assertTrue(rec.contains(", 960, 540,down") && rec.contains(", 192, 108,up"));
		SpecSchrageRauschen sr = (SpecSchrageRauschen) h.app.theSpecs.test[h.app.theSpecs.GetFIfromID(19304)];
		assertEquals(100, ((android.graphics.drawable.BitmapDrawable) sr.iv.getDrawable()).getBitmap().getWidth());
		for (int id : new int[]{19104, 19204}) {	// the blue tests answer on finger-up
			assertTrue(h.send("S0011000s" + id).contains("s" + id));
			touch(MotionEvent.ACTION_DOWN, 900, 500);
			h.pump(100);
			touch(MotionEvent.ACTION_UP, 900, 500);
			assertTrue(h.reply().startsWith("\u001bS0011000s" + id + "@"));
		}
	}

	@Test
	public void binophorKeys() throws Exception {
		File root = Files.createTempDirectory("dl").toFile();
		File upd = new File(root, "Binophor/Update");
		upd.mkdirs();
		Files.write(new File(upd, "Version.info").toPath(), "9.999".getBytes());
		Files.write(new File(upd, "Binophor.apk").toPath(), new byte[]{'P', 'K', 3, 4});
		DownloadServer srv = new DownloadServer(root);
		int port = srv.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		try {
			h = new Host().start(7).connect();
			h.app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0));
			assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(h.app).getNextStartedActivity().getAction());
			h.received();
			h.app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
			Intent install = shadowOf(h.app).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertTrue(new File(install.getData().getPath()).getName().equals("Binophor.apk"));
			String r = h.reply();
			assertTrue(r.contains("CU2100\r\n"));
			assertFalse(r.contains("CU12"));	// no licence update: the licence server refuses
			assertTrue(h.app.isFinishing());
		} finally {
			srv.stop();
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}
