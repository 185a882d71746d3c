/*
 * Builds test images for a device with a left and a right display frame, and drives a serial
 * dongle that switches two LEDs, their brightness and a backlight. InterpreteCommand parses a
 * command string into reqID, maskX/maskY, the frame visibility flags and a distance marker.
 * GetImage then dispatches on that same ID to one renderer. Each renderer refreshes the frame
 * coordinates through fillframe, draws into the Image, sets LED and backlight state, and leaves a
 * text description in desc, which show sends out from a worker thread. For the adapt ID,
 * WaitimageThread redraws a fading background once per second instead. LED, brightness and
 * backlight values are cached so repeated requests write nothing, the dongle is opened lazily on
 * the first write, and Stop closes it through exitFTDI.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.util.Locale;

/**
 * One instance holds state between calls, so InterpreteCommand must parse an ID before GetImage is
 * asked for that same ID.
 */
class SpecBinophor implements Spec_Base 
{
	int grayvalKalibHintergrund, grayvalKalibZeichen;
	boolean bKalibMesoZeichen;
	/**
	 * Test IDs this class serves; isMyID and GetIDs scan the array in this order, and GetIDs
	 * returns them in this order.
	 */
	private int[] myIDs = {40000, 41500, 41400, 40100, 40200, 40300, 40400, 40500, 40600, 40700, 40800, 41600, 41700,
			41800, 41900, 40900, 41000, 41100, 41200, 41300, 42000, 42100, 42200, 42300, 42400, 43000, 43100, 43200,
			43300, 43400};

	/**
	 * Set by an S command: a set bit 4 in the digit at index 1 hides the right frame and a set bit
	 * 8 hides the left one, so '0' shows both and '4' shows only the left. StartMesoWait forces
	 * both to true.
	 */
	boolean bRechts, bLinks;						// welche Frames überhaupt sichtbar sind
	/**
	 * Starts false and is only read here: when true, getMesoImage writes '2' instead of '0' after
	 * the 'S' in desc, and getStereoRandomDot inverts the depth mask.
	 */
	boolean bChangeRL = false;						
	int maskX, maskY, lauf, distI;
	/**
	 * Left frame corners and their integer midpoint, refreshed by getFrameKoord; with a rotated
	 * display the defaults make x1 and y1 larger than x2 and y2.
	 */
	int lx1, ly1, lx2, ly2, lxm, lym;
	/**
	 * Right frame corners and midpoint, filled the same way as the left ones.
	 */
	int rx1, ry1, rx2, ry2, rxm, rym;
	boolean bRotate;								// 0 oder 90Grad rotierte Bildschirmausgabe
	/**
	 * Replaced on every StartMesoWait; the previous thread is only flagged to stop, not joined.
	 */
	WaitimageThread waitImageThread=null;			// Nachzieharbeit-Timer
	/**
	 * Used in each desc; set by GetImage before rendering and by StartMesoWait.
	 */
	int lastID=0;									// Anzeige-ID
	MainActivity myActivity;
	/**
	 * Description built by the last renderer or by the wait thread; GetSerialDesc returns it and
	 * show sends it.
	 */
	String desc;
	/**
	 * Only an S command longer than 13 characters with 's' at index 8 changes it; GetImage refuses
	 * any other ID.
	 */
	int reqID;
	
	/**
	 * Stays null until initFTDI finds and opens the dongle; exitFTDI sets it back to null.
	 */
	FT_Device ftDev=null;
	/**
	 * Index 0 is right and index 1 is left; -1 means unknown, so the next led or setLedBright call
	 * always writes. backlight caches the last backlight state the same way.
	 */
	int[] ledOn=new int[2],ledBright=new int[2];
	int backlight;

	/**
	 * The context must be a MainActivity, or the cast throws.
	 */
	public SpecBinophor(Context context) {
		myActivity = (MainActivity)context;
	}

	/**
	 * Does nothing unless the dongle is open. Before closing it sends LEDs off and backlight 3,
	 * each only if it differs from the cached value.
	 */
	public void exitFTDI() {
		if (ftDev==null) return;
		if (ftDev.isOpen()==false) return;
		led(false, false);
		setBacklight(3);
		ftDev.close();
		ftDev=null;
	}

	/**
	 * Needs a working bt connection. It enumerates the D2xx devices and opens the first whose
	 * description equals "MESO-Dongle", ignoring case. On any failure ftDev stays null or closed,
	 * so every later led or backlight call retries.
	 */
	private void initFTDI() {
		int i;
		if (!myActivity.bt.connectionOK()) return;
		myActivity.howManyFTDIsFound = MainActivity.ftD2xx.createDeviceInfoList(myActivity);
		if (myActivity.howManyFTDIsFound==0) return;
		D2xxManager.FtDeviceInfoListNode deviceList[] = new D2xxManager.FtDeviceInfoListNode[myActivity.howManyFTDIsFound];
		MainActivity.ftD2xx.getDeviceInfoList(myActivity.howManyFTDIsFound, deviceList);
		// After the loop, i is the index of the match, or the device count when none matched.
		for (i=0;i<myActivity.howManyFTDIsFound;i++) {
			if (deviceList[i]==null) continue;
			if (deviceList[i].description==null) continue;
			if (deviceList[i].description.equalsIgnoreCase("MESO-Dongle")) break;
		}
		if (i==myActivity.howManyFTDIsFound) return;
		ftDev = MainActivity.ftD2xx.openByIndex(myActivity, i);
		if (ftDev==null) return;
		if (!ftDev.isOpen()) return;
		// Resets the bit mode, then sets 9600 baud, 8 data bits, 1 stop bit, no parity. The two
		// bytes passed to setFlowControl are the XON/XOFF characters, which play no part with flow
		// control off.
		ftDev.setBitMode(((byte) 0x00), D2xxManager.FT_BITMODE_RESET);
		ftDev.setBaudRate(9600);
		ftDev.setDataCharacteristics(D2xxManager.FT_DATA_BITS_8, D2xxManager.FT_STOP_BITS_1, D2xxManager.FT_PARITY_NONE);
		ftDev.setFlowControl(D2xxManager.FT_FLOW_NONE, (byte) 0x0b, (byte) 0x0d);
		ftDev.resetDevice();

		// ftDev is already set here, so led does not re-enter initFTDI; after Init's -1 reset this
		// always writes "B0\r".
		led(false, false);
	}

	/**
	 * With bRotate the defaults mirror the frames, so the right frame defaults to the left half of
	 * the screen. Midpoints use integer division: (381 + 737) / 2 = 559.
	 */
	void getFrameKoord()
	{
		bRotate = myActivity.Pref.getInt("Tisch.rotateDisplay", 0) == 1;
		if (bRotate) {
			lx1 = myActivity.Pref.getInt("Tisch.lx1", 1539);
			ly1 = myActivity.Pref.getInt("Tisch.ly1", 718);
			lx2 = myActivity.Pref.getInt("Tisch.lx2", 1183);
			ly2 = myActivity.Pref.getInt("Tisch.ly2", 362);
			rx1 = myActivity.Pref.getInt("Tisch.rx1", 737);
			ry1 = myActivity.Pref.getInt("Tisch.ry1", 718);
			rx2 = myActivity.Pref.getInt("Tisch.rx2", 381);
			ry2 = myActivity.Pref.getInt("Tisch.ry2", 362);
		} else {
			lx1 = myActivity.Pref.getInt("Tisch.lx1", 381);
			ly1 = myActivity.Pref.getInt("Tisch.ly1", 362);
			lx2 = myActivity.Pref.getInt("Tisch.lx2", 737);
			ly2 = myActivity.Pref.getInt("Tisch.ly2", 718);
			rx1 = myActivity.Pref.getInt("Tisch.rx1", 1183);
			ry1 = myActivity.Pref.getInt("Tisch.ry1", 362);
			rx2 = myActivity.Pref.getInt("Tisch.rx2", 1539);
			ry2 = myActivity.Pref.getInt("Tisch.ry2", 718);
		}
		lxm = (lx1 + lx2) / 2;
		lym = (ly1 + ly2) / 2;
		rxm = (rx1 + rx2) / 2;
		rym = (ry1 + ry2) / 2;
	}


	/**
	 * Resets the output caches to -1 only when the device type is DEV_BINOPHOR, so the first
	 * command after Init is always written.
	 */
	@Override
	public void Init(Context context) 
	{
		myActivity = (MainActivity)context;
		if (myActivity.theDevType != MainActivity.DEV_BINOPHOR) return;
		ledOn[0] = -1;
		ledOn[1] = -1;
		ledBright[0] = -1;
		ledBright[1] = -1;
		backlight = -1;
	
	}

	/**
	 * Arguments are left and right brightness, and -1 means leave that side alone. Equal values
	 * send one joint command, e.g. 100 becomes "Bs100;\r". When they differ and right is given,
	 * only "BsR..." is sent; "BsL..." is sent only when right is -1. Values are zero-padded to
	 * three digits.
	 */
	public void setLedBright(int leftValue, int rightValue) {
		String sz;
		if (leftValue==rightValue && leftValue==-1) return;
		// Compares against the cache crosswise: right with index 0 and left with index 1.
		if (rightValue == ledBright[0] && leftValue == ledBright[1]) return;
		// Opens the dongle lazily before writing.
		if (ftDev==null) initFTDI();
		if (ftDev==null) return;
		if (!ftDev.isOpen()) return;
		if (leftValue==rightValue) sz=String.format(Locale.US, "Bs%03d;\r", leftValue);
		else {
			if (rightValue!=-1) sz=String.format(Locale.US, "BsR%03d;\r", rightValue);
			else {
				if (leftValue==-1) return; // nothing to change
				else sz=String.format(Locale.US, "BsL%03d;\r", leftValue);
			}
		}
		ftDev.write(sz.getBytes());
		if (rightValue!=-1) ledBright[0]=rightValue;
		if (leftValue!=-1) ledBright[1]=leftValue;
		Log.i("LED-Bright",sz);
	}
	/**
	 * Applies one brightness to both sides through the two-argument overload.
	 */
	private void setLedBright(int brightValue) {
		setLedBright(brightValue,brightValue);
	}
	/**
	 * r is right and l is left. Both on sends "B1\r", both off "B0\r", and mixed states send
	 * per-side commands, e.g. r on and l off gives "BR1\rBL0\r". The cache check comes after the
	 * open attempt, so a missing dongle is searched for on every call.
	 */
	public void led(boolean r, boolean l) {
		Log.i("LED",r?"an":"aus");
		if (ftDev==null) initFTDI();
		if (ftDev==null) return;
		if (!ftDev.isOpen()) return;
		if (ledOn[0]==(r?1:0) && ledOn[1]==(l?1:0)) return;
		String sz;
		if (r && l) sz="B1\r";
		else if (!r && !l) sz="B0\r";
		else sz=String.format(Locale.US, "BR%d\rBL%d\r", r?1:0,l?1:0);
		ftDev.write(sz.getBytes());
		ledOn[0]=(r?1:0);
		ledOn[1]=(l?1:0);
	}

