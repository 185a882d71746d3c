/*
 * Draws a five-row stereo acuity chart into a left-eye and a right-eye image and steers it from
 * control commands. The top rings and the first sign row go only into the right image, the middle
 * sign row into both, and the third sign row and bottom rings only into the left image. Init
 * builds the acuity table and size bounds and picks the sign group. GetStereoImages seeds or keeps
 * the per-row acuity indices, then lays out and draws the rows, and show sets the background and
 * hands both images to the screen helper. InterpreteCommand changes row sizes, the active row, the
 * group and the sign order, and sets bMustRedraw; GetSerialDesc reports the state as text.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.format.Time;

import java.util.Locale;
import java.util.Random;

/**
 * Per-row state lives in shownVisusIndex (acuity index per drawn row) and randomI (sign indices
 * per sign row); both persist between draws and change only through Init, changeGroup, Randomize,
 * the reseed in GetStereoImages and the K commands.
 */
class SpecZFZA implements Spec_Base
{

    /**
     * Names of the active group's signs with any leading "g" removed; every randomI entry indexes
     * this array, so entries must stay below its length.
     */
    private String[] signNames;
    /**
     * Rows 0 and 4 are the ring rows and rows 1 to 3 the sign rows; rows 0 and 4 are recomputed on
     * every draw from rows 1 and 3.
     */
    private int[] shownVisusIndex;
    private int activeGroup;
    private String activeGroupName;
    /**
     * Selected sign row 0..2, moved by the non-direct K commands and reported one-based in the IR
     * description and the serial text.
     */
    private int activeLine;
    /**
     * Time of the last draw; with bWasStopped it lets GetStereoImages reseed the row sizes after a
     * stop followed by more than five minutes without drawing.
     */
    Time lastCalltime;
    boolean bWasStopped=false;
    /**
     * Bounds that the K commands keep shownVisusIndex rows 1 to 3 within; set in Init.
     */
    private int minIndex, maxIndex;
    boolean bChangeRL; // Build negative Stereodiagram
    /**
     * Copy of the scheme's acuity table in milli-units, compared with scheme values and passed to
     * CalcD for pixel sizes.
     */
    private int[] millivisi;
    private int millivisinum;
    /**
     * Computed in GetStereoImages and passed to setTestfeld in show.
     */
    private int testfeldWidth, testfeldHeight;
    /**
     * License-filtered test IDs this spec answers to; the S command scans them.
     */
    int[] myID;
    /**
     * While false, GetStereoImages leaves both images untouched and returns true.
     */
    boolean bMustRedraw = true;
    private MainActivity myActivity;
    /**
     * Scheme acuity at the last reseed; zero forces a reseed on the next draw unless the scheme
     * also reports zero.
     */
    private int lastStandardVisus;
    int backgroundID;
    /**
     * Test ID of the last draw; zero after Stop, so the next show resets the background and the
     * next draw re-runs Init.
     */
    int lastID;
    private int[][] randomI = new int[3][5]; // 3 lines, 5 signs each
    SpecZFZA(Context context) 
    {
    	// The context must be a MainActivity, because GetIDs below reads its device class and
    	// licenses.
    	myActivity = (MainActivity) context;
    	lastStandardVisus = 0;
    	if (lastCalltime == null) lastCalltime = new Time(); // must exist for first run
    	lastCalltime.setToNow();
    	GetIDs();
	}

    public void reset()
    {
    	// Clearing it makes the next draw reseed the three row sizes from the scheme.
    	lastStandardVisus = 0;
    }
    
    private void changeGroup(int group) // group 0..5 chosen by menu, Child .. own Child
    {
		// Groups 0 and 5 share the optotype name "child".
		final String[] SignNames = {"child", "snellen", "landolt", "numbers", "letters", "child"};
		activeGroup = group;
		activeGroupName = SignNames[group];
		Scheme.cGroupDef sg[] = myActivity.theScheme.GetGroups();
		int maxZaI = sg[activeGroup].numSigns;
		signNames = new String[maxZaI];
		// A name "gX" becomes "X"; GetSerialDesc prefixes "g" again for groups 0 and 5.
		for (int a=0;a<maxZaI;a++)
			if (sg[activeGroup].sign[a].name.startsWith("g")) 
				signNames[a] = sg[activeGroup].sign[a].name.substring(1);
			else 
				signNames[a] = sg[activeGroup].sign[a].name;
		// The sign order is reset for each group, since indices from the old group may exceed the
		// new group's size.
		controlledStart();
		// Saved under "ZFZA.start" so Init restores this group, with 4 as the default.
		SharedPreferences.Editor editor = myActivity.Pref.edit();
        editor.putInt("ZFZA.start", activeGroup); 
        editor.apply();
    }

