/*
 * Receives "custom-event" broadcasts and reads their "sec" and "dist" string extras when extras
 * are present.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MyReceiver extends BroadcastReceiver{

	public MyReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// Comparing from the literal also handles a null action.
		if("custom-event".equals(action))
		{
			Bundle bundle=intent.getExtras();
			if(bundle!=null)
			{		
				String sec = bundle.getString("sec");
				String dist = bundle.getString("dist");
			}
		}
	}

}
