/*
 * Loads and validates a device license file, keeps the decoded result in one cLics instance
 * (MyLics), and answers licensing questions for tests, schemes and child sets from it. An image is
 * checked against the device's Bluetooth and Wi‑Fi MAC addresses and a 16-bit byte-sum checksum.
 * It is then decoded as little-endian 16-bit words and extended with licenses derived from fixed
 * rules. Updates from USB storage, the download folder, an SMB share or an internet download are
 * first decoded into a temporary cLics and compared with MyLics (serial, device type, newer
 * creation date), then copied over xPhor.cfg in the app's file directory and reloaded. Init must
 * run first because most paths dereference myActivity, and the network loaders run on worker
 * threads while the calling thread waits for them.
 */
package com.garretro.miniphor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

public class License {
	/**
	 * The installed license. The query methods read it, and each successful install ends with a
	 * reload into this same instance.
	 */
	private cLics MyLics= new cLics();
	/**
	 * Set by Init. LoadFromBuffer dereferences it for the MAC addresses and attached devices, so
	 * Init has to run before any image is decoded.
	 */
	MainActivity myActivity=null;
	
	/**
	 * Values of the seriell word in a version-3 file. SER_RC420 adds scheme 14 when loading.
	 */
	static final int SER_NONE=0;
	static final int SER_POLAPHOR=1;
	static final int SER_MOELLER=2;
	static final int SER_HUVITZ3100=3;
	static final int SER_CSPOLA600=4;
	static final int SER_RC420=5;
	
	/**
	 * Values of the ir word. Any value from IR_TG0 upward adds scheme 11 on load unless scheme 9
	 * is already licensed.
	 */
	static final int IR_NONE=0;
	static final int IR_PG0=1;
	static final int IR_PG1=2;
	static final int IR_PG2=3;
	static final int IR_PG3=4;
	static final int IR_TG0=16;
	static final int IR_TG1=32;
	static final int IR_TG2=48;
	static final int IR_TG3=64;
	
	/**
	 * nidek word value meaning none. Values 1 to 6 each add one scheme and a fixed set of tests on
	 * load.
	 */
	static final int NIDEK_NONE=0;
	
	static final int CP690DIN=2;
	static final int CP690F=3;
	static final int CP690UK=4;
	static final int CP690T=1;
	static final int SC1600T=5;
	static final int SC1600polGp=6;
	
	/**
	 * Result codes of the load and update methods; LoadFromBuffer returns the same numbers as
	 * literals. FileChecksum shares 13 with FileWifiMac, so a caller cannot tell a checksum
	 * mismatch from a Wi‑Fi MAC mismatch.
	 */
	public static class Err {
		public final static int OK=0;
		final static int FileNotExisting=1;
		final static int FileLength=2;
		final static int FileReadOpen=3;
		final static int FileRead=4;
		final static int FileWriteOpen=5;
		final static int FileWrite=6;
		final static int FileClose=7;
		final static int DeviceSN=8;
		final static int BlockSN=9;
		final static int DeviceType=10;
		final static int FileBtMAC=11;
		final static int FileVersion=12;
		final static int FileWifiMac=13;
		final static int FileChecksum=FileWifiMac;
		final static int CreationDate=14;
		final static int NotLoaded=15;
		final static int NoUpdateAvailable=16;
		final static int NoConnectionToUpdateServer=17;
		final static int TransferFailed=18;
		final static int ReadFromServerFailed=19;
		};
	
	/**
	 * One decoded license image: arrays of licensed and demo schemes, child sets and tests, the
	 * header dates and the hardware words. LoadFromBuffer overwrites the decoded fields only after
	 * all checks pass, so a rejected image leaves an earlier load intact.
	 */
	private class cLics {
		File licFile;
		/**
		 * Set only at the end of a successful decode. Update checks consult it to decide whether a
		 * candidate must match this instance.
		 */
		boolean bLoaded=false;
    	/**
    	 * Private copy of the raw bytes accepted last, used when backing the license up to the
    	 * download folder. It is null until a load succeeds.
    	 */
    	byte [] lastLoadedBuffer=null;
    	int fileVersion;
    	String strSN;
		int[] licScheme=null;
		int[] demoScheme=null;
		int[] licChild=null;
		int[] demoChild=null;
		int[] licTest=null;
		int[] demoTest=null;
		Calendar productionDate;
		Calendar demoStartDate;
		int numDemoDays;
		Calendar demoEndDate;
		Calendar lastUsedDate;
		Calendar creationDate;
		int mainboard;
		int inverter;
		int display;
		int deviceType;
		int trennung;
		int seriell;
		int nidek;
		int ir;
		int ir2;
		int display2;
		
