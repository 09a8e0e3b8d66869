/*
 * Shows a floating drawing pad over the host activity and stores its picture as a PNG. A
 * "tablet.open" broadcast inflates the pad, wires the size, colour and eraser buttons to one
 * shared Paint and shows it in a positioned dialog; "tablet.close" dismisses it. MyView loads the
 * PNG into an off-screen bitmap when sized and burns each stroke into it. On every finger lift it
 * starts a SaveBitmapthread that writes the bitmap back through the synchronized saveBitmap.
 */
package com.zallario.plugins.appinstall;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zallario.ebook.BBKLYY12790.BBKLYY12790Activity;
import com.zallario.ebook.BBKLYY12790.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.api.PluginResult;

class TabletOpenReceiver extends BroadcastReceiver {
	/**
	 * Used when the given path is empty; path and name are joined directly, so fileName "p1" with
	 * an empty path gives "sdcard/DCIM/100ANDRO/p1.png", and a non-empty path needs its own
	 * trailing separator.
	 */
	static final String DefaultPath="sdcard/DCIM/100ANDRO/";
	String callBackId = "";
	String path;
	String fileName;
	int BitmapWidth;
	int BitmapHeight;
	/**
	 * Holds the committed strokes; created in MyView.onSizeChanged, drawn on in touch_up and
	 * written out by SaveBitmapthread.
	 */
	private Bitmap mBitmap;
	
