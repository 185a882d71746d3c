/*
 * Drives a Bluetooth serial module attached through an FTDI USB chip, opening the device by its
 * description at 38400 baud, 8N1, no flow control, and toggling its key, power and LED lines
 * through the `outputs` mask. Commands are AT strings written by `send`. A receive thread copies
 * incoming bytes into a ring buffer shared under this object's lock, and `getRecString` takes
 * complete lines out of it. `OpenFTDI` must run before any command, and `disconnect` closes the
 * device and stops the thread. `connect2Huvitz` configures the module synchronously, while
 * `Connect2Beamer` works on its own thread and, on a name or pairing mismatch, posts a message
 * whose handler asks the user and then resets and re-pairs the module.
 */
package com.garretro.miniphor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class BluetoothStick
{
	MainActivity myActivity;
	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so this object must be
	 * created on a Looper thread such as the UI thread, where the pairing dialog is shown.
	 */
	BluetoothStick (MainActivity mainActivity) { mHandler = new CustomHandler(this); myActivity = mainActivity; }

	String btSollName;
	String btIstName;

	private FT_Device ftDev = null;

	ReceiveThread doReceive;
	byte[] ReadBuffer;
	/**
	 * Capacity of the receive ring; both positions wrap modulo this size, and equal read and write
	 * positions mean no unread data.
	 */
	int ReadBufferSize = 1024;	// erstmal
	int ReadBufferReadPos;
	int ReadBufferWritePos;
	boolean bRecThreadEnable;
	boolean bHasReceived;
	int beamerIndex;

	/**
	 * Bit mask for the FTDI bit mode 0x20 (CBUS bit-bang): the upper nibble selects output pins
	 * and the lower nibble holds levels, with bit 0 = key (1 on), bit 2 = LED (0 on) and bit 3 =
	 * power (0 on).
	 */
	byte outputs;

	long pairTimeMax = 30000;			// max time for pairing

	String ftdiName = "btStick";		// For debugging
	boolean bLogTraffic = true;

	public final int ERR_OK = 0;
	public final int ERR_NAK = -1;
	/**
	 * Also returned by `send` and `WaitForOK` when the device is not open.
	 */
	public final int ERR_TIMEOUT = 1;

	private CustomHandler mHandler ;
	public static final int MESSAGE_ASK_FOR_PAIRING = 1;

	public void disconnect()
	{
		if (ftDev != null && ftDev.isOpen())
		{
			// Waits up to 250 ms or until a line arrives before the lines are switched off.
			send("AT+DISC\r\n", 250);
			setPower(false);
			setLED(false);
		}
		CloseFTDI();
		// Both the cleared device and this flag end the receive thread's loop; the null buffer
		// stops it copying bytes in the meantime.
		bRecThreadEnable = false;
		synchronized (this) { ReadBuffer=null; }
	}

	void setLED(boolean e)
	{
		// The LED is active low, so clearing bit 2 lights it; the int mask is narrowed back to a
		// byte by the compound assignment.
		if (e) outputs &= 0xFFFFFFFB;
		else outputs |= 0x00000004;
		if (ftDev != null && ftDev.isOpen()) ftDev.setBitMode(outputs, (byte)0x20);
	}

	void setKey(boolean e)
	{
		if (e) outputs |= 0x01;
		else outputs &= 0xFFFFFFFE;
		if (ftDev != null && ftDev.isOpen()) ftDev.setBitMode(outputs, (byte)0x20);
		// The LED mirrors the key state.
		setLED(e);
	}

	boolean getKey()
	{
		if ( (outputs&0x01) == 1) return true;
		else return false ;
	}

	void setPower(boolean e)
	{
		// Power is active low, the same as the LED.
		if (e) outputs &= 0xFFFFFFF7;
		else outputs |= 0x00000008;
		if (ftDev != null && ftDev.isOpen()) ftDev.setBitMode(outputs, (byte)0x20);
	}

	boolean getPower()
	{
		// A closed device reports power off whatever the mask says.
		if (ftDev == null || !ftDev.isOpen()) return false;
		if ( (outputs&0x08) == 0) return true;
		else return false ;
	}

	void setAT(boolean e)
	{
		// Switches only when the state differs, then pauses 100 ms after the change.
		if (e && !getKey())
		{
			setKey(true);
			try {Thread.sleep(100);} catch (InterruptedException e1) {e1.printStackTrace();}
		}
		else if(!e && getKey())
		{
			setKey(false);
			try {Thread.sleep(100);} catch (InterruptedException e1) {e1.printStackTrace();}
		}
	}

	boolean getAT()
	{
		return getKey();
	}

	/**
	 * Sends "AT+what?" (or "AT+what?nfo") and polls lines until `dlySend` ms pass, accepting a
	 * reply that begins with `what` or "+what" and stripping that prefix, one separator and the
	 * trailing CRLF. Example: what "NAME", reply "+NAME:PBXS7\r\n" gives p = 6 and returns
	 * "PBXS7". Returns "" if no matching line arrives in time.
	 */
	String askAT(String what, String nfo, long dlySend)
	{
		String String1= "";

		boolean savedAT = getAT();
		if(!savedAT) setAT(true);

		flushRec();
		if(nfo == null) send(String.format(Locale.US, "AT+%s?\r\n", what), 0);
		else send(String.format(Locale.US, "AT+%s?%s\r\n", what, nfo), 0);

		// Any line read here is overwritten by the loop's first read.
		String1 = getRecString();										// bzw xxxReport(String1)
		long timeMax = System.currentTimeMillis() + dlySend;
		do
		{
			String1 = getRecString();
			if(String1.length() != 0)
			{
				int p=0;
				if(String1.startsWith(what))
				{
					p=what.length();
					p++;
				}
				else if(String1.charAt(0) == '+' && String1.substring(1).startsWith(what))
				{
					p=what.length();
					p+=2;
				}
				if(p != 0)
				{
					if (!savedAT) setAT(false);
					String1 =String1.substring(p, String1.length()-2);
					// Consumes the OK that follows the value so it is not taken as the next
					// command's reply.
					WaitForOK( 250, false);
					return String1;
				}
			}
			else
				try {Thread.sleep(25);} catch (InterruptedException e) {e.printStackTrace();}
		}while(System.currentTimeMillis() < timeMax);

		return "";
	}

	/**
	 * Each pass drains every buffered line: "OK" yields ERR_OK, a NAK byte (0x15) in front yields
	 * ERR_NAK when `rejectOnNAK` is set, and other lines are dropped. With `timeMax` 0 exactly one
	 * pass runs without sleeping.
	 */
	int WaitForOK(long timeMax, boolean rejectOnNAK)
	{
		if (ftDev == null || !ftDev.isOpen()) return ERR_TIMEOUT;
		String recd="";
		long stopAt = System.currentTimeMillis() + timeMax;
		do
		{
			recd = getRecString();
			while (recd.length()>0)
			{
				if (recd.startsWith("OK"))
				{
					return ERR_OK;
				}
				if (rejectOnNAK && recd.charAt(0) == 0x15)
				{
					return ERR_NAK;
				}
				recd  = getRecString();
			}
			if (timeMax > 0)
			{
				try {Thread.sleep(25);} catch (InterruptedException e) {e.printStackTrace();}
			}
		} while (System.currentTimeMillis() < stopAt);
		return ERR_TIMEOUT;
	}

	int Set(String what, String nfo, long timeout)
	{
		String s = String.format(Locale.US, "AT+%s=%s\r\n", what, nfo);
		// With timeout 0 earlier unread lines are kept, and `WaitForOK` checks only what is
		// already buffered.
		if (timeout != 0) flushRec();
		send(s, 0);
		return WaitForOK(timeout, false);
	}

	/**
	 * Reads the value first and writes only when it differs, so an unchanged setting costs no
	 * write; the same timeout bounds both the query and the OK wait.
	 */
	int cSet(String what, String nfo, long timeout)
	{
		String s = askAT(what, null, timeout);
		if (s.equals(nfo)) return ERR_OK;
		s = String.format(Locale.US, "AT+%s=%s\r\n", what, nfo);
		send(s,0);
		return WaitForOK(timeout, false);
	}

	/**
	 * Clears `bHasReceived` before writing so the optional wait ends on the first complete line
	 * after this command, or after `dlySend` ms. Returns ERR_OK whenever the device is open; the
	 * write result is not checked.
	 */
	int send(String s, long dlySend)
	{
		if (ftDev == null || !ftDev.isOpen()) return ERR_TIMEOUT;
		bHasReceived = false;
		ftDev.write(s.getBytes());
		if(bLogTraffic) Log.i(ftdiName, "Send:" + s);
		if(dlySend != 0)
		{
			long timeMax = System.currentTimeMillis() + dlySend;
			while(System.currentTimeMillis() < timeMax)
			{
				if(bHasReceived) break;
				try {Thread.sleep(10);} catch (InterruptedException e) {e.printStackTrace();}
			}
		}
		return ERR_OK;
	}

	/**
	 * Returns the next complete line including its LF and advances the read position past it; a
	 * partial line returns "" and stays buffered. Each byte becomes one char directly, so "OK\r\n"
	 * in the ring yields "OK\r\n".
	 */
	synchronized String getRecString()
	{
		String s="";

		if(ReadBufferWritePos == ReadBufferReadPos)
			return "";

		int p= ReadBufferReadPos;
		while(p != ReadBufferWritePos)
		{
			char c = (char)ReadBuffer[p];
			s += c;
			p++;
			if(p == ReadBufferSize) p = 0;

			if(c == 0x0A)
			{
				ReadBufferReadPos = p;
				return s;
			}
		}

		return "";
	}

	/**
	 * Drops all unread data by resetting both positions.
	 */
	synchronized void flushRec()
	{
		ReadBufferReadPos = 0;
		ReadBufferWritePos = 0;
		bHasReceived = false;
	}
	/**
	 * Returns at once if no line has arrived; otherwise it keeps clearing and sleeping `dlySend`
	 * ms until one sleep passes with no new complete line.
	 */
	void flushRec(long dlySend)
	{
		do
		{
			if(bHasReceived)
			{
				flushRec();
				try {Thread.sleep(dlySend);} catch (InterruptedException e) {e.printStackTrace();}
			}
		}while(bHasReceived);
	}

	/**
	 * Also takes a 12-digit address without colons, e.g. "001122334455" gives "0011,22,334455";
	 * each table maps output position to input index, and -1 inserts a comma.
	 */
	private String adr2modAdr(String s)	// 00:11:22:33:44:55 => 0011,22,334455
	{
		int[] adReplaceLong ={0,1,3,4,-1,6,7,-1,9,10,12,13,15,16};
		int[] adReplaceShort={0,1,2,3,-1,4,5,-1,6, 7, 8, 9,10,11};
		char[] out = new char[14];
		int[] rp = adReplaceLong;
		if(s.charAt(2) != ':') rp = adReplaceShort;	// Kurzschreibweise ohne ":" erkennen
		for(int ii=0; ii<14;ii++)
		{
			if(rp[ii]==-1)
				out[ii]=',';
			else
				out[ii]=s.charAt(rp[ii]);
		}
		return String.copyValueOf(out);
	}


/* FTDI */
	int OpenFTDI(String DeviceName)
	{
		int i;
		int devCount = 0;
		ftdiName = DeviceName;

		// Results: 0 opened, 1 no FTDI, 2 no description matches, 3 open failed; any open device
		// is closed first.
		CloseFTDI();

		myActivity.howManyFTDIsFound = MainActivity.ftD2xx.createDeviceInfoList(myActivity);

		if(myActivity.howManyFTDIsFound == 0)
			return 1; // no FTDI

		devCount = myActivity.howManyFTDIsFound;
		D2xxManager.FtDeviceInfoListNode[] deviceList = new D2xxManager.FtDeviceInfoListNode[devCount];
		MainActivity.ftD2xx.getDeviceInfoList(myActivity.howManyFTDIsFound, deviceList);

		// Device mit gesuchtem Namen suchen
		for(i=0; i<devCount;i++)
		{
			if(deviceList[i] != null && deviceList[i].description != null)
			{
				if(deviceList[i].description.equalsIgnoreCase(DeviceName))
				{
					break;
				}
			}
		}

		// With no match the loop leaves `i` equal to `devCount`.
		if(i >= myActivity.howManyFTDIsFound || i>devCount) return 2;	// 'BeamerStick' nicht gefunden

		ftDev = MainActivity.ftD2xx.openByIndex(myActivity, i);

		if (ftDev == null)
		{
			return 3;			// device open failed
		}

		ftDev.resetDevice();

		ftDev.setBaudRate(38400);
		ftDev.setDataCharacteristics((byte)8, (byte)0, (byte)0);
		ftDev.setFlowControl((short)0, (byte)0, (byte)0);

		// Allocating the ring happens in the thread's constructor, so the buffer exists before any
		// command is sent.
		doReceive = new ReceiveThread(myActivity.mMsgHandler);
		doReceive.start();
		// 0xDD with bits 3 and 0 cleared gives 0xD4: pins 0, 2 and 3 are outputs, the LED is high
		// (off), power is low (on) and the key is low (off).
		outputs = (byte)(0xD0 | 0x04 | 0x08 | 0x01);   // Outputs incl. bt-power
		outputs &=(byte)(~0x08);
		outputs &=(byte)(~0x01);
		ftDev.setBitMode(outputs, (byte)0x20);		// Outputs initialisieren

		return 0;
	}

	void CloseFTDI()
	{
		if (ftDev != null && ftDev.isOpen())
			ftDev.close();
		ftDev = null;
	}

	private class ReceiveThread extends Thread
	{
		ReceiveThread(Handler h)
		{
			this.setName("BluetoothStick Receivethread");
			// Replaces the shared ring, so no bytes from a previous connection remain in it.
			ReadBuffer = new byte[ReadBufferSize];
		}

		public void run()
		{
			bRecThreadEnable = true;

			byte[] readData = new byte[256];
			int numBytesRead;
			String s;
			int ii;
			boolean enLog;
			// the log line is collected across reads until a line feed arrives
			s = "";
			enLog = false;
			while (bRecThreadEnable)
			{
				numBytesRead = 0;
				try {Thread.sleep(10);} catch (InterruptedException e) {e.printStackTrace();}
				if (ftDev == null)
				{
					bRecThreadEnable = false;
				}
				if (bRecThreadEnable && !ftDev.isOpen())
				{
					bRecThreadEnable = false;
				}
				if (bRecThreadEnable)
				{
					// At most 256 bytes are read per 10 ms pass.
					int iavailable = ftDev.getQueueStatus();
					if (iavailable > readData.length) iavailable = readData.length;
					if (iavailable > 0)
					{
						ftDev.read(readData, iavailable);
					}
					numBytesRead = iavailable;
				}
				// Copying under the outer lock keeps the positions consistent with `getRecString`
				// and `flushRec`.
				synchronized (BluetoothStick.this)
				{
				for(ii=0; ii<numBytesRead && ReadBuffer != null;ii++)
				{
					ReadBuffer[ReadBufferWritePos]=readData[ii];
					ReadBufferWritePos++;
					ReadBufferWritePos %= ReadBufferSize;
					if(readData[ii]==0x0a)
					{
						// Signals `send` and `flushRec(long)` that a full line has arrived.
						bHasReceived = true;
					}
					if(bLogTraffic) {s +=(char)readData[ii]; if(readData[ii]==0xa) enLog = true; }
				}
				}
				if(bLogTraffic && enLog == true) { Log.i(ftdiName, "Recd:" + s); s = ""; enLog = false; }
			}
			Log.i(ftdiName, "RecThread end");
		}
	}
/* End FTDI */

/* Zur zentralen Verwaltung der Verbindungen */
	int pair(String addr, boolean skipAddr)
	{
		flushRec();
		if(!skipAddr)
		{
			send(String.format(Locale.US, "AT+FSAD=%s\r\n", adr2modAdr(addr)), 250);
			String recd = getRecString();
			if(recd.startsWith("OK")) return 0;
		}
		cSet("CMODE", "1", 250);
		cSet("PSWD", "1234", 250);

		send(String.format(Locale.US, "AT+PAIR=%s,%d\r\n", adr2modAdr(addr),pairTimeMax/1000), pairTimeMax);
		String recd = getRecString();
		if (recd.startsWith("OK"))
		{
			return 0;
		}
		return -2;
	}

	String GetState()
	{
		return askAT("STATE", null, 250);
	}

	/**
	 * Inquires up to 30 s for at most 10 distinct addresses, asks each one's remote name (one
	 * retry after 250 ms if empty) and picks the first name ending in `name`. It then binds and
	 * pairs with it, polling 80 s for OK (0) or FAIL (-2). Returns ERR_TIMEOUT, a Set error, or -1
	 * when no name matches.
	 */
	int PairWithName(String name)
	{
		final int maxDev = 10;
		String[] foundID = new String[maxDev];
		String foundName;

		int ret = Set("INQM",String.format(Locale.US, "%d,%d,%d",1,maxDev,15),500);
		if(ret != ERR_OK) return ret;
		flushRec();
		send("AT+INQ\r\n", 0);
		String recd;
		long timeMax = System.currentTimeMillis()+ 30000;
		int nFound = 0;

		while(System.currentTimeMillis() < timeMax)
		{
			try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}

			recd = getRecString();
			while(recd.length() > 0)
			{
				if(recd.startsWith("OK"))
				{
					Log.i(ftdiName, "All devices found");
					// Moving the deadline to now ends the outer loop after this break.
					timeMax = System.currentTimeMillis();		// only while
					break;
				}
				if(recd.startsWith("+INQ:"))
				{
					// "+INQ:1234:56:789ABC,1F00,7FFF\r\n" becomes "1234:56:789ABC" here and
					// "1234,56,789ABC" after the comma cut and replace.
					recd = recd.substring(5, recd.length()-2);
					int pos = recd.indexOf(',');
					if (pos > 0)
					{
						recd = recd.substring(0, pos);
					}
					recd = recd.replace(':', ',');	// Stick liefert Adressen mit Doppelpunkt
					boolean bFound = false;
					for(int jj = 0; jj < nFound; jj++)
						if(foundID[jj].equals(recd)) bFound = true;
					if(!bFound)
					{
						foundID[nFound] = recd;
						nFound++;
						if (nFound == maxDev)
						{
							send("AT+INQC\r\n", 0);	// Abbrechen der Inquire
							Log.i(ftdiName, "maxDev found");
						}
					}
				}
				recd = getRecString();
			}
		}
		int idx = 0;
		foundName = "";
		for (idx = 0; idx < nFound; idx++)
		{
			foundName = askAT("RNAME", foundID[idx], 7000);
			if (foundName.isEmpty())
			{
				try {Thread.sleep(250);} catch (InterruptedException e) {e.printStackTrace();}
				foundName = askAT("RNAME", foundID[idx], 7000);
			}
			if (foundName.endsWith(name))
			{
				break;
			}
		}

		// Without a match `foundName` holds the last device's name, which does not end with
		// `name`.
		if (foundName.endsWith(name))
		{
			int result = Set("BIND", foundID[idx], 500);
			if (result == 0)
			{
				send("AT+PAIR=" + foundID[idx] + ",120\r\n", 0);
				timeMax = System.currentTimeMillis()+ 80000;
				while (System.currentTimeMillis() < timeMax)
				{
					try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
					recd = getRecString();
					if (recd.startsWith("OK"))
						return 0;
					if (recd.startsWith("FAIL"))
						return -2;
				}
				return ERR_TIMEOUT;
			}
			return result;
		}
		return -1;	// device not found
	}

	public int Connect2Beamer(int beamerIdx)
	{
		// Returns 0 at once; the outcome shows only in the log or through the pairing dialog.
		new Connect2BeamerThread(beamerIdx).start();
		return 0;
	}

	private class  Connect2BeamerThread extends Thread
	{
		public Connect2BeamerThread(int beamerIdx)
		{
			// Stored in the shared field because the handler's dialog reads it too.
			beamerIndex = beamerIdx;
		}
		@Override
		public void run()
		{
			int ret;

			String strStickName = String.format(Locale.US, "BeamerStick%d", beamerIndex);
			Log.i(ftdiName, "Check for " + strStickName);

			ret = OpenFTDI(strStickName);
			if(ret != ERR_OK)
			{
				Log.i(ftdiName, String.format(Locale.US, "No FTDI (%d)",ret));
				return;	// no connection
			}

			// Waits for the module, enables the key, then discards startup output until 2 s pass
			// with no new line.
			try {Thread.sleep(2500);} catch (InterruptedException e) {e.printStackTrace();}
			setKey(true);
			try {Thread.sleep(250);} catch (InterruptedException e) {e.printStackTrace();}
			flushRec(2000);

			String recd = GetState();
			if(recd.startsWith("CONNECTED"))
			{
				setKey(false);
				return; // connection already established
			}

			String s = askAT("ADCN", null, 250);
			int adcn =0;
			// An empty reply counts as 0.
			if(s.length() > 0) adcn = Integer.valueOf(s);

			// Index 3 gives "BeamerStick<block serial>_3".
			btSollName = String.format(Locale.US, "BeamerStick%s_%d", myActivity.theLicenses.GetBlockSNr(), beamerIndex);
			// An empty `nfo` sends the same "AT+NAME?\r\n" as null does.
			btIstName = askAT("NAME", "", 500);

			// A wrong name, or no ADCN count with a state not starting with "CONNECT", asks for
			// re-pairing; the message goes through `mHandler` so the dialog is built on its Looper
			// thread.
			if (!btIstName.equals(btSollName) || (adcn == 0 && !recd.startsWith("CONNECT")) )
			{	// Name ist faul oder nicht gekoppelt. => Neues Pairing?
				Message m = Message.obtain(mHandler, MESSAGE_ASK_FOR_PAIRING);
				mHandler.sendMessage(m);
			}
		}
	}

	/**
	 * Returns 0, an OpenFTDI code, 5 if the second AT gets no OK, or a cSet or pair error; on any
	 * error it disconnects.
	 */
	public int connect2Huvitz(String huvitzAddress)
	{
		int ret;

		disconnect();
		ret = OpenFTDI("Polaphor Bluetooth-Dongle");
		if(ret != ERR_OK) return ret;	// no connection

		// Sequence: power up in AT mode, check AT with one power cycle retry, init, name, master
		// role, connect mode, access code, class, then pair and bind when an address is given.
		setKey(true);
		setPower(true);
		try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace();}

		// Always true here, as a failed open returned above.
		if(ret == ERR_OK)
		{
			if(send("AT\r\n", 0) != ERR_OK || WaitForOK(250, false) != ERR_OK)
			{
				setKey(false); setPower(false);
				try {Thread.sleep(750);} catch (InterruptedException e) {e.printStackTrace();}
				setKey(true); setPower(true);
				try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace();}
				if(send("AT\r\n", 0) != ERR_OK || WaitForOK(250, false) != ERR_OK)
				{
					setKey(false); setPower(false);
					ret = 5;
				}
			}
		}

		if(ret == ERR_OK)
		{
			try {Thread.sleep(250);} catch (InterruptedException e) {e.printStackTrace();}
		}

		flushRec();

		// `send` returns ERR_OK whenever the device is open, so the init reply is not checked.
		if(ret == ERR_OK) ret= send("at+init\r\n", 250);
		String name = String.format(Locale.US, "PBXS%s", myActivity.theLicenses.GetBlockSNr());
		if(ret == ERR_OK) ret = cSet("NAME", name, 250);		// Namen einstellen

		for(int ii=0;ii<5 && ret==ERR_OK;ii++)		// 5 mal versuchen um in den Master-Modus umzuschalten
		{
			// Role "0" gets ROLE=1 and a power cycle, then is checked again; any other reply, ""
			// included, ends the loop, and ret stays ERR_OK even after five tries.
			if(askAT("ROLE", null, 250).equals("0"))
			{
				send("AT+ROLE=1\r\n", 250);
				try {Thread.sleep(250);} catch (InterruptedException e) {e.printStackTrace();}
				setPower(false);
				try {Thread.sleep(750);} catch (InterruptedException e) {e.printStackTrace();}
				setPower(true);
				try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace();}
			}
			else
			{
				break;
			}
		}

		if(ret == ERR_OK) ret = cSet("CMODE", "0", 250);					// Allways connect to specified address
		if(ret == ERR_OK) ret = cSet("IAC", "9e8b33", 250);				// GIAC (General), none is LIAC (Limit)
		if(ret == ERR_OK) ret = cSet("CLASS", "120110", 250);

		// Reduces to a non-null, non-empty address.
		if (huvitzAddress != null && (huvitzAddress == null || !huvitzAddress.isEmpty()))
		{
			if (ret == ERR_OK) ret = pair(huvitzAddress, false);
			if (ret == ERR_OK) ret = cSet("BIND", adr2modAdr(huvitzAddress), 250);
		}

		if(ret == ERR_OK) setAT(false);

		if(ret != ERR_OK) disconnect();

		return ret;
	}

	/**
	 * Holds the stick weakly and returns early once it has been collected.
	 */
	class CustomHandler extends android.os.Handler
	{
		WeakReference<BluetoothStick> mBtStick;
		CustomHandler(BluetoothStick stick)
		{
			super();
			mBtStick = new WeakReference<BluetoothStick>(stick);
		}
		@Override
		public void handleMessage(Message msg)
		{
			if (mBtStick == null) return;
			BluetoothStick ms = mBtStick.get();
			if (ms == null) return;

			if (msg.what == MESSAGE_ASK_FOR_PAIRING)
			{
				new AlertDialog.Builder(myActivity)
					.setTitle("Neues Pairing?")
					.setMessage(String.format("Neues Pairing für BeamerStick%d durchführen?\r\nIn der BeamerBox Code \"1234\" eingeben", beamerIndex))
					.setPositiveButton("Ja", new DialogInterface.OnClickListener()
						  {
							  public void onClick(DialogInterface dialog, int whichButton)
							  {
								  // Reconfiguration runs on a new thread because each step blocks
								  // on `WaitForOK`. Factory reset, restart, then UART, name,
								  // access code, class, clearing paired devices, connect mode,
								  // master role and init; each step runs only if the previous one
								  // returned 0.
								  new Thread() { @Override public void run() {
								  int ret;
								  send("AT+ORGL\r\n", 0);
								  ret = WaitForOK(2000, false);
								  if (ret == 0)
								  {
									  send("AT+RESET\r\n", 0);							// Neustart!!!
									  ret = WaitForOK(2000, false);
								  }
								  if (ret == 0)
								  {
									  try {Thread.sleep(2000);} catch (InterruptedException e) {e.printStackTrace();}
								  }
								  if (ret == 0) ret = Set("UART", "38400,0,0", 1000);					// baudrate einstellen
								  if (ret == 0) ret = Set("NAME", btSollName, 2000);					// Namen einstellen
								  if (ret == 0) ret = Set("IAC", "9e8b33", 250);
								  if (ret == 0) ret = Set("CLASS", "120110", 250);
								  if (ret == 0)
								  {
									  send("AT+RMAAD\r\n", 0);				// Gekoppelte Devices löschen
									  ret = WaitForOK(500,  false);
								  }
								  if (ret == 0) ret = Set("CMODE", "0", 250);				// Allways connect to specified address
								  if (ret == 0) ret = Set("ROLE", "1", 250);					// Master
								  if (ret == 0)
								  {
									  send("AT+INIT\r\n",0);
									  ret = WaitForOK(500, false);
								  }
								  // Suffix "_<block serial>_<index>", which `PairWithName` matches
								  // against the end of each remote name; its result is ignored and
								  // the key is released afterwards.
								  String nfo = String.format(Locale.US, "_%s_%d", myActivity.theLicenses.GetBlockSNr(), beamerIndex);
								  if (ret == 0) PairWithName(nfo);
								  setKey(false);
								  } }.start();
							  }
						  }
					 )
					.setNegativeButton("Nein", new DialogInterface.OnClickListener()
						 {
							 public void onClick(DialogInterface dialog, int whichButton)
							 {
								 // Declining only releases the key line.
								 setKey(false);
							 }
						 }
					)
					.show();
			}
		}
	}
}