    	/**
    	 * Validates and decodes a raw license image in a fixed order: Bluetooth MAC (bytes 24 to
    	 * 29), version, Wi‑Fi MAC, checksum, then comparison with compLics if that is loaded. Only
    	 * after all of these are fields written. Returns 0 on success or an Err code as a number.
    	 * Passing false for bCompWifiMac switches off both MAC checks.
    	 */
    	int LoadFromBuffer(byte[] buffer, cLics compLics, boolean bCompWifiMac) {
    		
    		if (buffer==null) return 1; //fileNotExisting;
    		// 74 bytes is the shortest accepted image; LoadFromFile enforces the same limit before
    		// reading.
    		if (buffer.length<74) return 2; //FileLength;
    		String sMacF;
    		
    		sMacF=null;
    		if (myActivity.bt!=null) sMacF=myActivity.bt.getMacAddress();
    		if (sMacF==null) sMacF="00:00:00:00:00:00";
    		int [] MacF=new int[6];
    		
			//Mac Adresse konvertieren
			for(int i=0;i<6;i++) {
				// Each pair of hex digits sits at characters i*3 and i*3+1 of the colon-separated
				// text. Lower case is shifted to upper case and letters map to 10 to 15, e.g. "1a"
				// gives 16*1+10 = 26.
				MacF[i]=0;
				for (int ii=i*3;ii<(i*3)+2;ii++) {
					int c=sMacF.charAt(ii);
					if (c>=97) c-=32;
					MacF[i]=(16*MacF[i])+((c>=65)?(c-65+10):(c-48));
					}
				}

    		//Mac check
			if (bCompWifiMac) {
				for (int i=0;i<6;i++) {
					// Bytes 24 to 29 must hold the Bluetooth MAC. Each stored signed byte is
					// compared with the parsed value folded into byte range.
					if (buffer[i+24]!=(byte) ((MacF[i]>128)?(MacF[i]-256):MacF[i])) {
						return 11; //FileBtMAC;
					};                                			
				};
			};
			
    		//Checksum
			int [] ibuffer=new int [buffer.length];
			for (int b=0;b<ibuffer.length;b++) {
		    	// Unsigned copy of every byte, 0 to 255, used for the version test and the
		    	// checksum sum.
		    	ibuffer[b]=((buffer[b]<0)?(buffer[b]+256):buffer[b]);
			};
			
			// Byte 0 is the format version, and anything above 3 is rejected.
			if (ibuffer[0]>3) return 12; //FileVersion
			
			//Wifi Mac check
			if ((ibuffer[0]>1) && bCompWifiMac) {
				// The Wi‑Fi MAC position depends on the version: the last 6 bytes for version 2,
				// and the 6 bytes starting 16 before the end for version 3. Version 1 has none and
				// skips this check, as does a device that reports no Wi‑Fi MAC.
				int iWmPos=(ibuffer[0]==2)?(buffer.length-6):0;
				if (ibuffer[0]==3) iWmPos=buffer.length-16;
				String sWifiMac=myActivity.getWifiMACAddress();
				if (sWifiMac!=null) {
					for(int i=0;i<6;i++) {
						MacF[i]=0;
						for (int ii=i*3;ii<(i*3)+2;ii++) {
							int c=sWifiMac.charAt(ii);
							if (c>=97) c-=32;
							MacF[i]=(16*MacF[i])+((c>=65)?(c-65+10):(c-48));
							}
						}
					for (int i=0;i<6;i++) {
						if (buffer[iWmPos+i]!=(byte) ((MacF[i]>128)?(MacF[i]-256):MacF[i])) {
							return 13; //FileWifiMac;
						};
					};
				};
			};
                	
			int iPos1;
			// The checksum is a little-endian 16-bit word. It is the last two bytes in version 1,
			// the pair just before the Wi‑Fi MAC in version 2 (length-8), and 18 bytes from the
			// end in version 3.
			iPos1=((int)(buffer.length)-2);
			if (ibuffer[0]==2) iPos1=(buffer.length-8);
			if (ibuffer[0]==3) iPos1=(buffer.length-18);
			
			
			short checksum=0;
			// Sum of every other byte, wrapped to 16 bits by the short. E.g. a byte sum of 70000
			// wraps to 4464 = 0x1170, so the stored pair must be 0x70 then 0x11.
			for (int b=0;b<(buffer.length);b++) {
				if ((b!=iPos1) && (b!=iPos1+1)) checksum=(short) (checksum+ibuffer[b]);  
			};
			if ((short)checksum!=(short)(ibuffer[iPos1]+(ibuffer[iPos1+1]<<8))) return 13; //FileChecksum;

			// From here ibuffer holds 16-bit little-endian words, word b built from bytes 2b and
			// 2b+1. All later indices are word indices: words 4 and 5 serial, 15 to 31 dates, 32
			// to 36 hardware, array contents from 37.
			for (int b=0;b<(buffer.length/2);b++) {
				ibuffer[b]=((buffer[(2*b)+1]<0)?(buffer[(2*b)+1]+256):buffer[(2*b)+1]);
				ibuffer[b]=(ibuffer[b]<<8)+((buffer[(2*b)+0]<0)?(buffer[(2*b)+0]+256):buffer[(2*b)+0]);
			}
			
			// Update mode: a candidate must carry the installed serial and device type and a
			// creation date strictly later than the installed one. The same or an older file is
			// refused with 14.
			if (compLics!=null) if (compLics.bLoaded) {
				//check SN
				int ilo=ibuffer[4];
				ilo=(ilo<0)?(ilo+65536):ilo;
        		long lSN=ilo;
        		ilo=ibuffer[5];
        		ilo=(ilo<0)?(ilo+65536):ilo;
        		// Serial = low word + high word * 65536, e.g. words 13572 and 2 give 144644. It is
        		// compared as decimal text with the installed strSN.
        		lSN+=(ilo<<16);

        		if (!compLics.strSN.equals(String.format(Locale.US, "%d",lSN))) return 9; //BlockSN;
        		//check DevType
        		if (compLics.deviceType!=ibuffer[35]) return 10; //DevType
        		
        		//CheckLicFileOb <Creation Date>
        		//Datum auslesen
    			Calendar chkDat = (Calendar) Calendar.getInstance();
    			// Words 27 to 31 are day, month, year, hour and minute. Calendar months start at
    			// 0, hence the -1.
    			chkDat.set(ibuffer[29],ibuffer[28]-1,ibuffer[27],ibuffer[30],ibuffer[31],0);
    			chkDat.set(Calendar.MILLISECOND,0);
    			if (!chkDat.after(compLics.creationDate)) return 14; //CreationDateCheckError
				};
			
			// Past all checks; from here the fields of this instance are overwritten.
			fileVersion=ibuffer[0];
			
			//Productiondate auslesen
			productionDate = (Calendar) Calendar.getInstance();
			// Words 1 to 3 hold production day, month and year; the time is set to midnight.
			productionDate.set(ibuffer[3],ibuffer[2]-1,ibuffer[1],0,0,0);
			productionDate.set(Calendar.MILLISECOND,0);
			
			int p=4;
			
			int ilo=ibuffer[p]; 
			ilo=(ilo<0)?(ilo+65536):ilo;
    		long lSN=ilo; p++;
    		
    		ilo=ibuffer[p]; p++;
    		ilo=(ilo<0)?(ilo+65536):ilo;
    		lSN+=(ilo<<16); 
    		
    		strSN=String.format(Locale.US, "%d",lSN);
    		
    		// Words 6 to 11 give the lengths of the six arrays. Their contents follow the hardware
    		// words in the same order.
    		licScheme=new int [ibuffer[p]]; p++;
    		demoScheme=new int [ibuffer[p]]; p++;
    		licChild=new int [ibuffer[p]]; p++;
    		demoChild=new int [ibuffer[p]]; p++;
    		licTest=new int [ibuffer[p]]; p++;
    		demoTest=new int [ibuffer[p]]; p++;
    		
    		//DemolicStart <Demo Licence startdate>
			demoStartDate = (Calendar) Calendar.getInstance();
			demoStartDate.set(ibuffer[17],ibuffer[16]-1,ibuffer[15],0,0,0);
			demoStartDate.set(Calendar.MILLISECOND,0);
			
			numDemoDays=ibuffer[18];
			
			//DemolicEnd <Demo License enddate>
			demoEndDate = (Calendar) Calendar.getInstance();
			// Demo end is placed at 23:59 so the whole last day still counts.
			demoEndDate.set(ibuffer[21],ibuffer[20]-1,ibuffer[19],23,59,0);
			demoEndDate.set(Calendar.MILLISECOND,0);
			
			//LastUsed <Last used date>
			lastUsedDate = (Calendar) Calendar.getInstance();
			lastUsedDate.set(ibuffer[24],ibuffer[23]-1,ibuffer[22],ibuffer[25],ibuffer[26],0);
			lastUsedDate.set(Calendar.MILLISECOND,0);
			
			//Creationdate auslesen <The date when this licence file is created>
			creationDate = (Calendar) Calendar.getInstance();
			creationDate.set(ibuffer[29],ibuffer[28]-1,ibuffer[27],ibuffer[30],ibuffer[31],0);
			creationDate.set(Calendar.MILLISECOND,0);
			
			// Words 32 to 36 are fixed; p then runs on through the six arrays starting at word 37.
			p=32;
			mainboard=ibuffer[p]; p++;
			inverter=ibuffer[p]; p++;
			display=ibuffer[p]; p++;
			deviceType=ibuffer[p]; p++;
			trennung=ibuffer[p]; p++;
			
			for (int i=0;i<licScheme.length;i++) {
				licScheme[i]=ibuffer[p];
				p++;
				}
			
			for (int i=0;i<demoScheme.length;i++) {
				demoScheme[i]=ibuffer[p];
				p++;
			 	}
			
			for (int i=0;i<licChild.length;i++) {
				licChild[i]=ibuffer[p];
				p++;
				}
			
			for (int i=0;i<demoChild.length;i++) {
				demoChild[i]=ibuffer[p];
				p++;
				}
			
			for (int i=0;i<licTest.length;i++) {
				licTest[i]=ibuffer[p];
				if (licTest[i]<0) {
					licTest[i]=1-licTest[i];
				}
				p++;
				}
			
			for (int i=0;i<demoTest.length;i++) {
				demoTest[i]=ibuffer[p];
				p++;
				}
			
			// One word after the arrays is skipped, and three more from version 2 on. Version 3
			// then reads five words: seriell, nidek, ir, ir2, display2. E.g. with 10 array entries
			// the version-3 words start at 37+10+1+3 = 51.
			p++;
			
			if (fileVersion>1) {
				p+=3;
			}
			//Seriells
			if (fileVersion>2) {
				seriell=ibuffer[p]; p++;
				nidek=ibuffer[p]; p++;
				ir=ibuffer[p]; p++;
				ir2=ibuffer[p]; p++;
				display2=ibuffer[p++];
			};
			
			// The image counts as loaded before the derived licenses below are added. The buffer
			// copy keeps the raw bytes without those additions.
			bLoaded=true;
			lastLoadedBuffer=new byte[buffer.length];
			for (int i=0;i<buffer.length;i++) {
				lastLoadedBuffer[i]=buffer[i];
				}
			
			// From here licenses are derived from fixed rules and added to this instance.
			// IsSchemeLicensed and IsTestLicensed belong to the enclosing License and read MyLics.
			// So when this is a temporary candidate, the conditions are answered by the installed
			// license while the additions land here.
			if ((ir>=IR_TG0) && (IsSchemeLicensed(9)==0)) {
				AddSchemeLic(11);
				};
			
			// nidek values 1 to 6 map to schemes 3, 4, 5, 6, 17 and 18.
			if (nidek==1) {
				AddSchemeLic(3);
			}
			if (nidek==2) {
				AddSchemeLic(4);
			}
			if (nidek==3) {
				AddSchemeLic(5);
			}
			if (nidek==4) {
				AddSchemeLic(6);
			}
			if (nidek==5) {
				AddSchemeLic(17);
			}
			if (nidek==6) {
				AddSchemeLic(18);
			}
			
			if (nidek!=NIDEK_NONE) {
				AddTestLic(5400);
				AddTestLic(5401);
				AddTestLic(5404);
				AddTestLic(5405);
				AddTestLic(5500);
				AddTestLic(5501);
				AddTestLic(5504);
				AddTestLic(5505);
			}
			
			if (seriell==SER_RC420) {
				AddSchemeLic(14);
			}
			
			// Schemes 15, 12 and 16 depend on which devices the activity currently has attached,
			// not on the file.
			if (myActivity.cs600ir!=null) {
				AddSchemeLic(15);
			}
			
			if (myActivity.hcp7000!=null) {
				AddSchemeLic(12);
			}

			if (myActivity.cvt!=null) {
				AddSchemeLic(16);
			}
			
			// Added for every license that decodes.
			AddTestLic(22300);
			AddTestLic(14400);
			AddTestLic(14500);
			AddTestLic(14600);
			
			if (deviceType==6) {
				// strSN is the decimal text built above, so valueOf parses that serial. Serials up
				// to 180020 on device type 6 get test 51000.
				if (Integer.valueOf(strSN).intValue()<=180020) {
					AddTestLic(51000);
				}
			}
			if (IsTestLicensed(51000)>0) {
				AddTestLic(51100);
				AddTestLic(51200);
			}
			
			// Also triggered by the activity's device type 7, independent of the file's deviceType
			// word.
			if ((IsTestLicensed(22100)==2) || (myActivity.theDevType==7)) { //Binophor
				AddTestLic(22100);
				AddTestLic(22132);
				AddTestLic(22400);
				AddTestLic(22432);
				AddTestLic(22500);
				AddTestLic(22532);
				AddTestLic(22600);
				AddTestLic(22632);
				AddTestLic(22700);
				AddTestLic(22732);
			}
			
			if (IsTestLicensed(40000)==2) { //Refraktion
				AddTestLic(41500);
				AddTestLic(41400);
				if (IsTestLicensed(43000)==2) { //CAR-TR
					AddTestLic(43100);
					AddTestLic(43200);
					AddTestLic(43400);
					AddTestLic(43300);
					}
				}
			
			if ((deviceType==4)||(deviceType==5)) { //Miniphor oder Mikrophor
				AddTestLic(50100);
				AddTestLic(50000);
				AddTestLic(50200);
				if (IsTestLicensed(3437)>0) {
					AddTestLic(35000);
					AddTestLic(35132);
					AddTestLic(35532);
					AddTestLic(35632);
					AddTestLic(35732);
					AddTestLic(35332);
					AddTestLic(35232);
					AddTestLic(35832);
					AddTestLic(4006);
				}
			}
			
			//Wenn 10605, dann auch 10705, 10805, 10905 dazu
			if (IsTestLicensed(10605)>0) {
				// These three go through myActivity.theLicenses instead of this instance. They are
				// sent to that object even while a temporary candidate is being decoded.
				myActivity.theLicenses.AddTestLic(10705);
				myActivity.theLicenses.AddTestLic(10805);
				myActivity.theLicenses.AddTestLic(10905);
			}
			
			//Wenn 16037, dann auch 16033 und 16133 bis 16937 dazu
			if (IsTestLicensed(16037)>0) {
				AddTestLic(16133);
				AddTestLic(16033);
				
				AddTestLic(16137);
				AddTestLic(16237);
				AddTestLic(16337);
				AddTestLic(16437);
				AddTestLic(16537);
				AddTestLic(16637);
				AddTestLic(16737);
				AddTestLic(16837);
				AddTestLic(16937);
				}
			
			//Wenn Ir=TGx, dann alle Einzeltests anbieten
    		//Nahtest
			if ((IsSchemeLicensed(9)>0) || (IsSchemeLicensed(11)>0)) {
				
				// Scheme 9 or 11 brings child set 6 and its single tests. A test listed in several
				// blocks is stored once, because AddTestLic ignores duplicates.
				AddChildLic(6); //Nahtest
				AddTestLic(4204);
				AddTestLic(1004); //Stereo
				AddTestLic(7104); //CS Tafel
				AddTestLic(10004); //CS CAtan
				AddTestLic(2036);
				AddTestLic(3237);
				AddTestLic(8437);
				AddTestLic(8037);
				AddTestLic(5037);
				AddTestLic(5237);
				AddTestLic(15037);
				AddTestLic(9084);
			}

			//Wenn Ir=TGx, dann alle Einzeltests anbieten
    		//Fernsklera
			if ((IsSchemeLicensed(4)>0) || (IsSchemeLicensed(5)>0) || (IsSchemeLicensed(3)>0) || 
					(IsSchemeLicensed(6)>0) || (IsSchemeLicensed(17)>0) || (IsSchemeLicensed(18)>0)) {
				
				// Any of the six nidek-derived schemes brings child set 3. Test 2636 is added only
				// when the trennung word is non-zero.
				AddChildLic(3);
				AddTestLic(5037);
				AddTestLic(5237);
				AddTestLic(15437);
				AddTestLic(8237);
				AddTestLic(6085);
				AddTestLic(9084);
				AddTestLic(10004);
				AddTestLic(4104);
				if (trennung!=0) AddTestLic(2636);
				AddTestLic(1004);
				AddTestLic(7104);
				AddTestLic(3237);

				
				}

			//Wenn Ir=TGx, dann alle Einzeltests anbieten
    		//Polanderson
			if (IsSchemeLicensed(12)>0) {
				// Scheme 12, added when hcp7000 is attached, brings child set 13.
				AddChildLic(13);
				AddTestLic(4304);
				AddTestLic(7104);
				AddTestLic(8037);
				AddTestLic(8437);
				AddTestLic(5337);
				AddTestLic(5237);
				AddTestLic(5137);
				AddTestLic(5037);
				AddTestLic(15437);
				AddTestLic(15037);
				AddTestLic(3237);
				AddTestLic(3705);
				AddTestLic(3605);
				AddTestLic(1004);// Stereo
				AddTestLic(2636);
				AddTestLic(6085);
				AddTestLic(9084);
				AddTestLic(9184);
				AddTestLic(10004);
				AddTestLic(4004);
				}
			
			//Wenn Ir=TGx, dann alle Einzeltests anbieten
    		//ChartProjector
			if (IsSchemeLicensed(14)>0) {
				// Scheme 14, added for SER_RC420, brings child set 14.
				AddChildLic(14);
				
				AddTestLic(4204);
				AddTestLic(7104);
				AddTestLic(4104);
				AddTestLic(9084);
				AddTestLic(6085);
				AddTestLic(1004);// Stereo
				AddTestLic(5037);
				AddTestLic(10004);
				AddTestLic(5337);
				AddTestLic(8037);
				AddTestLic(8437);
				AddTestLic(15437);
				AddTestLic(3237);
				AddTestLic(2636);
				AddTestLic(15037);
				AddTestLic(10104);
				AddTestLic(9184);
				AddTestLic(3705);
				AddTestLic(3605);
				}
			
			//Wenn Ir=TGx, dann alle Einzeltests anbieten
    		//CS600T
			if (IsSchemeLicensed(15)>0) {
				// Scheme 15, added when cs600ir is attached, brings child set 15.
				AddChildLic(15);
				AddTestLic(4204);
				AddTestLic(7004);
				AddTestLic(1004);
				AddTestLic(3237);
				AddTestLic(8437);
				AddTestLic(8037);
				AddTestLic(20305);
				AddTestLic(10004);
				AddTestLic(9084);
				AddTestLic(6085);
				AddTestLic(5337);
				AddTestLic(5137);
				AddTestLic(2436);
				AddTestLic(13037);
				AddTestLic(15237);
				AddTestLic(11237);
			}

			if (IsSchemeLicensed(16)>0) {
				// Scheme 16, added when cvt is attached, only adds child set 8.
				AddChildLic(8); //CVT
				}
			
			//Tablet auto licensieren
			if (IsSchemeLicensed(19)>0) {
				// Scheme 19 is not added by the rules above, so this block depends on scheme 19
				// being present in MyLics.
				AddTestLic(4204);
				AddTestLic(7004);
				AddTestLic(1004); //Stereotest
				AddTestLic(3237);

				AddTestLic(8437);
				AddTestLic(8037);
				AddTestLic(20305);
				AddTestLic(20405);
				AddTestLic(9084);
				AddTestLic(6085);
				
				AddTestLic(2436);
				AddTestLic(13037);
				AddTestLic(15237);
				AddTestLic(15437);
				AddTestLic(12637);
				AddTestLic(12437);
				AddTestLic(11037);
				AddTestLic(11137);
				AddTestLic(11237);
				AddTestLic(2837);
				AddTestLic(2937);
			}

			return 0; //OK
		}
    	
