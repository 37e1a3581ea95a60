/*
 * Records each uncaught exception to a log file and then passes it on. init installs the single
 * instance as the process-wide default handler and keeps the handler it replaced.
 * uncaughtException has saveCrashInfo write the app version, device model, SDK level, thread name
 * and stack trace, then delegates to the saved handler. The Context given to init is used for the
 * version lookup and for the fallback directory.
 */
package com.galvirel.cbh21mobile.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.galvirel.cbh21mobile.config.Constant;
import com.galvirel.cbh21mobile.util.FileTools;
import com.galvirel.cbh21mobile.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 全局异常处理：程序未捕获的异常写入Crash日志文件，再交给系统默认的处理器
 * 
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String tag = "CrashHandler-->";
	/**
	 * Created when the class loads, so getInstance never returns null and every caller shares one
	 * handler.
	 */
	private static CrashHandler instance = new CrashHandler();
	/**
	 * 系统默认的异常处理器
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	/**
	 * 初始化，把自己设为程序的默认异常处理器
	 * 
	 * @param context
	 */
	public void init(Context context) {
		mContext = context;
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// 重复初始化时默认处理器已经是自己，不能再保存，否则会循环调用
		if (handler != this) {
			mDefaultHandler = handler;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The file is written before delegating because the default handler usually ends the
		// process. If init saved no earlier handler, the exception stops here.
		saveCrashInfo(thread, ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * 保存设备信息和异常堆栈到文件
	 */
	private void saveCrashInfo(Thread thread, Throwable ex) {
		try {
			StringBuilder sb = new StringBuilder();
			try {
				PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				sb.append("versionName=").append(pi.versionName).append('\n');
				sb.append("versionCode=").append(pi.versionCode).append('\n');
			} catch (Exception e) {
				Logger.d(tag, e);
			}
			sb.append("model=").append(Build.MODEL).append('\n');
			sb.append("sdk=").append(Build.VERSION.SDK_INT).append('\n');
			sb.append("thread=").append(thread.getName()).append('\n');
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			pw.close();
			sb.append(sw.toString());

			// SD卡不可用或目录建不了时存到程序私有目录
			File dir = new File(Constant.PATH_CRASHLOG);
			// Uses files/crashlog in private storage when the mount check fails or the directory
			// can be neither found nor created.
			if (!FileTools.checkSDcardMounted() || !(dir.exists() || dir.mkdirs())) {
				dir = new File(mContext.getFilesDir(), "crashlog");
				dir.mkdirs();
			}
			String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINA).format(new Date());
			// The name has the form crash-yyyy-MM-dd-HH-mm-ss-<epoch millis>.log; the millisecond
			// suffix keeps two crashes in one second apart.
			File file = new File(dir, "crash-" + time + "-" + System.currentTimeMillis() + ".log");
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(sb.toString().getBytes("UTF-8"));
			fos.close();
			Logger.d(tag, "crash log saved: " + file.getAbsolutePath());
		} catch (Exception e) {
			Logger.d(tag, e);
		}
	}
}
