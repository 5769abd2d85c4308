/*
 * Logs a device in by POSTing form parameters over HTTP. GetDecoderIP tries each given host in
 * order on port 8001 and parses the first non-null reply as a Response. postRequest returns a body
 * only for status 200, so a host that fails or answers otherwise sends the loop on to the next
 * host. A reply that is not valid JSON ends the loop at once. The result is null when that happens
 * or when every host fails.
 */
package com.mellemex.cloud.common;

import android.util.Log;

import com.mellemex.cloud.common.entity.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class QueryUtil {
	public static String TAG = "QueryUtil";
	public static Response GetDecoderIP(String[] deivceIP, String device_id,
			String device_version, String app_version) {

		String url = "http://%s:%d/app/device_login/";
		Map<String, String> rawParams = new HashMap<>();
		rawParams.put("device_id", device_id);
		rawParams.put("device_version", device_version + "");
		rawParams.put("app_version", app_version + "");

		try {
			for (String ip : deivceIP) {
				String ret = postRequest(String.format(url, ip, 8001), rawParams);
				if (ret != null) {
					return JSONHelper.parseObject(ret, Response.class);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String postRequest(String url, Map<String, String> rawParams) {
		String result = null;
		HttpClient httpClient = new DefaultHttpClient();
		// Both timeouts are 2000 ms, so a host that does not answer fails after about two seconds
		// before the next is tried.
		httpClient.getParams().setParameter("http.connection.timeout", 2000);
		httpClient.getParams().setParameter("http.socket.timeout", 2000);
		
		try {
			HttpPost post = new HttpPost(url);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
		
			// Parameters follow HashMap iteration order, not the order they were put in.
			for (String key : rawParams.keySet()) {
				params.add(new BasicNameValuePair(key, rawParams.get(key)));
			}
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			Log.v("post", post.getEntity().toString());
			HttpResponse httpResponse = httpClient.execute(post);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// A new client is built on each call, and shutting it down in finally releases its
			// connections whether or not the request succeeded.
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}
}