    	/**
    	 * Reads the whole file and hands it to LoadFromBuffer. licFile is kept even when loading
    	 * fails; it is the file CheckDemoDays rewrites.
    	 */
    	int LoadFromFile(String sFName, cLics compLics, boolean bCompWifiMac) {
    		
    		
    		licFile=new File(sFName);
    		if (!licFile.exists()) return Err.FileNotExisting;
    		
    		if (licFile.length()<74) return Err.FileLength;
        	
        	FileInputStream licInStream=null;
        	// The file is read into one array of its full length with a single read call. Anything
        	// short of the full length is reported as FileLength.
        	byte [] buffer=new byte [(int)licFile.length()];
        	int result=Err.FileLength;
        	try {
        		licInStream=new FileInputStream(licFile);
				} 
        	catch (FileNotFoundException e) {
					e.printStackTrace();
            		return Err.FileReadOpen;
				}
        	
        	try {
        		if (licInStream.read(buffer)==buffer.length) result=Err.OK;
				} 
			catch (IOException e) {
					e.printStackTrace();
					result=Err.FileRead;
				}
        	
        	try {
				licInStream.close();
				} 
        	catch (IOException e) {
					e.printStackTrace();
					// A close failure is reported only when the read itself succeeded, so the
					// first error wins.
					if (result==Err.OK) result=Err.FileClose;
				}
        	if (result!=Err.OK) return result;
        	
        	result=LoadFromBuffer(buffer,compLics,bCompWifiMac);
        	
			return result;
			}   //LoadFromFile(String sFName,cLics compLics)
    	
