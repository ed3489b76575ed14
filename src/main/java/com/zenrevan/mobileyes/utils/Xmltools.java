/*
 * Reads a text file by name, preferring the copy in the app's internal files directory and
 * otherwise falling back to the bundled asset of the same name. It returns the whole content as a
 * String, or null when the file cannot be opened.
 */
package com.zenrevan.mobileyes.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class Xmltools {
	
	public static  String ReadFile(String FileName, Context mContext) {
		final File f = new File(mContext.getFilesDir() + "/" + FileName);
		String s = null;
		
		if (f.exists())
		{
			FileInputStream fIn = null;
		    try {
		        // The file is read in one go into a buffer sized from its length; the loop repeats
		        // because a single read may return fewer bytes than asked.
		        int length = (int)f.length();
		        byte[] buff=new byte[length];
		        fIn = mContext.openFileInput(FileName);
		        
		        int ix = 0; 
		        while( ix < buff.length ) {
		          int num = fIn.read(buff, ix, buff.length - ix );
		          if( num < 0 ) break;  // End of stream
		          ix += num;
		        }
		        
		        // Decoded with the platform default charset.
		        s = new String(buff);
		    }
		    catch (Exception e)
		    {
		        e.printStackTrace();
		    }
		    finally
		    {
		        if ( fIn != null)
		            try {
						fIn.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
		    }
		} else {
	        InputStreamReader isr = null;
	        char[] inputBuffer = new char[8192];
	        
	        try {
	            AssetManager am = mContext.getAssets();
	            isr = new InputStreamReader(am.open(FileName));
	            // Set only after the asset opened, so a missing asset leaves s null while a read
	            // error midway returns the text read so far.
	            s = "";

	            int charRead;

	            while ((charRead = isr.read(inputBuffer)) > 0) {
	                // Convert the chars to a String
	                s = new StringBuilder(s).append(String.copyValueOf(inputBuffer, 0, charRead)).toString();
	                inputBuffer = new char[8192];
	            }
	        } catch (Exception e) {
	        } finally{
	            try {
	                if (isr != null)
	                    isr.close();
	            } catch (Exception e) {
	            	e.printStackTrace();
	            }
	        }
	    }
		
		return s;		
	}
}
