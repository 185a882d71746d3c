package com.garretro.miniphor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/** Runs MainActivity in Robolectric as the Android host does, with a remote connected to the app's Bluetooth server. */
public class Host {
	public ActivityController<MainActivity> controller;
	public MainActivity app;
	OutputStream toApp;
	InputStream fromApp;

	public Host start() {
		System.setProperty("blocknet.host", "127.0.0.1");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		app = controller.get();
		return this;
	}

	/** Connects a remote to the app's Bluetooth server once it listens. */
	public Host connect() throws Exception {
		ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
		long end = System.currentTimeMillis() + 10000;
		while (adapter.getRegisteredRfcommServerUuids().isEmpty() && System.currentTimeMillis() < end)
			pump(50);
		UUID uuid = adapter.getRegisteredRfcommServerUuids().iterator().next();
		BluetoothSocket socket = adapter.addIncomingRfcommConnection(
				BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), uuid);
		toApp = shadowOf(socket).getInputStreamFeeder();
		fromApp = shadowOf(socket).getOutputStreamSink();
		pump(500);
		received();
		return this;
	}

	/** Lets the app's threads and its main looper run for the given time. */
	public void pump(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException ignored) { }
		} while (System.currentTimeMillis() < end);
	}

	/** Sends one command line as the remote does and returns what the app sent back. */
	public String send(String line) throws Exception {
		toApp.write((line + "\r").getBytes("ISO-8859-1"));
		toApp.flush();
		pump(600);
		return received();
	}

	/** What the app sent to the remote since the last call. */
	public String received() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		while (fromApp.available() > 0)
			b.write(fromApp.read());
		return b.toString("ISO-8859-1");
	}

	/** The activity's content view as the screen shows it. */
	public Bitmap screen() {
		View v = app.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}
}
