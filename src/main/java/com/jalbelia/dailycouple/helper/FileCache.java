/*
 * Caches downloaded images as files in the app's cache directory, named by the URL's last path
 * segment, so "a/b/photo.jpg" becomes "photo.jpg". getFile returns a File only for entries younger
 * than three days and deletes older ones. Both addFile variants write only when getFile finds no
 * live entry. Every method locks on cacheDir, and addFile's nested getFile call re-enters that
 * lock.
 */
package com.jalbelia.dailycouple.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCache {
	private File cacheDir;

	/**
	 * Uses the context's private cache directory, creating it when absent.
	 */
	public FileCache(Context context){
        //Find the dir to save cached images
        cacheDir=context.getCacheDir();
        if(!cacheDir.exists())
            cacheDir.mkdirs();
        if(cacheDir.canWrite())
        	Log.i("FileCache",cacheDir.getAbsolutePath());
    }
    
    public File getFile(String url){
    	synchronized(cacheDir){
    		String filename = new File(url).getName();
    		File f = new File(cacheDir, filename);
    		// 60*60*24*1000*3 = 259,200,000 ms, three days, which still fits in an int before
    		// widening to long.
    		long milli = 1 * 60 * 60 * 24 * 1000 * 3;
    		// 3일이 지난 파일은 삭제
    		if (System.currentTimeMillis() - f.lastModified() > milli)
    		{
    			// A missing file has lastModified 0, so it lands here too, and getFile returns
    			// null for absent entries as well as stale ones.
    			f.delete();
	    		return null;
    		}
	        return f;
    	}
    }
    
    public void addFile(String url, Bitmap bitmap) {
    	synchronized(cacheDir){
    		File f = getFile(url);
    		if (f != null && f.exists()) return; // 이미 있으면 리턴

    		String fileName = new File(url).getName();
	    	File fileCacheItem = new File(cacheDir, fileName);
	    	OutputStream out = null;
	    	try {
	    		fileCacheItem.delete();
	    		fileCacheItem.createNewFile();
	    		out = new FileOutputStream(fileCacheItem);
	    		// Quality 100 is the top of the 0–100 JPEG range.
	    		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	} finally {
	    		if (out != null) {
	    			try {
	                      out.close();
	                  } catch (IOException e) {
	                      e.printStackTrace();
	                  }
	    		}
	    	} 
	    	
    	}
    }

    public void addFile(String url, InputStream inputStream)  {
    	synchronized(cacheDir){
    		File f = getFile(url);
    		if (f != null && f.exists()) return; // 이미 있으면 리턴
    		
    		String fileName = new File(url).getName();
    		Log.i("addFile.inputStream", fileName);

    		byte[] buffer = new byte[1024];
    		int size;

    		File fileCacheItem = new File(cacheDir, fileName);
    		if (fileCacheItem.exists()) {
    			fileCacheItem.delete();
    		}
    		try {
    			fileCacheItem.createNewFile();

    			OutputStream out = new FileOutputStream(fileCacheItem);

    			// Copies in 1024-byte chunks until read returns -1 at end of stream.
    			while ((size = inputStream.read(buffer, 0, 1024)) != -1) {
    				out.write(buffer, 0, size);
    			}


    			out.close();
    			// Rewinds the stream so the caller can read it again; a stream without mark
    			// support throws here, and that IOException is caught and printed.
    			inputStream.reset();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}

    	}
    }

    public void clear(){
    	synchronized(cacheDir){
	        // listFiles returns null when the directory cannot be listed, hence the check; only
	        // direct entries are deleted.
	        File[] files=cacheDir.listFiles();
	        if(files!=null)
	            for(File f:files)
	                f.delete();
    	}
    }

}
