/*
 * Sends unique-visitor statistics in the background. Each uvstat call starts its own thread, which
 * sends a GET request with client_id, uuid and platform through one shared static HttpClient. The
 * caller gets no result back.
 */
package com.sohu.cyan.android.sdk.util;

import android.util.Log;

import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.HttpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 简单的数据统计类
 * 
 *
 */
public class StatUtil {
	
	private static HttpClient client = new HttpClient();
	
	/**
	 * 进行 uv 统计
	 * @param app_id  appid
	 * @param uuid 唯一标识符
	 * @param platform 统计平台
	 */
	public static void uvstat(final String app_id, final String uuid, final String platform) {
		
		new Thread() {
			
			@Override
			public void run() {
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("client_id", app_id);
				params.put("uuid", uuid);
				params.put("platform", platform);
				try {
					client.get("http://changyan.sohu.com/stat/uvstat", params);
				} catch (CyanException e) {
					// A failure is only logged at debug level and is never retried or reported to
					// the caller.
					Log.d("cyan", "stat error");
				}
				
			}
			
		}.start();
		
	}
	
}