    	byte[] getLastLoadedBuffer() {
    		return lastLoadedBuffer;
    		};
    		
    	/**
    	 * numDemoDays written here gates every demo entry: IsTestLicensed, IsSchemeLicensed,
    	 * IsChildsetLicensed and getChildIDs honor demo arrays only while it is above zero.
    	 */
    	void CheckDemoDays() {
    		
    		int iChkDays=0;
    		
    		numDemoDays=iChkDays;
    		
    		//Check demo doku
    		if (iChkDays==0) return;
    		
    		Calendar now=(Calendar) Calendar.getInstance();
    		now.setTimeInMillis(System.currentTimeMillis()+myActivity.lTimeOffset);
    		
    		int iActualDemoDays=(int)((demoEndDate.getTimeInMillis() - now.getTimeInMillis())/86400000);
    		
    		if (now.after(demoEndDate))			{ iChkDays=0;}
    		else if (now.before(demoStartDate))		{ iChkDays=0;}
    		else if (now.before(lastUsedDate))		{ iChkDays--;}
    		else if (now.get(Calendar.DAY_OF_YEAR)!=lastUsedDate.get(Calendar.DAY_OF_YEAR)) { iChkDays--; }
    		else if (iActualDemoDays<iChkDays) iChkDays=iActualDemoDays;
    		
    		if (iChkDays<0) iChkDays=0;
    		
    		numDemoDays=iChkDays;
    		
    		if (iChkDays==0) {
    			return;
    			};
    		    		
    		//neu speichern
    		int i,ml=(int)licFile.length();
    		byte[] mb=new byte[ml];
    		FileInputStream dl=null;
    		try {
				dl=new FileInputStream(licFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
    		try {
				dl.read(mb);
				} 
    		catch (IOException e1) {
					e1.printStackTrace();
        			}
    		try {dl.close();} catch (IOException e) {
				e.printStackTrace();
				}

    		//neuer DemoDaysZähler
    		mb[36]=(byte)(iChkDays%256);
			mb[37]=(byte)(iChkDays/256);
			
    		//neue LastUsed werte setzen
    		lastUsedDate = now;
    		
    		mb[44]=(byte)lastUsedDate.get(Calendar.DAY_OF_MONTH);
			mb[45]=0;
			mb[46]=(byte)(lastUsedDate.get(Calendar.MONTH)+1);
			mb[47]=0;
			mb[48]=(byte)(lastUsedDate.get(Calendar.YEAR)%256);
			mb[49]=(byte)(lastUsedDate.get(Calendar.YEAR)/256);
			mb[50]=(byte)lastUsedDate.get(Calendar.HOUR_OF_DAY);;
			mb[51]=0;
			mb[52]=(byte)lastUsedDate.get(Calendar.MINUTE);;
			mb[53]=0;
			
    		//Checksum neu rechnen
           	short checksum=0;
        	for (i=0;i<ml-2;i++) {
        		int k=mb[i];
        		k=(k<0)?(k+256):k;
        		checksum+=k;
        		};

        	mb[ml-2]=(byte)(checksum % 256);
        	mb[ml-1]=(byte)(checksum / 256);
        	
	        //datei wegschreiben
	        FileOutputStream licOutStream=null;
	        try {
	        	licOutStream=new FileOutputStream(licFile);
				} 
	        catch (FileNotFoundException e) {
					e.printStackTrace();
					return;
				}
	        try {
				licOutStream.write(mb);
				} 
	        catch (IOException e) {
					e.printStackTrace();
				}
	        try {
				licOutStream.close();
				} 
	        catch (IOException e) {
					e.printStackTrace();
				}
    		
    		}
  	
    	/**
    	 * Adds a test number unless it is already present. The duplicate scan lets the derivation
    	 * rules in LoadFromBuffer add overlapping sets freely. The new number always goes into the
    	 * last slot.
    	 */
    	void AddTestLic (final int iTestNum) {
    		if (licTest==null) licTest=new int[1];
    		
    		for (int i=0;i<licTest.length;i++) {
    			if (licTest[i]==iTestNum) return;
    		}
    		
    		int t[]=new int [licTest.length+1];
    		for (int i=0;i<licTest.length;i++) t[i]=licTest[i];
    		
    		licTest=new int [t.length+1];
    		for (int i=0;i<t.length;i++) licTest[i]=t[i];
    		
    		licTest[licTest.length-1]=iTestNum;
    		}
    	
    	/**
    	 * Same pattern for schemes. Later IsSchemeLicensed calls in the same decode see the
    	 * addition only when this instance is MyLics.
    	 */
    	void AddSchemeLic (final int iSchemeNum) {
    		if (licScheme==null) licScheme=new int[1];
    		
    		for (int i=0;i<licScheme.length;i++) {
    			if (licScheme[i]==iSchemeNum) return;
    		}
    		
    		int t[]=new int [licScheme.length+1];
    		for (int i=0;i<licScheme.length;i++) t[i]=licScheme[i];
    		
    		licScheme=new int [t.length+1];
    		for (int i=0;i<t.length;i++) licScheme[i]=t[i];
    		
    		licScheme[licScheme.length-1]=iSchemeNum;
    		}
    	
    	/**
    	 * Same duplicate-skipping append for child sets; the array grows by exactly one.
    	 */
    	void AddChildLic (final int iChildNum) {
    		if (licChild==null) licChild=new int[1];
    		
    		for (int i=0;i<licChild.length;i++) {
    			if (licChild[i]==iChildNum) return;
    		}
    		
    		int t[]=new int [licChild.length+1];
    		for (int i=0;i<licChild.length;i++) t[i]=licChild[i];
    		
    		licChild=new int [t.length];
    		for (int i=0;i<t.length;i++) licChild[i]=t[i];
    		
    		licChild[licChild.length-1]=iChildNum;
    		}
    	};
    	
    /**
     * Turns the Bluetooth MAC "AA:BB:CC:DD:EE:FF" into the per-device file name "aabbccddeeff.cfg"
     * by dropping the colons and lowering the case. Returns an empty string when there is no
     * adapter or the address is not 17 characters.
     */
    private String GetMcFilename () {
    	String sMacFile;
    	sMacFile=null;
    	if (myActivity.bt!=null) sMacFile=myActivity.bt.getMacAddress(); 
    	if (sMacFile==null) return( "");
    	if (sMacFile.length()!=17) return( "");
    	sMacFile=sMacFile.substring(0,2)+sMacFile.substring(3,5)+sMacFile.substring(6,8)+sMacFile.substring(9,11)+sMacFile.substring(12,14)+sMacFile.substring(15,17)+".cfg";
    	sMacFile=sMacFile.toLowerCase(Locale.US);
    	return (sMacFile);
    	}
    
	/**
	 * Display name from the deviceType word. Type 4 becomes "PolaSkopN" when test 35132 is
	 * licensed; the derivation rules add 35132 for types 4 and 5 when test 3437 is licensed.
	 * Unknown types, including 0 before any load, give "PolaXXX".
	 */
	String getDevName() {
    	
    	if (MyLics==null) return ("xxPhor");  //Kein File geladen!
    	
    	switch(MyLics.deviceType) {
    		case 1: return ("Polaphor");
    		case 2: return ("Polaphor HD");
    		case 3: return ("Polaphor Box");
    		case 4: 
    			if (IsTestLicensed(35132)>0) return ("PolaSkopN"); else return ("Miniphor");
    		case 5: return ("Mikrophor");
    		case 6: return ("PolaSkop");
    		case 7: return ("Binophor");
    		default: return("PolaXXX"); //UNgültig!
    		}
    	}
    
    /**
     * Binds the activity, loads xPhor.cfg with MAC checks, then lets LocalUpdate replace it from
     * attached storage. With MainActivity.wolt non-zero and still nothing loaded, a fixed license
     * is built in memory instead. IsTestLicensed then answers 2 for every test anyway.
     */
    public void Init(MainActivity form1) {
    	myActivity=form1;
    	
    	MyLics.LoadFromFile(myActivity.strFileDir+"/xPhor.cfg",null,true);
	    
	    LocalUpdate();
	    
	   
	    if ((MainActivity.wolt!=0) && !MyLics.bLoaded) { //Noch keine Lizenzdatei
	    	MyLics.deviceType=MainActivity.wolt;
	    	MyLics.bLoaded=true;
	    	MyLics.creationDate = Calendar.getInstance();
	    	MyLics.demoChild=null;
	    	MyLics.demoEndDate= Calendar.getInstance();
	    	
	    	// wolt 4 and 5 get demo scheme 2, and any other value gets demo scheme 1. trennung
	    	// becomes 8 for 4, 0 for 5 and 2 otherwise.
	    	if ((MainActivity.wolt==4) || (MainActivity.wolt==5)) {
	    		MyLics.demoScheme=new int[1];
	    		MyLics.demoScheme[0]=2;
	    	}
	    	else {
	    		MyLics.demoScheme=new int[1];
	    		MyLics.demoScheme[0]=1;
	    		};
	    	MyLics.demoStartDate= Calendar.getInstance();
	    	MyLics.demoTest=null;
	    	MyLics.licChild=new int[2];
	    	MyLics.licChild[0]=1;
	    	MyLics.licChild[1]=5;
	    	MyLics.licScheme=new int[1];
	    	MyLics.licScheme[0]=1;
	    	MyLics.licTest=new int[8];
	    	MyLics.licTest[0]=5037;
	    	MyLics.licTest[1]=1004;
	    	MyLics.licTest[2]=4004;
	    	MyLics.licTest[3]=11037;
	    	MyLics.licTest[4]=51000;
	    	MyLics.licTest[5]=51100;
	    	MyLics.licTest[6]=51200;
	    	MyLics.licTest[7]=14037;
	    	
	    	MyLics.strSN="144711";
	    	MyLics.trennung=(MainActivity.wolt==4)?8:(MainActivity.wolt==5)?0:2;
	    	}
    	};
    
    /**
     * With wolt set and a four-entry test list, the list is replaced by every test ID from
     * theSpecs.
     */
    void reload() {
	    //Wolt nochmal abhandeln
	    if ((MainActivity.wolt!=0) && (MyLics.licTest.length==4)) {
	    	int i=myActivity.theSpecs.testID.length;
	    	MyLics.licTest=new int[i];
	    	for (int ii=0;ii<i;ii++) MyLics.licTest[ii]=myActivity.theSpecs.testID[ii];
	    	}
    	}
    
    /**
     * Writes the last accepted raw image to the download folder. Nothing is written when no load
     * succeeded, and the result code is dropped.
     */
    public void saveBackup () {
    	saveAsXPhorInDownload(MyLics.getLastLoadedBuffer());
		}
    
    /**
     * Worker that fetches this device's MAC-named block license from the SMB share, copies it over
     * xPhor.cfg and reloads MyLics. rslt ends true only when the copy and the reload both succeed;
     * a missing remote file or any I/O error leaves it false.
     */
    class LoadBlockLicense extends Thread {
    	boolean rslt=false;
    	
    	public void run() {
    		this.setName("LoadBlockLicense");
    		rslt=false;
    		
    		
    		File regLic;
    		String lFName=myActivity.getBlockLicPath()+"/"+GetMcFilename();
    		
    		SmbFile sFn=null;
    		
       		try {
				sFn=new SmbFile(lFName,myActivity.getBlockNetAuth());
				
				if (sFn.exists()) { //Datei ist vorhanden
	    			// The whole remote file is sized from length() and read with one read call.
	    			byte[] fData=new byte[(int)sFn.length()];
	    			
	    			SmbFileInputStream smin=new SmbFileInputStream(sFn);
	    			smin.read(fData);
	    			smin.close();
	    			
	    			//Nach xPhor.cfg kopieren
	    			regLic=new File(myActivity.strFileDir+"/xPhor.cfg");
	    			
	                FileOutputStream licOutStream = new FileOutputStream(regLic);
	                licOutStream.write(fData);
	                licOutStream.close();
	                rslt=true;
	    			}
				
				} 
    		catch (IOException e) {
				return;
				}
    		
    		
    		if (rslt) {
	    		//licence einlesen
	    		rslt=false;
	    		// Decodes into MyLics with no compLics, so serial, type and date are not compared
	    		// with the previous license.
	    		int Err=MyLics.LoadFromFile(myActivity.strFileDir+"/xPhor.cfg",null,true);
	    		if (Err!=0) return;
	    		
	    		rslt=true;
	    		}
    		
    		return;
    		
    		}
    	};
    
    /**
     * Starts the loader and polls every 100 ms until it ends, so the caller blocks while the SMB
     * I/O runs on another thread. Once isAlive() returns false, the Java memory model guarantees
     * that the worker's last write to rslt is visible here.
     */
    public boolean loadBlockNetLicense () {
    	LoadBlockLicense loader = new LoadBlockLicense();
    	loader.start();
    	
    	while (true) {
    		try {
				Thread.sleep(100);
				} catch (InterruptedException e) {
				}
    		if (!loader.isAlive()) break;
    		}
    	
    	return(loader.rslt);
    	
    	}
	
	class UpdateFromMasterLic extends Thread {
		boolean rslt=false;
		String sfn;
		
    	public void run() {
    		this.setName("UpdateFromMasterLic");
    		rslt=false;

    		boolean bNet;
    		byte[] fb=null;
   			
    		bNet=sfn.startsWith("smb://");
    		if (bNet) {
    			try {
    				//open and read
					SmbFile sFn=new SmbFile(sfn,myActivity.getBlockNetAuth());
					if (!sFn.exists()) return;
					
					//Read File
					SmbFileInputStream smin=new SmbFileInputStream(sFn);
					fb=new byte[(int) sFn.length()];
					smin.read(fb);
					smin.close();
					} 
    			catch (IOException e) {
					return;
    				}
    			
    			
    			}
    		else {
    			//open and read
    			File lFn=new File(sfn);
    			fb=new byte[(int) lFn.length()];
    			try {
					FileInputStream lin=new FileInputStream(lFn);
					lin.read(fb);
					lin.close();
					}
				catch (IOException e) {
					return;
    				}
    			}    		

			// Version from the first two bytes; versions 2 and 3 move the MAC and checksum
			// positions below.
			int ver=fb[0]+((int)fb[1]*256); //Version
			
			//Mac Adresse konvertieren
    		String sMacF;
    		sMacF=myActivity.bt.getMacAddress();
    		
			// Same hex pairing as in LoadFromBuffer, but written straight into bytes 24 to 29 as
			// the Bluetooth MAC.
			for(int i=0;i<6;i++) {
				fb[i+24]=0;
				for (int ii=i*3;ii<(i*3)+2;ii++) {
					int c=sMacF.charAt(ii);
					if (c>=97) c-=32;
					fb[i+24]=(byte)((16*fb[i+24])+((c>=65)?(c-65+10):(c-48)));
					};
				};
				
			//Wifi Mac Adresse konvertieren
    		String sWifiMac;
    		sWifiMac=myActivity.getWifiMACAddress();
    		if (sWifiMac==null) sWifiMac="00:00:00:00:00:00";
    		int iWmPos=24;			
			// For versions 2 and 3 these positions match those LoadFromBuffer checks: length-6 and
			// length-16.
			if (ver==2) {
				iWmPos= fb.length-6;
			}
			if (ver==3) {
				iWmPos= fb.length-16;
			}
			for(int i=0;i<6;i++) {
				fb[i+iWmPos]=0;
				for (int ii=i*3;ii<(i*3)+2;ii++) {
					int c=sWifiMac.charAt(ii);
					if (c>=97) c-=32;
					fb[i+iWmPos]=(byte)((16*fb[i+iWmPos])+((c>=65)?(c-65+10):(c-48)));
					};
				};
				
			

			
   			//Seriennummer (Bytes 8-11) plus 1
   			short chksm[]=new short[2];
   			// Bytes 8 to 11 form two little-endian words, the serial words 4 and 5 that
   			// LoadFromBuffer reads.
   			for (int i=0;i<2;i++) {
   				chksm[i]=fb[i*2+1+8];
   				chksm[i]=(chksm[i]<0)?((short)(chksm[i]+256)):chksm[i];
   				chksm[i]=(short) ((chksm[i]<<8)+((fb[(i*2)+8]<0)?(fb[(i*2)+8]+256):fb[(i*2)+8]));
   				}
   			//Plus 1 und zurückschreiben
   			int checksum=(((chksm[0]<0)?(chksm[0]+65536):chksm[0])+(((chksm[1]<0)?(chksm[1]+65536):chksm[1])<<16))+1;
   			// The value is low word + high word * 65536 + 1, written back little-endian. E.g.
   			// 144644 becomes 144645 = 0x00023505, stored as 05 35 02 00.
   			fb[8]=(byte) (checksum % 256 );
   			checksum>>=8;
			fb[9]=(byte) (checksum % 256 );
			checksum>>=8;
			fb[10]=(byte) (checksum % 256 );
			checksum>>=8;
			fb[11]=(byte) (checksum % 256 );
			
			int ibuffer [] = new int [fb.length];
			for (int i=0;i<ibuffer.length;i++) {
		       	ibuffer[i]=((fb[i]<0)?(fb[i]+256):fb[i]);
			};

			//Checksum neu rechnen
			iWmPos=8;
			if (ver==2) {
				iWmPos= ibuffer.length-8;
			}
			if (ver==3) {
				iWmPos= ibuffer.length-18;
			}
        	// Int sum of all bytes except the checksum pair, stored as its low 16 bits
        	// little-endian. A sum of 70000 stores 112 and 17, the same pair LoadFromBuffer
        	// expects after its short wraparound.
        	checksum=0;
        	for (int i=0;i<ibuffer.length;i++) {
        		if ((i!=iWmPos) && (i!=(iWmPos+1))) checksum+=ibuffer[i];
        		};
        	
        	fb[iWmPos]=(byte) (checksum % 256);
        	fb[iWmPos+1]=(byte) ((checksum / 256) %256);
        	
        	
			if (bNet) {
				//Write File über Net
				String lFn="";
				// The new file sits next to the master and takes this device's MAC-based name. If
				// it already exists, the activity is closed and nothing is written.
				lFn=sfn.substring(0,sfn.lastIndexOf('/')+1)+GetMcFilename();
				
	            try {
					SmbFile sNFn=new SmbFile(lFn,myActivity.getBlockNetAuth());
					        	
					if (sNFn.exists()) { //Datei existiert schon!
						myActivity.toast("Datei existiert bereits");
						myActivity.finish();
						return;
						}
					
	            	SmbFileOutputStream smout=new SmbFileOutputStream(sNFn);
	            	smout.write(fb);
	            	smout.close();

	            	//In Root überschreiben
					SmbFile sFn=new SmbFile(sfn,myActivity.getBlockNetAuth());
					
					// The master itself is overwritten with the raised serial, so the next device
					// issued from it gets the following number.
					SmbFileOutputStream smout2=new SmbFileOutputStream(sFn);
	            	smout2.write(fb);
	            	smout2.close();
	            	
					} 
	            catch (IOException e) {
					return;
					}
	            
	            //Nach xPhor.cfg schreiben
	            File regLic=new File(myActivity.strFileDir+"/xPhor.cfg");
                // A failure here is ignored; the final LoadFromFile then decides rslt.
                FileOutputStream licOutStream2;
				try {
					licOutStream2 = new FileOutputStream(regLic);
					licOutStream2.write(fb);
	                licOutStream2.close();
					} 
				catch (IOException e1) {
					}
	            
	            
				} //if bNet
			else {
				//write file
				File lFn=new File(sfn);
    			try {
        			// Locally, the master file is overwritten and then copied to xPhor.cfg and to
        			// lics/<MAC name> on the first USB stick path.
        			FileOutputStream licOutStream2 = new FileOutputStream(lFn);
                    licOutStream2.write(fb);
                    licOutStream2.close();
                    
                    //Kopie nach xPhor.cfg
                    MainActivity.copyFile(sfn, myActivity.strFileDir+"/xPhor.cfg");
                    
                    } 
    			catch (IOException e1) {
    				return;
                    }
    			
				//In Root des Sticks kopieren
				String newfn=myActivity.usbStick.getStickPaths()[0]+"/lics/"+GetMcFilename();
				
				try {
					MainActivity.copyFile(sfn, newfn);
                    } 
    			catch (IOException e1) {
    				return;
                    }
				
				}    			
			
			// rslt is true only when the written xPhor.cfg decodes cleanly into MyLics.
			rslt=(MyLics.LoadFromFile(myActivity.strFileDir+"/xPhor.cfg",null,true)==0);
			
    		}
    	};
    
    /**
     * Same blocking pattern as loadBlockNetLicense, for a master file path.
     */
    public boolean updateFromMasterLic(String fName) {
    	UpdateFromMasterLic updater=new UpdateFromMasterLic();
    	updater.sfn=fName;
    	
    	updater.start();
    	while (true) {
    		try {
				Thread.sleep(100);
				} 
			catch (InterruptedException e) {
				}
    		if (!updater.isAlive()) break;
    		}
    	
    	return(updater.rslt);
    	
    	}
    
    public boolean IsLoded() { return(MyLics.bLoaded); }
    
    public int GetDemoDays() { return MyLics.numDemoDays; }
    
    public void CheckDemoDays() {
    	MyLics.CheckDemoDays();
    	}

	/**
	 * Decodes the file into a temporary cLics checked against MyLics (serial, device type, newer
	 * creation date) and both MACs. Only when that passes is it copied over xPhor.cfg and reloaded
	 * into MyLics. With no license loaded, only the file's own checks apply. A failing check
	 * returns its code; once the check passes the method returns 0.
	 */
	public int UpdateFromFile(String fName) {
		
		cLics lics =new cLics();
		int rslt;
		
		rslt=lics.LoadFromFile(fName,MyLics,true);
		if (rslt!=0) return rslt;
			
		try {
			MainActivity.copyFile(fName, myActivity.strFileDir+"/xPhor.cfg");
			} 
		catch (IOException e) {
				}
		rslt=MyLics.LoadFromFile(myActivity.strFileDir+"/xPhor.cfg",null,true);
		
		return 0;
		};
	
	public void AddTestLic (int iTestNum) {
		if (MyLics!=null) MyLics.AddTestLic(iTestNum);
		};
	
	/**
	 * Writes buffer to xPhor.cfg in the download folder, replacing an existing file. Returns 15
	 * (Err.NotLoaded) for null, or FileWriteOpen or FileWrite on failure.
	 */
	private int saveAsXPhorInDownload (byte [] buffer) {
		
		if ( buffer==null) return 15; //Not Loaded;
		
		File Dir=new File(myActivity.getDownloadPath());
		
		File regLic=new File(Dir, "xPhor.cfg");
		
		if (!Dir.isDirectory()) regLic.mkdirs();
		
		if (regLic.exists()) regLic.delete();
		
		int rslt;
		rslt=Err.OK;
		try { 
			regLic.createNewFile(); 
			FileOutputStream OutStream=new FileOutputStream(regLic); 
			OutStream.write(buffer); 
			OutStream.close();
			} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
			rslt=Err.FileWriteOpen;
			}
		catch (IOException e) {
			e.printStackTrace();
			rslt=Err.FileWrite;
			}

		return rslt;
		}