	private void controlledStart() // fixed sign order, randomized if random mode is 2
	{
		// Fixed orders of 0..4 per row; the modulo keeps indices inside groups of fewer than five
		// signs, for example with four signs row 0 becomes 0,1,2,3,0.
		randomI[0][0] = 0 % signNames.length;
		randomI[0][1] = 1 % signNames.length;
		randomI[0][2] = 2 % signNames.length;
		randomI[0][3] = 3 % signNames.length;
		randomI[0][4] = 4 % signNames.length;
		randomI[1][0] = 4 % signNames.length;
		randomI[1][1] = 3 % signNames.length;
		randomI[1][2] = 0 % signNames.length;
		randomI[1][3] = 1 % signNames.length;
		randomI[1][4] = 2 % signNames.length;
		randomI[2][0] = 3 % signNames.length;
		randomI[2][1] = 0 % signNames.length;
		randomI[2][2] = 2 % signNames.length;
		randomI[2][3] = 1 % signNames.length;
		randomI[2][4] = 4 % signNames.length;
		// Random mode 2 replaces all three fixed rows with random orders at once.
		if (myActivity.theRandomMode == 2) Randomize(-1);
	}

	@Override
	public void Init(Context context)
    {
		bChangeRL = false; // Normal Stereodiagram
		if (context != null) myActivity = (MainActivity) context;
		// Without a scheme nothing is set up and the earlier tables stay in place.
		if (myActivity.theScheme == null) return;
		millivisinum = myActivity.theScheme.getVisusByArrow().length;
		millivisi = new int[millivisinum];
		for(int i=0;i<millivisinum;i++) millivisi[i] = myActivity.theScheme.getVisusByArrow()[i];
		// Allocated once, so row sizes survive a re-init on a test change; GetStereoImages reseeds
		// them when its acuity check fires.
		if (shownVisusIndex == null) shownVisusIndex = new int[5];
        // skip sign sizes that don't fit on the screen
		minIndex = 0;
		while (minIndex < millivisinum && myActivity.CalcD(millivisi[minIndex])*8 > myActivity.theWorkImage.GetHeight()) minIndex++;
		// The loop stops at the first size whose eightfold height fits, then one more step is
		// added: if entries 0 and 1 are too tall, minIndex becomes 3; if every size fits, it is 1.
		minIndex++; // one step above the largest fitting size
		maxIndex = millivisinum - 1;
		// Goes through changeGroup, so the sign order is reset as well.
		changeGroup(myActivity.Pref.getInt("ZFZA.start", 4));
		activeLine = 1;
	}


	@Override
	public int[] GetIDs()
	{
		int i;
		// Device class 3 yields no IDs; 24832 is offered only when user background 0 is available.
		if (myActivity.theDevClass == 3) myID = new int[0]; else
		if (myActivity.isUserBGAvailable(0) > 0) myID = new int[]
			{3437, 35832,24832,25832,26832,27832,28832,29832,30832,31832,32832,33832,34832};
		else                              	myID = new int[]
			{3437, 35832,25832,26832,27832,28832,29832,30832,31832,32832,33832,34832};
    	// Two passes, one counting and one copying; entry 0 is kept regardless of license, so if
    	// only 25832 is licensed the result is {3437, 25832}.
    	int count=0; for (i=0;i<myID.length;i++) if (myActivity.theLicenses.IsTestLicensed(myID[i]) != 0 || i==0) count++;
		int[] auswahl = new int[count];
		count=0; for (i=0;i<myID.length;i++) if (myActivity.theLicenses.IsTestLicensed(myID[i]) != 0 || i==0) auswahl[count++] = myID[i];
		myID = auswahl;
    	return auswahl;
	}

	/**
	 * Puts random sign indices into randomI, either in one row or in all three.
	 */
	void Randomize(int line) // line = -1 for all
	{
		Scheme.cGroupDef sg[] = myActivity.theScheme.GetGroups();
		int maxZaI = sg[activeGroup].numSigns;
		// -1 covers rows 0..2; any other value covers only that row.
		int yloop = line == -1 ? 0 : line;
        int ymax  = line == -1 ? 2 : line;
		for (int y = yloop; y<= ymax; y++)
		{
			int leer = 0;
			int[] r = new int[5];
			for (int x = 0; x < 5; x++) 
			{
				leer = 1;
				// Redraws r[x] until it differs from every earlier pick in the row.
				while (leer != 0)
				{
					leer = 0;
					r[x] = new Random().nextInt(maxZaI);
				  	for (int a=0;a<x;a++) if (r[a]==r[x]) leer = 1;
					// With fewer than five signs, positions from maxZaI on accept any draw so the
					// loop ends; with four signs the fifth position may repeat one.
					if (x >= maxZaI) leer = 0; // max. zeichen erreicht, Wiederholungen sind o. k.
				}
			}
			for (int x = 0; x < 5; x++) randomI[y][x] = r[x];
		}
		return;
	}
	
