package com.garretro.miniphor;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.garretro.miniphor.MainActivity.cRemoteKey;

import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

/**
 * The chart scheme: groups of optotypes (0 child, 1 E, 2 Landolt C, 3 numbers, 4 letters, 5 own
 * child set), each with the same screens. A screen is a matrix of signs whose rows are the
 * entries of visusByArrow in order, 1 sign wide below 0.1 (one row per screen), 3 wide below
 * 0.32, else 5 (up to 3 rows of one width per screen). The state is group, screen, mask (0 none, 1 one sign, 2 row,
 * 3 column, 4 two rows) with its cell, red/green and the random page. The row of the mask
 * cursor (maskY) gives the current visus, also without a mask.
 */
public class Scheme
{
	public static class cGroupDef
	{
		public cScreen screen[];
		public int screenCount;
		public cSign sign[];
		public int numSigns;
		public int childID;						// child set of a child group, else 0
	}
	public static class cScreen
	{
		public cMatrix matrix = new cMatrix();
		public cSignDef signDef[][];			// [row][column]
	}
	public static class cMatrix
	{
		public int sizeX, sizeY;
	}
	public static class cSign
	{
		public String name;
		public int group;						// kind of sign, the index in kindName
	}
	public static class cSignDef
	{
		public int milliVisus;
	}
	public static class cStandard
	{
		public int callCode, group, page, mask, maskX, maskY, randompage;
		cStandard(int c, int g, int p) { callCode = c; group = g; page = p; }
	}
	public static class cSpecial
	{
		public int callCode, testID;
		cSpecial(int c, int t) { callCode = c; testID = t; }
	}
	public static class cMask
	{
		public int callCode, maskWas;
		cMask(int c, int w) { callCode = c; maskWas = w; }
	}
	public static class cRandompage
	{
		public int callCode, seite;
		cRandompage(int c, int s) { callCode = c; seite = s; }
	}
	public static class cContrastfilter
	{
		public int callCode, milliContrast;
		cContrastfilter(int c, int m) { callCode = c; milliContrast = m; }
	}

	// Optotype groups of the sign kinds; child names carry a leading "g" in the scheme
	static final String kindName[] = {"child", "snellen", "landolt", "numbers", "letters"};
	static final String kindSigns[] = {null, "en ee es ew", "c12 c02 c03 c04 c06 c08 c09 c10",
		"0 1 2 3 4 5 6 7 8 9", "C D H K N O R S V Z"};
	// child set number -> letter of its signs in the optotype library (set 0 is none)
	static final String childChars = " 0MNABTTTRLMOHOCEE";
	static final String schemeName[] = {"FA anziehen", "Ferne", "N\u00e4he", "Nidek 1", "Nidek 2",
		"Nidek 3", "Nidek 4", "", "", "Topcon", "", "Topcon TG", "Huvitz", "CS-Pola 600", "RC420",
		"CS600T", "CVT", "Nidek 5", "Nidek 6", "Topcon CSV"};
	static final int visusFar[] = {50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000};
	static final int visusNear[] = {100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250};

	MainActivity myActivity;
	public int schemeIDloaded;
	public int visusByArrow[];					// visus steps of the arrow keys, also the rows of the screens
	int visusDirect[] = {80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000};	// keys rkV0..rkV14
	public String childName[][];				// sign names of each child set
	public String childSetName[];
	public cGroupDef group[];
	public int groupCount;
	public cScreen screenShown;
	public boolean bRandomNow;					// next image takes a new random page
	// call code tables of the remotes, null when the scheme has none
	public cStandard standard[];
	public cSpecial special[];
	public cMask mask[];
	public cRandompage randompage[];
	public cContrastfilter contrastfilter[];

	int groupAkt, screenAkt, maskTyp, maskX, maskY, randomPage;
	boolean bRG, bActive, bShowVisus;

