package com.garretro.miniphor;

class HeaderInfo{
	int version;
	int testfeld;
	int distance;
	int midX,midY;
	String filenameChk; // Dateinamen nur zur Kontrolle!
}
