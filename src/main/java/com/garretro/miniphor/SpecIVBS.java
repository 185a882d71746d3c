/*
 * Shows a monocular optotype chart of up to three rows, each row at its own visus step taken from
 * the scheme, with a two-ring separator in the last column when there is more than one column. On
 * first start, show() picks the sign group, the visus rows, a random sign placement and the
 * contrast. It then sizes the test field, draws into the activity's shared work image and hands
 * that image to the screen helper. InterpreteCommand changes the group, visus rows or contrast
 * index, but nothing is drawn until the next show(). GetSerialDesc reports the current layout.
 * Stop clears the first-start flags, so the next show() starts over.
 */
package com.garretro.miniphor;

import android.content.Context;

import java.util.Locale;
import java.util.Random;

class SpecIVBS implements Spec_Base {

	MainActivity myActivity;
	/**
	 * While true, show() rebuilds group, visus rows, placement and contrast before drawing; Stop
	 * sets it back to true.
	 */
	boolean bFirstStart = true;
	/**
	 * Once set, show() leaves eye and parallaxe alone; a host start command also sets it, so the
	 * values it sent survive the first show().
	 */
	boolean bBGset = false;
	int myVisus[] = new int[3];		// thousandths: 500 means 0.500
	/**
	 * Used by show() only when the screen helper reports a parallaxe of 0; Init starts it at 3.
	 */
	int lastShownParallaxe;
	int myGroupI;
	String myGroupName;
	String signNames[];
	int numSigns;
	int testfeldWidth, testfeldHeight;
	int testfeldWidthMin,testfeldHeightMin;
	int numLines,numCols;			// aktuelle Größe
	/**
	 * Pixel sizes per row; after calcSizes every row in signDist holds the same gap.
	 */
	int signSize[] = new int[3];
	int signDist[] = new int[3];

	/**
	 * Sign index into signNames per row and column; at most 5 columns are used, because numCols is
	 * at most 6 and the last column is the separator. -1 marks an empty cell.
	 */
	int signI[][] = new int[3][5];

	/**
	 * Index into myActivity.milliContrastVal; show() starts it at the last entry.
	 */
	int milliContrastAktI;

	int lastID;


	SpecIVBS(Context context) {
		myActivity = (MainActivity) context;
	}


	@Override
	public void Init(Context context) {
		if (context!=null) {
			myActivity = (MainActivity) context;
		}

		lastShownParallaxe = 3;
		testfeldWidthMin = 0;
		testfeldHeightMin = 0;
	}


	@Override
	public int[] GetIDs() {
		// On DEV_BINOPHOR devices no test ID is offered.
		if (myActivity.theDevType==MainActivity.DEV_BINOPHOR) {
			return new int[0];
		} else {
			return new int[]{3507};
		}
	}


	/**
	 * Gap grows with visus, e.g. size 40 gives 40 below 0.125, 60 below 0.320, 80 below 1.000 and
	 * 120 from 1.000 up.
	 */
	int calcMinDist(int size, int visus) {
		if (visus < 125) {					// < 0.125
			return size;
		} else if (visus < 320) {			// < 0.320
			return 3 * size / 2;
		} else if (visus < 1000) {			// < 1.000
			return 2 * size;
		} else return 3 * size;			// >= 1.000
	}


