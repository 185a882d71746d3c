/*
 * Runs a blue colour-matching test on the activity's image. Start picks a random white point,
 * paints the screen black and attaches the touch listener to the image view. Each touch is mapped
 * to two values in 0..1 over a grey control square centred at three quarters of the view's width
 * and height. drawTest turns those values into a yellow-to-blue colour of fixed luminance through
 * getSchrageColor and getNowackColor, fills a sample square centred at one quarter with it, and
 * marks the touch with a circle. When the finger lifts, the colour's blue-to-red ratio, the point
 * and the level are sent as one ESC-prefixed line over myActivity.bt.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.Random;
import java.util.Locale;

class SpecSchrageBlauSchrage implements Spec_Base {


	public SpecSchrageBlauSchrage(Context context) {
		myActivity = (MainActivity) context;
	}

	MainActivity myActivity;

	/**
	 * Each white-point coordinate becomes margin plus a random share of 1 − 3·margin, so 0.25
	 * gives values from 0.25 up to but not including 0.5.
	 */
	double[] margin = {0.25,0.25};
	int x = 0;
	int y = 0;
	/**
	 * Sent as the last three-digit field; InterpreteCommand keeps it between 75 and 95 in steps of
	 * 5.
	 */
	int level = 90;
	Image img;
	double[] whitePoint = null;
	/**
	 * Side in pixels of the grey control square; the touch mapping divides offsets by 0.7 of it.
	 */
	int steuerFeld = 600;
	int kontrollFeld = 400;

	int steuerFeldx = 0;
	int steuerFeldy = 0;

    /**
     * Last interpolated ratio from getNowackColor, times 1000.
     */
    double verhaeltnis = 0;


	View.OnTouchListener schrageTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent me) {
			Point size = new Point(v.getWidth(), v.getHeight());

			Point p = new Point(size.x/2, size.y/2);

			// map the touch position around the control field to 0..1, mirrored outside
			double x, y;
			// Offset from the control square's centre over 0.7·steuerFeld plus 0.5, folded into
			// 0..1 as a triangle wave; with 600, a touch 210 px right of centre gives 1.0, and 420
			// px gives 1.5, which folds back to 0.5.
			x = Math.abs((me.getRawX()-((double)p.x*1.5d))/(steuerFeld*0.7) + 0.5) % 2;

			if (x >= 1) {x = 2-x;}
			if (x <= 0) {x = -x;}
			y = Math.abs((me.getRawY()-((double)p.y*1.5d))/(steuerFeld*0.7) + 0.5) % 2;
			if (y >= 1) {y = 2-y;}
			if (y <= 0) {y = -y;}

			int praxisValue = drawTest(v,x, y);
            // Replaces the random point from Start, so the touch message always carries 500 500.
            whitePoint[0] = 0.5;
			whitePoint[1] = 0.5;
			// Blue per thousand of red; white gives 255·1000/255 = 1000.
			int friedenthalSchachbrettVal = Color.blue(praxisValue) * 1000 / Color.red(praxisValue);
			if(me.getAction() == MotionEvent.ACTION_UP) {
                // Coordinates go out as thousandths modulo 1000, so exactly 1.0 is sent as 000.
                myActivity.bt.Send(String.format(Locale.US, "%cS0011000s%05d@%04d %03d %03d %03d %03d %03d %c%c", 27, 19204, friedenthalSchachbrettVal % 10000, (int)(whitePoint[0]*1000) % 1000, (int)(whitePoint[1]*1000)%1000, (int)(x*1000)%1000, (int)(y*1000)%1000, level, 13, 10));
            }
			img.Show();
			return true;
		}
	};


	View.OnTouchListener simonsenTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent me) {
			Point size = new Point(v.getWidth(), v.getHeight());

			Rect r1 = new Rect((int)((double)size.x*10/100+0), (int)((double)size.y*10/100+0), (int)((double)size.x-((double)size.x)*10/100), (int)((double)size.y-((double)size.x)*10/100));

			double[] ctr = new double[2];
			ctr[0] = ( (double)(me.getX() - r1.left) / (double)(r1.right - r1.left) ) ;
			ctr[1] = ( (double)(me.getY() - r1.left) / (double)(r1.right - r1.left) ) ;

			double br1 = (whitePoint[0] - ctr[0])*255.0d;
			boolean weiss1 = (255.0d - br1) == 255.0d;
			boolean weiss2 = (255.0d + br1) > 255.0d;

			img.Rect(r1.left, r1.top, r1.right, r1.bottom, Color.argb(255, 255,255,255));


			double y = ctr[0];
			double start = whitePoint[0];
			double Cb = ctr[1] - whitePoint[1];
			double Cr = (whitePoint[0] + ctr[0]);
			double r = Cr * (2*Cb + 1);
			double b = Cr * (1 - Cb);
			if (b >= 1) { b = 2 - b; }
			b *= 255;
			if (r >= 1) { r = 2 - r; }
			r *= 255;
			boolean overflow = b-r != Math.abs((b-r));
			double blueExcess = (r - b) <= 0 ? 0 : (r - b);

			// Blends each channel 3:1 with 255, so a channel of 0 is drawn as 191.
			b = (b+(255*3))/4;
			r = (r+(255*3))/4;
			img.Rect(r1.left, r1.top, r1.right, r1.bottom, Color.argb(255, (int) b,(int) b,(int) r));

			if(me.getAction() == MotionEvent.ACTION_UP) {
                myActivity.bt.Send(String.format(Locale.US, "%cS0011000s%05d@%04d %03d %03d %03d %03d %c%c", 27, 19204, ((int)(1000+blueExcess))%1000, (int)(whitePoint[0]*1000) % 1000, (int)(whitePoint[1]*1000)%1000, (int)(ctr[0]*1000)%1000, (int)(ctr[1]*1000)%1000, 13, 10));
            }
			img.Show();
			return true;
		}
	};

	/**
	 * Returns a colour with R = G = a0 and B = a1 whose weighted sum 0.886·a0 + 0.114·a1 equals
	 * lumAll; y from 0 to 1 slides blue from its lower to its upper bound, and y of −1 gives
	 * black.
	 */
	int getNowackColor(double y, double lumAll) {

        if (y == -1) {return Color.BLACK;}

		// a0down is the blue needed when yellow is full, a0up the blue that alone reaches lumAll.
		double a0down = (1.0 + (lumAll - 1) / 0.114);
		double a0up = (lumAll/0.114);
		double a1down = (1.0 + (lumAll - 1) / 0.886);
		boolean a1downcheck = a1down < 0;
		double a1up = (lumAll/0.886);
		boolean a1upcheck = a1up > 1;

		if(a0down < 0.0){
			a0down = 0.0;
		}

		if(a0up > 1.0){
			a0up = 1.0;
		}

		if(a0down == 0.0 && lumAll < 0.5){
			a0up = 2 * lumAll;
		}

		// When lumAll is at least 0.5 and the upper bound is clamped to 1, the lower bound becomes
		// 2·lumAll − 1, so 0.7 gives a blue range of 0.4 to 1.
		double a0low = (a0up == 1.0 && lumAll >= 0.5) ? 1.0 - (1.0 - lumAll) * 2 : a0down;

		// interpolate the blue/yellow ratio between the lower and upper bound
		double a0 = (ratio(a0up, 0.114, lumAll) - ratio(a0low, 0.114, lumAll)) * y + ratio(a0low, 0.114, lumAll);
		verhaeltnis = a0*1000;
		// Because ratio inverts this formula, y = 0 yields a1 = a0low and y = 1 yields a0up; at
		// lumAll 0.7, y = 0 gives (188,188,102) and y = 1 gives (168,168,255).
		double a1 = lumAll / (0.886 / a0 +0.114);

		if(a1 > 1){
			a1 = 1;
		}
		// Recomputes yellow so luminance stays lumAll after blue was clamped.
		a0 = ((lumAll - 0.114*a1) / 0.886);


		if(a0 > 1){
			a0 = 1;
		}

        return Color.argb(255,(int)(a0*255), (int)(a0*255), (int)(a1*255));
    }

    int getSchrageColor(double y, double lum) {
        // Maps lum 0..1 to a luminance of 0.7..1.0, peaking at 0.5; 0.25 gives 0.85, and 1.0 makes
        // both bounds 1, so the result is white.
        return getNowackColor(y, (1-Math.abs(lum-0.5)*2)*0.3+0.7);
    }

	int getSimonsenColor(double x, double y) {

		x -= 0.5;
		y -= 0.5;

		double r = x * ((y*2 + 1));
		double b = x * (1-y);

		if (b >= 1) { b = 2 - b; } b *= 255;
		if (r >= 1) { r = 2 - r; } r *= 255;

		return Color.argb(255,(int)b, (int)b, (int)r);
	}


	@Override
	public int[] GetIDs() {
		// Offers ID 19204 only when the licence check returns nonzero.
		if (myActivity.theLicenses.IsTestLicensed(19204) != 0) {
			return new int[]{19204};
		} else return new int[]{};
	}

	@Override
	public void Init(Context context) {
		myActivity = (MainActivity) context;
	}

	@Override
	public boolean Start(Image image, int id) {
		img = image;
		Random rnd = new Random();
		Time time = new Time();
		time.setToNow();
		rnd = new Random(time.toMillis(false));
		myActivity.showNavBar = true;
		whitePoint = new double[]{margin[0] + rnd.nextDouble() * (1 - margin[0] * 3), margin[1] + rnd.nextDouble()*(1 - margin[1] * 3)};
		img.Fill(Color.BLACK);
		((ImageView)img.GetView()).setOnTouchListener(schrageTouchListener);

		// With −1 the sample square is black; the size comes from the LayerTestZeichen view.
		drawTest((View)myActivity.findViewById(R.id.LayerTestZeichen), -1, -1);
		img.Show();

        return true;
	}

	int drawTest(View v, double x, double y){
		Point size = new Point(v.getWidth(), v.getHeight());

		Point p = new Point(size.x / 2, size.y / 2);
		steuerFeldx = (int)((double)p.x*1.2d);
		steuerFeldy = (int)((double)p.y*1.2d);
		// Clearing first erases the previous circle before redrawing.
		img.Fill(Color.BLACK);
		img.Rect((int)((double)p.x*1.5d - steuerFeld/2), (int)((double)p.y*1.5d - steuerFeld/2), (int)((double)p.x*1.5d + steuerFeld/2), (int)((double)p.y*1.5d + steuerFeld/2), Color.argb(255,50,50,50));
		int praxisValue = getSchrageColor(x, y);
		img.Rect((int)((double)p.x*0.5d - kontrollFeld/2), (int)((double)p.y*0.5d - kontrollFeld/2), (int)((double)p.x*0.5d + kontrollFeld/2), (int)((double)p.y*0.5d + kontrollFeld/2), praxisValue);
		img.Circle((int)((double)p.x*1.5d + steuerFeld*(x-0.5)), (int)((double)p.y*1.5d + steuerFeld*(y-0.5)), 50, 70, Color.WHITE);
		return praxisValue;
	}

	@Override
	public boolean Stop(int id) {
		myActivity.showNavBar = false;
		return false;
	}

	@Override
	public String GetSerialDesc() {
		// Neutral line: ratio 1000, zero coordinates and the current level.
		String desc = String.format(Locale.US, "%cS0011000s%05d@1000 000 000 000 000 %03d%c%c", 27, 19204, level, 10, 13);
		return new String(desc);
	}

	@Override
	public boolean InterpreteCommand(String cmd) {
		// Checked before K31; a step past 95 is undone, yet the line is still resent.
		if (cmd.contains("K23")) {
			level += 5;
			if (level > 95) level -= 5;
			myActivity.bt.Send(GetSerialDesc());
			return true;
		}

		if (cmd.contains("K31")) {
			level -= 5;
			if (level < 75) level += 5;
			myActivity.bt.Send(GetSerialDesc());
			return true;
		}

		return false;
	}

	@Override public String GetName(int id) { return new String("Blautest n. Prof. Schrage"); }

	@Override public boolean GetImage(Image image, int id) {
		return false;
	}

	@Override public boolean GetStereoImages(Image image1, Image image2, int id) {
		return false;
	}



    @Override
    public boolean show(int id) { return false; }

    @Override
    public boolean CanStart(int id) { return true; }

    @Override
    public boolean touched(int x, int y) {
        return false;
    }

    /**
     * Inverse of a1 = lum / ((1 − w)/ratio + w), which gives back val.
     */
    double ratio(double val, double wavelength, double lum){
        return (1.0 - wavelength) / ( lum/val - wavelength );
    }

}
