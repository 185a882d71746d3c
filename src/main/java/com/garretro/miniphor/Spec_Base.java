package com.garretro.miniphor;

import android.content.Context;

/**
 * This is the contract for one test unit; specid selects which of its GetIDs variants is meant.
 */
public interface Spec_Base {
	void Init(Context c);
	int[] GetIDs();																						// IDs zurückgeben, mit denen die Einheit funktioniert
	boolean GetStereoImages(Image L, Image R, int specid);												// erzeugt & liefert zwei Bilder (mit "false" bei MONO)
	boolean GetImage(Image p, int specid);																// (falls vorhanden;"false" !BEI STEREO!)
	boolean show(int specid);																			// zeichnet auf den Bildschirm
	boolean Start(Image p,int specid);																	// starten
	boolean Stop(int specid);																			// stoppen
	boolean CanStart(int specid);
	/**
	 * Returns true when the command was consumed.
	 */
	boolean InterpreteCommand(String s);
	boolean touched(int x,int y);																		// antwortet auf Touch?
	String GetName(int specid);
	/**
	 * This is the line sent over the serial link.
	 */
	String GetSerialDesc();
}