	/**
	 * Finds one common gap, cuts columns by two until the width fits 3/4 of the screen, then drops
	 * bottom rows until the height fits. Width is size*cols + (cols+1)*gap, e.g. size 30 and gap
	 * 60 give 600 for 6 columns and 420 for 4. Height is one trailing gap plus size+gap for each
	 * row.
	 */
	private void calcSizes(int linesMax) {
		int myTestfeld_maxWidth = MainActivity.theScreenSizePX.x * 3 / 4;
		int myTestfeld_maxHeight = MainActivity.theScreenSizePX.y * 3 / 4;
		int i;

		i = 0;
		while (i < 3) {
			signSize[i] = myActivity.CalcD(myVisus[i]);
			signDist[i] = calcMinDist(signSize[i], myVisus[i]);
			i++;
		}
		// Largest gap among the first linesMax rows; it is copied to all three rows so they share
		// one spacing.
		int findallgroessen = signDist[0];
		i = 1;
		while (i < linesMax) {
			if (signDist[i] > findallgroessen) findallgroessen = signDist[i];
			i++;
		}
		i = 0;
		while (i < 3) {
			// gleicher Abstand für alle 3 Zeilen
			signDist[i] = findallgroessen;
			i++;
		}

		// Breite bestimmen
		numCols = 6;
		testfeldWidth = signSize[0] * numCols + (numCols + 1) * signDist[0];
		while (testfeldWidth >= myTestfeld_maxWidth) {
			numCols -= 2;
			testfeldWidth = signSize[0] * numCols + (numCols + 1) * signDist[0];
		}
		// If even 2 columns do not fit, the count falls to 0 and becomes a single column with no
		// separator.
		if (numCols == 0) numCols = 1;

		// Höhe bestimmen - Zeilenanzahl
		numLines = linesMax;
		int minabstandHoch;			// vorgeschlagener Abstand
		testfeldHeight = signDist[numLines - 1];
		for (i = 0; i < numLines; i++) testfeldHeight += signSize[i] + signDist[i];

		// The gap is recomputed from the remaining rows only, so dropping the row that needed the
		// widest gap can shrink it.
		while (testfeldHeight > myTestfeld_maxHeight) {
			numLines--;
			// neuen vertikalen Sicherheitsabstand bestimmen
			i = 0;
			minabstandHoch = calcMinDist(signSize[i], myVisus[i]);// erstes Wort
			i = 1;
			while (i < numLines) {
				if (calcMinDist(signSize[i], myVisus[i]) > minabstandHoch)
					minabstandHoch = calcMinDist(signSize[i], myVisus[i]);
				i++;
			}
			i = 0;
			while (i < numLines) {
				// gleicher Abstand für alle verbleibenden Zeilen
				signDist[i] = minabstandHoch;
				i++;
			}

			// Returns with numLines 0 and the old height left in place; changeVisus checks for
			// this case.
			if (numLines == 0) return;
			testfeldHeight = signDist[numLines - 1];
			for (i = 0; i < numLines; i++) testfeldHeight += signSize[i] + signDist[i];
		}

		// wenn jetzt weniger Zeilen in die Höhe passen, Breite mit 6 Spalten neu bestimmen
		if ((numLines < linesMax) && (numCols < 6)) {
			numCols = 6;
			testfeldWidth = signSize[0] * numCols + (numCols + 1) * signDist[0];
			while (testfeldWidth >= myTestfeld_maxWidth) {
				numCols -= 2;
				testfeldWidth = signSize[0] * numCols + (numCols + 1) * signDist[0];
			}
			if (numCols == 0) numCols = 1;
		}

		// Mindestgröße des Testfelds bei der ersten Berechnung festhalten
		if (testfeldWidthMin == 0) {
			boolean bSinglOnly = false;
			for (i = 0; i < numLines; i++) if (myVisus[i] == 630) bSinglOnly = true;
			if (bSinglOnly) testfeldWidthMin = testfeldWidth;
			testfeldHeightMin = testfeldHeight;
		}
		if (testfeldWidth < testfeldWidthMin) testfeldWidth = testfeldWidthMin;
		if (testfeldHeight < testfeldHeightMin) testfeldHeight = testfeldHeightMin;
	}


