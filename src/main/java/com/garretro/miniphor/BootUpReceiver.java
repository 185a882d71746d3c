/*
 * Starts MainActivity for any broadcast it receives; a new-task flag is required because a
 * receiver's context is not an activity.
 */
package com.garretro.miniphor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootUpReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i("Sehzeichen BootUpRec","Starting App..." );
		Intent myIntent = new Intent(context, MainActivity.class);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Log.i("Sehzeichen BootUpRec","Starting App..." );
		context.startActivity(myIntent);
	}
}
