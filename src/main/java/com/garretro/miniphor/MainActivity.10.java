package com.garretro.miniphor;

import android.app.Activity;
import android.util.Log;
import java.util.Locale;

public class MainActivity extends Activity
{
	License theLicenses=new License();				//license check
	public Scheme theScheme;						//loaded scheme data
	public Spec_Factory theSpecs;
	Image theWorkImage;								//TransferImage
	public boolean bScreenOff;						//Screen OFF/ON
	boolean bInvers;								//Invert Screen state
	boolean bContrastA;								//ContrastA state
	int milliContrastAkt;							//contrast in 1/1000 percent, 100000 = full
	
    Dongle dongle=null;
	Bluetooth bt;
	public class Miniphor
	{
		int nidekLastStdI = 0;
		int topconRandompage = 0;
		void InterpreteNidek(int cmd)
		{
	        Log.w("Nidek Rec",String.format(Locale.US,"0x%06x",cmd));
            //waterfall structure for performance
        	if ((cmd == 0x97fa01) || (cmd == 0x97fb01) || (cmd == 0x97fc01) || (cmd == 0x97fd01)) //only acknowledge
        	{
				dongle.SendNidekOK();
				return;
            }
        	if (cmd == 0x97ea01)				                        //screen dark
        	{													                    	        
    			dongle.SendNidekOK();
    			dongle.setBacklightOn(false);
    			bScreenOff=true;
    			// Dark mode paints black directly instead of going through RefreshScreen.
    			theWorkImage.Fill(0xff000000);
    			theWorkImage.showDirect();
    			return;
    		}
        	if (cmd == 0x97eb01)		//screen light
    		{													                    	        
    			dongle.SendNidekOK();
    			dongle.setBacklightOn(true);
    			RefreshScreen();
    			return;
    		}
        	if (cmd == 0x97f601) //contrast 100%
        	{
        		bContrastA=false;
        		milliContrastAkt=100000;
        		RefreshScreen();
        		send2All(getSerialDesc());
        		return;
        	}
        	if (cmd == 0x97f701) //contrast 25%
        	{
        		bContrastA=true;
        		milliContrastAkt=25000;
        		RefreshScreen();
        		send2All(getSerialDesc());
        		return;
        	}
        	if (cmd == 0x97f801) //contrast 12%
        	{
        		bContrastA=true;
        		milliContrastAkt=12000;
        		send2All(getSerialDesc());
        		RefreshScreen();
        		return;
        	}
        	if (cmd == 0x97f901) //contrast 6%
        	{
        		bContrastA=true;
        		milliContrastAkt=6000;
        		send2All(getSerialDesc());
        		RefreshScreen();
        		return;
        	}
        	if (cmd == 0x97f401) //invert on
        	{
        		bInvers=true;
        		send2All(getSerialDesc());
        		RefreshScreen();
        		return;
        	}
        	if (cmd == 0x97f501) //invert off
        	{
        		bInvers=false;
        		send2All(getSerialDesc());
        		RefreshScreen();
        		return;
        	}
    		if (theScheme.special!=null)
    		{
                // Special codes are checked before standard ones, so a special entry wins when
                // both share a code.
                for (int i=0; i < theScheme.special.length; i++)      //Test as theScheme.special.length can be 0 up to n!!
                {
                    if (cmd==theScheme.special[i].callCode )     
                    {
                    	// The test ID is zero-padded to five digits, for example 42 gives
                    	// "S0011000s00042".
                    	if (theSpecs.InterpreteCommand(String.format("S0011000s%05d",theScheme.special[i].testID)))
                		{//sende Testsuchscreen
                    		dongle.SendNidekOK();
                		    CheckForScreenOn(false);
                		    bt.Send(getSerialDesc());
                		}else dongle.errorBeep();
                    	return;
                    }
                }
    		}
            // A command also matches an entry whose call code is the command minus this shift. For
            // example, call code 0x100 is hit by 0x110 under the default shift, or by 0x2100 for
            // scheme IDs 3, 4 and 17.
            int shift=0x10;	//offset of the shifted code
            if ((theScheme.GetID()==3)||(theScheme.GetID()==4)||(theScheme.GetID()==17))
            {
            	shift=0x2000;
            }
            else if (theScheme.GetID()==18)
            {
            	shift=0x1900;
            }
            if (theScheme.standard!=null)
            {
	            for (int i=0; i < theScheme.standard.length; i++)      //Test as theScheme.standard.length can be 0 up to n!!
	            {
	                if (
	                	(cmd==theScheme.standard[i].callCode )|| 
	                	(cmd-shift==theScheme.standard[i].callCode)
	                	)     // plain or shifted code
	                {
	                	boolean bShift=(cmd-shift==theScheme.standard[i].callCode);
	                	Scheme.cStandard stdI=theScheme.standard[i];
	                	// A shifted match is skipped when the entry has a mask, lies in another
	                	// group than the last accepted entry, or is more than one page away from
	                	// it. The search then goes on, so a later entry with the same code can
	                	// still match. Plain matches are never skipped.
	                	if ( ((stdI.mask!=0)&&((bShift)))				//keine Nidek Masken
	                	  ||((bShift)&&(stdI.group!=theScheme.standard[nidekLastStdI].group))//kein Gruppenwechsel
	                	  ||((bShift)&&(Math.abs(stdI.page-theScheme.standard[nidekLastStdI].page)>1))//kein Blattüberschritt
	                	)
    	        			{//try the next entry
	                			continue;
    	        			}

                    	// This index is what the next shifted command is checked against. It
                    	// starts at 0, so the first shifted command is compared with entry 0.
                    	nidekLastStdI=i;
                    	theScheme.SetRG(bShift);
                		theScheme.SetGroup(stdI.group);
                		theScheme.setScreen(stdI.page);
                		theScheme.setMask(stdI.mask,stdI.maskX,stdI.maskY);
                		
                		theScheme.SetRandompage(stdI.randompage);
            			dongle.SendNidekOK();
            			theSpecs.SetInactive();
               		    CheckForScreenOn(false);
            			RefreshScreen();
            			bt.Send(getSerialDesc());
            			
            			return;
	                }
	            }
	        }
			// Codes not found in any table beep and are logged.
			dongle.errorBeep();
			Log.e("Nidek unbekannt ", String.format("%06x",cmd));
		}
        void InterpreteTopconIR(int cmd)
        {
    		// Scheme 19 uses the CSV key table; all other schemes use the older decoder.
    		if (theScheme.schemeIDloaded==19) InterpreteTopconIR_CSV(cmd); 
    					 else InterpreteTopconIR78(cmd);
        }
        void InterpreteTopconIR_CSV(int cmd)
        {
			// There is no return here, so a table entry with the same code is still processed
			// afterwards.
			if (cmd == 6)		//screen dark
    		{
    			dongle.setBacklightOn(false);
    			bScreenOff=true;
    			theWorkImage.Fill(0xff000000);
    			theWorkImage.showDirect();
    			send2All(getSerialDesc());
    		}
			// The reset only clears state without redrawing, and matching continues below.
			if ( cmd == 3944504 )//reset
			{
    			bInvers=false;
    			bContrastA=false;
    			milliContrastAkt=100000;
    			this.topconRandompage=0;
    			theScheme.setMask(0,0,0);
        	}
        	if (theScheme.standard!=null)//Standard1-9 Einträge
        	{
	            for (int i=0; i < theScheme.standard.length; i++)      //Test as theScheme.standard.length can be 0 up to n!!
	            {
	            	if (theScheme.standard[i].callCode==cmd)
	                {
	            		int gAkt=theScheme.GetGroupAkt();
	            		// Groups 1 to 4 are number groups. The random page resets when only one
	            		// side is a number group, or when neither is and the groups differ.
	            		// Switching between two different number groups keeps the page.
	            		boolean grupOrg=!((gAkt!=0)&&(gAkt<=4)); //aktuell keine Zahlengruppe
	            		int gFile=theScheme.standard[i].group;							 //hole aktuelle Gruppe;
	            		boolean grupFile=!((gFile!=0)&&(gFile<=4)); //Originaltest
	        			boolean diffGr=	((grupOrg&&!grupFile)||
	        				              (!grupOrg&&grupFile)||
	        				              ((grupOrg&&grupFile)&&gAkt!=gFile));
	        			if (diffGr)
	        				topconRandompage=0;
	                   	// Number groups 1 to 4 skip the license check. Any other group needs its
	                   	// childset license count above 0.
	                   	boolean result=(((gFile != 0) && (gFile <= 4)) || //Nur bei Gruptest ohne die Lizensierung
	                  			(theLicenses.IsChildsetLicensed(theScheme.group[gFile].childID)>0));
	                	if(result)
	                	{
	                		if (topconRandompage!=0) //wenn nicht aus, die Seite wählen
	                			topconRandompage=(topconRandompage%25)+1; //zaehle topconrandompage hoch
	                		theScheme.SetRandompage(topconRandompage); 
	                		
			            	theScheme.setMask(0,0,0);
			            	theScheme.SetRG(false);
	                		theScheme.SetGroup(theScheme.standard[i].group);
	                		theScheme.setScreen(theScheme.standard[i].page);
	                		theScheme.show();
	                		send2All(theScheme.GetSerialDesc());  //sende Testsuchscreen
                		}
	                	else 
	            			dongle.errorBeep();                            		
	                	return;
	                }
	            }
	        }            
			if (theScheme.special!=null)
			{
	            for (int i=0; i < theScheme.special.length; i++)      //Test as theScheme.special.length can be 0 up to n!!
	            {
	                if (cmd==theScheme.special[i].callCode )
	                {
	                	// A testID of 0 marks a key that is ignored with no beep.
	                	if(theScheme.special[i].testID==0)
	                	{//einfach nichts tun
		        	        return;
	                	}
	                	if (theSpecs.InterpreteCommand(String.format("S0011000s%05d",theScheme.special[i].testID)))
	            		{//sende Testsuchscreen
	            		    CheckForScreenOn(false);
	    	    			send2All(getSerialDesc());
	            		}
	            		else dongle.errorBeep(); 
	                	
	        	        return;
	                }
	            }
			}
			//Maskensteuerung      
	        int masktyp=0;
	        int maskxoff=0;
	        int maskyoff=0;
			if (theScheme.mask!=null)
        	{										 
	            for (int i=0; i < theScheme.mask.length; i++)      //Test as theScheme.mask.length can be 0 up to n!!
	            {
	                if (cmd==theScheme.mask[i].callCode)
	                {
	                	int maskWas=theScheme.mask[i].maskWas;
	                	
	                	// Any mask code other than 'A' switches RG off.
	                	if (maskWas==0x41) //'A'
	                	{
	                		theScheme.SetRG(true);
	                		theScheme.setMask(0, 0, 0);
	                	}
	                	else
	                		theScheme.SetRG(false);
	                	if (maskWas==0x50) //'P'
	                	{
	                		// 'P' toggles inversion instead of setting it, so sending it twice
	                		// restores the previous state.
	                		bInvers^=true;
		            		theScheme.setMask(0, 0, 0);
	                	}
	                	if ((maskWas>=0x100)&&(maskWas<=0x200))
	                	{
	                		masktyp=1; //hohle Maske
	                		// The hollow mask offsets are packed into one value. For example,
	                		// 0x123 gives x = 0x23/0x10 = 2 and y = 3.
	                		maskxoff=(maskWas-0x100)/0x10;
	                		maskyoff=(maskWas)&0xf;
	                		theScheme.setMask(masktyp, maskxoff, maskyoff);
	                	}
		                else if ((maskWas>=0x20)&&(maskWas<=0x22))
	                	{
	                		masktyp=2; //Zeilenmaske
	                		maskxoff=0;
	                		// Codes 0x20 to 0x22 give row offsets 0 to 2.
	                		maskyoff=maskWas&0xf;
	                		theScheme.setMask(masktyp, maskxoff, maskyoff);
	                	}
		                else if ((maskWas>=0x30)&&(maskWas<=0x35))
	                	{
	                		masktyp=3;  //Spaltenmaske
	                		// Codes 0x30 to 0x35 give column offsets 0 to 5.
	                		maskxoff=maskWas&0xf;
	                		maskyoff=0;
	                		theScheme.setMask(masktyp, maskxoff, maskyoff);
	                	}
		                else
		                {
		                	int oldScreen=theScheme.getScreenAkt();
		                	switch(maskWas)
		                	{
		                	case 0x00: theScheme.setMask(0, 0, 0);
		                		break;
		                	case 0x01: theScheme.setMask(1, 0, 0);
		                		break;
		                	case 0x02: theScheme.setMask(2, 0, 0);
			            		break;
		                	case 0x03: //links rechts
		                	{
		                		int X=theScheme.screenShown.matrix.sizeX;
		                		// The column mask splits at half the matrix width, for example 960
		                		// for a width of 1920.
		                		theScheme.setMask(3,X/2,0);
			            		break;
		                	}
		                	case 0x05: theScheme.moveMaskUp(1);
			            		break;
		                	case 0x06: theScheme.moveMaskRight(1);
			            		break;
		                	case 0x07: theScheme.moveMaskDown(1);
			            		break;
		                	case 0x08: theScheme.moveMaskLeft(1);
			            		break;
		                	default:
		                		break;
		                	}
							// A mask move that changes the screen counts as a page change and
							// advances the random page.
							if(theScheme.getScreenAkt()!=oldScreen)
							{ //Blattwechsel
								if (this.topconRandompage!=0) //wenn nicht aus, die Seite wählen
									this.topconRandompage=(this.topconRandompage%25)+1; //zaehle topconrandompage hoch
							}
							theScheme.SetRandompage(topconRandompage); 
		                }
	                	CheckForScreenOn(false);
		        		theScheme.show();
		        		send2All(theScheme.GetSerialDesc());   //sende Testsuchscreen
		        		return;
	                }
	        	}
        	}//test masks			            
			//Randompage verwalten!!!!
			if (theScheme.randompage!=null)
        	{
	            for (int i=0; i < theScheme.randompage.length; i++)      //Test randompages for key  !!
	            {
	                if (cmd==theScheme.randompage[i].callCode)     //Test as theScheme.randompage.length can be 0 up to n!!
	                {
					    // Random page keys are rejected while a spec is active.
					    if (theSpecs.IsActive())
					    	dongle.errorBeep(); //bei laufenden Spec keine Aktion
						else
						{
		                	// Storing the chosen page here lets later group, screen and contrast
		                	// changes advance from it.
		                	topconRandompage=theScheme.randompage[i].seite;
		                	theScheme.setMask(0,0,0);
		                	theScheme.SetRandompage(theScheme.randompage[i].seite);
		                	CheckForScreenOn(false);
		                	theScheme.show();
		                	send2All(theScheme.GetSerialDesc());
						}
	                	return;
	                }
	            }        		
        	}//test randompages        
			if (theScheme.contrastfilter!=null) //Ctrl1-9 Einträge
        	{
	            for (int i=0; i < theScheme.contrastfilter.length; i++)      //Test as theScheme.contrastfilter.length can be 0 up to n!!
	            {
	                if (cmd==theScheme.contrastfilter[i].callCode)
	                {				    	
					    if (theSpecs.IsActive())
					    	dongle.errorBeep(); //bei laufenden Spec keine Aktion				    	
						else
						{

							milliContrastAkt=theScheme.contrastfilter[i].milliContrast;//ändere globalen Kontrast			                	
							// Any contrast other than 100000 (full) counts as reduced contrast.
							if(milliContrastAkt!=100000)
							{
								bContrastA=true;
							}
							else
								bContrastA=false;
		                	
		                	
		                	// A contrast change also advances the random page when it is on.
		                	if (topconRandompage!=0) //wenn nicht aus, die Seite wählen
		                		topconRandompage=(topconRandompage%25)+1; //zaehle topconrandompage hoch
		                	theScheme.setMask(0,0,0);
			            	theScheme.SetRG(false);
                		    theScheme.SetRandompage(topconRandompage);
		                	
		                	CheckForScreenOn(false);
		                	theScheme.show();
		                	send2All(theScheme.GetSerialDesc());
						}
	                	return;
	                }
	            }        		
        	}//test contrastfilters        
        }
	}
}