	/**
	 * Sends "L" plus the state, e.g. 3 gives "L3\r". The log runs before any check, so it appears
	 * even when nothing is written. States passed here are 0 in Stop, 1 for the meso images and 3
	 * elsewhere.
	 */
	public void setBacklight(int state) {
		Log.i("Backlight",String.format(Locale.US, "BackLight: L%d %s%s",state,ftDev==null ? "ftDev=null":"",state==backlight ? "wie letzter Wert":""));

		if (ftDev==null) initFTDI();
		if (ftDev==null) return;
		if (!ftDev.isOpen()) return;
		if (state==backlight) return;
		String sz=String.format(Locale.US, "L%d\r",state);
		ftDev.write(sz.getBytes());
		backlight=state;
	}

	// returns if this works with curent ID
	@Override
	public boolean InterpreteCommand(String sz) {
		// K commands need at least 3 characters and only change the mask. S commands need at least
		// 13 and replace the whole display state. For S the result is whether the parsed ID is in
		// myIDs and licensed.
		boolean bRet = false;
		if (sz.length()<3) return false;
		if (sz.startsWith("K")) {
			// The key code is the number after the 'K'.
			int k = myActivity.atoi(sz.substring(1));
			// Key 24 on the meso ID or one of the single-sign IDs steps maskX. At 4 or 9, the last
			// column of each group of five, it sends a message back instead, framed by characters
			// 27 and 21. For example, maskX 3 becomes 4, and the next key 24 sends.
			if (k == 24) {
				if (reqID == 40000) {
					if (maskX == 4 || maskX == 9) {
						myActivity.bt.Send(String.format(Locale.US, "%s%cS00111%d%ds%05dK24%c",myActivity.aktiveUntersuchung, 27, maskX, maskY, reqID, 21));
					} else {
						maskX++;
					}
					bRet = true;
				} else if (reqID == 43000 
						|| reqID == 43200
						|| reqID == 43400
						|| reqID == 43300
						|| reqID == 43100) {
					if (maskX == 4 || maskX == 9) {
						myActivity.bt.Send(String.format(Locale.US, "%s%cS00111%d%ds%05dK24%c",myActivity.aktiveUntersuchung, 27, maskX, maskY, reqID, 21));
					} else {
						maskX++;
					}
					bRet = true;
				}
				return bRet;
			}

			// For the meso ID, codes 31 and 23 move maskY and codes 28 and 26 move maskX, each
			// kept within 0..8; other keys return false.
			if (reqID == 40000) {
				if (k == 31 && maskY < 8) {
					maskY++;
					bRet = true;
				}
				if (k == 23 && maskY > 0) {
					maskY--;
					bRet = true;
				}
				if (k == 28 && maskX<8) {
					maskX++;
					bRet = true;
				}
				if (k == 26 && maskX>0) {
					maskX--;
					bRet = true;
				}
			}

			return bRet;
		}
		if (sz.length()<13) return false;
		if (!sz.startsWith("S")) return false;
		byte[] sz_char = sz.getBytes();
		// The two mask digits must be decimal, or the command is rejected before any state
		// changes.
		if (sz_char[6] < '0' || sz_char[6] > '9' || sz_char[7] < '0' || sz_char[7] > '9') return false;
		// Without 's' at index 8, reqID keeps its previous value. The five characters after it
		// become the ID, e.g. "s40100" gives 40100; they are not checked for digits.
		if (sz_char.length > 13)
			if (sz_char[0] == 'S' && sz_char[8] == 's') {
				reqID = (sz_char[9]-'0')*10000 + (sz_char[10]-'0')*1000 + (sz_char[11]-'0')*100 + (sz_char[12]-'0')*10 + (sz_char[13]-'0');
			}
 		bRechts = ((sz_char[1]-'0') & 4) == 4 ? false:true;
		bLinks = ((sz_char[1]-'0') & 8) == 8 ? false:true;
		maskX = sz_char[6]-'0';
		maskY = sz_char[7]-'0';
		distI = -1;
		// "@DF" is tested last, so if both markers appear, distI is 1.
		if (sz.contains("@DN")) distI=0;
		if (sz.contains("@DF")) distI=1;

		// The adapt ID starts the wait thread during parsing, which also resets the mask and makes
		// both frames visible.
		if (reqID==41500) StartMesoWait();

		return isMyID(reqID);
	}



	/**
	 * Re-reads the frame coordinates on every call, so every renderer picks up preference changes
	 * through it. It blackens the whole image, draws grey vertical guides 10 pixels outside each
	 * frame's left and right edges, then fills both frames. It returns false only for a null
	 * image, and by then the coordinates are already refreshed.
	 */
	public boolean fillframe(Image image, int color) {
		getFrameKoord();
		if (image==null) return false;

		image.Fill(0xff000000);
		image.Line(lx1-10, ly1-10, lx1-10, ly2+10, 1, 0xff888888);
		image.Line(lx2+10, ly1-10, lx2+10, ly2+10, 1, 0xff888888);
		image.Line(rx1-10, ry1-10, rx1-10, ry2+10, 1, 0xff888888);
		image.Line(rx2+10, ry1-10, rx2+10, ry2+10, 1, 0xff888888);

		image.Rect(lx1,ly1,lx2,ly2,color);
		image.Rect(rx1,ry1,rx2,ry2,color);

		return true;
	}

	// Standard Meso-Bild erzeugen (Frame und Zeichen)
	//
	private boolean getMesoImage(Image image, int lReqID ) {
		// Indexed as [set][row][column], with values 0..7 selecting an entry of landolts. For
		// example, maskX 7 and maskY 0 give set 1, column 2, value 5, so the sign code is 8.
		final int dirs[][][]={{
			{1,4,5,7,0},{7,4,3,1,0},{0,1,5,3,4},{4,1,5,0,3},{7,5,0,4,1},{4,3,7,0,5},{1,4,3,7,0},{4,1,5,0,3}},
			{{4,3,5,0,1},{3,7,0,4,1},{1,4,3,7,0},{7,3,0,1,4},{0,4,3,7,1},{4,1,3,0,5},{0,5,3,4,7},{1,4,5,7,0}},
		};
		int dirMask, dir;
		int[] landolts={12,2,3,4,6,8,9,10};
		// Holds the landolts values shifted by four places, so entry k equals landolts[(k + 4) %
		// 8]. It is used for drawing only when bRotate is set, while desc always uses landolts.
		int[] rotLandolts={6,8,9,10,12,2,3,4};
		if (!bRotate) rotLandolts=landolts;
		// maskX 5 and above selects the second set; the column wraps with maskX % 5, so maskX has
		// no upper bound here, but the row must be 0..7.
		if (maskX>=5) dirMask=1; else dirMask=0;
		int mMaskY = maskY;
		if (maskX < 0 || mMaskY < 0 || mMaskY >= dirs[dirMask].length) return false;
		dir = maskX % 5;

		int backlumi,zeichenlumi,backcolor,zeichencolor,zoll,vA;
		// Hintergrundhelligkeit setzen
		if (dirMask==1)	backlumi = myActivity.Pref.getInt("Tisch.Meso.UmgebungBlend", 230);
		else backlumi = myActivity.Pref.getInt("Tisch.Meso.Umgebung", 160);
		backcolor = Color.rgb(backlumi, backlumi, backlumi);

		zoll=100;

		vA = myActivity.Pref.getInt("Tisch.Meso.Blend", 100);		// Dongle-Wert für'n Meso (hell):
		// The LEDs light at the "Blend" brightness only for the second set of the meso ID itself.
		// getMesoFix passes 41400, so its LEDs stay off.
		if (dirMask==1 && lReqID==40000)
		{
			setLedBright(vA);
			led(true,true);
		}
		else led(false,false); // Nixleucht'

		if (dirMask==1) {
			String sz = String.format(Locale.US, "Tisch.Meso.ZeichenBlend%d", mMaskY);
			// Default sign brightness per row; mMaskY was already checked to be 0..7, so this
			// lookup stays in range.
			int[] init = {28, 55, 115, 150, 160, 170, 173, 175};
			zeichenlumi = myActivity.Pref.getInt(sz, init[mMaskY]);
		} else {
			String sz = String.format(Locale.US, "Tisch.Meso.Zeichen%d", mMaskY);
			int[] init = {15, 30, 60, 78, 87, 91, 93, 94};
			zeichenlumi = myActivity.Pref.getInt(sz, init[mMaskY]);
		}
		zeichencolor = Color.rgb(zeichenlumi, zeichenlumi, zeichenlumi);

		if (fillframe(image,backcolor)==false) return false;
		// The size comes from CalcD(330, zoll) with zoll fixed at 100, and the same sign goes into
		// both frames.
		image.DrawLandolt(lxm, lym,rotLandolts[dirs[dirMask][mMaskY][dir]], myActivity.CalcD(330, zoll), zeichencolor);
		image.DrawLandolt(rxm, rym,rotLandolts[dirs[dirMask][mMaskY][dir]], myActivity.CalcD(330, zoll), zeichencolor);

		setBacklight(1);
		double fSW = 0.1;					// Schwingpunktabstand in mm

		// Sign code and the fixed 0.1 value, e.g. sign 8 gives "c080.100".
		desc = String.format(Locale.US, "c%02d%5.3f",landolts[dirs[dirMask][mMaskY][dir]],fSW);	// für die Testkonsole
		desc = String.format(Locale.US, "%cS%c0111%d%ds%05d%s@%s\r\n", 27, (char) ('0' + (bChangeRL?2:0)), maskX, maskY, lastID, GetName(lastID),desc);
		return true;
	}


