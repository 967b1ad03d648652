/*
 * Loads album-art thumbnails into ImageViews, either off the UI thread through an AsyncTask backed
 * by a shared in-memory LruCache, or synchronously without the cache. loadBitmapWithCache first
 * cancels or keeps any task already bound to the view. A cache hit is set directly; otherwise the
 * view gets a placeholder wrapped in an AsyncDrawable that weakly points back to the new task,
 * which is then executed. doInBackground decodes and scales the art and caches it, and
 * onPostExecute sets it only if the view's drawable still points to that same task. The cache,
 * both placeholders and the enable flag are static and shared by every task.
 */
package br.com.daldavia.handsfreemusiclite.imgproc;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import br.com.daldavia.handsfreemusiclite.R;

import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
	
	/**
	 * Created by the first constructor that runs while caching is allowed; disabling empties it
	 * but keeps the instance.
	 */
	private static LruCache<Integer, Bitmap> imgMemoryCache = null;
	
	/**
	 * Budget in kilobytes, the same unit sizeOf returns: with a 64 MB heap limit, 65536 KB / 20
	 * gives 3276 KB of bitmaps.
	 */
	private static final int cacheSize = (int) (Runtime.getRuntime().maxMemory()/1024)/20; // 1/20 do cache total máximo
	
	private final WeakReference<ImageView> imageViewReference;
	
	/**
	 * Decoded only together with the cache, at the size requested by that first task.
	 */
	private static Bitmap defaultPlaceHolder = null;
	
	private static Bitmap defaultPlaceHolderBig = null;
	
	private Context context;
	
	private int reqWidth = 0;
	
	private int reqHeight = 0;
	
	/**
	 * Stays 0 until doInBackground runs; cancelPotentialWork compares against this value.
	 */
	private int albumId = 0;
	
	private static boolean cacheAllowed = true;

	public BitmapWorkerTask (Context context, ImageView imageView, int reqWidth, int reqHeight) {
		imageViewReference = new WeakReference<ImageView>(imageView);
		this.context = context;
		
		//Define tamanho alvo da miniatura
		if (imageView != null && (reqWidth == 0 || reqHeight == 0)) {
			// When a view is given and either requested dimension is zero, the view's current size
			// becomes the target; before layout that size can also be 0.
			this.reqWidth = imageView.getWidth();
			this.reqHeight = imageView.getHeight();
		} else {	
			this.reqHeight = reqHeight;
			this.reqWidth = reqWidth;
		}
				
		//Define o cache para miniaturas
		if (cacheAllowed && imgMemoryCache == null) {
			imgMemoryCache = new LruCache<Integer, Bitmap>(cacheSize) {

				@Override
				protected int sizeOf(Integer key, Bitmap bitmap) {
					// Kilobytes, so entries are measured like the limit: a 100×100 ARGB_8888
					// bitmap gives 400 × 100 / 1024 = 39.
					return (bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
				}
			};

			defaultPlaceHolder = decodeSampledBitmapFromResource(context, R.drawable.quaver, this.reqWidth, this.reqHeight);
		}
	}
	
	@Override
	protected Bitmap doInBackground(Integer... params) {
		Bitmap bitmap;
		albumId = params[0];
		// Any exception from loading or scaling falls back to the shared placeholder, which is
		// then not cached.
		try {
			bitmap = decodeSampledBitmapFromAlbumId(context, albumId, reqWidth, reqHeight);
			addBitmapToMemoryCache(albumId, bitmap);
		} catch (Exception e) {
			bitmap = defaultPlaceHolder;
		}

		return bitmap;
	}
	
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (isCancelled()) {
			bitmap = null;
		}

		if (imageViewReference != null && bitmap != null) {
			final ImageView imageView = imageViewReference.get();
			final BitmapWorkerTask bitmapWorkerTask
					= getBitmapWorkerTask(imageView);
			// The view may have been rebound to a newer task or given a cached bitmap since this
			// task started; in either case this result is dropped, so it cannot overwrite newer
			// content.
			if (this == bitmapWorkerTask && imageView != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	public static boolean addBitmapToMemoryCache(Integer key, Bitmap bitmap) {
		boolean added = false;
		
		// An existing entry is left in place and false is returned; the lookup also refreshes that
		// key's LRU position.
		if (cacheAllowed && imgMemoryCache != null && getBitmapFromMemCache(key) == null) {
		    imgMemoryCache.put(key, bitmap);
		    added = true;
		}
		
		return added;
	}
	
	public static Bitmap getBitmapFromMemCache(Integer key) {
		return (cacheAllowed && imgMemoryCache != null)? imgMemoryCache.get(key) : null;
	}
	
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    // Ratios are rounded and the smaller wins: a 1000×600 image for a 200×200 request gives
	    // round(5.0) = 5 and round(3.0) = 3, so the result is 3.
	    if (height > reqHeight || width > reqWidth) {

	        // Calculate ratios of height and width to requested height and width
	        final int widthRatio = Math.round((float) width / (float) reqWidth);
	        final int heightRatio = Math.round((float) height / (float) reqHeight);

	        // Choose the smallest ratio as inSampleSize value, this will guarantee
	        // a final image with both dimensions larger than or equal to the
	        // requested height and width.
	        inSampleSize = widthRatio < heightRatio ? widthRatio : heightRatio;
	    }

	    return inSampleSize;
	}
	
	public static Bitmap decodeSampledBitmapFromAlbumId(Context context, int albumId, int reqWidth, int reqHeight) throws Exception{ 
		Uri uriAlbumArt = Uri.parse("content://media/external/audio/albumart");
		Uri uri = ContentUris.withAppendedId(uriAlbumArt, albumId);
	    // The art is fetched at full size through the content resolver, then scaled to exactly
	    // reqWidth×reqHeight regardless of its aspect ratio.
	    return Bitmap.createScaledBitmap(MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri), reqWidth, reqHeight, true);
	}
	
	public static Bitmap decodeSampledBitmapFromResource (Context context, int resId, int reqWidth, int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    // The bounds-only pass fills outWidth and outHeight without allocating pixels, so the
	    // sample size is known before the real decode.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(context.getResources(), resId, options);

	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeResource(context.getResources(), resId, options);
	}
	
	public static boolean cancelPotentialWork(int data, ImageView imageView) {
		// True means no task was bound or the bound one was for another album and got cancelled;
		// false means the same album is already loading, so the caller starts nothing.
		boolean cancelPreviousTask = true;
	    final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

	    if (bitmapWorkerTask != null) {
	        // A task that has not reached doInBackground still reports 0, so a request for album 0
	        // counts as already in progress.
	        final int bitmapData = bitmapWorkerTask.albumId;
	        // If bitmapData is not yet set or it differs from the new data
	        if (bitmapData != data) {
	            // Cancel previous task
	            bitmapWorkerTask.cancel(true);
	        } else {
	            // The same work is already in progress
	            cancelPreviousTask = false;
	        }
	    }
	    // No task associated with the ImageView, or an existing task was
	    // cancelled
	    return cancelPreviousTask;
	}
	
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
	   if (imageView != null) {
	       final Drawable drawable = imageView.getDrawable();
	       // Only views showing an AsyncDrawable are bound to a task; a plain bitmap means no
	       // pending work.
	       if (drawable instanceof AsyncDrawable) {
	           final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
	           return asyncDrawable.getBitmapWorkerTask();
	       }
	    }
	    return null;
	}
	
	public static void loadBitmapWithCache(int albumId, ImageView targetView, Context c, int height, int width) {
		if (cancelPotentialWork(albumId, targetView)) {
		    // The task is built even on a cache hit, because its constructor is what creates the
		    // cache on first use.
		    final BitmapWorkerTask task = new BitmapWorkerTask(c, targetView, width, height);
		    Bitmap bitmap = null;
		    
		    if (cacheAllowed) {
		    	bitmap = getBitmapFromMemCache(albumId);

		    	if (bitmap != null) {
		    		targetView.setImageBitmap(bitmap);
		    	}
		    }
		    
		    if (bitmap == null) {
		    	bitmap = defaultPlaceHolder;
		 	    // The drawable carries the task reference that onPostExecute checks, so it must be
		 	    // on the view before execute.
		 	    final AsyncDrawable asyncDrawable = new AsyncDrawable(c.getResources(), bitmap, task);
			    targetView.setImageDrawable(asyncDrawable);
			    task.execute(albumId);
		    }
		}
	}
	
	public static void loadBitmapWithoutCache(int albumId, ImageView targetView, Context c, int height, int width) {
		// Decodes on the calling thread.
		targetView.setImageBitmap(loadBitmapWithoutCache(albumId, c, height, width));
	}
	
	public static Bitmap loadBitmapWithoutCache(int albumId, Context c, int height, int width) {
	   Bitmap bitmap;
	   
	   try {
		   bitmap = decodeSampledBitmapFromAlbumId(c, albumId, width, height);
	   } catch (Exception e) {
		   // Decoded only on the first failure and then reused, at the size of that first call.
		   if (defaultPlaceHolderBig == null) {
			   defaultPlaceHolderBig = decodeSampledBitmapFromResource(c, R.drawable.quaver, width, height);
		   }
		   
		   bitmap = defaultPlaceHolderBig;
	   }
	   
	   return bitmap;
	}
	
	/**
	 * The cached bitmaps are evicted, but the cache object is kept for a later enableBitmapCache.
	 */
	public static void disableBitmapCache() {
		if (imgMemoryCache != null) {
			imgMemoryCache.evictAll();
		}
		cacheAllowed = false;
	}
	
	public static void enableBitmapCache() {
		cacheAllowed = true;
	}
	
	static class AsyncDrawable extends BitmapDrawable {
	    /**
	     * Weak, so the drawable does not keep a finished or cancelled task reachable; the getter
	     * can then return null.
	     */
	    private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

	    public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
	        super(res, bitmap);
	        bitmapWorkerTaskReference =
	            new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
	    }

	    public BitmapWorkerTask getBitmapWorkerTask() {
	        return bitmapWorkerTaskReference.get();
	    }
	}
}
