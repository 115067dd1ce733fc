/*
 * A Volley request decoded by Gson. When given an Android Context, it adds a User-Agent header
 * built from the app label, the package version name and the system http.agent property.
 */
package com.obvatia.android.dataloader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ContextGsonRequest<R> extends GsonRequest<R> {

	public Context context;

	public ContextGsonRequest(int method, String url, Type type, Response.Listener<R> listener, Response.ErrorListener errorListener) {
		super(method, url, type, listener, errorListener);
	}

	public ContextGsonRequest(int method, String url, Type type, Response.Listener<R> listener, Response.ErrorListener errorListener, Gson gson) {
		super(method, url, type, listener, errorListener, gson);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = super.getHeaders();

		// The default empty map may be immutable, so it is swapped for a HashMap before anything
		// is put into it.
		if (headers == null || headers.equals(Collections.emptyMap())) {
			headers = new HashMap<String, String>();
		}

		// With no context the headers pass through untouched.
		if (context != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(context.getApplicationInfo().loadLabel(context.getPackageManager()));
			sb.append("/");

			// If the package lookup fails, the version is left out, giving "<label>/
			// <http.agent>".
			try {
				PackageInfo pInfo;
				pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				sb.append(pInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
			}

			sb.append(" ");
			sb.append(System.getProperty("http.agent"));

			headers.put("User-Agent", sb.toString());
		}

		return headers;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