	/**
	 * Looks for an update under mnt, then udisk, then storage, stopping at the first root that
	 * yields a valid file, and installs it via UpdateFromFile. A MAC-named file that installs is
	 * backed up to the download folder as xPhor.cfg and then deleted from the medium, so it is not
	 * applied again. A file already called xPhor.cfg is left in place.
	 */
	public int LocalUpdate() {
		int rslt=0;
		
		String lFn="";
		
		lFn=GetLocalUpdatePathAndFile("mnt");
		if (lFn.isEmpty()) lFn=GetLocalUpdatePathAndFile("udisk");
		if (lFn.isEmpty()) lFn=GetLocalUpdatePathAndFile("storage"); //Galaxy
		
		if (lFn.isEmpty()) return Err.NoUpdateAvailable;
		
		rslt=UpdateFromFile(lFn);
		
		//erfolgreiche ggf. speichern, Original löschen
		if ((rslt==Err.OK) && (!lFn.endsWith("xPhor.cfg"))) {
			saveAsXPhorInDownload(MyLics.getLastLoadedBuffer());
			File oldFile=new File(lFn);
			oldFile.delete();
			}
		
		return rslt;
		}
	
	/**
	 * Downloads this device's MAC-named file from the internet license path and waits for it in 1
	 * ms steps. It validates the file in a temporary cLics, against MyLics when that is loaded. A
	 * valid image is only stored as xPhor.cfg in the download folder, not installed. A null buffer
	 * yields 1 (FileNotExisting).
	 */
	public int InternetUpdateCheck() {
		String sURL;
		sURL=String.format("%s%s", myActivity.GetInternetLicPath(), GetMcFilename());
		
		InternetDownload Download=new InternetDownload(sURL);
		Download.start();
		while (Download.IsRunning()) {
			try {
				Thread.sleep(1);
				} 
			catch (InterruptedException e) {
				}
			}
		byte[]buffer;
		buffer=Download.GetBuffer();
		
		//Lic prüfen
		cLics lics =new cLics();

		int rslt=lics.LoadFromBuffer(buffer,MyLics.bLoaded?MyLics:null,true);
		if (rslt==Err.OK) saveAsXPhorInDownload(buffer);
		
		return rslt;
		
		}
	
