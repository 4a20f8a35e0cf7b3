/*
 * Copies voice recording metadata between the platform MediaStore audio table and a separate
 * content provider, and picks file names that do not clash on disk. insertToSafeBoxDB reads a
 * MediaStore row by its _data path and inserts a copy into the provider, adding the file's new
 * location as _currentpath. insertToMediaStoreDB and deleteFromSafeBoxDB both find provider rows
 * by that stored _currentpath value. getNewFileName builds numbered names such as memo(1).amr and
 * checks each with File.exists.
 */
package com.almero.app.voicetransferservice;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.util.Log;

import java.io.File;

public class VRTransferUtil {

    private static final String SCHEME = "content://";
    private static final String AUTHORITY = "com.almero.app.safebox.view.voicerec";

    private static final String PATH_SAFEBOX_VR = "/safeboxvoicerec";
    /**
     * Provider column holding where the file now lives; it is the lookup key for delete and
     * export.
     */
    private static final String CURRENT_PATH = "_currentpath";
    /**
     * Columns read by both copy methods; getColumnIndexOrThrow throws if a column read below is
     * missing from this list.
     */
    private static final String[] PROJECTION_DETAIL = new String[] {
        "_id",
        Audio.Media.IS_MUSIC,
	Audio.Media.TITLE,
	Audio.Media.DATA,
	Audio.Media.DATE_ADDED,
	Audio.Media.DATE_MODIFIED,
	Audio.Media.MIME_TYPE,
	Audio.Media.ARTIST,
	Audio.Media.ALBUM,
	Audio.Media.DURATION,
	Audio.Media.SIZE	
	};