	public Scheme(MainActivity a, int id)
	{
		myActivity = a;
		childSetName = new String[childChars.length()];
		childName = new String[childChars.length()][];
		for (int i = 0; i < childChars.length(); i++) {
			childSetName[i] = childChars.substring(i, i + 1).trim();
			childName[i] = new String[i == 0 ? 0 : 8];
			for (int k = 0; k < childName[i].length; k++)
				childName[i][k] = childSetName[i] + (k + 1);
		}
		visusByArrow = (id == 2) ? visusNear : visusFar;
		bShowVisus = a.Pref.getBoolean("ShowVisus", true);
		load(id);
		LoadDefaults(true);
	}

	/**
	 * Builds groups, screens and call code tables of the scheme. Scheme 0 is the far chart 1, n*1000+1
	 * the far chart with child set n as group 5. Group, screen and mask stay where they are.
	 */
	public void load(int id)
	{
		if (id == 0) id = 1;
		schemeIDloaded = id;
		int child;
		switch (id) {
			case 3: case 4: case 5: case 6: case 17: case 18: child = 3; break;
			case 9: case 11: case 19: child = 6; break;
			case 12: child = 13; break;
			case 13: case 15: child = 15; break;
			case 14: child = 14; break;
			case 16: child = 8; break;
			default: child = 1;
		}
		// screens: rows of visusByArrow, single signs alone, else up to 3 rows of one width
		cScreen scr[] = new cScreen[visusByArrow.length];
		int n = 0;
		for (int i = 0; i < visusByArrow.length; n++) {
			int w = width(visusByArrow[i]), rows = 1;
			while (rows < (w == 1 ? 1 : 3) && i + rows < visusByArrow.length && width(visusByArrow[i + rows]) == w) rows++;
			scr[n] = new cScreen();
			scr[n].matrix.sizeX = w;
			scr[n].matrix.sizeY = rows;
			scr[n].signDef = new cSignDef[rows][w];
			for (int y = 0; y < rows; y++)
				for (int x = 0; x < w; x++) {
					scr[n].signDef[y][x] = new cSignDef();
					scr[n].signDef[y][x].milliVisus = visusByArrow[i + y];
				}
			i += rows;
		}
		scr = Arrays.copyOf(scr, n);
		groupCount = 6;
		group = new cGroupDef[groupCount];
		for (int g = 0; g < groupCount; g++) {
			int kind = g % 5;
			group[g] = new cGroupDef();
			if (kind == 0)
				group[g].childID = (g == 5 && id > 1000) ? id / 1000 : child;
			String names[] = (kind == 0) ? childName[group[g].childID] : kindSigns[kind].split(" ");
			group[g].numSigns = names.length;
			group[g].sign = new cSign[names.length];
			for (int i = 0; i < names.length; i++) {
				group[g].sign[i] = new cSign();
				group[g].sign[i].name = (kind == 0 ? "g" : "") + names[i];
				group[g].sign[i].group = kind;
			}
			group[g].screen = scr;
			group[g].screenCount = scr.length;
		}
		standard = null; special = null; mask = null; randompage = null; contrastfilter = null;
		if (isNidek()) {
			// codes 0x97kk01: kk 0..24 group kk/5, page kk%5 (plus the shift gives red/green); kk 0x40.. tests
			standard = new cStandard[25];
			for (int k = 0; k < standard.length; k++)
				standard[k] = new cStandard(0x970001 + k * 0x100, k / 5, k % 5);
			int tests[] = {5037, 5237, 15437, 8237, 6085, 9084, 10004, 4104, 1004, 7104, 3237};
			special = new cSpecial[tests.length];
			for (int k = 0; k < tests.length; k++)
				special[k] = new cSpecial(0x974001 + k * 0x100, tests[k]);
		}
		if (id == 19) {
			// 1gp group g page p, 2xx masks, 3ss random page ss (0 off), 40x contrasts, 5xx tests
			standard = new cStandard[30];
			for (int k = 0; k < standard.length; k++)
				standard[k] = new cStandard(100 + k / 6 * 10 + k % 6, k / 6, k % 6);
			int was[] = {0x00, 0x01, 0x02, 0x03, 0x05, 0x06, 0x07, 0x08, 0x20, 0x21, 0x22, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x41, 0x50};
			mask = new cMask[was.length];
			for (int k = 0; k < was.length; k++)
				mask[k] = new cMask(200 + k, was[k]);
			randompage = new cRandompage[26];
			for (int k = 0; k < randompage.length; k++)
				randompage[k] = new cRandompage(300 + k, k);
			int con[] = {100000, 25000, 12000, 6000};
			contrastfilter = new cContrastfilter[con.length];
			for (int k = 0; k < con.length; k++)
				contrastfilter[k] = new cContrastfilter(400 + k, con[k]);
			int tests[] = {4204, 7004, 1004, 3237, 8437, 8037, 20305, 20405, 9084, 6085, 2436, 13037, 15237, 15437, 12637};
			special = new cSpecial[tests.length];
			for (int k = 0; k < tests.length; k++)
				special[k] = new cSpecial(500 + k, tests[k]);
		}
		setScreen(screenAkt);
	}

