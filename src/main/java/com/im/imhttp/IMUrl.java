/*
 * Holds one http or https URL split into scheme, host, port, raw path and a map of decoded query
 * parameters, and rebuilds a URL string from them. reset parses with java.net.URL and URI after
 * clearing every field, so a string that fails to parse leaves the object invalid with no host.
 * getUrl puts the parts back together, optionally without path or query, encoding parameter names
 * and values through IMHttpParams.
 */
package com.im.imhttp;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 单个url定义，用于支持http url
 */
public class IMUrl {
    public IMUrl(String url) {
        reset(url);
    }
    public boolean isInvalid() {
        return null == mHost || mHost.isEmpty();
    }
    public boolean isHttps() {
        return "https".equalsIgnoreCase(mScheme);
    }

    /*
    isHavePath  : 是否返回路径
    isHaveQuery : 是否返回查询条件参数
    */
    public String getUrl(boolean isHavePath, boolean isHaveQuery) {
        // 必须设置域名
        if (isInvalid()) {
            return null;
        }
        // 首先设置http或https
        StringBuilder builder = new StringBuilder();
        if (isHttps()) {
            builder.append("https://");
        }
        else {
            builder.append("http://");
        }
        builder.append(mHost);
        // 添加端口号（https保留任何显式端口）
        if (mPort > 0 && (isHttps() || 80 != mPort)) {
            builder.append(':');
            builder.append("" + mPort);
        }
        // 忽略url + 路径 + 查询参数的情况
        if (!isHavePath) {
            return builder.toString();
        }
        // 添加请求路径
        if (mPath != null) {
            builder.append(mPath);
        }
        // 忽略 url + 查询参数的情况
        if (!isHaveQuery) {
            return builder.toString();
        }
        // 添加查询参数
        if (mParams == null || mParams.isEmpty()) {
            return builder.toString();
        }
        // 首先创建一个 参数 builder
        StringBuilder paramBuilder = new StringBuilder();
        Set<Entry<String, String>> entrySet = mParams.entrySet();
        // Parameters come out in HashMap order, not the order of the parsed string; an empty or
        // null value yields name= with nothing after it.
        for (Entry<String, String> entry : entrySet) {
            String name = entry.getKey();
            String value = entry.getValue();
            // 检测名称和数值
            if (null == name || name.isEmpty()) {
                continue;
            };
            // 添加查询条件
            if (paramBuilder.length() <= 0) {
                paramBuilder.append('?');
                paramBuilder.append(IMHttpParams.encode(name));
            } else {
                paramBuilder.append('&');
                paramBuilder.append(IMHttpParams.encode(name));
            }
            paramBuilder.append('=');
            if (null != value && value.length() > 0) {
                paramBuilder.append(IMHttpParams.encode(value));
            }
        }
        if (paramBuilder.length() > 0) {
            builder.append(paramBuilder);
        }
        return builder.toString();
    }

    // 设置url
    public void reset(String url) {
        // 初始化数值
        mScheme = null;
        mHost = null;
        mPort = 0;
        mPath = null;
        mParams = null;
        // 开始设置域名
        if (null == url || url.isEmpty()) {
            return;
        }
        // 根据url构造一个URI来解析URL
        URI uri = null;
        try {
             URL u = new URL(url);
             uri = u.toURI();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // 构建数据失败
        if (null == uri) {
            return;
        }
        mScheme = uri.getScheme();
        mHost = uri.getHost();
        mPort = uri.getPort();
        // The path stays percent-encoded, as getUrl emits it unchanged.
        mPath = uri.getRawPath();
        // 设置查询条件
        String[] temp = url.split("\\?");
        if (null == temp || 2 != temp.length) {
           return;
        };
        // 获取查询参数
        String param = temp[1].split("#")[0];
        if (null == param || param.length() <= 0) {
            return;
        };
        // 分解查询参数为多个选项
        mParams = new HashMap<>();
        temp = param.split("&");
        if (null == temp || temp.length <= 0) {
            return;
        }
        for (int i = 0; i < temp.length; ++i) {
            String input = temp[i];
            // split drops trailing empty pieces, so "a=" gives just "a" and is stored with a null
            // value; "a=b=c" gives three pieces and is skipped, as is a pair with an empty name
            // such as "=x". A repeated name keeps its last value.
            String[] nameValue = input.split("=");
            if (null == nameValue || nameValue.length < 1 || nameValue.length > 2) {
                continue;
            }
            String name = nameValue[0];
            if (null == name || name.length() <= 0) {
                continue;
            }
            if (2 == nameValue.length) {
                mParams.put(IMHttpParams.decode(name), IMHttpParams.decode(nameValue[1]));
            } else {
                mParams.put(IMHttpParams.decode(name), null);
            }
        }
    }
    // 信息定义
    public String mScheme;
    public String mHost;
    public int mPort;
    public String mPath;
    public Map<String, String> mParams;
}
