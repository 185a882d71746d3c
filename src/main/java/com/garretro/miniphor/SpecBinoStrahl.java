/*
 * Draws a binocular test pattern as a stereo pair, one figure per eye. Each figure is a row of six
 * bitmaps from theOptotype.Sign plus a fan of lines, placed above or below the image centre.
 * bChangeRL picks which eye gets the upper figure and which the lower one. The "K27" command
 * toggles bChangeRL, and Stop, Init or a change of ID clears it. show renders into the activity's
 * work images and hands them to Show3D.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Locale;

class SpecBinoStrahl implements Spec_Base
{
	/**
	 * When true, the upper figure goes to the left image and the lower one to the right; when
	 * false, the placement is reversed.
	 */
	boolean bChangeRL = false;
    /**
     * ID of the most recent GetStereoImages call, used to spot a switch of test and reported by
     * GetSerialDesc.
     */
    int lastID = 0;
	MainActivity myActivity;

	SpecBinoStrahl(Context context)
	{
		myActivity = ((MainActivity) context);
	}

	@Override
	public void Init(Context context)
	{
		myActivity= ((MainActivity) context);
		bChangeRL = false;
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
		return ""+"Binocular Beam";
	}

	@Override
	public boolean InterpreteCommand(String cString)
	{
		// Any command starting with "K27" toggles the swap and is claimed as handled; all other
		// commands return false.
		if(cString.startsWith("K27")) {
			bChangeRL = !bChangeRL;
			return true;
		}
		return false;
	}

	@Override
	public boolean GetStereoImages(Image theImageLeft,Image theImageRight, int ID)
	{
		// A different ID starts unswapped, while repeated calls with the same ID keep the toggled
		// state.
		if(lastID!=ID) bChangeRL =false;
		lastID=ID;
		theImageLeft.Fill(-1);
		theImageRight.Fill(-1);
		int sep = myActivity.theSep;
		int nSize = myActivity.CalcD(700);
		// Integer scaling; for example nSize 30 gives dHalf 30*661/377 = 52 and lineW 30/15 = 2,
		// with lineW never below 2.
		int dHalf=nSize*661/377;
		int halfLeft = theImageLeft.GetWidth() / 2;
		int lineW = nSize/15; if(lineW<2)lineW=2;

		// Three positions lie left of centre and three right, leaving a 4*dHalf gap in the middle
		// for the fan; with halfLeft 540 and dHalf 52 they are 332, 384, 436, 644, 696, 748.
		int px3s[] = new int[6];

		px3s[0]= halfLeft-dHalf*4;
		px3s[1]= halfLeft-dHalf*3;
		px3s[2]= halfLeft-dHalf*2;
		px3s[3]= halfLeft+dHalf*2;
		px3s[4]= halfLeft+dHalf*3;
		px3s[5]= halfLeft+dHalf*4;

		int halflineheight =  theImageLeft.GetHeight() / 2;
		// py2 and py4 are the fan apexes 2*dHalf above and below centre, and len (5*dHalf) is both
		// the half-length of the horizontal line and the length of each ray.
		int py2 = halflineheight-dHalf*2;
		int py4 = halflineheight+dHalf*2;
		int len = dHalf*5;

		// 30 and 60 degrees in radians
		double a30 = 0.5235983333333333;
		double a60 = 1.0471966666666666;

		Bitmap bmp[]={
				myActivity.theOptotype.Sign("numbers", "8", dHalf),
				myActivity.theOptotype.Sign("numbers", "5", dHalf),
				myActivity.theOptotype.Sign("numbers", "6", dHalf),
				myActivity.theOptotype.Sign("numbers", "3", dHalf),
				myActivity.theOptotype.Sign("numbers", "0", dHalf),
				myActivity.theOptotype.Sign("numbers", "9", dHalf) };

		bmp[0].getWidth();

		// Both branches draw the same two figures and differ only in which image receives the
		// upper one.
		if(bChangeRL) {
			for (int i = 0; i < 6; i++) {
				theImageLeft.Insert(bmp[i], px3s[i], halflineheight-dHalf);
			}

			theImageLeft.Line(halfLeft-len,py2,halfLeft+len,py2,lineW,0xff000000);
			// Vertical stroke from dHalf/2 above centre up to len beyond the apex.
			theImageLeft.Line(halfLeft,halflineheight-dHalf+dHalf/2,halfLeft,py2-len,lineW,0xff000000);

			// Rays at 30 and 60 degrees left of vertical, with the negative angles mirroring them
			// to the right; with len 260 the 30-degree ray ends 130 px left and 225 px above the
			// apex.
			theImageLeft.Line(halfLeft,py2,halfLeft-(int)(len* Math.sin(a30)),py2-(int)(len* Math.cos(a30)),lineW,0xff000000);
			theImageLeft.Line(halfLeft,py2,halfLeft-(int)(len* Math.sin(a60)),py2-(int)(len* Math.cos(a60)),lineW,0xff000000);
			theImageLeft.Line(halfLeft,py2,halfLeft-(int)(len* Math.sin(-a30)),py2-(int)(len* Math.cos(-a30)),lineW,0xff000000);
			theImageLeft.Line(halfLeft,py2,halfLeft-(int)(len* Math.sin(-a60)),py2-(int)(len* Math.cos(-a60)),lineW,0xff000000);

			for (int i = 0; i < 6; i++) {
				theImageRight.Insert(bmp[i], px3s[i], halflineheight+dHalf);
			}

			theImageRight.Line(halfLeft-len,py4,halfLeft+len,py4,lineW,0xff000000);
			theImageRight.Line(halfLeft,halflineheight+dHalf-dHalf/2,halfLeft,py4+len,lineW,0xff000000);

			// For the lower figure the cosine term is added, so the rays open downward from py4.
			theImageRight.Line(halfLeft,py4,halfLeft-(int)(len* Math.sin(a30)),py4+(int)(len* Math.cos(a30)),lineW,0xff000000);
			theImageRight.Line(halfLeft,py4,halfLeft-(int)(len* Math.sin(a60)),py4+(int)(len* Math.cos(a60)),lineW,0xff000000);
			theImageRight.Line(halfLeft,py4,halfLeft-(int)(len* Math.sin(-a30)),py4+(int)(len* Math.cos(-a30)),lineW,0xff000000);
			theImageRight.Line(halfLeft,py4,halfLeft-(int)(len* Math.sin(-a60)),py4+(int)(len* Math.cos(-a60)),lineW,0xff000000);
		} else {
			for (int i = 0; i < 6; i++) {
				theImageRight.Insert(bmp[i], px3s[i], halflineheight-dHalf);
			}

			theImageRight.Line(halfLeft-len,py2,halfLeft+len,py2,lineW,0xff000000);
			theImageRight.Line(halfLeft,halflineheight-dHalf+dHalf/2,halfLeft,py2-len,lineW,0xff000000);

			theImageRight.Line(halfLeft,py2,halfLeft-(int)(len* Math.sin(a30)),py2-(int)(len* Math.cos(a30)),lineW,0xff000000);
			theImageRight.Line(halfLeft,py2,halfLeft-(int)(len* Math.sin(a60)),py2-(int)(len* Math.cos(a60)),lineW,0xff000000);
			theImageRight.Line(halfLeft,py2,halfLeft-(int)(len* Math.sin(-a30)),py2-(int)(len* Math.cos(-a30)),lineW,0xff000000);
			theImageRight.Line(halfLeft,py2,halfLeft-(int)(len* Math.sin(-a60)),py2-(int)(len* Math.cos(-a60)),lineW,0xff000000);

			for (int i = 0; i < 6; i++) {
				theImageLeft.Insert(bmp[i], px3s[i], halflineheight+dHalf);
			}

			theImageLeft.Line(halfLeft-len,py4,halfLeft+len,py4,lineW,0xff000000);
			theImageLeft.Line(halfLeft,halflineheight+dHalf-dHalf/2,halfLeft,py4+len,lineW,0xff000000);

			theImageLeft.Line(halfLeft,py4,halfLeft-(int)(len* Math.sin(a30)),py4+(int)(len* Math.cos(a30)),lineW,0xff000000);
			theImageLeft.Line(halfLeft,py4,halfLeft-(int)(len* Math.sin(a60)),py4+(int)(len* Math.cos(a60)),lineW,0xff000000);
			theImageLeft.Line(halfLeft,py4,halfLeft-(int)(len* Math.sin(-a30)),py4+(int)(len* Math.cos(-a30)),lineW,0xff000000);
			theImageLeft.Line(halfLeft,py4,halfLeft-(int)(len* Math.sin(-a60)),py4+(int)(len* Math.cos(-a60)),lineW,0xff000000);
		}
		return true;
	}

	@Override
	public boolean Stop(int ID)
	{
		bChangeRL = false;
		return true;
	}

	@Override
	public boolean show(int ID)
	{
		boolean bOK;
		bOK= GetStereoImages(myActivity.theWorkImageLeft, myActivity.theWorkImageRight, ID);
		if(!bOK) return false;
		// Show3D runs only after both work images have been filled by GetStereoImages.
		myActivity.theWorkImage.Show3D(myActivity.theWorkImageLeft, myActivity.theWorkImageRight);
		return true;
	}

	@Override
	public boolean touched(int x, int y)
	{
		return false;
	}

	@Override
	public String GetSerialDesc()
	{
		// ESC, 'S', '2' or '0' for the swap state, then "011000s", lastID padded to five digits,
		// the name and CRLF; lastID 0x1281 prints as 04737.
		return String.format(Locale.US,"%cS%c011000s%05d%s\r\n",0x1b, bChangeRL ? '2' :'0', lastID, GetName(lastID));
	}

	@Override
	public int[] GetIDs()
	{
		int[] a = new int[1];
		// Device class 3 gets no IDs; any other class gets the single ID 0x1281.
		if (myActivity.theDevClass==3) return new  int[]{};
		a[0] = 0x1281;
		return a;
	}
}