	// Standard STRASSE Bild erzeugen (Frames und Zeichen)
	//
	private boolean getStraßeImage(Image image, int lReqID) {
		// Indexed as [dirMask][dirMask2][row][cell], with rows of ten cells. A value of 8 marks an
		// empty cell that is not drawn and appears as "c000.000" in desc.
		final int dirs[][][][]={{
			{ {1,6,7,4,8,8,8,8,8,8},{0,3,1,2,5,7,4,6,5,2},{6,7,0,1,5,0,1,2,4,3}, {1,6,7,4,8,8,8,8,8,8},{1,5,4,0,7,5,2,3,4,6}, {4,1,6,3,2,7,6,3,0,5}, {1,6,7,4,8,8,8,8,8,8},{0,5,4,1,3,5,2,7,4,6},{0,1,6,3,5,2,7,4,1,6} },
			{ {1,6,7,4,8,8,8,8,8,8},{0,3,1,2,5,7,4,6,5,2},{6,7,0,1,5,0,1,2,4,3}, {1,6,7,4,8,8,8,8,8,8},{1,5,4,0,7,5,2,3,4,6}, {4,1,6,3,2,7,6,3,0,5}, {1,6,7,4,8,8,8,8,8,8},{0,5,4,1,3,5,2,7,4,6}, {0,1,6,3,5,2,7,4,1,6}}
			}, 
		   {{ {1,6,7,4,8,8,8,8,8,8},{4,1,3,2,5,5,0,6,7,2},{6,5,4,3,7,4,3,2,0,1}, {1,6,7,4,8,8,8,8,8,8},{7,2,1,4,5,4,1,0,3,6}, {0,3,6,1,2,5,2,1,4,7},  {1,6,7,4,8,8,8,8,8,8},{4,7,0,3,1,7,2,5,0,2},{4,3,6,1,7,2,5,0,3,6} },
			{ {1,6,7,4,8,8,8,8,8,8},{4,1,3,2,5,5,0,6,7,2},{6,5,4,3,7,4,3,2,0,1}, {1,6,7,4,8,8,8,8,8,8},{7,2,1,4,5,4,1,0,3,6}, {0,3,6,1,2,5,2,1,4,7},  {1,6,7,4,8,8,8,8,8,8},{4,7,0,3,1,7,2,5,0,2},{4,3,6,1,7,2,5,0,3,6} }
		  }};
		int[] landolts={12,2,3,4,6,8,9,10};
		int[] rotLandolts={6,8,9,10,12,2,3,4};
		if (!bRotate) rotLandolts=landolts;
		int dirMask, dirMask2;
		// 40100 and 40300 select the first table and the others the second; 40100 and 40200 set
		// dirMask2 to 0, which also picks the smaller middle-row size.
		if (lReqID==40100 || lReqID==40300) dirMask=0; else dirMask=1;
		if (lReqID==40100 || lReqID==40200) dirMask2=0; else dirMask2=1;
		int mMaskY = maskY;

		// The row moves by visibility. Only the right frame keeps maskY 1. Only the left frame
		// gives 4. Both frames give 1 → 4 here, then → 7 in the loop.
		if (bLinks && mMaskY<3) mMaskY += 3;			// Links ein Bild --> zweite Zeile
		while (bRechts && bLinks && mMaskY<6) mMaskY += 3;	// Links&Rechts ein Bild --> dritte Zeile
		if (maskX < 0 || mMaskY < 0 || mMaskY >= dirs[dirMask][dirMask2].length) return false;
		int backlumi,zeichenlumi,backcolor,zeichencolor,zoll;  
		// Hintergrundhelligkeit setzen
		backlumi = myActivity.Pref.getInt("Tisch.Strasse.Umgebung", 255);
		backcolor = Color.rgb(backlumi, backlumi, backlumi);
		//Zeichenhelligkeit setzen
		zeichenlumi = myActivity.Pref.getInt("Tisch.Strasse.Zeichen", 0);
		zeichencolor = Color.rgb(zeichenlumi, zeichenlumi, zeichenlumi);
		// The row modulo 3 picks the size: 0 → 320, 1 → 700 or 800 by dirMask2, 2 → 1000.
		if (mMaskY%3==0) 
		{
			zoll=320;
		}
		else if (mMaskY%3==1) 
		{
			if (dirMask2==0)	zoll = 700;
			else zoll = 800;
		}
		else
		{
			zoll = 1000;
		}

		if (fillframe(image,backcolor)==false) return false;
		// The spacing is one pixel plus the sign size plus an extra that grows with zoll. With
		// CalcD 20 at zoll 320: 1 + 20 + 30 = 51.
		int ll=1+myActivity.CalcD(zoll); // Abstand in Pixeln
		if (zoll<60) ll += myActivity.CalcD(zoll)*2/5;
		else if (zoll>125)
		{
			if (zoll<=320) ll += myActivity.CalcD(zoll)*3/2;
			else if (zoll <= 1000) ll += myActivity.CalcD(zoll)*2;
			else ll += myActivity.CalcD(zoll)*3;
		}
		else ll += myActivity.CalcD(zoll);

		int lX[],lY[];
		// The first row of each group holds four signs in one line centred on the frame. With ll
		// 51 the x offsets are -76, -25, 26, 77. The other rows hold a 5x2 grid at x = -2ll..2ll
		// and y = -ll/2 and -ll/2 + ll.
		if (mMaskY%3==0)
		{
			lX = new int [4];
			lY = new int [1];
			lX[1] = -ll/2;
			lX[0] = lX[1]-ll;
			lX[2] = lX[1]+ll;
			lX[3] = lX[2]+ll;
			lY[0] = 0;
		}
		else
		{
			lX = new int [5];
			for (int i = 0; i < 5; i++)
			{
				lX[i]=(i-2) * ll;
			}
			lY = new int [2];
			lY[0] = -ll/2;
			lY[1] = lY[0]+ll;
		}
		// The cells read start at maskX; four-sign rows allow maskX up to 6, while 5x2 rows use
		// all ten cells and allow only 0.
		if (lX.length * lY.length + maskX > dirs[dirMask][dirMask2][mMaskY].length) return false;
		desc = "";
		int a=lX.length-1, b=lY.length-1, i, j;
		for (j=0; j<lY.length; j++) {
			int jreal;
			// Rotation reverses both row and column order, mirroring the pattern through the frame
			// centre.
			if (bRotate) jreal=lY[b-j];
			else jreal=lY[j];
			for (i=0;i<lX.length;i++) 
			{
				int ireal;
				if (bRotate) ireal=lX[a-i];
				else ireal=lX[i];
				// The cell index is row * columns + maskX + column, so the same index drives both
				// frames and desc.
				if (bLinks && dirs[dirMask][dirMask2][mMaskY][lX.length *j+maskX+i]<8)
					image.DrawLandolt(lxm + ireal, lym + jreal, rotLandolts[dirs[dirMask][dirMask2][mMaskY][lX.length *j+maskX+i]], myActivity.CalcD(330,zoll), zeichencolor);
				if (bRechts && dirs[dirMask][dirMask2][mMaskY][lX.length *j+maskX+i]<8)
					image.DrawLandolt(rxm + ireal, rym + jreal, rotLandolts[dirs[dirMask][dirMask2][mMaskY][lX.length *j+maskX+i]], myActivity.CalcD(330,zoll), zeichencolor);
				if (dirs[dirMask][dirMask2][mMaskY][lX.length *j+maskX+i]<8)
					desc += String.format(Locale.US, "c%02d%5.3f",landolts[dirs[dirMask][dirMask2][mMaskY][lX.length *j+maskX+i]],0.1);
				else
					desc += String.format(Locale.US, "c%02d%5.3f",0,0.0f);
			}
		}

		setBacklight(3);

		
		led(false,false);
		// The grid size, the inverted visibility flags and the mask go to bt.getScreenStarter,
		// which forms the head of desc.
		desc = String.format(Locale.US, "%ss%05d%s@%s\r\n", myActivity.bt.getScreenStarter(false,false,!bRechts,!bLinks,lX.length,lY.length,0,maskX,maskY),lastID, GetName(lastID),desc);
		return true;
	}
	
