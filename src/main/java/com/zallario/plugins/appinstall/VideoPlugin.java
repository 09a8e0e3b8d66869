/*
 * Plays a video in a floating dialog placed at pixel coordinates sent from JavaScript, and copies
 * a bundled asset to local storage so it can be played. execute maps each action to work: play
 * schedules playVideo on the UI thread, init copies the asset once, close dismisses the dialog,
 * and the three flag actions read static state. The dialog, VideoView, executor, callback and
 * flags are static, so every plugin instance and the static closeDialog share one player. A play
 * request's callback gets its later result only from the prepared, completion or error listener.
 */
package com.zallario.plugins.appinstall;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.VideoView;

import com.zallario.ebook.BBKLYY12790.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;

public class VideoPlugin extends CordovaPlugin {
	public static final String ACTION_PLAY = "play";
	public static final String ACTION_INIT = "init";
	public static final String ACTION_CLOSE = "close";
	public static final String ACTION_FLAG = "flag";
	public static final String ACTION_ERROR_FLAG = "errorFlag";
	public static final String ACTION_PAUSE_FLAG = "pauseFlag";
	public static final String ACTION_WINDOW_FLAG = "windowFlag";
	/**
	 * True from a fully finished playVideo setup until closeDialog dismisses the dialog; the
	 * windowFlag action reports it.
	 */
	public static boolean flag = false;
	/**
	 * Set by the media error listener and reset at the start of the next playVideo.
	 */
	public static boolean errorFlag = false;
	/**
	 * Follows the play button: true after it pauses, false after it resumes or a new video starts.
	 */
	public static boolean isPause = false;
	/**
	 * Replaced on each play action, so completion and error results go to the most recent play
	 * request.
	 */
	private static CallbackContext currentCallback;
	private static ScheduledExecutorService scheduledExecutorService;
	private Handler handler;
	private LinearLayout progress;
	private TextView totaltime;
	private SeekBar videoSeekBar;
	private ImageView playButton;
	private View mediaControllerLayout;
	private FrameLayout vLayout;
	private boolean mediaControllerVisible = false;
	public static Dialog dialog;
	/**
	 * Null until the first playVideo; static so the static isPlaying can read it.
	 */
	private static VideoView videoView;