	static int width(int milliVisus)
	{
		return milliVisus < 100 ? 1 : milliVisus < 320 ? 3 : 5;
	}

	/**
	 * Group, visus, mask and red/green from the start defaults. The flag is true at the only caller.
	 */
	public void LoadDefaults(boolean bAll)
	{
		randomPage = 0;
		SetGroup(myActivity.defaultGroup);
		SetVisus(myActivity.defaultVisus);
		setMask(myActivity.defaultMask, screenShown.matrix.sizeX / 2, maskY);
		SetRG(myActivity.defaultRG);
	}

	public int GetID() { return schemeIDloaded; }

	public String getName(int id)
	{
		if (id > 1000)
			return getName(1) + " (" + childSetName[id / 1000] + ")";
		if (id >= 0 && id < schemeName.length && !schemeName[id].isEmpty())
			return schemeName[id];
		return String.format(Locale.US, "%d", id);
	}

	public boolean isNidek()
	{
		int id = schemeIDloaded;
		return id == 3 || id == 4 || id == 5 || id == 6 || id == 17 || id == 18;
	}

	public char[] GetLetters() { return kindSigns[4].replace(" ", "").toCharArray(); }

	public cGroupDef[] GetGroups() { return group; }
	public int GetGroupAkt() { return groupAkt; }
	public void SetGroup(int g)
	{
		if (g < 0 || g >= groupCount) return;
		groupAkt = g;
		setScreen(screenAkt);
	}

	public int getScreenAkt() { return screenAkt; }
	public cScreen GetScreenShown() { return screenShown; }
	/** Takes the screen, the last one for a larger number, and keeps the mask cell inside it. */
	public void setScreen(int s)
	{
		screenAkt = Math.max(0, Math.min(s, group[groupAkt].screenCount - 1));
		screenShown = group[groupAkt].screen[screenAkt];
		maskX = Math.max(0, Math.min(maskX, screenShown.matrix.sizeX - 1));
		maskY = Math.max(0, Math.min(maskY, screenShown.matrix.sizeY - 1));
	}
	public boolean IncrementScreenAkt()
	{
		if (screenAkt >= group[groupAkt].screenCount - 1) return false;
		setScreen(screenAkt + 1);
		return true;
	}
	public boolean DecrementScreenAkt()
	{
		if (screenAkt <= 0) return false;
		setScreen(screenAkt - 1);
		return true;
	}

	public int GetMask() { return maskTyp; }
	public int getMaskX() { return maskX; }
	public int getMaskY() { return maskY; }
	public void SetMask(int type) { setMask(type, maskX, maskY); }
	public void setMaskY(int y) { setMask(maskTyp, maskX, y); }
	public void setMask(int type, int x, int y)
	{
		maskTyp = type;
		maskX = x;
		maskY = y;
		setScreen(screenAkt);
	}
	public void moveMaskUp(int n) { move(0, -n); }
	public void moveMaskDown(int n) { move(0, n); }
	public void moveMaskLeft(int n) { move(-n, 0); }
	public void moveMaskRight(int n) { move(n, 0); }

