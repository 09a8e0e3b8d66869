/*
 * Cordova plugin that, for the "installApp" action, shows a progress notification and downloads
 * the address given as its first argument into appcarrier/download on external storage, on a
 * background thread. The worker reports downloaded sizes as messages to a Handler, which updates
 * the notification's progress bar and percentage text, or shows a toast on failure. The context,
 * notification manager, notification and file length live in fields shared by execute, the worker
 * and the handler, so notification() must run before download(). The callback is answered at once,
 * before the download finishes.
 */
package com.zallario.plugins.appinstall;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zallario.ebook.BBKLYY12790.R;

import java.io.File;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class AppInstall extends CordovaPlugin {

	public static final String ACTION = "fileinstall";
	private Context context;
	private NotificationManager nm;
	private Notification notification;
	private int notification_id = 1000;
	private int length;

	@Override
	@SuppressWarnings("deprecation")
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		PluginResult result;
		// Refreshed on every call; the handler's toast and the Downloader both use this context.
		context = this.cordova.getActivity();
		if ("installApp".equals(action)) {
			String path = null;
			try {
				path = args.getString(0);
			} catch (JSONException e) {
			}

			// 创建通知
			notification();
			// 下载文件
			download(path);
			// OK is sent while the download thread is still running, so "done" does not mean the
			// file has arrived.
			result = new PluginResult(PluginResult.Status.OK, "done");

			callbackContext.sendPluginResult(result);
			callbackContext.success();
			return true;
		} else {
			// Any other action gets an ERROR result and a false return.
			result = new PluginResult(PluginResult.Status.ERROR);
			callbackContext.sendPluginResult(result);
			callbackContext.error("无效动作");
			return false;
		}
	}

	// 更新进度条
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 carries the size downloaded so far under "size"; -1 means the worker
			// failed; other codes are ignored.
			switch (msg.what) {
			case 1:
				int size = msg.getData().getInt("size");
				// 设置进度条按读取的size长度更新
				notification.contentView.setProgressBar(R.id.pb, length, size,
						false);
				// Example: size 2500 of length 10000 gives 0.25, shown as "已完成25%".
				float result = (float) size / (float) length;
				int p = (int) (result * 100);
				notification.contentView.setTextViewText(R.id.down_tv, "已完成"
						+ p + "%");
				// Reposting under the same id replaces the notification instead of adding another.
				nm.notify(notification_id, notification);
				break;
			case -1:
				Toast.makeText(context, "下载失败，请检查网络连接是否打开，或者网址是否正确。",
						Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	// 下载文件
	private void download(final String path) {
		File xxtsd = Environment.getExternalStorageDirectory();
		String xxtpath = xxtsd.getPath() + "/appcarrier/download";
		final File dir = new File(xxtpath);
		if (!dir.exists()) {
			dir.mkdir();
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// This runs on the new thread so the network work stays off the thread that
					// created the plugin.
					Downloader loader = new Downloader(context, path,
							dir, 5);
					// 设置进度条最大值
					length = loader.getFileSize();
					// The maximum is set from the file size before downloading, so later size
					// updates scale against it.
					notification.contentView.setProgressBar(R.id.pb, length, 0,
							false);
					loader.download(new DownloadProgressListener() {
						@Override
						public void onDownloadSize(int size) {
							// Each size update goes through the handler, which does the
							// notification changes in handleMessage.
							Message msg = new Message();
							msg.what = 1;
							msg.getData().putInt("size", size);
							handler.sendMessage(msg);
						}
					});

				} catch (Exception e) {
					// Any exception in setup or download ends here; the handler only shows a toast
					// and does not read the "error" text.
					Message msg = new Message();
					msg.what = -1;
					msg.getData().putString("error", "下载失败");
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	public void openFile(File file) {
		System.out.println("@@@@@@@@@@@@@@@@@@@@" + file.getName());
	}

	// 创建通知
	@SuppressWarnings("deprecation")
	private void notification() {
		nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.icon, "下载应用", System
				.currentTimeMillis());
		// Auto cancel removes the notification when the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.contentView = new RemoteViews(context.getPackageName(),
				R.layout.notification);
		// Tapping the notification opens the plugin's host activity class again.
		Intent notificationIntent = new Intent(context, this.cordova
				.getActivity().getClass());
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		notification.contentIntent = contentIntent;
		// Posted under the same fixed id that the handler reuses for its progress updates.
		nm.notify(notification_id, notification);
	}
}