	@Override
	public boolean GetStereoImages(Image linkesAuge, Image rechtesAuge, int ID)
	{
		if (!bMustRedraw) return true;
		// A new test ID re-runs Init, which also restores the saved group, resets the sign order
		// and selects the middle row.
		if (ID != lastID) Init(myActivity); // different test ID
		lastID = ID;
		Time now = new Time(); // check time, auto-controlled needs reset if inactive > 5 minutes
		now.setToNow();
		// check Visus standard state
		if (lastStandardVisus != myActivity.theScheme.GetVisus() || (bWasStopped && now.toMillis(true) - lastCalltime.toMillis(true) > 5 * 60 * 1000))
		{
			// A reseed puts rows 1 and 3 one step below the first sign acuity of the scheme's
			// shown screen and row 2 one step above them.
			lastStandardVisus = myActivity.theScheme.GetVisus();
			int v = 0;
			if (myActivity.theScheme.GetScreenShown() != null)
				if (myActivity.theScheme.GetScreenShown().signDef != null)
					v = myActivity.theScheme.GetScreenShown().signDef[0][0].milliVisus; 		// 200==0.2 ... 2000==2.0
            if (v==0) v = 600; // default starting visus
			// With table entries 500 and 630 and v = 600, the loop stops at 630, stepping back
			// gives 500 for rows 1 and 3 and row 2 gets 630.
			int stufe = 0;
			while (stufe < millivisinum && millivisi[stufe] < v) stufe++;
			stufe--; // last step below the scheme value
			if (stufe<minIndex) stufe = minIndex; // not larger than the largest fitting size
			shownVisusIndex[1] = stufe;
			shownVisusIndex[2] = stufe+1;
			shownVisusIndex[3] = stufe;
			activeLine = 1;
		}
		// Updated on every drawn frame, so the five-minute window counts from the last draw.
		lastCalltime.set(now);
		bWasStopped = false;
		int i;
		int[] w = new int[5], y = new int[5];
		bChangeRL = false;
		linkesAuge.fillTransparent();
		rechtesAuge.fillTransparent();
		// Ring rows sit two table steps before rows 1 and 3, never before index 0.
		shownVisusIndex[0] = shownVisusIndex[1]-2;
		if (shownVisusIndex[0] < 0) shownVisusIndex[0] = 0;
		shownVisusIndex[4] = shownVisusIndex[3]-2;
		if (shownVisusIndex[4] < 0) shownVisusIndex[4] = 0;
		// Width-to-height ratio of the group's first sign, applied to every row.
		float schriftverhaeltnisB = (float)myActivity.theOptotype.GetRatio(activeGroupName, signNames[0]);
		// get display format
		for(i=1;i<4;i++)
		{
			if (shownVisusIndex[i] >= millivisi.length) shownVisusIndex[i] = millivisi.length-1;
			// w is the sign pitch, three sign heights divided by the ratio; w[0] and w[4] stay 0.
			w[i] = (int) (3 * (myActivity.CalcD(millivisi[shownVisusIndex[i]]))/schriftverhaeltnisB);
		}
		int[] h = new int[5];
		// Ring rows use half their size as the ring radius.
		h[0] = myActivity.CalcD(millivisi[shownVisusIndex[0]])/2;
		for(i=1;i<4;i++) 
			h[i] = myActivity.CalcD(millivisi[shownVisusIndex[i]]);
		h[4] = myActivity.CalcD(millivisi[shownVisusIndex[4]])/2;
		y[2] = linkesAuge.GetHeight()/2;

		// Sign rows are spaced from the middle by 7/8 of the two neighbouring heights; ring rows
		// sit 3/4 of the sign height plus full ring size further out.
		y[1] = y[2]-(h[2]+h[1])*7/8;
		y[0] = y[1]-(h[1] + myActivity.CalcD(millivisi[shownVisusIndex[0]]))*3/4;
		y[3] = y[2]+(h[2]+h[3])*7/8;
		y[4] = y[3]+(h[3] + myActivity.CalcD(millivisi[shownVisusIndex[4]]))*3/4;
		int max = 0;
		// A row spans six pitches; with max 1200 in a 1000-wide image, maxPos is 750 and every
		// pitch is scaled by 0.625.
		for (i=1;i<4;i++) if (w[i]*6>max) max = w[i]*6;
		int maxPos = linkesAuge.GetWidth()*3/4;
		if (max > maxPos) 
		{
			float proz = (float) maxPos/max;
			for (i=0;i<5;i++) w[i] = (int)(proz*w[i]); 
			 max = maxPos;
		}
		// move the outer lines towards the middle if the rings don't fit
		int hh = linkesAuge.GetHeight();
		// Half-height available to the chart, reduced to 90 % for background tests.
		int mitte = (lastID != 3437 ? hh*9/10 : hh)/2; // background tests use 90% of the height
		float proz = 1.f;
		// With hh 1000, mitte 500, h[0] 50 and y[0] -20, the distance 520 exceeds 450, so proz is
		// about 0.87 and the upper rows move toward the middle by that factor.
		if (hh/2-y[0] > mitte-h[0]) proz = (float)(mitte-h[0])/(hh/2-y[0]);
		float prozUnten = 1.f;
		if (y[4]-hh/2 > mitte-h[4]) prozUnten = (float)(mitte-h[4])/(y[4]-hh/2);
		// The smaller factor is used for both halves so the chart stays symmetric about the
		// unmoved middle row.
		if (!(proz < prozUnten)) proz = prozUnten;
		if (proz < 1.0)
		{
			y[0] = linkesAuge.GetHeight()/2-(int)((linkesAuge.GetHeight()/2-y[0])*proz);
			y[1] = linkesAuge.GetHeight()/2-(int)((linkesAuge.GetHeight()/2-y[1])*proz);
			y[3] = linkesAuge.GetHeight()/2+(int)((y[3]-linkesAuge.GetHeight()/2)*proz);
			y[4] = linkesAuge.GetHeight()/2+(int)((y[4]-linkesAuge.GetHeight()/2)*proz);
		}
		// In separation modes 1 and 2 the right-only rows 0 and 1 and the left-only rows 3 and 4
		// are put on pixel rows of opposite parity, swapped between the two modes.
		if (myActivity.theSep == 2)
		{
			if (y[0]%2 != 0) y[0]++; // set to even line
			if (y[1]%2 != 0) y[1]++; // set to even line
			if (y[3]%2 == 0) y[3]--; // set to odd line
			if (y[4]%2 == 0) y[4]--; // set to odd line
		}
		else if (myActivity.theSep == 1)
		{
			if (y[0]%2 == 0) y[0]++; // set to odd line
			if (y[1]%2 == 0) y[1]++; // set to odd line
			if (y[3]%2 != 0) y[3]--; // set to even line
			if (y[4]%2 != 0) y[4]--; // set to even line
		}
		int ymax = linkesAuge.GetHeight();
		int xmax = linkesAuge.GetWidth();
		int sstd = (int) (myActivity.CalcD(500) + 0.5); // standard = 5 millimeters
		// The horizontal field spans the widest row plus three standard units on each side,
		// clamped to the image.
		int vor = (linkesAuge.GetWidth()/2 - max / 2 - 3*sstd); 					if (vor <0) vor =0; 				// links
		int nach = (linkesAuge.GetWidth()/2 + max / 2 + 3*sstd); 					if (nach >linkesAuge.GetWidth()) 	nach= linkesAuge.GetWidth();
		int oben = y[0] - h[0] - sstd;
		int unten= y[4] + h[4] + sstd;
		// keep the larger half around the middle line
		if (unten-y[2] > y[2]-oben) oben = y[2];
		else unten = y[2];
		// test area must be equal top-bottom
		int hoehe = (unten-oben)*2;
		// Doubling the larger half gives a field symmetric about the image centre, with a margin
		// of one standard unit each side, clamped to the image.
		oben = linkesAuge.GetHeight()/2 - hoehe/2 - sstd;
		if (oben < 0) oben = 0;
		unten = linkesAuge.GetHeight()/2 + hoehe/2 + sstd;
		if (unten>linkesAuge.GetHeight()) unten =linkesAuge.GetHeight();
		testfeldWidth  = nach-vor;
		testfeldHeight = unten-oben;
		// bChangeRL was cleared above, so the else branches draw: a thick ring with inner radius
		// 3/5 of the outer, then one a third that size, into the right image only.
		int r = myActivity.CalcD(millivisi[shownVisusIndex[0]])/2;
		if (bChangeRL)	linkesAuge.Circle(rechtesAuge.GetWidth()/2, y[0], r-(2*r/5), r, Color.BLACK);
		else			rechtesAuge.Circle(rechtesAuge.GetWidth()/2, y[0], r-(2*r/5), r, Color.BLACK);
		r = r/3;
		if (bChangeRL)	linkesAuge.Circle(rechtesAuge.GetWidth()/2, y[0], r-(2*r/5), r, Color.BLACK);
		else			rechtesAuge.Circle(rechtesAuge.GetWidth()/2, y[0], r-(2*r/5), r, Color.BLACK);
		for (i=0;i<5;i++) if (!bChangeRL)
		{
			// Five signs centred on the image middle, at offsets of -2 to +2 pitches.
			int X = rechtesAuge.GetWidth()/2-(2-i)*w[1];
			// Group 1 draws an E turned by the name's second character, group 2 a Landolt ring
			// with the number after the first character, other groups a bitmap.
			if (activeGroup==1)
				rechtesAuge.DrawE(X, y[1], signNames[randomI[0][i]].charAt(1), h[1]);
			else if (activeGroup==2)
				rechtesAuge.DrawLandolt(X, y[1], Integer.valueOf(signNames[randomI[0][i]].substring(1)), h[1]);
			else
				rechtesAuge.Insert(myActivity.theOptotype.SignAlpha(activeGroupName, signNames[randomI[0][i]], h[1]), X, y[1]);					// Zeichen
		}
		// The middle row goes into both images.
		for(i=0;i<5;i++)
		{
			int X = rechtesAuge.GetWidth()/2-(2-i)*w[2];
			if (activeGroup==1)
			{
				rechtesAuge.DrawE(X, y[2], signNames[randomI[1][i]].charAt(1), h[2]);
				linkesAuge.DrawE( X, y[2], signNames[randomI[1][i]].charAt(1), h[2]);

			}
			else if (activeGroup==2)
			{
				rechtesAuge.DrawLandolt(X, y[2], Integer.valueOf(signNames[randomI[1][i]].substring(1)), h[2]);
				linkesAuge.DrawLandolt( X, y[2], Integer.valueOf(signNames[randomI[1][i]].substring(1)), h[2]);
			}
			else
			{
				rechtesAuge.Insert(myActivity.theOptotype.SignAlpha(activeGroupName, signNames[randomI[1][i]], h[2]), X, y[2]);					// Zeichen
				linkesAuge.Insert(myActivity.theOptotype.SignAlpha( activeGroupName, signNames[randomI[1][i]], h[2]), X, y[2]);					// Zeichen
			}
		}
		// Row 3 goes into the left image only.
		for(i=0;i<5;i++)
		{
			int X = linkesAuge.GetWidth()/2-(2-i)*w[3];
			if (!bChangeRL)
			{
				if (activeGroup==1)
					linkesAuge.DrawE( X, y[3], signNames[randomI[2][i]].charAt(1), h[3]);
				else if (activeGroup==2)
					linkesAuge.DrawLandolt( X, y[3], Integer.valueOf(signNames[randomI[2][i]].substring(1)), h[3]);
				else
					linkesAuge.Insert(myActivity.theOptotype.SignAlpha( activeGroupName, signNames[randomI[2][i]], h[3]), X, y[3]);
			}
		}
		// Bottom rings mirror the top ones but go into the left image.
		r = myActivity.CalcD(millivisi[shownVisusIndex[4]])/2;
		if (bChangeRL)	rechtesAuge.Circle(rechtesAuge.GetWidth()/2, y[4], r-(2*r/5), r, Color.BLACK);
		else			linkesAuge.Circle(linkesAuge.GetWidth()/2, y[4], r-(2*r/5), r, Color.BLACK);
		r = r/3;
		if (bChangeRL)	rechtesAuge.Circle(rechtesAuge.GetWidth()/2, y[4], r-(2*r/5), r, Color.BLACK);
		else			linkesAuge.Circle(linkesAuge.GetWidth()/2, y[4], r-(2*r/5), r, Color.BLACK);
		// At zero parallax both images get black horizontal bars every three standard units, left
		// and right of the chart, leaving a central column of width max free.
		if (myActivity.screenHelper.getParallaxe() == 0) // if Testbild (g == 0)
		{
			ymax = linkesAuge.GetHeight(); xmax = linkesAuge.GetWidth(); // sizes of image buffers
			sstd = (int) (myActivity.CalcD(500) + 0.5); // standard = 5 millimeters
            rechtesAuge.Line(0, ymax / 2, rechtesAuge.GetWidth()/2 - max / 2, ymax / 2, sstd, Color.BLACK); // Rechtes Auge schwarz links
            rechtesAuge.Line(rechtesAuge.GetWidth()/2 + max / 2, ymax / 2, xmax, ymax / 2, sstd, Color.BLACK); // Rechtes Auge schwarz rechts
            linkesAuge.Line(0, ymax / 2, linkesAuge.GetWidth()/2 - max / 2, ymax / 2, sstd, Color.BLACK); // Linkes Auge schwarz links
            linkesAuge.Line(linkesAuge.GetWidth()/2 + max / 2, ymax / 2, xmax, ymax / 2, sstd, Color.BLACK); // Linkes Auge schwarz rechts
            for (i = 3*sstd; ymax / 2 + i < ymax; i += 3*sstd) {
                rechtesAuge.Line(0, ymax / 2 + i, rechtesAuge.GetWidth()/2 - max / 2, ymax / 2 + i, sstd, Color.BLACK); // Rechtes Auge schwarz links
                rechtesAuge.Line(rechtesAuge.GetWidth()/2 + max / 2, ymax / 2 + i, xmax, ymax / 2 + i, sstd, Color.BLACK); // Rechtes Auge schwarz rechts
                rechtesAuge.Line(0, ymax / 2 - i, rechtesAuge.GetWidth()/2 - max / 2, ymax / 2 - i, sstd, Color.BLACK); // Rechtes Auge schwarz links
                rechtesAuge.Line(rechtesAuge.GetWidth()/2 + max / 2, ymax / 2 - i, xmax, ymax / 2 - i, sstd, Color.BLACK); // Rechtes Auge schwarz rechts
                linkesAuge.Line(0, ymax / 2 + i, linkesAuge.GetWidth()/2 - max / 2, ymax / 2 + i, sstd, Color.BLACK); // Linkes Auge schwarz links
                linkesAuge.Line(linkesAuge.GetWidth()/2 + max / 2, ymax / 2 + i, xmax, ymax / 2 + i, sstd, Color.BLACK); // Linkes Auge schwarz rechts
                linkesAuge.Line(0, ymax / 2 - i, linkesAuge.GetWidth()/2 - max / 2, ymax / 2 - i, sstd, Color.BLACK); // Linkes Auge schwarz links
                linkesAuge.Line(linkesAuge.GetWidth()/2 + max / 2, ymax / 2 - i, xmax, ymax / 2 - i, sstd, Color.BLACK); // Linkes Auge schwarz rechts
            }
		}
		return true;
    }