	/**
	 * Masks 1, 2 and 4 walk the rows, masks 1 and 3 the columns; past the edge of the screen the
	 * cell goes on at the other edge of the neighbour screen. Other moves step whole screens.
	 * True when something changed.
	 */
	boolean move(int dx, int dy)
	{
		int s = screenAkt, x = maskX, y = maskY;
		if ((dy != 0 && (maskTyp == 1 || maskTyp == 2 || maskTyp == 4)) || (dx != 0 && (maskTyp == 1 || maskTyp == 3))) {
			maskX += dx;
			maskY += dy;
			if (maskX < 0 || maskY < 0) {
				if (DecrementScreenAkt()) {
					if (dx != 0) maskX = screenShown.matrix.sizeX - 1;
					else maskY = screenShown.matrix.sizeY - 1;
				}
			}
			else if (maskX >= screenShown.matrix.sizeX || maskY >= screenShown.matrix.sizeY) {
				if (IncrementScreenAkt()) {
					if (dx != 0) maskX = 0;
					else maskY = 0;
				}
			}
			setScreen(screenAkt);
		}
		else if (dx + dy < 0) DecrementScreenAkt();
		else IncrementScreenAkt();
		return s != screenAkt || x != maskX || y != maskY;
	}

	public boolean GetRG() { return bRG; }
	public void SetRG(boolean b) { bRG = b; }

	public void SetRandompage(int page) { randomPage = page; }
	public void setNextRandom(boolean b) { bRandomNow = b; }

	public boolean getShowVisus() { return bShowVisus; }
	public void setShowVisus(boolean b) { bShowVisus = b; }

	/** Visus of the mask cursor row. */
	public int GetVisus() { return screenShown.signDef[maskY][0].milliVisus; }
	/** Goes to the first row with at least this visus, the last row if there is none. */
	public void SetVisus(int milliVisus)
	{
		cScreen scr[] = group[groupAkt].screen;
		for (int s = 0; s < scr.length; s++)
			for (int y = 0; y < scr[s].matrix.sizeY; y++)
				if (scr[s].signDef[y][0].milliVisus >= milliVisus || (s == scr.length - 1 && y == scr[s].matrix.sizeY - 1)) {
					maskY = y;
					setScreen(s);
					return;
				}
	}
	public int[] getVisusByArrow() { return visusByArrow; }
	/** Next larger step of visusByArrow, the value itself at the end. */
	public int GetNextArrowVisus(int milliVisus)
	{
		for (int v : visusByArrow)
			if (v > milliVisus) return v;
		return milliVisus;
	}
	public int GetPrevArrowVisus(int milliVisus)
	{
		for (int i = visusByArrow.length - 1; i >= 0; i--)
			if (visusByArrow[i] < milliVisus) return visusByArrow[i];
		return milliVisus;
	}
	/** New arrow steps, the screens are rebuilt from them. Entries 0 (unfilled) are dropped. */
	public void setVisusByArrowList(int list[])
	{
		int n = 0;
		int l[] = new int[list.length];
		for (int v : list)
			if (v > 0) l[n++] = v;
		if (n == 0) return;
		int v = GetVisus();
		visusByArrow = Arrays.copyOf(l, n);
		load(schemeIDloaded);
		SetVisus(v);
	}
	public void setVisusDirect(int list[]) { visusDirect = list; }

	public boolean IsActive() { return bActive; }
	public void SetInactive() { bActive = false; }

