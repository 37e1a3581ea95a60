/*
 * Keeps a process-wide, in-memory table of download tasks that DownloadService works through.
 * enqueue turns a Request into a DownloadInfo with the next id and notifies the content URI. The
 * service's observer hears that and calls nextPendingDownload, which claims tasks in registration
 * order by moving them from pending to running. query copies matching tasks into a MatrixCursor
 * snapshot. remove drops tasks, deletes their files and sets the deleted flag that the download
 * loop polls. All access to the shared map and the id counter holds the map's lock.
 */
package com.galvirel.cbh21mobile.common.download;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 程序自己的下载管理器：登记下载任务、查询任务状态、删除任务。
 * 任务保存在内存中，由DownloadService逐个下载，每个任务结束时发出
 * "android.intent.action.DOWNLOAD_COMPLETE"广播，附带"extra_download_id"。
 * 
 */
public class DownloadManager {

    /** 下载结束的广播 **/
    public static final String ACTION_DOWNLOAD_COMPLETE = "android.intent.action.DOWNLOAD_COMPLETE";
    /** 广播中下载任务ID的Key **/
    public static final String EXTRA_DOWNLOAD_ID = "extra_download_id";

    /** 查询结果的列 **/
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_LOCAL_FILENAME = "local_filename";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_TOTAL_SIZE_BYTES = "total_size";
    public static final String COLUMN_BYTES_DOWNLOADED_SO_FAR = "bytes_so_far";

    /** 任务状态 **/
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_SUCCESSFUL = 8;
    public static final int STATUS_FAILED = 16;

    /**
     * Sets the column order of the cursor; the row built in query must list its values in this
     * same order.
     */
    private static final String[] COLUMNS = new String[] { COLUMN_ID, COLUMN_URI, COLUMN_DESCRIPTION,
            COLUMN_LOCAL_FILENAME, COLUMN_STATUS, COLUMN_TOTAL_SIZE_BYTES, COLUMN_BYTES_DOWNLOADED_SO_FAR };

    /**
     * 全部下载任务，按登记顺序，所有实例共用
     */
    private static final Map<Long, DownloadInfo> sDownloads = new LinkedHashMap<Long, DownloadInfo>();
    /**
     * Shared by all instances and only read or advanced under the sDownloads lock, so ids start at
     * 1 and are unique within the process.
     */
    private static long sNextId = 1;

    private ContentResolver mResolver;
    private String mPackageName;

    public DownloadManager(ContentResolver resolver, String packageName) {
        mResolver = resolver;
        mPackageName = packageName;
    }

    /**
     * 任务变化时通知的地址，DownloadService监听它
     */
    public static Uri getContentUri(String packageName) {
        return Uri.parse("content://" + packageName + "/downloads");
    }

    /**
     * 登记一个下载任务
     * 
     * @param request
     *            下载请求
     * @param showNotification
     *            下载结束时是否显示通知
     * @return 任务ID
     */
    public long enqueue(Request request, boolean showNotification) {
        DownloadInfo info = new DownloadInfo();
        info.uri = request.mUri;
        info.description = request.mDescription;
        // The destination path is fixed here at enqueue time, so later changes to the Request do
        // not move the file.
        info.file = request.getDestinationFile();
        info.showNotification = showNotification;
        synchronized (sDownloads) {
            info.id = sNextId++;
            sDownloads.put(info.id, info);
        }
        // Notifies outside the lock; this wakes the observer in DownloadService, which starts
        // pending work.
        mResolver.notifyChange(getContentUri(mPackageName), null);
        return info.id;
    }

    /**
     * 查询下载任务
     * 
     * @param query
     *            查询条件
     * @return 每个任务一行
     */
    public Cursor query(Query query) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        synchronized (sDownloads) {
            for (DownloadInfo info : sDownloads.values()) {
                // A Query with no filter matches every task, and rows come out in registration
                // order because the map is a LinkedHashMap.
                if (query.matches(info.id)) {
                    cursor.addRow(new Object[] { info.id, info.uri.toString(), info.description,
                            info.file.getAbsolutePath(), info.status, info.totalBytes, info.currentBytes });
                }
            }
        }
        return cursor;
    }

    /**
     * 删除下载任务及已下载的文件，正在下载的任务会被中止
     * 
     * @param ids
     *            任务ID
     * @return 删除的任务数
     */
    public int remove(long... ids) {
        int count = 0;
        synchronized (sDownloads) {
            // Unknown or repeated ids are skipped: remove(5, 5) finds nothing on the second pass,
            // so it counts at most 1.
            for (long id : ids) {
                DownloadInfo info = sDownloads.remove(id);
                if (info != null) {
                    // The flag is set before the file is deleted, so a download thread still
                    // reading sees it and stops.
                    info.deleted = true;
                    info.file.delete();
                    count++;
                }
            }
        }
        if (count > 0) {
            mResolver.notifyChange(getContentUri(mPackageName), null);
        }
        return count;
    }

    /**
     * 取出下一个等待中的任务并标记为下载中，没有时返回null，供DownloadService调用
     */
    public static DownloadInfo nextPendingDownload() {
        synchronized (sDownloads) {
            for (DownloadInfo info : sDownloads.values()) {
                // Status is checked and set under one lock, so two callers can never claim the
                // same task.
                if (info.status == STATUS_PENDING) {
                    info.status = STATUS_RUNNING;
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * 一个下载任务
     */
    public static class DownloadInfo {
        public long id;
        public Uri uri;
        public CharSequence description;
        public File file;
        public boolean showNotification;
        /**
         * These fields are written by the download thread and read by query on other threads,
         * hence volatile. totalBytes stays -1 until the download sets it.
         */
        public volatile int status = STATUS_PENDING;
        public volatile long totalBytes = -1;
        public volatile long currentBytes = 0;
        /** 任务已被删除，下载线程看到后中止 **/
        public volatile boolean deleted = false;
    }

    /**
     * 下载请求
     */
    public static class Request {
        private Uri mUri;
        private CharSequence mDescription;
        private String mDirType;
        private String mSubPath;

        public Request(Uri uri) {
            mUri = uri;
        }

        /**
         * 保存到公共目录下
         * 
         * @param dirType
         *            公共目录类型，如Environment.DIRECTORY_DOWNLOADS
         * @param subPath
         *            目录下的路径，为空时取下载地址中的文件名
         */
        public Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            mDirType = dirType;
            mSubPath = subPath;
            return this;
        }

        public Request setDescription(CharSequence description) {
            mDescription = description;
            return this;
        }

        File getDestinationFile() {
            File dir = Environment.getExternalStoragePublicDirectory(
                    mDirType != null ? mDirType : Environment.DIRECTORY_DOWNLOADS);
            String subPath = mSubPath;
            // An empty or null subPath falls back to a name guessed from the URL, e.g.
            // .../files/report.pdf gives report.pdf. A null dirType means the public Downloads
            // directory.
            if (TextUtils.isEmpty(subPath)) {
                subPath = URLUtil.guessFileName(mUri.toString(), null, null);
            }
            return new File(dir, subPath);
        }
    }

    /**
     * 查询条件
     */
    public static class Query {
        private long[] mIds;

        public Query setFilterById(long... ids) {
            mIds = ids;
            return this;
        }

        boolean matches(long id) {
            // A null array means no filter was set. setFilterById() with no ids stores an empty
            // array, which matches nothing.
            if (mIds == null) {
                return true;
            }
            for (long i : mIds) {
                if (i == id) {
                    return true;
                }
            }
            return false;
        }
    }
}
