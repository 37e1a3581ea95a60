/*
 * Volley image cache backed by a static LruCache whose capacity is measured in bytes rather than
 * entries. The constructor sizes it from the app's memory class and replaces any cache built
 * earlier, so every instance shares the latest one. Entries that leave the cache are kept as soft
 * references in a shared set. getBitmapForSDCard first checks the cache under a key built from the
 * path and requested size, and only on a miss decodes a scaled copy and stores it.
 */
package com.galvirel.cbh21mobile.network;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.ScalingUtilities;

import java.lang.ref.SoftReference;
import java.util.HashSet;

/**
 * 
 * 图片缓存类
 */
public class BitmapCache implements ImageLoader.ImageCache {
	/**
	 * True on API 12 (HONEYCOMB_MR1) and below, where getBitmapSize uses rowBytes times height
	 * instead of getByteCount.
	 */
	public static final boolean IS_HONEYCOMB = Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1;
	/**
	 * Static and reassigned by each constructor call, so it is null until the first BitmapCache is
	 * built.
	 */
	public static LruCache<String, Bitmap> imagesCache = null;
	/**
	 * Gets a soft reference to each bitmap that leaves the cache; the code shown only adds to it.
	 */
	public static HashSet<SoftReference<Bitmap>> mReusableBitmaps=new HashSet<SoftReference<Bitmap>>();
	public BitmapCache(Context c) {
		 ActivityManager aManager = (ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE);
		 int memorySize = aManager.getMemoryClass();
		 // One eighth of the per-app heap budget in bytes; with a 64 MB memory class this is
		 // 1024*1024*64/8 = 8,388,608 bytes.
		 int maxcacheSize = 1024 * 1024 * memorySize / 8;//acitivity用于获取内存缓存大小
		 Logger.d("ActivityManager", memorySize);
		 Logger.d("maxcacheSize", maxcacheSize);
		  imagesCache = new LruCache<String, Bitmap>(maxcacheSize) {
			  @Override
			  protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
				  // Runs for evictions and also for explicit removal or replacement under the same
				  // key, because the evicted flag is not checked.
				  mReusableBitmaps.add(new SoftReference<Bitmap>(oldValue));//当一个对象被收集器发现持有一个软引用时，在线程释放强引用后第一次内存不足前，并不回收。
			  }
			@Override
			protected int sizeOf(String key, Bitmap value) {
				int size=getBitmapSize(value);
				// A zero size is raised to 1 so that every entry still counts toward the limit.
				if(size==0){
					size=1;
				}
				return size;//在存取数据时候计算单个对象大小
			}
		  };
		 
	}
	@SuppressLint("NewApi")
	public static int getBitmapSize(Bitmap value) {
        if (!IS_HONEYCOMB) {
            return value.getByteCount();
        }
        return value.getRowBytes() * value.getHeight();
	}
	
	@Override
	public Bitmap getBitmap(String url) {
		Bitmap bitmap=imagesCache.get(url);
		// A recycled bitmap is reported as a miss but stays in the cache until it is evicted.
		if (bitmap == null || bitmap.isRecycled()) {  
			return null;
		} else {
			return bitmap;
		}
	}
	
	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		imagesCache.put(url, bitmap);
	}
	
	/**
	 * Returns the cached or newly decoded bitmap; it returns null when decoding yields nothing or
	 * throws, since the exception is swallowed and bitmap is still null.
	 */
	public Bitmap getBitmapForSDCard(String path,int needWidth,int needHeight, ScalingUtilities.ScalingLogic mScalingLogic,boolean isZoom) {
		Bitmap bitmap=null;
		String url=getCacheKey(path, needWidth, needHeight);
		bitmap = getBitmap(url);
		if(bitmap==null) {
			try {
				bitmap = ScalingUtilities.createFromUri(path,needWidth, needHeight);
				if(bitmap==null) {
					return null;
				} else {
					putBitmap(url, bitmap);
					Logger.d("bitmap.getWidth", bitmap.getWidth());
					Logger.d("bitmap.getHeight", bitmap.getHeight());
				}
			} catch (Exception e) {
			}
		}
		return bitmap;
	}
	
	/**
	 * For path "/a.jpg" at 100 by 200 this gives "#W100#H200/a.jpg", so each requested size of the
	 * same file gets its own entry.
	 */
	private static String getCacheKey(String url, int maxWidth, int maxHeight) {
		return new StringBuilder(url.length() + 12).append("#W").append(maxWidth)
                .append("#H").append(maxHeight).append(url).toString();
	}
}