	/**
	 * Takes remote keys "Knn" (groups, visus, masks, arrows, OK = new random page, OK long =
	 * red/green), a selection "S" + seven characters + "s" + five digits naming one of its screens (the
	 * characters: red/green, group, two ignored, mask, mask column, mask row; the digits: screen)
	 * and "FR0"/"FR1" (red/green), "FO", "FX", "FY", "FZ" (redraw). A line taken is drawn.
	 */
	public boolean InterpreteCommand(String cmd)
	{
		if (cmd.length() > 0 && cmd.charAt(0) == 27) cmd = cmd.substring(1);
		byte b[] = cmd.getBytes();
		if (b.length == 0) return false;
		if (b[0] == 'K' && b.length == 3) {
			int k = (b[1] - '0') * 10 + (b[2] - '0');
			switch (k) {
				case cRemoteKey.rkG0: case cRemoteKey.rkG1: case cRemoteKey.rkG2: case cRemoteKey.rkG3: case cRemoteKey.rkG4:
					SetGroup((k - 1) / 4);
					break;
				case cRemoteKey.rkV0: case cRemoteKey.rkV1: case cRemoteKey.rkV2: case cRemoteKey.rkV3: case cRemoteKey.rkV4:
				case cRemoteKey.rkV5: case cRemoteKey.rkV6: case cRemoteKey.rkV7: case cRemoteKey.rkV8: case cRemoteKey.rkV9:
				case cRemoteKey.rkV10: case cRemoteKey.rkV11: case cRemoteKey.rkV12: case cRemoteKey.rkV13: case cRemoteKey.rkV14:
					// rkV0..rkV14 are 2..20 without the group keys
					int i = k - 2 - (k - 1) / 4;
					if (visusDirect == null || i >= visusDirect.length) return false;
					SetVisus(visusDirect[i]);
					break;
				case cRemoteKey.rkM0: setMask(0, maskX, maskY); break;
				case cRemoteKey.rkM1: setMask(1, maskX, maskY); bRG = false; break;
				case cRemoteKey.rkM2: setMask(2, maskX, maskY); bRG = false; break;
				case cRemoteKey.rkUp: if (!move(0, -1)) return false; break;
				case cRemoteKey.rkDn: if (!move(0, 1)) return false; break;
				case cRemoteKey.rkLeft: if (!move(-1, 0)) return false; break;
				case cRemoteKey.rkRight: if (!move(1, 0)) return false; break;
				case cRemoteKey.rkOK: bRandomNow = true; break;
				case cRemoteKey.rkOKLong: bRG = !bRG; setMask(0, maskX, maskY); break;
				default: return false;
			}
		}
		else if (b[0] == 'S' && b.length > 13 && b[8] == 's') {
			int s = myActivity.atoi(cmd.substring(9));
			int g = b[2] - '0';
			if (g < 0 || g >= groupCount || s >= group[g].screenCount) return false;	// no screen of ours: a test ID
			SetGroup(g);
			setScreen(s);
			setMask(b[5] - '0', b[6] - '0', b[7] - '0');
			SetRG(b[1] == '1');
		}
		else if (b[0] == 'F' && b.length >= 3 && b[1] == 'R') {
			SetRG(b[2] == '1');
			if (bRG) setMask(0, maskX, maskY);
		}
		else if (!(b[0] == 'F' && b.length >= 3 && (b[1] == 'O' || b[1] == 'X' || b[1] == 'Y' || b[1] == 'Z')))
			return false;
		show();
		return true;
	}

	/**
	 * "S" + red/green, group, matrix width and height, mask, mask column, mask row, "s", the screen
	 * in five digits, the scheme name, "@", each row as sign names with their visus (rows apart by
	 * a blank), then the screen helper's additions and CR LF. Child signs keep their "g".
	 */
	public String GetSerialDesc()
	{
		cMatrix m = screenShown.matrix;
		String desc = String.format(Locale.US, "%s%cS%d%d%d%d%d%d%ds%05d%s@", myActivity.aktiveUntersuchung, 27,
				bRG ? 1 : 0, groupAkt, m.sizeX, m.sizeY, maskTyp, maskX, maskY, screenAkt, getName(schemeIDloaded));
		for (int y = 0; y < m.sizeY; y++) {
			if (y > 0) desc += " ";
			for (int x = 0; x < m.sizeX; x++)
				desc += signName(y, x) + String.format(Locale.US, "%5.3f", screenShown.signDef[y][x].milliVisus / 1000.0);
		}
		return desc + myActivity.screenHelper.GetSerialDesc() + "\r\n";
	}

