/*
 * Caches HTTP responses in memory as a process-wide singleton, keyed by the MD5 of the URL that
 * calcUrlCacheKey computes. Content entries hold a response string that ages from the moment it is
 * stored. File entries hold a path to a file on disk, which ages from that file's last-modified
 * time. Both maps hold SoftReferences, so the garbage collector may clear an item under memory
 * pressure, and every lookup treats a cleared reference as a miss. One ReentrantReadWriteLock
 * guards both maps and the one-time resolution of the cache root; only its write lock is ever
 * taken. clearCache either wipes everything, including files under the cache root, or drops only
 * expired entries.
 */
package com.im.imhttp;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Http接口缓存处理器
 * 负责接口缓存处理
 * 缓存目录在cache目录下，名字为固定的cmhttp目录
 * 缓存数据共分两类：文件缓存和内容缓存
 * 文件缓存指缓存一个文件，存储分为内存和磁盘，磁盘存储路径在cmhttp目录对应域名下
 * 内容缓存指缓存一段内容数据，并不存储磁盘
 */
public class IMHttpCacheManager
{
    /* 自身单例 */
    private static volatile IMHttpCacheManager singleton = null;
    /**
     * Double-checked locking. The unsynchronized check avoids locking once the instance exists.
     * The second check, inside the lock, stops two racing threads from both constructing one. The
     * field is volatile, which makes this pattern valid under the Java memory model.
     */
    public static IMHttpCacheManager getInstance()
    {
        if (singleton == null)
        {
            synchronized (IMHttpCacheManager.class) 
            {
                if (singleton == null)
                {
                    singleton = new IMHttpCacheManager();
                }
            }
        }
        return singleton;
    }
    
    /* 缓存基础数据 */
    private String mCachePath = null;
    /**
     * A single lock covers both maps, so a content operation and a file operation never run at the
     * same time.
     */
    private ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();    
    
    /* 文件缓存数据 */
    private Map<String, SoftReference<CMHttpCacheItem>> mFileCaches = 
            new HashMap<String, SoftReference<CMHttpCacheItem>>();
    
    /* 内容缓存数据 */
    private Map<String, SoftReference<CMHttpCacheItem>> mContentCaches = 
            new HashMap<String, SoftReference<CMHttpCacheItem>>();

    
    /**
     * @brief 清空缓存
     */
    public void clearCache(boolean bIsClearAll)
    {
        // The full clear calls getCachePath first, which may create the cache directory just
        // before its contents are deleted.
        if (bIsClearAll == true)
        {
            clearAllFileCache(getCachePath());
            clearAllContentCache();
        }
        else
        {
            clearExpiredFileCache();
            clearExpiredContentCache();
        }
    }
    
    /**
     * @brief 清空所有内容缓存
     * 此操作仅仅仅触发时必须主动调用，否则程序不会自动清空全部内容缓存
     */
    public void clearAllContentCache()
    {
        mLock.writeLock().lock();
        if (mContentCaches != null)
        {
            mContentCaches.clear();
        }        
        mLock.writeLock().unlock();
    }
    
    /**
     * @brief 清空过期的内容缓存
     */
    public void clearExpiredContentCache()
    {
        mLock.writeLock().lock();
        
        // Takes the write lock before iterating, because the iterator removes entries.
        if (mContentCaches != null && mContentCaches.isEmpty() != true)
        {
            Iterator<Map.Entry<String, SoftReference<CMHttpCacheItem>>> it = mContentCaches.entrySet().iterator();
            while (it.hasNext()) 
            {
                Map.Entry<String, SoftReference<CMHttpCacheItem>> target = it.next();
                SoftReference<CMHttpCacheItem> item = target.getValue();
                if (item == null)
                {
                    it.remove();
                    continue;
                }
                CMHttpCacheItem data = item.get();
                // An entry is kept only when its item is still reachable and not expired. A
                // cleared SoftReference or an expired item is dropped, e.g. content stored at time
                // 1000 with timeout 5000 is removed by any sweep at time 6000 or later.
                if (data != null && data.isExpired() == false)
                {
                    continue;
                }
                it.remove();
            }            
        }
        
        mLock.writeLock().unlock();
    }
    