	private ImageView closeBtn;//关闭按钮
	private ImageView thinBtn;
	private ImageView midBtn;
	private ImageView thickBtn;
	private ImageView blueBtn;
	private ImageView greenBtn;
	private ImageView redBtn;
	private ImageView yellowBtn;
	private ImageView eraserBtn;
	/**
	 * Shared by the live path in onDraw, the commit in touch_up and every button listener, so a
	 * button press also restyles the stroke in progress.
	 */
	private Paint mPaint;
	public static WebView webView;
	/**
	 * Static so the receiver built for a close broadcast, a different instance from the one that
	 * opened the pad, can reach and dismiss this dialog.
	 */
	public static Dialog dialog;
	public static Activity activity;// 宿主activity
	TabletPlugin tabletPlugin;

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("tablet.open".equals(intent.getAction())) {
			OpenTablet(intent);
		} else if ("tablet.close".equals(intent.getAction())) {
			CloseTablet();
		}
	}

	public void setTabletPlugin(TabletPlugin tabletPlugin) {
		this.tabletPlugin = tabletPlugin;
	}

	public void setCallBackId(String id) {
		this.callBackId = id;
	}

	/**
	 * Does nothing while a dialog is showing, so a repeated open keeps the current pad and
	 * drawing. Intent extras give the file, bitmap size and window geometry; the defaults only
	 * matter when an extra is absent.
	 */
	private void OpenTablet(Intent intent) {
		if (dialog == null || !dialog.isShowing()) {
			activity = BBKLYY12790Activity.activity;
			LayoutInflater mInflater = activity.getLayoutInflater();
			View view = mInflater.inflate(R.layout.tablet, null);
			RelativeLayout paintLayout = (RelativeLayout)view.findViewById(R.id.view_layout);
			paintLayout.addView(new MyView(activity));
			closeBtn = (ImageView) view.findViewById(R.id.close);
			thinBtn = (ImageView) view.findViewById(R.id.thin_size);
			midBtn = (ImageView) view.findViewById(R.id.mid_size);
			thickBtn = (ImageView) view.findViewById(R.id.thick_size);
			blueBtn = (ImageView) view.findViewById(R.id.blue_color);
			greenBtn = (ImageView) view.findViewById(R.id.green_color);
			redBtn = (ImageView) view.findViewById(R.id.red_color);
			yellowBtn = (ImageView) view.findViewById(R.id.yellow_color);
			eraserBtn = (ImageView) view.findViewById(R.id.eraser);
			mPaint = new Paint();
			mPaint.setAlpha(0x80);
			mPaint.setAntiAlias(true);
			mPaint.setDither(true);
			mPaint.setColor(Color.BLACK);// 设定初始状态笔画颜色
			mPaint.setStrokeWidth(8);// 设定初始状态笔画宽度
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			path = intent.getStringExtra("path");
			fileName = intent.getStringExtra("fileName");
			BitmapWidth = intent.getIntExtra("BitmapWidth", 80);
			BitmapHeight = intent.getIntExtra("BitmapHeight", 80);
			
			// Only reports OK through the callback TabletPlugin stored on open; dismissing the
			// dialog is left to CloseTablet.
			closeBtn.setOnClickListener(new View.OnClickListener() {  //关闭窗口
				@Override
				public void onClick(View v) {
					PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
					tabletPlugin.publicCallbackContext.sendPluginResult(pluginResult);
					tabletPlugin.publicCallbackContext.success();
				}
			});
			
			 //细笔触监听事件   
	        thinBtn.setOnClickListener(new ImageView.OnClickListener(){   
	        	@Override
	        	public void onClick(View v) {   
	        		// Clearing the xfermode leaves eraser mode; each size button sets width 8, 12
	        		// or 16 and moves the highlight within the sizes and eraser, leaving the
	        		// colour highlight alone.
	        		mPaint.setXfermode(null);
	        		mPaint.setStrokeWidth(8);
	                thinBtn.setBackgroundResource(R.drawable.select);
	                midBtn.setBackgroundResource(0);
	                thickBtn.setBackgroundResource(0);
	                eraserBtn.setBackgroundResource(0);
	            }   
	        });   
	          
	        //中等笔触监听事件   
	        midBtn.setOnClickListener(new ImageView.OnClickListener(){   
	            @Override
	            public void onClick(View v) {   
	            	mPaint.setXfermode(null);
	                mPaint.setStrokeWidth(12);   
	                midBtn.setBackgroundResource(R.drawable.select);
	                thinBtn.setBackgroundResource(0);
	                thickBtn.setBackgroundResource(0);
	                eraserBtn.setBackgroundResource(0);
	            }
	        });   
	          
	        //粗笔触监听事件   
	        thickBtn.setOnClickListener(new ImageView.OnClickListener(){   
	            @Override
	            public void onClick(View v) { 
	            	mPaint.setXfermode(null);
	                mPaint.setStrokeWidth(16);   
	                thickBtn.setBackgroundResource(R.drawable.select);
	                thinBtn.setBackgroundResource(0);
	                midBtn.setBackgroundResource(0);
	                eraserBtn.setBackgroundResource(0);
	            }
	        });   
	          
	        //蓝色监听事件   
	        blueBtn.setOnClickListener(new ImageView.OnClickListener(){   
	            @Override
	            public void onClick(View v) {   
	            	// Colour buttons also leave eraser mode but keep the current width, so a
	            	// colour picked right after the eraser still draws 20 wide until a size is
	            	// chosen.
	            	mPaint.setXfermode(null);
	                mPaint.setColor( 0xFF0000FF);   
	                blueBtn.setBackgroundResource(R.drawable.select);
	                greenBtn.setBackgroundResource(0);
	                yellowBtn.setBackgroundResource(0);
	                redBtn.setBackgroundResource(0);
	                eraserBtn.setBackgroundResource(0);
	            }   
	        });   
	          
	        //绿色监听事件   
	        greenBtn.setOnClickListener(new ImageView.OnClickListener(){   
	            @Override
	            public void onClick(View v) {   
	            	mPaint.setXfermode(null);
	                mPaint.setColor( 0xFF00FF00 );   
	                greenBtn.setBackgroundResource(R.drawable.select);
	                blueBtn.setBackgroundResource(0);
	                yellowBtn.setBackgroundResource(0);
	                redBtn.setBackgroundResource(0);
	                eraserBtn.setBackgroundResource(0);
	            }   
	        });   
	          
	        //红色监听事件   
	        redBtn.setOnClickListener(new ImageView.OnClickListener(){   
	            @Override
	            public void onClick(View v) {   
	            	mPaint.setXfermode(null);
	                mPaint.setColor( 0xFFFF0000 );   
	                redBtn.setBackgroundResource(R.drawable.select);
	                blueBtn.setBackgroundResource(0);
	                yellowBtn.setBackgroundResource(0);
	                greenBtn.setBackgroundResource(0);
	                eraserBtn.setBackgroundResource(0);
	            }   
	        });   
	          
	        //黄色监听事件   
	        yellowBtn.setOnClickListener(new ImageView.OnClickListener(){   
	            @Override
	            public void onClick(View v) {   
	            	mPaint.setXfermode(null);
	                mPaint.setColor( 0xFFFFFF00);   
	                yellowBtn.setBackgroundResource(R.drawable.select);
	                blueBtn.setBackgroundResource(0);
	                redBtn.setBackgroundResource(0);
	                greenBtn.setBackgroundResource(0);
	                eraserBtn.setBackgroundResource(0);
	            }   
	        });   
	        
	        //橡皮擦监听事件   
	        eraserBtn.setOnClickListener(new ImageView.OnClickListener(){   
	            @Override
	            public void onClick(View v) {
	            	// CLEAR turns committed pixels transparent in mBitmap, and the PNG keeps
	            	// alpha, so erased areas stay clear after a reload.
	            	mPaint.setStrokeWidth(20);
	            	mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));//清除操作,即为橡皮擦   
	                eraserBtn.setBackgroundResource(R.drawable.select);
	                blueBtn.setBackgroundResource(0);
	                redBtn.setBackgroundResource(0);
	                greenBtn.setBackgroundResource(0);
	                yellowBtn.setBackgroundResource(0);
	                thinBtn.setBackgroundResource(0);
	                midBtn.setBackgroundResource(0);
	                thickBtn.setBackgroundResource(0);
	            }   
	        });
	      //显示弹绘屏
			dialog = new Dialog(activity,android.R.style.Theme_Translucent_NoTitleBar);
			// Must precede setContentView; requesting a window feature after content is set
			// throws.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(view);
			Window mwindow=dialog.getWindow();
			WindowManager.LayoutParams lp;
			lp=mwindow.getAttributes();
			int left = intent.getIntExtra("left", 0);
			int top = intent.getIntExtra("top", 0);
			int height = intent.getIntExtra("height", 320);
			int width = intent.getIntExtra("width", 480);
			lp.x=left;
			lp.y=top;
			lp.height=height;
			lp.width=width;
			// With top-left gravity, x and y are offsets from the top-left corner; with no extras
			// the window is 480 x 320 at (0,0).
			lp.gravity=Gravity.LEFT|Gravity.TOP;
			// Keys go to the window behind, and this flag also makes the window non-touch-modal,
			// so touches outside it reach the page underneath.
			lp.flags=WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			mwindow.setAttributes(lp);
			dialog.show();
		}
	}

	private void CloseTablet(){
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		
	}

	/**
	 * Strokes are built as a Path while the finger moves, drawn live over mBitmap, and burned into
	 * mBitmap on lift.
	 */
	public class MyView extends View {
		private static final float TOUCH_TOLERANCE = 4;
		private Path  mPath = new Path();
		private Canvas  mCanvas;
		private Paint  mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		private float mX, mY;

		public MyView(Context c) {
			super(c);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// Runs on every size change, so each one reloads mBitmap from the file; a loaded PNG
			// keeps its own size, not BitmapWidth x BitmapHeight.
			File myCaptureFile = new File((path.equals("") ? DefaultPath : path)+fileName+ ".png");
			if(myCaptureFile.exists()){
				try {
					FileInputStream fis = new FileInputStream(myCaptureFile);
					Bitmap saved = BitmapFactory.decodeStream(fis);
					fis.close();
					// Decoded bitmaps are immutable, so a mutable ARGB_8888 copy is made for the
					// Canvas to draw on.
					mBitmap = saved.copy(Bitmap.Config.ARGB_8888, true);
				} catch (Exception e) {
					e.printStackTrace();
					// A file that fails to decode makes decodeStream return null and copy throw,
					// so it also lands on the blank bitmap.
					mBitmap = Bitmap.createBitmap(BitmapWidth, BitmapHeight, Bitmap.Config.ARGB_8888);
				}
			}else{
				mBitmap = Bitmap.createBitmap(BitmapWidth, BitmapHeight, Bitmap.Config.ARGB_8888);
			}
			mCanvas = new Canvas(mBitmap);
		}
		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
			canvas.drawPath(mPath, mPaint);
		}

		private void touch_start(float x, float y) {
			mPath.reset();
			mPath.moveTo(x, y);
			mX = x;
			mY = y;
		}
		private void touch_move(float x, float y) {
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				// The last kept point is the control and the midpoint the end: from (10,10) a move
				// to (20,10) adds quadTo(10,10,15,10); a following move to (22,11) is under the 4
				// px tolerance and dropped.
				mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
				mX = x;
				mY = y;
			}
		}
		private void touch_up() {
			// Closes the path at the last kept point, which the midpoint curves stop short of.
			mPath.lineTo(mX, mY);
			// Same monitor as the synchronized saveBitmap, so a stroke is not burned into mBitmap
			// while a save thread is compressing it.
			synchronized (TabletOpenReceiver.this) {
				mCanvas.drawPath(mPath,  mPaint);
				mCanvas.drawColor(Color.TRANSPARENT);
			}
			mPath.reset();
	
			try {
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyy年MM月dd日   HH:mm:ss  SSS   ");
				Date   curDate   =   new   Date(System.currentTimeMillis());//获取当前时间
				String   strStartTime   =   formatter.format(curDate);
				Log.d("开始时间",strStartTime);
				// Saving runs off the UI thread after each stroke; the two logged times bracket
				// only the thread start, not the save.
				Thread thread = new SaveBitmapthread();
				thread.start();
			
				Date   curDate1   =   new   Date(System.currentTimeMillis());//获取当前时间
				String   strEndTime   =   formatter.format(curDate1);
				Log.d("结束时间",strEndTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touch_start(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				touch_move(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				touch_up();
				invalidate();
				break;
			}
			// Claiming every event keeps the gesture's MOVE and UP events coming to this view
			// after DOWN.
			return true;
		}	
	}

	/**
	 * Locks the same monitor as touch_up's block, so saves started by quick successive strokes run
	 * one at a time and do not overlap a commit.
	 */
	public synchronized void saveBitmap( String path,String fileName,int width,int height,Bitmap bitmap ) throws IOException {
		if (path.equals("")) {
			path = DefaultPath;
		}
		File dbDir = new File(path);
		if (!dbDir.exists()) {
			dbDir.mkdirs();
	    }
		
		File myCaptureFile = new File(path+fileName+ ".png");
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
		// Keeps alpha so erased areas save as transparent; PNG is lossless, so quality 80 is
		// ignored.
		bitmap.setHasAlpha(true);
		bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);
		bos.flush();
		bos.close();
	}
	class SaveBitmapthread extends Thread{
		public SaveBitmapthread() {
			
		}
		/**
		 * Reads the receiver's path, fileName and mBitmap when it runs; an IOException is only
		 * printed, and nothing reports a failed save to the page.
		 */
		public void run() {
			super.run();
			try {
				saveBitmap(path,fileName,BitmapWidth,BitmapHeight,mBitmap);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