	/** Sign of a cell: a fixed sequence, or drawn from the random page. */
	String signName(int y, int x)
	{
		cGroupDef g = group[groupAkt];
		int k = screenAkt * 7 + y * 3 + x;
		if (randomPage != 0)
			k = new Random(randomPage * 1000 + screenAkt * 100 + y * 10 + x).nextInt(g.numSigns);
		return g.sign[k % g.numSigns].name;
	}

	/** Draws the current screen and shows it with contrast, inversion and the visus description. */
	public void show()
	{
		ScreenHelper sh = myActivity.screenHelper;
		sh.setDefaults();
		GetImage(myActivity.theWorkImage);
		sh.setTestzeichen(myActivity.theWorkImage);
		sh.setContrast(myActivity.milliContrastAkt);
		if (bShowVisus && myActivity.theVisusDesc != 0) {
			String desc = "";
			for (int y = 0; y < screenShown.matrix.sizeY; y++)
				desc += (y > 0 ? "\r" : "") + myActivity.GetVisusString(screenShown.signDef[y][0].milliVisus);
			sh.setDesc(desc, (maskTyp == 1 || maskTyp == 2) ? maskY + 1 : 0, false);
		}
		if (myActivity.bInvers)
			sh.showInvers();
		else
			sh.show();
	}

	/**
	 * Draws the current screen into im: white, or red left and green right with the chart on each
	 * half. Rows lie two sign heights apart and the block is centred, signs in a row two sign widths;
	 * where that does not fit, the gaps shrink. Cells outside the mask stay empty.
	 */
	public void GetImage(Image im)
	{
		bActive = true;
		if (bRandomNow) {
			randomPage = 1 + new Random().nextInt(25);
			bRandomNow = false;
		}
		cScreen s = screenShown;
		int w = im.GetWidth(), h = im.GetHeight();
		int rows = s.matrix.sizeY, cols = s.matrix.sizeX;
		int d[] = new int[rows], cy[] = new int[rows];
		int sum = 0;
		for (int y = 0; y < rows; y++) {
			d[y] = myActivity.CalcD(s.signDef[y][0].milliVisus);
			sum += d[y];
		}
		sum = Math.max(1, sum);
		int gap = Math.min(sum, Math.max(0, h - sum));		// all gaps together, shared by sign height
		int pos = (h - sum - gap) / 2;
		for (int y = 0; y < rows; y++) {
			int part = d[y] + d[y] * gap / sum;
			cy[y] = pos + part / 2;
			pos += part;
		}
		int mid[];
		if (bRG) {
			im.Rect(0, 0, w / 2 - 1, h - 1, myActivity.colorRed);
			im.Rect(w / 2, 0, w - 1, h - 1, myActivity.colorGreen);
			mid = new int[] {w / 4, w * 3 / 4};
		} else {
			im.Fill(Color.WHITE);
			mid = new int[] {w / 2};
		}
		int kind = group[groupAkt].sign[0].group;
		int span = w / mid.length;
		for (int cx : mid)
			for (int y = 0; y < rows; y++)
				for (int x = 0; x < cols; x++) {
					boolean visible = maskTyp == 1 ? (x == maskX && y == maskY) : maskTyp == 2 ? y == maskY
							: maskTyp == 3 ? x == maskX : maskTyp != 4 || y == maskY || y == maskY + 1;
					if (!visible) continue;
					int px = cx + (2 * x - cols + 1) * Math.min(2 * d[y], span / cols) / 2;
					String name = signName(y, x);
					if (kind == 1)
						im.DrawE(px, cy[y], name.charAt(1), d[y]);
					else if (kind == 2)
						im.DrawLandolt(px, cy[y], myActivity.atoi(name.substring(1)), d[y]);
					else {
						Bitmap bmp = myActivity.theOptotype.SignAlpha(kindName[kind], kind == 0 ? name.substring(1) : name, d[y]);
						if (bmp != null) im.Insert(bmp, px, cy[y]);
					}
				}
	}
}
