/*
 * Holds the outcome of one HTTP exchange and the sink its body is written into. getOutputStream
 * lazily opens either an in-memory buffer or, when mResponseFilePath is set, a file. The public
 * code and length fields are set from outside, and the content accessors chain on getBytesContent.
 * That method reads only the in-memory buffer, and only after a positive content length was fully
 * received. closeOutputStream drops the stream, so content must be read before it is called.
 */
package com.im.imhttp;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMHttpResponse
{
  public int mContentLength;
  public int mErrorCode;
  public String mErrorMsg;
  public int mReceivedLength;
  public int mResponseCode;
  public String mResponseFilePath;
  public String mResponseMessage;

  private OutputStream mResponseStream;
  public long mResponseTimestamp;

  /**
   * Only 200 and 206 count as success; every other code, including 0 before any response, is an
   * error.
   */
  public boolean isResponseError()
  {
    return (200 != this.mResponseCode) && (206 != this.mResponseCode);
  }

  /**
   * With a positive mContentLength the status alone is not enough: all bytes must have arrived and
   * a stream must exist. A length of 0 or less leaves the decision to the status.
   */
  public boolean isResponseSuccessed()
  {
    if ((200 != this.mResponseCode) && (206 != this.mResponseCode))
      return false;
    if (this.mContentLength > 0)
    {
      if (this.mReceivedLength < this.mContentLength)
        return false;
      if (this.mResponseStream == null)
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Created on the first call and reused afterwards. Returns null only when the file cannot be
   * opened, and a later call tries again.
   */
  public OutputStream getOutputStream()
  {
    if (this.mResponseStream == null)
    {
      if ((this.mResponseFilePath == null) || (this.mResponseFilePath.length() <= 0))
      {
        this.mResponseStream = new ByteArrayOutputStream();
      }
      else
      {
        try
        {
          this.mResponseStream = new FileOutputStream(this.mResponseFilePath);
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
        } catch (Throwable e) {
          e.printStackTrace();
        }
        if (this.mResponseStream == null)
          return null;
      }
    }
    return this.mResponseStream;
  }

  public void closeOutputStream()
  {
    if (this.mResponseStream != null)
    {
      try
      {
        this.mResponseStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      } catch (Throwable e) {
        e.printStackTrace();
      }
      // Clearing the reference makes getBytesContent return null afterwards, even for an in-memory
      // buffer.
      this.mResponseStream = null;
    }
  }

  public byte[] getBytesContent()
  {
    if (this.mContentLength <= 0)
      return null;
    if (this.mReceivedLength < this.mContentLength)
      return null;
    if (this.mResponseStream == null)
      return null;
    // A file-backed stream fails this check, so file downloads yield null here; their body is at
    // mResponseFilePath.
    if (!this.mResponseStream.getClass().isAssignableFrom(ByteArrayOutputStream.class))
    {
      return null;
    }
    ByteArrayOutputStream os = (ByteArrayOutputStream)this.mResponseStream;
    return os.toByteArray();
  }

  public String getStringContent()
  {
    String content = null;
    byte[] buffer = getBytesContent();
    if ((buffer == null) || (buffer.length <= 0))
      return null;
    try
    {
      content = new String(buffer, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return content;
  }

  public String getResponseMessage() {
    return this.mResponseMessage;
  }

  /**
   * Returns null for empty content or text that is not a JSON object; the parse error is only
   * printed.
   */
  public JSONObject getResponseJsonObject() {
    String content = getStringContent();
    if ((content == null) || (content.isEmpty()))
      return null;
    JSONObject object = null;
    try
    {
      object = new JSONObject(content);
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    } catch (Throwable e) {
      e.printStackTrace();
    }

    return object;
  }

  public JSONArray getResponseJsonArray()
  {
    String content = getStringContent();
    if ((content == null) || (content.isEmpty()))
      return null;
    JSONArray array = null;
    try
    {
      array = new JSONArray(content);
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    } catch (Throwable e) {
      e.printStackTrace();
    }

    return array;
  }

  @Override
  public String toString()
  {
    return "CMHttpResponse{mResponseTimestamp=" + this.mResponseTimestamp + ", mErrorCode=" + this.mErrorCode + ", mErrorMsg='" + this.mErrorMsg + '\'' + ", mResponseCode=" + this.mResponseCode + ", mContentLength=" + this.mContentLength + ", mReceivedLength=" + this.mReceivedLength + ", mResponseMessage='" + this.mResponseMessage + '\'' + ", mResponseStream=" + this.mResponseStream + ", mResponseFilePath='" + this.mResponseFilePath + '\'' + '}';
  }
}