	private void randomize() {
		// Spalten ohne Separator/Sanduhr
		int ownCols = numCols-1;
		// With a single column there is no separator, so that one column still gets a sign.
		if (ownCols==0) ownCols=1;			// Sicherheit

		Random rnd = new Random();
		boolean ok;
		int trys;
		int candidate = 0;
		for (int line = 0; line < numLines; line++) {
			for (int spalte = 0; spalte < ownCols ; spalte++) {   // Spalten ohne Separator/Sanduhr
				ok = false;
				trys = 0;
				while ((!ok) && (trys < 20)) {

					trys++;
					candidate = rnd.nextInt(numSigns);

					if (numSigns > 4) {		// Paritätsregel nur bei mehr als 4 Zeichen
						// Kandidaten Prüfung
						if (((line + spalte) % 2) == (candidate % 2)) ok = true;
						else ok = false;
						if (candidate == signI[line][spalte]) ok = false;
						if (spalte == (ownCols - 1)) {    // für die letzte Spalte
							if ((spalte > 0) && (candidate == signI[line][0])) ok = false;
						}
					} else ok = true;

					if (spalte > 0) {
						if (signI[line][spalte - 1] == candidate) ok = false;
						if ((spalte > 1) && (signI[line][spalte - 2] == candidate)) ok = false;
					}
					if (line > 0) {
						if (signI[line - 1][spalte] == candidate) ok = false;
					}
				}
				signI[line][spalte] = candidate;
			}
		}
	}


	/**
	 * Clears the image and places new signs. The grid is centered: y moves up by one row pitch for
	 * three rows and by half a pitch for two, and x starts (numCols-1) half-pitches left of
	 * center.
	 */
	private void getTestZeichen(Image img) {

		img.fillTransparent();

		randomize();

		int radius_drehzeichen;
		int x,savex, y;

		savex = img.GetWidth() / 2;
		y = img.GetHeight() / 2;
		if (numLines != 1) {
			if (numLines == 2) {	// bei 2 Zeilen nur um eine halbe Zeile nach oben
				y -= (signDist[1] + signSize[1]) / 2;
			} else y -= signDist[1] + signSize[1];
		}
		for (int line = 0; line < numLines; line++) {
			// The step to the next row is the gap plus half of each row's sign size, so rows of
			// different size stay evenly spaced.
			if (line > 0) y += signDist[line - 1] + signSize[line - 1] / 2 + signSize[line] / 2;
			x = savex - (numCols - 1) * ((signDist[line] + signSize[line]) / 2);    // hinten Separator/Sanduhr
			for (int spalte = 0; spalte < numCols; spalte++) {
				if (spalte > 0) x = x + signDist[line] + signSize[line];
				if (((spalte + 1) == numCols) && (spalte > 0)) {
					// Separator: zwei Ringe
					radius_drehzeichen = myActivity.CalcD((2 * myVisus[line]) / 3) / 2;
					img.Circle(x, y, radius_drehzeichen - radius_drehzeichen * 2 / 5, radius_drehzeichen, 0xFF000000);
					radius_drehzeichen /= 3;    // innen ebenso
					img.Circle(x, y, radius_drehzeichen - radius_drehzeichen * 2 / 5, radius_drehzeichen, 0xFF000000);
				} else {
					// Group 1 draws the second character of the sign name as an E. Group 2 parses
					// the rest of the name as the Landolt parameter, and Integer.valueOf throws if
					// it is not a number. Other groups render the name through SignAlpha.
					if (myGroupI == 1) {
						img.DrawE(x, y, (char) (signNames[signI[line][spalte]].charAt(1)), signSize[line]);// zweites Zeichen des Namens
					} else if (myGroupI == 2) {
						img.DrawLandolt(x,y, Integer.valueOf(signNames[signI[line][spalte]].substring(1)),signSize[line]);
					} else {
						String sign = signNames[signI[line][spalte]];
						if (sign.startsWith("g")) {
							String signWithoutG = sign.substring(1);		// kein hochsteller "g" anzeigen
							img.Insert(myActivity.theOptotype.SignAlpha(myGroupName, signWithoutG, signSize[line]),x,y);
						} else {
							img.Insert(myActivity.theOptotype.SignAlpha(myGroupName, sign, signSize[line]),x,y);
						}
					}
				}
			}
		}
	}


