package de.talvorio.simpay;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Schickt eine fehlerhafte Server-Antwort zur Fehlersuche an die URL aus execute(url).
 * data hält den Bericht (Grund, Klasse und die empfangenen JSON-Daten).
 */
public class SendJsonError extends AsyncTask<String, Void, Void> {
	public String data = "";

	protected Void doInBackground(String... urls) {
		for (String url : urls) {
			try {
				HttpPost httpPost = new HttpPost(url);
				httpPost.setEntity(new StringEntity(data, "UTF-8"));
				new DefaultHttpClient().execute(httpPost);
			} catch (Exception e) {
				if (ActivityStart.DebugMode) Log.v("ERROR", "SendJsonError: " + e.getMessage());
			}
		}
		return null;
	}
}
