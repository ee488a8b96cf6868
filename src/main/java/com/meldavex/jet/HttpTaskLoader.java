package com.meldavex.jet;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one HTTP load for the engine off the main thread and hands the engine the loader id, the
 * HTTP status and the body. The arguments hold "url", "body" (a POST when present) and
 * "enableNetwork", false when offline: then no request is made and the load fails.
 */
public class HttpTaskLoader implements LoaderManager.LoaderCallbacks<byte[]> {

	private final Context context;

	public HttpTaskLoader(Context context) {
		this.context = context;
	}

	private static class HttpLoader extends AsyncTaskLoader<byte[]> {
		private final Bundle arguments;
		private int status = -1;

		HttpLoader(Context context, Bundle arguments) {
			super(context);
			this.arguments = arguments;
		}

		@Override
		protected void onStartLoading() {
			forceLoad();
		}

		@Override
		public byte[] loadInBackground() {
			if (!arguments.getBoolean("enableNetwork", true)) {
				return null;
			}
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(arguments.getString("url")).openConnection();
				byte[] body = arguments.getByteArray("body");
				if (body != null) {
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					OutputStream out = connection.getOutputStream();
					out.write(body);
					out.close();
				}
				int code = connection.getResponseCode();
				InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				while (in != null && (read = in.read(buffer)) > 0) {
					data.write(buffer, 0, read);
				}
				connection.disconnect();
				status = code;
				return data.toByteArray();
			} catch (Exception e) {
				LogWrap.error("HttpTaskLoader", String.valueOf(e));
				return null;
			}
		}
	}

	@Override
	public Loader<byte[]> onCreateLoader(int id, Bundle args) {
		return new HttpLoader(context, args);
	}

	@Override
	public void onLoadFinished(Loader<byte[]> loader, byte[] body) {
		JetJniLib.onNetworkLoadFinished(loader.getId(), ((HttpLoader) loader).status, body);
	}

	@Override
	public void onLoaderReset(Loader<byte[]> loader) {
	}
}