	/**
	 * Installs download/xPhor.cfg, downloading it first only when it is not there yet. A
	 * previously fetched file is installed without a new download.
	 */
	public int InternetUpdate() {
		String fn=myActivity.getDownloadPath();
		int rslt;
		
		File chkF=new File(fn+"/"+"xPhor.cfg");
		if (!chkF.exists()) {
			rslt=InternetUpdateCheck();
			if (rslt!=Err.OK) return rslt;
			}
		
		rslt=UpdateFromFile(fn+"/"+"xPhor.cfg");
		
		return rslt;
		}

	/**
	 * Searches lPath in two passes, first for this device's MAC-named file, then for xPhor.cfg. In
	 * each pass, entries whose lowercase names look like storage volumes are searched recursively:
	 * a dash at index 4, prefixes such as usb or sdcard, or a three-character name in parentheses.
	 * Each nested call runs both passes itself, so during the first pass an xPhor.cfg in a
	 * subfolder can be found before the top-level one. A match counts only if it decodes against
	 * MyLics; returns "" when nothing qualifies.
	 */
	private String GetLocalUpdatePathAndFile(String lPath) {

		String fName;

	    //mnt check
	    for (int i=0;i<2;i++) {
	    	if (i==0) fName=GetMcFilename(); else fName="xPhor.cfg";
	    	
	    	File mntDir=new File(lPath);
	    	String[] listDirs=mntDir.list();
	    	if (listDirs!=null) {
		    	for (int j=0;j<listDirs.length;j++) {
		    		String ldsl=listDirs[j].toLowerCase(Locale.US); 
		    		if (    (ldsl.indexOf('-')==4) || ldsl.startsWith("media_rw") || //USB-Speicher
				    		ldsl.startsWith("usb") || ldsl.startsWith("udisk") || ldsl.startsWith("sdcard") || //SDCards
				    		ldsl.startsWith("download") || ldsl.startsWith("storage") || ldsl.startsWith("external_storage") ||
				    		ldsl.startsWith("sda") || ldsl.startsWith("update") || //Evtl. Partitionen
				    		(ldsl.startsWith("(") && ldsl.endsWith(")") && ldsl.length()==3) //magische Oculus partion
				    		) { 
		    			String ns=lPath+"/"+listDirs[j];
		    			File nDir=new File(ns);
		    			if (nDir.isDirectory()) {
		    				String nsmnt=GetLocalUpdatePathAndFile(ns);
		    				if (!nsmnt.isEmpty()) return nsmnt;
		    			}
		    		}
		    		
		    		// Names are compared case-insensitively, but the returned path is built from
		    		// fName.
		    		if (listDirs[j].equalsIgnoreCase(fName)) {
		    			
		    			cLics lics =new cLics();
		    			if (lics.LoadFromFile(lPath+"/"+fName,MyLics,true)==Err.OK) {
		    				return(lPath+"/"+fName);
		    				};
		        		
		        		};
		    		};
		    	};
	    	};
	    

	    return("");
	    		
		};

