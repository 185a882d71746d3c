/*
 * Records touch and marker events with millisecond offsets from start() into a queue, sends
 * throttled coordinates as screen percentages through the activity's bt link, and save() writes
 * the queue as a text log plus a 100x100 PNG of touch points to the Downloads directory. start()
 * must run first because it creates the queue and the time base. save() stops recording, writes
 * both files, then drops the queue and extra texts, so a later save returns false until start()
 * runs again.
 */
package com.garretro.miniphor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

public class TouchTracker {
	MainActivity myActivity;

	static final int STATE_STOPPED=0;
	static final int STATE_RUNNING=1;

	/**
	 * Negative codes stored in ev[3]; save turns them into row labels and writes any other value
	 * as a number.
	 */
	static final short TOUCH_TYPE_UNKNOWN=-1;
	static final short TOUCH_TYPE_MOVE   =-2;
	static final short TOUCH_TYPE_UP     =-3;
	static final short TOUCH_TYPE_DOWN   =-4;
	static final short TOUCH_TYPE_DIST   =-6;
	static final short TOUCH_EXTRA_EVENT =-5;				//  evtl. Testinfo-Markierung(en)

	Date startDate;
	String text;
	int state=STATE_STOPPED;
	long startTime;
	CharSequence stamp;
	/**
	 * Each entry holds the ms since start, x, y and the type, followed by any extra values.
	 */
	LinkedList<int [] > eventQueue;
	/**
	 * Starting at -300 lets the first event pass the 50 ms throttle.
	 */
	int lastSendTime=-300;
	File lastDir;
	String extraTestInfo="";
	String extraEinheiten="";
	String extraLegende="";
	String lastFile="";

	TouchTracker(MainActivity myActivityIn) {
		
		myActivity=myActivityIn;
		startDate=new Date();
	}
	
	String getDevName() {
		switch(myActivity.theDevType) {
		
		case MainActivity.DEV_POLAPHOR		: return "Polaphor";
		case MainActivity.DEV_POLAPHORHD		: return "Polaphor HD";
		case MainActivity.DEV_POLAPHORBOX		: return "Polaphor Box";
		case MainActivity.DEV_MINIPHOR		: return "Miniphor";
		case MainActivity.DEV_MIKROPHOR		: return "Mikrophor";
		case MainActivity.DEV_POLASKOP		: return "PolaSkop";
	}
	return "xxPhor";	
}

	boolean set(int i) {
		text=text;
		return set(-1,-1,TOUCH_EXTRA_EVENT);
	}
	
	boolean set(int x,int y, short event) {
		int[] ev;
        Date d;
        
        d = new Date();
		ev = new int[4];
		ev[0]=(int)(d.getTime()-startTime);
		ev[1]=x;
		ev[2]=y;
		ev[3]=event;
		
		// Sends at most one update every 50 ms while every event is still queued; for events at 0,
		// 30 and 60 ms, the 30 ms event is not sent.
		if(ev[0]-lastSendTime>=50)
		{
			// Coordinates are sent as a percentage of screen size. For example, x=540 on a 1080 px
			// width sends 50, and the right edge is capped at 99 to keep two digits.
			myActivity.bt.Send(String.format(Locale.US, ")%02d%02d\r\n", Math.min(99, x * 100 / MainActivity.theScreenSizePX.x), Math.min(99, y * 100 / MainActivity.theScreenSizePX.y)));
			lastSendTime=ev[0];
		}
	
		eventQueue.add(ev);

		return true;
	}

	/**
	 * MotionEvent actions other than down, move and up are stored as TOUCH_TYPE_UNKNOWN.
	 */
	boolean set(int x,int y, int event) {
		switch(event) {
		case MotionEvent.ACTION_DOWN		:
			return set(x,y,TOUCH_TYPE_DOWN);

		case MotionEvent.ACTION_MOVE		:
			return set(x,y,TOUCH_TYPE_MOVE);

		case MotionEvent.ACTION_UP			:
			return set(x,y,TOUCH_TYPE_UP);

		default								:
			return set(x,y,TOUCH_TYPE_UNKNOWN);
		}
	}
	
	/**
	 * Marker events carry x and y as -1, so save leaves those columns empty and draws no point,
	 * then appends the arg values.
	 */
	boolean set(int arg[]) {
		int[] ev;
        Date d;
        
        d = new Date();
		ev = new int[arg.length+4];
		ev[0]=(int)(d.getTime()-startTime);
		ev[1]=-1;
		ev[2]=-1;
		ev[3]=TOUCH_EXTRA_EVENT;

		for (int i=0;i<arg.length;i++) {
			ev[i+4]=arg[i];
		}
		
		// The marker is dropped when no recording queue exists.
		if(null != eventQueue) eventQueue.add(ev);

		return true;
	}

	boolean start(String testInfo, String legende,String einheiten)	{
		extraEinheiten=einheiten;
		extraTestInfo=testInfo;
		return start(legende);
	}
	
	boolean start(String legende) {
		extraLegende=legende;
		return start();
	}
	