	// Standard Allgemein (Frames und Zeichen)
	//
	private boolean getAllgemeinImage(Image image, int lReqID ) {
		// [Satz][sichtbare Frames][Zeile][Zeichen]
		final int dirs[][][][]={
			{ { {7,6,4,3,2},{3,0,5,6,4},{6,1,0,5,2},{5,4,2,1,0},{0,6,5,4,1},{3,0,7,6,4},{6,1,0,2,5},{1,0,6,5,4} },
			  { {0,5,6,4,1},{6,2,3,7,4},{1,0,6,5,2},{3,7,0,2,6},{0,2,3,4,7},{5,1,0,6,2},{2,7,4,0,1},{4,6,5,1,2} },
			  { {1,2,4,5,2},{7,1,2,4,0},{3,6,0,7,2},{6,1,5,2,4},{0,3,2,6,5},{5,0,2,4,3},{1,4,6,7,0},{4,6,3,5,2} } },
			{ { {4,1,0,6,5},{3,6,0,7,4},{0,5,4,2,1},{6,0,3,7,4},{1,2,4,5,0},{4,7,6,1,2},{5,2,0,4,1},{2,4,7,3,0} },
			  { {7,2,0,3,4},{6,0,2,1,5},{4,2,5,0,1},{3,6,2,7,4},{2,3,0,6,7},{0,6,5,4,1},{7,2,1,6,4},{5,4,3,0,2} },
			  { {2,1,4,5,0},{4,2,7,3,6},{6,4,1,2,5},{3,6,0,7,2},{0,2,7,4,3},{5,0,4,1,6},{4,7,3,6,0},{1,6,4,2,5} } },
			{ { {0,2,3,4,7},{2,7,4,0,1},{4,6,5,1,2},{2,0,7,6,3},{7,6,4,3,2},{4,5,2,1,6},{3,0,5,6,4},{6,1,0,5,2} },
			  { {0,3,2,6,5},{1,4,6,7,0},{4,6,3,5,2},{1,2,4,3,0},{0,5,6,4,1},{5,0,2,1,6},{6,2,3,7,4},{1,0,6,5,2} },
			  { {1,2,4,5,0},{5,6,0,4,1},{2,4,7,3,0},{0,3,6,2,7},{1,6,4,5,2},{4,3,0,6,7},{7,1,2,4,0},{3,6,0,7,2} } },
			{ { {2,3,0,6,7},{7,2,1,6,4},{5,4,3,0,2},{1,4,2,3,6},{4,1,0,6,5},{2,0,5,1,4},{3,6,0,7,4},{0,5,4,2,1} },
			  { {0,2,7,4,3},{4,7,3,6,2},{1,6,4,2,5},{6,4,1,7,0},{7,2,0,3,4},{0,3,6,4,5},{6,0,2,1,7},{4,2,5,0,1} },
			  { {0,6,5,4,1},{6,1,0,2,5},{1,0,6,5,4},{6,5,4,2,1},{2,1,4,5,0},{7,6,0,4,3},{4,2,7,3,6},{6,4,1,2,5} } },
			{ { {0,6,5,4,1},{3,0,7,6,4},{6,1,0,2,5},{5,4,2,1,0},{1,0,6,5,4},{7,6,4,3,2},{3,0,5,6,4},{6,1,0,5,2} },
			  { {0,2,3,4,7},{5,1,0,6,2},{2,7,4,0,1},{3,7,0,2,6},{4,6,5,1,2},{0,5,6,4,1},{6,2,3,7,4},{1,0,6,5,2} },
			  { {0,3,2,6,5},{5,0,2,4,3},{1,4,6,7,0},{6,1,5,2,4},{4,6,3,5,2},{1,2,4,5,2},{7,1,2,4,0},{3,6,0,7,2} } },
			{ { {1,2,4,5,0},{4,7,6,1,2},{5,2,0,4,1},{6,0,3,7,4},{2,4,7,3,0},{4,1,0,6,5},{3,6,0,7,4},{0,5,4,2,1} },
			  { {2,3,0,6,7},{0,6,5,4,1},{7,2,1,6,4},{3,6,2,7,4},{5,4,3,0,2},{7,2,0,3,4},{6,0,2,1,5},{4,2,5,0,1} },
			  { {0,2,7,4,3},{5,0,4,1,6},{4,7,3,6,0},{3,6,0,7,2},{1,6,4,2,5},{2,1,4,5,0},{4,2,7,3,6},{6,4,1,2,5} } },
			{ { {7,6,4,3,2},{4,5,2,1,6},{3,0,5,6,4},{2,0,7,6,3},{6,1,0,5,2},{0,2,3,4,7},{2,7,4,0,1},{4,6,5,1,2} },
			  { {0,5,6,4,1},{5,0,2,1,6},{6,2,3,7,4},{1,2,4,3,0},{1,0,6,5,2},{0,3,2,6,5},{1,4,6,7,0},{4,6,3,5,2} },
			  { {1,6,4,5,2},{4,3,0,6,7},{7,1,2,4,0},{0,3,6,2,7},{3,6,0,7,2},{1,2,4,5,0},{5,6,0,4,1},{2,4,7,3,0} } },
			{ { {4,1,0,6,5},{2,0,5,1,4},{3,6,0,7,4},{1,4,2,3,6},{0,5,4,2,1},{2,3,0,6,7},{7,2,1,6,4},{5,4,3,0,2} },
			  { {7,2,0,3,4},{0,3,6,4,5},{6,0,2,1,7},{6,4,1,7,0},{4,2,5,0,1},{0,2,7,4,3},{4,7,3,6,2},{1,6,4,2,5} },
			  { {2,1,4,5,0},{7,6,0,4,3},{4,2,7,3,6},{6,5,4,2,1},{6,4,1,2,5},{0,6,5,4,1},{6,1,0,2,5},{1,0,6,5,4} } }
			};
		// Sign codes written to desc; rotLandolts is their drawing variant, as in getMesoImage.
		int[] landolts={12,2,3,4,6,8,9,10};
		int[] rotLandolts={6,8,9,10,12,2,3,4};
		if (!bRotate) rotLandolts=landolts;
		int dirMask, w3;
		// IDs map to sets 0..7 in GetImage's order; any other ID uses set 7.
		if (lReqID==40500) dirMask=0;
		else if (lReqID==40600) dirMask=1;
		else if (lReqID==40700) dirMask=2;
		else if (lReqID==40800) dirMask=3;
		else if (lReqID==41600) dirMask=4;
		else if (lReqID==41700) dirMask=5;
		else if (lReqID==41800) dirMask=6;
		else dirMask=7;
		// The middle index is 2 for both frames, 1 for left only and 0 for right only.
		if (bRechts && bLinks) w3=2; else if (bLinks) w3=1; else w3=0;
		int mMaskY = maskY;
		if (mMaskY < 0 || mMaskY >= dirs[dirMask][w3].length) return false;
		int backlumi,zeichenlumi,backcolor,zeichencolor,zoll;
		// Hintergrundhelligkeit setzen
		backlumi = myActivity.Pref.getInt("Tisch.Allgemein.Umgebung", 255);
		backcolor = Color.rgb(backlumi, backlumi, backlumi);
		//Zeichenhelligkeit setzen
		zeichenlumi = myActivity.Pref.getInt("Tisch.Allgemein.Zeichen", 0);
		zeichencolor = Color.rgb(zeichenlumi, zeichenlumi, zeichenlumi);

		// The row picks the size in increasing steps from 200 to 1000; the bounds check above
		// keeps the row within 0..7.
		if (mMaskY==0) zoll = 200; 
		else if (mMaskY==1) zoll = 320; 
		else if (mMaskY==2) zoll = 400;
		else if (mMaskY==3) zoll = 500;
		else if (mMaskY==4) zoll = 630;
		else if (mMaskY==5) zoll = 700;
		else if (mMaskY==6) zoll = 800;
		else zoll=1000;
		int thisD = myActivity.CalcD(zoll);
		int front = (int)(myActivity.theDistance*Math.tan(0.5d/180.d*Math.PI)/myActivity.thePitch); // Spreizung von 0,5 Grad in Pixeln

		if (fillframe(image,backcolor)==false) return false;

		// Read straight from the preferences with the unrotated defaults, not from the fields
		// getFrameKoord set.
		int w=myActivity.Pref.getInt("Tisch.lx2", 737)-myActivity.Pref.getInt("Tisch.lx1", 381);

		int ll=1+myActivity.CalcD(zoll);	// Abstand in Pixel
		if (zoll<60) ll += myActivity.CalcD(zoll)*2/5;
		else if (zoll>125)
		{
			if (zoll<=320) ll += myActivity.CalcD(zoll)*3/2;
			else if (zoll <= 1000) ll += myActivity.CalcD(zoll)*2;
			else ll += myActivity.CalcD(zoll)*3;
		}
		else ll += myActivity.CalcD(zoll);
		int[] lX = new int [5];
		int[] lY = new int [5];
		// One row of five is used when two margins, five signs and four gaps fit. With front 10,
		// thisD 20 and ll 51: 20 + 100 + 204 = 324 < 356.
		if (front*2+thisD*5+ll*4 < w) {	// 5 horizontale Zeichen
			desc = myActivity.bt.getScreenStarter(false,false, !bRechts, !bLinks,5,1,0,maskX,maskY);
			for (int i = 0; i < 5; i++) {
				lX[i]=(i-2)*ll;
			}
			for (int i = 0; i < 5; i++) {
				lY[i]=0;
			}
		} else {					// 3x2 Zeichen (2 Reihen 3x2)
			desc = myActivity.bt.getScreenStarter(false,false, !bRechts, !bLinks,3,2,0,maskX,maskY);
			// The fallback puts two signs above three, with rows about ll * tan 60° / 2 apart. For
			// ll 51 the row step is 44, so the rows sit at y -22 and 22, the top x at -25 and 26,
			// and the bottom x at -51, 0, 51.
			lY[0] = -(int)(ll * Math.tan(60.d/180.d*Math.PI)/2)/2;
			lY[1] = lY[0];
			lY[2] = lY[0]+(int)(ll * Math.tan(60.d/180.d*Math.PI)/2);
			lY[3] = lY[2];
			lY[4] = lY[2];
			lX[0] = -ll/2;
			lX[1] = lX[0]+ll;
			lX[2] = -ll;
			lX[3] = 0;
			lX[4] = ll;
		}
		desc += String.format(Locale.US, "s%05d%s@",lastID, GetName(lastID));
		for (int i=0;i<5;i++) 
		{
			int ireal, jreal;
			ireal=dirs[dirMask][w3][mMaskY][i];
			// Rotation reverses the position order; the sign order in desc stays the same.
			if (bRotate) jreal=4-i; else jreal=i;
			if (bLinks)
				image.DrawLandolt(lxm + lX[jreal], lym + lY[jreal], rotLandolts[ireal], myActivity.CalcD(zoll), zeichencolor);
			if (bRechts)
				image.DrawLandolt(rxm + lX[jreal], rym + lY[jreal], rotLandolts[ireal], myActivity.CalcD(zoll), zeichencolor);
			// In the two-row layout a "c000.000" placeholder goes before the third sign, so desc
			// lists a 3x2 grid with the top row padded.
			if (i==2 && lY[0]!=lY[2]) desc += String.format(Locale.US, "c00%5.3f",0.0f);
			// The second value is zoll / 1000, e.g. 630 gives "0.630".
			desc += String.format(Locale.US, "c%02d%5.3f",landolts[ireal],(float)zoll/1000.d);
		}
		desc +="\r\n";
		setBacklight(3);

		
		led(false,false);
		return true;
	}

