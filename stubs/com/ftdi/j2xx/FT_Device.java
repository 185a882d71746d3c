/*
 * Stand-in for FT_Device of the FTDI D2xx Android driver (com.ftdi.j2xx), which no package registry
 * serves. It has only the members the app calls, plus peerWrite/peerRead for the simulated device at
 * the other end of the line. Line settings are accepted and ignored. Bytes the peer queued are read
 * by the app; bytes the app wrote wait for the peer. While the app has armed
 * setEventNotification(FT_EVENT_RXCHAR) and received bytes wait, one LocalBroadcast
 * "FT_EVENT_RXCHAR" is sent, which disarms the notification until the app arms it again. The
 * broadcast reaches the app's receivers on the main looper.
 */
package com.ftdi.j2xx;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;

public class FT_Device {
	final String description, serialNumber;
	private Context context;
	private boolean open;
	private long eventMask;
	private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
	private final ByteArrayOutputStream tx = new ByteArrayOutputStream();

	FT_Device(String description, String serialNumber) {
		this.description = description;
		this.serialNumber = serialNumber;
	}

	synchronized void open(Context c) {
		context = c;
		open = true;
	}

	/** Simulation: the peer sends these bytes to the app. */
	public synchronized void peerWrite(byte[] data) {
		rx.write(data, 0, data.length);
		if ((eventMask & D2xxManager.FT_EVENT_RXCHAR) != 0) notifyRxChar();
	}

	/** Simulation: the peer takes everything the app wrote since the last call. */
	public synchronized byte[] peerRead() {
		byte[] data = tx.toByteArray();
		tx.reset();
		return data;
	}

	private void notifyRxChar() {
		eventMask = 0;
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("FT_EVENT_RXCHAR"));
	}

	public synchronized boolean isOpen() {
		return open;
	}

	public synchronized void close() {
		open = false;
		eventMask = 0;
	}

	public boolean resetDevice() {
		return isOpen();
	}

	public boolean setBaudRate(int baudRate) {
		return isOpen();
	}

	public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
		return isOpen();
	}

	public boolean setFlowControl(short flowControl, byte xon, byte xoff) {
		return isOpen();
	}

	public boolean setBitMode(byte mask, byte bitMode) {
		return isOpen();
	}

	public boolean setLatencyTimer(byte latency) {
		return isOpen();
	}

	public boolean clrDtr() {
		return isOpen();
	}

	public boolean setRts() {
		return isOpen();
	}

	/** Flag 1 empties the receive queue, flag 2 the transmit queue. */
	public synchronized boolean purge(byte flags) {
		if ((flags & 1) != 0) rx.reset();
		if ((flags & 2) != 0) tx.reset();
		return open;
	}

	public synchronized boolean setEventNotification(long mask) {
		eventMask = mask;
		if ((eventMask & D2xxManager.FT_EVENT_RXCHAR) != 0 && rx.size() > 0) notifyRxChar();
		return open;
	}

	public synchronized int getQueueStatus() {
		return rx.size();
	}

	public synchronized int read(byte[] data, int length) {
		byte[] all = rx.toByteArray();
		int n = Math.min(length, all.length);
		System.arraycopy(all, 0, data, 0, n);
		rx.reset();
		rx.write(all, n, all.length - n);
		return n;
	}

	public int write(byte[] data) {
		return write(data, data.length);
	}

	public synchronized int write(byte[] data, int length) {
		tx.write(data, 0, length);
		return length;
	}
}
