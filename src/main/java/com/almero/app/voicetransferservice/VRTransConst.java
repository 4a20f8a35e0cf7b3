/*
 * Shared constants for the transfer service and its receivers: intent actions and extra keys,
 * storage paths, handler message codes, transfer modes and result codes, plus logging switches
 * read by VRTransferMediaScan.
 */
package com.almero.app.voicetransferservice;

import android.os.Environment;

public class VRTransConst {

	public static final String VRTRANSFER_SERVICE_ACTION = "com.almero.app.voicetransferservice";
	public static final String VRTRANSFER_SERVICE_PANDING_ACTION_STOP = "ACTION_SERVICE_STOP";
	public static final String VRTRANSFER_SERVICE_PANDING_ACTION_PAUSE = "ACTION_SERVICE_PAUSE";
	
	public static final String INTENT_EXTRA_NAME_DIRECTORYLIST = "DIRECTORYLIST";
	public static final String INTENT_EXTRA_NAME_FILELIST = "FILELIST";
	public static final String INTENT_EXTRA_NAME_TRANSMODE = "TRANSMODE";
	
	public static final String mInternalSDCardPath 	= Environment.getExternalStorageDirectory().toString();
	/**
	 * If the variable is unset this is null, and string concatenation then makes mDataPath2 begin
	 * with the text null.
	 */
	public static final String mExternalSDCardPath 	= System.getenv("SECONDARY_STORAGE");
	public static final String mDataPath1 			= mInternalSDCardPath +"/voicerecorder/voicerec/";
	public static final String mDataPath2 			= mExternalSDCardPath+"/voicerecorder/voicerec/";
	
	/**
	 * Unlike BuildConfig.DEBUG this is true and not final, so it can be changed at runtime; it
	 * gates the media-scan logging.
	 */
	public static boolean DEBUG	= true;
	public static String TAG  	= "VRTransferService";
	
	public static final int HANDLER_TRANSFER_START 		= 0;
	public static final int HANDLER_TRANSFER_CANCEL 	= 1;
	public static final int HANDLER_TRANSFER_FAILED 	= 2;
	public static final int HANDLER_TRANSFER_COMPLETE 	= 3;
	public static final int HANDLER_PROGRESS_START		= 4;
	public static final int HANDLER_PROGRESS_UPDATE		= 5;
	
	/**
	 * Values carried in the TRANSMODE extra, from 0 (none) to 4.
	 */
	public static final int INTENT_EXTRA_TRANSMODE_NONE	= 0;
	public static final int INTENT_EXTRA_TRANSMODE_IMPORT 	= 1;
	public static final int INTENT_EXTRA_TRANSMODE_EXPORT 	= 2;
	public static final int INTENT_EXTRA_TRANSMODE_COPY	= 3;
	public static final int INTENT_EXTRA_TRANSMODE_MOVE  = 4;
	
	public static final int  NO_FILES = 11;
	public static final int RESULT_ADD_ENROL_OK = 33;
	public static final int RESULT_ENROL_OK = 32;
	public static final int RESULT_VERIFY_OK = 31;
	/**
	 * Shares the value 33 with RESULT_ADD_ENROL_OK, so a receiver switching on the number, as
	 * LockReceiver does, cannot tell them apart.
	 */
	public static final int OVERWRITE_DIALOG = 33;
	public static final int NO_MEMORY = 44;
	public static final int RESULT_OTHER_APP_FINGERSCAN_FAIL = 101;
	
	public static final String SAFEBOX_VR_APP_START_CLASS		= ".activity.ListPlayerActivity";
	public static final String SAFEBOX_VR_PACKAGE_STRING		= "com.almero.app.safebox.view.voicerec";
	
	/**
	 * LockReceiver acts on this action only together with a "type" extra equal to TYPE_VOICE.
	 */
	public static final String ACTION_LOCK_RESULT = "com.almero.app.safebox.lockcheck_result";
	public static final String ACTION_SAFE_BOX_SERVICE = "com.almero.app.safeboxlock.from_service";
	public static final String TYPE_VOICE = "voice";
}
