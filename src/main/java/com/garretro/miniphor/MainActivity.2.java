package com.garretro.miniphor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

	/******************************************************
	 * Global
	 ********************************************************/

	public static Point theScreenSizePX;
	int mkhSize;

	int theDistance;
	int distOffset3D = 120;		// distance between ambient and covered Sensor
	int savedDistance;
	float theMiniFactor;

	License theLicenses = new License();

	int		theSep;

	public MainActivity.CustomMsgHandler mMsgHandler;
	Bluetooth bt = null;

	int strg = 1;	//	 0 no External 
	// 1 Phone/PC	2 Dongle/Stick
	// 3 Combi Devices OCS-360   

	ScreenHelper  screenHelper;
	Image	theWorkImage;

	Dongle dongle=null;
	/*	Specs	*/
	public Scheme theScheme;
	int defaultSpec;

	int theDevClass;
	int theDevType;
	int theOfftime;

	public MirrorSensor mirrorSensor;
	Dis dist = null;
	boolean bDistDefaultOn;
	boolean bStandbyAlowed;
	Timer tmrScreenSaver;
	Timer tmrCheckFullscreen;

	int theSSTime1;
	int theSSType;
	int theSSTime2;

	public boolean bSSActive;
	public boolean bScreenOff;
	boolean bInvers;
	boolean bContrastA;
	public Spec_Factory theSpecs;
	double thePitch;
	String strBlockPicturePath;
	String strFileDir;
	SharedPreferences Pref;
	int[][] freekeyFunc;
	
	TouchTracker ttracker;
	
	public MediaPlayer soundPlayer;
	private int soundLastID = 0;

	public static String loadFileAsString(String filename)
			throws java.io.IOException {
		final int BUFLEN = 1024;
		BufferedReader in = new BufferedReader(new FileReader(filename));
		StringBuffer fileData = new StringBuffer(1000);
		char[] buf = new char[BUFLEN];
		int numRead = 0;

		while ((numRead = in.read(buf)) != -1) {
			String readData = String.valueOf(buf, 0, numRead);
			fileData.append(readData);
		}

		in.close();
		return fileData.toString();
	}

	public String getStbMacAddress() {
		String strRetMac = null;
		String strPathMac = "/sys/class/net/eth0/address";
		try {
			String strMac = loadFileAsString(strPathMac);
			// The first 17 characters hold the address and drop the trailing newline. On
			// IOException the result stays null.
			strRetMac = strMac.toUpperCase().substring(0, 17);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return strRetMac;
	}

	public boolean isUserlogoAvailable() {
		String path = strFileDir + "/Logo.jpg";
		File f = new File(path);
		return f.exists();
	}

	public boolean isUserfotoAvailable(int id, boolean bStereo) {
		String fn;
		// The picture directory is searched first. A file found only in the block picture path is
		// copied into it, and a failed copy returns false.
		String pPath[] = { strFileDir + "/", strBlockPicturePath + "/" };

		for (int i = 0; i < pPath.length; i++) {
			if (id == 0)
				fn = "foto.jpg";
			else
				fn = String.format(Locale.US, "foto%d.jpg", id + 1);
			// Stereo needs both the right and left files.
			if (bStereo) {
				File f = new File(pPath[i] + Image.GetRName(fn));
				if (f.exists()) {
					f = new File(pPath[i] + Image.GetLName(fn));
					if (f.exists()) {
						if ( i>0) // copy in picture directory
						try {
							copyFile(pPath[i]+Image.GetRName(fn), pPath[0]+Image.GetRName(fn));
							copyFile(pPath[i]+Image.GetLName(fn), pPath[0]+Image.GetLName(fn));
							return true;
						} catch (IOException e) {
						    return false;
						}
						else
							return true;
					}
				}
			} else {
				File f = new File(pPath[i] + fn);
				if (f.exists())
					if ( i>0) // copy in picture directory
						try {
							copyFile(pPath[i]+ fn, pPath[0]+ fn);
							return true;
						} catch (IOException e) {
						    return false;
						}
					else
						return true;
				f = new File(pPath[i] + Image.GetLName(fn));	// auch mono in r als l abspeichern
				if (f.exists()) {
					if ( i>0) // copy in picture directory
						try {
							copyFile(pPath[i]+ Image.GetLName(fn), pPath[0]+ fn);
							return true;
						} catch (IOException e) {
						    return false;
						}
					else 
						return true;
				}
			}
		}
		return false;
	}

	public String getUserfotoFilename(int id, int AbstandOffset, boolean bLeft) {
		String s = strFileDir + "/";

		if (id == 0) {
			if (AbstandOffset == 0)
				s += "foto.jpg";
			else if (bLeft)
				s += "fotol.jpg";
			else
				s += "fotor.jpg";
		} else
			s += String.format(Locale.US, "foto%02d%d%c.jpg", id, AbstandOffset,
					bLeft ? 'l' : 'r');
		return s;
	}

	public int isUserBGAvailable(int id) {
		String path = strFileDir + "/" + Spec_Factory.getBaseFilename(24000, id)
				+ screenHelper.getFilenameExtension(3, false, theSep) + ".pg3";
		File f = new File(path);
		if (f.exists() == false)
			return 0;
		return 3;
	}

	public int getNumSlides() {
		int id = 0;
		// Counts Slide1.jpg, Slide2.jpg, ... up to the first missing number.
		while (true) {
			String path = String.format(Locale.US, "%s/Slide%d.jpg", strFileDir,
					id + 1);
			File f = new File(path);
			if (f.exists() == false)
				return (id);
			id++;
		}
	}

	public void removeSlideshow() {
		SpecSlideshow s;
		if ( theSpecs.IsActive() )
			if ( theSpecs.GetActivetestID() == 22200) {
				theSpecs.SetInactive();
				StartSST();
			}
		s = theSpecs.getSpecSlideshow();
		if (s != null)
			s.removeSlideshow();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if ( ttracker != null)
			if ( ttracker.isRunning()) {
				ttracker.set( (int) event.getX(), (int) event.getY(), event.getAction());
			}
	    // Touches are always consumed.
	    return true;
	}
	
	public void toast( String str ) {
		int duration = Toast.LENGTH_SHORT;
		
		Toast toast = Toast.makeText(this, str, duration);
		toast.show();
	}
	
	int atoi(String str) {
		int res = 0;
		boolean bNeg = false;

		str = str.trim();
		if (str.length() == 0)
			return res;
		// Only a leading '-' is taken as a sign. Parsing stops at the first non-digit, so "12ab"
		// gives 12 and "-" gives 0. Overflow wraps silently.
		bNeg = (str.charAt(0) == '-');
		for ( int i = bNeg ? 1 : 0;  i<str.length(); i++) {
			int iValue = str.charAt(i);
			if (( iValue < 48) || ( iValue > 57))
				return 	(bNeg) ? -res : res;
			iValue -= 48;
			res = 10*res + iValue;
		}
		return 	(bNeg) ? -res : res;
	}

	/**
	 * No sign or "0x" prefix is accepted: "0x1F" stops at 'x' and gives 0. More than eight digits
	 * wrap.
	 */
	int htoi(String str) {
		int res = 0;
		str = str.trim();
		for (int i = 0; i < str.length(); i++) {
			int iValue= str.charAt(i);
			if ( ( iValue >= 48) && ( iValue <= 57)) 
				iValue -= 48;
			else if ( ( iValue >= 97) && ( iValue <= 102)) 
				iValue = iValue - 97 + 10;
			else if ( ( iValue >= 65) && ( iValue <= 70)) 
				iValue = iValue - 65 + 10;
			else
				return res;
			res = 16*res + iValue;
		}
		return res;
	}

	int getContrastI(int iGrey) {
		int i = 0;
		// stops at the last entry if no value is large enough
		while ( iGrey > milliContrastVal[i] && i < milliContrastVal.length - 1 )
			i++;
		return i;
	}
	
	void send2Strg( String strData) {
		if ( strData == null )
			return;
		if ( strData.isEmpty()) 
			return;
		// strg 1 sends over Bluetooth and 3 over the dongle. Other values send nothing.
		if ( strg == 1 ) {
			if ( bt != null)
				bt.Send(strData);			
		}
		else if ( strg == 3 )
			dongle.sendExtSerial( strData);
	}

	void sendError2Strg(int err) {
		send2Strg(String.format("E%d\r\n", err));
	}
	void send2All( String strData) {
		if ( strData == null )
			return;
		if ( strData.isEmpty()) 
			return;
		bt.Send(strData);
		if ( dongle != null )
			dongle.sendExtSerialIL(strData);
	}

	public boolean checkFreekeyFunk(int iFunc) {
		// Only the first three rows are checked.
		for (int i = 0; i < 3; i++) {
			if ( freekeyFunc[i] != null )
				for (int j = 0; j < freekeyFunc[i].length; j++)
					if ( freekeyFunc[i][j] == iFunc )
						return true;
		}
		return false;
	}

	public void allowStandby(boolean on) {
		// While a file transfer runs, standby stays blocked. Blocking it is always applied.
		if ( on )
			if ( bt.isFiletransferActive())
				return;
		WindowManager.LayoutParams params = getWindow().getAttributes();
		if ( on )
			params.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		else
			params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		getWindow().setAttributes(params);
        if ( dist != null )
        	if ( on )
        		dist.standby(true);

        bStandbyAlowed = on;
	}

	void startFullscreenTimer() {
		// Cancelling first keeps a single polling timer.
		stopFullscreenTimer();
		tmrCheckFullscreen = new Timer();

		TimerTask task = new TimerTask() {
			public void run() {
			    int ui =getWindow().getDecorView().getSystemUiVisibility();
			    // Runs on the timer thread, so the UI is reached through the handler. Polls every
			    // 100 ms after 2 s.
			    if ((ui & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)== 0)
		            mMsgHandler.obtainMessage(10).sendToTarget();
			}
		};
		tmrCheckFullscreen.schedule(task, 2000, 100);
	}

	void stopFullscreenTimer() {
		if ( tmrCheckFullscreen != null)
			tmrCheckFullscreen.cancel();
		tmrCheckFullscreen=null;
	}

	void StopSST() {
		if ( bSSActive ) 
			if ( theSpecs != null)
				theSpecs.SetInactive();
		if ( tmrScreenSaver != null)
			tmrScreenSaver.cancel();
		tmrScreenSaver = null;
	}

	void StartSST() {
		// A cancelled java.util.Timer cannot be reused, so a new one is created.
		if ( tmrScreenSaver != null )
			tmrScreenSaver.cancel();
		tmrScreenSaver = null;
		tmrScreenSaver = new Timer();

		TimerTask task = new TimerTask() {
			public void run() {
				String strTestFI = "22000"; // if no test licensed
				// Downgrades the type step by step when a test is not licensed. The change
				// persists in theSSType.
				if ( theSSType == 3 ) {
					if ( theLicenses.IsTestLicensed(22200) == 0 )
						theSSType = 2;
				}
				
				if ( theSSType == 2 ) 	{
					if ( theLicenses.IsTestLicensed(22100) == 0 )
						theSSType = 1;
				}

				if ( theSSType == 3 ) {
					strTestFI = "22200";
				} else if ( theSSType == 2 ) {
					strTestFI = "22100";
				} 
				if (theSpecs ==null)
					return;

				bSSActive = true;
				mMsgHandler.obtainMessage(14, 0, Integer.valueOf( strTestFI)).sendToTarget();
				mMsgHandler.obtainMessage(12).sendToTarget();
			}
		};

		// With no delay or no type, message 12 is posted at once.
		if (  ( theSSTime1 != 0 ) && ( theSSType != 0 )  )
			tmrScreenSaver.schedule(task, theSSTime1);
		else // sofort Sling anzeigen
			mMsgHandler.obtainMessage(12).sendToTarget();
	}

	void StartScreenOffTImer() {
		TimerTask task = new TimerTask() {
			public void run()  {
				theDistance = savedDistance;
				if ( mirrorSensor != null)
					if ( MirrorSensor.isCovered() ) {
						theDistance += distOffset3D;
					}
				if ( dist != null ) {
					dist.setSollDist(savedDistance );
					dist.standby(true);
				
				}
				if (theSpecs != null)
					theSpecs.SetInactive();
				theWorkImage.Fill(Color.BLACK);
				mMsgHandler.obtainMessage(15).sendToTarget();
				bScreenOff = true;
				bt.Send("O0\r\n");
				dongle.sendExtSerialIL("O0\r\n");
				dongle.setBacklightOn(false);
				mMsgHandler.obtainMessage(13).sendToTarget();
			}
		};

		// Scheduled on the screensaver timer, so StartSST must run first.
		if (  tmrScreenSaver != null )
			if (theSSTime2 != 0)
				tmrScreenSaver.schedule(task, theSSTime2);
			else 
				mMsgHandler.obtainMessage(13).sendToTarget();
	}

	void startDeviceOffTimer() {
		TimerTask task = new TimerTask() {
			public void run() {
				theWorkImage.Fill(Color.BLACK);
				mMsgHandler.obtainMessage(15).sendToTarget();
				send2All("O0\r\n");
				try {
					// The 250 ms pause separates the O0 message from switching the system off.
					Thread.sleep(250);} catch (InterruptedException e) {}
				dongle.setSystemOn(false);
				mMsgHandler.obtainMessage(18).sendToTarget();
			}
		};

		// With a stick the dongle must be connected and the type 1 or 2. Otherwise only types 4
		// and 5 switch off.
		if ( strg == 2 ) {
			if  (theOfftime != 0)
				if ( dongle.isConnected())
					if ( (theDevType == 1) ||  (theDevType == 2) )
						if (tmrScreenSaver != null)
							tmrScreenSaver.schedule(task, theOfftime);
		} else {
			if (theOfftime != 0)
				if ( (theDevType == 5) ||  (theDevType == 4) )
					if (tmrScreenSaver != null)
						tmrScreenSaver.schedule(task, theOfftime);
		}
	}

	void ShowDefault() {
		if  (theScheme == null)
			return;

		if ( dist != null)
			dist.standby(!(bDistDefaultOn));

		theScheme.LoadDefaults(true);

		bInvers            = (Pref.getInt("Invers.DefaultOnOff", 0) != 0);
		
		int iid = theSpecs.GetFIfromID(3437) ;
		// Index 0 is treated as not present.
		if (iid > 0 )	{
			SpecZFZA z = (SpecZFZA) theSpecs.test[iid];
			z.reset();
		}

		if (defaultSpec == 0) {
			bContrastA = (Pref.getInt("ContrastA.DefaultOnOff", 0) != 0);
			if (bContrastA)
				milliContrastAkt = milliContrastDefault;
			else
				milliContrastAkt = 100000;
			theScheme.show();
			bt.Send(theScheme.GetSerialDesc());
			dongle.sendExtSerialIL(theScheme.GetSerialDesc());
		} else {
			// ESC followed by "S0011000s" and a five-digit spec, e.g. 22100 gives
			// "S0011000s22100". If the command is not interpreted, the scheme is shown instead.
			String str = String.format(Locale.US, "%cS0011000s%05d",
					27, (int) defaultSpec);
			if (theSpecs.InterpreteCommand( str) ) {
				bt.Send(theSpecs.GetSerialDesc());
				dongle.sendExtSerialIL(theSpecs.GetSerialDesc());
			} else {
				theScheme.show();
				bt.Send(theScheme.GetSerialDesc());
				dongle.sendExtSerialIL(theScheme.GetSerialDesc());
			}
		}
	}
	
	boolean CheckForScreenOn( boolean bShowDefault) {
		// The screensaver is restarted on every call. Returns true only when the default was
		// shown.
		StartSST();
		if ((bScreenOff ) ||  ( bSSActive ) ) {
			if ( bScreenOff ) {
				bt.Send("O1\r\n");
				dongle.sendExtSerialIL("O1\r\n");
				dongle.setBacklightOn(true);
				if ( dist != null )
					dist.standby(!(bDistDefaultOn));
			}
			bScreenOff = false;
			bSSActive = false;			
			if ( bShowDefault ) {
				ShowDefault();
				return true;
			}
			dongle.setBacklightOn(true);
		}
		return false;
	}
	
	void btReConnect() {
		if ( bt != null) {
			// The old connection is stopped before the new one starts.
			bt.stop();
			bt = null;
		}
		bt = new Bluetooth(this);
		bt.Start(mMsgHandler);
	}

	void SoundPlay( int iID) {
		SoundStop();
	}
	
	void SoundStop() {
		if ( soundPlayer == null) 
			return;
		soundPlayer.stop();
		soundLastID = 0;
		// Releasing and clearing the player makes a second call return early.
		soundPlayer.release();
		soundPlayer = null;
	}
	
	double CalcFaktor55() {
		double f;
		f = theDistance * theMiniFactor / 5500.0;
		f = f / thePitch;

		// The pitch cancels, so f2 is the screen height in pixels divided by mkhSize.
		double f2 = theScreenSizePX.y * thePitch / mkhSize / thePitch;
		if (f < f2)
			return (f);
		else
			return (f2);
	}

	/**
	 * Same conversion as calcPixelFromAngle but with tan and no rounding.
	 */
	double calcPxFromSeconds(double seconds) {
		double	d = ( seconds / 60 / 60) *2*Math.PI / 360;
		d = theDistance * Math.tan(d) / thePitch;
		return d;
	}
	
	void call(int iCommand) {
		Message msg = new Message();
		msg.what = iCommand;
		msg.setTarget(mMsgHandler);
		msg.sendToTarget();
	}

	/**
	 * The argument is used as the milli-visus value at the current distance.
	 */
	public int CalcD( int iPixel) {
		return ( CalcD( theDistance, iPixel ));
	}
	/**
	 * Converts a milli-visus value to a pixel count at the given distance. PI / (visus * 21600) is
	 * half of 1/visus arcminutes, and Distance * 10 / thePitch scales the tangent to pixels. For
	 * example, 1000 at distance 500 with pitch 0.1 gives 7.27, rounded to 7. A value of 0 returns
	 * 0 instead of dividing by zero.
	 */
	public int CalcD(int Distance, int MilliVisus) {
		if ( MilliVisus/ 1000.0 == 0)
			return 0;
		double f = Math.tan( Math.PI / ( MilliVisus/1000.0 *10800*2 ) );
		f = Distance*10.0*f/thePitch;
		return  ( int)(f+0.5);
	}

	/**
	 * Same as CalcD but unrounded.
	 */
	public double dCalcD(int Distance, int MilliVisus) {
		if ( MilliVisus/ 1000.0 == 0)
			return 0;
		double f = Math.tan( Math.PI / ( MilliVisus/1000.0 *10800*2 ) );
		f = Distance*10.0*f/thePitch;
		return  f;
	}
	
	public double dCalcD( int iPixel) {
		return ( dCalcD( theDistance, iPixel) );
	}

	/**
	 * Converts arc seconds to radians (3600 is one degree), then to pixels at the current
	 * distance, rounded.
	 */
	public int calcPixelFromAngle( int SecondsArc) {
        double  d =  ( SecondsArc / 60.0 / 60)*Math.PI / 180;
        d = theDistance * Math.sin(d) / thePitch;
		return ( int)(d+0.5);
	}

	/**
	 * Uses the full angle, not the half angle. A value of 0 gives atan 0, so the cast of infinity
	 * returns Integer.MAX_VALUE.
	 */
	public int calcVisusFromPixel( int var) {
		double iVis = Math.atan( var * thePitch / (theDistance*10) );
		iVis = Math.PI * 1000 / (iVis * 21600);
		return ( (int)iVis);
	}
	
	public void calcMinMaxVisus()	{
		double	d;
		// Minimales Offset 0,5deg
		int iofs = (int ) ( theDistance * Math.tan( Math.PI/ 360 ) / thePitch);
		int typx;
		if ( theScreenSizePX.y < theScreenSizePX.x )
			typx = theScreenSizePX.y;
		else
			typx = theScreenSizePX.x;

		typx -= 2* iofs;
		// A fifth of the remaining edge, in physical units, sets the largest symbol and so the
		// lowest visus.
		double dtypx = typx/5.0 * thePitch;

		d = Math.atan(	dtypx / (2.0*theDistance) );
		// d*360/PI*60 is the full subtended angle in arcminutes.
		milliVisusMin = ( int)(1000 / ( d*360/Math.PI*60 ) );
		d = Math.atan(	thePitch * 1.4 / (2.0*theDistance) );
		
		// 1.4 pixels is the smallest symbol. The visus is rounded to tenths, so the maximum is
		// always a multiple of 100.
		milliVisusMax = (int) Math.round( 10 / ( d*360/Math.PI*60 ) ) * 100;

		if ((theDevType == 1) || (theDevType == 2) || (theDevType == 4) || (theDevType == 5) ) {
				if ( milliVisusMax > 2000)
					milliVisusMax = 2000;
		}

		if ( ( theDevClass == 2) && ( theLicenses.IsTestLicensed(3437) > 0 ) ) 
			milliVisusMax = 1200;

	}

	public int milliVisusMin;
	public int milliVisusMax;
	int milliContrastAkt;
	int	milliContrastDefault;
	int[]	milliContrastVal;

}
