package com.im.configManager;

// 解密后的本地配置
public class LVConfigInfo {
	public IMInfo im;

	public static class IMInfo {
		public String app_id;
		public String app_key;
		public String url;
	}
}