	/**
	 * A new queue discards any events that were never saved; the stamp fields are not zero-padded.
	 */
	boolean start() {
		myActivity.showNavBar = true;
		state=STATE_RUNNING;
		startDate=new Date();
		startTime=startDate.getTime();
		stamp=DateFormat.format("y-M-d_H-m-s", startTime);
		eventQueue=new LinkedList<int []>();

		return true;
	}
	
	boolean isRunning() { return STATE_RUNNING==state;	}
	
	private boolean stop() {
		state=STATE_STOPPED;
		myActivity.showNavBar = false;
		return false;
	}
	
	/**
	 * Returns false when nothing was recorded, the text file cannot be opened, or the header fails
	 * to write.
	 */
	boolean save()  {
		int i;
		if(state==STATE_RUNNING)stop();
		if(null==eventQueue) return false;

		File destDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
		destDir.mkdirs();
		lastDir=destDir;
		File f = new File(destDir,myActivity.PatID+stamp.toString()+".txt");
		File f1 = new File(destDir,myActivity.PatID+stamp.toString()+".png");

		lastFile=myActivity.PatID+stamp.toString()+".png";
		
		// Points are scaled to percent of the screen size like the sent coordinates, so x=540 on a
		// 1080 px width lands at column 50.
		Bitmap bm=Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		Canvas c=new Canvas(bm);
		Paint p=new Paint();
		p.setColor(Color.RED);				
		int[] ev;

		try {
			FileOutputStream fos = new FileOutputStream(f);

			try {
				fos.write(("measured with "+getDevName()+(MainActivity.SEP_RG==myActivity.theSep?" Light ":" ")+"Version "+myActivity.getMyVersionString()+" by Acme Instruments"
						+"\n\n"
						+"date: "+stamp+"\n").getBytes());
				if(0!=extraTestInfo.length()) fos.write(("\n"+extraTestInfo).getBytes());
				fos.write("\n".getBytes());
				fos.write( String.format("display resolution [px²]= %dx%d\n", MainActivity.theScreenSizePX.x,MainActivity.theScreenSizePX.y).getBytes());
				// Millimetres per pixel, treating theScreensize as a diagonal in inches; for
				// example, 5 inches on 1080x1920 gives 127/2203, about 0.058.
				fos.write( String.format("pitch [mm] %f\n",(float)(myActivity.theScreensize*25.4)/Math.sqrt(MainActivity.theScreenSizePX.x*MainActivity.theScreenSizePX.x+MainActivity.theScreenSizePX.y*MainActivity.theScreenSizePX.y)).getBytes());
				fos.write("\n".getBytes());
				fos.write(("time, x, y, events"+extraLegende+"\n").getBytes());
				fos.write(("[ms], [px], [px]"+extraEinheiten+"\n").getBytes());
			} catch (IOException e){
				e.printStackTrace();
				try { fos.close(); } catch (IOException e2) { e2.printStackTrace(); }
				return false;
			}
			// Ereignisse schreiben und als Punkte in die Bitmap einzeichnen
		
			for (Iterator<int[]> iter = eventQueue.iterator(); iter.hasNext(); ) {
				ev=iter.next();
			
				String extra="";
				
				try {
	        		switch(ev[3]) {
	        		
	        		case TOUCH_EXTRA_EVENT		: extra=new String(",set parameters");
	        		
	        										for(i=4;i<ev.length;i++) extra = new String(extra+String.format(",%d",ev[i]));
	        										break;
	        										
	        		case TOUCH_TYPE_DOWN		: extra=",down" ;break;
	        		// Move rows get no label, which keeps the log compact.
	        		case TOUCH_TYPE_MOVE		: break;													// is MOVE: nicht extra schreiben!
	        		case TOUCH_TYPE_UP			: extra=",up";break;
	        		case TOUCH_TYPE_DIST		: extra=",distance";break;
	        		default						: extra=String.format(", %d", ev[3]);
	            	}

	        		// A coordinate of -1 is written as an empty field.
	        		fos.write((String.format("%d",ev[0])+(ev[1]==-1?",":String.format(", %d",ev[1]))+
	        			(ev[2]==-1?",":String.format(", %d",ev[2]))+extra+"\n").getBytes());
        	
	        		if(ev[1]!=-1 && ev[2]!=-1) c.drawPoint(ev[1]*100/MainActivity.theScreenSizePX.x, ev[2]*100/MainActivity.theScreenSizePX.y, p);
				} catch (IOException e){ }			// skip this event
			}
		
			try {
				fos.flush();
				fos.close();
			} catch (IOException e1) { e1.printStackTrace(); }
		
			try {
				FileOutputStream fosBmp=new FileOutputStream(f1);
				bm.compress(Bitmap.CompressFormat.PNG, 100, fosBmp);
				fosBmp.flush();
				fosBmp.close();
			} catch (IOException e1) { e1.printStackTrace(); }
			
		} catch (FileNotFoundException e) { e.printStackTrace(); return false; }

		// Clearing the queue and extra texts means a repeated save returns false and the next
		// recording starts without old labels.
		eventQueue=null;
		extraLegende="";
		extraTestInfo="";
		extraEinheiten="";

		return true;}
}
