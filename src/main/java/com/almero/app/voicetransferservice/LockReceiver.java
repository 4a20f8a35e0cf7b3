/*
 * Launches the voice-recorder activity when a lock-check result broadcast of type voice reports -1
 * or a verify, enrol or add-enrol success code, by sending a PendingIntent built from an
 * action-only intent.
 */
package com.almero.app.voicetransferservice;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LockReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		if(context == null || action == null){
			return;
		}
		
		String type = intent.getStringExtra("type");
		if(VRTransConst.ACTION_LOCK_RESULT.equals(action) && type != null && type.equals(VRTransConst.TYPE_VOICE)){
			
			// A missing extra yields 0, which matches no case, so nothing is launched.
			int result = intent.getIntExtra("result", 0);
			switch(result){
			case -1:
			case VRTransConst.RESULT_VERIFY_OK:
			case VRTransConst.RESULT_ENROL_OK:
			case VRTransConst.RESULT_ADD_ENROL_OK:
				try {
				    Intent intent_send = new Intent();
    				intent_send.setAction(VRTransConst.SAFEBOX_VR_PACKAGE_STRING);
    				PendingIntent send = PendingIntent.getActivity( context, 0, intent_send, 
    				    intent_send.getFlags());
    				send.send();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}	// if
	}
}
