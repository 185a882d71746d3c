/*
 * Stand-in for the maker's optotype library (com.garretro.optotypelibrary), which is not in the
 * repository and no package registry serves. It has only the members the app calls.
 */
package com.garretro.optotypelibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The optotype library: every sign of the charts as a bitmap whose height is the size asked for.
 * Letters and numbers come from the default bold font, the Snellen E and the Landolt C are drawn
 * as geometry (five strokes high, gap and stroke one fifth), and the children's picture art is
 * missing, so each children's sign is a plain solid shape, one shape per sign of a set.
 *
 * Sign names: letters "A".."Z", ETDRS "C","D","H","K","N","O","R","S","V","Z", numbers "0".."9",
 * Numbers the same plus "pkt" (the decimal point), E and snellen "e" + direction (n, e, s, w),
 * C and landolt "c" + gap clock position ("c12", "c03"), child the set letter + sign 1..8
 * ("01".."08" for set '0', "L1".."L8" for set 'L').
 */
public class Optotype {

	static final String[] eNames = {"en", "ee", "es", "ew"};
	static final String[] cNames = {"c12", "c02", "c03", "c04", "c06", "c08", "c09", "c10"};
	// children's shapes 1..8: corners and inner radius of a star polygon (disc, triangle, diamond, star, hexagon, cross star, flower, three-star)
	static final int[] childCorners = {40, 3, 4, 5, 6, 4, 8, 3};
	static final float[] childInner = {0.997f, 0.5f, 0.707f, 0.4f, 0.866f, 0.3f, 0.65f, 0.25f};

	Context myContext;
	HashMap<String, String[]> groups = new HashMap<String, String[]>();
	LruCache<String, Bitmap> cache;		// signs already drawn, by group, name and size

	public Optotype(Context c, boolean bCache) {
		myContext = c;
		if (bCache)
			cache = new LruCache<String, Bitmap>(32 << 20) {
				protected int sizeOf(String key, Bitmap b) { return b.getByteCount(); }
			};
		groups.put("E", eNames);
		groups.put("snellen", eNames);
		groups.put("C", cNames);
		groups.put("landolt", cNames);
	}

	public void LoadLetters() {
		groups.put("letters", "ABCDEFGHIJKLMNOPQRSTUVWXYZ".split(""));
		groups.put("ETDRS", "CDHKNORSVZ".split(""));
	}

	public void LoadNumbers() {
		groups.put("numbers", "0123456789".split(""));
		groups.put("Numbers", "0 1 2 3 4 5 6 7 8 9 pkt".split(" "));
	}

	/** Adds the eight signs of a children's set to the group "child". */
	public void LoadChilds(char set) {
		ArrayList<String> names = new ArrayList<String>();
		if (groups.get("child") != null)
			names.addAll(Arrays.asList(groups.get("child")));
		for (int i = 1; i <= 8; i++)
			if (!names.contains("" + set + i))
				names.add("" + set + i);
		groups.put("child", names.toArray(new String[0]));
	}

	public String[] GetNames(String group) {
		return groups.get(group);
	}

	public int getNumSignsInGroup(String group) {
		String[] names = groups.get(group);
		return names == null ? 0 : names.length;
	}

	/** Height to width of the sign: a row of signs three sign widths apart is 3 * height / ratio. */
	public float GetRatio(String group, String sign) {
		Bitmap b = SignAlpha(group, sign, 100);
		return b == null ? 1 : 100f / b.getWidth();
	}

	/** The sign in black on a transparent ground. */
	public Bitmap Sign(String group, String sign, int size) {
		Bitmap b = SignAlpha(group, sign, size);
		return b == null ? null : b.copy(Bitmap.Config.ARGB_8888, false);
	}

	/** The sign as an alpha mask size pixels high, null for a sign the group does not have. */
	public Bitmap SignAlpha(String group, String sign, int size) {
		String key = group + "/" + sign + "/" + size;
		Bitmap b = cache == null ? null : cache.get(key);
		if (b == null && groups.get(group) != null && Arrays.asList(groups.get(group)).contains(sign)) {
			b = draw(group, sign, Math.max(1, size));
			if (cache != null)
				cache.put(key, b);
		}
		return b;
	}

	/** Prescales: the sign at the height MainActivity.CalcD gives for this distance, visus and pitch. */
	public Bitmap SignAlpha(String group, String sign, int distance, int milliVisus, double pitch) {
		double d = distance * 10.0 * Math.tan(Math.PI / (milliVisus / 1000.0 * 10800 * 2)) / pitch;
		return SignAlpha(group, sign, (int) (d + 0.5));
	}

	Bitmap draw(String group, String sign, int size) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		float u = size / 5f, m = size / 2f;
		if (group.equals("E") || group.equals("snellen") || group.equals("C") || group.equals("landolt")) {
			Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ALPHA_8);
			Canvas c = new Canvas(b);
			if (sign.startsWith("e")) {
				// E open to the east, turned to the direction
				c.rotate(("nesw".indexOf(sign.charAt(1)) - 1) * 90, m, m);
				c.drawRect(0, 0, u, size, p);
				for (int i = 0; i < 5; i += 2)
					c.drawRect(0, i * u, size, (i + 1) * u, p);
			} else {
				// ring, gap drawn at 12 o'clock and turned 30 degrees per hour
				c.rotate(Integer.parseInt(sign.substring(1)) * 30, m, m);
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(u);
				c.drawCircle(m, m, m - u / 2, p);
				p.setStyle(Paint.Style.FILL);
				p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				c.drawRect(m - u / 2, -1, m + u / 2, m, p);
			}
			return b;
		}
		if (group.equals("child")) {
			int i = Integer.parseInt(sign.substring(1)) - 1, n = childCorners[i];
			Path path = new Path();
			for (int k = 0; k < 2 * n; k++) {
				double a = Math.PI * k / n - Math.PI / 2;
				float r = k % 2 == 0 ? 1 : childInner[i];
				if (k == 0)
					path.moveTo(0, -1);
				else
					path.lineTo((float) (r * Math.cos(a)), (float) (r * Math.sin(a)));
			}
			path.close();
			RectF bounds = new RectF();
			path.computeBounds(bounds, true);
			Matrix mx = new Matrix();
			mx.setRectToRect(bounds, new RectF(0, 0, size, size), Matrix.ScaleToFit.FILL);
			path.transform(mx);
			Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ALPHA_8);
			new Canvas(b).drawPath(path, p);
			return b;
		}
		// letters and digits: the glyph's ink scaled to the height, the point sits on the digits' baseline
		String t = sign.equals("pkt") ? "." : sign;
		Rect r = new Rect(), h = new Rect();
		p.setTypeface(Typeface.DEFAULT_BOLD);
		p.setTextSize(100);
		p.getTextBounds(t, 0, 1, r);
		p.getTextBounds(t.equals(".") ? "0" : t, 0, 1, h);
		float k = (float) size / h.height();
		p.setTextSize(100 * k);
		Bitmap b = Bitmap.createBitmap(Math.max(1, Math.round(r.width() * k)), size, Bitmap.Config.ALPHA_8);
		new Canvas(b).drawText(t, -r.left * k, -h.top * k, p);
		return b;
	}
}
