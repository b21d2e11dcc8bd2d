package de.talvorio.simpay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Lädt Projektlogos im Hintergrund. Jedes Logo wird einmal geladen und im Logo-Cache abgelegt,
 * den auch die anderen Screens lesen: ActivityStart.LogoCachDir auf der SD-Karte, sonst der
 * Cache der App, Dateiname String.valueOf(url.hashCode()). cacheSize begrenzt die Bytes der
 * Bitmaps im Speicher.
 */
public class ImageManager {
	private final File cacheDir;
	private final LruCache<String, Bitmap> memoryCache;

	public ImageManager(Context context, int cacheSize) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(Environment.getExternalStorageDirectory(), ActivityStart.LogoCachDir);
		} else {
			cacheDir = context.getCacheDir();
		}
		cacheDir.mkdirs();
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	/**
	 * Zeigt erst defaultImage und setzt das Logo nur, solange der Tag der View noch url ist
	 * (eine wiederverwendete Listenzeile bekommt so nie das Logo einer anderen Zeile).
	 */
	public void displayImage(String url, ImageView imageView, int defaultImage) {
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(defaultImage);
		new LoadImageTask(url, imageView).execute();
	}

	// Die Aufgaben laufen nacheinander (serieller Executor), daher lädt jede URL nur einmal.
	private class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
		private final String url;
		private final ImageView imageView;

		LoadImageTask(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		protected Bitmap doInBackground(Void... params) {
			File file = new File(cacheDir, String.valueOf(url.hashCode()));
			try {
				if (!file.exists()) {
					File tmp = new File(cacheDir, file.getName() + ".tmp");
					InputStream in = new URL(url).openStream();
					OutputStream out = new FileOutputStream(tmp);
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
					out.close();
					in.close();
					tmp.renameTo(file);
				}
			} catch (Exception e) {
				if (ActivityStart.DebugMode) Log.v("ERROR", "ImageManager: " + e.getMessage());
			}
			return BitmapFactory.decodeFile(file.getPath());
		}

		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap == null) return;
			memoryCache.put(url, bitmap);
			if (url.equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
		}
	}
}