	// Standard Frei (Frames und Zeichen)
	//
	private boolean getFreiImage(Image image, int lReqID ) 
	{
		// Sign texts per set: entry dirMask lists the possible texts, and CalcDir.dir returns the
		// index into it.
		final String dir[][]={
			{"g01","g02","g03","g04"},
			{"en","ee","es","ew"},
			{"c12","c02","c03","c04","c06","c08","c09","c10"},
			{"0","2","3","5","6","8","9"},
			{"A","C","D","E","F","H","K","L","N","O","P","R","T","V","Z"}
		};
		final int[] landolts={12,2,3,4,6,8,9,10};
		int dirMask, w3;
		// IDs 42000..42400 map to sets 0..4; anything else uses set 0.
		if (lReqID==42000) dirMask=0;
		else if (lReqID==42100) dirMask=1;
		else if (lReqID==42200) dirMask=2;
		else if (lReqID==42300) dirMask=3;
		else if (lReqID==42400) dirMask=4;
		else dirMask=0;
		if (bRechts && bLinks) w3=2; else if (bLinks) w3=1; else w3=0;
		// maskX / 5 picks the sequence group passed to CalcDir together with the set, distance
		// marker, visibility, row and position.
		int satz = maskX / 5;
		int mMaskY = maskY;
		int backlumi,zeichenlumi,backcolor,zeichencolor,zoll;
		// Hintergrundhelligkeit setzen
		backlumi = myActivity.Pref.getInt("Tisch.Allgemein.Umgebung", 255);
		backcolor = Color.rgb(backlumi, backlumi, backlumi);
		//Zeichenhelligkeit setzen
		zeichenlumi = myActivity.Pref.getInt("Tisch.Allgemein.Zeichen", 0);
		zeichencolor = Color.rgb(zeichenlumi, zeichenlumi, zeichenlumi);

		// No row bounds check here: any maskY above 6 gets size 1000.
		if (mMaskY==0) zoll = 200; 
		else if (mMaskY==1) zoll = 320; 
		else if (mMaskY==2) zoll = 400;
		else if (mMaskY==3) zoll = 500;
		else if (mMaskY==4) zoll = 630;
		else if (mMaskY==5) zoll = 700;
		else if (mMaskY==6) zoll = 800;
		else zoll=1000;
		int thisD = myActivity.CalcD(zoll);
		int front = (int)(myActivity.theDistance*Math.tan(0.5d/180.d*Math.PI)/myActivity.thePitch); // Spreizung von 0,5 Grad in Pixeln

		if (fillframe(image,backcolor)==false) return false;

		int w=myActivity.Pref.getInt("Tisch.lx2", 737)-myActivity.Pref.getInt("Tisch.lx1", 381);

		int ll=1+myActivity.CalcD(zoll);	// Abstand in Pixel
		if (zoll<60) ll += myActivity.CalcD(zoll)*2/5;
		else if (zoll>125)
		{
			if (zoll<=320) ll += myActivity.CalcD(zoll)*3/2;
			else if (zoll <= 1000) ll += myActivity.CalcD(zoll)*2;
			else ll += myActivity.CalcD(zoll)*3;
		}
		else ll += myActivity.CalcD(zoll);
		int[] lX = new int [5];
		int[] lY = new int [5];

		if (front*2+thisD*5+ll*4 < w) {	// 5 horizontale Zeichen
			desc = myActivity.bt.getScreenStarter(false,false, !bRechts, !bLinks,5,1,0,maskX,maskY);
			for (int i = 0; i < 5; i++) {
				lX[i]=(i-2)*ll;
			}
			for (int i = 0; i < 5; i++) {
				lY[i]=0;
			}
		} else {					// 3x2 Zeichen (2 Reihen 3x2)
			desc = myActivity.bt.getScreenStarter(false,false, !bRechts, !bLinks,3,2,0,maskX,maskY);
			lY[0] = -(int)(ll * Math.tan(60.d/180.d*Math.PI)/2)/2;
			lY[1] = lY[0];
			lY[2] = lY[0]+(int)(ll * Math.tan(60.d/180.d*Math.PI)/2);
			lY[3] = lY[2];
			lY[4] = lY[2];
			lX[0] = -ll/2;
			lX[1] = lX[0]+ll;
			lX[2] = -ll;
			lX[3] = 0;
			lX[4] = ll;
		}
		desc += String.format(Locale.US, "s%05d%s@",lastID, GetName(lastID));
		for (int i=0;i<5;i++) 
		{
			int jreal;
			// The first argument 0 selects the five-sign mode; getSingleImage passes 1.
			int rdir=CalcDir.dir(0,dirMask, distI,satz,w3,mMaskY,i);
			if (bRotate) jreal=4-i; else jreal=i;
			if (bLinks)
				image.DrawSignInColor(lxm + lX[jreal], lym + lY[jreal], dir[dirMask][rdir], myActivity.CalcD(zoll),zeichencolor);
			if (bRechts)
				image.DrawSignInColor(rxm + lX[jreal], rym + lY[jreal], dir[dirMask][rdir], myActivity.CalcD(zoll),zeichencolor);
			if (i==2 && lY[0]!=lY[2]) desc += String.format(Locale.US, "c00%5.3f",0.0f);
			// The Landolt set writes clock-style codes as in getAllgemeinImage; the other sets
			// write the sign text itself, e.g. "E0.400".
			if (dirMask==2) desc += String.format(Locale.US, "c%02d%5.3f",landolts[rdir],(float)zoll/1000.d);
			else desc += String.format(Locale.US, "%s%5.3f",dir[dirMask][rdir],(float)zoll/1000.d);
		}
		// The parsed distance marker is echoed at the end of desc.
		if (distI==0) desc+="@DN";
		if (distI==1) desc+="@DF";
		desc +="\r\n";
		setBacklight(3);

		led(false,false);
		return true;
	}
	
	// Standard SINGLE BIG (Frames und Zeichen)
	//
	private boolean getSingleImage(Image image, int lReqID ) 
	{
		// Same sign tables as getFreiImage, but only one sign is shown at each frame centre.
		final String dir[][]={
			{"g01","g02","g03","g04"},
			{"en","ee","es","ew"},
			{"c12","c02","c03","c04","c06","c08","c09","c10"},
			{"0","2","3","5","6","8","9"},
			{"A","C","D","E","F","H","K","L","N","O","P","R","T","V","Z"}
		};
		final int[] landolts={12,2,3,4,6,8,9,10};
		int dirMask, w3;
		if (lReqID==43000) dirMask=0;
		else if (lReqID==43100) dirMask=1;
		else if (lReqID==43200) dirMask=2;
		else if (lReqID==43300) dirMask=3;
		else if (lReqID==43400) dirMask=4;
		else dirMask=0;
		if (bRechts && bLinks) w3=2; else if (bLinks) w3=1; else w3=0;
		// maskX is split into group (maskX / 5) and position in the group (maskX % 5), e.g. 7
		// gives group 1, position 2.
		int satz = maskX / 5;
		int pos = maskX % 5;
		int mMaskY = maskY;
		int backlumi,zeichenlumi,backcolor,zeichencolor,zoll;
		// Hintergrundhelligkeit setzen
		backlumi = myActivity.Pref.getInt("Tisch.Allgemein.Umgebung", 255);
		backcolor = Color.rgb(backlumi, backlumi, backlumi);
		//Zeichenhelligkeit setzen
		zeichenlumi = myActivity.Pref.getInt("Tisch.Allgemein.Zeichen", 0);
		zeichencolor = Color.rgb(zeichenlumi, zeichenlumi, zeichenlumi);

		if (mMaskY==0) zoll = 200;
		else if (mMaskY==1) zoll = 320;
		else if (mMaskY==2) zoll = 400;
		else if (mMaskY==3) zoll = 500;
		else if (mMaskY==4) zoll = 630;
		else if (mMaskY==5) zoll = 700;
		else if (mMaskY==6) zoll = 800;
		else zoll=1000;
		if (fillframe(image,backcolor)==false) return false;

			// The screen starter describes a 1x5 layout with its extra flag set.
			desc = myActivity.bt.getScreenStarter(false,false, !bRechts, !bLinks,1,5,1,maskX,maskY);
 			desc += String.format(Locale.US, "s%05d%s@",lastID, GetName(lastID));
		int rdir=CalcDir.dir(1,dirMask, distI,satz,w3,mMaskY,pos);
		if (bLinks)
			image.DrawSignInColor(lxm, lym, dir[dirMask][rdir], myActivity.CalcD(zoll), zeichencolor);
		if (bRechts)
			image.DrawSignInColor(rxm, rym, dir[dirMask][rdir], myActivity.CalcD(zoll), zeichencolor);
		if (dirMask==2) desc += String.format(Locale.US, "c%02d%5.3f",landolts[rdir],(float)zoll/1000.d);
		else desc += String.format(Locale.US, "%s%5.3f",dir[dirMask][rdir],(float)zoll/1000.d);
		if (distI==0) desc+="@DN";
		if (distI==1) desc+="@DF";
		desc +="\r\n";
		setBacklight(3);

		led(false,false);
		return true;
	}