    @Override
	public boolean show(int ID)
	{
	// Background setup happens only on a test change; lastID still holds the previous ID because
	// GetStereoImages updates it afterwards.
	if (ID != lastID) // other test
	{
		String background = Spec_Factory.getBaseFilename(ID, 0);
		if (background == null || background.isEmpty()) // plain background
		{
			// A plain background is black with mirror separation and white otherwise.
			myActivity.screenHelper.setBackgroundUnichrome(myActivity.theSep == MainActivity.SEP_MIRRORS ? Color.BLACK : Color.WHITE); 
			myActivity.screenHelper.setParallaxe(0);
			myActivity.screenHelper.set4O(false);
		}
		else
		{
				myActivity.screenHelper.set4O(false);
				myActivity.screenHelper.setParallaxe(myActivity.theSpecs.getParallaxeFromTestID(ID));
				myActivity.screenHelper.setBackgroundBasefile(background);
		}
	}
	if (!GetStereoImages(myActivity.theWorkImageLeft, myActivity.theWorkImageRight, ID)) return false;
	myActivity.screenHelper.setContrast(100000);
	// With mirrors on a plain background the field covers the whole work image.
	if (myActivity.screenHelper.getParallaxe() == 0 && myActivity.theSep == MainActivity.SEP_MIRRORS) { testfeldWidth = myActivity.theWorkImage.GetWidth(); testfeldHeight = myActivity.theWorkImage.GetHeight(); }
	// Test 3437 uses the standard field; background tests take the field type from the background
	// header.
	myActivity.screenHelper.setTestfeld(ID==3437 ? ScreenHelper.TF_STANDARD : myActivity.screenHelper.getBackgroundHeaderinfo().testfeld, 0, 0, testfeldWidth, testfeldHeight);
	myActivity.screenHelper.setTestzeichen(myActivity.theWorkImageLeft, myActivity.theWorkImageRight);
	if (myActivity.strg == MainActivity.STRG_IR)
	{
		// Under IR control the three row acuities are joined with CR and the active row is passed
		// one-based.
		String desc = myActivity.GetVisusString(millivisi[shownVisusIndex[1]])+"\r"+
				myActivity.GetVisusString(millivisi[shownVisusIndex[2]])+"\r"+
				myActivity.GetVisusString(millivisi[shownVisusIndex[3]]);
		myActivity.screenHelper.setDesc(desc, activeLine+1, false);
	}
	// Succeeds only when the screen helper returns 0.
	return myActivity.screenHelper.show() == 0;
    }

