package com.garretro.miniphor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Random;

/**
 * The app's drawing surface: a mutable ARGB bitmap, optionally tied to an ImageView layer.
 * Drawing primitives set pixels (PorterDuff SRC, no anti-aliasing), so colour 0 punches
 * transparency; Insert and the optotypes blend. (x,y) of signs and inserted bitmaps is their
 * centre, Rect and Line take inclusive corners and end points.
 *
 * A pg3 file is a header followed by image bytes BitmapFactory decodes (big endian):
 * "PG3\0", int headerSize, int version, int testfeld, int distance, int midX, int midY,
 * int payload length, then filenameChk as writeUTF. Files without the magic have header size 0.
 */
public class Image {
	private static final int PG3_FIX = 32;	// Bytes vor filenameChk

	MainActivity myActivity;
	private ImageView myView;
	private Bitmap bmp;
	private HeaderInfo headerInfo;
	private int bgColor = Color.TRANSPARENT;
	private boolean bMapped2Screen2 = false;

	public Image(MainActivity a, ImageView v, int width, int height) {
		myActivity = a;
		myView = v;
		bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		headerInfo = defaultPG3Header();
	}
	/**
	 * scaled: the drawable is stretched to screen size, otherwise the image takes its pixel size.
	 */
	public Image(MainActivity a, ImageView v, int resId, boolean scaled) {
		this(a, v, MainActivity.theScreenSizePX.x, MainActivity.theScreenSizePX.y);
		LoadFromResource(resId, scaled);
	}

	public int GetWidth() { return bmp.getWidth(); }
	public int GetHeight() { return bmp.getHeight(); }
	public Bitmap GetBitmap() { return bmp; }
	public Canvas getCanvas() { return new Canvas(bmp); }
	public ImageView GetView() { return myView; }
	public int GetPixel(int x, int y) { return bmp.getPixel(x, y); }
	public int getBackgroundColor() { return bgColor; }
	public HeaderInfo getHeaderInfo() { return headerInfo; }
	public void setHeaderInfo(HeaderInfo hi) { headerInfo = hi; }
	public void recycle() { bmp.recycle(); }

	public int[] GetLine(int y) {
		int[] zeile = new int[bmp.getWidth()];
		bmp.getPixels(zeile, 0, zeile.length, 0, y, zeile.length, 1);
		return zeile;
	}
	public void SetLine(int y, int[] colors) {
		bmp.setPixels(colors, 0, bmp.getWidth(), 0, y, bmp.getWidth(), 1);
	}

	// for bitmaps the colour's alpha counts, so they are drawn with an opaque one
	private static Paint srcPaint(int color) {
		Paint p = new Paint();
		p.setAntiAlias(false);
		p.setColor(color);
		p.setStyle(Paint.Style.FILL);
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		return p;
	}

	// ---------------------------------------------------------------- Screen2 (sep 5/6)
	/**
	 * While on, drawing calls go to the second display instead of the bitmap, in its pixel
	 * scale around the main screen centre.
	 */
	public void map2Screen2(boolean on) { bMapped2Screen2 = on && myActivity.screen2 != null; }
	public boolean isMapped2Scrren2() { return bMapped2Screen2; }
	private int sx(int x) { return myActivity.screen2.getScr2MappedX(x); }
	private int sy(int y) { return myActivity.screen2.getScr2MappedY(y); }
	private double sq() { return myActivity.screen2.getPitchQ(); }

	// ---------------------------------------------------------------- Grundelemente
	public void Fill(int color) {
		bgColor = color;
		if (bMapped2Screen2) {
			myActivity.screen2.clear(color);
			return;
		}
		bmp.eraseColor(color);
	}
	public void fillTransparent() {
		bgColor = Color.TRANSPARENT;
		if (bMapped2Screen2) {
			myActivity.screen2.erase();
			return;
		}
		bmp.eraseColor(Color.TRANSPARENT);
	}