	// Standard PHORIE Bild erzeugen (Frames und Zeichen)
	//
	private boolean getPhorieImage(Image image, int lReqID ) {

		int backlumi,backcolor;
		// The background brightness comes from the general preference, as in the sign tests.
		backlumi = myActivity.Pref.getInt("Tisch.Allgemein.Umgebung", 255);
		backcolor = Color.rgb(backlumi, backlumi, backlumi);

		int w,y,s,m,d,p,i,rr,zoll,edge;
		// Its return value is ignored, but it must run before w is taken, because it refreshes
		// lx1..ry2 through getFrameKoord.
		fillframe(image,backcolor);

		w=lx2-lx1;
		// The circle spacing in pixels scales with theDistance / 1000 and inversely with thePitch.
		zoll=(int)(10.d/myActivity.thePitch*(myActivity.theDistance/1000.d)); // Abstand der Kreise
		// Derived sizes: ring radius s = zoll / 3, ring stroke m = s / 6 (at least 1), triangle
		// base d = zoll / 2, line width p = zoll / 8, corner inset rr = w / 12, edge offset w * 18
		// / 64.
		s=zoll*2/6;
		m=s/6;				// Strichstärke der Kreisringe
		if (m==0) m=1;
		d=zoll/2;
		p=zoll/8;
		rr=w/12;
		edge=w*18/64;

		// Seven fill colours for scale positions -3..3.
		int [] hel={Color.rgb( 53, 94,212),Color.rgb( 43,131,170),Color.rgb(32,168, 128),Color.rgb( 22,205, 86),Color.rgb(90,143, 84),Color.rgb(158, 81, 81),Color.rgb(226, 19, 78)};
		// Black dots inset by rr at the four corners of both frames.
		image.Circle(lx1+rr, ly1+rr, 0, s/2, 0xFF000000);
		image.Circle(lx2-rr, ly1+rr, 0, s/2, 0xFF000000);
		image.Circle(lx1+rr, ly2-rr, 0, s/2, 0xFF000000);
		image.Circle(lx2-rr, ly2-rr, 0, s/2, 0xFF000000);
		image.Circle(rx1+rr, ry1+rr, 0, s/2, 0xFF000000);
		image.Circle(rx2-rr, ry1+rr, 0, s/2, 0xFF000000);
		image.Circle(rx1+rr, ry2-rr, 0, s/2, 0xFF000000);
		image.Circle(rx2-rr, ry2-rr, 0, s/2, 0xFF000000);

		if (lReqID==40900)
		{
			// The right frame gets a triangle with its apex at the centre and its base zoll above,
			// plus a bar from near the top edge down to that base.
			image.Triangle(rxm, rym, rxm-d/2,rym-zoll,rxm+d/2, rym-zoll,0xFF000000);		// Nystagmusdreieck
			image.Line(rxm, ry1+edge/2, rxm, rym-zoll, p, 0xFF000000);
			for (i=-3;i<=3;i++) 
			{
				// The left frame gets a horizontal row of seven coloured rings near its bottom
				// edge, numbered 1 to 7 from left to right.
				image.Circle(lxm+i*zoll, ly2-edge, 0, s-1, hel[3+i]);
				image.Circle(lxm+i*zoll, ly2-edge, s-m, s, 0xFF000000);
				image.DrawSign(lxm+i*zoll, ly2-edge/2-s/2, String.format(Locale.US,"%d",i+4), s*16/10);
			}			
		}
		else if (lReqID==41000)
		{
			// The triangle is drawn as a fan of one-pixel lines from the centre to a vertical base
			// zoll to the left; the bar runs from near the left edge to that base.
			for (y=rym-d/2;y<rym+d/2;y++) image.Line(rxm,rym,rxm-zoll,y,1,0xFF000000);		// Nystagmusdreiieck
			image.Line(rx1+edge/2, rym, rxm -zoll, rym, p, 0xFF000000 );
			for (i=-3;i<=3;i++) 
			{
				// A vertical column of rings near the right edge, numbered 7 down to 1 with the
				// colours in reverse order.
				image.Circle(lx2-edge, lym+i*zoll, 0, s-1, hel[6-(3+i)]);
				image.Circle(lx2-edge, lym+i*zoll, s-m, s, 0xFF000000);
				image.DrawSign(lx2-edge/2-s/2, lym+i*zoll,String.format(Locale.US,"%d",7-(3+i)), s*16/10);
			}
		}

		desc = String.format(Locale.US, "%ss%05d%s\r\n",myActivity.bt.getScreenStarter(false,false, !bRechts, !bLinks,1,1,0,maskX,maskY),lastID, GetName(lastID));
		setBacklight(3);

		led(false,false);
		return true;
	}


	// Stereo-Bild mit 5x5 Kreisen erzeugen
	//
	private boolean getStereo5x5(Image image, int lReqID)
	{
		fillframe(image,0xFF000000);
		int w,x,y,s,r,g, tab[];
		w=lx2-lx1;
		// The ring spacing is a seventh of the frame width; the outer radius is a quarter of that
		// and the inner radius four fifths of the outer.
		s=w/7;
		// Per row, the 1-based column of the one displaced ring: row 0 column 4, row 1 column 1,
		// and so on.
		tab = new int[]{4, 1, 3, 5, 2};
		r = s/4;
		g = r*4/5;
		double d = myActivity.theDistance;
		double ang = Math.tan(100.d/60.d/60.d/180.d*Math.PI);
		// The disparity of 100 arcseconds, converted to pixels at theDistance with thePitch.
		double fOff = d * ang / myActivity.thePitch;
		for (y=0;y< 5;y++) {
			for (x=0;x< 5;x++) {
				if ((tab[y]-1) == x) {
					// The displaced ring moves +fOff/2 in the left frame and -fOff/2 in the right
					// frame, rounded by adding 0.5.
					image.Circle((int)(lxm+(x-2)*s+fOff/2.d + 0.5),lym+(y-2)*s,g,r,0xFFFFFFFF);
					image.Circle((int)(rxm+(x-2)*s+fOff/2.d - fOff + 0.5),rym+(y-2)*s,g,r,0xFFFFFFFF);
				} else {
					image.Circle(lxm+(x-2)*s,lym+(y-2)*s,g,r,0xFFFFFFFF);
					image.Circle(rxm+(x-2)*s,rym+(y-2)*s,g,r,0xFFFFFFFF);
				}
			}
		}

		desc = String.format(Locale.US, "%ss%05d%s\r\n",myActivity.bt.getScreenStarter(false,false, !bRechts, !bLinks,1,1,0,maskX,maskY),lastID, GetName(lastID));
		setBacklight(3);

		led(false,false);
		return true;
	}
		
	// Stereo-Bild mit 4 Kreisen in einer Raute erzeugen
	//
	private boolean getStereoKaro4(Image image, int lReqID)
	{
		fillframe(image,0xFF000000);
		// Blanks the grey guide lines fillframe drew; fillframe is still called first to refresh
		// the frame coordinates.
		image.Fill(0xFF000000);
		int w,n,sx,sy;
		w=lx2-lx1;
		sx=w*2/3;
		sy=sx;

		// Forced odd, e.g. 10 becomes 11 while 9 stays 9.
		int pix = sx/25;		// Strichstärke des Kreuzes etc.
		if (pix%2==0) pix++;

		// r2 is the centre dot radius; v and t0 are the inner and outer radii of the rings around
		// each test circle.
		int pix2=pix*2;
		int r2=sx/50;
		int v = r2*2;
		int t0 = (v/2)*3;

		// Four rings at the diamond tips.
		image.Circle(lxm-sx/2+pix2+pix/2+1, lym, pix2-pix/2-2, pix2+pix/2-1, 0xFFFFFFFF);
		image.Circle(lxm, lym-sy/2+pix2+pix/2+1, pix2-pix/2-2, pix2+pix/2-1, 0xFFFFFFFF);
		image.Circle(lxm+sx/2-pix2-pix/2-1, lym, pix2-pix/2-2, pix2+pix/2-1, 0xFFFFFFFF);
		image.Circle(lxm, lym+sy/2-pix2-pix/2-1, pix2-pix/2-2, pix2+pix/2-1, 0xFFFFFFFF);

		double dd = pix2*0.7;	// Einzug der Rautenlinien
		// The wide black strokes are drawn first and the thin white ones on top of them, so each
		// white edge lies in a dark band; both are inset by dd from the tips.
		image.Line((int)(lxm-sx/2+dd)+2,(int)(lym-dd)-2,(int)(lxm-dd)-2,(int)(lym-sy/2+dd)+2,pix2*4,0xFF000000);
		image.Line((int)(lxm+dd)+2,(int)(lym-sy/2+dd)+2,(int)(lxm+sx/2-dd)-2,(int)(lym-dd)-2,pix2*4,0xFF000000);
		image.Line((int)(lxm+sx/2-dd)-2,(int)(lym+dd)+2,(int)(lxm+dd)+2,(int)(lym+sy/2-dd)-2,pix2*4,0xFF000000);
		image.Line((int)(lxm-dd)-2,(int)(lym+sy/2-dd)-2,(int)(lxm-sx/2+dd)+2,(int)(lym+dd)+2,pix2*4,0xFF000000);
		image.Line((int)(lxm-sx/2+dd),(int)(lym-dd),(int)(lxm-dd),(int)(lym-sy/2+dd),pix,0xFFFFFFFF);
		image.Line((int)(lxm+dd),(int)(lym-sy/2+dd),(int)(lxm+sx/2-dd),(int)(lym-dd),pix,0xFFFFFFFF);
		image.Line((int)(lxm+sx/2-dd),(int)(lym+dd),(int)(lxm+dd),(int)(lym+sy/2-dd),pix,0xFFFFFFFF);
		image.Line((int)(lxm-dd),(int)(lym+sy/2-dd),(int)(lxm-sx/2+dd),(int)(lym+dd),pix,0xFFFFFFFF);

		image.Circle(rxm-sx/2+pix2+pix/2+1, rym, pix2-pix/2-2, pix2+pix/2-1, 0xFFFFFFFF);
		image.Circle(rxm, rym-sy/2+pix2+pix/2+1, pix2-pix/2-2, pix2+pix/2-1, 0xFFFFFFFF);
		image.Circle(rxm+sx/2-pix2-pix/2-1, rym, pix2-pix/2-2, pix2+pix/2-1, 0xFFFFFFFF);
		image.Circle(rxm, rym+sy/2-pix2-pix/2-1, pix2-pix/2-2, pix2+pix/2-1, 0xFFFFFFFF);

		image.Line((int)(rxm-sx/2+dd)+2,(int)(rym-dd)-2,(int)(rxm-dd)-2,(int)(rym-sy/2+dd)+2,pix2*4,0xFF000000);
		image.Line((int)(rxm+dd)+2,(int)(rym-sy/2+dd)+2,(int)(rxm+sx/2-dd)-2,(int)(rym-dd)-2,pix2*4,0xFF000000);
		image.Line((int)(rxm+sx/2-dd)-2,(int)(rym+dd)+2,(int)(rxm+dd)+2,(int)(rym+sy/2-dd)-2,pix2*4,0xFF000000);
		image.Line((int)(rxm-dd)-2,(int)(rym+sy/2-dd)-2,(int)(rxm-sx/2+dd)+2,(int)(rym+dd)+2,pix2*4,0xFF000000);
		image.Line((int)(rxm-sx/2+dd),(int)(rym-dd),(int)(rxm-dd),(int)(rym-sy/2+dd),pix,0xFFFFFFFF);
		image.Line((int)(rxm+dd),(int)(rym-sy/2+dd),(int)(rxm+sx/2-dd),(int)(rym-dd),pix,0xFFFFFFFF);
		image.Line((int)(rxm+sx/2-dd),(int)(rym+dd),(int)(rxm+dd),(int)(rym+sy/2-dd),pix,0xFFFFFFFF);
		image.Line((int)(rxm-dd),(int)(rym+sy/2-dd),(int)(rxm-sx/2+dd),(int)(rym+dd),pix,0xFFFFFFFF);

		image.Circle(lxm,lym,0,r2,0xFFFFFFFF);
		image.Circle(rxm,rym,0,r2,0xFFFFFFFF);

		// Per maskX: tab gives the displaced circle (0 top, 1 right, 2 bottom, 3 left, matching
		// x0/y0), and ang the disparity in arcseconds. maskX outside 0..5 returns false after both
		// frames are already drawn.
		final int tab[]={0,1,3,2,3,0};
		final double ang[]={800,600,600,200,100,50};	// Disparität in Bogensekunden
		if (maskX<0 || maskX>=ang.length) return false;
		double d=myActivity.theDistance;
		double dalpha = Math.tan(ang[maskX]/60.d/60.d*Math.PI/180.d);
		double fOff = d * dalpha / myActivity.thePitch;
		int[] x0=new int[4],y0=new int[4];
		x0[0]=0; x0[1]= sx/4;x0[2]=0;x0[3]=-sx/4;
		y0[0]=-sy/4; y0[1]= 0; y0[2]=sy/4; y0[3]=0;

		for (n=0;n<4;n++) 
		{
			{
				if (n==tab[maskX])
				{
					// Left copy +fOff/2 and right copy +fOff/2 - round(fOff), about -fOff/2, so
					// the two frames differ by the full disparity.
					image.Circle((int)(lxm+x0[n]+ fOff/2.d), lym+y0[n], 0, r2,0xFFFFFFFF);
					image.Circle((int)(lxm+x0[n]+ fOff/2.d), lym+y0[n], v, t0,0xFFFFFFFF);
					image.Circle((int)(rxm+x0[n]+ fOff/2.d) - (int)(fOff+0.5), rym+y0[n], 0, r2,0xFFFFFFFF);
					image.Circle((int)(rxm+x0[n]+ fOff/2.d) - (int)(fOff+0.5), rym+y0[n], v, t0,0xFFFFFFFF);
				}
				else
				{
					image.Circle(lxm+x0[n], lym+y0[n], 0, r2,0xFFFFFFFF);
					image.Circle(lxm+x0[n], lym+y0[n], v, t0,0xFFFFFFFF);
					image.Circle(rxm+x0[n], rym+y0[n], 0, r2,0xFFFFFFFF);
					image.Circle(rxm+x0[n], rym+y0[n], v, t0,0xFFFFFFFF);
				}
			}
		}

		desc = String.format(Locale.US, "%ss%05d%s\r\n",myActivity.bt.getScreenStarter(false,false, !bRechts, !bLinks,1,1,0,maskX,maskY),lastID, GetName(lastID));
		setBacklight(3);

		led(false,false);
		return true;
	}

