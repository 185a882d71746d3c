/*
 * Draws a stereo test pattern of a white disc with black tick marks on one image and tapered
 * pointers on the other, for three IDs: 11037 uses the vertical axis, 11137 the horizontal axis
 * and 11237 both. show resets the screen helper, fills the activity's two work images through
 * GetStereoImages and passes them on for display. InterpreteCommand swaps which image gets ticks
 * and which gets pointers, then calls Stop to repaint the second screen. Stop and GetSerialDesc
 * reuse lastID, bChangeRL and the geometry left by the last CalcSizes, so they assume a pattern
 * has been drawn before.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Color;

import java.util.Locale;

class SpecZeiger implements Spec_Base{
	MainActivity myActivity;
	boolean bCalcForShow;
	boolean disp2IsCleared;
	/**
	 * ID of the last pattern drawn; InterpreteCommand and GetSerialDesc use it, and it is 0 until
	 * the first draw.
	 */
	int lastID;
	boolean bChangeRL;														// Stereo: Links/Rechts vertauschen
	
	int aussenradius;
	int mittelkreisradius;
	int mittelkreisstaerke;
	int zeigerlaenge;
	int zeigerRandAbstand;
	double zeigerBreiteI; // innen
	double zeigerBreiteA; // außen
	int aussenstrichhoehe5;

	/**
	 * Seven tick marks share a fixed inner end at aussenradius-5*aussenstrichhoehe5; radius holds
	 * each outer end and winkel its angle in degrees from the vertical axis.
	 */
	int radius[]=new int[7];
	int winkel[]=new int[7];

	int mx,my;
	
	SpecZeiger(Context c) {
		myActivity = (MainActivity) c;
	}
	
	public void Init(Context c) {
		bChangeRL = false;
		disp2IsCleared = false;
		if (null != c)
			{myActivity = (MainActivity) c;}
	}
	
	public int[] GetIDs()
	{
		// An empty list makes GetStereoImages reject every ID on this device type.
		if(myActivity.theDevType==MainActivity.DEV_BINOPHOR) return new int[]{};
		return new int[]{11037,11137,11237};
	}

	/**
	 * With f=1 the disc radius is 105 and the tick step is 5, so ticks reach radii 90, 95, 100 and
	 * 105 and all start at 80.
	 */
	void CalcSizes(int w, int h) {
		double f= myActivity.CalcFaktor55();

		aussenradius         =(int)(105.*f);
		mittelkreisradius    =(int)(14.*f);
		mittelkreisstaerke   =(int)(8.*f);
		zeigerlaenge         =(int)(70.*f);
		zeigerRandAbstand    =(int)(27.*f);
		zeigerBreiteA	     = 4.*f;
		zeigerBreiteI	     = 8.*f;
		aussenstrichhoehe5   =(int)(5.*f);
		
		// Ticks at ±15 degrees are shortest and the 0 degree tick is longest; in between, ±5
		// reaches further out than ±10.
		radius[0]=aussenradius-aussenstrichhoehe5*3; winkel[0]= 15;
		radius[1]=aussenradius-aussenstrichhoehe5*3; winkel[1]=-15;
		radius[2]=aussenradius-aussenstrichhoehe5*2; winkel[2]=  5;
		radius[3]=aussenradius-aussenstrichhoehe5*2; winkel[3]= -5;
		radius[4]=aussenradius-aussenstrichhoehe5*1; winkel[4]= 10;
		radius[5]=aussenradius-aussenstrichhoehe5*1; winkel[5]=-10;
		radius[6]=aussenradius                     ; winkel[6]=  0;
		
		mx=w/2;
		my=h/2;
	}

	public boolean GetStereoImages(Image L, Image R, int specid)
	{
		int ids[]=GetIDs();
		int i=0;
		while(i<ids.length&&ids[i]!=specid) i++;
		// Any ID not in GetIDs, including every ID on a binophor device, returns false.
		if(i==ids.length) return false;																			// ID nicht mehr erkannt?
																												// erneutes choose erzwingen
		if(specid!=lastID) bChangeRL=false;
		lastID=specid;

		CalcSizes(L.GetWidth(), L.GetHeight());

		if(myActivity.theSep==0) myActivity.screenHelper.setBackgroundUnichrome(myActivity.mkhGrey);
		else							  myActivity.screenHelper.setBackgroundMKH(Color.BLACK);
		L.fillTransparent();
		R.fillTransparent();
		L.Circle(mx,my,0,aussenradius, Color.WHITE);														// großer Kreis
		R.Circle(mx,my,0,aussenradius, Color.WHITE);

		// zA receives the tick marks and zB the pointers; bChangeRL puts them on the opposite
		// eyes.
		Image zA= bChangeRL?R:L;
		Image zB= bChangeRL?L:R;
		
		for(i=0;i<7;i++)
		{
			int w=(int)zeigerBreiteA;
			// degrees to radians with pi approximated as 3.14159
			int x1= (int) (Math.sin((double)winkel[i]*(3.14159/180.))*radius[i]);
			int y1= (int) (Math.cos((double)winkel[i]*(3.14159/180.))*radius[i]);
			int x2= (int) (Math.sin((double)winkel[i]*(3.14159/180.))*(aussenradius-aussenstrichhoehe5*5));
			int y2= (int) (Math.cos((double)winkel[i]*(3.14159/180.))*(aussenradius-aussenstrichhoehe5*5));

			if(specid==11237||specid==11037)
			{
				zA.Line(mx-x2, my-y2, mx-x1, my-y1, w, Color.BLACK);
				zA.Line(mx+x2, my+y2, mx+x1, my+y1, w, Color.BLACK);
			}
			if(specid==11237||specid==11137)
			{
				// Swapping x and y reflects each tick across the diagonal, turning the
				// vertical-axis ticks into horizontal-axis ones.
				zA.Line(mx-y2, my-x2, mx-y1, my-x1, w, Color.BLACK);
				zA.Line(mx+y2, my+x2, mx+y1, my+x1, w, Color.BLACK);
			}
		}
		
		if(specid==11037||specid==11237)
		{
			// Each pointer runs from the rim of the centre circle to zeigerRandAbstand short of
			// the disc edge and tapers from zeigerBreiteI at the centre to zeigerBreiteA at the
			// tip.
			zB.zeiger(mx, my+mittelkreisradius, mx, my+aussenradius-zeigerRandAbstand, (int) zeigerBreiteI,(int) zeigerBreiteA, Color.BLACK);			// Orientier-Zeigerauge
		}

		if(specid==11037||specid==11237) zB.zeiger(mx, my-mittelkreisradius, mx, my-aussenradius+zeigerRandAbstand, (int) zeigerBreiteI,(int) zeigerBreiteA, Color.BLACK);			// Orientier-Zeigerohr
		if(specid==11137||specid==11237) zB.zeiger(mx+mittelkreisradius, my, mx+aussenradius-zeigerRandAbstand, my, (int) zeigerBreiteI,(int) zeigerBreiteA, Color.BLACK);			// Schiel-Zeigerauge
		if(specid==11137||specid==11237) zB.zeiger(mx-mittelkreisradius, my, mx-aussenradius+zeigerRandAbstand, my, (int) zeigerBreiteI,(int) zeigerBreiteA, Color.BLACK);  		// Schiel-Zeigerohr
		
		// Drawn after the pointers, so with f=1 the ring from radius 6 to 14 covers their bases on
		// both images.
		L.Circle(mx, my,mittelkreisradius-mittelkreisstaerke, mittelkreisradius, Color.BLACK);
		R.Circle(mx, my,mittelkreisradius-mittelkreisstaerke, mittelkreisradius, Color.BLACK);
		L.map2Screen2(false);
		R.map2Screen2(false);
		
		return true;
	}
	
	public boolean GetImage(Image p, int specid) { return false; }										// (falls vorhanden;"false" !BEI STEREO!)
	
	public boolean show(int specid)
	{
		boolean bRet;

		bRet=true;

		bCalcForShow =true;
		myActivity.screenHelper.setDefaults();
		myActivity.screenHelper.setBackgroundMKH(Color.WHITE);
		bRet= GetStereoImages(myActivity.theWorkImageLeft, myActivity.theWorkImageRight, specid);										// Testbilder berechnen
		if(bRet)
		{
			myActivity.screenHelper.setTestzeichen(myActivity.theWorkImageLeft, myActivity.theWorkImageRight);
			// Any nonzero result from the screen helper counts as failure.
			if(0!= myActivity.screenHelper.show()) bRet=false;
		}
		bCalcForShow =false;
		if (myActivity.screen2 != null)
			{myActivity.screen2.showChanges(true);}
		return bRet;
	}

	public boolean Start(Image p,int specid) {return false;}												// starten
	public boolean CanStart(int specid) {return false;}
	public boolean touched(int x,int y) {return false;}													// antwortet auf Touch?
	public String GetName(int specid)
	{
		if(specid==11137)  return "Pointer -";
		if(specid==11237)  return "Pointer +";
		if(specid==11037) return "Pointer |";
		return "";
	}
	
	/**
	 * The toggled value is kept in bNewRL across the Stop call and put back afterwards.
	 */
	public boolean InterpreteCommand(String s) {
		if (s.startsWith("K27")) {
			bChangeRL= ! bChangeRL;
			boolean bNewRL = bChangeRL;
			Stop(lastID);                           // change Test-zeichen-paar
			bChangeRL = bNewRL;                     // Stop resets the swap flag
			return true;
		}
		return false;
	}
	
	/**
	 * Always returns false. For one of this class's IDs with theSep 6 or 5, it paints a white disc
	 * over the right or left work image using the centre and radius from the last CalcSizes; for
	 * any other ID, screen2 is erased completely.
	 */
	public boolean Stop(int specid)
	{
		bChangeRL=false;
		if (null != myActivity.screen2) 
		{
			int ids[] = GetIDs();
			boolean bID = false;
			for (int i = 0; i < ids.length; i++)                    // specid can be valid !
				{if (specid == ids[i]) {bID = true;}}

			if (bID)                                                // eigene ID ?
			{                                                       // remove new test_signs
				if (6 == myActivity.theSep)
				{
				    myActivity.theWorkImageRight.map2Screen2(true);
				    myActivity.screen2.showChanges(false);
				    myActivity.theWorkImageRight.Circle(mx, my, 0, aussenradius, Color.WHITE);
				    myActivity.theWorkImageRight.map2Screen2(false);
				    disp2IsCleared = true;
				} else
				if (5 == myActivity.theSep)
				{
				    myActivity.theWorkImageLeft.map2Screen2(true);
				    myActivity.screen2.showChanges(false);
				    myActivity.theWorkImageLeft.Circle(mx, my, 0, aussenradius, Color.WHITE);
				    myActivity.theWorkImageLeft.map2Screen2(false);
				    disp2IsCleared = true;
				}

		    } else
				{ // remove all test_signs from screen 2
					myActivity.screen2.erase();
					disp2IsCleared = false;
			}
		}
		return false;
	}															// stoppen
	
	public String GetSerialDesc()  {
		// ESC, 'S', '2' if swapped or else '0', a fixed field, the ID padded to five digits and
		// the name; for example, lastID 11037 unswapped gives ESC "S0011000s11037Pointer |"
		// followed by CRLF.
		return String.format(Locale.US, "%cS%c011000s%05d%s\r\n",27,bChangeRL?'2':'0',lastID,GetName(lastID));
	}
}