	/**
	 * An out-of-range index returns false and changes nothing; otherwise the group name and a copy
	 * of its sign names are taken.
	 */
	private boolean changeGroup(int newGroup) {
		int i;
		Scheme.cGroupDef theGroups[] = myActivity.theScheme.GetGroups();
		if ((newGroup < 0) || (newGroup >= theGroups.length)) {
			return false;
		}
		myGroupI = newGroup;
		String myGroups[] = {"child","snellen","landolt","numbers","letters", "child"};
		// Gruppen über Index 5 nutzen den letzten Namen
		myGroupName = myGroups[(myGroupI > 5) ? 5 : myGroupI];

		numSigns = theGroups[myGroupI].numSigns;
		signNames = new String[numSigns];
		for (i=0;i<numSigns;i++) {
			signNames[i] = theGroups[myGroupI].sign[i].name;
		}
		return true;	// gut gelaufen
	}


	/**
	 * Down: the step below the top row becomes the bottom row and the rows above it get earlier
	 * steps. If 3 rows do not fit, it tries 2 and then 1 with that step at the bottom. If none
	 * fit, the old rows are restored. Up: the three rows start at the step after the last shown
	 * row.
	 */
	private boolean changeVisus(int dir) {
		if (dir == 0) {
			return false;
		}
		// remember
		int myVisus_old[] = new int[3];
		int i = 0;
		while (i < 3) {
			myVisus_old[i] = myVisus[i];
			i++;
		}
		int newVisus;
		if (dir<0) {
			newVisus = myActivity.theScheme.GetPrevArrowVisus(myVisus[0]);
			// The scheme returning the same value is taken as the end of its list.
			if (newVisus == myVisus[0]) return false;		// hoffnungslos am Ende
			myVisus[2] = newVisus;
			myVisus[1] = myActivity.theScheme.GetPrevArrowVisus(myVisus[2]);
			myVisus[0] = myActivity.theScheme.GetPrevArrowVisus(myVisus[1]);
			calcSizes(3);
			//	passen nicht alle 3 Zeilen, mit weniger Zeilen versuchen
			if (numLines < 3) {
				myVisus[1] = newVisus;		// 2 darunter testen
				myVisus[0] = myActivity.theScheme.GetPrevArrowVisus(myVisus[1]);
				calcSizes(2);
				if (numLines < 2) {
					myVisus[0] = newVisus;		// nur 1 darunter
					calcSizes(1);
					if (numLines == 0) {
						// restore - vergiss den Pfeil
						int x = 0;
						while (x < 3) {
							myVisus[x] = myVisus_old[x];
							x++;
						}
						calcSizes(3);
						return false;
					}
				}
			}
		} else {		// >0
			newVisus = myActivity.theScheme.GetNextArrowVisus(myVisus[numLines - 1]);
			if (newVisus == myVisus[numLines - 1]) return false;		// hoffnungslos am Ende
			myVisus[0] = newVisus;
			myVisus[1] = myActivity.theScheme.GetNextArrowVisus(myVisus[0]);
			myVisus[2] = myActivity.theScheme.GetNextArrowVisus(myVisus[1]);
			calcSizes(3);
		}
		return true;	// OK
	}


	/**
	 * Stays inside milliContrastVal's bounds; dir 0 also returns false.
	 */
	private boolean changeContrast(int dir) {
		if (dir>0) {	// contrast erhöhen
			if (milliContrastAktI >= myActivity.milliContrastVal.length-1) return false;		// hoffnungslos am Ende
			milliContrastAktI++;
			return true;
		} else if (dir<0) {
			if (milliContrastAktI==0) return false;
			milliContrastAktI--;
			return true;
		}
		return false;
	}