	/**
	 * Returns 2 for a full license, 1 for a demo or implicit one, 0 for none. Fixed exceptions
	 * come first: a non-zero wolt and test 22200 always give 2. Some numbers map to a shared
	 * entry, e.g. 11137 becomes 11037. Numbers below 1000 count as 1 except on device types 1 and
	 * 2. Only then are licTest and, while demo days remain, demoTest searched.
	 */
	public int IsTestLicensed (int iTestNum) {
		if (MainActivity.wolt!=0) return 2;
		if (iTestNum==22200) return 2;
		if ((MyLics.licTest==null) && (MyLics.demoTest==null)) return 0;
		
		if ((iTestNum>=17000) && (iTestNum<=17705)) iTestNum=17000;
		if ((iTestNum>=17900) && (iTestNum<=17909)) iTestNum=17900;
		if (iTestNum==11137) iTestNum=11037;
		if (iTestNum==6287) iTestNum=6085;
		if (iTestNum==3507) {
			if (myActivity.theDevType==6) {
				if (Integer.valueOf(MyLics.strSN)<=160150) return 2;
			}
		}
		
		if ((iTestNum<1000) && (MyLics.deviceType!=1) && (MyLics.deviceType!=2)) return 1;
		
		
		// Serials up to 150000 get these tests as full; e.g. 17350 maps to 17000 above and returns
		// 2 here. The 34000 range needs the activity's device type 6 and excludes 34432. 20105 and
		// 20205 need a serial up to 140430.
		if (Integer.valueOf(MyLics.strSN)<=150000) {
			if (iTestNum==17000) return (2);
			if ((iTestNum==13237) || (iTestNum==13337)) return (2);
			if ((iTestNum>=34000) && (iTestNum<=34932) && (iTestNum!=34432)) if (myActivity.theDevType==6) return 2;
		    if (Integer.valueOf(MyLics.strSN)<=140430)  //Endfassung Sum, Sphärisch, Asph
		    	if ((iTestNum==20105) || (iTestNum==20205)) return (2);
            }
		
		if (MyLics.licTest!=null) for (int i=0;i<MyLics.licTest.length;i++) {
			if (MyLics.licTest[i]==iTestNum) return 2;
			};
		if (MyLics.demoTest!=null) if (MyLics.numDemoDays>0) for (int i=0;i<MyLics.demoTest.length;i++) {
			if (MyLics.demoTest[i]==iTestNum) return 1;
			};
		return 0;
	};
	
