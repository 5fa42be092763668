/*
 * Draws one of several preview bitmaps onto a surface on a background thread, scaling it from the
 * bitmap's size to a given size, each time render() picks a buffer index. init() must run before
 * run() starts. render() and stop() wake the loop through a shared lock object and a pending flag.
 * After each unpaused wake the UI handler gets an UPDATE_RENDER message.
 */
package com.calnelix.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.SurfaceHolder;

public class PreviewRenderer implements Runnable {
	
	private static final String TAG = "Preview Renderer";
	
	public static final int UPDATE_RENDER = 31200;
	
	private Rect beforeScale;
	private Rect afterScale;
	private Bitmap[] showPreview;
	private SurfaceHolder surfaceHolder;
	private Handler uiHandler;
	private Canvas vCanvas;
	private volatile boolean loop = true;
	private int currBuffNum = 0;
	private boolean pauseLock = true;
	private Object token = new Object();
	private boolean pending = false; // a render() not yet drawn, guarded by token
	
	public void init(Handler uiHandler, Bitmap[] showPreview, Point size, SurfaceHolder surfaceHolder) {
		
		this.uiHandler = uiHandler;
		this.showPreview = showPreview;
		// The first bitmap's size is the source rectangle for every buffer index.
		beforeScale = new Rect(0, 0, showPreview[0].getWidth(), showPreview[0].getHeight());
		afterScale = new Rect(0, 0, size.x, size.y);
		this.surfaceHolder = surfaceHolder;
	}
	
	public void render(int buffNum) {
		
		// The loop reads this index only after waking, so rapid calls draw just the latest index.
		currBuffNum = buffNum;
		synchronized (token) {
			pending = true;
			token.notify();
		}
	}
	
	public void stop() {
		
		loop = false;
		pauseLock = true;
		synchronized (token) {
			token.notify();
		}
	}
	
	public void setPauseLock(boolean val) {
		
		pauseLock = val;
	}
	
	@Override
	public void run() {
		
		// Starting the loop unpauses drawing, overriding any earlier setPauseLock(true).
		pauseLock = false;
		while(loop) {
			
			// wait until render() or stop() signals the token, unless either already has
			synchronized(token) {
				try {
					while (loop && !pending)
						token.wait();
				} catch (InterruptedException e) {
					// no action
				}
				// Clearing here folds every render() since the last draw into a single frame.
				pending = false;
			}
			
			if (!loop)
				break;
			
			if (!pauseLock) {
				
				vCanvas = surfaceHolder.lockCanvas();

				if (vCanvas != null) {
					vCanvas.drawBitmap(showPreview[currBuffNum], beforeScale, afterScale, null);
					surfaceHolder.unlockCanvasAndPost(vCanvas);
				}

				// Sent even when lockCanvas() returned null and nothing was drawn.
				uiHandler.sendEmptyMessage(UPDATE_RENDER);
			}
		}
	}

}
