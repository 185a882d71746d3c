/*
 * Runs an interactive calibration of a mirror-separated stereo screen in five steps, 0 to 4,
 * advanced by the K27 command. Every other K command nudges the fields of the shared calibdata
 * according to the current step, and K91 stores them via Pref. GetStereoImages draws a double
 * frame of size dw by dh centred in each eye's image, using filterGreen with a plus cross on the
 * left and filterRed with an X on the right. show resets screenHelper defaults, renders, and
 * passes both images to screenHelper. GetSerialDesc reports the step's values.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.widget.Toast;

import java.util.Locale;

public class SpecCalibMPH3D implements Spec_Base
{
	/**
	 * Single and large increments, in the units of the calibdata fields, applied per key press.
	 */
	final static int STEP=1;
	final static int LONGSTEP=10;

	MainActivity myActivity;
	/**
	 * Reference taken from screenHelper at construction, so edits here change the data
	 * screenHelper uses.
	 */
	ScreenHelper.MirrorSep_CalibData calibdata;
	int[] myIDs = {0x64};
	int lastID = 0;
	/**
	 * Calibration step, kept within 0..4 by the wrap on K27 and reset to 0 by Init or a change of
	 * ID.
	 */
	int currentStep = 0;

	SpecCalibMPH3D(Context context)
	{
		myActivity = ((MainActivity) context);
		calibdata = myActivity.screenHelper.mirrorSep_CalibData;
	}

	@Override
	public void Init(Context context)
	{
		if (context != null)
			myActivity = ((MainActivity) context);
		// Init resets the step but leaves lastID unchanged.
		currentStep = 0;
	}

	@Override
	public boolean GetImage(Image theImage, int ID)
	{
		return false;
	}

	@Override
	public boolean CanStart(int ID)
	{
		return false;
	}

	@Override
	public boolean Start(Image theImage, int ID)
	{
		return false;
	}

	@Override
	public String GetName(int ID)
	{
		return "MPH3D_Kalib";
	}

	@Override
	public int[] GetIDs()
	{
		if (myActivity.theDevClass==3) return new  int[]{};
		return myIDs;
	}

	@Override
	public boolean show(int ID)
	{
		boolean isAnZeigen=true;

		myActivity.screenHelper.setDefaults();

		// Switching to a different ID, including the first call after Stop sets lastID to -1,
		// restarts at step 0.
		if (lastID!=ID)
			currentStep=0;

		boolean bOK = GetStereoImages(myActivity.theWorkImageLeft, myActivity.theWorkImageRight, ID);
		if(bOK)
		{
			myActivity.theWorkImage.GetBitmap().setPixel(0,0,0xFFFF00FF);
			myActivity.screenHelper.setTestzeichen(myActivity.theWorkImageLeft, myActivity.theWorkImageRight);
			// Success also requires screenHelper.show() to return 0.
			isAnZeigen=(myActivity.screenHelper.show()==0);
		}
		// lastID is updated only after the comparison above, so the check always sees the previous
		// call's ID.
		lastID=ID;
		return bOK && isAnZeigen;
	}

	@Override
	public boolean InterpreteCommand(String cString)
	{
		if(cString.startsWith("K"))
		{
			// Reads the two characters after 'K' as a decimal number, so "K26" gives 2*10+6 = 26;
			// a string shorter than three characters makes charAt throw.
			int nK =((int)(cString.charAt(1)-'0'))*10 + ((int)(cString.charAt(2)-'0'));
			if(nK==27){ // next calibration step
				currentStep++;
				// Step 4 wraps back to 0.
				if(currentStep>4) currentStep=0;
			}else if (nK==91) { // store calibration
				calibdata.save(myActivity.Pref);
				Toast.makeText(myActivity,"Daten gespeichert",Toast.LENGTH_LONG).show();
				myActivity.screenHelper.eraseMirrorSepPG3sFromCache();
			}else {
				// Within each step, codes 26/28 and 92/90 adjust one axis by STEP or LONGSTEP,
				// 23/31 and 87/95 the other; unknown codes change nothing but still return true.
				switch (currentStep) {
					case 0:
						if (nK == 26 || nK == 28)
							calibdata.rlTausch = !calibdata.rlTausch;
						break;
					case 1:
					case 4:
						if (nK == 26) {
							calibdata.y1 += STEP;
						} else if (nK == 92) {
							calibdata.y1 += LONGSTEP;
						} else if (nK == 28) {
							calibdata.y1 -= STEP;
						} else if (nK == 90) {
							calibdata.y1 -= LONGSTEP;
						} else if (nK == 23) {
							calibdata.x1 += STEP;
						} else if (nK == 87) {
							calibdata.x1 += LONGSTEP;
						} else if (nK == 31) {
							calibdata.x1 -= STEP;
						} else if (nK == 95) {
							calibdata.x1 -= LONGSTEP;
						}
						break;
					// For x0/y0 the directions are inverted compared with x1/y1: 26 decreases x0,
					// while it increases y1 in steps 1 and 4.
					case 2:
						if (nK == 26) {
							calibdata.x0 -= STEP;
						} else if (nK == 92) {
							calibdata.x0 -= LONGSTEP;
						} else if (nK == 28) {
							calibdata.x0 += STEP;
						} else if (nK == 90) {
							calibdata.x0 += LONGSTEP;
						} else if (nK == 23) {
							calibdata.y0 -= STEP;
						} else if (nK == 87) {
							calibdata.y0 -= LONGSTEP;
						} else if (nK == 31) {
							calibdata.y0 += STEP;
						} else if (nK == 95) {
							calibdata.y0 += LONGSTEP;
						}
						break;
					case 3:
						if (nK == 26) {
							calibdata.dw -= STEP;
						} else if (nK == 92) {
							calibdata.dw -= LONGSTEP;
						} else if (nK == 28) {
							calibdata.dw += STEP;
						} else if (nK == 90) {
							calibdata.dw += LONGSTEP;
						} else if (nK == 23) {
							calibdata.dh -= STEP;
						} else if (nK == 87) {
							calibdata.dh -= LONGSTEP;
						} else if (nK == 31) {
							calibdata.dh += STEP;
						} else if (nK == 95) {
							calibdata.dh += LONGSTEP;
						}
						break;
					default:
						return false;
				}
			}
			// Recomputed after every handled command to centre the dw by dh area; a screen 1920 px
			// wide with dw 800 gives 960 - 400 = 560.
			calibdata.lese_x_start = MainActivity.theScreenSizePX.x / 2 - calibdata.dw / 2;
			calibdata.lese_y_start = MainActivity.theScreenSizePX.y / 2 - calibdata.dh / 2;

			return true;
		}
		else
			return false;
	}

	@Override
	public boolean Stop(int ID)
	{
		// -1 differs from the ID 0x64, forcing the next show to restart at step 0.
		lastID = -1;
		return true;
	}

	@Override
	public boolean touched(int x, int y)
	{
		return false;
	}

	@Override
	public boolean GetStereoImages(Image links, Image rechts, int ID)
	{
     	// Both images use the left image's size, so the two must have equal dimensions.
     	int halfLeft = links.GetWidth() / 2;
		int halfHigh = links.GetHeight() / 2;
		int col2 =myActivity.filterGreen;
		int col3 =myActivity.filterRed;
		int w = calibdata.dw/2, h = calibdata.dh/2;

		// In step 1 only the right pattern shows, and in step 2 only the left one, because the
		// other side is left transparent.
		switch (currentStep)
		{
			case 1:
				links.fillTransparent();
				break;
			default:
				links.Fill(0xFFCCCCCC);

				// Outer frame; with dw 800, dh 600 on a 1920x1080 image it spans x 560..1360 and y
				// 240..840.
				int x0 = halfLeft - w, y0=halfHigh-h, x1=halfLeft + w, y1=halfHigh + h;
				links.Line(x0, y0, x1, y0, 3, col2);
				links.Line(x1, y0, x1, y1, 3, col2);
				links.Line(x0, y1, x1, y1, 3, col2);
				links.Line(x0, y0, x0, y1, 3, col2);

				// Inner frame inset 7 px on every side, here 567..1353 by 247..833.
				x0 = halfLeft - w + 7;
				y0 = halfHigh - h + 7;
				x1 = halfLeft + w - 7;
				y1 = halfHigh + h - 7;
				links.Line(x0, y0, x1, y0, 3, col2);
				links.Line(x1, y0, x1, y1, 3, col2);
				links.Line(x0, y1, x1, y1, 3, col2);
				links.Line(x0, y0, x0, y1, 3, col2);

				int kl=30;
				// A plus cross with 30 px arms marks the centre on the left.
				links.Line(halfLeft-kl, halfHigh, halfLeft+kl,halfHigh,1,col2);
				links.Line(halfLeft, halfHigh+kl, halfLeft,halfHigh-kl,1,col2);

				links.DrawSignInColor(halfLeft+100, halfHigh, String.format(Locale.US, "%d", currentStep), 50, col2);
		}
		switch (currentStep) {

			case 2:
				rechts.fillTransparent();
				break;
			default:
				rechts.Fill(0xFFCCCCCC);
				int x0 = halfLeft - w;
				int y0=halfHigh-h;
				int x1=halfLeft + w;
				int y1=halfHigh + h;
				rechts.Line(x0, y0, x1, y0, 3, col3);
				rechts.Line(x1, y0, x1, y1, 3, col3);
				rechts.Line(x0, y1, x1, y1, 3, col3);
				rechts.Line(x0, y0, x0, y1, 3, col3);

				x0 = halfLeft - w + 7;
				y0 = halfHigh - h + 7;
				x1 = halfLeft + w - 7;
				y1 = halfHigh + h - 7;
				rechts.Line(x0, y0, x1, y0, 3, col3);
				rechts.Line(x1, y0, x1, y1, 3, col3);
				rechts.Line(x0, y1, x1, y1, 3, col3);
				rechts.Line(x0, y0, x0, y1, 3, col3);

				// On the right the centre is marked with an X inside a 60 px square, so the two
				// marks can be told apart.
				int hy0=halfHigh-30, hy1=halfHigh+30, hx0=halfLeft-30, hx1=halfLeft+30;
				rechts.Line(hx0, hy0, hx1,hy1,1,col3);
				rechts.Line(hx0, hy1,hx1,hy0,1,col3);

				rechts.DrawSignInColor(halfLeft + 100, halfHigh, String.format(Locale.US, "%d", currentStep), 50, col3);
		}
		return true;
	}

	@Override
	public String GetSerialDesc()
	{

		// After Stop, lastID -1 is formatted by %05d as "-0001".
		String text = String.format(Locale.US,"%cS0011000s%05d%s",0x1b, lastID , GetName(lastID));
		// Step 0 appends nothing; steps 1 and 4 report x1/y1, step 2 reports x0/y0, step 3 reports
		// dw/dh.
		switch (currentStep)
		{
			case 1:
				text += String.format(Locale.US,"@WPosition rechts (%d|%d)",calibdata.x1, calibdata.y1);
				break;
			case 2:
				text += String.format(Locale.US,"@WPosition links (%d|%d)",calibdata.x0, calibdata.y0);
				break;
			case 3:
				text += String.format(Locale.US,"@WTestfeldgröße (%d|%d)",calibdata.dw, calibdata.dh);
				break;
			case 4:
				text += String.format(Locale.US,"@WPosition rechts an links (%d|%d)",calibdata.x1, calibdata.y1);
				break;
		}
		text += "\r\n";

		return text;
	}


}