	// Random-Dot Image erzeugen
	//
	private boolean getStereoRandomDot(Image image, int lReqID)
	{
		fillframe(image,0xFF000000);
		int w,i,x,y,step,sxp2,disp;
		int[] linie,maske,dRand,linieL,linieR;
		w=Math.abs(lx2-lx1);
		step=w/2;
		sxp2=w/4;

		linie = new int [w]; maske = new int [w]; dRand = new int [w]; linieL = new int [w]; linieR = new int [w];
		// The noise source and the depth mask are square, with the frame width as their side.
		Image noiseImage = new Image(myActivity, null, w, w);
		noiseImage.noise(1);
		Image maskImage = new Image(myActivity, null, w, w);
		maskImage.Fill(Color.rgb(127,127,127));
		Log.i("Rauschen", String.format(Locale.US, "maskX=%d", maskX));

		// Figur in die Tiefenmaske zeichnen, Disparität in Bogensekunden
		if (lauf==0) {
			maskImage.Circle(step, step, 0, step/2, 0xFF000000);
			disp=800;
		}
		else if (lauf==1) {
			maskImage.Triangle(step, step-sxp2, step-sxp2, step+sxp2, step+sxp2, step+sxp2, 0xFF000000);
			disp=400;
		}
		else if (lauf==2) {
			disp=200;
			maskImage.Rect(step-sxp2, step-sxp2, step+sxp2, step+sxp2, 0xFF000000);
		}
		else if (lauf==3) {
			int a=sxp2/3;
			maskImage.Triangle(step, step-sxp2-a, step-sxp2, step+sxp2-a, step+sxp2, step+sxp2-a, 0xFF000000);
			maskImage.Triangle(step, step+sxp2+a, step-sxp2, step-sxp2+a, step+sxp2, step-sxp2+a, 0xFF000000);
			disp=100;
		}
		else if (lauf==4) {
			maskImage.Triangle(step-sxp2, step-sxp2, step, step+sxp2, step+sxp2, step-sxp2, 0xFF000000);
			disp=50;
		}
		else return false;
		lauf++;
		if (lauf==5) lauf=0;

		int [] odist;
		// Maps the mask's red value 0..255 linearly to a pixel offset from -f/2 upward. With f =
		// 10, red 0 gives -5 and grey 127 gives 0.
		odist = new int[256];
		double d = (float)myActivity.theDistance;
		float f = (float)(d*Math.tan(disp/3600.d*Math.PI/180.d)/myActivity.thePitch); // Disparität in Pixeln
		for (i=0;i<256;i++)
		{
			odist[i]=(int)(-f/2.f+(float)i*(float)(f/256.d));
		}

		for (y = 0; y < w; y++) {
			if (y % 1 == 0)
			{
				// Each row's depth is read from the mask's red channel, inverted when bChangeRL is
				// set.
				maskImage.GetBitmap().getPixels(maske,0,w,0,y,w,1);
				for (x=0;x<w;x++) dRand[x]=Color.red(maske[x]);
				if (bChangeRL) {
					for (x=0;x<w;x++) dRand[x]=255-dRand[x];
				}
				noiseImage.GetBitmap().getPixels(linie,0,w,0,y,w,1);
				// These two passes spread the smaller offset over the pixels next to a jump in
				// offset, one pass from each side, so pixels along a figure edge take the value of
				// the side with the smaller offset.
				for (x=0;x<w-1;x++) {
					if (odist[dRand[x+1]] < odist[dRand[x]]) {
						i=odist[dRand[x]]-odist[dRand[x+1]];
						for (int xx=x;xx>x-i;xx--)
							dRand[xx]=dRand[x+1];
					}
				}
				for (x=w-1;x>0;x--) {
					if (odist[dRand[x-1]] < odist[dRand[x]]) {
						i=odist[dRand[x]]-odist[dRand[x-1]];
						for (int xx=x;xx<x+i;xx++)
							dRand[xx]=dRand[x-1];
					}
				}
				// Left and right rows sample the noise half an offset apart in opposite
				// directions, which gives the figure its disparity.
				for (int xx=0;xx<w;xx++) {
					int xl=xx-odist[dRand[xx]]/2;
					linieL[xx]=linie[xl];
					linieR[xx]=linie[xl+odist[dRand[xx]]];
				}
			}
			// linieR goes into the left frame and linieL into the right frame, each starting at
			// the frame's smaller x and y corner.
			image.GetBitmap().setPixels(linieR, 0, image.GetWidth()*4, Math.min(lx1,lx2), y+Math.min(ly1,ly2), w, 1);
			image.GetBitmap().setPixels(linieL, 0, image.GetWidth()*4, Math.min(rx1,rx2), y+Math.min(ry1,ry2), w, 1);
		}
		// The temporary noise and mask images are recycled before returning.
		noiseImage.recycle();
		maskImage.recycle();

		desc = String.format(Locale.US, "%ss%05d%s\r\n",myActivity.bt.getScreenStarter(false,false, !bRechts, !bLinks,1,1,0,maskX,maskY),lastID, GetName(lastID));
		return true;
	}

	private boolean getMesoFix(Image image, int lReqID ) {
		int r,u,b;
		// maskX and maskY are overwritten for good: set 1, column 0, row 0.
		maskX = 5;
		maskY = 0;
		// The meso image is drawn under ID 41400, so the LEDs stay off.
		getMesoImage(image, lReqID);
		// Red dot radius is a twentieth of the frame width, centred 2.5 radii inside the top and
		// bottom edges; for width 356 the radius is 17 and the inset 42.
		r =  1*Math.abs(lx2-lx1)/20 ;
		u = 5;
		b = 0xFFFF0000;
		image.Circle(lxm, ly1+u*r/2, 0,r,b);
		image.Circle(lxm, ly2-u*r/2, 0,r,b);
		image.Circle(rxm, ry1+u*r/2, 0,r,b);
		image.Circle(rxm, ry2-u*r/2, 0,r,b);
		led(false,false);

		// desc from getMesoImage is replaced with a plain screen description.
		desc = String.format(Locale.US, "%ss%05d%s\r\n",myActivity.bt.getScreenStarter(false,false, !bRechts, !bLinks,1,1,0,maskX,maskY),lastID, GetName(lastID));
		return true;
	}
	
	private void StartMesoWait() 
	{
		// The old thread only gets the stop flag, and the new one starts right away; its first
		// tick draws immediately.
		if (waitImageThread!=null) waitImageThread.bMustStop=true;
		waitImageThread = new WaitimageThread();
		waitImageThread.start();
		lastID = 41500;
		bRechts=true;
		bLinks=true;
		maskX = 0;
		maskY = 0;
		// The first description carries "@W0", the elapsed seconds.
		desc = String.format(Locale.US, "%ss%05d%s@W%d\r\n", myActivity.bt.getScreenStarter(false,false,!bRechts,!bLinks,1,1,0,maskX,maskY), lastID, GetName(lastID), 0);
	}

	private void StopMesoWait() 
	{
		// Only sets the flag; Stop additionally waits for the thread to end.
		if (waitImageThread!=null) waitImageThread.bMustStop=true;
	}