	public void Rect(int x1, int y1, int x2, int y2, int color) {
		if (bMapped2Screen2) {
			myActivity.screen2.rect(sx(x1), sy(y1), sx(x2), sy(y2), color);
			return;
		}
		new Canvas(bmp).drawRect(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2) + 1, Math.max(y1, y2) + 1, srcPaint(color));
	}

	/**
	 * The line is stroke pixels thick, centred on the line; axis-parallel lines are exact
	 * rectangles (Line(0,5,9,5,3,c) fills rows 4..6, columns 0..9).
	 */
	public void Line(int x1, int y1, int x2, int y2, int stroke, int color) {
		if (bMapped2Screen2) {
			myActivity.screen2.line(sx(x1), sy(y1), sx(x2), sy(y2), (int) (stroke * sq() + 0.5), color);
			return;
		}
		int a = stroke / 2;
		if (y1 == y2)
			Rect(x1, y1 - a, x2, y1 - a + stroke - 1, color);
		else if (x1 == x2)
			Rect(x1 - a, y1, x1 - a + stroke - 1, y2, color);
		else {
			Paint p = srcPaint(color);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(stroke);
			new Canvas(bmp).drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, p);
		}
	}

	/**
	 * A bar width wide at sub-pixel x, from row y1 to y2; edge pixels are blended by coverage.
	 */
	public void verticalLine(double x, double y1, double y2, double width, int color) {
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(color);
		float l = (float) (x + 0.5 - width / 2);
		new Canvas(bmp).drawRect(l, (float) Math.min(y1, y2), l + (float) width, (float) Math.max(y1, y2) + 1, p);
	}

	public void Circle(int cx, int cy, int rInner, int rOuter, int color) {
		Circle(cx, cy, rInner, rOuter, color, 15);
	}
	/**
	 * Ring between rInner and rOuter (rInner 0: disc). quadrantMask: 1 upper right, 2 upper left,
	 * 4 lower left, 8 lower right. On Screen2 the hole is drawn in getBackgroundColor().
	 */
	public void Circle(int cx, int cy, int rInner, int rOuter, int color, int quadrantMask) {
		if (bMapped2Screen2) {
			myActivity.screen2.circle(sx(cx), sy(cy), rOuter * sq(), rOuter * sq(), color);
			if (rInner > 0)
				myActivity.screen2.circle(sx(cx), sy(cy), rInner * sq(), rInner * sq(), bgColor);
			return;
		}
		float mx = cx + 0.5f, my = cy + 0.5f, r = rOuter + 1;
		Path ring = new Path();
		ring.setFillType(Path.FillType.EVEN_ODD);
		ring.addCircle(mx, my, rOuter, Path.Direction.CW);
		if (rInner > 0)
			ring.addCircle(mx, my, rInner, Path.Direction.CW);
		Canvas c = new Canvas(bmp);
		if (quadrantMask != 15) {
			Path clip = new Path();
			if ((quadrantMask & 1) != 0) clip.addRect(mx, my - r, mx + r, my, Path.Direction.CW);
			if ((quadrantMask & 2) != 0) clip.addRect(mx - r, my - r, mx, my, Path.Direction.CW);
			if ((quadrantMask & 4) != 0) clip.addRect(mx - r, my, mx, my + r, Path.Direction.CW);
			if ((quadrantMask & 8) != 0) clip.addRect(mx, my, mx + r, my + r, Path.Direction.CW);
			c.clipPath(clip);
		}
		c.drawPath(ring, srcPaint(color));
	}

	private void polygon(int color, float... xy) {
		Path p = new Path();
		p.moveTo(xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2)
			p.lineTo(xy[i], xy[i + 1]);
		p.close();
		new Canvas(bmp).drawPath(p, srcPaint(color));
	}

	public void Triangle(int x1, int y1, int x2, int y2, int x3, int y3, int color) {
		if (bMapped2Screen2) {
			myActivity.screen2.triangle(sx(x1), sy(y1), sx(x2), sy(y2), sx(x3), sy(y3), color);
			return;
		}
		polygon(color, x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, x3 + 0.5f, y3 + 0.5f);
	}

	public void Raute(int x1, int y1, int x2, int y2, int color) {
		Raute(x1, y1, x2, y2, color, true, true);
	}
	/**
	 * Diamond in the box x1,y1..x2,y2, drawn row by row: evenRows/oddRows choose the rows drawn,
	 * for the row-interleaved separations 1 and 2.
	 */
	public void Raute(int x1, int y1, int x2, int y2, int color, boolean evenRows, boolean oddRows) {
		double mx = (x1 + x2) / 2.0, my = (y1 + y2) / 2.0;
		double hw = (x2 - x1) / 2.0, hh = (y2 - y1) / 2.0;
		for (int y = y1; y <= y2; y++) {
			if (((y & 1) == 0) ? !evenRows : !oddRows)
				continue;
			double w = hh == 0 ? hw : hw * (1 - Math.abs(y - my) / hh);
			Rect((int) Math.round(mx - w), y, (int) Math.round(mx + w), y, color);
		}
	}

	/**
	 * Pointer from (x1,y1), widthInner wide, to (x2,y2), widthOuter wide.
	 */
	public void zeiger(int x1, int y1, int x2, int y2, int widthInner, int widthOuter, int color) {
		if (bMapped2Screen2) {
			myActivity.screen2.line(sx(x1), sy(y1), sx(x2), sy(y2), (int) ((widthInner + widthOuter) / 2.0 * sq() + 0.5), color);
			return;
		}
		double len = Math.hypot(x2 - x1, y2 - y1);
		if (len == 0)
			return;
		float nx = (float) (-(y2 - y1) / len / 2), ny = (float) ((x2 - x1) / len / 2);
		float ax = x1 + 0.5f, ay = y1 + 0.5f, bx = x2 + 0.5f, by = y2 + 0.5f;
		polygon(color, ax + nx * widthInner, ay + ny * widthInner, bx + nx * widthOuter, by + ny * widthOuter,
				bx - nx * widthOuter, by - ny * widthOuter, ax - nx * widthInner, ay - ny * widthInner);
	}

	/**
	 * Fills everything outside the centred MKH field (the square ScreenHelper draws for the MKH
	 * background) with color, leaving the field itself as it is.
	 */
	public void mkhRahmen(int color) {
		int s = (int) (myActivity.mkhSize * myActivity.theMiniFactor * myActivity.theDistance / 5500.0 / myActivity.thePitch);
		int w = bmp.getWidth(), h = bmp.getHeight();
		int l = w / 2 - s / 2, t = h / 2 - s / 2, r = w / 2 + s / 2, b = h / 2 + s / 2;
		Rect(0, 0, w - 1, t - 1, color);
		Rect(0, b, w - 1, h - 1, color);
		Rect(0, t, l - 1, b - 1, color);
		Rect(r, t, w - 1, b - 1, color);
	}

	/**
	 * Random black and white dots of n×n pixels.
	 */
	public void noise(int n) {
		Random rnd = new Random();
		int w = bmp.getWidth();
		int[] zeile = new int[w];
		for (int y = 0; y < bmp.getHeight(); y++) {
			if (y % n == 0)
				for (int x = 0; x < w; x++)
					zeile[x] = (x % n != 0) ? zeile[x - 1] : (rnd.nextBoolean() ? Color.WHITE : Color.BLACK);
			SetLine(y, zeile);
		}
	}

	/**
	 * Percent values, 100/100/100 leaves the image unchanged: gamma first (100/gamma as
	 * exponent), then contrast around 128, then brightness as factor. Alpha is kept.
	 */
	public void Adjust(int bright, int contrast, int gamma) {
		if (bright == 100 && contrast == 100 && gamma == 100)
			return;
		int[] lut = new int[256];
		for (int i = 0; i < 256; i++) {
			double v = 255.0 * Math.pow(i / 255.0, 100.0 / gamma);
			v = ((v - 128) * contrast / 100.0 + 128) * bright / 100.0;
			lut[i] = (int) Math.max(0, Math.min(255, Math.round(v)));
		}
		for (int y = 0; y < bmp.getHeight(); y++) {
			int[] z = GetLine(y);
			for (int x = 0; x < z.length; x++)
				z[x] = Color.argb(Color.alpha(z[x]), lut[Color.red(z[x])], lut[Color.green(z[x])], lut[Color.blue(z[x])]);
			SetLine(y, z);
		}
	}

	// ---------------------------------------------------------------- Bitmaps einfügen
	public void Insert(Bitmap b, int cx, int cy) {
		new Canvas(bmp).drawBitmap(b, cx - b.getWidth() / 2, cy - b.getHeight() / 2, null);
	}
	/**
	 * Draws the alpha of b in color, centred.
	 */
	public void Insert(Bitmap b, int color, int cx, int cy) {
		Paint p = new Paint();
		p.setColor(color);
		Bitmap a = b.getConfig() == Bitmap.Config.ALPHA_8 ? b : b.extractAlpha();
		new Canvas(bmp).drawBitmap(a, cx - b.getWidth() / 2, cy - b.getHeight() / 2, p);
		if (a != b)
			a.recycle();
	}
	public void InsertScaled(Bitmap b, float scale, int cx, int cy) {
		float w = b.getWidth() * scale / 2, h = b.getHeight() * scale / 2;
		new Canvas(bmp).drawBitmap(b, null, new RectF(cx - w, cy - h, cx + w, cy + h), new Paint(Paint.FILTER_BITMAP_FLAG));
	}
	// src (or its part srcRect) stretched over the whole image, pixels replaced
	private void zeichne(Bitmap src, Rect srcRect) {
		Paint p = srcPaint(Color.BLACK);
		p.setFilterBitmap(true);
		new Canvas(bmp).drawBitmap(src, srcRect, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), p);
	}

	// ---------------------------------------------------------------- Sehzeichen
	/**
	 * Snellen E, size px high, its legs pointing to dir (n/e/s/w, either case).
	 */
	public void DrawE(int cx, int cy, char dir, int size) {
		drawE(cx, cy, dir, size, Color.BLACK);
	}
	private void drawE(int cx, int cy, char dir, int size, int color) {
		float u = size / 5f, l = cx - size / 2f, t = cy - size / 2f;
		// E nach Osten im 5×5-Raster: Rücken und drei Balken
		int[][] teile = {{0, 0, 1, 5}, {1, 0, 5, 1}, {1, 2, 5, 3}, {1, 4, 5, 5}};
		Canvas c = new Canvas(bmp);
		Paint p = srcPaint(color);
		for (int[] r : teile) {
			int ax = r[0], ay = r[1], bx = r[2], by = r[3];
			switch (Character.toLowerCase(dir)) {
				case 'w': ax = 5 - r[2]; bx = 5 - r[0]; break;
				case 'n': ax = r[1]; bx = r[3]; ay = 5 - r[2]; by = 5 - r[0]; break;
				case 's': ax = r[1]; bx = r[3]; ay = r[0]; by = r[2]; break;
			}
			c.drawRect(l + ax * u, t + ay * u, l + bx * u, t + by * u, p);
		}
	}

	public void DrawLandolt(int cx, int cy, int gap, int size) {
		DrawLandolt(cx, cy, gap, size, Color.BLACK);
	}
	/**
	 * Landolt ring size px across, stroke and gap size/5, the gap at clock position gap (12 up,
	 * 3 right; 2, 4, 8 and 10 are the diagonals).
	 */
	public void DrawLandolt(int cx, int cy, int gap, int size, int color) {
		float mx = cx + 0.5f, my = cy + 0.5f, r = size / 2f;
		int grad = (gap % 3 == 0) ? gap * 30 : (gap < 3 ? 45 : gap < 6 ? 135 : gap < 9 ? 225 : 315);
		Path ring = new Path();
		ring.setFillType(Path.FillType.EVEN_ODD);
		ring.addCircle(mx, my, r, Path.Direction.CW);
		ring.addCircle(mx, my, r - size / 5f, Path.Direction.CW);
		Canvas c = new Canvas(bmp);
		c.rotate(grad, mx, my);
		c.clipOutRect(new RectF(mx - size / 10f, my - r - 1, mx + size / 10f, my));
		c.drawPath(ring, srcPaint(color));
	}

	private static boolean isLandolt(String s) { return s.length() > 1 && s.charAt(0) == 'c' && Character.isDigit(s.charAt(1)); }
	private static boolean isE(String s) { return s.length() > 1 && (s.charAt(0) == 'E' || s.charAt(0) == 'e') && "nesowNESOW".indexOf(s.charAt(1)) >= 0; }

	/**
	 * Scheme sign names: "cNN…" Landolt with gap NN, "E" plus direction a Snellen E, digits from
	 * the numbers and anything else from the letters of theOptotype; text if it has no such sign.
	 */
	private void zeichen(int cx, int cy, String name, int size, int color) {
		if (isLandolt(name)) {
			int n = (name.length() > 2 && Character.isDigit(name.charAt(2))) ? 3 : 2;
			DrawLandolt(cx, cy, Integer.parseInt(name.substring(1, n)), size, color);
		} else if (isE(name))
			drawE(cx, cy, name.charAt(1), size, color);
		else {
			Bitmap b = myActivity.theOptotype.SignAlpha(Character.isDigit(name.charAt(0)) ? "numbers" : "letters", name, size);
			if (b != null)
				Insert(b, color, cx, cy);
			else {
				Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
				p.setColor(color);
				p.setTextSize(size);
				p.setTextAlign(Paint.Align.CENTER);
				Rect r = new Rect();
				p.getTextBounds(name, 0, name.length(), r);
				new Canvas(bmp).drawText(name, cx, cy - r.exactCenterY(), p);
			}
		}
	}
	public void DrawSign(int cx, int cy, String sign, int sizePx) {
		zeichen(cx, cy, sign, sizePx, Color.BLACK);
	}
	/**
	 * Sign height from MainActivity.CalcD for the distance and milli-visus.
	 */
	public void DrawSign(int cx, int cy, String sign, int distance, int milliVisus) {
		zeichen(cx, cy, sign, myActivity.CalcD(distance, milliVisus), Color.BLACK);
	}
	public void DrawSignInColor(int cx, int cy, String text, int size, int color) {
		zeichen(cx, cy, text, size, color);
	}
	public Point getSignSize(String sign, int distance, int milliVisus) {
		int size = myActivity.CalcD(distance, milliVisus);
		if (isLandolt(sign) || isE(sign))
			return new Point(size, size);
		Bitmap b = myActivity.theOptotype.SignAlpha(Character.isDigit(sign.charAt(0)) ? "numbers" : "letters", sign, size);
		return b == null ? new Point(size, size) : new Point(b.getWidth(), b.getHeight());
	}

	// ---------------------------------------------------------------- Stereo
	private static Bitmap passend(Image i, int w, int h) {
		Bitmap b = i.GetBitmap();
		return (b.getWidth() == w && b.getHeight() == h) ? b : Bitmap.createScaledBitmap(b, w, h, true);
	}
	/**
	 * Combines left and right into dst for separation mode; areas no eye gets keep the colour
	 * dst had at pixel (0,0). 0 and unknown: right over left; 1/2: even rows left/right, odd rows
	 * the other; 3/4: left/right image in the top half, the other in the bottom half; 5/6: only
	 * the right/left image (the other is on Screen2); 7: the middle halves side by side unscaled;
	 * 8: the centre dw×dh of each through the mirror calibration; 9: side by side, each squeezed
	 * to half width; 21/22: only the right/left image.
	 */
	private void combine(Bitmap dst, Image left, Image right, int mode) {
		int w = dst.getWidth(), h = dst.getHeight();
		Canvas c = new Canvas(dst);
		Paint p = srcPaint(Color.BLACK);
		p.setFilterBitmap(true);
		c.drawColor(dst.getPixel(0, 0), PorterDuff.Mode.SRC);
		switch (mode) {
			case 1: case 2: {
				Bitmap l = passend(left, w, h), r = passend(right, w, h);
				int[] zeile = new int[w];
				for (int y = 0; y < h; y++) {
					(((y & 1) == 0) == (mode == 1) ? l : r).getPixels(zeile, 0, w, 0, y, w, 1);
					dst.setPixels(zeile, 0, w, 0, y, w, 1);
				}
				break;
			}
			case 3: case 4:
				c.drawBitmap((mode == 3 ? left : right).GetBitmap(), null, new Rect(0, 0, w, h / 2), p);
				c.drawBitmap((mode == 3 ? right : left).GetBitmap(), null, new Rect(0, h / 2, w, h), p);
				break;
			case 5: case 21:
				c.drawBitmap(right.GetBitmap(), null, new Rect(0, 0, w, h), p);
				break;
			case 6: case 22:
				c.drawBitmap(left.GetBitmap(), null, new Rect(0, 0, w, h), p);
				break;
			case 7: {
				int lw = left.GetWidth(), rw = right.GetWidth();
				c.drawBitmap(left.GetBitmap(), new Rect(lw / 4, 0, lw / 4 + lw / 2, left.GetHeight()), new Rect(0, 0, w / 2, h), p);
				c.drawBitmap(right.GetBitmap(), new Rect(rw / 4, 0, rw / 4 + rw / 2, right.GetHeight()), new Rect(w / 2, 0, w, h), p);
				break;
			}
			case 8: {
				ScreenHelper.MirrorSep_CalibData k = myActivity.screenHelper.mirrorSep_CalibData;
				Bitmap l = Bitmap.createBitmap(passend(left, w, h), k.lese_x_start, k.lese_y_start, k.dw, k.dh);
				Bitmap r = Bitmap.createBitmap(passend(right, w, h), k.lese_x_start, k.lese_y_start, k.dw, k.dh);
				c.drawBitmap(l, k.getLeftMatrix(1), new Paint());
				c.drawBitmap(r, k.getRightMatrix(1), new Paint());
				l.recycle();
				r.recycle();
				break;
			}
			case 9:
				c.drawBitmap(left.GetBitmap(), null, new Rect(0, 0, w / 2, h), p);
				c.drawBitmap(right.GetBitmap(), null, new Rect(w / 2, 0, w, h), p);
				break;
			default:
				c.drawBitmap(left.GetBitmap(), null, new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
				c.drawBitmap(right.GetBitmap(), null, new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
		}
	}
	/**
	 * Combines by the current separation (MainActivity.theSep).
	 */
	public void CombineStereo(Image left, Image right) {
		combine(bmp, left, right, myActivity.theSep);
	}
	public void CombineStereo(Image left, Image right, int mode) {
		combine(bmp, left, right, mode);
	}
	/**
	 * As CombineStereo, but only the pixels inside area change.
	 */
	public void combineStereo(Image left, Image right, Rect area) {
		Bitmap tmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
		combine(tmp, left, right, myActivity.theSep);
		new Canvas(bmp).drawBitmap(tmp, area, area, srcPaint(Color.BLACK));
		tmp.recycle();
	}
	/**
	 * Shows the pair combined for the current separation, mirrored when set, on the work layer.
	 */
	public void Show3D(final Image left, final Image right) {
		onUi(new Runnable() {
			@Override
			public void run() {
				myActivity.screenHelper.setTestZeichenAndShow(left, right);
			}
		});
	}

	/**
	 * Sep 8: the image becomes screen size, black, with the old content fitted into the centred
	 * dw×dh region that CombineStereo maps onto the mirror areas.
	 */
	public void scaleForMirrorSep() {
		ScreenHelper.MirrorSep_CalibData k = myActivity.screenHelper.mirrorSep_CalibData;
		Bitmap alt = bmp;
		bmp = Bitmap.createBitmap(MainActivity.theScreenSizePX.x, MainActivity.theScreenSizePX.y, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.BLACK);
		float f = Math.min(k.dw / (float) alt.getWidth(), k.dh / (float) alt.getHeight());
		int w = (int) (alt.getWidth() * f), h = (int) (alt.getHeight() * f);
		int x = k.lese_x_start + (k.dw - w) / 2, y = k.lese_y_start + (k.dh - h) / 2;
		new Canvas(bmp).drawBitmap(alt, null, new Rect(x, y, x + w, y + h), new Paint(Paint.FILTER_BITMAP_FLAG));
		alt.recycle();
	}
	// Screen-size image of one half (0 left, 1 right) of a side-by-side bitmap
	private Image haelfte(Bitmap sbs, int half) {
		Image i = new Image(myActivity, null, MainActivity.theScreenSizePX.x, MainActivity.theScreenSizePX.y);
		int w = sbs.getWidth() / 2;
		i.zeichne(sbs, new Rect(half * w, 0, half * w + w, sbs.getHeight()));
		return i;
	}
	private void mirrorAus(Image l, Image r) {
		l.scaleForMirrorSep();
		if (r != l)
			r.scaleForMirrorSep();
		combine(bmp, l, r, 8);
		l.recycle();
		if (r != l)
			r.recycle();
	}
	/**
	 * Sep 8 layout of a side-by-side file into this screen-size image; b2D puts the left half
	 * into both areas.
	 */
	public void loadForMirrorSep(String sbsFile, boolean b2D) {
		byte[] d = readFile(sbsFile, Integer.MAX_VALUE);
		Bitmap b = decode(d);
		if (b == null)
			return;
		setHeader(d);
		Image l = haelfte(b, 0);
		mirrorAus(l, b2D ? l : haelfte(b, 1));
		b.recycle();
	}
	/**
	 * Sep 8 layout of two single files, left and right.
	 */
	public void loadForMirrorsep(String leftFile, String rightFile) {
		Image l = new Image(myActivity, null, MainActivity.theScreenSizePX.x, MainActivity.theScreenSizePX.y);
		if (!l.Load(leftFile))
			return;
		Image r = l;
		if (!rightFile.equals(leftFile)) {
			r = new Image(myActivity, null, l.GetWidth(), l.GetHeight());
			r.Load(rightFile);
		}
		headerInfo = l.headerInfo;
		mirrorAus(l, r);
	}
	/**
	 * Both halves of a side-by-side file, combined into this image by the current separation.
	 */
	public void loadSBS(String sbsFile) {
		byte[] d = readFile(sbsFile, Integer.MAX_VALUE);
		Bitmap b = decode(d);
		if (b == null)
			return;
		setHeader(d);
		Image l = haelfte(b, 0), r = haelfte(b, 1);
		CombineStereo(l, r);
		l.recycle();
		r.recycle();
		b.recycle();
	}
	/**
	 * The left half of a side-by-side file, stretched into target (for 2D).
	 */
	public static void loadSBS(String sbsFile, Image target, Object unused) {
		byte[] d = readFile(sbsFile, Integer.MAX_VALUE);
		Bitmap b = decode(d);
		if (b == null)
			return;
		target.setHeader(d);
		target.zeichne(b, new Rect(0, 0, b.getWidth() / 2, b.getHeight()));
		b.recycle();
	}

	// ---------------------------------------------------------------- Anzeige
	private void onUi(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			myActivity.mMsgHandler.post(r);
	}
	/**
	 * Shows the image as the test sign through ScreenHelper (background, mirroring and
	 * separation applied), without test field, description or contrast filter.
	 */
	public void Show() {
		onUi(new Runnable() {
			@Override
			public void run() {
				ScreenHelper sh = myActivity.screenHelper;
				sh.setTestfeld(ScreenHelper.TF_NONE);
				sh.setTestzeichen(Image.this);
				sh.setDesc(null);
				sh.setContrast(100000);
				sh.show();
			}
		});
	}
	/**
	 * Puts the bitmap as it is on its view, or on the test-sign layer when it has none.
	 */
	public void showDirect() {
		onUi(new Runnable() {
			@Override
			public void run() {
				ImageView v = myView != null ? myView : (ImageView) myActivity.findViewById(R.id.LayerTestZeichen);
				v.setImageBitmap(bmp);
				v.setVisibility(View.VISIBLE);
				v.bringToFront();
				v.invalidate();
			}
		});
	}

	// ---------------------------------------------------------------- Dateien
	/**
	 * scaled: stretched to this image's size, otherwise the image takes the drawable's pixel size.
	 */
	public void LoadFromResource(int resId, boolean scaled) {
		LoadFromResource(resId, scaled ? bmp.getWidth() : 0, scaled ? bmp.getHeight() : 0);
	}
	public void LoadFromResource(int resId, int width, int height) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inScaled = false;
		Bitmap b = BitmapFactory.decodeResource(myActivity.getResources(), resId, op);
		if (width <= 0) {
			width = b.getWidth();
			height = b.getHeight();
		}
		if (width != bmp.getWidth() || height != bmp.getHeight()) {
			bmp.recycle();
			bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		zeichne(b, null);
		b.recycle();
	}
	/**
	 * jpg, png or pg3, stretched to this image's size; a pg3's header becomes this image's.
	 */
	public boolean Load(String file) {
		byte[] d = readFile(file, Integer.MAX_VALUE);
		Bitmap b = decode(d);
		if (b == null)
			return false;
		setHeader(d);
		zeichne(b, null);
		b.recycle();
		return true;
	}
	private void setHeader(byte[] d) {
		HeaderInfo hi = new HeaderInfo();
		headerInfo = loadPG3Header(d, hi) > 0 ? hi : defaultPG3Header();
	}
	/**
	 * ".pg3" as pg3, ".png" as png, anything else as jpg.
	 */
	public boolean Save(String file) {
		String f = file.toLowerCase();
		if (f.endsWith(".pg3"))
			return saveAsPG3(file);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			boolean ok = bmp.compress(f.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, fos);
			fos.close();
			return ok;
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * Header from getHeaderInfo (filenameChk set to the file's name), then the image as png.
	 */
	public boolean saveAsPG3(String file) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
		headerInfo.filenameChk = new File(file).getName();
		return writePG3(file, headerInfo, png.toByteArray());
	}

	private static byte[] readFile(String file, int max) {
		File f = new File(file);
		if (!f.isFile())
			return null;
		byte[] d = new byte[(int) Math.min(f.length(), max)];
		try {
			FileInputStream in = new FileInputStream(f);
			try {
				int n = 0, r;
				while (n < d.length && (r = in.read(d, n, d.length - n)) > 0)
					n += r;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
		return d;
	}
	private static Bitmap decode(byte[] d) {
		if (d == null)
			return null;
		int hs = getPG3HeaderSize(d);
		return BitmapFactory.decodeByteArray(d, hs, d.length - hs);
	}
	private static boolean writePG3(String file, HeaderInfo hi, byte[] daten) {
		try {
			ByteArrayOutputStream name = new ByteArrayOutputStream();
			new DataOutputStream(name).writeUTF(hi.filenameChk == null ? "" : hi.filenameChk);
			DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
			try {
				out.write(new byte[]{'P', 'G', '3', 0});
				out.writeInt(PG3_FIX + name.size());
				out.writeInt(hi.version);
				out.writeInt(hi.testfeld);
				out.writeInt(hi.distance);
				out.writeInt(hi.midX);
				out.writeInt(hi.midY);
				out.writeInt(daten.length);
				name.writeTo(out);
				out.write(daten);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Version 0, no test field (ScreenHelper.TF_NONE), distance 0, field centred (midX, midY 0).
	 */
	public static HeaderInfo defaultPG3Header() {
		HeaderInfo hi = new HeaderInfo();
		hi.testfeld = ScreenHelper.TF_NONE;
		hi.filenameChk = "";
		return hi;
	}
	/**
	 * Fills out from the header at the start of data and returns the header size, 0 when data
	 * is no pg3.
	 */
	public static int loadPG3Header(byte[] data, HeaderInfo out) {
		if (data == null || data.length < PG3_FIX + 2 || data[0] != 'P' || data[1] != 'G' || data[2] != '3' || data[3] != 0)
			return 0;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 4, data.length - 4));
			int size = in.readInt();
			out.version = in.readInt();
			out.testfeld = in.readInt();
			out.distance = in.readInt();
			out.midX = in.readInt();
			out.midY = in.readInt();
			in.readInt();
			out.filenameChk = in.readUTF();
			return size;
		} catch (IOException e) {
			return 0;
		}
	}
	/**
	 * The header of file, or the default header when it has none.
	 */
	public static HeaderInfo loadPG3Header(String file) {
		HeaderInfo hi = new HeaderInfo();
		return loadPG3Header(readFile(file, 4096), hi) > 0 ? hi : defaultPG3Header();
	}
	public static int getPG3HeaderSize(byte[] fileBytes) {
		return loadPG3Header(fileBytes, new HeaderInfo());
	}
	public static int getPG3HeaderSize(String file) {
		return getPG3HeaderSize(readFile(file, 4096));
	}
	/**
	 * -1 when the file is missing or no pg3.
	 */
	public static int getPg3Version(String file) {
		HeaderInfo hi = new HeaderInfo();
		return loadPG3Header(readFile(file, 4096), hi) > 0 ? hi.version : -1;
	}
	/**
	 * True when the header is valid, the file is exactly header plus the stored payload length
	 * and the payload has a decodable image size.
	 */
	public static boolean checkPG3file(String file) {
		byte[] d = readFile(file, Integer.MAX_VALUE);
		int hs = getPG3HeaderSize(d);
		if (hs <= 0 || d.length != hs + ByteBuffer.wrap(d).getInt(PG3_FIX - 4))
			return false;
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(d, hs, d.length - hs, op);
		return op.outWidth > 0 && op.outHeight > 0;
	}
	/**
	 * Pixel size of a jpg, png or pg3 without decoding it; (-1,-1) when it cannot be read.
	 */
	public static Point GetSize(String file, boolean unused) {
		byte[] d = readFile(file, Integer.MAX_VALUE);
		if (d == null)
			return new Point(-1, -1);
		int hs = getPG3HeaderSize(d);
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(d, hs, d.length - hs, op);
		return new Point(op.outWidth, op.outHeight);
	}
	/**
	 * A side-by-side pair is more than twice as wide as high.
	 */
	public static boolean isSideBySide(String file) {
		Point p = GetSize(file, false);
		return p.x > 0 && p.x > 2 * p.y;
	}
	/**
	 * True once 10 different colours are found; fewer means a broken or empty decode.
	 */
	public static boolean checkFor10Colors(Bitmap b) {
		HashSet<Integer> farben = new HashSet<Integer>();
		int[] zeile = new int[b.getWidth()];
		for (int y = 0; y < b.getHeight(); y++) {
			b.getPixels(zeile, 0, zeile.length, 0, y, zeile.length, 1);
			for (int c : zeile) {
				farben.add(c);
				if (farben.size() >= 10)
					return true;
			}
		}
		return false;
	}
	/**
	 * The jpg's bytes behind a default header.
	 */
	public static void jpg2pg3(String src, String dstPg3) {
		byte[] d = readFile(src, Integer.MAX_VALUE);
		if (d == null)
			return;
		HeaderInfo hi = defaultPG3Header();
		hi.filenameChk = new File(dstPg3).getName();
		writePG3(dstPg3, hi, d);
	}
	public static void gifToPg3(String srcGif, String dstPg3) {
		jpg2pg3(srcGif, dstPg3);
	}
	/**
	 * Writes the pg3's image bytes without the header.
	 */
	public static boolean pg3ToGif(String srcPg3, String dstGif) {
		byte[] d = readFile(srcPg3, Integer.MAX_VALUE);
		int hs = getPG3HeaderSize(d);
		if (hs <= 0)
			return false;
		try {
			FileOutputStream out = new FileOutputStream(dstGif);
			try {
				out.write(d, hs, d.length - hs);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	// "foto.jpg" -> "fotor.jpg" / "fotol.jpg"
	private static String rlName(String fn, char c) {
		int p = fn.lastIndexOf('.');
		return p < 0 ? fn + c : fn.substring(0, p) + c + fn.substring(p);
	}
	public static String GetRName(String fn) { return rlName(fn, 'r'); }
	public static String GetLName(String fn) { return rlName(fn, 'l'); }

	/**
	 * Side-by-side image of two single files (left half from fileL); null when their sizes differ
	 * or one cannot be read. scaled: each half at screen size instead of the files' size.
	 */
	public static Image loadJpgEinzel2SBS(MainActivity a, String fileR, String fileL, boolean scaled) {
		Point pr = GetSize(fileR, false), pl = GetSize(fileL, false);
		if (pl.x <= 0 || pl.y <= 0 || !pl.equals(pr.x, pr.y))
			return null;
		Point sz = scaled ? MainActivity.theScreenSizePX : pl;
		Image l = new Image(a, null, sz.x, sz.y), r = new Image(a, null, sz.x, sz.y);
		l.Load(fileL);
		r.Load(fileR);
		Image sbs = new Image(a, null, sz.x * 2, sz.y);
		sbs.Insert(l.GetBitmap(), sz.x / 2, sz.y / 2);
		sbs.Insert(r.GetBitmap(), sz.x * 3 / 2, sz.y / 2);
		sbs.setHeaderInfo(l.getHeaderInfo());
		l.recycle();
		r.recycle();
		return sbs;
	}
	public static void loadJpgEinzel2PG3SBS(MainActivity a, String fileR, String fileL, String dstPg3, boolean scaled) {
		Image sbs = loadJpgEinzel2SBS(a, fileR, fileL, scaled);
		if (sbs == null)
			return;
		sbs.saveAsPG3(dstPg3);
		sbs.recycle();
	}
	public static void loadPg3Einzel2Pg3SBS(MainActivity a, String fileR, String fileL, String dstPg3, boolean scaled) {
		loadJpgEinzel2PG3SBS(a, fileR, fileL, dstPg3, scaled);
	}
}
