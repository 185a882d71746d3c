/*
 * Moves GDT files between a local pair of directories and a remote directory reached through the
 * Network object nw, and answers commands that arrive as text through myActivity.bt. The
 * constructor loads the settings from preferences, hands them to nw and creates the local send and
 * receive directories. start() launches GDTThread, which every two seconds pulls matching remote
 * files into the receive directory and pushes queued local files to the remote side. It also
 * registers msgHandler to report network state changes. interpreteCommand splits the
 * 0x1E-separated commands and replies with lines of the form "g", command letter,
 * separator-prefixed fields and CRLF. The setters persist each change and recheck the server.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class GDT{
    MainActivity myActivity;
	private String domain;
	private String servername;
	private String username;
	private String password;
	private String directory;
	String gdt_sendfilename;
	String gdt_recfilename;
	
	Network nw;
	
	private String[] groups;
	private String[] comps;
	private String[] list;
	GDTThread gdtThread;
	private boolean bLastCheckServerResult;
	private int lastErr;
	String localSendDir;
	String localRecDir;
	
	/**
	 * The Context must be a MainActivity, or the cast throws. Each setting falls back to its
	 * default when it is absent. mkdirs results are not checked, so later directory listings can
	 * still return null.
	 */
	GDT(Context c){
		myActivity = (MainActivity) c;
		domain = myActivity.Pref.getString("gdt.Domain", "");
		servername = myActivity.Pref.getString("gdt.Server", "Server");
		username = myActivity.Pref.getString("gdt.Username", "User");
		password = myActivity.Pref.getString("gdt.pwd", "Password");
		directory= myActivity.Pref.getString("gdt.dir", "gdt");
		gdt_sendfilename= myActivity.Pref.getString("gdt.SendFilename", "BLO2PVS");
		gdt_recfilename= myActivity.Pref.getString("gdt.RecFilename", "PVS2BLO");
		nw = new Network(c);
		nw.setUserdata(domain,servername,directory,username,password);
		// Auf das directory zugreifen die Netznamen auflösen
		nw.connectToShare(false);
		gdtThread = new GDTThread();
		localSendDir=myActivity.strFileDir + "/gdt_ToSend";
		File s = new File(localSendDir+ "/");
		s.mkdirs();
		localRecDir=myActivity.strFileDir + "/gdt_Reced";
		s = new File(localRecDir+ "/");
		s.mkdirs();
	}

	/**
	 * The message code passed to nw in start(); handleMessage ignores any other what value.
	 */
	final int MSG_NetworkChange=1;

	/**
	 * Daemon schreibt hier Statuszeigen für Networkstatusänderungen rein
	 */	Handler msgHandler= new Handler() {
		// Holds the last state reported, starting at -1 so the first change message always
		// produces a reply. States: 0 no network, 1 network but no share, 2 share connected.
		int last=-1;
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_NetworkChange){
				int state=0;
				if (nw.isConnectedToNetwork()){
					if (nw.isConnectedToShare()){
						state=2;
					}else{
						state=1;
					}
				}
				Log.i("GDT",String.format("Network State Change to %d",state));
				// Only a real change is reported; two messages in a row with state 2 produce a
				// single "gs" reply.
				if (state != last) {
					sendNetStatus();
				}
				last=state;
			}
		}
	};

	/**
	 * Field separator for every reply; interpreteCommand splits incoming commands on the same
	 * value.
	 */
	final byte separator=(byte) 0x1E;



	/**
	 * Recomputes the state with the same 0/1/2 mapping as msgHandler. For example, with network up
	 * but no share it sends "gs", 0x1E, "1", CRLF.
	 */
	private void sendNetStatus(){
		int netstate;
		if(!nw.isConnectedToNetwork()){
			netstate=0;
		}else{
			if(nw.isConnectedToShare()){
				netstate=2;
			}else {
				netstate=1;
			}
		}
		String act = String.format(Locale.US, "gs%c%d\r\n", separator,netstate);
		myActivity.bt.Send(act);
	}

    /**
     * A Java Thread can be started only once, so calling start() again after stop() on the same
     * GDT throws IllegalThreadStateException.
     */
    public void start(){
    	gdtThread.start();
    	nw.registerNetworkChangeMessage(msgHandler,MSG_NetworkChange);
    }
    
    /**
     * Unregisters the handler first so no status replies follow. interrupt() wakes the thread from
     * its two-second sleep. The caller then polls every millisecond and stays blocked until any
     * file move in progress finishes.
     */
    public void stop() {
    	nw.registerNetworkChangeMessage(null,0);
    	gdtThread.mustEnd=true;
    	gdtThread.interrupt();
    	while (gdtThread.isAlive()) {
    		try {
    			Thread.sleep(1);
    		} catch (InterruptedException e) {}
    	}
    	
    }
    
    /**
     * Zerlegt die mit 0x1E abgetrennten Parameter des Befehls cmd
     * und führt den Befehl aus.
     * Return: true, wenn der Befehl erkannt wurde
     */
    public boolean interpreteCommand(String cmd) {
    	// Null or empty input counts as an unrecognised command.
    	if (cmd ==null) return false;
    	if (cmd.isEmpty() ) return false;
    	// c[0] is never examined; c[1] selects the command and, for 'c', c[2] selects the
    	// subcommand. Text before the first separator never becomes a parameter.
    	char[] c = cmd.toCharArray();
    	int end=c.length;
    	int cnt=0;
    	// Begrenzer zählen
    	for (int i=0; i<end; i++) {
    		if (c[i] == 0x1E) cnt++;
    	}
    	// berg stores the index just after each separator, so each parameter starts there.
    	int berg[] = new int[cnt];
    	String[] param = new String[cnt];
    	// Begrenzerposition suchen
    	int cnt1=0;
    	for (int i=0; i<end; i++) {
    		if (c[i] == 0x1E) {
    			berg[cnt1]= i+1; // Begrenzer übergehen
    			cnt1++;
    		}
    	}
    	// Parameterstring herausholen
    	for(int i=0; i<cnt-1;i++) {
    		param[i] = cmd.substring(berg[i], berg[i+1]-1); //Berg-Pointer auf Begrenzer
    	}
    	if (cnt > 0) param[cnt-1]= cmd.substring(berg[cnt-1]);
   
    	boolean b;
        switch (c[1]) {
        // Konfiguration setzen oder lesen
        case 'c':
        	if (end < 3) break;
			switch (c[2]){
				case 'u': if (cnt >=2) setUser(param[0], param[1],true);
						  return true;
				case 's': if (cnt >=2) setServer(param[0], param[1],true);
						  return true;
				case 'd': if (cnt >=1) setDir(param[0],true);
						  return true;
				// param[0] is the receive base name and param[1] the send base name; empty names
				// are ignored by the setters. The full configuration is then echoed back with
				// lastErr 0.
				case 'f': if (cnt < 2) return true;
						  setRecFilename(param[0]);
						  setSendFilename(param[1]);
						  lastErr=0;
						  sendConfig(); // Konfiguration zurücksenden
						  return true;
				// 'g', 'c' and 'l' run in the background and answer later with "gcg", "gcc" or
				// "gcl".
				case 'g':
				    getGroups(true);
				    return true;
				case 'c':
					if (cnt >=1) getComputer(param[0],true);
					return true;
				case 'l':
					getList(true);
					return true;
				case '?':
					lastErr=0;
					sendConfig(); // Fordert zum Senden der Config-Info auf
			        return true;
						  
			}
        	break;
        case 'n':  // Anzahl der empfangenen Files senden
        	sendNumRecedFiles();
        	return true;
        case 'r':  // Liste der empfangenen Files senden
        	sendRecedFilenames();
        	return true;
        // drv is 0 for names ending in "gdt" (any case); otherwise it is the last three characters
        // parsed by myActivity.atoi, e.g. "PVS2BLO.007" gives 7. The reply field is '0' on success
        // and '1' on failure.
        case 'l':
        	if (cnt < 1) break; // Fehler
        	int drv;
        	if (param[0].toLowerCase().endsWith("gdt")) {
        		drv= 0;
        	} else {
            	drv = myActivity.atoi(param[0].substring(param[0].length() - 3));        		
        	}
			boolean lc = isInRecDir(param[0])
					&& myActivity.bt.sendFile((byte) 'f', (byte) drv, localRecDir + "/" + param[0]);
        	String act = String.format("gl%c%c\r\n", separator,lc? '0': '1'); // Fertig-Befehl
        	myActivity.bt.Send(act);
			return true;
        // Reports how many files are still waiting in the local send directory; an unreadable
        // directory counts as 0.
        case ('z'):
        	int gesamtGzFiles=0;
        	File f = new File(localSendDir+ "/");
        	String fileList[] = f.list();
        	if (fileList != null) {
        		gesamtGzFiles = fileList.length;
        	}        	
        	String act2 = String.format(Locale.US, "gz%c%d\r\n", separator,gesamtGzFiles); // Anzahl noch zu sendender Dateien
        	myActivity.bt.Send(act2);
			return true;
        case 's':
        	sendNetStatus();
        	return true;
        // Same drv rule and same name check as 'l', but uses moveFile. The reply is '0' on
        // success.
        case 'm':
        	if (cnt < 1) break; // Fehler

			if (param[0].toLowerCase().endsWith("gdt")) {
				drv= 0;
			} else {
				drv = myActivity.atoi(param[0].substring(param[0].length() - 3));
			}
        	boolean move = isInRecDir(param[0])
        			&& myActivity.bt.moveFile((byte) 'f', (byte) drv, localRecDir + "/" + param[0]);
        	String act3 = String.format("gm%c%c\r\n", separator,move? '0': '1'); // Fertig-Befehl
        	myActivity.bt.Send(act3);
        	return true;
        // "*" empties both local directories and always reports success. Any other name is deleted
        // only if it sits directly in the receive directory and exists.
        case 'd':
        	if (cnt < 1) break; // Fehler
        	// Wenn das File "*" ist,alle löschen
        	if (param[0].equals("*")) {
        		File d = new File(localSendDir + "/");
        		File[] list = d.listFiles();
        		if (list != null)
        			for (int i = 0; i < list.length; i++) {
        				list[i].delete();
        			}
        		d = new File(localRecDir + "/");
        		list = d.listFiles();
        		if (list != null)
        			for (int i = 0; i < list.length; i++) {
        				list[i].delete();
        			}
        		b = true;
        	} else {
        		File d = new File(localRecDir + "/" + param[0]);
        		b = isInRecDir(param[0]) && d.exists();
        		if (b) b = d.delete();
        	}
        	String act4 = String.format("gd%c%c\r\n", separator, b ? '0' : '1'); // Fertig-Befehl
        	myActivity.bt.Send(act4);
        	return true;
        default:
        	break;
        }
        
    	return false;
    }
    
    /**
     * Prüft, ob die Datei name direkt im lokalen Empfangsverzeichnis liegt
     */
    private boolean isInRecDir(String name) {
    	// Canonical paths resolve ".." and links, so names like "../x" or "a/b" fail the parent
    	// comparison. An IOException is also treated as rejection.
    	if (name == null || name.isEmpty()) return false;
    	try {
    		File base = new File(localRecDir + "/").getCanonicalFile();
    		File f = new File(localRecDir + "/" + name).getCanonicalFile();
    		return base.equals(f.getParentFile());
    	} catch (IOException e) {
    		return false;
    	}
    }

    /**
     * Field order: domain, server, directory, user name, password, lastErr, receive base name,
     * send base name. Nothing is sent when myActivity.bt is null.
     */
    private void sendConfig(){
    	//Befehl zusammensetzen
    	String act = String.format(Locale.US, "gc%c%s%c%s%c%s%c%s%c%s%c%d%c%s%c%s\r\n",
				separator, domain,separator, servername,separator, directory, 
				separator, username,separator, password,separator,lastErr,
				separator, gdt_recfilename, separator,gdt_sendfilename);
    	
    	if (myActivity.bt!= null) myActivity.bt.Send(act);
    }
    
    /**
     * Replies "gn" with the count of entries in the receive directory.
     */
    private void sendNumRecedFiles() {
        File d = new File(localRecDir + "/");
		String fileList[] = d.list();

        String act = String.format(Locale.US, "gn%c%d\r\n", separator, fileList.length); // Anzahl empfangener Dateien
        if (myActivity.bt!= null) myActivity.bt.Send(act);
    }
    
    /**
     * Each name is prefixed by the separator; with no files the reply is just "gr" and CRLF.
     */
    private void sendRecedFilenames() {
        File d = new File(localRecDir + "/");
		String fileList[] = d.list();
        String act="gr";
        for (int i=0; i<fileList.length; i++) {
        	act += String.format("%c%s", separator, fileList[i]);
        }
        act += "\r\n";
        if (myActivity.bt!= null) myActivity.bt.Send(act);
    }
    
    /**
     * A null argument leaves that field unchanged. If nothing changed, the cached result of the
     * last check is returned without touching preferences or nw. Only domain and server are passed
     * on; the nulls leave the other nw settings alone.
     */
    public boolean setServer(String dom,String server, boolean bTest) {
    	boolean changed= false;
    	if (dom != null) {
    		changed = !domain.equals(dom);
    		domain = dom; 
    	}
    	if (server !=null) {
    		if (!servername.equals(server)) changed=true;
    		servername= server; 
    	}
    	if (!changed) {
    		return bLastCheckServerResult;
    	}
        // Welches Server
		SharedPreferences.Editor e = myActivity.Pref.edit();
		e.putString("gdt.Domain", domain);
		e.putString("gdt.Server", servername);
		e.apply();
		nw.setUserdata(domain,servername,null,null,null);
    	return checkServer(bTest);
    }
    
    /**
     * Mirrors setServer for the credentials: null keeps the old value, and no change returns the
     * cached result.
     */
    public boolean setUser(String user,String pwd, boolean bTest) {
    	boolean changed= false;
    	if (user !=null) {
    		changed = !username.equals(user);
    		username= user; 
    	}
    	if (pwd !=null) {
    		if (!password.equals(pwd)) changed=true;
    		password= pwd; 
    	}
    	if (!changed) { // Wenn nicht geändert wurde, dann keine Arbeit
    		return bLastCheckServerResult;
    	}
    	SharedPreferences.Editor e = myActivity.Pref.edit();
    	e.putString("gdt.Username", username);
    	e.putString("gdt.pwd", password);
    	e.apply();
		nw.setUserdata(null,null,null,username,password);
    	return checkServer(bTest);
    }
    
    /**
     * A null path only rechecks the server without the test flag. An unchanged path returns the
     * cached result. Otherwise the path is saved, nw gets the new share name, and the server is
     * checked.
     */
    public boolean setDir(String path, boolean bTest) {
    	if (path==null)	{
			return checkServer(false);
		}
		if (path.equals(directory)) {
        	return bLastCheckServerResult;			
		}
		directory = path;
		SharedPreferences.Editor e = myActivity.Pref.edit();
		e.putString("gdt.dir", directory);
		e.apply();
		nw.setSharename(directory);
    	return checkServer(bTest);
    }

    /**
     * Null or empty names are ignored, so the base name can never become empty through this
     * setter.
     */
    public void setSendFilename(String file) {
    	if (file==null) return;
    	if (file.isEmpty()) return;
    	gdt_sendfilename=file;
    	SharedPreferences.Editor e = myActivity.Pref.edit();
    	e.putString("gdt.SendFilename", gdt_sendfilename);
    	e.apply();
    }
    
    public String getSendFilename() {
    	return gdt_sendfilename;
    }

    public void setRecFilename(String file) {
    	if (file==null) return;
    	if (file.isEmpty()) return;
    	gdt_recfilename=file;
    	SharedPreferences.Editor e = myActivity.Pref.edit();
    	e.putString("gdt.RecFilename", gdt_recfilename);
    	e.apply();
    }
    
    public String getRecFilename() {
    	return gdt_recfilename;
    }
    
    /**
     * ERR_NOSHARE also counts as success; the server is reachable even without the share. The
     * result is cached for the setters' no-change path.
     */
    public boolean checkServer(boolean bTest) {
		int stat = nw.checkServer(bTest);
		boolean b=false;
		if (stat == Network.ERR_OK || stat ==Network.ERR_NOSHARE) b=true; 
		bLastCheckServerResult=b;
    	return b;
    }
    
    /**
     * Considers only names that start with the send base name and are exactly four characters
     * longer. ".gdt" counts as number 0 and three trailing digits as their value. The result is
     * the highest number plus one. Example: {"BLO2PVS.gdt","BLO2PVS.004"} gives "BLO2PVS.005".
     * With no match the plain ".gdt" name is returned.
     */
    private String getFreeSendFilename(String dirListing[]) {

    	if (dirListing == null) 
    		return gdt_sendfilename +".gdt";

    	if (dirListing.length == 0) 
    		return gdt_sendfilename +".gdt";	    	

    	int basestrlen = gdt_sendfilename.length();
    	int max=-1; // Kleinste Fileendung ist 000 und soll voreingestellte Datei sein
    	int strlen;
    	int filenr;
    	for (int i = 0; i < dirListing.length; i++) {
    		strlen = dirListing[i].length();
    		filenr = -1;
    		// Nur wenn Anfang und Länge OK, die genaue Untersuchung starten
    		if (dirListing[i].startsWith(gdt_sendfilename)
    				&& strlen == (basestrlen + 4)) {
    			// Ist es der reine Filename
    			if (dirListing[i].endsWith(".gdt")) {
    				filenr = 0;
    			} else {
    				// filenummer prüfen
    				boolean bOK; // Annahme, das es geht
    				bOK = true;
    				// The character before the three digits is not compared with '.', so any
    				// character there still counts.
    				int po = strlen - 3; // Position der ersten Ziffer
    				for (int k = po; k < strlen; k++) {
    					if (dirListing[i].charAt(k) < '0'
    							|| dirListing[i].charAt(k) > '9')
    						bOK = false;
    				}
    				if (bOK) { // Hat doch geklappt
    					filenr = (dirListing[i].charAt(po) - '0') * 100
    							+ (dirListing[i].charAt(po + 1) - '0') * 10
    							+ (dirListing[i].charAt(po + 2) - '0');
    				}
    			}
    			if (filenr > max) {
    				max = filenr;
    			}
    		}
    	}
    	if (max == -1) {
    		return (gdt_sendfilename +".gdt");
    	} else {
    		return String.format(Locale.US, "%s.%03d", gdt_sendfilename, (max + 1));
    	}
    }	    
	    
	/**
	 * Same scan as getFreeSendFilename with the receive base name, matched case-sensitively.
	 * Unlike the send version, a listing with no matching name yields ".000" (max -1 plus 1),
	 * while a null or empty listing yields ".gdt".
	 */
	private String getFreeRecFilename(String dirListing[]) {

		if (dirListing == null)
			return (gdt_recfilename +".gdt");

		if (dirListing.length == 0)
			return (gdt_recfilename +".gdt");

		int basestrlen = gdt_recfilename.length();
		int max=-1; // Kleinste Fileendung ist 000 und soll voreingestellte Datei sein
		int strlen;
		int filenr;
		for (int i = 0; i < dirListing.length; i++) {
			strlen = dirListing[i].length();
			filenr = -1;
			// Nur wenn Anfang und Länge OK, die genaue Untersuchung starten
			if (dirListing[i].startsWith(gdt_recfilename)
					&& strlen == (basestrlen + 4)) {
				// Ist es der reine Filename
				if (dirListing[i].endsWith(".gdt")) {
					filenr = 0;
				} else {
					// filenummer prüfen
					boolean bOK; // Annahme, das es geht
					bOK = true;
					int po = strlen - 3; // Position der ersten Ziffer
					for (int k = po; k < strlen; k++) {
						if (dirListing[i].charAt(k) < '0'
								|| dirListing[i].charAt(k) > '9')
							bOK = false;
					}
					if (bOK) { // Hat doch geklappt
						filenr = (dirListing[i].charAt(po) - '0') * 100
								+ (dirListing[i].charAt(po + 1) - '0') * 10
								+ (dirListing[i].charAt(po + 2) - '0');
					}
				}
				if (filenr > max) {
					max = filenr;
				}
			}
		}
			return String.format(Locale.US, "%s.%03d", gdt_recfilename, (max + 1));
	}

    // Die Hilfsmethoden haben im Gegensatz zu Network Methoden 
    // einen bBckgnd Parameter: wenn true: kein Warten, sondern ein Thread
    // und bei Rückkehr wird ein Meldung versendet
    
    public String[] getGroups(boolean bBckgnd) {
    	// Thread sucht die Gruppen; ohne bBckgnd wird alle 10 ms auf sein Ende geprüft.
    	Thread t=new Thread() {
    		public void run(){
    			setName("getGroups");
    	    	// In background mode a "gcg" reply is sent only on ERR_OK. On failure with the
    	    	// network up, groups becomes {"*"}, but the foreground path below then overwrites
    	    	// it with nw.getGroups().
    	    	int stat=  nw.detectGroups(true);
    	    	
    	    	if (stat==Network.ERR_OK){
    	    		groups = nw.getGroups();
    	    		if (bBckgnd){
						String rs = "gcg";
						if (groups!= null) {
							for (int i = 0; i < groups.length; i++) {
								rs += String.format(Locale.US, "%c%s", 0x1e, groups[i]);
							}
						}
						rs += "\r\n";
						myActivity.bt.Send(rs);
					}
				}
    	    	else{
    	    		if (nw.isConnectedToNetwork()){
    	    	    	groups = new String[1];
    	    	    	groups[0]= "*";
    	    		}
    	    	}
			}
    	};
    	
    	t.start();
    	// In background mode the caller gets null at once and the result reaches the peer only
    	// through the reply.
    	if (bBckgnd) {
    		return null;
    	}
        while (t.isAlive()){ 
        	try {
        		Thread.sleep(10);
        	} catch (InterruptedException e) {
        		e.printStackTrace();
        	}
        }
    	groups = nw.getGroups();
    	return groups;
    }
    
    public String[] getComputer(final String group, boolean bBckgnd) {
    	// Cleared first so a failed search leaves null in background mode. On failure no "gcc"
    	// reply is sent at all.
    	comps=null;
    	// Thread sucht die Computer der Gruppe; ohne bBckgnd wird alle 10 ms auf sein Ende geprüft.
    	Thread t=new Thread() {
    		public void run(){
    			setName("getComputer");
    	    	int stat=  nw.detectComputers(group,true);
    	    	
    	    	if (stat==Network.ERR_OK){
    	    		comps = nw.getComputers();
    	    		if (bBckgnd){
						String rs = "gcc";
						if (comps!= null) {
							for (int i = 0; i < comps.length; i++) {
								rs += String.format(Locale.US, "%c%s", 0x1e, comps[i]);
							}
						}
						rs += "\r\n";
						myActivity.bt.Send(rs);
					}
				}
			}
    	};
    	
    	t.start();
    	if (bBckgnd) {
    		return null;
    	}
        while (t.isAlive()){ 
        	try {
        		Thread.sleep(10);
        	} catch (InterruptedException e) {
        		e.printStackTrace();
        	}
        }
    	comps = nw.getComputers();
    	return comps;
    }
    
    public String[] getList(boolean bBckgnd) {
    	// Unlike the other two searches, the "gcl" reply is always sent, and with a null listing
    	// it carries no names.
    	list=null;
    	lastErr=0;
    	// Thread liest das Verzeichnis; ohne bBckgnd wird alle 10 ms auf sein Ende geprüft.
    	Thread t=new Thread() {
    		public void run(){
    			setName("getDir");
		    	list=nw.list("");
		    	if (bBckgnd) {
					String rs = "gcl";
					if (list != null) {
						for (int i = 0; i < list.length; i++) {
							rs += String.format(Locale.US, "%c%s", 0x1e, list[i]);
						}
					}
					rs += "\r\n";
					myActivity.bt.Send(rs);
				}
    		}
    	};
    	
    	t.start();
    	if (bBckgnd) {
    		return null;
    	}
        while (t.isAlive()){ 
        	try {
        		Thread.sleep(10);
        	} catch (InterruptedException e) {
        		e.printStackTrace();
        	}
        }
    	return list;
    }
    
    /**
     * Returns -10 for a missing or empty file (an empty one is deleted) and -8 when reading fails.
     * A null remote listing means the file is queued locally under a free send name for GDTThread
     * to push later. Otherwise it is moved directly to the remote side under a free name based on
     * the remote listing.
     */
    public int saveGDTfile(String path) {
    	File f = new File(path);
    	if (!f.exists()) return -10;
    	int len = (int) f.length();
    	if (len == 0) {
    		f.delete();
    		return -10;
    	}
    	String fn[] = nw.list("");
    	int ret;
    	if (fn == null) {
    		// Keine Serverliste: Datei lokal zum späteren Senden ablegen
    		byte[] buf = new byte[len];
    		ret = -8;
    		int readErr = -8;
    		try {
    			FileInputStream in = new FileInputStream(f);
    			try {
    				in.read(buf);
    			} finally {
    				in.close();
    			}
    			readErr = 0;
    		} catch (IOException e) {}
    		if (readErr != 0) return readErr;
    		File d = new File(localSendDir + "/");
    		String fileList[] = d.list();
    		// An unreadable send directory aborts with -10 before any copy is made.
    		if (fileList == null) return -10;
    		File o = new File(localSendDir + "/" + getFreeSendFilename(fileList));
    		try {
    			o.createNewFile();
    			FileOutputStream out = new FileOutputStream(o);
    			try {
    				out.write(buf);
    			} finally {
    				out.close();
    			}
    			ret = readErr;
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		// Leaves exactly one copy: the source goes after a successful write, otherwise the
    		// partial output file goes.
    		if (ret == 0) f.delete(); else o.delete();
    	} else {
    		ret = nw.moveToServer(path, getFreeSendFilename(fn), true);
    	}
    	return ret;
    }
    
    /**
     * Dieser Thread holt regelmäßig empfangene Dateien vom Server 
     * ins lokale Empfangsverzeichnis und verschiebt zu sendende Dateien auf den Server
    */
    private class GDTThread extends Thread {
    	/**
    	 * Set by stop() from another thread; run() checks it after each sleep and after each file
    	 * move.
    	 */
    	boolean mustEnd;
    	GDTThread(){
    		mustEnd=false;
    	}
    	boolean isNumeric(String s){
    		if (s==null) return false;
    		for (int i=0;i<s.length(); i++){
    			if (s.charAt(i)<'0' || s.charAt(i)>'9') return false;
    		}
    		return true;
    	}
    	/**
    	 * Case-insensitive check for base name, '.', and three characters that are either "gdt" or
    	 * digits. Example with base "PVS2BLO": "pvs2blo.012" passes, while "PVS2BLO.gdtx" fails on
    	 * length.
    	 */
    	boolean isFilenameOkForGdt(String fn){
    		boolean bRet=false;
    		if (fn.toLowerCase().startsWith(gdt_recfilename.toLowerCase()+".") ){
        		// Filenamen prüfen
        		if (fn.length() == (gdt_recfilename.length()+4)) {
        				// Ist es der reine Filename
        				if (fn.toLowerCase().endsWith(".gdt")) {
        					bRet=true;
        				} else {
        					// filenummer prüfen
        					int len=fn.length();
        					bRet=isNumeric(fn.substring(len-3));// Letzten 3 Zeichen prüfen
        				}
				}
    		}
    		return bRet;
    	}
    	/**
    	 * Each cycle sleeps two seconds, then pulls matching remote files, then pushes queued
    	 * local files. Both steps run only while the share is connected.
    	 */
    	public void run(){
    		setName("GDT");
			while (!mustEnd) {
				try {
					sleep(2000);
				} catch (InterruptedException e) {
				}
				if (mustEnd) return;
				String fn[];
				// Lese die empfangenen Dateien und kopiere sie ins Verzeichnis
                if (nw.isConnectedToShare()) {
    				fn = nw.list("");
    				if (fn != null) {
    					if (fn.length > 0) {
    						boolean newfileFound=false;
    						// Datei(en) aufs Android holen
    						for (int i = 0; i < fn.length; i++) {
    							if (isFilenameOkForGdt(fn[i])) {
    								// Zielname bilden
    								File d = new File(localRecDir + "/");
    								String fileList[] = d.list();
    								String o;

    								o = localRecDir + "/"
    										+ getFreeRecFilename(fileList);
    								nw.moveToLocal(fn[i], o, true);
                                    Log.i("gdtfile",fn[i]+" auf Server gefunden und nach "+o+" kopiert");
    								if (mustEnd)
    									return;
									newfileFound=true;
								}
    						}
							// The peer gets one "gn" count per cycle, not one per file.
							if (newfileFound) sendNumRecedFiles();
    					}
    				}
    			}

    			// Prüfen ob Dateien zum versenden sind
                if (nw.isConnectedToShare()) {
    	            File d = new File(localSendDir+ "/");
    	    		String fileList[] = d.list();
    	    		// A file is pushed only while nw.getLastErr() is 0. The remote listing is read
    	    		// again before each push so every upload gets a fresh number.
    	    		for (int i=0; i< fileList.length; i++) {
    	    			int err = nw.getLastErr();
    	    			if ( err== 0){
    	    				fn = nw.list("");
    	    				nw.moveToServer(localSendDir + "/" + fileList[i], getFreeSendFilename(fn), true);
    	    				if (mustEnd) return; 
    	    			}
    	    		}	    		   
    			}
    				
			}
    		    		
    	}
    	
    }
}
