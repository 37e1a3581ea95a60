/*
 * Runs the download tasks queued in DownloadManager on one background thread. The observer on the
 * manager's content URI, onCreate and each start command all call startPendingDownloads. That
 * method submits a job that keeps claiming pending DownloadInfo objects until none remain.
 * download fetches each one over HTTP into its file, records the outcome in status and broadcasts
 * the completion. The executor is single-threaded, so extra jobs just find nothing pending, and
 * only one download runs at a time.
 */
package com.galvirel.cbh21mobile.common.download.components;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.common.download.DownloadManager;
import com.galvirel.cbh21mobile.common.download.DownloadManager.DownloadInfo;
import com.galvirel.cbh21mobile.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载服务：监听DownloadManager的任务变化，在后台线程中逐个下载等待中的任务，
 * 每个任务结束时发出下载结束广播
 * 
 */
public class DownloadService extends Service {
	private static final String tag = "DownloadService-->";

	/** 单线程，任务按登记顺序逐个下载 **/
	private ExecutorService mExecutor;
	private ContentObserver mObserver;

	@Override
	public void onCreate() {
		super.onCreate();
		mExecutor = Executors.newSingleThreadExecutor();
		mObserver = new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				startPendingDownloads();
			}
		};
		// The true flag also delivers changes to URIs below the downloads path.
		getContentResolver().registerContentObserver(DownloadManager.getContentUri(getPackageName()), true,
				mObserver);
		// 服务启动前登记的任务
		startPendingDownloads();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startPendingDownloads();
		// START_STICKY asks the system to recreate the service if its process is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(mObserver);
		mExecutor.shutdownNow();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private synchronized void startPendingDownloads() {
		// Once onDestroy has shut the executor down, execute would throw
		// RejectedExecutionException, so late calls are ignored.
		if (mExecutor.isShutdown()) {
			return;
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				DownloadInfo info;
				while ((info = DownloadManager.nextPendingDownload()) != null) {
					download(info);
				}
			}
		});
	}

	/**
	 * 下载一个任务并通知结果
	 */
	private void download(DownloadInfo info) {
		boolean success = false;
		HttpURLConnection conn = null;
		try {
			File parent = info.file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			conn = (HttpURLConnection) new URL(info.uri.toString()).openConnection();
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// getContentLength returns -1 when the server sends no length, so the total can
				// stay unknown.
				info.totalBytes = conn.getContentLength();
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(info.file);
				byte[] buf = new byte[8192];
				int len;
				// 任务被删除时中止
				while (!info.deleted && (len = is.read(buf)) != -1) {
					fos.write(buf, 0, len);
					info.currentBytes += len;
				}
				fos.close();
				is.close();
				// A task removed mid-transfer leaves the loop early without an exception but still
				// does not count as a success.
				success = !info.deleted;
			} else {
				Logger.d(tag, "response code " + conn.getResponseCode() + " for " + info.uri);
			}
		} catch (Exception e) {
			Logger.d(tag, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// A removed task gets no status change, broadcast or notification; only its partial file
		// is deleted.
		if (info.deleted) {
			// 已删除的任务不再通知
			info.file.delete();
			return;
		}
		if (!success) {
			info.file.delete();
		}
		// Failures send the same broadcast, so listeners must read status through query to tell
		// the outcomes apart.
		info.status = success ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED;

		Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// setPackage limits the broadcast to receivers in this app.
		intent.setPackage(getPackageName());
		intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, info.id);
		sendBroadcast(intent);

		if (info.showNotification) {
			showNotification(info, success);
		}
	}

	/**
	 * 下载结束的通知，下载成功时点击打开文件
	 */
	@SuppressWarnings("deprecation")
	private void showNotification(DownloadInfo info, boolean success) {
		String title = TextUtils.isEmpty(info.description) ? info.file.getName() : info.description.toString();
		Notification.Builder builder = new Notification.Builder(this)
				.setSmallIcon(R.drawable.logo)
				.setContentTitle(title)
				.setContentText(success ? "下载完成" : "下载失败")
				.setAutoCancel(true);
		if (success) {
			Intent open = new Intent(Intent.ACTION_VIEW);
			// Example: report.pdf gives extension pdf and type application/pdf. An unknown
			// extension leaves the type null.
			String ext = MimeTypeMap.getFileExtensionFromUrl(info.file.getName());
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			open.setDataAndType(Uri.fromFile(info.file), mimeType);
			open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The task id is both the request code and the notification id, so each task keeps its
			// own notification and open action.
			builder.setContentIntent(PendingIntent.getActivity(this, (int) info.id, open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.notify((int) info.id, builder.build());
	}
}
