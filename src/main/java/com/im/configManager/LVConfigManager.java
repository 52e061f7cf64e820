/*
 * Decrypts the local configuration via LVConfigUtil.readAesFile, maps the JSON onto LVConfigInfo
 * with Gson and caches it in static project_info; failures return null, leaving project_info
 * unchanged.
 */
package com.im.configManager;

import com.google.gson.Gson;

import org.json.JSONObject;

public class LVConfigManager {
	public static LVConfigInfo project_info = null;

	// 读取本地配置文件
	public static LVConfigInfo loadLocalConfig(String app_id, String app_secret) {
		Gson gson = new Gson();
		try {
			JSONObject mConfigJson = LVConfigUtil.readAesFile(app_id, app_secret);
			if (mConfigJson != null) {
				project_info = gson.fromJson(mConfigJson.toString(), LVConfigInfo.class);
				return project_info;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
