/*
 * Runs one Bluetooth RFCOMM server link to a single remote device. It powers the adapter on,
 * listens for one incoming connection, then reads the socket on its own thread. Received data is
 * either CR-terminated text lines, which are queued for the app and signalled to the handler given
 * to Start, or SOH-framed binary frames of a block-wise file transfer protocol that works in both
 * directions. Text goes out at once through Send, while file frames are written by short-lived
 * threads that wait until text traffic has been quiet for 100 ms. A private handler turns accept
 * and read failures into an adapter off/on cycle and a fresh listen; stop sets bMustStop, which
 * ends the wait loops and makes that handler ignore further messages.
 */
package com.garretro.miniphor;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Bluetooth {

	// Konstanten
    private static final String TAG = "BT";
	/**
	 * File IDs travel as the ID byte of every file frame; getFID produces them, and
	 * copyFileForSending and getTransferFilename pick a file by them together with the Level byte.
	 */
	public static final byte FID_unknown=0;
	public static final byte FID_BackgroundImage2D=1;
	public static final byte FID_BackgroundImageLeft=2;
	public static final byte FID_BackgroundImageRight=3;
	public static final byte FID_BackgroundImageStereo=4;
	public static final byte FID_BackgroundImageLeftHP=5;
	public static final byte FID_BackgroundImageRightHP=6;
	public static final byte FID_BackgroundImageStereoHP=7;
	public static final byte FID_BackgroundImageLeft4O=12;
	public static final byte FID_BackgroundImageRight4O=13;
	public static final byte FID_BackgroundImageStereo4O=14;
	public static final byte FID_BackgroundImage2D4O=11;
	public static final byte FID_BackgroundImageLeftHP4O=15;
	public static final byte FID_BackgroundImageRightHP4O=16;
	public static final byte FID_BackgroundImageStereoHP4O=17;
	public static final byte FID_Logo=21;
	public static final byte FID_AR=25;
	public static final byte FID_Slide = 24;
	public static final byte FID_Foto=22;
	public static final byte FID_Foto3D=23;

	public static final byte FID_Nah=26;

	/**
	 * Bounds of the image ID range; FID_Logo, FID_Foto and FID_Slide fall inside it.
	 */
	public static final byte FID_ImageMin=FID_BackgroundImage2D;
	public static final byte FID_ImageMax=FID_Nah;

	public static final byte FID_APK=100;
	public static final byte FID_GDT_BLO2PVS=101;
	public static final byte FID_GDT_PVS2BLO=102;

	/**
	 * Maximum data bytes per DataPack frame. With the 12 hex header digits and 3 command bytes,
	 * the frame length field reaches 224+12+3=239, which still fits the two hex digits that encode
	 * it (at most 255).
	 */
	public static final int  MAXBLOCKSIZE=224;

    /**
     * Lowercase hex digits used to encode frame lengths and block counters; the decoding helpers
     * accept both cases.
     */
    public static final byte[] hexbyte = new byte[]{'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

	/**
	 * Service UUID the server socket is registered under; the remote side must connect to the same
	 * UUID.
	 */
	private static final UUID MY_UUID_SECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Meldungscode für HANDLER
	public static final int MESSAGE_CONNECTION_ACCEPTED	    = 1;
	/**
	 * Codes 1, 2 and 1005 are posted to mBTHandler from worker threads; the 300x codes go to the
	 * handler passed to Start.
	 */
	public static final int MESSAGE_MUST_RECONNECT		    = 2;
	public static final int MESSAGE_NO_INSTREAM			    = 1005;
    public static final int MESSAGE_BT_NoAdapter		    = 3005;
    public static final int MESSAGE_BT_EnableFailed		    = 3007;

	public static final int MESSAGE_BT_EnableOK		        = 3006;

	/**
	 * MESSAGE_FILESEND_COMPLETE and MESSAGE_FILEREC_COMPLETE carry the file ID in arg1 and the
	 * Level in arg2.
	 */
	public static final int MESSAGE_RECEIVED_STRING		        = 3001;
    public static final int MESSAGE_CONNECTED		            = 3002;
    public static final int MESSAGE_FILESEND_COMPLETE		    = 3003;
	public static final int MESSAGE_FILEREC_COMPLETE		    = 3004;

	// Transceivecodes
	private static final byte SOH=0x01;
	/**
	 * Values of the fourth frame byte. Subtracting '0' gives the index into cmdString used for
	 * logging, e.g. CMD_WantToSend 0x31 - 0x30 = 1 -> "WantToSend".
	 */
	private static final byte CMD_WantToSend=0x31;
	private static final byte CMD_WantToGet=0x32;
	private static final byte CMD_OkToSend=0x33;
	private static final byte CMD_DataPack=0x34;
	private static final byte CMD_DataPack_OK=0x35;
	private static final byte CMD_DataPack_ERR=0x36;
	private static final byte CMD_CancelTransfer=0x37;

	/**
	 * Error codes sendFileErr places in the command position of a 4-byte error frame.
	 */
	private static final byte ERR_Busy=0x42;
	private static final byte ERR_Cmd=0x43;
	private static final byte ERR_Len=0x4c;
	private static final byte ERR_unknown=0x55;

	/**
	 * Set by EnableAdapter once the adapter reports enabled; read by no shown method.
	 */
	boolean bMsgEnableOkSent = false;

	private static final String[] cmdString=new String[]{"None","WantToSend","WantToGet","OkToSend","DataPack","DataPAck_OK","DataPack_Err","CancelTransfer"};

	//Transferbildgröße
	public static final int transferImagewidth=192;
	public static final int transferImageheight=108;
	// Allgemein
    public BluetoothAdapter mAdapter = null;
    /**
     * Connected client socket; AcceptThread sets it and TransceiveThread.cancel closes and clears
     * it.
     */
    private BluetoothSocket socket = null;
    private AcceptThread mAcceptThread = null;
    private TransceiveThread mTransceiveThread = null;
    /**
     * Internal handler bound to the looper of the thread that creates this object; worker threads
     * post connection events to it.
     */
    private CustomHandler mBTHandler = new CustomHandler(this);

    /**
     * Receives the MESSAGE_CONNECTED, MESSAGE_RECEIVED_STRING and file-completion messages; null
     * until Start runs.
     */
    private Handler mMainHandler;

    /**
     * Socket output stream shared by Send, SendNAK, sendFileErr and SendBtDelayed; set in the
     * TransceiveThread constructor and nulled by its cancel.
     */
    private OutputStream oStream;

    MainActivity myActivity;
    /**
     * Time of the last text sent or text line received; SendBtDelayed holds file frames back until
     * 100 ms after it.
     */
    private long lastTrafficTime;
    /**
     * Time a file frame was last written; Send, sendFile, receiveFile and getLastTranferAgo
     * compare against it.
     */
    private long lastTransferTime;
	public static final int TELL_GARNIX=0;
    public static final int TELL_UPDATE_SEARCH_APK=1;
    public static final int TELL_UPDATE_SEARCH_CFG=2;
    public static final int TELL_UPDATE_SEARCH_LOGO=3;
    public static final int TELL_UPDATE_SEARCH_BG=4;
    public static final int TELL_UPDATE_SEARCH_FILM=5;
    public static final int TELL_UPDATE_SEARCH_ANIM=6;

    public static final int TELL_UPDATE_PROGRESS_APK=11;
    public static final int TELL_UPDATE_PROGRESS_CFG=12;
    public static final int TELL_UPDATE_PROGRESS_LOGO=13;
    public static final int TELL_UPDATE_PROGRESS_BG=14;
    public static final int TELL_UPDATE_PROGRESS_FILM=15;
    public static final int TELL_UPDATE_PROGRESS_ANIM=16;
    /**
     * Set by stop and cleared by Start; the adapter wait loops and CustomHandler stop early when
     * it is true.
     */
    private boolean bMustStop = false;

    /**
     * The non-waiting loadAndOn call only starts adapter lookup and power-on; it does not block
     * until Bluetooth is usable.
     */
    public Bluetooth(MainActivity context)
    {
    	myActivity=context;
        lastTransferTime=0;
        loadAndOn(false);
    }

    /**
     * Returns true when the adapter exists and is enabled. With bWait the caller blocks until the
     * adapter is found (GetAdapter gives up after 10 s) and then repeats enable attempts until it
     * succeeds or bMustStop is set. Without bWait, enabling is only started and the current state
     * is returned.
     */
    public boolean loadAndOn(boolean bWait)
    {
        if ((mAdapter!=null) && (mAdapter.isEnabled()))
        	return true;

    	Log.i("Bluetooth loadAndOn","start");
    	 if (mAdapter==null)
       	 {
    		// Lookup runs on a helper thread, but this method polls every 50 ms until it ends, so
    		// even a non-waiting call blocks for that single lookup.
    		GetAdapter tGetAdapter=new GetAdapter();
    		tGetAdapter.bWait=bWait;
    		tGetAdapter.start();
    		while (tGetAdapter.isAlive()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
       	 }
    	 // GetAdapter found nothing within its time limit or stopped on bMustStop.
    	 if (mAdapter==null)
    	 {
    		 Log.e("Bluetooth loadAndOn","No Adapter. Send Msg and return");
    		 return false;
    	 }

    	if (!mAdapter.isEnabled())
    	{
    		do {
    			// Bluetooth an
    			EnableAdapter tEnableAdapter=new EnableAdapter();
    			tEnableAdapter.bWait=bWait;

    			tEnableAdapter.start();
    	        // Only in waiting mode is the enable thread joined by polling; otherwise the loop
    	        // below exits after one pass.
    	        if (bWait) {
    		        while (tEnableAdapter.isAlive()) {
     				try {
    					Thread.sleep(100);
    				} catch (InterruptedException e) {
    				}
    			}
    	        // Check ob enabled
    			if (!mAdapter.isEnabled())
    			{
    				// nicht eingeschaltet, also jetzt ausschalten
    	            DisableAdapter tDisableAdapter=new DisableAdapter();
    	            // loadAndOn leaves bWait false here, so DisableAdapter only reads and logs the
    	            // adapter state once before the next enable attempt.
    	            tDisableAdapter.start();
    				while (tDisableAdapter.isAlive()) {
    					try {
    						Thread.sleep(100);
    					} catch (InterruptedException e) {}
    				}
    			}
    
    	        }
    		} while (!bMustStop && !mAdapter.isEnabled() && bWait);
    	}
        Log.i("Bluetooth loadAndOn",String.format("fertig. State = %d",mAdapter.getState()));
        // In non-waiting mode this is usually false right after enable() was started.
        return mAdapter.isEnabled();
    }

    /**
     * Shows the system prompt that makes this device discoverable; the result arrives in the
     * activity with request code 0.
     */
    public void makeVisible()
    {
    	final Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        myActivity.startActivityForResult(discoverableIntent, 0, null);
    }

	/**
	 * Cached result of getMacAddress; once set, later calls skip all lookups.
	 */
	private String myMac=null;

    /**
     * Tries the adapter address first. When it starts with 02:00:00 it falls back to the secure
     * setting "bluetooth_address" and then to the adapter's internal service via reflection. If
     * all of these yield nothing, it derives an address from the Wi-Fi MAC plus one. Result is
     * cached; returns null if the adapter cannot be switched on.
     */
    @SuppressLint("HardwareIds")
	public String getMacAddress()
    {
        if (myMac!=null)
        	return myMac;

    	if (!loadAndOn(true))
    		return null;

    	myMac=mAdapter.getAddress();

    	if(myMac.startsWith("02:00:00")){
    		try {
				myMac = android.provider.Settings.Secure.getString(myActivity.getContentResolver(),"bluetooth_address"  );

				int mSDK = android.os.Build.VERSION.SDK_INT;
				String mHW = android.os.Build.HARDWARE;
				// On this hardware name with SDK 23 or 25, the settings value is discarded so that
				// the reflection path is used.
				if ((mSDK == 25 || mSDK == 23) && mHW.equalsIgnoreCase("freescale"))
					myMac=null;

				if (myMac==null)
				{
					try {
						// Reads the adapter's private mService field and calls its getAddress
						// method; any reflective failure is logged and leaves myMac null.
						Field mServiceField = mAdapter.getClass().getDeclaredField("mService");
						mServiceField.setAccessible(true);

						Object btManagerService = mServiceField.get(mAdapter);

						if (btManagerService != null)
							myMac = (String) btManagerService.getClass().getMethod("getAddress").invoke(btManagerService);
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}

    	// Treats the Wi-Fi MAC as one 48-bit number, adds one, and formats it back, so the result
    	// differs from the Wi-Fi address itself.
    	if (myMac==null)
    	{
			String myWifiMac=myActivity.getWifiMACAddress();
    		if (myWifiMac!=null)
    		{
    			long myMacValue=0;
    			for (int i=0;i<myWifiMac.length();i++)
				{
    				char c=myWifiMac.charAt(i);
    				if (c==':')
    					continue;

    				int val;

    				// Hex digit decode without validation: '0'-'9', 'A'-'F' and 'a'-'f' map to
    				// 0-15, colons are skipped.
    				if (c<=('9'))
						val=c-'0';
					else
					{
						if (c<='F')
							val=c-'A';
						else
							val=c-'a';

						val=val+10;
					}
					myMacValue=16*myMacValue+val;

				}

    			// Example: "aa:bb:cc:dd:ee:ff" becomes 0xaabbccddeeff + 1 = 0xaabbccddef00,
    			// formatted below as "aa:bb:cc:dd:ef:00".
    			myMacValue++;
    			myMac=String.format("%02x",myMacValue % 256);
				myMacValue=myMacValue/256;
    			// Prepends "xx:" pairs taken from the low byte upward until six octets (17
    			// characters) are present.
    			while(myMac.length()< 17)
				{
					myMac=String.format("%02x:%s",myMacValue % 256,myMac);
					myMacValue=myMacValue/256;
				}
			}

    	}
		return myMac;
    }

	/**
	 * Removes every colon except one at index 0, working from the end; "aa:bb:cc" gives "aabbcc".
	 */
	private String removedp(String s)
	{
		int i=s.lastIndexOf(':');
		while (i>0)
		{
			s=s.substring(0,i)+s.substring(i+1);
			i=s.lastIndexOf(':');
		}
		return s;
	}
	/**
	 * Same address as getMacAddress without separators.
	 */
	public String getMacAddressWOD()
	{
		String s=getMacAddress();
		return removedp(s);
	}

    /**
     * Blocks in loadAndOn(true) until the adapter is on; null if no adapter exists.
     */
    public String getName()
    {
    	if (!loadAndOn(true))
    		return null;

    	return mAdapter.getName();
    }

    /**
     * Silently does nothing when the adapter cannot be switched on.
     */
    public void setName(String s)
    {
    	if (!loadAndOn(true))
    		return;

    	mAdapter.setName(s);
    }
    /**
     * Sends the code as four lowercase hex digits after "CH", e.g. 12 -> "CH000c\r\n"; returns -1
     * if Send fails, else 0.
     */
    public int sendToTellUser(int Info)
    {
    	if (!Send(String.format(Locale.US,"CH%04x\r\n",Info)))
    		return -1;

    	return 0;
    }
    /**
     * Same format with a space and the extra text before CRLF.
     */
    public int sendToTellUser(int Info,String addInfo)
    {
    	if (!Send(String.format(Locale.US,"CH%04x %s\r\n",Info,addInfo)))
    		return -1;

    	return 0;
    }

    /**
     * Copies the frame so the caller's array is not shared with the sender thread; each frame gets
     * its own thread that waits for a quiet line. Returns false only for null input, not for a
     * failed write.
     */
    private boolean sendBtDelayed(byte[] b)
    {
    	SendBtDelayed mSender=new SendBtDelayed();
    	if (b==null)
    		return false;

    	int l=b.length;

		mSender.bytes2Send=new byte[l];
		for(int i=0;i<l;i++)
			mSender.bytes2Send[i]=b[i];
		mSender.waitTime=100;
		mSender.start();
		return true;
    }
    /**
     * A non-null transferFile marks a transfer in progress in either direction; only one can be
     * active.
     */
    public boolean isFiletransferActive()
    {
    	if (transferFile==null)
    		return false;
    	return true;
    }
	/**
	 * Milliseconds since a file frame was last written; large right after construction because
	 * lastTransferTime starts at 0.
	 */
	public long getLastTranferAgo(){return (System.currentTimeMillis()-lastTransferTime);}

	/**
	 * Derives the length byte from the payload, so payloads must stay below 256 bytes to keep the
	 * byte cast meaningful.
	 */
	private boolean sendAsFileblock(byte cmd,byte ID,byte Level,byte[] payload)
    {
    	byte l=0;
    	if (payload!=null)
    		l=(byte)payload.length;
		return sendAsFileblock(cmd,ID,Level,payload,l);
    }

    /**
     * Frame layout: SOH, two hex digits for 3 + payload length, command, ID, Level, payload.
     * Example: a 12-byte payload gives length 15, encoded "0f", and an 18-byte frame. The receiver
     * checks 3 + length equals the bytes read.
     */
    private boolean sendAsFileblock(byte cmd,byte ID,byte Level,byte[] payload,byte l)
    {
    	int iL=l;
		// The length arrives as a signed byte, so values 128-255 are restored to unsigned here.
		if (iL<0)
		    	iL=iL+256;

    	byte[] block=new byte[6+iL];
    	block[0]=SOH;
    	block[1]=hexbyte[(iL+3)/16];
    	block[2]=hexbyte[(iL+3)%16];
    	block[3]=cmd;
    	block[4]=ID;
    	block[5]=Level;

    	for(int i=0;i<iL;i++)
    		block[6+i]=payload[i];
    	return sendBtDelayed(block);
    }
    
    /**
     * Open file for the active transfer: read-only source when sending, read-write transfer file
     * when receiving.
     */
    private RandomAccessFile transferFile = null;
    private String filenameSending;
    /**
     * ID and Level of the active transfer; incoming frames with other values are rejected with
     * ERR_Cmd.
     */
    private byte activeID;
    private byte activeParam;
    private long fileNumBytesToTransfer;
    /**
     * Number of MAXBLOCKSIZE blocks, rounded up; sent to and checked against the peer in every
     * DataPack.
     */
    private long fileNumBlocksToTransfer;
    private long fileNumBytesTransfered;
    private long fileLastModified;
    /**
     * Consecutive CMD_DataPack_ERR replies for the current transfer; reset on each OkToSend or
     * DataPack_OK.
     */
    private int fileSendeversuch=0;
	/**
	 * Three-character extension announced by the peer in its last WantToSend; getLastEnding
	 * returns it.
	 */
	private String filelastEndung;

    /**
     * Tells the peer to drop the transfer identified by activeID and activeParam.
     */
    private void sendCancel()
    {
		sendAsFileblock(CMD_CancelTransfer,activeID,activeParam,null);
     }
    
    /**
     * Starts sending a file: checks that a connection with both streams exists, opens the file and
     * announces length, modification time and extension with CMD_WantToSend. Data blocks follow
     * only after the peer answers CMD_OkToSend, which the receive loop handles. Returns false when
     * not connected, when the file is missing, or when another transfer moved within the last
     * second.
     */
    public boolean sendFile(byte ID,byte Level,String filename)
	{
		if (mTransceiveThread==null)
			return false;
		if (mTransceiveThread.iStream==null)
			return false;
		if (oStream==null)
			return false;
		// A transfer idle for more than a second is treated as stale and cancelled so this one can
		// start.
		if (transferFile!=null)
		{
			if ((System.currentTimeMillis()-lastTransferTime)<=1000)
				return false;
			else 
				cancelTransfer();
		}

		File sFile = new File(filename);
		if (!sFile.exists())
			return false;

		fileLastModified=sFile.lastModified();
		// Takes the last three characters of the name as extension, e.g. "img.jpg" -> "jpg"; names
		// shorter than three characters throw.
		String lastEndung=filename.substring(filename.length()-3).toLowerCase();

		long fileLen = sFile.length();
		fileNumBytesToTransfer=fileLen;
		// Ceiling division: 500 bytes -> 500/224 = 2 remainder 52 -> 3 blocks; an empty file gives
		// 0 blocks.
		fileNumBlocksToTransfer=fileLen/MAXBLOCKSIZE;
		if ((fileLen%MAXBLOCKSIZE)!=0)
			fileNumBlocksToTransfer++;

		try {
			transferFile = new RandomAccessFile(filename, "r");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		fileNumBytesTransfered=0;
		activeID=ID;
		activeParam=Level;
		filenameSending=filename;
		// Cleared on every send so only moveFile, which sets it after this returns, deletes the
		// source.
		deleteWhenReady=false;
		// 8 hex digits length, 16 hex digits timestamp, then the extension: 27 characters, which
		// the receiver reads at offsets 6, 14 and 30.
		String dataStr = String.format(Locale.US,"%08x%016x%s",fileNumBytesToTransfer,fileLastModified,lastEndung);
		sendAsFileblock(CMD_WantToSend,ID,Level,dataStr.getBytes(),(byte)dataStr.length());
    	
    	return true;
	}

	private boolean deleteWhenReady;
	/**
	 * Like sendFile, but sendNextFileblock deletes the source file after its last block is sent.
	 */
	public boolean moveFile(byte ID,byte Level,String filename)
	{
		boolean bRet=sendFile(ID,Level,filename);
		if (bRet)
			deleteWhenReady=true;

		return bRet;
	}
	/**
	 * Asks the peer for the file selected by ID and Level; the peer is expected to reply with its
	 * own CMD_WantToSend, which stores the data under getTransferFilename(ID, Level).
	 */
	public boolean receiveFile(byte ID,byte Level,String filename)
	{
		if (mTransceiveThread==null)
			return false;
		if (mTransceiveThread.iStream==null)
			return false;
		if (oStream==null)
			return false;
		if (transferFile!=null)
		{
			if ((System.currentTimeMillis()-lastTransferTime)<=1000)
				return false;
			else 
				cancelTransfer();
		}
		sendAsFileblock(CMD_WantToGet,ID,Level,null);
    	
    	return true;
	}
	
	/**
	 * Decodes one hex digit in either case, e.g. 'c' -> 2 + 10 = 12; other characters give
	 * meaningless values.
	 */
	private int valFromHexNibble(byte b)
	{
		int val;

		if (b<=('9'))
			val=b-'0';
		else
		{
			if (b<='F')
				val=b-'A';
			else
				val=b-'a';

			val=val+10;
		}
		return val;
	}
	private int valFromHexByte(byte b1,byte b2)
	{
		int val=valFromHexNibble(b1);
		val=val*16+valFromHexNibble(b2);
		return val;
	}
	/**
	 * Reads l hex digits starting at idx, most significant first; "00002a" -> 42.
	 */
	private int valFromHexBuffer(byte[] b,int idx,int l)
	{
		int val=0;
		for(int pos=0;pos<l;pos++)
			val=val*16+valFromHexNibble(b[idx+pos]);

		return val;
	}
	/**
	 * Long version, needed for the 8-digit file length and the 16-digit timestamp.
	 */
	private long lValFromHexBuffer(byte[] b,int idx,int l)
	{
		long val=0;
		for(int pos=0;pos<l;pos++)
			val=val*16+valFromHexNibble(b[idx+pos]);

		return val;
	}
	/**
	 * Writes val as l hex digits, right to left, into b at idx; val 5 with l 6 -> "000005". Higher
	 * digits beyond l are dropped.
	 */
	private void valToHexBuffer(int val,byte[] b,int idx,int l)
	{
		for(int pos=l-1;pos>=0;pos--) {
			int hval=val%16;
			val=val/16;
			b[idx+pos]=hexbyte[hval];
		}
	}
	/**
	 * Notifies the peer, then closes and releases the local file even if no transfer was open.
	 */
	public void cancelTransfer()
	{
		sendCancel();
		if (transferFile!=null)
		try {
			transferFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		transferFile=null;
	}
	/**
	 * Percentage of bytes moved, truncated: 448 of 500 -> 44800/500 = 89. Returns -1 with no
	 * transfer and 100 for an empty file.
	 */
	public int getProgress()
	{
		if (transferFile==null)
			return -1;

		if (fileNumBytesToTransfer == 0)
			return 100;

		return (int)(100*fileNumBytesTransfered/fileNumBytesToTransfer);
	}
	public String getLastEnding(){return filelastEndung;}
	/**
	 * Cache file named by ID and Level in hex, e.g. ID 21, Level 0 -> "TransferFile1500".
	 */
	public String getTransferFilename(byte ID,byte Level)
	{
		return String.format(Locale.US,"%s/TransferFile%02x%02x",
		myActivity.getCacheDir(),ID,Level);
	}

	/**
	 * Prepares the file the peer asked for with CMD_WantToGet: selects the source by ID and Level,
	 * scales it to 192x108 with Image and saves it as the transfer file. Returns false when no
	 * source exists or saving fails.
	 */
	private boolean copyFileForSending(byte ID,byte Level)
	{
		String sFile="";
		int resID=0;
		int fType=0;

		// Without a user logo, a built-in resource is used instead of a file.
		if (ID==FID_Logo)
		{

			if (!myActivity.isUserlogoAvailable()) {
				resID=myActivity.screenHelper.getResID(false,'0',0,false)	;
			} else {
				sFile=myActivity.getFilesDir()+"/Logo.jpg";
			}
		}
		else if (ID==FID_Foto)
		{
			if (!myActivity.isUserfotoAvailable(Level,false))
				return false;

			String sDir = myActivity.getFilesDir()+"/";
			// Level 0 uses foto.jpg; other levels use foto<Level>.jpg.
			if (Level==0)
				sFile=sDir+"foto.jpg";
			else
				sFile=sDir+String.format(Locale.US,"/foto%d.jpg", Level);
		}
		else if (ID==FID_Slide)
		{
			sFile=String.format(Locale.US,"%s/slide%d.jpg", myActivity.getFilesDir(),Level);
			if (!new File(sFile).exists())
				return false;
		}
		else if ((ID>=FID_BackgroundImage2D) && (ID<=FID_Nah))
		{
			// fType is 3 for left/right, 2 for the HP left/right IDs and 1 for every other image
			// ID; greatMode is set only for the left variants.
			if ((ID==FID_BackgroundImageLeft) || (ID==FID_BackgroundImageRight))
				fType=3;
			else if ((ID==FID_BackgroundImageLeftHP) || (ID==FID_BackgroundImageRightHP))
				fType=2;
			else
				fType=1;

			boolean greatMode=false;
			if ((ID==FID_BackgroundImageLeft)||(ID==FID_BackgroundImageLeftHP))
				greatMode=true;

			sFile=myActivity.getUserfotoFilename(Level, fType,greatMode);
		}
		
		// Resource images are scaled to the transfer size while loading; files are loaded as they
		// are and scaled on save.
		Image img = new Image(myActivity, null, transferImagewidth, transferImageheight);
		if (resID!=0)
			img.LoadFromResource(resID,transferImagewidth,transferImageheight);
		else {
			if (sFile.isEmpty())
				return false;

			img.Load(sFile);
		}
		
		return img.Save(getTransferFilename(ID, Level));
		
	}
    /**
     * Builds an ESC 'S' command of seven single-character fields. Each value 0-15 becomes one
     * digit, 0-9 or A-F.
     */
    public String getScreenStarter(boolean bCH,boolean bK2M,boolean bK3M,boolean bR90,
   		 int W100,int W010,int W001, int O,int C)
    {
    	// Flag bits: CH=1, K2M=2, K3M=4, R90=8; e.g. CH and R90 give 9 -> '9', CH, K2M and R90
    	// give 11 -> 'B'.
    	int W=0;
    	if (bCH)
    		W=W+1;
    	if (bK2M)
    		W=W+2;
    	if (bK3M)
    		W=W+4;
    	if (bR90)
    		W=W+8;
    	
    	return String.format(Locale.US,"%cS%c%c%c%c%c%c%c",27,
    		(W<10?(W+'0'):(W-10+'A')),
    		'0',
    		(W100<10?(W100+'0'):(W100-10+'A')),
    		(W010<10?(W010+'0'):(W010-10+'A')),
    		(W001<10?(W001+'0'):(W001-10+'A')),
    		(O<10?(O+'0'):(O-10+'A')),    		
    		(C<10?(C+'0'):(C-10+'A')));
    }

	/**
	 * Empty string when no client is connected.
	 */
	public String GetRemoteMAC()
	{
		if (socket==null)
			return "";
		
		if (socket.getRemoteDevice()==null)
			return "";
			
		return socket.getRemoteDevice().getAddress();
	}
	/**
	 * Removes and returns the oldest received text line; null when nothing is queued or no
	 * connection thread exists.
	 */
	public synchronized String GetReceived()
	{
		if (mTransceiveThread==null)
			return null;

		if (mTransceiveThread.mRecStr.isEmpty())
			return null;
		
		String s=mTransceiveThread.mRecStr.poll();
		if (s==null)
			return "";
		return s;
	}

	/**
	 * Checks without removing whether any queued line starts with sChk; a null or empty sChk only
	 * asks whether the queue holds anything.
	 */
	public boolean IsStringReceived(String sChk)
	{
		if (mTransceiveThread==null)
			return false;
		if (mTransceiveThread.mRecStr==null)
			return false;

		Object[] o;
		try {
			// Works on a snapshot of the concurrent queue, so lines added meanwhile are not seen.
			o = mTransceiveThread.mRecStr.toArray();
			if (o==null)
				return false;
		}
		catch (Exception e) {
			return false;
		}
		if (o.length==0)
			return false;
		if (sChk==null)
			return true;
		if (sChk.isEmpty())
			return true;
			
		for (int i=0;i<o.length;i++)
		{
			String s=(String)o[i];
			if (s==null)
				return false;
			if (s.startsWith(sChk))
				return true;
		}

		return false;
	}

	/**
	 * Writes a text command directly to the socket and logs it. Returns false when nothing is
	 * connected or the write fails.
	 */
	public boolean Send(String sendstr)
	{
		if (sendstr==null)
			return false;
		if (oStream==null)
			return false;

		// Commands beginning with "O0" are sent in upper case.
		if (sendstr.startsWith("O0"))
			sendstr=sendstr.toUpperCase();
		byte[] sendbuffer = sendstr.getBytes(Charset.forName("UTF-8"));

		// From here sendstr is changed only for the log line; the bytes to send were already taken
		// above.
		if (sendstr.startsWith(myActivity.strNAK))
			sendstr="[NAK]"+sendstr.substring(1);
		if (sendstr.endsWith("\r\n"))
			sendstr=sendstr.substring(0,sendstr.length()-2)+"\\r\\n";

		lastTrafficTime=System.currentTimeMillis();
		// Leaves a 20 ms gap when a file frame went out less than 100 ms ago.
		if ((System.currentTimeMillis()-lastTransferTime)<100)
			try {Thread.sleep(20);} catch (InterruptedException ignored) {}

		try {
			oStream.write(sendbuffer);
		} catch (IOException e) {
			Log.e(TAG, "Send \ufffd" + sendstr + "\ufffd FAILED!");
			e.printStackTrace();
			return false;
		}
	    Log.d("Bt Send","\ufffd" + sendstr +"\ufffd");
	    return true;
	}

	/**
	 * Writes byte 21 followed by CRLF; write errors are only logged.
	 */
	public void SendNAK()
	{
		if (oStream==null)
			return;

		try {
			oStream.write(21);
			oStream.write('\r');
			oStream.write('\n');
		} catch (IOException e) {
			e.printStackTrace();
		}
	    Log.d("Bt Send","[NAK]\\r\\n");
	}

	/**
	 * Begins listening for a client: ensures the adapter is on (blocking), drops any existing
	 * connection and starts a new AcceptThread. The handler must be set before any connection
	 * message is relayed to it.
	 */
	public void Start(Handler mainHandler)
	{
		bMustStop = false;
		if (!loadAndOn(true))
			return;

		mMainHandler=mainHandler;
        // Cancel any thread currently running a connection
        if (mTransceiveThread != null) {
            mTransceiveThread.cancel();
            mTransceiveThread = null;
        }

		mAcceptThread = new AcceptThread();
		mAcceptThread.start();
	}
	
	/**
	 * Closes the connection and listener and busy-waits until both threads have ended; bMustStop
	 * keeps the resulting accept failure from triggering a reconnect.
	 */
	public void stop() {
		bMustStop = true;
		boolean bThreadWasStartet=false;
        if (mTransceiveThread != null) {
            if (mTransceiveThread.isAlive())
				mTransceiveThread.cancel();

			while (mTransceiveThread.isAlive())
				try {Thread.sleep(1);} catch (InterruptedException ignored) {	}

            mTransceiveThread=null;
            bThreadWasStartet=true;
        }

		if (mAcceptThread != null) {
        	if (mAcceptThread.isAlive())
        		mAcceptThread.cancel();

			while (mAcceptThread.isAlive())
					try {Thread.sleep(1);} catch (InterruptedException ignored) {	}

        	mAcceptThread = null;
        	bThreadWasStartet=true;
        }


        if (bThreadWasStartet)
        	Log.e("Bluetooth stop():","Beide Threads beendet");
	}
	
	/**
	 * True only while a connection thread is running and the output stream is open.
	 */
	public boolean connectionOK() {
		if (oStream == null)
			return false;

		if (mTransceiveThread == null)
			return false;

		if (!mTransceiveThread.isAlive())
			return false;

		return true;
	}

	/**
	 * Maps profile and picture mode to a file ID: profile 48 -> logo, 64 -> photo (mode 1), 3D
	 * photo (mode 2) or slide, 96 -> slide. For other profiles mode 0/1 selects 2D images, 2 the
	 * HP variants and 3 stereo; both sides give the combined ID, one side the left or right ID.
	 * Returns -1 when nothing matches, e.g. when neither side is set.
	 */
	public byte getFID(int profil,int picmode,boolean is4O,boolean left,boolean right) {

		if (profil==48) // Logo
			return FID_Logo;

		if (profil==64) {
			if (picmode==1)
				return FID_Foto;

			if (picmode==2)
				return FID_Foto3D;

			if (picmode==2)
				return FID_Foto3D;

			return FID_Slide;
		}

		if (profil==96)
			return FID_Slide;

		if (picmode==1 || picmode==0) {

			if (is4O) {
				if (left&&right)
					return FID_BackgroundImage2D4O;

				if (left)
					return FID_BackgroundImageLeft4O;

				if (right)
					return FID_BackgroundImageRight4O;

			} else  {
				if (left&&right)
					return FID_BackgroundImage2D;

				if (left)
					return FID_BackgroundImageLeft;

				if (right)
					return FID_BackgroundImageRight;

			}
		}

		if (picmode==2) {
			if (is4O) {
				if (left&&right)
					return FID_BackgroundImageStereoHP4O;

				if (left)
					return FID_BackgroundImageLeftHP4O;

				if (right)
					return FID_BackgroundImageRightHP4O;

			} else  {
				if (left&&right)
					return FID_BackgroundImageStereoHP;

				if (left)
					return FID_BackgroundImageLeftHP;

				if (right)
					return FID_BackgroundImageRightHP;

			}
		}

		if (picmode==3) {
			if (is4O) {
				if (left&&right)
					return FID_BackgroundImageStereo4O;

				if (left)
					return FID_BackgroundImageLeft4O;

				if (right)
					return FID_BackgroundImageRight4O;

			} else {
				if (left&&right)
					return FID_BackgroundImageStereo;

				if (left)
					return FID_BackgroundImageLeft;

				if (right)
					return FID_BackgroundImageRight;

			}
		}
		
		return -1;
	}

	/**
	 * Fetches the adapter, through BluetoothManager on API 18 and later, retrying every 200 ms for
	 * up to 10 s when bWait is set.
	 */
	private class GetAdapter extends Thread {

		boolean bWait;

		@Override
		public void run() {
			this.setName("Bluetooth.getAdapter");
			long tickEnd = System.currentTimeMillis()+10000;

			while ((mAdapter==null) && !bMustStop  && (System.currentTimeMillis()<tickEnd))
			{
				Log.i("Bluetooth","AdapterNull");
				if (Build.VERSION.SDK_INT >= 18)
				{
					final BluetoothManager bluetoothManager =
							(BluetoothManager) myActivity.getSystemService(Context.BLUETOOTH_SERVICE);
					mAdapter = bluetoothManager.getAdapter();
				}
				else {
					mAdapter = BluetoothAdapter.getDefaultAdapter();
				}
				// Without bWait only a single attempt is made.
				if (!bWait)
					return;

				if (null==mAdapter)
					try {sleep(200);} catch (InterruptedException ignored) {}
			}
		}
	}


	/**
	 * Calls enable() and, with bWait, polls every 250 ms in 10 s rounds until the adapter is on or
	 * bMustStop is set, so it can wait indefinitely.
	 */
	private class EnableAdapter extends Thread {
		boolean bWait;

		@Override
		public void run() {
			this.setName("Bluetooth.enable");
			mAdapter.enable();

			boolean enabled=mAdapter.isEnabled();


			while (bWait && !enabled  && !bMustStop) {
				long tickEnd = System.currentTimeMillis()+10000;

				while (!enabled && (System.currentTimeMillis()<tickEnd)) {
					Log.i("Bluetooth", String.format("Wait... Enabled = %s", (enabled?"true":"false")));
					try {
						sleep(250);
					} catch (InterruptedException ignored) {}
					enabled=mAdapter.isEnabled();
				}
			}

			if (enabled) {
				Log.i("Bluetooth", "enabled");
				bMsgEnableOkSent = true;
			} else
				Log.e("Bluetooth", "Still not enabled");
		}
	}

	/**
	 * Only watches for STATE_OFF; without bWait it checks once and logs the result.
	 */
	private class DisableAdapter extends Thread {
		boolean bWait;

		@Override
		public void run() {
			this.setName("Bluetooth.disable");

			boolean disabled=(mAdapter.getState()==BluetoothAdapter.STATE_OFF);

			while (bWait && !disabled  && !bMustStop) {
				long tickEnd = System.currentTimeMillis()+10000;

				while (!disabled && (System.currentTimeMillis()<tickEnd)) {
					Log.i("Bluetooth", String.format("Wait... disabled = %s", (disabled?"true":"false")));
					try {
						sleep(250);
					} catch (InterruptedException ignored) {}
					disabled=(mAdapter.getState()==BluetoothAdapter.STATE_OFF);
				}
			}

			if (disabled)
				Log.i("Bluetooth", "disabled");
			else
				Log.i("Bluetooth", "disable failed");
		}
	}

	/**
     * This thread runs while listening for incoming connections. It behaves
     * like a server-side client. It runs until a connection is accepted
     * (or until cancelled).
     */
    private class AcceptThread extends Thread {
        // The local server socket
        private final BluetoothServerSocket mmServerSocket;

    	/**
    	 * Service name registered with the UUID for the listening socket.
    	 */
    	private static final String NAME_SECURE = "MiniphorRemoteSecure";

        /**
         * Runs on the caller's thread. Retries until a listening socket exists: switches the
         * adapter on and spins until it reports enabled, stops discovery, and on a listen failure
         * cycles the adapter off and on before retrying.
         */
        public AcceptThread() {
            BluetoothServerSocket tmp = null;

            // Create a new listening server socket
            while (tmp==null)
			{
				if (mAdapter==null)
					mAdapter = BluetoothAdapter.getDefaultAdapter();

				if (!mAdapter.isEnabled())
				{
					mAdapter.enable();
					while (!mAdapter.isEnabled())
						try {
							sleep(100);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
				}

				if (mAdapter.isDiscovering())
					mAdapter.cancelDiscovery();

                try {
                    tmp = mAdapter.listenUsingRfcommWithServiceRecord(NAME_SECURE,
                        MY_UUID_SECURE);
                } catch (IOException e) {
                    Log.e(TAG, "AcceptThread: listen() failed", e);
                    mAdapter.disable();
                    mAdapter.enable();
                }
			}
            mmServerSocket = tmp;
        }

        /**
         * Waits for a single client. On success the server socket is closed, so no further client
         * is accepted until Start runs again. Any accept failure, including one caused by cancel,
         * posts MESSAGE_MUST_RECONNECT.
         */
        public void run() {
            Log.i(TAG, "BEGIN mAcceptThread"+ this);
            setName("AcceptThread");
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                socket = mmServerSocket.accept();
            } catch (IOException e) {
                Log.e(TAG, "accept() failed, END AcceptThread", e);
				Message msg = Message.obtain(mBTHandler, MESSAGE_MUST_RECONNECT);
				mBTHandler.sendMessage(msg);
                return;
            }

            // If a connection was accepted
            if (socket != null) {
            	try {
					mmServerSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
                
                Message msg = Message.obtain(mBTHandler, MESSAGE_CONNECTION_ACCEPTED);
                mBTHandler.sendMessage(msg);
            }
            Log.i(TAG, "END AcceptThread");
        }

        /**
         * Closing the server socket makes a blocked accept throw.
         */
        public void cancel() {
            Log.d(TAG, "cancel() AcceptThread");
            try {
                mmServerSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "cancel AcceptThread: close() of server failed", e);
            }
        }
    }
    
    /**
     * Holds Bluetooth only weakly, so pending messages do not keep a discarded instance alive. All
     * handling runs on the looper the handler was created on, and the reconnect path blocks that
     * thread for up to about 6 s.
     */
    static class CustomHandler extends Handler
    {
    	WeakReference<Bluetooth> mBluetooth;
    	
		CustomHandler(Bluetooth bt)
		{
			this.mBluetooth=new WeakReference<Bluetooth>(bt);
		}
    	
		@Override
		public void handleMessage(Message msg) {
			if (mBluetooth==null)
				return;
			
			Bluetooth bt=mBluetooth.get();
			if (bt==null)
				return;
			
			// After stop every message is ignored, so closing sockets on purpose does not restart
			// anything.
			if (bt.bMustStop)
				return;
	        
				switch (msg.what)
				{
				default:
					break;
				// Tears everything down, turns the adapter off and on, waiting up to 30 x 100 ms
				// for each change, then listens again with the same main handler.
				case MESSAGE_MUST_RECONNECT:
					bt.stop();

					bt.mAdapter.disable();

					// Warten bis Bluetooth aus ist
					int timeoutCounter = 0;
					while (bt.mAdapter.isEnabled() && (timeoutCounter<30)) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {}
						timeoutCounter++;
					}

					// Bluetooth einschalten

					bt.mAdapter.enable();

					// Warten bis Bluetooth an ist
					timeoutCounter = 0;
					while (!bt.mAdapter.isEnabled() && (timeoutCounter<30)) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {}
						timeoutCounter++;
					}
					bt.Start(bt.mMainHandler);

					break;
	
				case MESSAGE_CONNECTION_ACCEPTED:
					// TransceiveThread kreieren und starten
					try {
		                // The TransceiveThread constructor takes the socket's streams and
		                // publishes oStream.
		                if (bt.mTransceiveThread == null) {
							bt.mTransceiveThread = bt.new TransceiveThread();
		                }
		            } catch (IOException e) {
		                return;
		            }
		            // The AcceptThread has usually already closed its server socket and returned;
		            // this close only makes sure the listener is gone.
		            if (bt.mAcceptThread != null) {bt.mAcceptThread.cancel();}

		            bt.mAcceptThread = null;
		            bt.mTransceiveThread.start();

					Message msgToMain = Message.obtain(bt.mMainHandler, MESSAGE_CONNECTED);
					bt.mMainHandler.sendMessage(msgToMain);
					break;

				// A lost input stream reaches the main handler as MESSAGE_RECEIVED_STRING as well.
				case MESSAGE_NO_INSTREAM:
					Message msgToMain2 = Message.obtain(bt.mMainHandler, MESSAGE_RECEIVED_STRING);
					bt.mMainHandler.sendMessage(msgToMain2);
					break;

				case MESSAGE_RECEIVED_STRING:
					Message msgToMain3 = Message.obtain(bt.mMainHandler, MESSAGE_RECEIVED_STRING);
					bt.mMainHandler.sendMessage(msgToMain3);
					break;

				}

		}
    }
 

	/**
	 * This thread runs during a connection with a remote device.
	 * It handles all incoming and outgoing transmissions.
	 */
	private class TransceiveThread extends Thread {
		/**
		 * Socket input stream; the read loop runs while it is non-null and cancel clears it.
		 */
		private InputStream iStream;
		/**
		 * Received text lines; lock-free because this thread adds while UI code polls and
		 * snapshots.
		 */
		private Queue<String> mRecStr=new ConcurrentLinkedQueue<String>();
		/**
		 * Size of the read buffer and of the ring buffer that collects text until CR.
		 */
		private static final int MAX_BUFFER=16384;
		/**
		 * Streams are opened only when the adapter is on and a socket exists; otherwise both stay
		 * null and the read loop does not run.
		 */
		public TransceiveThread() throws IOException {
			iStream=null;

			setName("BT-TransceiveThread");
			// Jetzt Eingangs und Ausgangsstreams aufmachen
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			// Ausgangs- und Eingangsstreams aufmachen
			if ((mAdapter!=null) && (socket!=null) && (mAdapter.getState()== BluetoothAdapter.STATE_ON)){
				try {
					tmpIn = socket.getInputStream();
					tmpOut = socket.getOutputStream();
				} catch (IOException e) {
					Log.e(TAG, "temp sockets not created", e);
				}
			}

			oStream = tmpOut;
			iStream = tmpIn;
		}

		/**
		 * 4-byte frame SOH, "01", error code: length 1 covers only the code byte, so it carries no
		 * ID or Level. It is written immediately, not delayed.
		 */
		private void sendFileErr(byte byteErr){
			byte[] bytes = new byte[]{
					SOH,
					'0','1',
					byteErr
			};

			try {
				oStream.write(bytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		/**
		 * Sends the block at the current file position. The block index comes from bytes sent so
		 * far divided by 224, so it stays consistent after the rewind on CMD_DataPack_ERR. After
		 * the last block it closes the file, reports MESSAGE_FILESEND_COMPLETE and deletes the
		 * source when moveFile started the transfer.
		 */
		private void sendNextFileblock() {
			try {
				long numBytesToSend=fileNumBytesToTransfer-fileNumBytesTransfered;

				if (numBytesToSend>MAXBLOCKSIZE)
					numBytesToSend=MAXBLOCKSIZE;
				byte[] b = new byte[(int) numBytesToSend + 12];
				// Payload header: 6 hex digits block index, 6 hex digits block count, then up to
				// 224 data bytes. For a 500-byte file the last block is index 2 of 3 with 52
				// bytes.
				valToHexBuffer((int) (fileNumBytesTransfered / MAXBLOCKSIZE), b, 0, 6);
				valToHexBuffer((int) fileNumBlocksToTransfer, b, 6, 6);

				transferFile.read(b, 12, (int) numBytesToSend);

				Log.i("bt-Transferfile", String.format(Locale.US, "Block %d / %d", (fileNumBytesTransfered / MAXBLOCKSIZE), fileNumBlocksToTransfer));

				sendAsFileblock(CMD_DataPack, activeID, activeParam, b);
				fileNumBytesTransfered = fileNumBytesTransfered + numBytesToSend;
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Completion is judged by the byte count; the peer's reply to the last block is not
			// awaited.
			if (fileNumBytesTransfered>= fileNumBytesToTransfer) {
				Log.i("bt-Transferfile",getTransferFilename(activeID,activeParam)+" fertig gesendet.");
				try {
					transferFile.close();
				} catch (IOException ignored) {
				}
				transferFile = null;

				Message msg = mMainHandler.obtainMessage(MESSAGE_FILESEND_COMPLETE);
				msg.arg1 = activeID;
				msg.arg2 = activeParam;
				msg.sendToTarget();

				// Gesendete Datei löschen, wenn sie mit moveFile verschoben wurde
				if (deleteWhenReady) {
					// The source is deleted only after the last block has been handed to the
					// sender thread.
					File f = new File(filenameSending);
					f.delete();

				}
			}
		}

		/**
		 * Validates one DataPack against the announced transfer and writes its data at index x
		 * 224. It answers CMD_DataPack_OK, or CMD_DataPack_ERR so the sender repeats the block. A
		 * block with the last index finishes the transfer.
		 */
		private void recNextFileblock(byte[] recByte)
		{
			// Data length is the frame length minus 3 command bytes minus 12 header digits; a
			// 52-byte final block arrives with length 67 ("43").
			int numBytesToRec=valFromHexBuffer(recByte,1,2)-12-3;

			int pktCnt=valFromHexBuffer(recByte,6,6);
			int numPkt=valFromHexBuffer(recByte,12,6);

			if (numPkt!=fileNumBlocksToTransfer) {
				sendAsFileblock(CMD_DataPack_ERR,activeID,activeParam,null);
				return;
			}

			if ((pktCnt<0) || (pktCnt>=numPkt)) {
				sendAsFileblock(CMD_DataPack_ERR,activeID,activeParam,null);
				return;
			}

			// Rejects data that would reach past the length announced in WantToSend, e.g. index 2
			// with 100 bytes on a 500-byte file (448 + 100 > 500).
			long filePos=(long)pktCnt*MAXBLOCKSIZE;
			if ((numBytesToRec<0) || (numBytesToRec>MAXBLOCKSIZE) || (filePos+numBytesToRec>fileNumBytesToTransfer)) {
				sendAsFileblock(CMD_DataPack_ERR,activeID,activeParam,null);
				return;
			}

			try {
				transferFile.seek(filePos);
				transferFile.write(recByte,18,numBytesToRec);
			} catch (IOException e) {
				e.printStackTrace();
				sendAsFileblock(CMD_DataPack_ERR,activeID,activeParam,null);
				return;
			}

			// Finishing depends on the index of the last block, not on a count of blocks received.
			if (pktCnt+1>=numPkt) {
				// finish
				Log.i("bt-Transferfile",getTransferFilename(activeID,activeParam)+" fertig empfangen.");

				try {
					transferFile.close();
				} catch (IOException e) {
				}

				transferFile=null;

				// Gives the received file the modification time the sender announced, or the
				// arrival time if none was sent.
				new File(getTransferFilename(activeID,activeParam)).setLastModified(fileLastModified);

				Message msg = mMainHandler.obtainMessage(MESSAGE_FILEREC_COMPLETE);
				msg.arg1=activeID;
				msg.arg2=activeParam;
				msg.sendToTarget();

			}
			else
			{
				// weiter Daten anfordern
				   sendAsFileblock(CMD_DataPack_OK,activeID,activeParam,null);
			}
		}

		/**
		 * Reads the socket and splits each read into one of two kinds. A read starting with SOH is
		 * handled as one complete file frame; its length must match the bytes read, or ERR_Len is
		 * sent. Any other data is text, collected in a ring buffer and cut at each CR. An
		 * IOException on read ends the thread and posts MESSAGE_NO_INSTREAM to mBTHandler.
		 */
		@Override
		public void run() {
			byte[] buffer = new byte[MAX_BUFFER];  // buffer store for the stream
			byte[] txbyte = new byte[MAX_BUFFER];

			int bytes = 0; // bytes returned from read()
			// Keep listening to the InputStream while connected
			Log.i(TAG, "BEGIN TransceiveThread (" + socket.getRemoteDevice().getAddress()+")");
			// Ring buffer indices into txbyte: iBegin is the start of the unfinished line, iEnd
			// the next free slot; both wrap at MAX_BUFFER.
			int iEnd=0;
			int iBegin=0;

			while (iStream != null) {
				try {
					if (iStream != null)
						bytes = iStream.read(buffer);
				} catch (IOException e) {
					Log.e(TAG, "END TransceiveThread MESSAGE_NO_INSTREAM");
					e.printStackTrace();
					Message msg = mBTHandler.obtainMessage(MESSAGE_NO_INSTREAM);
					mBTHandler.sendMessage(msg);
					return;
				}

				if (bytes==0)
					continue;

				// A file frame is only recognised when SOH is the first byte of a read, so the
				// protocol depends on each frame arriving in a single read.
				if (buffer[0]==SOH)
				{
					int len=valFromHexByte(buffer[1],buffer[2]);
					byte cmd = (byte)(buffer[3]-'0');
					Log.i("BT-Reced (File)",String.format(Locale.US,"cmd=%d (%s), ID=%d, param=%d",
							cmd, (cmd >= 0 && cmd < cmdString.length) ? cmdString[cmd] : "?", buffer[4], buffer[5]));
					// Example: a frame with length "0f" must arrive as exactly 18 bytes.
					if (3+len!=bytes)
					{
						sendFileErr(ERR_Len);
						continue;
					}
					switch(buffer[3]) {
						case CMD_WantToSend:
							if (transferFile!=null)
							{
								sendFileErr(ERR_Busy);
								break;
							}
							// The first 8 hex digits of the payload are the file length; the next
							// 16 are the timestamp and 3 characters the extension.
							long announcedLen = lValFromHexBuffer(buffer, 6, 8);
							if (announcedLen < 0)
							{
								sendFileErr(ERR_Len);
								break;
							}
							activeID = buffer[4];
							activeParam = buffer[5];
							fileNumBytesToTransfer = announcedLen;
							fileNumBlocksToTransfer = fileNumBytesToTransfer / MAXBLOCKSIZE;
							if ((fileNumBytesToTransfer % MAXBLOCKSIZE) != 0)
								fileNumBlocksToTransfer++;

							fileNumBytesTransfered = 0;
							// Only a payload longer than 8 digits carries the timestamp and
							// extension.
							if (len>(1+2+8))
							{
								fileLastModified=lValFromHexBuffer(buffer,14,16);
								filelastEndung=String.format(Locale.US,"%c%c%c",buffer[14+16],buffer[14+16+1],buffer[14+16+2]);
							}
							else{
								fileLastModified=System.currentTimeMillis();
								filelastEndung="";
							}
								try {
								transferFile = new RandomAccessFile(getTransferFilename(activeID, activeParam), "rw");
								// The target file is preallocated to full length so blocks can be
								// written at any position.
								transferFile.setLength(fileNumBytesToTransfer);
							} catch (IOException e) {
								e.printStackTrace();
								sendFileErr(ERR_unknown);
								transferFile = null;
								break;
							}
							// bereit für Eingang der Daten
							sendAsFileblock(CMD_OkToSend, activeID, activeParam, null);
							break;

						case CMD_WantToGet:
							if (transferFile!=null)
							{
								sendFileErr(ERR_Busy);
								break;
							}

							// Datei für den Versand in die Transferdatei kopieren
							if (!copyFileForSending(buffer[4],buffer[5]))
							{
								sendFileErr(ERR_unknown);
								break;
							}

							// Answers the request by starting an ordinary send, which announces
							// the prepared transfer file with CMD_WantToSend.
							sendFile(buffer[4],buffer[5],getTransferFilename(buffer[4],buffer[5]));
							break;
						case CMD_OkToSend:
							// OkToSend is accepted only before the first block and only for the
							// announced ID and Level.
							if ((transferFile==null) || (fileNumBytesTransfered!=0) || (activeID!=buffer[4]) || (activeParam!=buffer[5])) {
								sendFileErr(ERR_Cmd);
								break;
							}
							fileSendeversuch = 0;
							sendNextFileblock();
							break;
						// A cancel from the peer closes the local file without replying.
						case CMD_CancelTransfer:
							if (transferFile!=null)
							{
								try {
									transferFile.close();
								} catch (IOException ignored) {
								}
							}
							transferFile=null;
							break;
						case CMD_DataPack_OK:
							if ((transferFile==null) || (activeID!=buffer[4]) || (activeParam!=buffer[5]))
							{
								sendFileErr(ERR_Cmd);
								break;
							}
							fileSendeversuch = 0;
							sendNextFileblock();
							break;
						case CMD_DataPack:
							if ((transferFile==null) || (activeID!=buffer[4]) || (activeParam!=buffer[5]))
							{
								sendFileErr(ERR_Cmd);
								break;
							}
							recNextFileblock(buffer);
							break;
						case CMD_DataPack_ERR:
							// Error replies for other transfers are ignored without an answer.
							if ((transferFile!=null) && (activeID==buffer[4]) && (activeParam==buffer[5]))
							{
								fileSendeversuch++;
								// The third error in a row cancels the transfer instead of
								// resending.
								if (fileSendeversuch==3)
								{
									cancelTransfer();
									break;
								}
								// auf den Anfang des letzten Blocks zurücksetzen
								fileNumBytesTransfered--;
								// Rounds down to the start of the last block sent: 448 -> 447 -> 1
								// x 224 = 224, so block 1 is sent again; for 500 bytes, 500 -> 499
								// -> 448 repeats block 2.
								fileNumBytesTransfered=fileNumBytesTransfered/MAXBLOCKSIZE;
								fileNumBytesTransfered=fileNumBytesTransfered*MAXBLOCKSIZE;
								try {
									transferFile.seek(fileNumBytesTransfered);
								} catch (IOException e) {
									e.printStackTrace();
								}
								sendNextFileblock();
							}
							break;
						default:
							break;
					}
					continue;
				}
				 
		       // Only text resets the quiet-period timer; file frames above skip this through
		       // continue.
		       lastTrafficTime=System.currentTimeMillis();
				          
		       for(int iRead=0;iRead<bytes;iRead++)
		       {
		          if (buffer[iRead]=='\n')
		        	  continue;
		          if (buffer[iRead]=='\r')
		          {
		        	  // Length of the collected line, corrected when iEnd has wrapped past the
		        	  // end, e.g. iBegin 16380 and iEnd 4 give 4 - 16380 + 16384 = 8.
		        	  int iLen=iEnd-iBegin;
		        	  if (iLen<0)
		        		  iLen=iLen+MAX_BUFFER;
		        	  char[] HS=new char[iLen+1];
		        	  for (int i=0;i<iLen;i++)
		        	  {
		        		  HS[i]=(char)txbyte[iBegin];
		        		  iBegin++;
		        		  if (iBegin==MAX_BUFFER)
		        			  iBegin=0;
		        	  }
		        	  HS[iLen]=0;
		        	  final String Str=String.copyValueOf(HS, 0, iLen);

  		        	  Log.d("Bt Rec","\ufffd" + Str +"\ufffd, msgSent");


					// Lines consisting of "." are dropped. When only beamer commands are allowed,
					// other lines are discarded as well; each queued line is signalled to the main
					// handler separately.
					if (!Str.contentEquals(".") )
		        	  if (!myActivity.bCanOnlyBeBeamerBox || Str.startsWith(myActivity.BeamerCommandStart))
		        	  {
							mRecStr.add(Str);
							Message msg = mMainHandler.obtainMessage(MESSAGE_RECEIVED_STRING);
							msg.sendToTarget();
						}
		        	  continue;
		          }
		          
		          // Bytes before the CR accumulate here; a line longer than MAX_BUFFER overwrites
		          // its own start.
		          txbyte[iEnd]=buffer[iRead];
		          iEnd++;
		          if (iEnd==MAX_BUFFER)
		        	  iEnd=0;
		       }
			}
			Log.i(TAG, "END TransceiveThread while()");
		}

		/* Shuts down the connection */
		public void cancel() {
			// Streams and socket are closed only when the input stream is still set, but all three
			// references are cleared in every case.
			if (iStream!=null)
			{
				try {
					iStream.close();
					oStream.close();
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			iStream = null;
			oStream = null;
			socket=null;				
		}
	}
	 
	/**
	 * Writes one file frame once text traffic has been quiet for waitTime ms, polling every 25 ms.
	 * It gives up silently if the connection is gone by then.
	 */
	class SendBtDelayed extends Thread{
		byte[] bytes2Send=null;
		int waitTime=100;
		boolean bSent=false;

	    public void run()
	    {
	    	this.setName("SendBtDelayed");
	         if  (bytes2Send==null)
	            return;

	         int l=bytes2Send.length;

	         if (l==0)
	            return;

	         // Incoming and outgoing text both move lastTrafficTime, so a steady text exchange
	         // keeps the frame waiting.
	         while ((System.currentTimeMillis()-lastTrafficTime)<waitTime)
	         {
	        	 try {sleep(25);} catch (InterruptedException ignored) {}
	         }
	         if (mTransceiveThread==null)
	        	 return;
	         if (oStream==null)
	        	 return;

	         	try {
	            	 oStream.write(bytes2Send);
					 // Marks the write time that Send and the busy checks in sendFile and
					 // receiveFile measure against.
					 lastTransferTime=System.currentTimeMillis();

					 String s="";
					 for (int i=0;i<bytes2Send.length;i++)
						{
							// In the log, control bytes such as SOH appear as "[1]"; printable
							// bytes appear as characters.
							if (bytes2Send[i]<32)
								s=s+ String.format("[%d]",bytes2Send[i]);
					 		else
	        	 			s=s+String.format("%c",bytes2Send[i]);
        	 			}
						Log.i("BT-SentDelayed",s);
	        	} catch (IOException e) {
					e.printStackTrace();
					return;
	        	}
	         	bSent=true;

			}

	}
}
