/*
 * Stand-in for D2xxManager of the FTDI D2xx Android driver (com.ftdi.j2xx), which no package
 * registry serves. It has only the members the app calls. No USB is behind it: it lists the devices
 * a test or the start attached with attach(description, serialNumber), and none otherwise.
 */
package com.ftdi.j2xx;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class D2xxManager {
	public static final byte FT_BITMODE_RESET = 0;
	public static final byte FT_DATA_BITS_8 = 8;
	public static final byte FT_STOP_BITS_1 = 0;
	public static final byte FT_PARITY_NONE = 0;
	public static final short FT_FLOW_NONE = 0;
	public static final int FT_EVENT_RXCHAR = 1;

	private static final D2xxManager instance = new D2xxManager();
	private static final List<FT_Device> devices = new CopyOnWriteArrayList<FT_Device>();

	public static class D2xxException extends Exception {
	}

	public static class FtDeviceInfoListNode {
		public String description;
		public String serialNumber;
	}

	/** Simulation: plugs in a device with this description and serial number. */
	public static FT_Device attach(String description, String serialNumber) {
		FT_Device dev = new FT_Device(description, serialNumber);
		devices.add(dev);
		return dev;
	}

	/** Simulation: unplugs every device; open ones are closed. */
	public static void detachAll() {
		for (FT_Device dev : devices) dev.close();
		devices.clear();
	}

	public static D2xxManager getInstance(Context context) throws D2xxException {
		return instance;
	}

	public int createDeviceInfoList(Context context) {
		return devices.size();
	}

	public int getDeviceInfoList(int numDevs, FtDeviceInfoListNode[] deviceList) {
		for (int i = 0; i < numDevs && i < devices.size(); i++) {
			deviceList[i] = new FtDeviceInfoListNode();
			deviceList[i].description = devices.get(i).description;
			deviceList[i].serialNumber = devices.get(i).serialNumber;
		}
		return numDevs;
	}

	public FT_Device openByIndex(Context context, int index) {
		if (index < 0 || index >= devices.size()) return null;
		FT_Device dev = devices.get(index);
		dev.open(context);
		return dev;
	}
}