	@Override
	public boolean CanStart(int ID)
	{
		return false;
	}

	void DrawMenu(Image i, Image ii) // draw on both images
	{
		// Box geometry comes from CalcD(630): character width gro*100/175, row pitch 1.2 gro, six
		// characters wide, three rows near the bottom right corner.
		int gro = myActivity.CalcD(630);
		int w = gro*100/175;
		int h = gro*12/10; // Umrandungstiefe
		int W = w*6; // 6 Zeichen breit
		int H = gro;
		int space = h-gro; // space between lines
		int xanf = i.GetWidth()-W*15/10;
		int yanf = i.GetHeight()-h*4;
		i.Rect(xanf-space,                       yanf-space, xanf+W+space,                           yanf+3*h+space, Color.WHITE); 			// Background
		// Grey bar behind the active row.
		i.Rect(xanf-space,            		  yanf+activeLine*h, xanf+W+space,             activeLine*h+yanf+H, Color.GRAY); 				// choosen line
		i.Line(xanf-space, yanf-space, xanf+W+space, yanf-space,2, Color.BLACK);							// top
		i.Line(xanf-space, yanf+3*h+space, xanf+W+space, yanf+3*h+space,2, Color.BLACK);// bottom
		i.Line(xanf-space, yanf-space, xanf-space, yanf+3*h+space,2, Color.BLACK);			// left
		i.Line(xanf+W+space, yanf-space, xanf+W+space, yanf+3*h+space,2, Color.BLACK); // right
		ii.Rect(xanf-space,                       yanf-space, xanf+W+space,                           yanf+3*h+space, Color.WHITE); 			// Background
		ii.Rect(xanf-space,            		  yanf+activeLine*h, xanf+W+space,             activeLine*h+yanf+H, Color.GRAY); 				// choosen line
		ii.Line(xanf-space, yanf-space, xanf+W+space, yanf-space,2, Color.BLACK);							// top
		ii.Line(xanf-space, yanf+3*h+space, xanf+W+space, yanf+3*h+space,2, Color.BLACK);// bottom
		ii.Line(xanf-space, yanf-space, xanf-space, yanf+3*h+space,2, Color.BLACK);			// left
		ii.Line(xanf+W+space, yanf-space, xanf+W+space, yanf+3*h+space,2, Color.BLACK); // right
		for(int zeile=0;zeile<3;zeile++)
		{
			String visusText = myActivity.GetVisusString(millivisi[shownVisusIndex[zeile+1]]);
			int offset = 0;
			Bitmap zface = null;
			for(int buchstabe=0;buchstabe<visusText.length();buchstabe++)
			{
				char c = visusText.charAt(buchstabe);
				// A point or comma is drawn with the "pkt" sign; characters without a bitmap take
				// no space.
				zface = myActivity.theOptotype.SignAlpha("Numbers", (c == '.' || c == ',' ? "pkt" : visusText.substring(buchstabe,buchstabe+1)), gro);
				if (zface != null)
				{
					ii.Insert(zface, xanf+offset+zface.getWidth()/2, yanf+zeile*h+zface.getHeight()/2);
					i.Insert(zface, xanf+offset+zface.getWidth()/2, yanf+zeile*h+zface.getHeight()/2);
					offset += zface.getWidth();
				}
			}
		}
	}

