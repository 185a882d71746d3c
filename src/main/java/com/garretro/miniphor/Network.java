package com.garretro.miniphor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.io.File;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/**
 * Client for the practice's SMB share (jcifs) through which GDT exchanges its files. As in
 * MainActivity.copySmbFile the network is used only in a thread of its own, never in the calling
 * (maybe UI) thread; with bWait the call waits for the result.
 * Results: 0 OK, 1 server answers but refuses share or logon, 2 still running (without bWait),
 * negative errors.
 */
public class Network {
	static final int ERR_OK = 0, ERR_NOSHARE = 1, ERR_BUSY = 2, ERR_NET = -1, ERR_FILE = -2, ERR_BROWSE = -3;

	Context myContext;
	private String domain = "", server = "", share = "", user = "", password = "";
	private NtlmPasswordAuthentication auth;
	private volatile boolean bShareConnected = false;
	private volatile int serverState = ERR_NET;
	private volatile int lastErr = ERR_OK;
	private String[] groups;
	private String[] computers;
	private volatile Handler changeHandler;
	private int changeMsg;
	private Thread daemon;

	Network(Context c) {
		myContext = c;
	}

	/**
	 * null keeps the old value. Afterwards the share counts as not connected.
	 */
	public void setUserdata(String dom, String srv, String shr, String usr, String pwd) {
		if (dom != null) domain = dom;
		if (srv != null) server = srv;
		if (shr != null) share = shr;
		if (usr != null) user = usr;
		if (pwd != null) password = pwd;
		auth = new NtlmPasswordAuthentication(domain, user, password);
		setShareConnected(false);
	}

	public void setSharename(String shr) {
		setUserdata(null, null, shr, null, null);
	}

	private String shareUrl() {
		return "smb://" + server + "/" + share + "/";
	}

	private abstract class NetThread extends Thread {
		int rslt = ERR_BUSY;
		abstract int work() throws Exception;
		public void run() {
			try {
				rslt = work();
			} catch (Exception e) {
				// server or share not reached
				rslt = ERR_NET;
				setShareConnected(false);
			}
			lastErr = rslt;
		}
		int go(boolean bWait) {
			start();
			while (bWait && isAlive()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
			return rslt;
		}
	}

	/**
	 * 0 when the share is reached, 1 when the server answers but refuses share or logon, else -1.
	 */
	private int check() {
		int r;
		try {
			r = new SmbFile(shareUrl(), auth).exists() ? ERR_OK : ERR_NOSHARE;
		} catch (SmbException e) {
			// an answer of the server has no root cause, a failed connection has one
			r = (e.getRootCause() == null) ? ERR_NOSHARE : ERR_NET;
		} catch (Exception e) {
			r = ERR_NET;
		}
		serverState = r;
		setShareConnected(r == ERR_OK);
		return r;
	}

	public void connectToShare(boolean bWait) {
		new NetThread() {
			int work() { return check(); }
		}.go(bWait);
	}

	/**
	 * With bTest the server is checked now, else the last result is returned.
	 */
	public int checkServer(boolean bTest) {
		if (bTest) connectToShare(true);
		return serverState;
	}

	public boolean isConnectedToNetwork() {
		ConnectivityManager cm = (ConnectivityManager) myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	public boolean isConnectedToShare() {
		return bShareConnected;
	}

	private void setShareConnected(boolean b) {
		if (b == bShareConnected) return;
		bShareConnected = b;
		Handler h = changeHandler;
		if (h != null) h.obtainMessage(changeMsg).sendToTarget();
	}

	/**
	 * A daemon reconnects every 5 s while the share is not connected and sends what to h when the
	 * network or share state changes. h == null ends it.
	 */
	public void registerNetworkChangeMessage(Handler h, int what) {
		changeMsg = what;
		changeHandler = h;
		if (h == null && daemon != null) daemon.interrupt();
		if (h == null || daemon != null) return;
		daemon = new Thread() {
			public void run() {
				setName("NetworkDaemon");
				boolean lastNet = isConnectedToNetwork();
				while (changeHandler != null) {
					if (!bShareConnected) check();
					boolean net = isConnectedToNetwork();
					Handler h = changeHandler;
					if (net != lastNet && h != null) h.obtainMessage(changeMsg).sendToTarget();
					lastNet = net;
					try {
						sleep(5000);
					} catch (InterruptedException e) {
					}
				}
				daemon = null;
			}
		};
		daemon.start();
	}

	public int detectGroups(boolean bWait) {
		return new NetThread() {
			int work() {
				try {
					groups = new SmbFile("smb://", auth).list();
				} catch (Exception e) {
					return ERR_BROWSE;
				}
				return ERR_OK;
			}
		}.go(bWait);
	}

	public String[] getGroups() {
		return groups;
	}

	public int detectComputers(final String group, boolean bWait) {
		return new NetThread() {
			int work() {
				try {
					computers = new SmbFile("smb://" + group + "/", auth).list();
				} catch (Exception e) {
					return ERR_BROWSE;
				}
				return ERR_OK;
			}
		}.go(bWait);
	}

	public String[] getComputers() {
		return computers;
	}

	/**
	 * Names in directory dir of the share, null when it could not be read.
	 */
	public String[] list(final String dir) {
		final String[][] names = new String[1][];
		new NetThread() {
			int work() throws Exception {
				names[0] = new SmbFile(shareUrl() + dir, auth).list();
				return ERR_OK;
			}
		}.go(true);
		return names[0];
	}

	/**
	 * Copies the local file into the share as remote, then deletes it locally.
	 */
	public int moveToServer(final String local, final String remote, boolean bWait) {
		return new NetThread() {
			int work() throws Exception {
				if (!MainActivity.copySmbFile(local, shareUrl() + remote, auth))
					return check() == ERR_OK ? ERR_FILE : ERR_NET;
				new File(local).delete();
				return ERR_OK;
			}
		}.go(bWait);
	}

	/**
	 * Copies remote from the share to the local file local, then deletes it on the server.
	 */
	public int moveToLocal(final String remote, final String local, boolean bWait) {
		return new NetThread() {
			int work() throws Exception {
				if (!MainActivity.copySmbFile(shareUrl() + remote, local, auth))
					return check() == ERR_OK ? ERR_FILE : ERR_NET;
				new SmbFile(shareUrl() + remote, auth).delete();
				return ERR_OK;
			}
		}.go(bWait);
	}

	public int getLastErr() {
		return lastErr;
	}
}