	@Override
	public boolean show(int theId) {
		lastID = theId;

		if (bFirstStart) {
			changeGroup(myActivity.defaultGroup);

			if (!bBGset) {
				// Monocular
				myActivity.screenHelper.set4O(false);
				if (myActivity.screenHelper.getParallaxe()==0) {
						// in case not explicitly set by external App,  set to value from last shown
						myActivity.screenHelper.setParallaxe(
								lastShownParallaxe);
				}
				bBGset = true;
			}

			// Rows start one step below the default visus, so the default lands in the middle row.
			myVisus[0] = myActivity.theScheme.GetPrevArrowVisus(myActivity.defaultVisus);
			myVisus[1] = myActivity.theScheme.GetNextArrowVisus(myVisus[0]);
			myVisus[2] = myActivity.theScheme.GetNextArrowVisus(myVisus[1]);

			// zur Sicherheit nochmal Platzierung
			for (int l=0;l<3;l++) {
				for (int s = 0; s < 5; s++) {
					signI[l][s] = -1;
				}
			}
			randomize();
			// Sets numLines, numCols and the field size that getTestZeichen and setTestfeld need.
			calcSizes(3);
			milliContrastAktI = myActivity.milliContrastVal.length-1;

			bFirstStart = false;
		}

		myActivity.screenHelper.setBackgroundBasefile(Spec_Factory.getBaseFilename(34000,0));
		myActivity.screenHelper.setTestfeld(ScreenHelper.TF_STANDARD,0,0,testfeldWidth,testfeldHeight);
		// Erst-Aktion für Bild
		getTestZeichen(myActivity.theWorkImage);

		myActivity.screenHelper.setTestzeichen(myActivity.theWorkImage, myActivity.theWorkImage);		// same bitmap twice for stereo
		myActivity.screenHelper.setContrast(myActivity.milliContrastVal[milliContrastAktI]);
		myActivity.screenHelper.setDesc(null);
		myActivity.screenHelper.show();

		// Kept so a later first start can reuse it when none is set.
		lastShownParallaxe = myActivity.screenHelper.getParallaxe();

		return true;
	}


	@Override
	public boolean touched(int x, int y) {
		return false;
	}

	/**
	 * Keys 31/23 step the group and 28/26 step visus, sending NAK at either end; 27 is accepted
	 * and ignored. Unlisted keys return false.
	 */
	@Override
	public boolean InterpreteCommand(String deviceCommand) {
		int mykey;

		if (deviceCommand.startsWith("K")) {	// Keypress
			mykey = myActivity.atoi(deviceCommand.substring(1));

			switch (mykey) {
				case 31:			// naechste Gruppe
					if (myGroupI < (myActivity.theScheme.groupCount - 1)) {
						changeGroup(myGroupI + 1);
					} else {
						myActivity.send2Strg(myActivity.strNAK);
					}
					return true;
				case 23:			// vorige Gruppe
					if (myGroupI > 0) {
						changeGroup(myGroupI - 1);
					} else {
						myActivity.send2Strg(myActivity.strNAK);
					}
					return true;
				case 28:
					if (!changeVisus(1)) {
						myActivity.send2Strg(myActivity.strNAK);
					}
					return true;
				case 26:
					if (!changeVisus(-1)) {
						myActivity.send2Strg(myActivity.strNAK);
					}
					return true;
				case 27:
					return true;
			}
		} else if (deviceCommand.startsWith("FC")) {	// fixed contrast change
			// Expects at least three characters; "FC" alone would make charAt(2) throw.
			if (deviceCommand.charAt(2)=='-') {		// Level down
				if (!changeContrast(-1)) {
					myActivity.send2Strg(myActivity.strNAK);
				}
				return true;
			}
			else if (deviceCommand.charAt(2)=='+') {	// level up
				if (!changeContrast(1)) {
					myActivity.send2Strg(myActivity.strNAK);
				}
				return true;
			}
		} else if (deviceCommand.startsWith("F") && (deviceCommand.length() >= 3)) {
			switch(deviceCommand.charAt(1)) {
				case 'X':
				case 'Y':
				case 'Z':
				case 'O':
					return true;				// accepted, nothing to do
			}
 		} else if (deviceCommand.startsWith("S0011000s")) {	// start command from host
			String myID = String.format(Locale.US,"%05d",3507);
			String tempStr;
			if (deviceCommand.substring(9).startsWith(myID)) {	// ID found
				// Scanning starts at 14, just past the 9-character prefix and the 5-digit ID.
				for (int i = 14; i< deviceCommand.length(); i++) {
					if (deviceCommand.charAt(i)== '^') {
						tempStr = deviceCommand.substring(i+1);
						bBGset = true;
						if (tempStr.length()>=2) {
							int tempPerc = tempStr.charAt(1) - '0';
							if (tempStr.charAt(0)=='D') {		// parallaxe
								myActivity.screenHelper.setParallaxe(tempPerc);
							} else if (tempStr.charAt(0)=='O') {	// eye
								myActivity.screenHelper.set4O(tempPerc == 1);
							}
						}
					}
				}
			}
			return false;
		}
		return false;
	}


