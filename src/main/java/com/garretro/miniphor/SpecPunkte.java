/*
 * Draws a dot pattern centred on the work image: a central dot, a ring of 6 dots and an outer ring
 * of 12 dots, all scaled by the activity's CalcFaktor55. ID 7104 draws black on white inside a
 * disc on a black field; any other ID uses a white field. show draws through GetImage and then
 * displays the result.
 */
package com.garretro.miniphor;

import android.content.Context;

class SpecPunkte implements Spec_Base
{
	SpecPunkte(Context context)
	{
		myActivity = (MainActivity) context;
	}

	MainActivity myActivity;
	
	public void Init(Context context)
	{
		bChangeRL=false;
		if (context != null) myActivity = (MainActivity) context;
	}
	public boolean InterpreteCommand(String cmd)
	{
		return false;
	}
	public boolean GetImage(Image test, int nummer)
	{
		// Stored before drawing so that GetSerialDesc reports the last drawn ID.
		lastID=nummer;
		final double faktor55 = myActivity.CalcFaktor55();

		boolean inverted;
		if (nummer == 7104) inverted=true; else inverted=false;

		// With a factor of 1 the radius is 105, giving dots of radius 7 and rings at 24 and 48.
		int radius = (int) (105 * faktor55);

		int centerX = test.GetWidth()/2;
		int centerY = test.GetHeight()/2;

		if (inverted){
			test.Fill(0xff000000);
			test.Circle(centerX, centerY, 0, radius, 0xffffffff);	
		}else test.Fill(0xffffffff);

		int small_radius = radius/14;
		// Computed in int before widening, so 105*16/70 gives exactly 24.
		double big_radius = radius*16/70;
		test.Circle(centerX, centerY, 0, small_radius, 0xff000000);	 	 
		for(int i=0; i<6; i++){
			test.Circle(centerX + (int) (big_radius*Math.sin((double) (i*2*3.14/6))), centerY + (int) (big_radius*Math.cos((double) (i*2*3.14/6))), 0, small_radius, 0xff000000);	 
		}
		for(int j=0; j<12; j++){
			// Starting half a step (15 degrees) into the circle sets the 12 outer dots between the
			// directions of the inner 6.
			test.Circle(centerX + (int) (2*big_radius*Math.sin((double)((j+0.5)*2*3.14/12))), centerY + (int) (2*big_radius*Math.cos((double)((j+0.5)*2*3.14/12))), 0, small_radius, 0xff000000);
		}		
		return true;
	}
	public boolean GetStereoImages(Image l, Image r, int nummer){return false;}

	public boolean Start(Image test, int SubTestID)
	{
		return false;
	}
	public boolean show(int SubTestID)
	{
		if (!GetImage(myActivity.theWorkImage, SubTestID)) return false;
		myActivity.theWorkImage.Show();
		return true;
	}
	public boolean touched(int x, int y)
	{
		return false;
	}
	public boolean Stop(int SubTestID)
	{
		return true;
	}
	public boolean CanStart(int SubTestID)
	{
		return false;
	}
	public String GetSerialDesc()
	{
	    return String.format(java.util.Locale.US, "%cS%c011000s%05d%s\r\n", 27,(bChangeRL)?'2':'0',lastID,GetName(lastID));
	}

	int lastID=0;
	boolean bChangeRL=false;
	
	public int[] GetIDs(){
		int spec[] = {7004,7104};
		// Device class 3 offers no dot tests.
		if (myActivity.theDevClass == 3) return new int[] {};
		return spec;
    }

	public String GetName(int ID)    {
		if (ID==7004) return "Dots";
		else if (ID==7104) return "Dots ()";
		// Unknown IDs fall back to the plain name.
		return "Dots";
	}
}