    /**
     * @brief 清空过期的文件缓存
     */
    public void clearExpiredFileCache()
    {
        mLock.writeLock().lock();
        
        if (mFileCaches != null && mFileCaches.isEmpty() != true)
        {
            Iterator<Map.Entry<String, SoftReference<CMHttpCacheItem>>> it = mFileCaches.entrySet().iterator();
            while (it.hasNext()) 
            {
                Map.Entry<String, SoftReference<CMHttpCacheItem>> target = it.next();
                SoftReference<CMHttpCacheItem> item = target.getValue();
                if (item == null)
                {
                    it.remove();
                    continue;
                }
                CMHttpCacheItem data = item.get();
                // Once the GC has cleared the item, its file path is no longer known, so only the
                // map entry goes and the file stays on disk.
                if (data == null)
                {
                    it.remove();
                    continue;
                }
                if (data.isExpired() == true)
                {
                    // The file is deleted before the entry is dropped, because afterwards nothing
                    // refers to its path.
                    data.remove();
                    it.remove();
                }
            }
        }
        
        mLock.writeLock().unlock();
    }
    
    /**
     * @brief 清空所有文件缓存
     * 此操作仅仅仅触发时必须主动调用，否则程序不会自动清空全部文件缓存
     * @param sPath  缓存目录路径
     * @return  无
     */
    public void clearAllFileCache(String sPath)
    {           
        // A null, empty or non-directory path returns before locking, so the map is left untouched
        // in those cases.
        if (sPath == null || sPath.length() <= 0)
        {
            return;
        }
        
        File file = new File(sPath);
        if (file.exists() != true || file.isDirectory() != true)
        {
            return;
        }
        
        // Recursive calls take the write lock again while it is held. ReentrantReadWriteLock's
        // write lock is reentrant, so this does not deadlock, and each level releases it once.
        mLock.writeLock().lock();
        
        File[] files = file.listFiles();
        
        if (files != null && files.length > 0)
        {
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].isFile())
                {
                    files[i].delete();
                }
                else if (files[i].isDirectory())
                {
                    // The subdirectory is emptied first because File.delete fails on a non-empty
                    // directory. The directory passed in is itself never deleted, only its
                    // contents.
                    clearAllFileCache(files[i].getAbsolutePath());
                    files[i].delete();
                }
            }
        }
        
        // Runs at every recursion level, so the map ends up empty whichever level finishes last.
        mFileCaches.clear();
        mLock.writeLock().unlock();
    }
     
    /**
     * @brief 获取缓存目录路径
     * @param 无
     * @return 
     *          1、成功
     *              缓存路径
     *          2、失败
     *              NULL
     */   
    public String getCachePath()
    {
        // Unlocked fast path once the root is known; the check is repeated under the lock so only
        // one thread resolves it.
        if (mCachePath != null)
        {
            return mCachePath;
        }
        
        Application app = IMHttpHelper.getApplication();
        if (app == null)
        {
            // Nothing is memoized on this failure, so a later call tries again once an Application
            // is available.
            return null;
        }
        
        mLock.writeLock().lock();
        
        if (mCachePath != null)
        {
            mLock.writeLock().unlock();
            return mCachePath;
        }
        
        // 依次尝试外部缓存目录、内部缓存目录和固定目录，路径不存在时换下一个
        String sPath = null;       
        // External storage is used when it is mounted or cannot be removed, and only if its cache
        // directory already exists.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
            || !Environment.isExternalStorageRemovable())
        {
            File externalCacheDir = app.getExternalCacheDir();
            if (externalCacheDir != null)
            {
                sPath = externalCacheDir.getPath();
            
                File tempFile = new File(sPath);
                if (tempFile.exists() != true)
                {
                    sPath = null;
                }
            }
        }    
        
        // Falls back to the app's internal cache directory, again only if it exists.
        if (sPath == null || sPath.isEmpty() == true)
        {
            sPath = app.getCacheDir().getPath();
        
            File tempFile = new File(sPath);
            if (tempFile.exists() != true)
            {
                sPath = null;
            }
        }
                
        if (sPath == null || sPath.isEmpty() == true)
        {
            // A fixed path is the last resort and is created when missing.
            sPath = "/sdcard/IM";
            File tempFile = new File(sPath);
            if (tempFile.exists() != true)
            {
                tempFile.mkdirs();
            }
        }
        
        // 生成缓存目录路径
        sPath = sPath + "/cmhttp";
        // The root is always a "cmhttp" subfolder of the chosen base, e.g. <external cache
        // dir>/cmhttp, and it is memoized for all later calls.
        mCachePath = sPath;
        
        // 创建目录
        File file = new File(mCachePath);
        if (file.exists() != true)
        {
            file.mkdirs();
        }

        mLock.writeLock().unlock();
        
        return mCachePath;
    }
    
    /**
     * @brief 根据Url获取对应域名的缓存路径
     * @param sUrl 接口地址
     * @return  
     *          1、成功
     *              返回域名对应的MD5的缓存路径
     *          2、失败
     *              返回null
     */
    public String getHostCachePath(String sUrl)
    {
        // 解析URL并获取Host
        IMUrl url = new IMUrl(sUrl);
        // The URL is parsed only to reach the host, so two URLs on the same host share one folder.
        if (url.isInvalid())
        {
            return null;
        }

        // 获取Host的MD5值，作为缓存文件夹名称
        String sFolderMd5 = IMHttpHelper.getStringMD5(url.mHost);
        if (sFolderMd5== null || sFolderMd5.length() <= 0)
        {
            return null;
        }
        
        // 获取缓存路径
        String sPath = getCachePath();
        if (sPath == null || sPath.isEmpty() == true)
        {
            return null;
        }
        
        // 计算
        sPath = sPath + "/" + sFolderMd5;
        
        // The result is <root>/cmhttp/<md5 of host>; this method never creates that folder.
        return sPath;
    }
    
    /**
     * @brief 计算缓存数据的key
     * @param sUrl 接口地址
     * @return  
     *          1、成功
     *              返回key
     *          2、失败
     *              返回NULL
     */
    public String calcUrlCacheKey(String sUrl)
    {
        // 解析URL并获取Url
        IMUrl url = new IMUrl(sUrl);
        if (url.isInvalid())
        {
            return null;
        }
        
        // 根据Url的MD5值作为缓存名称
        String sUrlFull = url.getUrl(true, false);
        if (sUrlFull == null || sUrlFull.isEmpty() == true)
        {
            return null;
        }
        
        String sFileNameMd5 = IMHttpHelper.getStringMD5(sUrlFull);
        if (sFileNameMd5== null || sFileNameMd5.length() <= 0)
        {
            return null;
        }
        
        return sFileNameMd5;
    }
    
    /**
     * @brief 获取内容缓存数据
     * @param sUrl 接口地址
     * @return  
     *          1、成功
     *              返回缓存内容数据
     *          2、失败
     *              返回NULL
     */
    public String getContentCache(String sUrl)
    {
        if (sUrl == null || sUrl.isEmpty() == true)
        {
            return null;
        }
        
        String sContent = null;
        
        // An expired entry is removed here, which changes the map, so the write lock is taken.
        mLock.writeLock().lock();
        
        String sFileName = calcUrlCacheKey(sUrl);
        if (sFileName != null && sFileName.length() > 0)
        {
            SoftReference<CMHttpCacheItem> item = mContentCaches.get(sFileName);
            // A missing entry or a GC-cleared reference is a miss. A cleared entry stays in the
            // map until an expired-cache sweep removes it.
            if (item != null)
            {
                CMHttpCacheItem data = item.get();
                if (data != null)
                {
                    // Expiry is checked on every read, so a stale hit is evicted and returned as
                    // null rather than served.
                    if (data.isExpired() == true)
                    {
                        // 超期删除
                        data.remove();
                        mContentCaches.remove(sFileName);
                    }
                    else
                    {
                        sContent = data.mContent;
                    }
                }
            }
        }
        
        mLock.writeLock().unlock();
        return sContent;
    }
    
    /**
     * @brief 获取文件缓存数据
     * @param sUrl  接口地址
     * @return  
     *          1、成功
     *              返回数据缓存的路径
     *          2、失败
     *              返回NULL
     */
    public String getFileCache(String sUrl)
    {
        if (sUrl == null || sUrl.isEmpty() == true)
        {
            return null;
        }
        
        String sPath = null;
        
        mLock.writeLock().lock();
        
        String sFileName = calcUrlCacheKey(sUrl);
        if (sFileName != null && sFileName.length() > 0)
        {
            SoftReference<CMHttpCacheItem> item = mFileCaches.get(sFileName);
            if (item != null)
            {
                CMHttpCacheItem data = item.get();
                if (data != null)
                {
                    // For file items, expiry comes from the file's last-modified time, so a
                    // deleted or missing file also counts as expired here.
                    if (data.isExpired() == true)
                    {
                        // 超期删除
                        data.remove();
                        mFileCaches.remove(sFileName);
                    }
                    else
                    {
                        sPath = data.mPath;
                    }
                }
            }
        }
        
        mLock.writeLock().unlock();
        return sPath;
    }
    
    
    /**
     * @brief 保存内容缓存数据
     * @param sUrl          接口地址
     * @param sContent      接口返回内容
     * @param nTimeout      接口返回内容有效时间，单位是毫秒
     * @return  
     *          1、成功
     *              true
     *          2、失败
     *              false
     */
    public boolean putContentCache(String sUrl, String sContent, long nTimeout)
    {
        // 解析URL并获取Url
        IMUrl url = new IMUrl(sUrl);
        // Checks run in order: parsable URL, non-null content, positive timeout in milliseconds,
        // resolvable host path, then key. Any failure returns false without touching the map.
        if (url.isInvalid())
        {
            return false;
        }        
        
        if (sContent == null)
        {
            return false;
        }
        
        if (nTimeout <= 0)
        {
            return false;
        }
        
        // 获取Host缓存的路径
        String sPath = getHostCachePath(sUrl);
        if (sPath == null || sPath.isEmpty() == true)
        {
            return false;
        }
        
        // 计算结果对应的存储key
        String sFileName = calcUrlCacheKey(sUrl);
        if (sFileName == null || sFileName.isEmpty() == true)
        {
            return false;
        }
        
        
        
        // 生成存储对象并存储
        mLock.writeLock().lock();
        
        CMHttpCacheItem data = null;
        SoftReference<CMHttpCacheItem> item = mContentCaches.get(sFileName);
        // A live item is reused in place. A missing or GC-cleared one gets a fresh item and a new
        // SoftReference that replaces the old entry.
        if (item == null || item.get() == null)
        {
            data = new CMHttpCacheItem();
            item = new SoftReference<CMHttpCacheItem>(data);
        }
        else
        {
            data = item.get();
        }
        data.mUrl = sUrl;
        data.mTimeout = nTimeout;        
        data.mContent = sContent;
        // Content ages from this call.
        data.mTime = System.currentTimeMillis();
       
        mContentCaches.put(sFileName, item);
        mLock.writeLock().unlock();

        return true;
    }
    
    /**
     * @brief 保存文件缓存数据
     * @param sUrl          接口地址
     * @param sContentPath  接口返回内容缓存路径
     * @param nTimeout      接口返回内容有效时间，单位是毫秒
     * @return  
     *          1、成功
     *              true
     *          2、失败
     *              false
     */
    public boolean putFileCache(String sUrl, String sContentPath, long nTimeout)
    {
        // 解析URL并获取Url
        IMUrl url = new IMUrl(sUrl);
        if (url.isInvalid())
        {
            return false;
        }        
        
        if (sContentPath == null)
        {
            return false;
        }
        
        if (nTimeout <= 0)
        {
            return false;
        }
        
        // 获取Host缓存的路径
        String sPath = getHostCachePath(sUrl);
        if (sPath == null || sPath.isEmpty() == true)
        {
            return false;
        }
        
        // 计算结果对应的存储key
        String sFileName = calcUrlCacheKey(sUrl);
        if (sFileName == null || sFileName.isEmpty() == true)
        {
            return false;
        }
        
        
        
        // 生成存储对象并存储
        mLock.writeLock().lock();
        
        CMHttpCacheItem data = null;
        // Reuses the live item when present, as putContentCache does, so a repeated put only
        // refreshes its URL, timeout and path.
        SoftReference<CMHttpCacheItem> item = mFileCaches.get(sFileName);
        if (item == null || item.get() == null)
        {
            data = new CMHttpCacheItem();
            item = new SoftReference<CMHttpCacheItem>(data);
        }
        else
        {
            data = item.get();
        }
        data.mUrl = sUrl;
        // No store time is recorded, because isExpired measures file items from the file's
        // last-modified time.
        data.mTimeout = nTimeout;        
        data.mPath = sContentPath;
       
        mFileCaches.put(sFileName, item);
        mLock.writeLock().unlock();

        return true;
    }
    
    /**
     * @brief 删除内容缓存
     * @param sUrl 接口地址
     * @return 
     *          1、成功
     *              true
     *          2、失败
     *              false
     */
    public boolean removeContentCache(String sUrl)
    {
        // 解析URL并获取Url
        IMUrl url = new IMUrl(sUrl);
        if (url.isInvalid())
        {
            return false;
        }
        
        String sFileName = calcUrlCacheKey(sUrl);
        if (sFileName == null || sFileName.isEmpty() == true)
        {
            return false;
        }
        
        mLock.writeLock().lock();
        // Only the map entry goes; a content item has no file on disk to delete.
        mContentCaches.remove(sFileName);
        mLock.writeLock().unlock();
        
        return true;
    }
    
    /**
     * @brief 删除文件缓存
     * @param sUrl 接口地址
     * @return 
     *          1、成功
     *              true
     *          2、失败
     *              false
     */
    public boolean removeFileCache(String sUrl)
    {
        // 解析URL并获取Url
        IMUrl url = new IMUrl(sUrl);
        if (url.isInvalid())
        {
            return false;
        }
        
        String sFileName = calcUrlCacheKey(sUrl);
        if (sFileName == null || sFileName.isEmpty() == true)
        {
            return false;
        }
        
        boolean bIsCacheRemoved = true;
        mLock.writeLock().lock();
        // The entry is removed and its recorded file deleted under the lock. If there was no
        // entry, bIsCacheRemoved stays true.
        SoftReference<CMHttpCacheItem> item = mFileCaches.remove(sFileName);        
        if (null != item)
        {
            CMHttpCacheItem data = item.get();
            if (data != null)
            {
                bIsCacheRemoved = data.remove();
            }
        }
        mLock.writeLock().unlock();
        
        boolean bIsFileRemoved = true;
        String sPath = getHostCachePath(sUrl);
        if (sPath == null || sPath.isEmpty() == true)
        {
            bIsFileRemoved = true;
        }
        else
        {
            // The URL's cached file lies in the host folder, named by the URL's key.
            File file = new File(sPath + "/" + sFileName);        
            if (file.exists() == true && file.isFile() == true)
            {
                bIsFileRemoved = file.delete();
            }
        }        
        
        // The result is true when either step succeeds. A missing entry, or no cached file in the
        // host folder, also counts as success.
        return bIsCacheRemoved | bIsFileRemoved;
    }
    
    /**
     * 缓存数据结构
     */
    public static class CMHttpCacheItem
    {
        public String mUrl;                 // 请求URL（包含了域名、路径等参数）
        public long mTimeout;               // 缓存过期时间，毫秒为单位，如果是1小时即为1*60*60*1000
        public String mContent;             // 缓存内容数据
        public String mPath;                // 缓存路径
        public long mTime;                  // 内容缓存的保存时间，毫秒
        
        // 判断是否有效
        public boolean isInvalid()
        {
            // An item is invalid without a URL, or when it has neither a non-empty path nor
            // content.
            if (mUrl == null || mUrl.isEmpty() == true)
            {
                return true;
            }
                        
            if ((mPath == null || mPath.isEmpty() == true)
                && mContent == null)
            {
                return true;
            }
            
            return false;
        }
        
        // 判断是否过期
        public boolean isExpired()
        {
            // Invalid items always count as expired, so sweeps and lookups discard them.
            if (isInvalid())
            {
                return true;
            }
            
            // An item holding content ages from the time it was stored.
            if (mContent != null)
            {
                // Example: mTime 1000 and mTimeout 3600000 expire once the clock reaches 3601000.
                return System.currentTimeMillis() >= (mTime + mTimeout);
            }
            
            if (mPath == null || mPath.isEmpty() == true)
            {
                return true;
            }
            
            // 计算缓存路径对应的时间是否超期
            File file = new File(mPath);
            if (file.exists() != true || file.isFile() != true)
            {
                return true;
            }
            
            // A file modified at time T with timeout N stays fresh only while now is below T + N.
            if (System.currentTimeMillis() < (file.lastModified() + mTimeout))
            {
                return false;
            }
            
            return true;
        }
        
        // 删除文件
        public boolean remove()
        {
            // An item without a path, such as one created by putContentCache, returns false, and
            // so does a path that no longer names a regular file.
            if (mPath == null || mPath.isEmpty() == true)
            {
                return false;
            }
            
            File file = new File(mPath);
            if (file.exists() != true || file.isFile() != true)
            {
                return false;
            }
            return file.delete();
        }
    }
}
