/*
 * Describes an image fetched over HTTP and produces its bitmap for an ImageCache-based loader.
 * getBitmap first tries the disk cache under a key that diskKey derives from the URL. On a miss it
 * streams the response into a DiskLruCache editor and re-reads the cache. If that still yields
 * nothing, it downloads the body into memory and decodes it directly. A BitmapFilter, if set, is
 * applied to whichever bitmap results, and an optional DownloadHandler and
 * LoadImageSuccessListener receive progress, completion and delivery callbacks.
 */
package com.daltarix.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.daltarix.BitmapFilter;
import com.daltarix.DiskLruCache;
import com.daltarix.ImageCache;
import com.daltarix.image.wap.Wap;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpImage implements BaseImage {

	private final static String TAG = HttpImage.class.getSimpleName();
	
    public String url = "";

    /**
     * Target size passed to the disk-cache decode and folded into the memory key, so one URL at
     * two sizes occupies two memory entries.
     */
    public int width;
    
    public int height;
    
    public BitmapFilter filter = null;
    
    /**
     * Placeholder handed out by getLoadingBitmap while the real image loads; it stays null unless
     * a caller assigns it.
     */
    public Bitmap loadingBitmap;
    public boolean isBoundCircle = false;
    /**
     * Decode configuration passed through to getBitmapFromDiskCache; the three- and one-argument
     * constructors leave it null.
     */
    public Bitmap.Config config;
    
    public HttpImage(String url, int width, int height, Bitmap.Config config) {
        this.url = url;
        this.width = width;
        this.height = height;
        this.config = config;
    }
    
    public HttpImage(String url, int width, int height, Bitmap.Config config, boolean boundCirle) {
        this.url = url;
        this.width = width;
        this.height = height;
        this.config = config;
        this.isBoundCircle=boundCirle;
    }

    /**
     * Uses the 100 by 100 defaults with a null config.
     */
    public HttpImage(String url) {
        this(url, DEFAULT_HEIGHT, DEFAULT_WIDTH);
    }

    public HttpImage(String url,int width,int height) {
        this(url,width,height, null);
    }
    
    public String getMemCacheKey() {
	    StringBuilder keyBuffer = new StringBuilder();
	    keyBuffer.append(url);
	    keyBuffer.append("#");
	    keyBuffer.append(filter == null ? "" : filter.getId());
	    keyBuffer.append("width");
	    keyBuffer.append(String.valueOf(width));
	    keyBuffer.append("height");
	    keyBuffer.append(String.valueOf(height));
        return keyBuffer.toString();
    }
    
    /**
     * Unlike the memory key, this ignores size and filter, so every variant of one URL shares a
     * single downloaded file.
     */
    public String getDiskCacheKey() {
        return diskKey(url);
    }
    
	/**
	 * Returns null for an unparsable URL, or when an OutOfMemoryError is raised anywhere in
	 * decoding or filtering.
	 */
	public Bitmap getBitmap(Context context, ImageCache mCache) {
		Bitmap temp = null;
		if(!isValidUrl(url)){
			return null;
		}
		try{
			// A disk hit returns here without any network access.
			temp = mCache.getBitmapFromDiskCache(getDiskCacheKey(), width, height, config);
	        if (temp == null) {
	        	Log.v(TAG, "processBitmap - " + url);
	            DiskLruCache diskCache = mCache.getDiskLruCache();
	            if (diskCache != null) {
	            	Log.v(TAG, "processBitmap disk- " + url);
	                // Writes the response into the disk cache; the bitmap is then decoded from the
	                // cache so that width, height and config apply to it.
	                DownloadResponse res = downloadFile(context, diskCache, url);
	                if (res.result == DOWNLOAD_STATE_SUCCESS) {
	                    temp = mCache.getBitmapFromDiskCache(getDiskCacheKey(), width, height, config);
	                }
	            }
	        }
	        // Fallback for when there is no disk cache or the cached copy could not be decoded. It
	        // decodes the whole byte array at its natural size, ignoring width, height and config.
	        if (temp == null) {
	            byte[] buf = downloadOutputStream(context, url);
	            if (buf != null) {
		            temp = BitmapFactory.decodeByteArray(buf, 0, buf.length);
	            }
	        }
	        if (temp != null && filter != null) {
	        	temp = filter.filter(temp, context);
	        }
		}catch(OutOfMemoryError e){
			e.printStackTrace();
			return null;
		}
        return temp;
	}

    private static final int DOWNLOAD_STATE_CANCEL = 1;
    private static final int DOWNLOAD_STATE_FAILED = 2;
    private static final int DOWNLOAD_STATE_SUCCESS = 3;

    /**
     * Callbacks for disk-cache downloads. onDownloaded fires after each chunk, with total taken
     * from the Content-Length header, which is -1 when the server sends none.
     */
    public static interface DownloadHandler {
        public void onCompleted(DiskLruCache.Snapshot snapshot);
        public void onDownloaded(long downloadSize, long total);
        public void onFailed();
    }

    public static class DownloadResponse {
        /**
         * Stays -1 when the request failed before an HTTP status was read.
         */
        public int responseCode;
        public Exception e;
        /**
         * Holds one of the DOWNLOAD_STATE constants.
         */
        public int result;
        public int downloadBytes;
        public DownloadResponse(int responseCode, int result, int downloadBytes,Exception e) {
            this.responseCode = responseCode;
            this.result = result;
            this.downloadBytes = downloadBytes;
            this.e = e;
        }
    }
    
    /**
     * Receives callbacks only from downloads into the disk cache; the in-memory fallback reports
     * nothing.
     */
    private DownloadHandler mDownloadHandler = null;
   
    public DownloadResponse downloadFile(Context context, DiskLruCache diskCache, String fileURL) {
        return diskCacheDownloadFile(context, fileURL, getDiskCacheKey(), diskCache, mDownloadHandler);
    }
    
    public Bitmap getLoadingBitmap() {
        return loadingBitmap;
    }
    
    /**
     * The view argument is not touched; this only forwards the bitmap to the registered listener,
     * if any.
     */
    public void processImageView(ImageView mImageView, Bitmap bm) {
        if (loadListener != null) {
            loadListener.successLoadImage(bm);
        }
    }
    
    public interface LoadImageSuccessListener {
        void successLoadImage(Bitmap bitmap);
    }
    
    LoadImageSuccessListener loadListener;
    
    public void setLoadImageListener(LoadImageSuccessListener listener) {
        loadListener = listener;
    }
    
    
    public void setOnDownloadProgress(DownloadHandler handler) {
        mDownloadHandler = handler;
    }
    
    /**
     * True only when java.net.URL accepts the string, which requires a protocol the platform
     * knows; null gives false.
     */
    private boolean isValidUrl(String a_strURL)
    {
      boolean valid = false;
      if(a_strURL!=null){
          try {
            new URL(a_strURL);
            valid = true;
          }
          catch (MalformedURLException mfURLException) {
    
          }
      }
      return valid;
    }
    /**
     * Opens a cache editor for diskKey and streams the download into entry index 0. The entry is
     * committed only on success. Every other path, including a null editor, a failed result or any
     * Throwable, calls onFailed and leaves the editor non-null so the finally block aborts it.
     */
    private DownloadResponse diskCacheDownloadFile(Context context, String fileURL, 
            String diskKey, DiskLruCache cache, DownloadHandler handler) {
        DiskLruCache.Editor editor = null;
        try {
            editor = cache.edit(diskKey);
            if (editor == null) {
                // No editor could be obtained for this key, so nothing is downloaded.
                return new DownloadResponse(-1, DOWNLOAD_STATE_FAILED, 0, null);
            }
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(editor.newOutputStream(0), 8192);
            DownloadResponse resp = downloadFile(context, fileURL, bufferedOutputStream, cache.get(diskKey), handler);
            if (resp.result == DOWNLOAD_STATE_SUCCESS) {
                // The buffered stream must be flushed and closed before commit, or the committed
                // file could miss its last bytes.
                bufferedOutputStream.close();
                editor.commit();
                // committed, so the finally block must not abort it
                editor = null;
                if (handler != null) {
                    // Passes a fresh snapshot of the entry just committed.
                    handler.onCompleted(cache.get(diskKey));
                }
                return resp;
            }
            if (handler != null){
                handler.onFailed();
            }
        } catch (IOException e) {
            if (handler != null){
                handler.onFailed();
            }
            Log.e(TAG, " Error in downloadFile - " + fileURL + " - ", e);
            // An IOException is returned inside the response; any other Throwable falls through to
            // the generic failure at the end with a null exception.
            DownloadResponse response = new DownloadResponse(-1, DOWNLOAD_STATE_FAILED, 0,e);
            return response;
        } catch (Throwable throwable) {
            if (handler != null){
                handler.onFailed();
            }
            Log.e(TAG, " Error in downloadFile - " + fileURL + " - ", throwable);
        } finally {
            if (editor != null) {
                try {
                    editor.abort();
                    
                } catch (Throwable throwable2) {
                    Log.e(TAG, " Error in downloadFile - " + fileURL + " - ", 
                            throwable2);
                }
            }
        }
        DownloadResponse response = new DownloadResponse(-1, DOWNLOAD_STATE_FAILED, 0,null);
        return response;
    }
    
    /**
     * Once the wrapped stream has reported end of stream, every later read returns -1 without
     * touching it again. FilterInputStream routes read(byte[]) through this three-argument read,
     * so the read loops below go through it as well.
     */
    private static final class DoneHandlerInputStream extends FilterInputStream {
        private boolean done;
        public DoneHandlerInputStream(InputStream in) {
            super(in);
        }
        
        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            if (done) {
                return -1;
            }
            
            int result = super.read(buffer, byteOffset, byteCount);
            if (result == -1) {
                done = true;
            }
            return result;
        }
    }
    
    /**
     * Opens the connection, copies the whole body into outputStream and reports SUCCESS once end
     * of stream is reached. An IOException yields FAILED with the exception, and responseCode
     * stays 0 if it occurred before the status was read. The byte count is cast to int.
     */
    private DownloadResponse downloadFile(Context context, String fileURL, OutputStream outputStream, DiskLruCache.Snapshot snapShot, DownloadHandler downloadHandler) {
        long currentTimeMillis = System.currentTimeMillis();
        
        int result = DOWNLOAD_STATE_FAILED;
        int responseCode = 0;
        long downloadSize = 0;
        InputStream inputStream = null;
        Exception e = null;
        try {
            URL url = new URL(fileURL);
            String host=url.getHost();
			HttpURLConnection.setFollowRedirects(true); 
			HttpURLConnection urlConnection;
			// When the Wap check on the context holds, the request goes to the URL that Wap.getUrl
			// rewrites, and the original host travels in the X-Online-Host header.
			if(Wap.isChinaMobile(context))
			{
				url=new URL(Wap.getUrl(url));
				urlConnection=(HttpURLConnection)url.openConnection();
				urlConnection.setRequestProperty("X-Online-Host", host);
			}
			else
			{
				urlConnection=(HttpURLConnection)url.openConnection();
			}
			
            urlConnection.setRequestProperty("User-Agent", DEFAULT_USER_AGENT);
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            
            // Applied after the defaults, so an entry here replaces the default User-Agent or
            // Connection value.
            for (Map.Entry<String,String> entity : requestProperties.entrySet()) {
                urlConnection.setRequestProperty(entity.getKey(), entity.getValue());
            }
            
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(READ_TIMEOUT);
            urlConnection.connect();
            
            responseCode = urlConnection.getResponseCode();
            Log.i(TAG, "the response code is " + responseCode + ", connected in " + (System.currentTimeMillis() - currentTimeMillis));
            
            if (responseCode == -1) {
                DownloadResponse resp = new DownloadResponse(-1, DOWNLOAD_STATE_FAILED, 0,null);
                return resp;
            }
            
            int contentBytes = urlConnection.getContentLength();
            
            inputStream = new DoneHandlerInputStream(urlConnection.getInputStream());
            Log.i(TAG, "content bytes " + contentBytes);
            byte[] buffer = new byte[10240];
            
            int positionRead = 0;
            // Reads up to 10240 bytes per call until end of stream, so the loop itself never
            // checks the Content-Length.
            while ((positionRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, positionRead);
                
                downloadSize += positionRead;
                
                if (downloadHandler != null) {
                    downloadHandler.onDownloaded(downloadSize, contentBytes);
                }
                
            }
            result = DOWNLOAD_STATE_SUCCESS;
            
            return new DownloadResponse(responseCode, result, (int)downloadSize, null);
            
        } catch (IOException ioexception) {
            e = ioexception;
            Log.e(TAG, "error to call url:"+fileURL+" error:"+e.getMessage(),e);
        } finally {
            long cost = System.currentTimeMillis() - currentTimeMillis;
            
            Log.i(TAG, "http downloadFile to " + fileURL + " cost " + cost + "ms, download size = " + downloadSize);
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        return new DownloadResponse(responseCode, result, (int)downloadSize, e);
    }
    
    /**
     * In-memory variant of the download. It returns null when the length is unknown, the status is
     * -1 or an IOException occurs.
     */
    private byte[] downloadOutputStream(Context context, String fileURL) {
        long currentTimeMillis = System.currentTimeMillis();

        int result = DOWNLOAD_STATE_FAILED;
        long downloadSize = 0;
        InputStream inputStream = null;
        byte[] data = null;

        try {
            URL url = new URL(fileURL);
            String host=url.getHost();
			HttpURLConnection.setFollowRedirects(true); 
			HttpURLConnection urlConnection;
			if(Wap.isChinaMobile(context))
			{
				url=new URL(Wap.getUrl(url));
				urlConnection=(HttpURLConnection)url.openConnection();
				urlConnection.setRequestProperty("X-Online-Host", host);
			}
			else
			{
				urlConnection=(HttpURLConnection)url.openConnection();
			}
            urlConnection.setRequestProperty("User-Agent", DEFAULT_USER_AGENT);
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            
            for (Map.Entry<String,String> entity : requestProperties.entrySet()) {
                urlConnection.setRequestProperty(entity.getKey(), entity.getValue());
            }
            
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(READ_TIMEOUT);
            urlConnection.connect();
            
            int responseCode = urlConnection.getResponseCode();
            Log.i(TAG, "the response code is " + responseCode + ", connected in " + (System.currentTimeMillis() - currentTimeMillis));
            
            if (responseCode == -1) {
                return null;
            }
            
            int contentBytes = urlConnection.getContentLength();
            
            inputStream = new DoneHandlerInputStream(urlConnection.getInputStream());
            Log.i(TAG, "content bytes " + contentBytes);
            
            // Without a Content-Length the loop below has no bound, so the download is abandoned
            // and null is returned.
            if (contentBytes < 0) {
                return null;
            }
            
            byte[] buffer = new byte[10240];
            // The initial capacity is capped at the buffer size. Example: a 4000-byte body starts
            // at 4000, while a 50000-byte body starts at 10240 and the stream grows as needed.
            ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(contentBytes, buffer.length));
            
            // Reads at most the declared length. Example: for 25000 bytes the reads request 10240,
            // 10240 and then 4520. If the stream ends sooner, the bytes already received are
            // returned.
            while (downloadSize < contentBytes) {
                int remaining = contentBytes - (int)downloadSize;
                int readin = inputStream.read(buffer, 0, Math.min(buffer.length, remaining));
                if (readin == -1) {
                    break ;
                }
                received.write(buffer, 0, readin);
                downloadSize += readin;
            }
            data = received.toByteArray();

            result = DOWNLOAD_STATE_SUCCESS;

        } catch (IOException ioexception) {
            Log.e(TAG, "error to call url:"+fileURL+" error:"+ioexception.getMessage(), ioexception);
        } finally {
            long cost = System.currentTimeMillis() - currentTimeMillis;

            Log.i(TAG, "http downloadFile to " + fileURL + " cost " + cost + "ms, download size = " + downloadSize);
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        if (result == DOWNLOAD_STATE_SUCCESS) {
            return data;
        }
        return null;
    }
    private HashMap<String,String> requestProperties = new HashMap<String, String>();

    private static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.7; rv:20.0) Gecko/20100101 Firefox/20.0";
    private static final String USER_AGENT = "User-Agent";
    
    /**
     * Connect and read timeouts in milliseconds, 10 and 15 seconds.
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    
    private static final int READ_TIMEOUT = 15000;
    
    public static final int DEFAULT_HEIGHT = 100;
    public static final int DEFAULT_WIDTH = 100;
    
    /**
     * Memoizes URL-to-disk-key results. Its size is counted in bytes of the stored keys, so the
     * map is bounded to about 1 MiB of key text and evicts least recently used entries beyond
     * that.
     */
    private static final LruCache<String, String> url2keyMap =
            new LruCache<String, String>(1024 * 1024) {
                @Override
                protected int sizeOf(String key, String value) {
                    return value == null ? 0 : value.getBytes().length;
        }
    };
    
    public static String RUBBISH_TOKEN=";stok=";
	
    public static String diskKey(String url)
    {
    	if(url.contains(RUBBISH_TOKEN))
    	{
    		int pos0=url.indexOf(RUBBISH_TOKEN);
    		if(pos0>0)
    		{
    			int pos1=url.indexOf("/", pos0);
    			if(pos1>0)
    			{
    				url=url.substring(0, pos0)+url.substring(pos1,url.length());
    			}
    			else
    			{
    				url=url.substring(0, pos0);
    			}
    		}
    	}
    	// The lock makes the get-then-put pair atomic, so concurrent callers never compute and
    	// insert the same key twice.
    	synchronized (url2keyMap) {
            if (url == null) {
                throw new RuntimeException("Null url passed in");
            }
            
            String key = url2keyMap.get(url);
            if (key == null) {
                key = DiskLruCache.getCommonUrlDiskKey(url);
                url2keyMap.put(url, key);
            }
            return key;
        }
    }
}
