/*
 * Runs the media scanner on one path and, if asked, removes the resulting media-store entry. The
 * constructor connects at once, the connected callback starts the scan, and the completion
 * callback disconnects and, when the delete flag is set and a URI came back, deletes that URI
 * through the content resolver.
 */
package com.almero.app.voicetransferservice;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

public class VRTransferMediaScan implements MediaScannerConnection.MediaScannerConnectionClient {
	private final ContentResolver mResolver;
	
	private final MediaScannerConnection mMs;
	private final String mPath;
	private final boolean mIsDelete;
	
	public VRTransferMediaScan( Context context, String path, boolean del) {
		mPath = path;
		mIsDelete = del;
		mResolver = context.getContentResolver();
		mMs = new MediaScannerConnection( context, this);
		mMs.connect();
	}
	
	@Override
	public void onMediaScannerConnected() {
		mMs.scanFile( mPath, null);
		/// start scanning log
		log( "scanning... : " + mPath);
		
	}

	@Override
	public void onScanCompleted( String path, Uri uri) {
		
		mMs.disconnect();
		
		/// completed log
		log( "scan completed... : " + path + ", URI : " + uri);
		
		// A null URI means the scan produced no entry, so there is nothing to delete.
		if( mIsDelete && uri != null) {
			int ret = mResolver.delete( uri, null, null);
			
			/// delete log
			log( "delete... " + ret);
		} 
	}
	
	private void log( String msg) {
		String tag = VRTransConst.TAG + " : MediaScan";
		
		if( VRTransConst.DEBUG)
			Log.i( tag, msg);
	}
}