	@Override
	public boolean GetImage(Image im, int testid)
	{
		return false;
	}

	@Override
	public boolean InterpreteCommand(String command)
	{
		// Version of the serial link or of the other control, depending on strg.
		float version = myActivity.strg == MainActivity.STRG_SERIAL ? myActivity.serialVersion : myActivity.xControlVersion;
		int shown;
		if (command.startsWith("K"))
		{
			shown = Integer.valueOf(command.substring(1));
			// In direct mode the command code itself picks the row.
			boolean direct = myActivity.strg != MainActivity.STRG_IR && version >= 1.23; // direct line address
			switch (shown)
			{
			// Lowering acuity steps the row's index one entry back in the table.
			case 22: case 26: case 30: // lower visus in line
				if (direct)
				{
					if (shown == 22) activeLine = 0; // = upper line
					if (shown == 26) activeLine = 1; // = middle line
					if (shown == 30) activeLine = 2; // = lower line
				}
				bMustRedraw = true;
				// At minIndex nothing changes, but a redraw is still flagged.
				if (shownVisusIndex[activeLine+1] <= minIndex) return true;
				else shownVisusIndex[activeLine+1]--;
				// The changed row gets a new sign order.
				Randomize(activeLine);
				// After an outer row changes, the middle row takes the larger outer index: rows 5,
				// 6, 5 with row 1 lowered become 4, 5, 5.
				if (activeLine == 0 || activeLine == 2) shownVisusIndex[2] = shownVisusIndex[1]>shownVisusIndex[3]?shownVisusIndex[1]:shownVisusIndex[3];
				return true;
			case 23:
				if (direct)
				{
					bMustRedraw = true;
					activeLine = 0; // = upper line
					if (myActivity.theRandomMode != 0) Randomize(activeLine);
				}
				else
				{
					// Non-direct mode only moves the selection; a redraw is flagged only under IR
					// control, where show passes the active row to setDesc.
					bMustRedraw = myActivity.strg == MainActivity.STRG_IR;
					if (activeLine <= 0) return true;
					activeLine--;
				}
				return true;
			case 24: case 28: case 32: // higher visus in line
				if (direct)
				{
					if (shown == 24) activeLine = 0; // = upper line
					if (shown == 28) activeLine = 1; // = middle line
					if (shown == 32) activeLine = 2; // = lower line
				}
				bMustRedraw = true;
				// At maxIndex nothing changes, but a redraw is still flagged.
				if (shownVisusIndex[activeLine+1] >= maxIndex) return true;
				else shownVisusIndex[activeLine+1]++;
				Randomize(activeLine);
				if (activeLine == 0 || activeLine == 2) shownVisusIndex[2] = shownVisusIndex[1]>shownVisusIndex[3]?shownVisusIndex[1]:shownVisusIndex[3];
				return true;
			case 27:
				// Reshuffling is refused when random mode is 0.
				if (myActivity.theRandomMode == 0) return false;
				if (direct)
				{
					bMustRedraw = true;
					activeLine = 1; // = middle line
					Randomize(1);
				}
	            else
	            {
	            	bMustRedraw = true;
	            	Randomize(activeLine);
	            }
				return true;
			case 31:
				if (direct)
				{
					bMustRedraw = true;
					activeLine = 2; // = lower line
					if (myActivity.theRandomMode != 0) Randomize(activeLine);
				}
				else
				{
					bMustRedraw = myActivity.strg == MainActivity.STRG_IR;
					if (activeLine >= 2) return true;
					activeLine++;
				}
				return true;
			// Other K codes reach the final return false.
			default:
				break;
			}
		}
		else
		if (command.startsWith("G") && version < 1.25) // choose group
		{
			if (command.length() >= 3)
			{
				// Subtracting 48 turns ASCII digits into values: "G03" gives 3 and group index 2.
				int group = (command.charAt(1)-48)*10+command.charAt(2)-48;
				if (group > 0 && group <= 6)
				{
	            	// Choosing the current group again changes nothing, not even the sign order.
	            	if (activeGroup != group-1)
	            	{
	            		changeGroup(group-1);
	            		bMustRedraw = true;
	            	}
				}
			}
			// Every G command under version 1.25 counts as handled, including malformed ones.
			return true;
		}
		else
		if (command.startsWith("S"))
		{
			int pos;
			// The marker "s%05dG" is seven characters long, so the group digits are at pos+7 and
			// pos+8: "s03437G02" gives changeGroup(1).
			for (int i=0;i<myID.length;i++) if ((pos=command.lastIndexOf(String.format(Locale.US,"s%05dG", myID[i])))>0 && pos+8 <command.length())
			{
				// Both branches switch the group and flag a redraw; the test change itself is left
				// to show.
				if (myID[i] != lastID)
				{
					changeGroup((command.charAt(pos+7)-48)*10+command.charAt(pos+8)-48-1); // assign different group
					bMustRedraw = true;
					return true;
				}
				else // select same test, but other group
				{
					changeGroup((command.charAt(pos+7)-48)*10+command.charAt(pos+8)-48-1);
					bMustRedraw = true;
					return true;
				}
			}
		}
		else
		if (command.startsWith("F") && command.length() >= 3)
		{
			switch (command.charAt(1))
			{
				// F with X, Y, Z or O only requests a redraw on background tests; on test 3437 and
				// for other letters it returns false.
				case 'X': case 'Y': case 'Z': case 'O':
					if (lastID != 3437)
					{
						bMustRedraw = true;
						return true;
					}
			}
			return false;
		}
		return false;
	}

