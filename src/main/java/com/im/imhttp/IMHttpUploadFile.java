/*
 * Streams a single multipart form-data file part, treating the part header, the file bytes and a
 * closing CRLF as one block addressed by mTransmitOffset. The caller runs initialize, then refresh
 * with the boundary to build the header and size the block, then beginTransmit to open the file,
 * then transmit repeatedly until isTransmitEnded, and last endTransmit to close the file. Each
 * transmit call resumes at the current offset and writes any header bytes left, up to about 333 ms
 * of file data and, once the file is done, the CRLF. The trigger methods time the transfer and
 * report to an optional listener.
 */
package com.im.imhttp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

// 上传文件对象
public class IMHttpUploadFile {
	private String mVarType;	// 上传文件变量类型
	private String mVarName;	// 上传文件变量名称
	private String mLocalFileName;	// 本地上传文件名
	private String mRemoteFileName;	// 远端存储文件名
	
	/**
	 * The default constructor fills only the variable type and name, so an object stays invalid
	 * until an initialize call stores both file names.
	 */
	public boolean isInvalid() {
		return (null==mVarType || mVarType.isEmpty()) ? true : 
			   (null==mVarName || mVarName.isEmpty()) ? true : 
			   (null==mLocalFileName  || mLocalFileName.isEmpty()) ? true : 
			   (null==mRemoteFileName || mRemoteFileName.isEmpty()) ? true : 
			   false;
	}
	
	public IMHttpUploadFile() {
		mVarType  = "file";
		mVarName  = "filename";
	}
	
	public String getLocalFileName() {
		return mLocalFileName;
	}
	public String getRemoteFileName() {
		return mRemoteFileName;
	}
	public long getFileSize() {
		return mFileSize;
	}
	public long getBlockSize() {
		return mBlockSize;
	}
	public long getTransmitOffset() {
		return mTransmitOffset;
	}
	
	public int initialize(String localFileName, String remoteFileName) {
		return initialize("filename", localFileName, remoteFileName);
	}
	public int initialize(String varName, String localFileName, String remoteFileName) {
		return initialize("file", varName, localFileName, remoteFileName);
	}
	/**
	 * Returns -1 to -4 for the first null or empty argument in this order and leaves every field
	 * as it was; 0 means all four were stored.
	 */
	public int initialize(String varType, String varName, String local, String remote) {
		if (null == varType || varType.isEmpty()) {
			return -1;
		}
		if (null == varName || varName.isEmpty()) {
			return -2;
		}
		if (null == local || local.isEmpty()) {
			return -3;
		}
		if (null == remote || remote.isEmpty()) {
			return -4;
		}
		
		mVarType = varType;
		mVarName = varName;
		mLocalFileName = local;
		mRemoteFileName = remote;
		return 0;
	}
	
	/////////数据成员以及方法(INFORMATION)////////////////////////
	private long mFileSize;		// 真实文件大小
	private long mBlockSize;	// 数据块总大小
	