	/**
	 * Same 2/1/0 answer for schemes, without fixed exceptions; demo schemes count only while
	 * numDemoDays is above zero.
	 */
	public int IsSchemeLicensed (int iSchemeNum) {
		if ((MyLics.licScheme==null) && (MyLics.demoScheme==null)) return 0;
		if (MyLics.licScheme!=null) for (int i=0;i<MyLics.licScheme.length;i++) {
			if (MyLics.licScheme[i]==iSchemeNum) return 2;
			};
		if (MyLics.demoScheme!=null) if (MyLics.numDemoDays>0) for (int i=0;i<MyLics.demoScheme.length;i++) {
			if (MyLics.demoScheme[i]==iSchemeNum) return 1;
			};
		return 0;
	};
	
	public int[] getLicensedSchemes() {
		return (MyLics.licScheme);
		}
	
	/**
	 * Concatenates licensed child sets and, when bDemo is set and demo days remain, the demo sets.
	 * With no licensed sets the result is a one-element array holding 0.
	 */
	public int[] getChildIDs(boolean bLic,boolean bDemo) {
		
		if (MyLics==null) return new int[1];
		if (MyLics.licChild==null) return new int[1];
		
		int ii=0;
		
		if (bLic) ii+=MyLics.licChild.length;
		if (bDemo) if (MyLics.numDemoDays>0) ii+=MyLics.demoChild.length;
		
		int i[]=new int[ii];
		
		ii=0;
		if (bLic) for (int l=0;l<MyLics.licChild.length;l++) { i[ii]=MyLics.licChild[l]; ii++; }
		if (bDemo) if (MyLics.numDemoDays>0) if (MyLics.demoChild!=null) for (int d=0;d<MyLics.demoChild.length;d++) { i[ii]=MyLics.demoChild[d]; ii++; }
		
		return(i);
		}
	
	/**
	 * These five hardware accessors return 0 until a license is loaded; their values are read only
	 * from version-3 files.
	 */
	public int serialLicense() {
		if (MyLics==null) return(0);
		if (!MyLics.bLoaded) return(0);
		return(MyLics.seriell);
		};
	
	public int nidekLicense() {
		if (MyLics==null) return(0);
		if (!MyLics.bLoaded) return(0);
		return(MyLics.nidek);
		};
	
	public int irLicense() {
		if (MyLics==null) return(0);
		if (!MyLics.bLoaded) return(0);
		return(MyLics.ir);
		};
	
	public int ir2License() {
		if (MyLics==null) return(0);
		if (!MyLics.bLoaded) return(0);
		return(MyLics.ir2);
		};
	
	public int disp2License() {
		if (MyLics==null) return(0);
		if (!MyLics.bLoaded) return(0);
		return(MyLics.display2);
		};

	/**
	 * 2 when iSetnum is in licChild, 1 when it is only in demoChild with demo days left, else 0.
	 */
	public int IsChildsetLicensed (int iSetnum) {
		
		if ((MyLics.licChild==null) && (MyLics.demoChild==null)) return 0;
		
		if (MyLics.licChild!=null) for (int i=0;i<MyLics.licChild.length;i++) {
			if (MyLics.licChild[i]==iSetnum) return 2;
			};
		
		if (MyLics.demoChild!=null) if (MyLics.numDemoDays>0) for (int i=0;i<MyLics.demoChild.length;i++) {
			if (MyLics.demoChild[i]==iSetnum) return 1;
			};
		
		return 0;
		};
		
	/**
	 * The row index of theScheme.childName that holds the name, compared ignoring case, is the
	 * child-set number checked. The first matching row decides.
	 */
	public int isChildnameLicensed(String name) {
		for (int i=0;i<myActivity.theScheme.childName.length;i++) {
			for (int ii=0;ii<myActivity.theScheme.childName[i].length;ii++)
				if (name.equalsIgnoreCase(myActivity.theScheme.childName[i][ii])) return(this.IsChildsetLicensed(i));
			}
		return 0;
		}
	
	public String GetBlockSNr() {
		return MyLics.strSN;
		};
    	
    /**
     * Types 3 and 6 share "PBX" and types 4 and 5 share "MPH"; other types give an empty prefix.
     */
    public String GetBlockSnPrefix() {
		if (MyLics.deviceType==1) return "POL";
		if (MyLics.deviceType==2) return "PHD";
		if (MyLics.deviceType==3) return "PBX";	
		if (MyLics.deviceType==6) return "PBX";
		if (MyLics.deviceType==4) {
			return "MPH";
		} 
		if (MyLics.deviceType==5) return "MPH";	
		if (MyLics.deviceType==7) return "BIN";
		return "";
		};
    
    public int GetTrennung () {
    	return MyLics.trennung;
    	}
    
    public int GetDeviceType () {
    	return MyLics.deviceType;
    	}
    
    public int GetMainboard () {
    	return MyLics.mainboard;
    	}
    
    public int GetInverter () {
    	return MyLics.inverter;
    	}
    
    public int GetDisplay () {
    	return MyLics.display;
    	}
    
    /**
     * Decodes fName into a throwaway cLics and compares it with the other License's installed
     * license. bCheckSpareNHash switches the MAC checks, and only the Err code is returned.
     */
    public int checkFile(String fName, License refToCurrentLicensesForSpare, boolean bCheckSpareNHash) {
    	cLics lics=new cLics();
    	return lics.LoadFromFile(fName, refToCurrentLicensesForSpare.MyLics, bCheckSpareNHash);
    }

   
	} //class License