	/**
	 * Sets the screen contrast to 100000 and clears both flags, so the next show() starts over,
	 * eye and parallaxe included.
	 */
	@Override
	public boolean Stop(int id) {
		myActivity.screenHelper.setContrast(100000);
		bFirstStart = true;
		bBGset = false;
		return false;
	}


	/**
	 * This test never starts through CanStart or Start; show() drives it.
	 */
	@Override
	public boolean CanStart(int id) {
		return false;
	}


	@Override
	public boolean Start(Image arg0,int id) {
		return false;
	}


	/**
	 * The same name for every ID.
	 */
	@Override
	public String GetName(int id) {
		return String.format(Locale.US,"IVBS mono");
	}


	/**
	 * Format: ESC, "S00", the column and row counts, "000", 's' plus the 5-digit ID and name, '@',
	 * then the rows' signs with 'o' for the separator and rows split by spaces. After another '@'
	 * come the visus values (630 gives "0.630"), "^C" with the 6-digit contrast, then the screen
	 * helper's text and CRLF.
	 */
	@Override
	public String GetSerialDesc() {
		String retvalStr;

		// numCols is at most 6 and numLines at most 3, so each takes one digit; 6 columns and 3
		// rows give "S00" + "63" + "000".
		retvalStr = String.format(Locale.US,"%cS00%d%d000",27, numCols, numLines);
		// Id und roher Name
		retvalStr += String.format(Locale.US,"s%05d%s",lastID,GetName(lastID));

		int i,j;

		// Zeichen zeilenweise, Separator als "o"
		retvalStr += "@";

		for (i=0;i<numLines;i++) {
			for (j = 0; j < numCols; j++) {
				if (((j + 1) == numCols) && (j > 0)) {
					retvalStr += "o";
				} else {
					retvalStr += signNames[signI[i][j]];
				}
			}
			if (i<(numLines-1)) retvalStr += " ";
		}

		// Visus je Zeile
		retvalStr += "@";
		for (i=0;i<numLines;i++) {
			retvalStr += String.format(Locale.US,"%5.3f", ((float) myVisus[i] / 1000f));
			if (i<(numLines-1)) retvalStr += " ";
		}

		retvalStr += String.format(Locale.US,"^C%06d", myActivity.milliContrastVal[milliContrastAktI]);

		retvalStr += myActivity.screenHelper.GetSerialDesc();

		retvalStr += "\r\n";

		return retvalStr;
	}


	/**
	 * Drawing happens only in show(), so no single or stereo image is produced here.
	 */
	@Override
	public boolean GetImage(Image img, int id) {
		return false;
	}

	@Override
	public boolean GetStereoImages(Image img1, Image img2, int id) {
		return false;
	}

}
