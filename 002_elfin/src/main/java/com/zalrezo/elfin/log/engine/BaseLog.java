/*
 * Sends one log record to a server: a subclass sets urlApi in initUrl and builds the payload
 * string in generateLog, and commit calls them in that order before sending an HTTP GET with the
 * payload as the Data query parameter.
 */
package com.zalrezo.elfin.log.engine;

import android.content.Context;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

public abstract class BaseLog {

	protected String urlApi;

	protected final static String BASE_URL = "http://api.scripthost.example/api";

	protected Context mContext;

	public BaseLog(Context context) {
		this.mContext = context;
	}

	public void commit() {
		initUrl();
		HttpUtils client = new HttpUtils();
		RequestParams params = new RequestParams();
		String jsonLog = generateLog();
		Log.e("zzz","BaseLopg--jsonLog--"+jsonLog+"");
		params.addQueryStringParameter("Data", jsonLog);
		// The callback is null, so the response and any request failure are not handled here.
		client.send(HttpRequest.HttpMethod.GET, urlApi, params,
				null);

	}

	protected abstract void initUrl();

	protected abstract String generateLog();
}