	/**
	 * Returns true for every known action, even when its arguments fail to parse, and false only
	 * for an unknown action; each reply sends a PluginResult and then success or error on the same
	 * context.
	 */
	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
		if (ACTION_PLAY.equals(action)) {
			currentCallback = callbackContext;
			try {
				// Arguments arrive as name, type, left, top, height, width, while playVideo takes
				// left, top, height, width, type, path; a missing or mistyped entry throws
				// JSONException.
				final String videoName = data.getString(0);
				final String type = data.getString(1);
				final int left = data.getInt(2);
				final int top = data.getInt(3);
				final int height = data.getInt(4);
				final int width = data.getInt(5);
				cordova.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						playVideo(left, top, height, width, type, videoName);
					}
				});
				// Returns before the video is set up; no result for the playback itself is sent
				// here.
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
				PluginResult result = new PluginResult(Status.ERROR);
				callbackContext.sendPluginResult(result);
				callbackContext.error("");
				return true;
			}
		} else if (ACTION_INIT.equals(action)) {
			try {
				final String inFileName = data.getString(0);//原视频文件
				final String outFileName = data.getString(1);//copy到的地址
				File file = new File(outFileName);
				// An existing output file is kept as it is, so the copy runs only once per path.
				if (!file.exists()) {
					// The parent directory is the text before the last slash, e.g. /sdcard/v/a.mp4
					// gives /sdcard/v; a name with no slash makes substring throw, and the catch
					// below turns that into an error result.
					final String fileDirPath = outFileName.substring(0, outFileName.lastIndexOf("/"));
					File fileDir = new File(fileDirPath);
					if (!fileDir.exists()) {
						fileDir.mkdirs();
					}
					copyVideoFile(inFileName, outFileName);
				}
				PluginResult result = new PluginResult(Status.OK, true);
				callbackContext.sendPluginResult(result);
				callbackContext.success();
				return true;
			} catch (final Exception e) {
				e.printStackTrace();
				PluginResult result = new PluginResult(Status.ERROR, false);
				callbackContext.sendPluginResult(result);
				callbackContext.error("");
				return true;
			}
		} else if (ACTION_CLOSE.equals(action)) {
			closeDialog();
			PluginResult result = new PluginResult(Status.OK);
			callbackContext.sendPluginResult(result);
			callbackContext.success();
			return true;
		} else if (ACTION_FLAG.equals(action)) {
			// Reports whether the VideoView is playing right now, not whether the dialog is open.
			PluginResult result = new PluginResult(Status.OK, isPlaying());
			callbackContext.sendPluginResult(result);
			callbackContext.success();
			return true;
		} else if (ACTION_ERROR_FLAG.equals(action)) {
			PluginResult result = new PluginResult(Status.OK, errorFlag);
			callbackContext.sendPluginResult(result);
			callbackContext.success();
			return true;
		}else if (ACTION_PAUSE_FLAG.equals(action)) {
			PluginResult result = new PluginResult(Status.OK, isPause);
			callbackContext.sendPluginResult(result);
			callbackContext.success();
			return true;
		}else if (ACTION_WINDOW_FLAG.equals(action)) {
			PluginResult result = new PluginResult(Status.OK, flag);
			callbackContext.sendPluginResult(result);
			callbackContext.success();
			return true;
		}
		PluginResult result = new PluginResult(Status.ERROR);
		callbackContext.sendPluginResult(result);
		callbackContext.error("");
		return false;
	}
	OnClickListener videoViewOnClickListener = new OnClickListener() {
		// Tapping the video area flips the control bar between visible and invisible, using
		// mediaControllerVisible as the current state.
		@Override
		public void onClick(View v) {
			if (mediaControllerVisible) {
				mediaControllerLayout.setVisibility(View.INVISIBLE);// 将当前的layout设置invisible
				mediaControllerVisible = false;
			} else {// 判斷videoControllerLayout的狀態為invisible
				mediaControllerLayout.setVisibility(View.VISIBLE);// 将當前的layout设置visible
				mediaControllerVisible = true;
			}
		}
	};

	/**
	 * Runs on the UI thread via execute. Any earlier player is closed first; then the layout is
	 * inflated, listeners are wired and the dialog is shown, and only after that is the video
	 * source set.
	 */
	public synchronized void playVideo(int left, int top, int height,
			int width, String type, String videoPath) {
		try {
			closeDialog();
			errorFlag = false;
			isPause = false;
			View contentView = cordova.getActivity().getLayoutInflater().inflate(R.layout.video, null);
			videoView = (VideoView) contentView.findViewById(R.id.videoView);
			// A new executor per video; closeDialog shuts it down, which ends the previous video's
			// progress updates.
			scheduledExecutorService = Executors.newScheduledThreadPool(2);
			// Created here on the UI thread, so runnables posted to it touch views on that thread.
			handler = new Handler();
			progress = (LinearLayout) contentView.findViewById(R.id.progress);
			totaltime = (TextView) contentView.findViewById(R.id.totaltime);
			videoSeekBar = (SeekBar) contentView.findViewById(R.id.videoSeekBar);
			videoSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						// Maps bar position to milliseconds, e.g. progress 50 of max 100 on a
						// 200000 ms video seeks to 100000 ms; setProgress calls from the timer
						// arrive with fromUser false and do not seek.
						videoView.seekTo((int) (progress * 1.0 / seekBar.getMax() * videoView.getDuration()));
						seekBar.setProgress(progress);
					}
				}
			});
			playButton = (ImageView) contentView.findViewById(R.id.playButton);
			playButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Pause and resume keep isPause in step for the pauseFlag action.
					if (videoView.isPlaying()) {
						videoView.pause();
						isPause = true;
						playButton.setImageResource(R.drawable.vp_play_shadow);
					} else {
						videoView.start();
						isPause = false;
						playButton.setImageResource(R.drawable.vp_pause_shadow);
					}
				}
			});
			mediaControllerLayout = contentView.findViewById(R.id.mediaControllerLayout);
			vLayout = (FrameLayout) contentView.findViewById(R.id.vLayout);
			vLayout.setOnClickListener(videoViewOnClickListener);
			videoView.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
					try {
						// Blocks the listener's thread for 400 ms before the loading indicator is
						// hidden.
						Thread.sleep(400);
						progress.setVisibility(View.INVISIBLE);
						// After a 1000 ms delay and then every 1000 ms, the timer posts an update
						// to the handler so views are changed only on the UI thread.
						scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
							@Override
							public void run() {
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (videoView.isPlaying()) {
											// Float division keeps the ratio fractional, e.g.
											// 30000 ms of 120000 ms with max 100 sets progress 25,
											// where integer division would give 0.
											float current = videoView.getCurrentPosition();
											int total = videoView.getDuration();
											// The label shows the total duration, not the elapsed
											// time.
											totaltime.setText(getTimeFormatValue(total));
											videoSeekBar.setProgress((int) (current / total * videoSeekBar.getMax()));
										}
									}
								});
							}
						}, 1000, 1000, TimeUnit.MILLISECONDS);
					} catch (Exception e) {
						closeDialog();
						currentCallback.error("1");
						e.printStackTrace();
					}
				}
			});
			// 播放完成监听
			videoView.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					closeDialog();
					// OK with value 1 marks normal completion; failures send the error string "1"
					// instead.
					PluginResult result = new PluginResult(Status.OK, 1);
					currentCallback.sendPluginResult(result);
					currentCallback.success();
				}
			});
			// 设定窗口
			dialog = new Dialog(cordova.getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(contentView);
			Window mwindow = dialog.getWindow();
			WindowManager.LayoutParams lp = mwindow.getAttributes();
			// With LEFT|TOP gravity, x and y are offsets from the top-left corner.
			lp.x = left;
			lp.y = top;
			lp.height = height;
			lp.width = width;
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			// This assignment replaces all window flags with FLAG_NOT_FOCUSABLE, so key input goes
			// to the window behind the video.
			lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			mwindow.setAttributes(lp);
			dialog.show();
			// Type 0 is a file path and type 1 a URI whose #packagename# placeholder becomes the
			// app's package name; any other type sets no source, so nothing plays.
			if ("0".equals(type)) {
				videoView.setVideoPath(videoPath);
			} else if ("1".equals(type)) {
				String uri = videoPath;
				if(videoPath.contains("#packagename#")){
					uri = videoPath.replace("#packagename#", cordova.getActivity().getPackageName());
				}
				videoView.setVideoURI(Uri.parse(uri));
			}

			// A height of exactly 40 leaves the control bar as the layout defines it; every other
			// height hides it until the user taps the video.
			if (height != 40) {
				mediaControllerLayout.setVisibility(View.INVISIBLE);
				mediaControllerVisible = false;
			}

			videoView.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					closeDialog();
					currentCallback.error("1");
					errorFlag = true;
					// Returning true marks the error as handled, so MediaPlayer does not also call
					// the completion listener and send OK.
					return true;
				}
			});

			videoView.setFocusable(true);
			videoView.requestFocus();
			// Reached only when every step above succeeded.
			flag = true;
		} catch (Exception e) {
			// Failures are only logged; the play callback then gets no result from this call.
			Log.e("", e.toString());
		}
	}

	/**
	 * Turns milliseconds into hh:mm:ss, e.g. 3725000 gives hours 1, minutes 2 and seconds 5, shown
	 * as 01:02:05.
	 */
	private static String getTimeFormatValue(long time) {
		return MessageFormat.format("{0,number,00}:{1,number,00}:{2,number,00}", time / 1000 / 60 / 60, (time / 1000 / 60) % 60, (time / 1000) % 60);
	}

	/**
	 * Does nothing unless the dialog is showing; shutdown lets a running update finish but starts
	 * no new ones, and no callback is sent here.
	 */
	public static void closeDialog() {
		try {
			if (dialog != null && dialog.isShowing()) {
				scheduledExecutorService.shutdown();
				dialog.dismiss();
				flag = false;
			}
		} catch (Exception e) {
			Log.e("", e.toString());
		}
	}

	//判断视频是否播放中
	public static boolean isPlaying() {
		// False before any video has been created.
		return videoView != null && videoView.isPlaying();

	}

	// 从assets目录中复制视频文件
	private void copyVideoFile(String inFileName, String outFileName) throws IOException {
		// Copies the asset in 1024-byte chunks until read returns -1 or 0; the nested finally
		// blocks close the input even when opening the output fails.
		InputStream myInput = cordova.getActivity().getAssets().open(inFileName);
		try {
			OutputStream myOutput = new FileOutputStream(outFileName);
			try {
				byte[] buffer = new byte[1024];
				int length = myInput.read(buffer);
				while (length > 0) {
					myOutput.write(buffer, 0, length);
					length = myInput.read(buffer);
				}
				myOutput.flush();
			} finally {
				myOutput.close();
			}
		} finally {
			myInput.close();
		}
	}
}