	// 以本类的设置数据为准（外面传入的文件名,_fileSize）
	public boolean refresh(String boundary) {
		// 检测传进来的boundary有效性
		if (null==boundary || boundary.isEmpty()) {
			return false;
		}
		// 检测本身的数据是否合法
		if (isInvalid()) {
			return false;
		}
		// 判断本地文件是否存在
		File file = new File(mLocalFileName);
		if (!file.exists()) {
			return false;
		}
		// 判断要上传的路径是否为文件
		if (!file.isFile()) {
			return false;
		}
		// 获取文件大小
		mFileSize = file.length();
		
		// 构建综合数据头标头
		StringBuffer builder = new StringBuffer("--").append(boundary).
					append("\r\n");		// 首标
		// With the defaults this reads Content-Disposition:form-data; name="file";
		// filename="<remote name>", so mVarType is written as the form field name and mVarName as
		// the key for the remote file name.
		builder.append("Content-Disposition:form-data; ").
		 	append("name=\"").append(mVarType).append("\"; ").
		 	append(mVarName).append("=\"").
		 	append(mRemoteFileName).append("\"\r\n").
		 	append("Content-Type: application/octet-stream\r\n\r\n");
		// 标头内容输出到字节流mRequestHeader
		try {
			mRequestHeader = builder.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (null == mRequestHeader || mRequestHeader.length <= 0) {
			return false;
		}
		
		// 计算总的文件大小(request部分 + 本地文件 + 文件结尾 ｛"\r\n"｝)
		mBlockSize = 0;
		// Example: a 150-byte header and a 1000-byte file give a 1152-byte block, where offsets
		// 0-149 are header, 150-1149 file data and the last two the CRLF sent by transmitEnd.
		mBlockSize += mRequestHeader.length;
		mBlockSize += mFileSize;
		mBlockSize += 2;
		// 返回完成
		return true;
	}
	
	///////上传核心代码(TRANSMIT)//////////////////
	public long mTransmitOffset;	// 已经传输的数据偏移
	public boolean isTransmitBegan() {
		if (null == mFileStream) {
			return false;
		}
		if (null == mTempBuffer) {
			return false;
		}
		return true;
	}
	public boolean isTransmitEnded() {
		return mTransmitOffset >= mBlockSize;
	}

	private FileInputStream   mFileStream;
	private byte[]  mTempBuffer;
	private byte[]  mRequestHeader;
	
	private CMHttpUploadFileListener mListener;	// 监听器（可以为NULL）
	// getFileSize()的值和refresh()传递的size相同
	public boolean beginTransmit(CMHttpUploadFileListener listener) {
		if (isInvalid()) {
			return false;
		}
		
		// 检测总字节数据大小是否为正确
		if (mBlockSize <= 0) {
			return false;
		}
		// 检测文件流是否被对象重复使用
		if (null != mFileStream) {
			// An open stream means a transfer is already running on this object; endTransmit has
			// to clear it before another begin.
			return false;
		}
		// 初始化上传偏移量
		mTransmitOffset = 0;
		
		// 检测文件是否正确
		File file = new File(mLocalFileName);
		if (!file.exists()) {
			return false;
		}
		if (!file.isFile()) {
			return false;
		}
		// 判断文件大小是不是和注册的一致
		long fileLength = file.length();
		// mBlockSize was computed from the length read by refresh, so a file whose size has
		// changed since then is rejected here.
		if (mFileSize != fileLength) {
			return false;
		}
		// 创建一个文件输入流
		try {
			mFileStream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (null == mFileStream) {
			return false;
		}
		// 创建临时的数据区间
		mTempBuffer = new byte[65536];
		//注册监听
		mListener = listener;
		// Clears the earlier result times, so endTransmit judges cancel against this run's
		// failures only.
		triggerBegan();
		// 成功创建返回true
		return true;
	}
	// 边下边传模式
	// 返回负数代表错误，其他情况视为正常传输
	public int transmit(OutputStream outputStream) {
		// 检测参数的合法性
		if (null == outputStream) {
			return triggerFailed(-1);
		}
		// 检测数据的合法性
		if (isInvalid()) {
			return triggerFailed(-2);
		}
		// 达到这里变量必须正确
		if(!isTransmitBegan()) {
			// A transfer that was never begun gets -3 without any listener call, unlike the other
			// error codes.
			return -3;
		}
		// 传输完毕的话，直接返回0
		if(isTransmitEnded()) {
			// 0 means both "progressed" and "finished"; callers tell them apart with
			// isTransmitEnded.
			return 0;
		}
		// 需要传输的数据段包括：
		// (1) 首标数据段
		// (2) 文件数据段
		// (3) 尾标结束段
		// 传输标头数据
		int  result;
		// Each step returns 0 when it has nothing to do at the current offset, so one call can
		// move from header to file to CRLF; a first call at offset 0 writes the whole header and
		// then starts on the file.
		result = transmitHeader(outputStream);
		if (result != 0) {
			return result;
		}
		// 传输文件数据
		result = transmitFile(outputStream);
		if (result != 0) {
			return result;
		}
		// 传输标尾结束数据
		result = transmitEnd(outputStream);
		if (result != 0) {
			return result;
		}
		// 传输成功触发传输结束消息
		if(isTransmitEnded()) {
			triggerSuccessed();
		}
		return 0;
	}
	
	private int transmitHeader(OutputStream outputStream) {
		// 传输标头数据
		int  result = 0;
		long headerOffset = mTransmitOffset;
		// While the offset is inside the header this is the unsent remainder, written in one call;
		// once the offset is past the header the count is zero or less and nothing is written.
		long headerCount = mRequestHeader.length - mTransmitOffset;
		if (headerCount <= 0) {
			return 0;
		}
		try {
			outputStream.write(mRequestHeader, (int)headerOffset, (int)headerCount);
		} catch (IOException e) {
			e.printStackTrace();
			return triggerFailed(-100);
		} catch (Exception e) {
			e.printStackTrace();
			return triggerFailed(-101);
		} catch (Throwable e) {
			e.printStackTrace();
			return triggerFailed(-102);
		}
		mTransmitOffset += headerCount;
		
		triggerProcess();
		return result;
	}
	
	private int transmitFile(OutputStream outputStream) {
		int  result = 0;
		//当前需要传输的数据偏移
		long fileOffset = (mTransmitOffset - mRequestHeader.length);
		//超时退出
		long canceledTime = System.currentTimeMillis() + 333;
		
		while( true ) {
			// 文件数据已经传输完毕
			if (mTransmitOffset >= mBlockSize - 2) {
				break;
			}
			// 判断传送时间时候超过
			if( System.currentTimeMillis() >= canceledTime ) {
				break;
			}
			
			//读取文件信息
			try {
				result = mFileStream.read(mTempBuffer);
			} catch (IOException e) {
				e.printStackTrace();
				return triggerFailed(-200);
			} catch (Exception e) {
				e.printStackTrace();
				return triggerFailed(-201);
			} catch (Throwable e) {
				e.printStackTrace();
				return triggerFailed(-202);
			}
			//返回-1代表读取完毕
			if (result < 0) {
				// End of stream before the registered size has been sent is reported as failure
				// -203.
				return triggerFailed(-203);
			};
			if (result == 0) {
				continue;
			}
			//怕会发生阻塞
			try {
				//保存文件
				outputStream.write(mTempBuffer, 0, result);
			} catch (IOException e) {
				e.printStackTrace();
				return triggerFailed(-204);
			} catch (Exception e) {
				e.printStackTrace();
				return triggerFailed(-205);
			} catch (Throwable e) {
				e.printStackTrace();
				return triggerFailed(-206);
			}
			
			//当前文件偏移
			mTransmitOffset += result;
			
			triggerProcess();
		}
		
		//返回结果
		return 0;
	}
	
	public int transmitEnd(OutputStream outputStream) {
		// 传输完毕的话，直接返回0
		if(mTransmitOffset >= mBlockSize) {
			return 0;
		}
		// 检测是不是传递到了文件的结束部分
		if(mTransmitOffset < mBlockSize - 2) {
			return 0;
		}
		// 传送"\r\n"结束符号【输出到DataStream里面】
		byte[] endBuffer = new byte[] { 0x0D, 0x0A };
		// 传送结束符号到fileStream
		try {
			outputStream.write(endBuffer, 0, endBuffer.length);	
		} catch (IOException e) {
			e.printStackTrace();
			return triggerFailed(-30);
		} catch (Exception e) {
			e.printStackTrace();
			return triggerFailed(-31);
		} catch (Throwable e) {
			e.printStackTrace();
			return triggerFailed(-32);
		}
		// 标记传输已经完毕了
		mTransmitOffset += endBuffer.length;
		// 传输完毕
		
		triggerProcess();
		return 0;
	}
	
	/**
	 * mFileStream is set to null even when close throws, so beginTransmit can run again; a block
	 * not fully sent with no failure recorded since triggerBegan is reported to the listener as
	 * canceled.
	 */
	public void endTransmit() {
		// 开始重置变量
		mTempBuffer = null;
		// 释放文件对象
		if (null != mFileStream) {
			try {
				mFileStream.close();
				mFileStream = null;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			mFileStream = null;
			
			// 未传输完毕且未失败时，触发取消
			if (!this.isTransmitEnded() && 0 == mFailedTime) {
				triggerCanceled();
			}
		}
	}
	
	private long mBeginTime;		// 传输开始时间
	private long mFailedTime;		// 传输失败时间
	private long mSuccessedTime;	// 传输完成时间
	private long mCanceledTime;		// 传输取消时间
	private long mUsedTime;			// 传输耗时
	
	/**
	 * Progress counts bytes of the whole block, header and CRLF included, not file bytes alone,
	 * with milliseconds since beginTransmit.
	 */
	private void triggerProcess() {
		long time = System.currentTimeMillis() - mBeginTime;
		if (null != mListener) {
			mListener.onCMHttpUploadFileProgress(this, (int)mTransmitOffset, (int)mBlockSize, time);
		}
	}
	
	private void triggerBegan() {
		
		mBeginTime = System.currentTimeMillis();
		mFailedTime = 0;
		mSuccessedTime = 0;
		mCanceledTime = 0;
		mUsedTime = 0;
		if (null != mListener) {
			mListener.onCMHttpUploadFileBegan(this);
		}
	}
	
	/**
	 * The failure time recorded here also stops endTransmit from reporting a cancel; errorId is
	 * returned unchanged so callers can return triggerFailed(...) directly.
	 */
	private int triggerFailed(int errorId) {
		mFailedTime = System.currentTimeMillis();
		mUsedTime = mFailedTime - mBeginTime;
		if (null != mListener) {
			mListener.onCMHttpUploadFileFailed(this, errorId, mUsedTime);
		}
		return errorId;
	}
	
	private void triggerSuccessed() {
		mSuccessedTime = System.currentTimeMillis();
		mUsedTime = mSuccessedTime - mBeginTime;
		if (null != mListener) {
			mListener.onCMHttpUploadFileSuccessed(this, mUsedTime);
		}
	}
	
	private void triggerCanceled () {
		if (0 != mBeginTime) {
			mCanceledTime = System.currentTimeMillis();
			mUsedTime = mCanceledTime - mBeginTime;			
		}
		if (null != mListener) {
			mListener.onCMHttpUploadFileCanceled(this, mUsedTime);
		}
	}
	
    /**
     * Callbacks run on whichever thread calls beginTransmit, transmit or endTransmit; current and
     * total in the progress callback are block offsets narrowed to int.
     */
    public interface  CMHttpUploadFileListener {
		void onCMHttpUploadFileBegan(final IMHttpUploadFile uploadFile);
        void onCMHttpUploadFileProgress(final IMHttpUploadFile uploadFile, int current, int total, long haveSpent);
        void onCMHttpUploadFileFailed(final IMHttpUploadFile uploadFile, int errorId, long haveSpent);
        void onCMHttpUploadFileSuccessed(final IMHttpUploadFile uploadFile, long haveSpent);
        void onCMHttpUploadFileCanceled(final IMHttpUploadFile uploadFile, long haveSpent);
	}
}
