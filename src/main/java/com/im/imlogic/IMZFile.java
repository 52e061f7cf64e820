/*
 * Builds a zip archive on disk from single files or directory trees. open() chains a
 * FileOutputStream, a BufferedOutputStream and a ZipOutputStream onto a named file. addFile() and
 * addPath() then append entries, with addPath() walking directories and calling addFile() for each
 * regular file. close() must be called to finish the archive. remove() closes an open archive and
 * deletes its file.
 */
package com.im.imlogic;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class IMZFile
{
    /**
     * The three streams are opened together by open() and cleared together by close(). invalid()
     * returns true while any of them is null, so addFile() and addPath() only work when all three
     * are set.
     */
    public ZipOutputStream mZOS = null;
    /**
     * Set by each successful open() so that remove() can find the file to delete; close() does not
     * clear it.
     */
    private String mZFName = null;
    public FileOutputStream mFOS = null;
    public BufferedOutputStream mBOS = null;

    public boolean invalid()
    {
        if (null == mFOS)
        {
            return true;
        }

        if (null == mBOS)
        {
            return true;
        }

        if (null == mZOS)
        {
            return true;
        }

        return false;
    }

    /**
     * Returns 0 once the stream chain is open on zfname. Returns -1 for a null or empty name and
     * -2 if a chain is already open. Returns -10 if the file exists and isReplaceMode is false, or
     * if any stream could not be created. Returns -11 if the existing file could not be deleted.
     */
    public int open(String zfname, boolean isReplaceMode)
    {
        if (null == zfname)
        {
            return -1;
        }
        if (zfname.isEmpty())
        {
            return -1;
        }


        if (false == invalid())
        {
            return -2;
        }

        File f = new File(zfname);
        if (f.exists())
        {
            if (false == isReplaceMode)
            {
                return -10;
            }
            else
            {
                if (false == f.delete())
                {
                    return -11;
                }
            }
        }

        // Errors here are only printed; the null checks below turn a failed step into -10.
        try
        {
            mFOS = new FileOutputStream(zfname);
            mBOS = new BufferedOutputStream(mFOS);
            mZOS = new ZipOutputStream(mBOS);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        if (null == mFOS)
        {
            return -10;
        }
        if (null == mBOS)
        {
            return -10;
        }
        if (null == mZOS)
        {
            return -10;
        }

        mZFName = zfname;

        return 0;
    }

    /**
     * The ZipOutputStream is closed first so its trailing zip data is written and flushed through
     * the buffer into the file. Each field is set to null even if its close throws, which leaves
     * invalid() true and lets open() be called again.
     */
    public void close()
    {
        if (null != mZOS)
        {
            try
            {
                mZOS.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }

            mZOS = null;
        }

        if (null != mBOS)
        {
            try
            {
                mBOS.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }

            mBOS = null;
        }

        if (null != mFOS)
        {
            try
            {
                mFOS.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }

            mFOS = null;
        }

        return;
    }

    public void remove()
    {
        // Only an archive that is currently open is deleted. After close() the name is still
        // stored, but invalid() returns true, so this returns without deleting.
        if (true == invalid())
        {
            return;
        }

        close();

        File f = new File(mZFName);
        if (false == f.exists())
        {
            return;
        }

        f.delete();
    }

    /**
     * Copies the file at fpath into a new entry named zfpath. Returns -1 for a null or empty fpath
     * and -2 when no archive is open. Returns -3 or -4 when no entry name can be derived, -10 or
     * -11 when the source cannot be opened, -20 when the entry cannot be started, and -21 when
     * copying fails. Once the source is open, its streams are closed before any of these returns.
     */
    public int addFile(String fpath, String zfpath)
    {
        if (null == fpath)
        {
            return -1;
        }
        if (fpath.isEmpty())
        {
            return -1;
        }

        if (true == invalid())
        {
            return -2;
        }

        // without an entry name, use the last path segment of the source file
        if (null == zfpath || zfpath.isEmpty())
        {
            // split drops trailing empty strings, so "a/b/c.txt" gives "c.txt", "dir/" gives
            // "dir", and "/" gives an empty array, which returns -3.
            String fplist[] = fpath.split("/");
            if (null == fplist)
            {
                return -3;
            }
            if (fplist.length <= 0)
            {
                return -3;
            }

            int fplastindex = fplist.length - 1;
            zfpath = fplist[fplastindex];
            if (null == zfpath)
            {
                return -4;
            }
            if (zfpath.isEmpty())
            {
                return -4;
            }
        }

        FileInputStream fis = null;
        BufferedInputStream bis = null;

        try
        {
            fis = new FileInputStream(fpath);
            bis = new BufferedInputStream(fis);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        if (null == fis)
        {
            return -10;
        }
        if (null == bis)
        {
            try
            {
                fis.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }

            return -11;
        }

        boolean is_entry_put = false;

        ZipEntry ze = new ZipEntry(zfpath);
        try
        {
            // putNextEntry also closes any entry left open by a previous addFile(), so entries are
            // never closed explicitly here.
            mZOS.putNextEntry(ze);

            is_entry_put = true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        boolean is_buffer_added = false;
        // The data copy only runs after the entry is started, so the bytes go under zfpath.
        if (true == is_entry_put)
        {
            if (0 == addFileBuffer(bis))
            {
                is_buffer_added = true;
            }
        }

        try
        {
            bis.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        try
        {
            fis.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        if (false == is_entry_put)
        {
            return -20;
        }
        if (false == is_buffer_added)
        {
            return -21;
        }

        return 0;
    }

    /**
     * Copies bis into the current entry in reads of up to 16384 bytes until end of stream. Returns
     * 0 on success, -10 to -12 for read failures and -20 to -22 for write failures. Closing bis is
     * left to the caller.
     */
    private int addFileBuffer(BufferedInputStream bis)
    {
        int max_size_per_time = 1024 * 16;
        byte[] buffer = new byte[max_size_per_time];

        for (;;)
        {
            int length = 0;
            try
            {
                length = bis.read(buffer);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                return -10;
            }
            catch (Exception e)
            {
                e.printStackTrace();

                return -11;
            }
            catch (Throwable e)
            {
                e.printStackTrace();

                return -12;
            }

            if (-1 == length)
            {
                break;
            }

            try
            {
                mZOS.write(buffer, 0, length);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                return -20;
            }
            catch (Exception e)
            {
                e.printStackTrace();

                return -21;
            }
            catch (Throwable e)
            {
                e.printStackTrace();

                return -22;
            }
        }

        return 0;
    }


    /**
     * Adds every regular file in droot+dsub under the entry prefix zsub, and descends into
     * subdirectories while recursiveLevel is above 0. At 0, only this directory's files are added.
     * Returns -1 for an empty droot, -10 if the directory is missing, and -11 if it cannot be
     * listed or is empty. Returns -20 or -21 when a subdirectory or file fails, stopping at the
     * first failure.
     */
    public int addPath(String droot, String dsub, String zsub, final int recursiveLevel)
    {
        if (null == droot)
        {
            return -1;
        }
        if (0 >= droot.length())
        {
            return -1;
        }


        // dsub is given a trailing slash so child names can be appended directly; null or empty
        // becomes "/".
        if (null == dsub)
        {
            dsub = "/";
        }
        else if (true == dsub.isEmpty())
        {
            dsub = "/";
        }
        else
        {
            String temp = dsub.substring(dsub.length() - 1);
            if (false == temp.contentEquals("/"))
            {
                dsub = dsub + "/";
            }
        }

        File file = new File(droot + dsub);
        if (false == file.exists())
        {
            return -10;
        }

        File[] files = file.listFiles();
        if (null == files)
        {
            return -11;
        }
        if (0 >= files.length)
        {
            return -11;
        }

        // zsub gets the same treatment, so with a null zsub an entry name starts with a slash,
        // e.g. "/a.txt".
        if (null == zsub)
        {
            zsub = "/";
        }
        else if (true == zsub.isEmpty())
        {
            zsub = "/";
        }
        else
        {
            byte[] temp = null;

            try
            {
                temp = zsub.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            boolean is_zsub_end_with_slash = false;
            if (null != temp)
            {
                if (0 < temp.length)
                {
                    if ('/' == temp[temp.length - 1])
                    {
                        is_zsub_end_with_slash = true;
                    }
                }
            }

            if (false == is_zsub_end_with_slash)
            {
                zsub = zsub + "/";
            }
        }

        for (int i = 0; i < files.length; ++i)
        {
            File f = files[i];

            if (true == f.isDirectory())
            {
                if (recursiveLevel > 0)
                {
                    // Example: with droot "/data", dsub null and recursiveLevel 1, a directory
                    // "logs" recurses with dsub "/logs" and zsub "/logs". Both become "/logs/", so
                    // x.txt inside it is stored as "/logs/x.txt". An empty subdirectory returns
                    // -11, which makes this call return -20.
                    if (0 != addPath(droot, dsub + f.getName(), zsub + f.getName(), recursiveLevel - 1))
                    {
                        return -20;
                    }
                }
            }
            else if (true == f.isFile())
            {
                // The source path inserts another slash before dsub, e.g. "/data" + "/" + "/" +
                // "a.txt" gives "/data//a.txt".
                if (0 != addFile(droot + "/" + dsub + f.getName(), zsub + f.getName()))
                {
                    return -21;
                }
            }
        }


        return 0;
    }

}
