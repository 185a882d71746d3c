package com.garretro.miniphor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ftdi.j2xx.D2xxManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

/** Runs MainActivity in Robolectric as the Android host does, with a remote connected to the app's Bluetooth server. */
public class Host {
	public ActivityController<MainActivity> controller;
	public MainActivity app;
	volatile OutputStream toApp;
	boolean resumed;
	final ByteArrayOutputStream replies = new ByteArrayOutputStream();

	/** Starts the app; wolt is the code's own built-in device licence (0: none). */
	public Host start(int wolt) {
		create(wolt);
		// as Android does, an activity that finishes in onCreate is not resumed
		if (!app.isFinishing())
			resume();
		return this;
	}

	/** Creates the app: onCreate only. */
	public Host create(int wolt) {
		MainActivity.wolt = wolt;
		System.setProperty("blocknet.host", "127.0.0.1");
		// GDT's share: the local samba of .ci/samba
		RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
				.putString("gdt.Server", "127.0.0.1").putString("gdt.dir", "gdt")
				.putString("gdt.Username", "gdtuser").putString("gdt.pwd", "gdtpass").commit();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:1A:7D:DA:71:13");
		controller = Robolectric.buildActivity(MainActivity.class).create();
		app = controller.get();
		return this;
	}

	/** Starts and resumes the created app. */
	public Host resume() {
		controller.start().postCreate(null).resume().visible();
		resumed = true;
		return this;
	}

	/** Pauses and ends the app as Android does, and unplugs the simulated USB devices. */
	public void stop() throws Exception {
		if (toApp != null)
			toApp.close();	// the remote hangs up
		toApp = null;
		if (app.bt != null) {
			// closing a real server socket ends its accept(); Robolectric's needs an interrupt
			Thread accept = ReflectionHelpers.getField(app.bt, "mAcceptThread");
			if (accept != null)
				accept.interrupt();
		}
		if (resumed)	// also after finish(): Android pauses a finishing activity
			controller.pause().stop();
		controller.destroy();
		D2xxManager.detachAll();
	}

	/** Connects a remote to the app's Bluetooth server once it listens. */
	public Host connect() throws Exception {
		Object accept = null;
		for (long end = System.currentTimeMillis() + 10000; accept == null && System.currentTimeMillis() < end; pump(50))
			accept = ReflectionHelpers.getField(app.bt, "mAcceptThread");
		BluetoothServerSocket server = ReflectionHelpers.getField(accept, "mmServerSocket");
		BluetoothSocket socket = shadowOf(server).deviceConnected(
				BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
		toApp = shadowOf(socket).getInputStreamFeeder();
		InputStream fromApp = shadowOf(socket).getOutputStreamSink();
		// a pipe's read fails once the thread that wrote last has ended: read on until the remote hangs up
		Thread reader = new Thread(() -> {
			while (toApp != null) {
				try {
					for (int c; (c = fromApp.read()) >= 0; )
						synchronized (replies) { replies.write(c); }
				} catch (Exception ignored) { }
				try { Thread.sleep(10); } catch (InterruptedException ignored) { }
			}
		});
		reader.setDaemon(true);
		reader.start();
		pump(500);
		received();
		return this;
	}

	/** Lets the app's threads and its main looper run for the given time; the looper's clock follows real time, so delayed posts run. */
	public void pump(long ms) {
		long last = System.currentTimeMillis(), end = last + ms, now;
		shadowOf(Looper.getMainLooper()).idle();
		do {
			try { Thread.sleep(10); } catch (InterruptedException ignored) { }
			now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
		} while (now < end);
	}

	/** Sends one command line as the remote does and returns what the app sent back. */
	public String send(String line) throws Exception {
		toApp.write((line + "\r").getBytes("ISO-8859-1"));
		toApp.flush();
		return reply();
	}

	/** Waits for the app's reply: what it sent until it fell quiet, or nothing within 3 s. */
	public String reply() throws Exception {
		StringBuilder b = new StringBuilder();
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			pump(200);
			String s = received();
			if (s.isEmpty() && b.length() > 0)
				break;
			b.append(s);
		}
		return b.toString();
	}

	/** What the app sent to the remote since the last call. */
	public String received() throws Exception {
		synchronized (replies) {
			String s = replies.toString("ISO-8859-1");
			replies.reset();
			return s;
		}
	}

	/** The activity's content view as the screen shows it. */
	public Bitmap screen() {
		View v = app.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}
}