	@Override
	public boolean touched(int x, int y)
	{
		return false;
	}

	@Override
	public boolean Start(Image im, int ID)
	{
		return false;
	}

	@Override
	public boolean Stop(int id) {
		bChangeRL = false; // Normal Stereodiagram
		// Zero makes the next show redo the background and the next draw re-run Init.
		lastID = 0;
		bMustRedraw = true;
		// Arms the five-minute reseed check in GetStereoImages.
		bWasStopped = true;
		return false;
	}

	@Override
	public String GetName(int testid) {
		// Background tests prefix the background image name.
		if (testid != 3437) return 
		String.format(Locale.US, "%s ZFZA", myActivity.theSpecs.getHintergrundBildNameFromTestID(testid)); else
		return "ZFZA";
	}

	@Override
	public String GetSerialDesc() {
		double milliVisus;
		// The header holds ESC (27), 'S', '2' or '0' from bChangeRL, fixed digits, the ID padded
		// to five digits, the name and '@'.
		String desc = String.format(Locale.US, "%cS%c011000s%05d%s", 27, bChangeRL ? '2' : '0',lastID, GetName(lastID))+"@";
		for (int z=0;z<3;z++)
		{
			// Fifteen names, five per row, rows separated by spaces; groups 0 and 5 get a "g"
			// prefix.
			for (int signIndex=0;signIndex<5;signIndex++)
				desc = desc + ((activeGroup==0||activeGroup==5)?("g"):("")) + signNames[randomI[z][signIndex]];
			if (z<2) desc = desc + " ";
		}
		desc = desc + "@";
		for (int z=0;z<3;z++)
		{
			milliVisus = millivisi[shownVisusIndex[z+1]];
			// Each row acuity is written as a decimal, 630 as "0.630 ".
			desc = desc + String.format(Locale.US, "%5.3f ",milliVisus/1000);
		}
		// Ends with the active row one-based, the screen helper's text and CR LF.
		desc = desc + String.format(Locale.US, "%d%s\r\n", activeLine+1, myActivity.screenHelper.GetSerialDesc());
		return desc;
	}
}
