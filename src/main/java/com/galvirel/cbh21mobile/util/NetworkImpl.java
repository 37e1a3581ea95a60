/*
 * Helpers over the Android ConnectivityManager's active network: they report whether a network is
 * usable, name it, and build an Apache HttpClient suited to it. getHttpClient first asks
 * getNetworkTypeName whether any active network exists. It then asks isCmwapType to choose between
 * a proxied client with explicit parameters and a default client with only two timeouts set.
 * getRespStatus issues one GET and reduces the outcome to a status code.
 */
package com.galvirel.cbh21mobile.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NetworkImpl {
	/**
	 * HTTP success status, the value getRespStatus returns when the server answers a request with
	 * OK.
	 */
	public static final int SC_OK = 200;
	public static HttpClient getHttpClient(Context context) {
		String netType = getNetworkTypeName(context);
		HttpClient httpClient = null;
		// No active network gives null instead of a client, so callers must check the result
		// before executing requests.
		if (netType == null) {
			return null;
		}
		
		// A matching extra-info name routes every request through a fixed proxy host on port 80;
		// the 30-second limits are the same on both branches.
		if (isCmwapType(context)) {
			HttpParams params = new BasicHttpParams();

	        // Default connection and socket timeout of 30 seconds.  Tweak to taste.
	        HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
	        HttpConnectionParams.setSoTimeout(params, 30 * 1000);
	        // Socket buffer of 100 * 1024 = 102400 bytes; redirects are followed automatically.
	        HttpConnectionParams.setSocketBufferSize(params, 100 * 1024);
	    	HttpClientParams.setRedirecting(params, true);
	        String host = "10.0.0.172";
	        HttpHost proxy = new HttpHost(host, 80);
	    	params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
	        httpClient = new DefaultHttpClient(params);
		} else {
			// Without a proxy the stock client is kept, and only its connection and read timeouts
			// are set to 30000 ms, by their raw parameter names.
			httpClient = new DefaultHttpClient();
		    HttpParams hcparams = httpClient.getParams();
		    hcparams.setParameter("http.connection.timeout", 30*1000);
		    hcparams.setParameter("http.socket.timeout", 30*1000);		
		}	
		return httpClient;
	}
	
	private static boolean isCmwapType(Context context) {
		boolean isCmnet = false;
		// Compares the active network's extra info case-insensitively against three fixed names;
		// no active network or no extra info gives false.
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);           
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			String extraNetName = networkInfo.getExtraInfo();	
			if (extraNetName != null && ("cmwap".equalsIgnoreCase(extraNetName) 
					|| "3gwap".equalsIgnoreCase(extraNetName)  
					|| "uniwap".equalsIgnoreCase(extraNetName))) {
				isCmnet = true;
			}
		}

		return isCmnet;
	}
	
	public static String getNetworkTypeName(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);           
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		String netName = null;
		if (networkInfo == null) {
			return null;
		} else {
			netName = networkInfo.getTypeName();
			String extraNetName = networkInfo.getExtraInfo();		
			// Type names beginning with "wi" in any case are returned unchanged; others prefer the
			// non-empty extra info. Example: type "MOBILE" with extra info "3gwap" yields "3gwap",
			// while type "WIFI" yields "WIFI".
			if (netName.toLowerCase().startsWith("wi")) {
				
			} else {
				if (extraNetName != null && extraNetName.length() > 0) {
					netName = extraNetName;
				} else {
					netName = networkInfo.getTypeName();
				}
			}
			
			return netName;
		}
	}
	
    /**
     * function：检查网路状态
     */
    public static boolean checkNetAvailable(Context context) {
        boolean netAvailable = false;
        // True when the active network reports either availability or a connection that is up or
        // being set up; no active network gives false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null) {
            if (networkInfo.isAvailable() || networkInfo.isConnectedOrConnecting()) {
                netAvailable = true;
            }
        }
        if (!netAvailable) {
            if (context instanceof Activity) {
            }
        }
        return netAvailable;
    }

	public static boolean isNetworkAvailable(Context context) {
		boolean isAvailable = false;
		// Same test as checkNetAvailable: availability, or connected-or-connecting, on the active
		// network.
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null) {
			if (networkInfo.isAvailable() || networkInfo.isConnectedOrConnecting()) {
				isAvailable = true;
			}
		}
		return isAvailable;
	}
	
	public static int getRespStatus(Context context, String url) {
		long timeBegin = System.currentTimeMillis();
		
		// -1 stays the result when the request throws, so it marks a failed request rather than an
		// HTTP status.
		int respCode = -1;
		HttpClient client = null;
		HttpGet httpRequest;
		try {
			// A fresh default client is used, so neither the proxy nor the timeouts chosen in
			// getHttpClient apply here.
			client = new DefaultHttpClient();
			httpRequest = new HttpGet(url);
			HttpResponse httpResp = client.execute(httpRequest);
			respCode = httpResp.getStatusLine().getStatusCode();
				
		} catch (Exception e) {
			// On any exception the client's connections are shut down before -1 is returned;
			// client is still null if its construction threw.
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
		
		long timeEnd = System.currentTimeMillis();
		return respCode;
	}
}
