/*
 * Builds one HTTP request and writes its body to a caller's stream. initialize parses the URL into
 * IMUrl and moves its query pairs into the shared IMHttpParams. For GET it appends them back as
 * mUrl's query string, and later putParam calls keep that string in step; for other methods the
 * pairs are only stored. transmit sends the body: PUT sends the single attached file raw, and POST
 * sends the form fields plus, when files were added, multipart parts closed by the BOUNDARY
 * delimiter. CMHttpMonitorData is reset on each successful initialize and carries connection and
 * timing fields for logging.
 */
package com.im.imhttp;

import android.text.TextUtils;

import com.im.imcore.IMCore;
import com.im.imlogic.LVIMSDK;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IMHttpRequest
{
  /**
   * Multipart separator, passed to the params, to each file's refresh and to the closing
   * delimiter, so every part of one body uses the same value.
   */
  public static final String BOUNDARY = "CM_HTTP_CLIENT_BOUNDARY";
  public static final int CMHTTP_CACHE_TIMEOUT = 0;
  public static final int CMHTTP_CONNECT_TIMEOUT = 10000;
  public static final int CMHTTP_RECV_TIMEOUT = 15000;
  public static final int CMHTTP_REQUEST_METHOD_DELETE = 4;
  public static final int CMHTTP_REQUEST_METHOD_GET = 1;
  public static final int CMHTTP_REQUEST_METHOD_HEAD = 5;
  public static final int CMHTTP_REQUEST_METHOD_MAX = 7;
  public static final int CMHTTP_REQUEST_METHOD_NONE = 0;
  public static final int CMHTTP_REQUEST_METHOD_OPTIONS = 6;
  public static final int CMHTTP_REQUEST_METHOD_POST = 2;
  public static final int CMHTTP_REQUEST_METHOD_PUT = 3;
  /**
   * Indexed by the CMHTTP_REQUEST_METHOD_* codes. Slot 0 (NONE) is null and MAX (7) is one past
   * the last entry, which is why initialize rejects method <= 0 and >= 7.
   */
  public static final String[] CMHTTP_REQUEST_METHODS = { null, "GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS" };
  /**
   * 0 means no caching; setCacheTimeout stores 0 for any value under 1000.
   */
  private int mCacheTimeout = CMHTTP_CACHE_TIMEOUT;
  private int mConnectTimeout = CMHTTP_CONNECT_TIMEOUT;
  /**
   * Public and final: refreshMonitorData clears and refills this same instance rather than
   * replacing it.
   */
  public final CMHttpMonitorData mMonitorData = new CMHttpMonitorData();
  /**
   * Starts as GET so that putParam accepts the URL's own query pairs during initialize, before the
   * requested method is stored.
   */
  private String mMethod = "GET";
  private IMHttpParams mParams = new IMHttpParams();
  private int mRecvTimeout = CMHTTP_RECV_TIMEOUT;

  public long mRequestTimestamp;
  /**
   * Null until initialize succeeds, which keeps isInvalid true. For GET it holds the full query
   * string.
   */
  private URL mUrl;
  /**
   * Files added by putFile; any entry makes a POST multipart, and a PUT needs exactly one.
   */
  private List<IMHttpUploadFile> mUploadFiles = new ArrayList<>();

  public IMHttpConfig mHttpConfig;

  /**
   * A null config falls back to IMHttpConfig.defaultConfig(), so mHttpConfig is set after
   * construction.
   */
  public IMHttpRequest(IMHttpConfig config) {
    if (config == null) {
      mHttpConfig = IMHttpConfig.defaultConfig();
    } else {
      mHttpConfig = config;
    }
  }

  /**
   * A fresh request is invalid because mUrl is null. It becomes valid once initialize has stored a
   * URL while a method and config are present.
   */
  public boolean isInvalid()
  {
    if ((this.mMethod == null) || (this.mMethod.isEmpty()))
      return true;
    if (this.mUrl == null)
      return true;
    return this.mHttpConfig == null;
  }

  /**
   * Reads the scheme through URI. A URL that cannot be converted is printed and reported as not
   * HTTPS.
   */
  public boolean isHttps() {
    if (this.mUrl == null) {
      return false;
    }
    try {
      URI uri = this.mUrl.toURI();
      if ((uri != null) && ("https".equalsIgnoreCase(uri.getScheme())))
        return true;
    }
    catch (URISyntaxException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * contentEquals makes the match case-sensitive, so a method stored as "get" is not treated as
   * GET.
   */
  public boolean isGetMode() {
    if ((this.mMethod == null) || (this.mMethod.isEmpty()))
      return false;

    return CMHTTP_REQUEST_METHODS[CMHTTP_REQUEST_METHOD_GET].contentEquals(this.mMethod);
  }

  public boolean isPostMode() {
    if ((this.mMethod == null) || (this.mMethod.isEmpty()))
      return false;

    return CMHTTP_REQUEST_METHODS[CMHTTP_REQUEST_METHOD_POST].contentEquals(this.mMethod);
  }

  public boolean isPutMode() {
    if ((this.mMethod == null) || (this.mMethod.isEmpty()))
      return false;

    return CMHTTP_REQUEST_METHODS[CMHTTP_REQUEST_METHOD_PUT].contentEquals(this.mMethod);
  }

  public int initialize(int method, String url) {
    if (method <= CMHTTP_REQUEST_METHOD_NONE)
      return -1;
    if (method >= CMHTTP_REQUEST_METHOD_MAX)
      return -2;
    if ((url == null) || (url.isEmpty()))
      return -3;
    // A request can be initialized only once: after mUrl is set, isInvalid is false and a second
    // call returns -4.
    if (!isInvalid())
      return -4;
    IMUrl target = new IMUrl(url);
    if (target.isInvalid())
      return -10;
    // Runs while mMethod is still the default and mUrl is null, so putParam only stores each pair
    // and does not rebuild a URL.
    if (!putParams(target.mParams))
      return -11;

    String queryParams = this.mParams.buildFormContent();
    try
    {
      String queryUrl = target.getUrl(true, false);
      // Only GET keeps the pairs in the URL. For other methods they stay in mParams, which
      // transmitPost writes as the body.
      if ((CMHTTP_REQUEST_METHOD_GET == method) && (queryParams != null) && (!queryParams.isEmpty())) {
        queryUrl = queryUrl + "?";
        queryUrl = queryUrl + queryParams;
      }
      this.mUrl = new URL(queryUrl);
    }
    catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    } catch (Throwable e) {
      e.printStackTrace();
    }
    // Any exception above leaves mUrl null, which is reported as -10.
    if (this.mUrl == null)
      return -10;
    // The method is stored after putParams ran under the default, and refreshMonitorData then
    // records this new method.
    this.mMethod = CMHTTP_REQUEST_METHODS[method];
    refreshMonitorData();
    return 0;
  }

  /**
   * Resets the monitor record and fills it from mUrl. URL.getPort() gives -1 when the URL has no
   * explicit port.
   */
  private void refreshMonitorData() {
    if (this.mUrl == null)
      return;
    this.mMonitorData.clear();
    // clear() does not reset step, so it is set here.
    this.mMonitorData.step = CMHttpMonitorData.CMHTTP_MONITOR_DATA_STEP_INIT;
    this.mMonitorData.initTime = System.currentTimeMillis();
    this.mMonitorData.method = this.mMethod;
    this.mMonitorData.proto = (isHttps() ? "HTTPS" : "HTTP");
    this.mMonitorData.host = this.mUrl.getHost();
    this.mMonitorData.port = this.mUrl.getPort();
    this.mMonitorData.path = this.mUrl.getPath();
    if ((this.mParams == null) || (this.mParams.isEmpty()))
      this.mMonitorData.params = null;
    else
      this.mMonitorData.params = this.mParams.buildFormContent();
  }

  /**
   * Re-syncs only the params field, for callers that add parameters after initialize.
   */
  public void refreshMonitorParams()
  {
    if ((this.mParams == null) || (this.mParams.isEmpty()))
      this.mMonitorData.params = null;
    else
      this.mMonitorData.params = this.mParams.buildFormContent();
  }

  public URL getUrl()
  {
    return this.mUrl;
  }

  public String getMethod() {
    return this.mMethod;
  }

  /**
   * Returns null rather than an empty set, so callers test for null to see whether any parameters
   * exist.
   */
  public IMHttpParams getParams() {
    if ((this.mParams != null) && (this.mParams.isEmpty()))
      return null;
    return this.mParams;
  }

  /**
   * Clamped to 5000..60000 ms: 2000 becomes 5000, 90000 becomes 60000, and 30000 stays.
   */
  public void setConnectTimeout(int timeout) {
    if (timeout < 5000)
      this.mConnectTimeout = 5000;
    else if (timeout > 60000)
      this.mConnectTimeout = 60000;
    else
      this.mConnectTimeout = timeout;
  }

  public int getConnectTimeout()
  {
    return this.mConnectTimeout;
  }

  /**
   * Clamped to 5000..300000 ms; for example 400000 becomes 300000 and 1000 becomes 5000.
   */
  public void setRecvTimeout(int timeout) {
    if (timeout < 5000)
      this.mRecvTimeout = 5000;
    else if (timeout > 300000)
      this.mRecvTimeout = 300000;
    else
      this.mRecvTimeout = timeout;
  }

  public int getRecvTimeout()
  {
    return this.mRecvTimeout;
  }

  /**
   * Values below 1000 ms turn caching off (0); there is no upper bound.
   */
  public void setCacheTimeout(int timeout) {
    if (timeout < 1000)
      this.mCacheTimeout = 0;
    else
      this.mCacheTimeout = timeout;
  }

  public int getCacheTimeout()
  {
    return this.mCacheTimeout;
  }

  /**
   * Returns false if mParams rejects the pair or a GET URL cannot be rebuilt. Before initialize,
   * and for methods other than GET, the pair is only stored.
   */
  public boolean putParam(String key, String value) {
    if ((this.mMethod == null) || (this.mMethod.isEmpty()))
      return false;
    if (!this.mParams.put(key, value))
      return false;
    if (this.mUrl == null)
      return true;
    if (!CMHTTP_REQUEST_METHODS[CMHTTP_REQUEST_METHOD_GET].contentEquals(this.mMethod))
      return true;

    // GET requests carry the parameters in the query string, so rebuild the URL
    IMUrl target = new IMUrl(this.mUrl.toString());
    if (target.isInvalid())
      return false;
    try
    {
      // Appends the whole current parameter set, including pairs added earlier, after the base
      // returned by getUrl(true, false).
      String queryUrl = target.getUrl(true, false);
      queryUrl = queryUrl + "?";
      queryUrl = queryUrl + this.mParams.buildFormContent();
      this.mUrl = new URL(queryUrl);
    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    } catch (Throwable e) {
      e.printStackTrace();
    }

    return this.mUrl != null;
  }

  /**
   * Stops at the first pair putParam rejects, leaving earlier pairs stored. A null or empty map
   * counts as success.
   */
  public boolean putParams(Map<String, String> params) {
    if ((params == null) || (params.isEmpty()))
      return true;
    for (Map.Entry<String, String> entry : params.entrySet()) {
      if (!putParam(entry.getKey(), entry.getValue()))
        return false;
    }
    return true;
  }

  /**
   * Each overload adds the file only when IMHttpUploadFile.initialize returns 0. transmitPost
   * writes files in the order they were added.
   */
  public boolean putFile(String local, String remote) {
    IMHttpUploadFile uploadFile = new IMHttpUploadFile();
    if (uploadFile.initialize(local, remote) != 0)
      return false;
    this.mUploadFiles.add(uploadFile);
    return true;
  }

  public boolean putFile(String var, String local, String remote) {
    IMHttpUploadFile uploadFile = new IMHttpUploadFile();
    if (uploadFile.initialize(var, local, remote) != 0)
      return false;
    this.mUploadFiles.add(uploadFile);
    return true;
  }

  public boolean putFile(String type, String var, String local, String remote) {
    IMHttpUploadFile uploadFile = new IMHttpUploadFile();
    if (uploadFile.initialize(type, var, local, remote) != 0)
      return false;
    this.mUploadFiles.add(uploadFile);
    return true;
  }

  /**
   * Writes the request body to os. GET and the other methods have no body here and get -1000.
   */
  public int transmit(OutputStream os, IMHttpUploadFile.CMHttpUploadFileListener listener)
  {
    if (isPostMode())
      return transmitPost(os, listener);
    if (isPutMode()) {
      return transmitPut(os, listener);
    }
    return -1000;
  }

  /**
   * Sends the single attached file as the raw body, without boundary framing. Returns -4 unless
   * exactly one file was added, -6 if it cannot be opened, and -100 if fewer bytes than its size
   * were written.
   */
  private int transmitPut(OutputStream os, IMHttpUploadFile.CMHttpUploadFileListener listener)
  {
    if (os == null)
      return -1;
    if (isInvalid())
      return -2;
    if (!isPutMode())
      return -3;
    if (1 != this.mUploadFiles.size())
      return -4;
    IMHttpUploadFile uploadFile = this.mUploadFiles.get(0);
    if (uploadFile == null)
      return -5;
    // refresh() records the file's size, which the loop below sends in full
    if (!uploadFile.refresh(BOUNDARY))
      return -7;
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(uploadFile.getLocalFileName());
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    } catch (Throwable e) {
      e.printStackTrace();
    }
    if (fis == null)
      return -6;

    // Example: a 150000-byte file is written as 65536, 65536 and 18928 bytes, after which
    // completed equals the size and the loop ends.
    byte[] buffer = new byte[65536];
    int completed = 0;
    do {
      int bytes;
      try {
        bytes = fis.read(buffer);
      } catch (IOException e) {
        e.printStackTrace();
        break;
      } catch (Exception e) {
        e.printStackTrace();
        break;
      } catch (Throwable e) {
        e.printStackTrace();
        break;
      }
      // End of file before the recorded size leaves completed short, which becomes -100 below. An
      // empty file reads -1 at once and returns 0.
      if (bytes < 0)
        break;
      if (bytes != 0) try
        {
          os.write(buffer, 0, bytes);
          completed += bytes;
        } catch (IOException e) {
          e.printStackTrace();
          break;
        } catch (Exception e) {
          e.printStackTrace();
          break;
        } catch (Throwable e) {
          e.printStackTrace();
          break;
        }
    } while (completed < uploadFile.getFileSize());
    try
    {
      fis.close();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    } catch (Throwable e) {
      e.printStackTrace();
    }
    if (completed < uploadFile.getFileSize()) {
      return -100;
    }
    return 0;
  }

  // A request with files is sent as a multipart body.
  public boolean isBoundaryMode() {
    return (this.mUploadFiles != null) && (!this.mUploadFiles.isEmpty());
  }

  /**
   * Writes the form fields first, with BOUNDARY when files are attached so they become multipart
   * parts, then each file, then the closing delimiter.
   */
  private int transmitPost(OutputStream os, IMHttpUploadFile.CMHttpUploadFileListener listener)
  {
    if (os == null)
      return -1;
    if (isInvalid())
      return -2;
    if (!isPostMode()) {
      return 0;
    }
    boolean isBoundaryMode = isBoundaryMode();
    int result;
    if (!isBoundaryMode)
      result = this.mParams.transmit(os, null);
    else
      result = this.mParams.transmit(os, BOUNDARY);
    if (result != 0)
      return -101;
    if (isBoundaryMode) {
      for (int i = 0; i < this.mUploadFiles.size(); i++) {
        IMHttpUploadFile uploadFile = this.mUploadFiles.get(i);
        // Each file is refreshed with the same BOUNDARY, then transmitted in repeated calls until
        // it reports its end. endTransmit runs on both the failure path and the normal path.
        if ((uploadFile == null) || (uploadFile.isInvalid()))
          return -110;
        if (!uploadFile.refresh(BOUNDARY))
          return -111;
        if (!uploadFile.beginTransmit(listener))
          return -112;
        do {
          if (uploadFile.transmit(os) != 0) {
            uploadFile.endTransmit();
            return -113;
          }
        } while (!uploadFile.isTransmitEnded());
        uploadFile.endTransmit();
      }
      try
      {
        // The closing delimiter is written once, after all files; without it the multipart body
        // has no end marker.
        byte[] buffer = ("--" + BOUNDARY + "--\r\n").getBytes("UTF-8");
        os.write(buffer);
      } catch (IOException e) {
        e.printStackTrace();
        return -200;
      } catch (Exception e) {
        e.printStackTrace();
        return -201;
      } catch (Throwable e) {
        e.printStackTrace();
        return -202;
      }
    }
    return 0;
  }

  /**
   * Per-request diagnostic record. step takes the CMHTTP_MONITOR_DATA_STEP_* values, and
   * refreshMonitorData sets it to INIT.
   */
  public static class CMHttpMonitorData
  {
    public static final int CMHTTP_MONITOR_DATA_STEP_CONNECTING = 4;
    public static final int CMHTTP_MONITOR_DATA_STEP_FINISHED = 100;
    public static final int CMHTTP_MONITOR_DATA_STEP_INIT = 1;
    public static final int CMHTTP_MONITOR_DATA_STEP_NONE = 0;
    public static final int CMHTTP_MONITOR_DATA_STEP_PARSING = 3;
    public static final int CMHTTP_MONITOR_DATA_STEP_RECEIVING = 7;
    public static final int CMHTTP_MONITOR_DATA_STEP_REQUESTING = 5;
    public static final int CMHTTP_MONITOR_DATA_STEP_RESPONSING = 6;
    public static final int CMHTTP_MONITOR_DATA_STEP_WAITING = 2;
    public long allDur;
    public long connectDur;
    public long connectTime;
    public long contentLength;
    public long dataCRC32;
    public long dataDur;
    public long dataTime;
    public long doneTime;
    public long ecode;
    public String emsg;
    public Throwable exception;
    public String host;

    public long initTime;
    public String ip;
    public String key;
    public String method;
    public IMHttpConnection.CMProxySettings mProxySetting = new IMHttpConnection.CMProxySettings();
    public String params;

    public long parseDur;

    public long parseTime;
    public String path;
    public int port;
    public String proto;

    public long rcode;
    public long receiveLength;
    public long requestDur;
    public long requestTime;
    public String rmsg;
    public long responseDur;

    public long responseTime;
    public int step;

    /**
     * Resets every field except step, port and exception. mProxySetting gets a fresh object rather
     * than being emptied.
     */
    public void clear()
    {
      this.key = null;
      this.proto = null;
      this.method = null;
      this.ip = null;
      this.host = null;
      this.path = null;
      this.params = null;
      this.ecode = 0L;
      this.emsg = null;
      this.rcode = 0L;
      this.rmsg = null;
      this.contentLength = 0L;
      this.receiveLength = 0L;
      this.dataCRC32 = 0L;
      this.initTime = 0L;
      this.parseTime = 0L;
      this.parseDur = 0L;
      this.connectTime = 0L;
      this.connectDur = 0L;
      this.requestTime = 0L;
      this.requestDur = 0L;
      this.responseTime = 0L;
      this.responseDur = 0L;
      this.dataTime = 0L;
      this.dataDur = 0L;
      this.doneTime = 0L;
      this.allDur = 0L;
      this.mProxySetting = new IMHttpConnection.CMProxySettings();
    }

    public String getFullUrlNoParams() {
      String value = this.proto;
      value = value + "://";
      value = value + this.host;
      if ((this.port > 0) && (80 != this.port)) {
        value = value + ":";
        value = value + this.port;
      }
      if (!TextUtils.isEmpty(this.path)) {
        value = value + this.path;
      }
      return value;
    }

    public void show() {
      // Turns SDK log output on before writing the one-line summary.
      LVIMSDK.sharedInstance().setLogVisibleState(true);
      IMCore.writeLogContent(false, "CMHTTP_MONITOR_DATA VPN_STATE(" + this.mProxySetting.mVPNState + ") HTTP_PROXY(" + this.mProxySetting.mHttpHost + ":" + this.mProxySetting.mHttpPort + ") HTTPS_PROXY(" + this.mProxySetting.mHttpsHost + ":" + this.mProxySetting.mHttpsPort + ") PROTO(" + this.proto + ") METHOD(" + this.method + ") ECODE(" + this.ecode + ") RCODE(" + this.rcode + ") RMSG(" + this.rmsg + ") ALLDUR(" + this.allDur + ") PARSEDUR(" + this.parseDur + ") CONNDUR(" + this.connectDur + ") REQUESTDUR(" + this.requestDur + ") RESPONSEDUR(" + this.responseDur + ") DATADUR(" + this.dataDur + ") HOST(" + this.host + ") IP(" + this.ip + ") PORT(" + this.port + ") PATH(" + this.path + ") PARAMS(" + this.params + ")");
    }

    @Override
    public String toString()
    {
      return "CMHttpMonitorData{key='" + this.key + '\'' + ", step=" + this.step + ", proto='" + this.proto + '\'' + ", method='" + this.method + '\'' + ", ip='" + this.ip + '\'' + ", host='" + this.host + '\'' + ", port=" + this.port + ", path='" + this.path + '\'' + ", params='" + this.params + '\'' + ", ecode=" + this.ecode + ", emsg='" + this.emsg + '\'' + ", rcode=" + this.rcode + ", rmsg='" + this.rmsg + '\'' + ", contentLength=" + this.contentLength + ", receiveLength=" + this.receiveLength + ", dataCRC32=" + this.dataCRC32 + ", initTime=" + this.initTime + ", parseTime=" + this.parseTime + ", parseDur=" + this.parseDur + ", connectTime=" + this.connectTime + ", connectDur=" + this.connectDur + ", requestTime=" + this.requestTime + ", requestDur=" + this.requestDur + ", responseTime=" + this.responseTime + ", responseDur=" + this.responseDur + ", dataTime=" + this.dataTime + ", dataDur=" + this.dataDur + ", doneTime=" + this.doneTime + ", allDur=" + this.allDur + ", mProxySetting=" + this.mProxySetting + '}';
    }
  }
}