    private static final Uri SECRET_VR_CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_SAFEBOX_VR);

    /**
     * Returns false for a null context, a null cursor or a failed insert, but true when the query
     * ran and simply matched no MediaStore row.
     */
    public static boolean insertToSafeBoxDB(Context context, String oldFilePath, String newFilePath, String destFilename) {

        boolean retVal = false;

        if(context == null) return retVal;

        ContentResolver resolver = context.getContentResolver();

        Cursor cur = resolver.query(Audio.Media.EXTERNAL_CONTENT_URI, 
		 	    PROJECTION_DETAIL, 
		 	    Audio.Media.DATA + " = " + DatabaseUtils.sqlEscapeString(oldFilePath), null, null);
        
        if(cur == null) {

        }
        else {
            if(cur.getCount() > 0) {
                cur.moveToFirst();
                 
	        ContentValues cv = new ContentValues();
		cv.put("is_music", cur.getInt(cur.getColumnIndexOrThrow("is_music")));
		// Title comes from destFilename, e.g. /x/memo(1).amr gives memo(1); _data keeps the
		// MediaStore path while _currentpath records newFilePath.
		cv.put("title", getRealFilename(destFilename));
	        cv.put("_data", cur.getString(cur.getColumnIndexOrThrow("_data")));
		cv.put("_currentpath", newFilePath);
		cv.put("date_added", cur.getLong(cur.getColumnIndexOrThrow("date_added")));
		cv.put("date_modified", cur.getLong(cur.getColumnIndexOrThrow("date_modified")));
		cv.put("mime_type", cur.getString(cur.getColumnIndexOrThrow("mime_type")));
		cv.put("artist", cur.getString(cur.getColumnIndexOrThrow("artist")));
		cv.put("album", cur.getString(cur.getColumnIndexOrThrow("album")));
		cv.put("duration", cur.getLong(cur.getColumnIndexOrThrow("duration")));
		cv.put("_size", cur.getInt(cur.getColumnIndexOrThrow("_size")));
		
                 
                Uri url = resolver.insert(SECRET_VR_CONTENT_URI, cv);
                if(url == null) {
		    log("insertToSafeBoxDB : insert failed");
                    // Closed here because the early return skips the shared close below.
                    cur.close();
	                return false;
                 }  
            }

            if(cur != null) {
                cur.close();
            }
        
        	retVal = true;
         }
        return retVal;
    }


    /**
     * Returns true when at least one row matched; every row with that _currentpath is removed.
     */
    public static boolean deleteFromSafeBoxDB(Context context, String oldFilePath) {
		
        boolean retVal = false;
	
	if(context == null) return retVal;

	ContentResolver resolver = context.getContentResolver();
	 
	int cnt = resolver.delete(SECRET_VR_CONTENT_URI, CURRENT_PATH + " = " + DatabaseUtils.sqlEscapeString(oldFilePath), null);

	if(cnt > 0) retVal = true;
 		 
	return retVal;
    }

    /**
     * Returns the text from the last '.' on, dot included, or "" when the path has no '.'.
     */
    public static String getFileExtension(String fullPath) {
	return fullPath.lastIndexOf(".") < 0 ? "" : fullPath.substring(fullPath.lastIndexOf("."), fullPath.length());
    }

    /**
     * Cuts off the directory and the extension, e.g. /sdcard/rec/memo.amr has extension .amr of
     * length 4 and gives memo; with no '/' the start is index 0.
     */
    public static String getRealFilename(String fullPath) {
	int extensionLen = getFileExtension(fullPath).length();
	return fullPath.substring(fullPath.lastIndexOf("/") + 1, fullPath.length() - extensionLen);
    }

    /**
     * destdir is joined by plain concatenation, so it must end with a separator; the first
     * candidate is always numbered, so memo.amr never comes back unchanged.
     */
    public static String getNewFileName(String destdir, String currentFileName) {
	int numIndex;
	int suffixChar;
	int firstBeginIndex;
	int tempNumIndex;
	int tempNumber = 0;
        StringBuffer tempNumString = new StringBuffer("("); 
        String extension = getFileExtension(currentFileName);
	String curFilename = currentFileName.substring(0, currentFileName.length() - extension.length());
	String newName = null;

        // Matches a suffix of exactly one character between '(' and the end, e.g. memo(5) gives
        // base memo and number 5, so the first try is memo(6); a non-digit keeps the whole name as
        // base.
        if ((firstBeginIndex = numIndex = curFilename.lastIndexOf("(")) >= 0 && 
	    numIndex == (curFilename.length() - 3)) {
	    newName = curFilename.substring(0, numIndex);	
	    try {
	 	tempNumber = Integer.parseInt(curFilename.substring(numIndex + 1, curFilename.length() - 1));
	    } catch(NumberFormatException nfe) {
		newName = curFilename;
		tempNumber = 0;
	    }	
	}
 	else if(firstBeginIndex >= 0 && firstBeginIndex < (curFilename.length() - 3)) {
	    // Scans lowercase letters a..z after '(' and leaves numIndex on the first other character,
	    // so for memo(ab12) numIndex points at the 1.
	    while(numIndex + 1 < curFilename.length()) {
	        suffixChar = curFilename.charAt(++numIndex);
		if(suffixChar >= 97 && suffixChar <= 122) continue;
		else break;
	    }

	    // No letters follow '(', so the whole name is the base, e.g. memo(12) gives memo(12)(1).
	    if(numIndex == (firstBeginIndex + 1)) {
	    	newName = curFilename;
	    	tempNumber = 0;
		numIndex = firstBeginIndex;
	    }
            else {
		// For memo(ab12), the base is memo, the letters ab stay in the prefix and counting resumes
		// from 12.
		newName = curFilename.substring(0, firstBeginIndex);	
		try {
		    tempNumber = Integer.parseInt(curFilename.substring(numIndex, curFilename.length() - 1));
		} catch(NumberFormatException nfe) {
		    newName = curFilename;
		    tempNumber = 0;
		    numIndex = firstBeginIndex;
		}
	    }
	}
	else {
	    // No '(' at all, so firstBeginIndex and numIndex are both -1, which the loop reads as
	    // having no letter prefix.
	    numIndex = firstBeginIndex;
	    newName = curFilename;
	    tempNumber = 0;
	}
	    
	File newNameFile;
	// Each pass raises the number and rebuilds the suffix until no file with that name exists in
	// destdir.
	do {
            tempNumIndex = 1;
            tempNumber++;

	    // The letter prefix is read from curFilename between '(' and numIndex, which is why the
	    // branches below rewrite curFilename whenever the letters change.
	    if(firstBeginIndex != numIndex) tempNumString.replace(0, tempNumString.length(), "(" + curFilename.substring(firstBeginIndex + 1, numIndex));
	    else tempNumString.replace(0, tempNumString.length(), "(");

	    if(tempNumber <= 99) {
	        tempNumString.append(String.format("%d", tempNumber));
	    }
	    else if(firstBeginIndex != numIndex){
		// Numbers exhausted: advance the letter prefix and restart at 1
       	 	while(tempNumIndex < tempNumString.length()) {	
		    // Past 99, the letters count up like an odometer from the last one, e.g. (a99) becomes
		    // (b1) and (az99) becomes (ba1).
		    int tempStringInt = tempNumString.codePointAt(tempNumString.length() - tempNumIndex) + 1;	
					
		    if(tempStringInt <= 122) {
		         tempNumString.replace(tempNumString.length() - tempNumIndex, 
                    		               tempNumString.length() - tempNumIndex + 1, new String(Character.toChars(tempStringInt)));
		  	 tempNumber = 1;
		  	 tempNumString.append(String.format("%d", tempNumber));
		  	 curFilename = newName + tempNumString;
                         break;			
		    }
		    else if((tempNumString.length() - tempNumIndex) == 1){
                         // The carry reached the first letter, whose followers are already set to
                         // a, so it becomes aa and the span widens by one via numIndex, e.g. (z99)
                         // becomes (aa1).
                         tempNumString.replace(tempNumString.length() - tempNumIndex, 
                         		       tempNumString.length() - tempNumIndex + 1, "aa");
	            	 tempNumber = 1;
	            	 tempNumString.append(String.format("%d", tempNumber));
	            	 curFilename = newName + tempNumString;
	            	 numIndex++;
                         break;
		    }
		    else {
                    	// This letter wraps from z to a and the carry moves one place left.
                    	tempNumString.replace(tempNumString.length() - tempNumIndex, tempNumString.length() - tempNumIndex + 1, "a");
		    }
		
		    tempNumIndex++;
	    	}
            }
	    else {
                // No letters yet and past 99, so counting switches to (a1); the indexes are moved
                // onto the new curFilename so the next pass reads the letter a.
                tempNumber = 1;
		tempNumString.replace(0, tempNumString.length(), "(a" + String.format("%d", tempNumber));
                firstBeginIndex = newName.length();
                numIndex = firstBeginIndex + 2;
		curFilename = newName + tempNumString;
	    }
	
	    tempNumString.append(")");
	    // The candidate is checked on disk with the same parts that are returned.
	    newNameFile = new File(destdir + newName + tempNumString + extension);
	
	} while(newNameFile.exists());
		
	return newName + tempNumString + extension;

    }

    /**
     * Output goes through Log.i only when VRTransConst.DEBUG is set.
     */
    private static void log(String msg) {
	String TAG = VRTransConst.TAG + " : VRTransferUtil";

	if(VRTransConst.DEBUG) Log.i(TAG, msg);
    }

    /**
     * Copies the safebox row whose _currentpath equals oldFilePath back into MediaStore. context
     * must not be null. Returns true only when a row was inserted.
     */
    public static boolean insertToMediaStoreDB(Context context, String oldFilePath) {
	
        boolean returnval = false;

	ContentResolver resolver = context.getContentResolver();


	// Looks up the provider row that insertToSafeBoxDB stored under this _currentpath.
	Cursor cur = resolver.query(SECRET_VR_CONTENT_URI, 
		 	            PROJECTION_DETAIL,
		 	             CURRENT_PATH + " = " + DatabaseUtils.sqlEscapeString(oldFilePath), null, null);
        
	if(cur == null) returnval = false;
	else {
	    if(cur.getCount() > 0 && cur.moveToFirst()) {
		ContentValues cv = new ContentValues();
		
		cv.put("is_music", cur.getInt(cur.getColumnIndexOrThrow("is_music")));
		// Title is taken from the stored row; _currentpath is not in PROJECTION_DETAIL, so it is
		// never copied back.
		cv.put("title", cur.getString(cur.getColumnIndexOrThrow("title")));
		cv.put("_data", cur.getString(cur.getColumnIndexOrThrow("_data")));
		cv.put("date_added", cur.getLong(cur.getColumnIndexOrThrow("date_added")));
		cv.put("date_modified", cur.getLong(cur.getColumnIndexOrThrow("date_modified")));
		cv.put("mime_type", cur.getString(cur.getColumnIndexOrThrow("mime_type")));
		cv.put("artist", cur.getString(cur.getColumnIndexOrThrow("artist")));
		cv.put("album", cur.getString(cur.getColumnIndexOrThrow("album")));
		cv.put("duration", cur.getLong(cur.getColumnIndexOrThrow("duration")));
		cv.put("_size", cur.getInt(cur.getColumnIndexOrThrow("_size")));


		log("Export --> ARTIST:" + cur.getString(cur.getColumnIndexOrThrow("artist")) + " ALBUM:" +  cur.getString(cur.getColumnIndexOrThrow("album")));
   
		Uri url = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
		  
		if(url == null) {
		    log("insertToMediaStoreDB : insert failed");
	            // Closed before the early return, since the close below is skipped.
	            cur.close();
		    return false;
		}

		log(url.toString());
		returnval = true;
	     }

	    if(cur != null) cur.close();
	}
	return returnval;
    }

}
