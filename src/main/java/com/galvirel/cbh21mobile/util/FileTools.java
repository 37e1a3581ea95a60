/*
 * Static file helpers for local storage. Directory creation feeds creatFile and downloadFile;
 * downloadFile streams an HTTP GET into a file, and updateFile reports its outcome through a
 * Handler message. clearCacheFolder and getFileSize walk directory trees recursively. Streams are
 * closed through closeQuietly, and caught I/O errors are logged and turned into false, null or
 * zero results.
 */
package com.galvirel.cbh21mobile.util;

import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件操作工具类
 */
public class FileTools {

    private static final String tag = "FileTools-->";

    /** 下载超时时间（毫秒） **/
    private static final int TIMEOUT = 30 * 1000;

    /** updateFile 通过 handler 通知结果时的消息 what **/
    private static final int DOWNLOAD_SUCCESS = 1;
    private static final int DOWNLOAD_FAILURE = 0;

    /**
     * 检查SD卡是否已挂载（可读写）
     */
    public static boolean checkSDcardMounted() {
        // Comparing from the constant side keeps a null state from throwing; a read-only mount
        // reports a different state and gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 清除缓存：删除 dir 下（含子目录）最后修改时间不晚于 curTime 的文件和空目录，返回删除的文件个数。
     * dir 本身是文件时直接按同样的规则删除它；dir 目录本身保留。
     */
    public static int clearCacheFolder(File dir, long curTime) {
        int deletedFiles = 0;
        if (dir == null || !dir.exists()) {
            return deletedFiles;
        }
        if (dir.isFile()) {
            // A plain file is deleted only when its last-modified time is at or before curTime;
            // for example, a file modified at 5000 with curTime 5000 is removed.
            if (dir.lastModified() <= curTime && dir.delete()) {
                deletedFiles++;
            }
            return deletedFiles;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return deletedFiles;
        }
        try {
            for (File child : children) {
                if (child.isDirectory()) {
                    // Recursion runs first so the subdirectory can be emptied before the check
                    // below. The removed directory itself is not added to the count, and its own
                    // timestamp is ignored.
                    deletedFiles += clearCacheFolder(child, curTime);
                    // 子目录清空后一并删除
                    String[] left = child.list();
                    if (left == null || left.length == 0) {
                        child.delete();
                    }
                } else if (child.lastModified() <= curTime) {
                    if (child.delete()) {
                        deletedFiles++;
                    }
                }
            }
        } catch (Exception e) {
            // A failure stops the loop for the remaining siblings, but the count gathered so far
            // is still returned.
            Logger.d(tag, "clearCacheFolder: " + e.toString());
        }
        return deletedFiles;
    }

    /**
     * 目录不存在时创建，返回目录最终是否存在
     */
    public static boolean createDirIfNotExists(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            return file.mkdirs();
        }
        // An existing path that is a plain file yields false, so callers treat it like a failed
        // creation.
        return file.isDirectory();
    }

    /**
     * 取目录下最后修改的文件，目录不存在或没有文件时返回 null
     */
    public static File getLastFile(String dir) {
        if (dir == null) {
            return null;
        }
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return null;
        }
        File lastFile = null;
        for (File f : files) {
            // Only plain files at this level are compared, and subdirectories are skipped; with
            // >=, a later entry in listFiles order wins a timestamp tie.
            if (f.isFile() && (lastFile == null || f.lastModified() >= lastFile.lastModified())) {
                lastFile = f;
            }
        }
        return lastFile;
    }

    /**
     * 计算文件或目录（含子目录）的总大小，单位字节
     */
    public static long getFileSize(File f) {
        if (f == null || !f.exists()) {
            return 0;
        }
        if (f.isFile()) {
            return f.length();
        }
        long size = 0;
        // A directory that cannot be listed returns null and adds nothing to the total.
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFileSize(child);
            }
        }
        return size;
    }

    /**
     * 下载文件到 dir 目录下的 fileName，成功返回 true。下载失败时删除不完整的文件。
     * 网络操作，须在子线程调用。
     */
    public static boolean downloadFile(String url, String dir, String fileName) {
        if (url == null || dir == null || fileName == null) {
            return false;
        }
        // The target directory must exist before FileOutputStream can create the file.
        if (!createDirIfNotExists(dir)) {
            return false;
        }
        File file = new File(dir, fileName);
        HttpURLConnection conn = null;
        InputStream is = null;
        OutputStream os = null;
        boolean success = false;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("GET");
            // Any status other than 200, including other 2xx codes, is treated as failure without
            // reading the body.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                os = new FileOutputStream(file);
                byte[] buffer = new byte[8 * 1024];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
                os.flush();
                success = true;
            } else {
                Logger.d(tag, "downloadFile: " + url + " code " + conn.getResponseCode());
            }
        } catch (Exception e) {
            Logger.d(tag, "downloadFile: " + e.toString());
        } finally {
            // Streams are closed before the cleanup below so that the partial file is released
            // before it is deleted.
            closeQuietly(is);
            closeQuietly(os);
            if (conn != null) {
                conn.disconnect();
            }
        }
        // On failure any file with this name is removed, including a previous copy when the server
        // answered with a non-200 code.
        if (!success && file.exists()) {
            file.delete();
        }
        return success;
    }

    /**
     * 下载文件（如图片）保存到 dir 目录下的 fileName，已存在的同名文件被覆盖。
     * handler 不为 null 时，完成后发送消息：what 为 1 表示成功、0 表示失败，obj 为文件路径。
     */
    public static void updateFile(String url, String fileName, String dir, Handler handler) {
        // The download runs on the calling thread. The argument order here is (url, fileName,
        // dir), while downloadFile takes (url, dir, fileName).
        boolean success = downloadFile(url, dir, fileName);
        if (handler != null) {
            // The path is sent on failure too, so a receiver must check what before using the
            // file.
            handler.obtainMessage(success ? DOWNLOAD_SUCCESS : DOWNLOAD_FAILURE, new File(dir, fileName).getPath())
                    .sendToTarget();
        }
    }

    /**
     * 创建目录 dir 和其中的文件 fileName（已存在则不变），返回该文件；创建失败返回 null
     */
    public static File creatFile(String dir, String fileName) {
        if (!createDirIfNotExists(dir)) {
            return null;
        }
        File file = new File(dir, fileName);
        try {
            if (!file.exists()) {
                // An existing file is returned untouched; the createNewFile result is not checked.
                file.createNewFile();
            }
        } catch (IOException e) {
            Logger.d(tag, "creatFile: " + e.toString());
            return null;
        }
        return file;
    }

    /**
     * 以 UTF-8 把字符串写入文件（覆盖原内容）
     */
    public static void writeByFileOutputStream(String path, String data) {
        if (path == null || data == null) {
            return;
        }
        FileOutputStream fos = null;
        try {
            // Parent directories are not created here; a missing one makes the constructor throw,
            // which is caught and logged.
            fos = new FileOutputStream(path);
            fos.write(data.getBytes("UTF-8"));
            fos.flush();
        } catch (IOException e) {
            Logger.d(tag, "writeByFileOutputStream: " + e.toString());
        } finally {
            closeQuietly(fos);
        }
    }

    /**
     * Close failures are swallowed so that cleanup in finally blocks never changes the outcome
     * already decided.
     */
    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }
}
