/*
 * Plays an animated test made of frames, 8 large or 16 small, each stamped with a black cross. A
 * self-reposting handler runnable cycles through the frames at a selectable rate and hands each
 * one to the activity's global bitmap. Text commands choose the image set, step the rate through 5
 * to 60 frames per second, or stop the test and show the tracker's saved result. Each command also
 * updates the tracker parameters and sends a serial description. Start begins tracking and the
 * loop, and Stop saves and ends it. The frames array, its counter and the run flag are shared
 * between the command handler and the loop.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.util.Locale;
import java.util.Random;

class SpecSchrageRauschen implements Spec_Base{
	
	/**
	 * Image passed to the most recent Start; GetImage copies this image's bitmap into the caller's
	 * image, centred.
	 */
	Image img;
	boolean IFDEF_DEBUG=true;

	/**
	 * Selectable frame rates in frames per second; value indexes them, so the starting index 2
	 * gives 20.
	 */
	int[] values={5,10, 20, 30,40, 50,60};
	int value=2;
	boolean run=false;
	double[] margin={0.25,0.25};
	int freq=20;
	int delay=50;
	int x=0,y=0;
	Random random=null;
	private Handler handler=new Handler();
	int counter=0;

	ImageView iv;
	/**
	 * Animation loop on the handler: each tick shows one frame and reposts itself after delay ms
	 * while run is true, so setting run false ends the loop after the current tick.
	 */
	private Runnable runnable=new Runnable(){
		
		void exec(){
			// Shows nothing until every slot is loaded, so a partly filled array after a set
			// change is never displayed.
			if (bitmaps==null) return;
			for (int i=0; i< bitmaps.length; i++)
			if (bitmaps[i]==null) return;
		
			// Passes the frame to the activity through a message, then wraps the counter; with 8
			// frames the order is 0 to 7, then 0 again.
			myActivity.globalBitmap=bitmaps[bitmapCounter++];
			myActivity.mMsgHandler.obtainMessage(MainActivity.MSG_UPDATE_GLOBAL_BITMAP).sendToTarget();
			if (bitmapCounter >= bitmaps.length) bitmapCounter=0;
		}
		
		public void run(){	
			// Logs only the first five ticks after each command, because InterpreteCommand resets
			// counter.
			if (IFDEF_DEBUG) if (counter<5){
				Log.i("info", freq+"  "+counter);
				counter++;
			}
			if (run){
				exec();
				handler.postDelayed(this, delay);
			}
		}
	};
	boolean isSmall=false;
	double[] whitePoint=null;
	ImageView tmpview=null;
	
	/**
	 * Static, so all instances share the activity last passed to the constructor or Init.
	 */
	static MainActivity myActivity;
	/**
	 * Puts the overlay iv into the same FrameLayout as the test-sign layer; because it is added
	 * last, it draws above that layer. K27 shows the saved result in it.
	 */
	SpecSchrageRauschen(Context c){
		myActivity = (MainActivity) c;
		
		iv=new ImageView(myActivity);
		ImageView view = (ImageView) myActivity.findViewById(R.id.LayerTestZeichen);
		FrameLayout fl=(FrameLayout) view.getParent();
		fl.addView(iv);
	}
	
	@Override
	public int[] GetIDs() {
		// Device class 3 gets no tests; otherwise the single ID 19304 is offered only while it is
		// licensed.
		if (myActivity.theDevClass==3) return new int[0];
		int nResult=myActivity.theLicenses.IsTestLicensed(19304);
		if (nResult>0)
			return new int []{19304};
		else
			return new int [0];
	}

	@Override
	public void Init(Context c) {
		myActivity=(MainActivity) c;
		if (tmpview==null)
			tmpview = (ImageView) myActivity.findViewById(R.id.LayerTestZeichen);
		Time time = new Time();
		time.setToNow();
		random = new Random(time.toMillis(false));
	}

	@Override
	public String GetName(int nID) {
		return new String("Blautest n. Prof. Muster");
	}

	@Override
	public boolean CanStart(int nID) {
		return true;
	}

	@Override
	public boolean GetImage(Image img, int id) {
		img.Insert(this.img.GetBitmap(), this.img.GetWidth()/2, this.img.GetHeight()/2);
		return false;
	}

	@Override
	public boolean GetStereoImages(Image left, Image right, int id) {
		return false;
	}
	
	/**
	 * Restarts with the current image; Start does not read the id it is given.
	 */
	public boolean refresh() {
		Start(img, 19104);
		return false;
	}
	
	/**
	 * Fills slots 0 to 7 in order, the last four from the i-suffixed resources, then stamps the
	 * cross, so bitmaps must already have at least 8 slots.
	 */
	void setBigImages(){
		bitmaps[0]=BitmapFactory.decodeResource(myActivity.getResources(), R.drawable.rauschen_001_1);
		bitmaps[1]=BitmapFactory.decodeResource(myActivity.getResources(), R.drawable.rauschen_001_2);
		bitmaps[2]=BitmapFactory.decodeResource(myActivity.getResources(), R.drawable.rauschen_001_3);
		bitmaps[3]=BitmapFactory.decodeResource(myActivity.getResources(), R.drawable.rauschen_001_4);
		bitmaps[4]=BitmapFactory.decodeResource(myActivity.getResources(), R.drawable.rauschen_001_1i);
		bitmaps[5]=BitmapFactory.decodeResource(myActivity.getResources(), R.drawable.rauschen_001_2i);
		bitmaps[6]=BitmapFactory.decodeResource(myActivity.getResources(), R.drawable.rauschen_001_3i);
		bitmaps[7]=BitmapFactory.decodeResource(myActivity.getResources(), R.drawable.rauschen_001_4i);
		setCross(crossPos);
	
	}
	/**
	 * Same as setBigImages, but fills 16 slots from two small series.
	 */
	void setSmallImages(){
		bitmaps[0]=BitmapFactory.decodeResource(myActivity.getResources(), R.drawable.rauschen_001_1_small);
		bitmaps[1]=BitmapFactory.decodeResource(myActivity.getResources(), R.drawable.rauschen_001_2_small);
		bitmaps[2]=BitmapFactory.decodeResource(myActivity.getResources(), R.drawable.rauschen_001_3_small);
		bitmaps[3]=BitmapFactory.decodeResource(myActivity.getResources(), R.drawable.rauschen_001_4_small);
		bitmaps[4]=BitmapFactory.decodeResource(myActivity.getResources(), R.drawable.rauschen_001_1i_small);
		bitmaps[5]=BitmapFactory.decodeResource(myActivity.getResources(), R.drawable.rauschen_001_2i_small);
		bitmaps[6]=BitmapFactory.decodeResource(myActivity.getResources(), R.drawable.rauschen_001_3i_small);
		bitmaps[7]=BitmapFactory.decodeResource(myActivity.getResources(), R.drawable.rauschen_001_4i_small);
		bitmaps[8]=BitmapFactory.decodeResource(myActivity.getResources(), R.drawable.rauschen_002_1_small); 
		bitmaps[9]=BitmapFactory.decodeResource(myActivity.getResources(), R.drawable.rauschen_002_2_small); 
		bitmaps[10]=BitmapFactory.decodeResource(myActivity.getResources(), R.drawable.rauschen_002_3_small); 
		bitmaps[11]=BitmapFactory.decodeResource(myActivity.getResources(), R.drawable.rauschen_002_4_small); 
		bitmaps[12]=BitmapFactory.decodeResource(myActivity.getResources(), R.drawable.rauschen_002_1i_small);
		bitmaps[13]=BitmapFactory.decodeResource(myActivity.getResources(), R.drawable.rauschen_002_2i_small);
		bitmaps[14]=BitmapFactory.decodeResource(myActivity.getResources(), R.drawable.rauschen_002_3i_small);
		bitmaps[15]=BitmapFactory.decodeResource(myActivity.getResources(), R.drawable.rauschen_002_4i_small);
		setCross(crossPos);
	
	}
	
	@Override
	public boolean InterpreteCommand(String incommingMsg) {
		// Shorter messages change nothing; any longer one, even an unknown command, recomputes
		// freq and delay and resends the description.
		if (incommingMsg.length()<3) return false;
		boolean nResult=false;
		if (incommingMsg.substring(0, 2).equals("pI")){
			myActivity.PatID=incommingMsg.substring(2);
		}
		if (incommingMsg.substring(0, 3).equals("K23")){
			 bitmaps = null;
			bitmapCounter=0;
			bitmaps = new Bitmap[8];
			setBigImages();
			isSmall=false;
		}
		if (incommingMsg.substring(0, 3).equals("K31")){
			 bitmaps = null;
			bitmaps = new Bitmap[16];
			setSmallImages();
			isSmall=true;
		}
		// K26 and K28 step down and up through values, clamped to 0 and values.length-1.
		if (incommingMsg.substring(0, 3).equals("K26")) {
			if (value>0) value--;
			nResult=true;
		}
		
		// Saves the tracker first so that its last file exists, then shows that file above the
		// test layer.
		if (incommingMsg.substring(0, 3).equals("K27")) {//stop and test
	    	 run=false;
	    	 myActivity.ttracker.save();
	    	 Bitmap bb=BitmapFactory.decodeFile(new File(myActivity.ttracker.lastDir, myActivity.ttracker.lastFile).getAbsolutePath());
	    	 iv.setImageBitmap(bb);

	    	 iv.setVisibility(View.VISIBLE);
	    	 nResult=true;
		}
		if (incommingMsg.substring(0, 3).equals("K28")){
			if (value<values.length-1) value++;
			nResult=true;
		}	
		// Example: value 3 gives freq 30 and delay 1000/30 = 33 ms; the second tracker value is
		// the effective resolution, 2363 px/m for the small set or 4727 px/m for the large one.
		freq=values[value];
		int []ia;
		if (isSmall)
			ia=new int []{freq, 2363};
		else
			ia=new int []{freq, 4727};
		myActivity.ttracker.set(ia);
		delay=1000/freq;
		
		myActivity.bt.Send(GetSerialDesc());
		counter=0;
		return nResult;
	}
	
	@Override
	public boolean touched(int x, int y) {
		return false;
	}

	@Override
	public boolean show(int nID) {
		return false;
	}

	@Override
	public boolean Start(Image img, int id) {
		// Opens a tracker record with its header text and logs the current frequency and
		// resolution before anything else runs.
		myActivity.ttracker.start("Test: glaucoma screening\n\n   specific parameters:\n\n   frequency [1/s] {5, 10, 20, 30, 40, 50, 60}  \n   effective resolution [px/m]\n", ", freq., eff. res. (1)",", [1/s], [px/m]");
		myActivity.ttracker.set(new int []{freq, isSmall?2363:4727});
		
		if (isCalculating) return false;
		this.img=img;
		run=true;
		
		if  (tmpview==null) tmpview = (ImageView) myActivity.findViewById(R.id.LayerTestZeichen);
		// Loads the large set by default when no command has chosen a set yet.
		if (bitmaps==null){
			Random random = new Random();
			Time time = new Time();
			time.setToNow();
			random = new Random(time.toMillis(false));
			if (bitmaps==null){
				bitmaps = new Bitmap[8];
				setBigImages();
			}
		
		}
		// Clearing pending posts first stops a repeated Start from running two loops at once; the
		// first frame appears after 100 ms.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(runnable, 100);
		return true;
	}

	@Override
	public boolean Stop(int nID) {
		// Saves the tracker and ends the loop; the overlay shown by K27 is hidden again.
		myActivity.ttracker.save();
		run=false;
		iv.setVisibility(View.INVISIBLE);
		return true;
	}

	@Override
	public String GetSerialDesc() {
		// Example with freq 20 and crossPos 0: ESC, S0011000s19304@0020, the character '0', LF,
		// CR.
		return String.format(Locale.US, "%cS0011000s%5d@%04d%c%c%c", 27, 19304,freq, '0'+crossPos, 10, 13);
	}
	
	/**
	 * bitmapCounter is the next frame to show, bitmaps holds 8 or 16 frames, and crossPos selects
	 * the cross position used by setCross.
	 */
	int bitmapCounter=0;
	Bitmap bitmaps[]=null;
	Canvas canvases[]=null;
	int crossPos=0;
	boolean isCalculating=false;

	
	// draws a cross marker at the given position (0 = center, 1..4 = corners) onto every frame
	private void setCross(int pos){
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		for (int i=0; i< bitmaps.length; i++)
		if ((bitmaps!=null)&&(bitmaps[i]!=null)){
			// Each frame is copied into a new mutable ARGB_8888 bitmap, because decoded resources
			// are immutable, and the copy replaces the slot.
			Bitmap bitmap=Bitmap.createBitmap(bitmaps[i].getWidth(), bitmaps[i].getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas=new Canvas(bitmap);
			canvas.drawBitmap(bitmaps[i], 0,0,paint);
			Point p=new Point(canvas.getWidth(), canvas.getHeight());
			Point center=null;
			
			// Example for a 700x500 frame: stroke 700/70+1 = 11 px, arm length r = 500/10 = 50,
			// corner inset 50*4/3 = 66, so position 1 puts the centre at (66, 434), near the
			// bottom-left.
			paint.setStrokeWidth(p.x/70+1);
			int r=(p.x<p.y)?p.x:p.y;
			r/=10;
			int randungen=r*4/3;
			switch(pos){
				case 1:center=new Point(randungen,p.y-randungen);
					break;
				case 2:center=new Point(p.x-randungen,p.y-randungen);
					break;
				case 3:center=new Point(p.x-randungen,randungen);
					break;
				case 4:center=new Point(randungen,randungen);
					break;
				case 0:center=new Point(p.x*1/2,p.y*1/2);
					break;
			}
			canvas.drawLine(center.x,center.y-r, center.x, center.y+r, paint);
			canvas.drawLine(center.x-r,center.y, center.x+r, center.y, paint);
			bitmaps[i]=bitmap;
		}
	}

}