	/**
	 * Runs on WaitimageThread with the whole seconds since start. The background starts at twice
	 * the preference, capped at 255, and falls by one per second down to the preference: with u =
	 * 95, second 0 gives 190 and second 95 onward gives 95.
	 */
	private void showMesoWait(int lStartzeit)
	{
		// Draws into the shared work image that show's worker also uses.
		final Image image = myActivity.theWorkImage;
		int backlumi,backcolor;
		int u = myActivity.Pref.getInt("Tisch.Meso.Umgebung", 95);
		int center = u*2-lStartzeit;
		if (center>255) center=255;
		if (center < u) center=u;
		// BACKGROUND
		backlumi = center;
		backcolor = Color.rgb(backlumi, backlumi, backlumi);
		fillframe(image,backcolor);
		if (myActivity.Pref.getBoolean("Tisch.Meso.Wait.Showtime", false)) {
			// Elapsed time as minutes and two-digit seconds, e.g. 75 gives "1.15".
			String sz=String.format(Locale.US,"%d.%02d",lStartzeit/60, lStartzeit%60);
			int HY = 400;
			int fontwidth = myActivity.CalcD(HY);
			int fontspace = fontwidth*3/4;
			for (int i=0;i<sz.length();i++) {
				// Each character steps by three quarters of the font width, starting one step left
				// of the frame centre.
				image.DrawSign(lxm+(i-1)*fontspace,lym,sz.substring(i,i+1),myActivity.theDistance,HY);
				image.DrawSign(rxm+(i-1)*fontspace,rym,sz.substring(i,i+1),myActivity.theDistance,HY);
			}
		}
		myActivity.mMsgHandler.obtainMessage(MainActivity.MSG_SET_TESTZEICHENANDSHOW).sendToTarget();

		setBacklight(1);
		led(false,false);
		desc = String.format(Locale.US, "%ss%05d%s@W%d\r\n",myActivity.bt.getScreenStarter(false,false, !bRechts, !bLinks,1,1,0,maskX,maskY), lastID, GetName(lastID),lStartzeit);
		// The same description goes out over bt and over the dongle's external serial line, then
		// StartSST is called.
		myActivity.bt.Send(GetSerialDesc());
		myActivity.dongle.sendExtSerialIL(GetSerialDesc());
		myActivity.StartSST();
	}



	//--------------------------------------------------------------
	// main entry point - main function for creating images
	@Override
	public boolean GetImage(Image image, int lReqID) {
		// InterpreteCommand must have parsed this same ID first; otherwise nothing is drawn.
		if (reqID!=lReqID) {
			Log.e("SpecTischgerät","InterpreteCommand zuerst mit gleicher ID aufrufen");
			return false;
		}
		boolean bRet = true;
		// Set before dispatch so each renderer's desc names this ID.
		lastID = lReqID;
		// The adapt ID is not in this table and returns false; it is drawn by the wait thread.
		if (lReqID==40000) bRet = getMesoImage( image, lReqID );
		else if (lReqID == 40100 ||
				 lReqID == 40200 )
			bRet = getStraßeImage(image, lReqID);
		else if (
				lReqID == 40300 ||
				lReqID == 40400)
			bRet = getStraßeImage(image, lReqID);
		else if (lReqID == 40500 ||
				lReqID == 40600 ||
				lReqID == 40700 ||
				lReqID == 40800 ||
				lReqID == 41600 ||
				lReqID == 41700 ||
				lReqID == 41800 ||
				lReqID == 41900)
			bRet = getAllgemeinImage(image, lReqID);
		else if (lReqID == 40900 || lReqID == 41000) bRet = getPhorieImage(image, lReqID);
		else if (lReqID == 41200) bRet = getStereo5x5(image,lReqID);
		else if (lReqID == 41100) bRet = getStereoKaro4(image,lReqID);
		else if (lReqID == 41300) bRet = getStereoRandomDot(image,lReqID);
		else if (lReqID == 41400) bRet = getMesoFix(image,lReqID);
		else if (lReqID == 42000 
					|| lReqID == 42100
					|| lReqID == 42200
					|| lReqID == 42300 
					|| lReqID == 42400) bRet = getFreiImage(image,lReqID);
		else if (lReqID == 43000
				|| lReqID == 43100
				|| lReqID == 43200
				|| lReqID == 43300
				|| lReqID == 43400) bRet = getSingleImage(image,lReqID);
		else return false;
		return bRet;
	}
	
	@Override
	public boolean show(int lID) {
		// Worker that blanks the work image, shows it, waits 100 ms, then renders the requested
		// image, shows it and sends desc to all outputs.
		class ColorAndCalc extends Thread {
			int ID;
			int color=0xFF000000;
			int waitTime=100; // mS
			@Override
			public void run() {
				setName("BlackAndCalcThread");
				// Black fills the whole image; any other colour goes through fillframe, so only
				// the frames are filled and the guides drawn.
				if (color==0xFF000000) {
					myActivity.theWorkImage.Fill(color);
				} else fillframe(myActivity.theWorkImage, color);
				myActivity.mMsgHandler.obtainMessage(MainActivity.MSG_SET_TESTZEICHENANDSHOW).sendToTarget();
				try {
					sleep(waitTime);
				} catch (InterruptedException e) {
				}
				// If rendering fails, the blank image stays on screen and nothing is sent.
				if (!GetImage(myActivity.theWorkImage,ID)) return;
				myActivity.mMsgHandler.obtainMessage(MainActivity.MSG_SET_TESTZEICHENANDSHOW).sendToTarget();
				myActivity.send2All(desc);
			}
		}
		// The adapt ID is started through Start, not here.
		if (lID==41500) return false;
		ColorAndCalc calcThread = new ColorAndCalc();
		calcThread.ID=lID;
		// The road, general-sign and phoria tests blank to white frames; all others blank to
		// black.
		if (lID==40100 ||
				lID==40200 ||
				lID==40300 ||
				lID==40400 ||
				lID == 40500 ||
				lID == 40600 ||
				lID == 40700 ||
				lID == 40800 ||
				lID == 40900 ||
				lID == 41000) calcThread.color=0xFFFFFFFF;
		else calcThread.color=0xFF000000;
		// Cleared before the worker starts, so GetSerialDesc returns an empty string until the
		// render finishes.
		desc="";
		calcThread.start();
		StopMesoWait();
		return true;
	}

	@Override
	public boolean Start(Image image, int lReqID) {
		// Only the adapt ID can be started; all others return false.
		if (lReqID==41500) StartMesoWait();
		else return false;
		return true;
	}

	@Override
	public boolean Stop(int lReqID) {
		StopMesoWait();
		// Joining is skipped when Stop runs on the wait thread itself, since a thread joining
		// itself would wait forever.
		if (waitImageThread!=null && waitImageThread!=Thread.currentThread()) try {waitImageThread.join();} catch (InterruptedException e) {}
		// LEDs off and backlight 0 are written first, then exitFTDI sends backlight 3 before
		// closing.
		led(false,false);
		setBacklight(0);
		exitFTDI();
		return true;
	}

	@Override
	public String GetSerialDesc() {
		return desc;
	}

	private boolean isMyID(int gNo) {
		// An ID counts only if it is in myIDs and IsTestLicensed returns a positive value for it.
		for (int i = 0; i < myIDs.length; i++) if (myIDs[i]==gNo && myActivity.theLicenses.IsTestLicensed(myIDs[i])>0) return true;
		return false;
	}

	@Override
	public int[] GetIDs() {
		// For DEV_BINOPHOR it returns the field array itself, not a copy.
		if (myActivity.theDevType==MainActivity.DEV_BINOPHOR) return myIDs;
		int i, z;
		// First pass counts the licensed IDs to size the array; the second copies them in myIDs
		// order.
		for (i=0,z=0;i<myIDs.length;i++) {
			if (myActivity.theLicenses.IsTestLicensed(myIDs[i])>0) z++;
		}
		int ids[]=new int[z];
		for (i=0,z=0;i<myIDs.length;i++) {
			if (myActivity.theLicenses.IsTestLicensed(myIDs[i])>0) {
				ids[z]=myIDs[i];
				z++;
			}
		}
		return ids;
	}

	@Override
	public boolean CanStart(int lReqID) {
		// Matches Start: only the adapt ID has a start action.
		return (lReqID == 41500);
	}

	@Override
	public String GetName(int gNo) {
		// IDs without their own entry, such as the single-sign IDs, fall through to "Binophor".
		if (gNo==40000) return "Meso";
		if (gNo==40100) return "DIN 58220-6:1997-01 (FeV 6.1) Satz 1";
		if (gNo==40200) return "DIN 58220-6:1997-01 (FeV 6.1) Satz 2";
		if (gNo==40300) return "DIN 58220-6:1997-01 (FeV 6.2) Satz 1";
		if (gNo==40400) return "DIN 58220-6:1997-01 (FeV 6.2) Satz 2";
		if (gNo==40500) return "DIN 58220-5:1997-01 Satz 1";
		if (gNo==40600) return "DIN 58220-5:1997-01 Satz 2";
		if (gNo==40700) return "DIN 58220-5:1997-01 Satz 3";
		if (gNo==40800) return "DIN 58220-5:1997-01 Satz 4";
		if (gNo == 40900) return "Phorie H";
		if (gNo == 41000) return "Phorie V";
		if (gNo == 41100) return "Stereo 4";
		if (gNo == 41200) return "Stereo 25";
		if (gNo == 41300) return "Stereo Random Dot";
		if (gNo == 41400) return "Meso Fix";
		if (gNo == 41500) return "Meso Adapt";
		if (gNo == 42000) return "Frei Kind";
		if (gNo == 42100) return "Frei E";
		if (gNo == 42200) return "Frei Landolt";
		if (gNo == 42300) return "Frei Zahl";
		if (gNo == 42400) return "Frei Buchstabe";
		else return "Binophor";
	}

	@Override
	public boolean GetStereoImages(Image imageL, Image imageR, int lReqID) {
		// Separate stereo image pairs are not produced; stereo tests draw both frames into one
		// image.
		return false;
	}

	@Override
	public boolean touched(int x, int y) 
	{
		// Touch input is not handled.
		return false;
	}


	class WaitimageThread extends Thread {
		/**
		 * Volatile so the stop flag set from another thread is seen by the polling loops.
		 */
		volatile boolean bMustStop=false;
		/**
		 * Taken when the thread object is created, so the seconds count from StartMesoWait.
		 */
		long startzeit=System.currentTimeMillis();
		@Override
		public void run()
		{
			int oldSec=-1, tick;
			setName("WaitimageThread");
			while (!bMustStop) {
				// Polls every 50 ms until the whole-second count changes, checking the stop flag
				// each time; interruptions are ignored.
				while ((tick=(int)((System.currentTimeMillis()-startzeit)/1000))==oldSec) {
					if (bMustStop) return;
					try {sleep(50);} catch (InterruptedException e) {}
				}
				if (bMustStop) return;
				oldSec = tick;
				// Called once per new second, starting with 0 right after start.
				showMesoWait(tick);
			}
		}
	}	// Ende class WaitImageThread 

	
    
}
