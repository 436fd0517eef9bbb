package helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Loads pictures from http(s) URLs into ImageViews in the background. Loaded pictures stay in a
 * memory cache shared by all loaders; anything that is not a loadable URL leaves the view as it is.
 */
public class ImageLoader {
	private static final LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight() / 1024 + 1;
		}
	};
	// the URL each view should show last, so a late download does not overwrite a newer one
	private static final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(String url, ImageView imageView) {
		if (imageView == null || url == null
				|| !(url.startsWith("http://") || url.startsWith("https://"))) {
			return;
		}
		imageViews.put(imageView, url);
		Bitmap bitmap = mMemoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			new PhotosLoader(url, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	class PhotosLoader extends AsyncTask<Void, Void, Bitmap> {
		final String url;
		final ImageView imageView;

		PhotosLoader(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
				InputStream in = response.getEntity().getContent();
				Bitmap bitmap = null;
				if (response.getStatusLine().getStatusCode() == 200) {
					bitmap = BitmapFactory.decodeStream(in);
				}
				in.close();
				if (bitmap != null) {
					mMemoryCache.put(url, bitmap);
				}
				return bitmap;
			} catch (Exception e) {
				Log.w("ImageLoader", url + ": " + e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null && url.equals(imageViews.get(imageView))) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
