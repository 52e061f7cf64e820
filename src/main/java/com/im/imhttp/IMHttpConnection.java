/*
 * Runs one HTTP or HTTPS request over a java.net URL connection and reports every step into the
 * request's monitor data. One of the initialize overloads builds the connection first; with a
 * request it can swap the host for an IP from IMDnsManager while keeping the original name for the
 * Host header and the certificate check, then applies TLS settings, timeouts and default headers.
 * performGET, performPOST or performDownload then connect, send any body, read the status line and
 * stream the body into the response, and disconnect. conn is the shared handle, and conn_http or
 * conn_https, picked by the URL scheme, points at the same object. Failures come back as negative
 * int codes instead of exceptions. CMProxySettings separately reads proxy system properties and
 * looks for a VPN interface by name.
 */
package com.im.imhttp;

import android.text.TextUtils;

import com.im.imtools.IMDnsManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class IMHttpConnection {
    /**
     * Sent as the user-agent header on every connection that setGlobalOptions configures.
     */
    public final static String CMHTTP_USER_AGENT		= "CMHTTP_CLIENT";			// 设置UA信息

    /**
     * conn is set by buildConnection and cleared by release; conn_http and conn_https are typed
     * views of that same object, chosen from the URL scheme, and most methods branch on which of
     * them is non-null.
     */
    protected URLConnection conn        = null;
    protected HttpURLConnection conn_http   = null;
    protected HttpsURLConnection conn_https  = null;

    /**
     * Only conn is checked, so this is true before any successful buildConnection and again after
     * release.
     */
    public boolean isInvalid() {
        if ( this.conn != null ) {
            return false;
        }

        return true;
    }

    /**
     * True only when buildConnection saw an https scheme on a URL built since the last release.
     */
    public boolean isHttps() {
        if ( this.conn_https != null ) {
            return true;
        }

        return false;
    }

    public URLConnection getConnection() {
        return this.conn;
    }

    /**
     * These are process-wide system properties, so they affect every connection in the JVM, not
     * just this one; they let the JDK HTTP client send restricted headers such as the Host header
     * set in initialize. Returns -1 only when no connection has been built.
     */
    public int enableChangeRequestProperties() {
        if ( this.isInvalid() ) {
            return -1;
        }

        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
        System.setProperty("sun.net.https.allowRestrictedHeaders", "true");
        return 0;
    }

    /**
     * Returns -1 for plain HTTP; any exception while installing the verifier is printed and 0 is
     * still returned.
     */
    public int enableHostnameVerify() {
        if ( this.conn_https == null ) {
            return -1;
        }

        try {
            this.conn_https.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return 0;
    }

    // 使用系统默认的域名验证
    public int disableHostnameVerify() {
        // Plain HTTP has no verifier to replace, so the caller gets -1; for HTTPS the platform
        // default verifier is installed and 0 returned even if that throws.
        if ( this.conn_https == null ) {
            return -1;
        }

        try {
            this.conn_https.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Installs the platform default SSLSocketFactory on the HTTPS connection; the request argument
     * is not read. Returns -1 for plain HTTP.
     */
    public int enableSSLVerify(IMHttpRequest request) {
        if ( this.conn_https == null ) {
            return -1;
        }

        javax.net.ssl.SSLSocketFactory ssf = (javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault();
        this.conn_https.setSSLSocketFactory( ssf );
        return 0;
    }

    /**
     * Installs the platform default SSLSocketFactory on the HTTPS connection and returns 0, or -1
     * for plain HTTP.
     */
    public int disableSSLVerify() {
        if ( this.conn_https == null )
            return -1;

        javax.net.ssl.SSLSocketFactory ssf = (javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault();
        this.conn_https.setSSLSocketFactory( ssf );
        return 0;
    }

    /**
     * Checks the peer certificate against hostName and ignores the host the connection was opened
     * with, which is an IP when the DNS cache rewrote the URL. The verifier already installed on
     * the connection (strict or default) does the check. Does nothing for plain HTTP or an empty
     * name.
     */
    private void verifyHostnameAs(final String hostName) {
        if ( this.conn_https == null || hostName == null || hostName.isEmpty() )
            return;

        // The installed verifier is captured once here, so later changes to the process-wide
        // default do not affect this connection.
        final HostnameVerifier installedVerifier = this.conn_https.getHostnameVerifier();
        this.conn_https.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String host, SSLSession session) {
                // The name the connection supplies is ignored: for a URL rewritten to an IP, the
                // certificate is still matched against the captured original name.
                return installedVerifier.verify(hostName, session);
            }
        });
    }

    /**
     * Order matters: the possibly rewritten URL is built first, then the hostname and SSL
     * settings, then the Host header and verifier wrap, then timeouts and headers, then the
     * request method. Codes: -1 null request, -2 invalid request, -3 no URL, -4 build failed, -5
     * to -7 setup failures, -10 to -13 method setup failures.
     */
    public int initialize(IMHttpRequest request) {
        if ( request == null )
            return -1;

        if ( request.isInvalid() )
            return -2;

        URL url = request.getUrl();
        if ( url == null )
            return -3;

        // Taken before the URL may be replaced by an IP, because both the Host header and the
        // certificate check below need the name the caller asked for.
        String originHostName = url.getHost();
        // parseTime and parseDur record how long the cache lookup took, and ip keeps its result
        // even when it is empty.
        if ( request.mHttpConfig.mIsEnableDnsCache) {
            request.mMonitorData.parseTime  = System.currentTimeMillis();
            String cacheIp = IMDnsManager.parse(url.getHost());
            request.mMonitorData.parseDur   = ( System.currentTimeMillis() - request.mMonitorData.parseTime );
            request.mMonitorData.ip         = cacheIp;

            // With no cached IP the URL keeps its original host, and the later Host header and
            // verifier wrap then use that same name.
            if ( cacheIp != null && !cacheIp.isEmpty() ) {
                try {
                    URI newURI = new URI(url.getProtocol(), url.getUserInfo(), cacheIp, url.getPort(), url.getPath(), url.getQuery(), null);
                    url = newURI.toURL();

                } catch (URISyntaxException e) {
                    // On any failure the exception is recorded and url still holds the original
                    // host, so the request goes ahead without the IP.
                    request.mMonitorData.exception = e;
                    e.printStackTrace();

                } catch (MalformedURLException e) {
                    request.mMonitorData.exception = e;
                    e.printStackTrace();

                } catch (Exception e) {
                    request.mMonitorData.exception = e;
                    e.printStackTrace();

                } catch (Throwable e) {
                    request.mMonitorData.exception = e;
                    e.printStackTrace();
                }

            }
        }

        // buildConnection parses the URL again and opens the connection, but nothing is sent to
        // the network yet.
        if ( !this.buildConnection( url, request ) )
            return -4;

        // The verifier chosen here is wrapped by the DNS cache block below, so this step must
        // run first.
        if ( request.mHttpConfig.mIsEnableHostnameVerify && this.conn_https != null ) {
            // enableHostnameVerify fails only when conn_https is null, which the condition above
            // already excludes.
            if ( enableHostnameVerify() != 0)
                return -5;

        } else {
            // This also runs for plain HTTP, where disableHostnameVerify returns -1 and that
            // result is ignored.
            disableHostnameVerify();
        }

        if ( request.mHttpConfig.mIsEnableSSLVerify && this.conn_https != null ) {
            if ( enableSSLVerify(request) != 0)
                return -6;

        } else {
            // For plain HTTP neither SSL method is called, so nothing is changed.
            if ( this.conn_https != null )
                disableSSLVerify();
        }

        if ( request.mHttpConfig.mIsEnableDnsCache ) {
            if ( enableChangeRequestProperties() != 0 )
                return -7;

            // The URL now holds the IP, so the original name goes in the Host header for servers
            // that pick the site from it.
            conn.setRequestProperty("Host", originHostName);

            // verifyHostnameAs wraps the verifier installed earlier (strict or default), so the
            // certificate is checked against the original name instead of the IP.
            verifyHostnameAs(originHostName);
        }

        // Called after the connection exists and before setGlobalOptions reads the request's
        // timeouts.
        request.refreshMonitorParams();
        this.setGlobalOptions( request );

        // Only POST and PUT change the method and enable output; for any other method the
        // connection keeps HttpURLConnection's default of GET.
        if ( request.isPostMode() || request.isPutMode() ) {
            try {
                if (this.conn_http != null) {
                    this.conn_http.setRequestMethod(request.getMethod());
                    this.conn_http.setDoOutput(true);

                } else if (this.conn_https != null) {
                    this.conn_https.setRequestMethod(request.getMethod());
                    this.conn_https.setDoOutput(true);

                } else {
                    return -10;
                }

            } catch (ProtocolException e) {
                // setRequestMethod throws ProtocolException when the connection does not accept
                // the method name; the text and exception are kept in the monitor data.
                e.printStackTrace();
                request.mMonitorData.rmsg = e.toString();
                request.mMonitorData.exception = e;
                return -11;

            } catch (Exception e) {
                e.printStackTrace();
                request.mMonitorData.rmsg = e.toString();
                request.mMonitorData.exception = e;
                return -12;

            } catch (Throwable e) {
                e.printStackTrace();
                request.mMonitorData.rmsg = e.toString();
                request.mMonitorData.exception = e;
                return -13;
            }
        }

        return 0;
    }

    /**
     * Light variant with no request object: no DNS cache, no TLS settings and no monitor data.
     * Unlike the other overload it returns -3 when a connection already exists, so release must be
     * called before reuse. When output is false the method name is only checked for emptiness and
     * the connection stays GET.
     */
    public int initialize(String method, String full_url, int conn_timeout, int recv_timeout, boolean output) {
        if ( method == null || method.isEmpty() )
            return -1;

        if ( full_url == null || full_url.isEmpty() )
            return -2;

        if ( this.isInvalid() == false )
            return -3;

        if ( !this.buildConnection(full_url, null) )
            return -4;

        // Timeouts are taken as given here instead of from a request.
        setGlobalOptions( conn_timeout, recv_timeout );

        if ( output ) {
            try {
                if (this.conn_http != null) {
                    this.conn_http.setRequestMethod(method);
                    this.conn_http.setDoOutput(true);

                } else if (this.conn_https != null) {
                    this.conn_https.setRequestMethod(method);
                    this.conn_https.setDoOutput(true);

                } else {
                    return -10;
                }

            } catch (ProtocolException e) {
                e.printStackTrace();
                return -11;

            } catch (Exception e) {
                e.printStackTrace();
                return -12;

            } catch (Throwable e) {
                e.printStackTrace();
                return -13;
            }
        }

        return 0;
    }

    /**
     * Disconnects whichever typed view is set, then clears all three fields so isInvalid becomes
     * true and initialize may be called again.
     */
    public void release() {

        try {
            if ( this.conn_http != null ) {
                this.conn_http.disconnect();

            } else if ( this.conn_https != null ) {
                this.conn_https.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();

        } catch (Throwable e) {
            e.printStackTrace();
        }

        this.conn = null;
        this.conn_http = null;
        this.conn_https = null;
    }

    /**
     * Converts to a string so both overloads share the URI syntax check below.
     */
    private boolean buildConnection(URL url, IMHttpRequest request) {
        return this.buildConnection(url.toString(), request);
    }

    private boolean buildConnection(String full_url, IMHttpRequest request) {
        if ( full_url == null || full_url.isEmpty() )
            return false;

        URI uri = null;
        String errmsg = null;

        // 使用URI检测url是否正确，如果不正确，提前返回
        try {
            uri = new URI(full_url);

        } catch (URISyntaxException e) {
            e.printStackTrace();
            errmsg = e.toString();

        } catch (Exception e) {
            e.printStackTrace();
            errmsg = e.toString();

        } catch (Throwable e) {
            e.printStackTrace();
            errmsg = e.toString();
        }

        if ( uri == null ) {
            // 异常检测到url解析失败，可能是URL格式错误
            if ( request != null )
                request.mMonitorData.rmsg = errmsg;

            return false;
        }

        try {
            // openConnection only creates the connection object; no network I/O happens until
            // connect.
            URL url     = new URL(full_url);
            if ( request != null ) {
                // Proxy.NO_PROXY bypasses any configured proxy; the single-argument openConnection
                // uses the default proxy selection, which is also used when no request is given.
                if ( request.mHttpConfig.mIsEnableSystemProxy ) {
                    this.conn = url.openConnection();

                } else {
                    this.conn = url.openConnection(Proxy.NO_PROXY);
                }

            } else
                this.conn = url.openConnection();

        } catch (MalformedURLException e) {
            e.printStackTrace();
            errmsg = e.toString();

        } catch (IOException e) {
            e.printStackTrace();
            errmsg = e.toString();

        } catch (Exception e) {
            e.printStackTrace();
            errmsg = e.toString();

        } catch (Throwable e) {
            e.printStackTrace();
            errmsg = e.toString();
        }

        // conn stays null only if one of the catches above fired.
        if ( this.conn == null ) {
            // 构建conn失败
            if ( request != null )
                request.mMonitorData.rmsg = errmsg;
            return false;
        }

        // The scheme comes from the URI parsed above; for http and https the URL handler returns
        // HttpURLConnection and HttpsURLConnection, which is what these casts rely on.
        if ("http".equalsIgnoreCase(uri.getScheme()))
        {
            this.conn_http = (HttpURLConnection)this.conn;

        } else if ("https".equalsIgnoreCase(uri.getScheme()))
        {
            this.conn_https = (HttpsURLConnection)this.conn;

        } else {
            if ( request != null )
                request.mMonitorData.rmsg = "UNKNOW PROTOCOL NAME!";

            // conn is cleared for any other scheme, such as ftp, so isInvalid stays true and later
            // calls refuse to run.
            this.conn = null;
            return false;
        }

        return true;
    }

    private int setGlobalOptions(IMHttpRequest request) {
        return setGlobalOptions( request.getConnectTimeout(), request.getRecvTimeout() );
    }

    /**
     * Timeouts are in milliseconds, and 0 means wait without limit. Must run before connect,
     * because request properties cannot be changed once connected.
     */
    private int setGlobalOptions(int conn_timeout, int recv_timeout) {
        this.conn.setUseCaches(false);                 							// 不使用缓存

        this.conn.setConnectTimeout(conn_timeout);         						// 设置链接超时时间
        this.conn.setReadTimeout(recv_timeout);                  				// 设置读取超时时间

        // Connection: close asks the server not to keep the socket alive after this single
        // request.
        this.conn.setRequestProperty("Connection", "close");
        this.conn.setRequestProperty("Charset", "UTF-8");
        this.conn.setRequestProperty("accept", "*/*");
        this.conn.setRequestProperty("user-agent", CMHTTP_USER_AGENT);

        this.conn.setRequestProperty("Pragma", "no-cache");						// HTTP/1.0协议的不缓存指令
        this.conn.setRequestProperty("Cache-Control", "no-cache");				// HTTP/1.1协议的不缓存指令

        // performResponse decodes gzip itself when the reply's Content-Encoding says gzip.
        this.conn.setRequestProperty("Accept-Encoding", "gzip");				// 接受GZIP压缩
        this.conn.setDoInput(true);								        		// 能够输入数据（下载数据）

        // Assumes buildConnection set one of the typed views; the else branch uses conn_https.
        if ( this.conn_http != null )
            conn_http.setInstanceFollowRedirects(true);
        else
            conn_https.setInstanceFollowRedirects(true);

        return 0;
    }

    /**
     * Returns 0, or -10, -11 or -12 depending on the exception type; the same code goes into the
     * monitor ecode, while the perform methods turn any failure into -10.
     */
    public int performConnect(IMHttpRequest request, IMHttpResponse response) {
        if ( request == null || response == null )
            return -1;

        request.mMonitorData.connectTime = System.currentTimeMillis();
        request.mMonitorData.step = IMHttpRequest.CMHttpMonitorData.CMHTTP_MONITOR_DATA_STEP_CONNECTING;

        int resultStatus = 0;
        // HttpsURLConnection extends HttpURLConnection, so this cast covers both schemes.
        HttpURLConnection connection = (HttpURLConnection) this.conn;
        try {
            // After this call request properties are fixed, which is why performPOST sets
            // Content-Type before calling here.
            connection.connect();							// 参数设置完毕，连接服务器

        } catch (IOException e) {
            e.printStackTrace();
            resultStatus = -10;
            request.mMonitorData.rmsg = "performConnect " + e.toString();
            request.mMonitorData.exception = e;

        } catch (Exception e) {
            e.printStackTrace();
            resultStatus = -11;
            request.mMonitorData.rmsg = "performConnect " + e.toString();
            request.mMonitorData.exception = e;

        } catch (Throwable e) {
            e.printStackTrace();
            resultStatus = -12;
            request.mMonitorData.rmsg = "performConnect " + e.toString();
            request.mMonitorData.exception = e;
        }

        // connectDur is recorded on failure as well as success.
        request.mMonitorData.connectDur = (System.currentTimeMillis() - request.mMonitorData.connectTime);
        request.mMonitorData.ecode = resultStatus;
        return resultStatus;
    }

    /**
     * Copies the body into the response's output stream in 8 KiB chunks and adds each written
     * chunk to mReceivedLength. A read failure ends the loop with -50, -51 or -52. The returned
     * code is the last failure seen, or 0. Returns -1 when the response has no output stream.
     * Neither stream is closed here; the caller owns them.
     */
    private int performResponseStream(IMHttpResponse response, InputStream is) {
        int resultStatus = 0;
        OutputStream os = response.getOutputStream();
        if ( os == null )
            return -1;

        int bufferSize = 8192;							// 定义缓冲区8k
        byte buffer[] = new byte[bufferSize];
        while( true ) {
            int len = 0;
            try {
                len = is.read(buffer);

            } catch (IOException e) {
                e.printStackTrace();
                resultStatus = -50;
                break;

            } catch (Exception e) {
                e.printStackTrace();
                resultStatus = -51;
                break;

            } catch (Throwable e) {
                e.printStackTrace();
                resultStatus = -52;
                break;
            }

            // -1 marks the end of the stream, which is the only normal way out of the loop.
            if( -1 == len )
                break;

            // A read that returns zero bytes waits 333 ms before trying again instead of looping
            // straight back.
            if ( len == 0 ) {
                try {
                    Thread.sleep(333);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                continue;
            }

            // 写入失败时记录错误码并继续读取，仅在Throwable时中止
            try {
                os.write(buffer, 0, len);              //将返回内容写入输出流
                // Counted only after a successful write, so a chunk that failed to write is left
                // out of mReceivedLength.
                response.mReceivedLength += len;

            } catch (IOException e) {
                e.printStackTrace();
                resultStatus = -55;

            } catch (Exception e) {
                e.printStackTrace();
                resultStatus = -56;

            } catch (Throwable e) {
                e.printStackTrace();
                resultStatus = -57;
                break;
            }
        }

        // Flush errors are printed but do not change the returned code.
        try {
            os.flush();

        } catch (IOException e) {
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return resultStatus;
    }

    /**
     * request must be non-null; only response is checked. The status line is read first, and its
     * failure ends the call; then the body is streamed. Returns 0, the header failure code -10 to
     * -12, -20 when no input stream, -21 when the gzip header cannot be read, or the code from
     * performResponseStream.
     */
    public int performResponse( IMHttpRequest request, IMHttpResponse response ) {
        if ( response == null )
            return -1;

        InputStream is = null;
        InputStream gis = null;                     // GZIP 解码流
        HttpURLConnection connection = (HttpURLConnection) this.conn;

        request.mMonitorData.step = IMHttpRequest.CMHttpMonitorData.CMHTTP_MONITOR_DATA_STEP_RESPONSING;
        request.mMonitorData.responseTime = System.currentTimeMillis();	// 记录开始获取响应头数据
        request.mMonitorData.responseDur = 0;
        int ecode = 0;
        String errmsg = null;
        try {
            if ( this.conn_http != null ) {
                // getResponseCode sends the request if that has not happened yet and waits for the
                // status line; getContentLength gives -1 when the length is unknown.
                response.mResponseCode = this.conn_http.getResponseCode();
                response.mResponseMessage = this.conn_http.getResponseMessage();
                response.mContentLength = this.conn_http.getContentLength();

            } else if ( this.conn_https != null ) {
                response.mResponseCode = this.conn_https.getResponseCode();
                response.mResponseMessage = this.conn_https.getResponseMessage();
                response.mContentLength = this.conn_https.getContentLength();
            }

        } catch (IOException e) {
            e.printStackTrace();
            ecode = -10;
            errmsg = e.toString();
            request.mMonitorData.exception = e;

        } catch (Exception e) {
            e.printStackTrace();
            ecode = -11;
            errmsg = e.toString();
            request.mMonitorData.exception = e;

        } catch (Throwable e) {
            e.printStackTrace();
            ecode = -12;
            errmsg = e.toString();
            request.mMonitorData.exception = e;
        }

        // rcode and contentLength are recorded even when reading the headers failed.
        request.mMonitorData.responseDur = (System.currentTimeMillis() - request.mMonitorData.responseTime);
        request.mMonitorData.ecode = ecode;
        request.mMonitorData.rcode = response.mResponseCode;
        // With no error errmsg is null, so a 200 reply gives an rmsg such as "null; OK".
        request.mMonitorData.rmsg = (errmsg + "; " + response.mResponseMessage);
        request.mMonitorData.contentLength = response.mContentLength;

        // Header failures stop here. The body is not read and the monitor step stays RESPONSING.
        if ( ecode != 0 )
            return ecode;

        // 响应头接收完毕，进入到数据传输阶段
        request.mMonitorData.step = IMHttpRequest.CMHttpMonitorData.CMHTTP_MONITOR_DATA_STEP_RECEIVING;
        request.mMonitorData.dataTime = System.currentTimeMillis();
        request.mMonitorData.dataDur = 0;

        boolean isUseGzip = false;
        // Read from the reply's Content-Encoding header; any value other than gzip, or none, means
        // the body is read as is.
        String encoding = conn.getContentEncoding();                    // 判断响应是否为GZIP编码
        if (encoding != null)
            isUseGzip = "gzip".equalsIgnoreCase(encoding);

        // HttpURLConnection.getInputStream throws IOException for error statuses such as 404, so
        // those bodies are not read and the call returns -20.
        try {
            is = connection.getInputStream();           // 获取响应输入流
            // The GZIPInputStream constructor reads the gzip header at once, so a body that is not
            // valid gzip throws here and leaves gis null while is stays open.
            if ( isUseGzip )
                gis = new GZIPInputStream(is);

        } catch (IOException e) {
            e.printStackTrace();
            request.mMonitorData.rmsg += ("; " + e.toString());
            request.mMonitorData.exception = e;

        } catch (Exception e) {
            e.printStackTrace();
            request.mMonitorData.rmsg += ("; " + e.toString());
            request.mMonitorData.exception = e;

        } catch (Throwable e) {
            e.printStackTrace();
            request.mMonitorData.rmsg += ("; " + e.toString());
            request.mMonitorData.exception = e;
        }

        if ( is == null ) {
            // 获取输入流失败，直接退出
            request.mMonitorData.ecode = -20;
            request.mMonitorData.dataDur = (System.currentTimeMillis() - request.mMonitorData.dataTime);
            return -20;
        }

        // The raw stream opened above is closed here because it is not handed on.
        if ( isUseGzip && gis == null ) {
            try {
                is.close();

            } catch (IOException e) {
                e.printStackTrace();
                request.mMonitorData.exception = e;

            } catch (Exception e) {
                e.printStackTrace();
                request.mMonitorData.exception = e;

            } catch (Throwable e) {
                e.printStackTrace();
                request.mMonitorData.exception = e;
            }

            request.mMonitorData.ecode = -21;
            request.mMonitorData.dataDur = (System.currentTimeMillis() - request.mMonitorData.dataTime);
            return -21;
        }

        // The gzip stream wraps is, so only one of the two is read from.
        ecode = performResponseStream(response, (isUseGzip ? gis : is) );

        try {
            // gis is closed first because it wraps is.
            if ( gis != null )
                gis.close();

            if ( is != null )
                is.close();

        } catch (IOException e) {
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();

        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Lengths are adjusted only when the body was copied without error.
        if ( ecode == 0 ) {
            // 读取流完成，没有返回异常
            // 传输操作完成
            if ( response.mContentLength < 0 )
                response.mContentLength = response.mReceivedLength;

            // For gzip the header length counts compressed bytes while mReceivedLength counts
            // decoded bytes. Example: Content-Length 1200 with 4096 decoded bytes gives
            // mContentLength 4096. An unknown length of -1 is handled the same way by the line
            // above.
            if ( isUseGzip && response.mContentLength != response.mReceivedLength )
                response.mContentLength = response.mReceivedLength;
        }

        request.mMonitorData.dataDur = (System.currentTimeMillis() - request.mMonitorData.dataTime);
        request.mMonitorData.contentLength = response.mContentLength;
        request.mMonitorData.receiveLength = response.mReceivedLength;

        return ecode;
    }

    /**
     * Returns -1 for null arguments, -2 for an invalid request, -3 when no connection was built,
     * -10 when connect fails and -20 when the response fails. The connection is disconnected after
     * the response whatever its result, but the fields stay set; release clears them.
     */
    public int performGET(IMHttpRequest request, IMHttpResponse response) {
        if ( request == null || response == null )
            return -1;

        if ( request.isInvalid() )
            return -2;

        if ( this.isInvalid() )
            return -3;

        int result = 0;

        // Connect
        result = this.performConnect(request, response);
        // The exact connect code is kept only in the monitor ecode.
        if ( result != 0 )
            return -10;

        // Response
        result = this.performResponse(request, response);

        // allDur runs from the request's initTime, set outside this class, to now.
        request.mMonitorData.doneTime   = System.currentTimeMillis();
        request.mMonitorData.allDur     = (request.mMonitorData.doneTime - request.mMonitorData.initTime);

        try {
            if ( this.conn_http != null )
                this.conn_http.disconnect();

            else if ( this.conn_https != null )
                this.conn_https.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Step FINISHED and show() are reached only on full success.
        if ( result != 0 )
            return -20;

        request.mMonitorData.step = IMHttpRequest.CMHttpMonitorData.CMHTTP_MONITOR_DATA_STEP_FINISHED;
        request.mMonitorData.show();
        return 0;
    }

    /**
     * Sequence: set Content-Type, connect, write the body with request.transmit, close the stream,
     * then read the response. Returns -21 when no output stream could be opened, -22 when transmit
     * returns non-zero and -30 when the response fails. The output stream needs output enabled,
     * which initialize does for POST and PUT requests.
     */
    public int performPOST(IMHttpRequest request, IMHttpResponse response, IMHttpUploadFile.CMHttpUploadFileListener uploadListener) {
        if ( request == null || response == null )
            return -1;

        if ( request.isInvalid() )
            return -2;

        if ( this.isInvalid() )
            return -3;

        int result = 0;

        // Set before performConnect because request properties can no longer be changed once
        // connected. A request with files is sent as multipart with the boundary it writes.
        if ( request.isBoundaryMode() ) {
            // BOUNDARY must match the boundary that transmit writes between parts.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + IMHttpRequest.BOUNDARY);
        } else {
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

        }

        // Connect
        result = this.performConnect(request, response);
        if ( result != 0 )
            return -10;

        // Request
        OutputStream os = null;
        // requestTime and requestDur cover writing the body only, not the connect.
        request.mMonitorData.requestTime = System.currentTimeMillis();
        request.mMonitorData.requestDur = 0;
        try {
            // getOutputStream throws ProtocolException when output was not enabled; the catch
            // below records it and os stays null.
            os = conn.getOutputStream();
            if ( os != null )
                result = request.transmit(os, uploadListener );

        } catch (IOException e) {
            e.printStackTrace();
            request.mMonitorData.rmsg = "performPOST " + e.toString();
            request.mMonitorData.exception = e;

        } catch (Exception e) {
            e.printStackTrace();
            request.mMonitorData.rmsg = "performPOST " + e.toString();
            request.mMonitorData.exception = e;

        } catch (Throwable e) {
            e.printStackTrace();
            request.mMonitorData.rmsg = "performPOST " + e.toString();
            request.mMonitorData.exception = e;
        }

        // requestDur is recorded on this early return too.
        if ( os == null ) {
            request.mMonitorData.ecode = -21;
            request.mMonitorData.requestDur = (System.currentTimeMillis() - request.mMonitorData.requestTime);
            return -21;
        }

        try {
            // The stream is closed before the response is read, so the whole body is sent before
            // getResponseCode waits for the reply.
            os.close();

        } catch (IOException e) {
            e.printStackTrace();
            request.mMonitorData.exception = e;

        } catch (Exception e) {
            e.printStackTrace();
            request.mMonitorData.exception = e;

        } catch (Throwable e) {
            e.printStackTrace();
            request.mMonitorData.exception = e;
        }

        // transmit's own code is only checked after the stream is closed, so a failed body still
        // releases the stream.
        if ( result != 0 ) {
            request.mMonitorData.ecode = -22;
            request.mMonitorData.requestDur = (System.currentTimeMillis() - request.mMonitorData.requestTime);
            return -22;
        }

        request.mMonitorData.requestDur = (System.currentTimeMillis() - request.mMonitorData.requestTime);

        // Response
        result = this.performResponse(request, response);

        request.mMonitorData.doneTime   = System.currentTimeMillis();
        request.mMonitorData.allDur     = (request.mMonitorData.doneTime - request.mMonitorData.initTime);

        try {
            if ( this.conn_http != null )
                this.conn_http.disconnect();

            else if ( this.conn_https != null )
                this.conn_https.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if ( result != 0 )
            return -30;

        request.mMonitorData.step = IMHttpRequest.CMHttpMonitorData.CMHTTP_MONITOR_DATA_STEP_FINISHED;
        request.mMonitorData.show();

        return 0;
    }

    /**
     * Runs the same connect, response and disconnect sequence as performGET; the body goes to
     * whatever output stream the response provides. An unbuilt connection gives -4 here instead of
     * -3.
     */
    public int performDownload(IMHttpRequest request, IMHttpResponse response) {
        if ( request == null || response == null )
            return -1;

        if ( request.isInvalid() )
            return -2;

        if ( this.isInvalid() )
            return -4;

        int result = 0;

        // Connect
        result = this.performConnect(request, response);
        if ( result != 0 )
            return -10;

        // Response
        result = this.performResponse(request, response);

        request.mMonitorData.doneTime   = System.currentTimeMillis();
        request.mMonitorData.allDur     = (request.mMonitorData.doneTime - request.mMonitorData.initTime);

        try {
            if ( this.conn_http != null )
                this.conn_http.disconnect();

            else if ( this.conn_https != null )
                this.conn_https.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if ( result != 0 )
            return -20;

        request.mMonitorData.step = IMHttpRequest.CMHttpMonitorData.CMHTTP_MONITOR_DATA_STEP_FINISHED;
        request.mMonitorData.show();
        return 0;
    }

    /**
     * Captures the JVM's proxy properties and a VPN state once, when constructed; later property
     * changes are not seen.
     */
    public static class CMProxySettings {
        /**
         * Field initializers run before the constructor body, so the host is read here and the
         * port is parsed below.
         */
        public String mHttpHost     = System.getProperty("http.proxyHost");
        public int    mHttpPort     = 0;

        public String mHttpsHost    = null;
        public int    mHttpsPort    = 0;

        public int    mVPNState     = 0;

        public CMProxySettings( ) {
            String port = System.getProperty("http.proxyPort");
            if ( !TextUtils.isEmpty(port) ) {
                try {
                    // A missing or non-numeric port leaves 0, which isInvalidHttpProxy treats as
                    // invalid.
                    this.mHttpPort = Integer.parseInt(port);

                } catch (NumberFormatException e) {
                    e.printStackTrace();

                } catch (Exception e) {
                    e.printStackTrace();

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // The HTTPS host and port are read and parsed like the HTTP pair above, and a bad port
            // also stays 0.
            this.mHttpsHost = System.getProperty("https.proxyHost");
            port = System.getProperty("https.proxyPort");
            if ( !TextUtils.isEmpty(port) ) {
                try {
                    this.mHttpsPort = Integer.parseInt(port);

                } catch (NumberFormatException e) {
                    e.printStackTrace();

                } catch (Exception e) {
                    e.printStackTrace();

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            this.mVPNState = getVPNState();
        }

        /**
         * True when the host is empty or the port is outside 1 to 65535. Example: host set with
         * port "8080" is valid; port "abc" stays 0 and is invalid.
         */
        public boolean isInvalidHttpProxy( ) {
            if ( TextUtils.isEmpty(this.mHttpHost) )
                return true;

            if ( this.mHttpPort <= 0 || this.mHttpPort >= 65536 )
                return true;

            return false;
        }

        /**
         * Same rule as isInvalidHttpProxy, applied to the HTTPS host and port.
         */
        public boolean isInvalidHttpSSLProxy( ) {
            if ( TextUtils.isEmpty(this.mHttpsHost) )
                return true;

            if ( this.mHttpsPort <= 0 || this.mHttpsPort >= 65536 )
                return true;

            return false;
        }

        /**
         * Returns -1 when the interface list cannot be read, 1000 for an up interface named tun0,
         * 2000 for one named ppp0, and 0 when neither is up. The first match in enumeration order
         * wins, so with both up the answer depends on which is listed first.
         */
        public static int getVPNState( ) {
            Enumeration<NetworkInterface> infs = null;
            try {
                infs = NetworkInterface.getNetworkInterfaces();

            } catch (SocketException e) {
                e.printStackTrace();

            } catch (Exception e) {
                e.printStackTrace();

            } catch (Throwable e) {
                e.printStackTrace();
            }

            if ( infs == null )
                return -1;

            for (Enumeration<NetworkInterface> en = infs; en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                if ( networkInterface == null )
                    continue;

                boolean isUp = false;
                String name = null;
                try {
                    // isUp can throw SocketException; the name is read only for up interfaces, and
                    // any interface that fails here is skipped.
                    isUp = networkInterface.isUp();
                    if ( isUp )
                        name = networkInterface.getName();

                } catch (SocketException e) {
                    e.printStackTrace();

                } catch (Exception e) {
                    e.printStackTrace();

                } catch (Throwable e) {
                    e.printStackTrace();
                }

                if ( !isUp || TextUtils.isEmpty(name) )
                    continue;

                // Names are compared without regard to case, so TUN0 also counts.
                if ( "tun0".equalsIgnoreCase(name) )
                    return 1000;

                if ( "ppp0".equalsIgnoreCase(name) )
                    return 2000;
            }

            return 0;
        }
    }
}
