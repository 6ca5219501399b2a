/*
 * Shows a small draggable overlay window with a camera picture that asks PhotoService2 for a photo
 * when tapped. onCreate sizes the window from the screen width, places it at the offset stored in
 * app.set and adds it over other apps; surfaceCreated then draws it once. Touches move the window,
 * and on release the clamped offset is written back to app.set, so the next overlay opens where
 * this one was left. A tap without a drag reaches onClick.
 */
package com.evtavik.tracker;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

public class ButtonService extends Service implements SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener{
    App app;

    SurfaceView olSv;
    SurfaceHolder sh;
    WindowManager wm;
    int Width = 100;
    int Height = 80;

    int[] topLeftLocationOnScreen;

    static String SavedPhotoPath;

    @Override
    public void onCreate() {
        super.onCreate();
        app = (App)getApplication();

            topLeftLocationOnScreen = new int[2];
            wm = (WindowManager)getSystemService(WINDOW_SERVICE);
            olSv = new SurfaceView( this);
            olSv.getHolder().addCallback(this);
            int LAYOUT_FLAG;
            // From Android O on, a window over other apps must be TYPE_APPLICATION_OVERLAY.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            else
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);

            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            // The window is one fifth of the screen width at a 4:3 ratio, e.g. a 1080 px wide
            // screen gives 216 by 162 px.
            Width = dm.widthPixels/5;
            Height = (Width *3)/4;

        // The offset comes from app.set, where onTouch stores it after each drag.
        params.y = (int)app.set.ButtonsWindowY;
        params.x = (int)app.set.ButtonsWindowX;

        params.width = Width;
        params.height = Height;

        try {
            wm.addView(olSv, params);
        }
        catch (Exception e) {
            // If the window manager refuses the overlay, the service stops itself.
            stopSelf();
        }
        olSv.setOnTouchListener(this);
        olSv.setOnClickListener(this);
    }


    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder is kept for DrawCanvas, which needs a created surface for lockCanvas to work.
        sh = holder;
        olSv.getLocationOnScreen(topLeftLocationOnScreen);
        DrawCanvas();

    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    void DrawCanvas(){
        // Draws the picture at the top-left, then a frame along the four edges from (0,0) to
        // (Width-1,Height-1), e.g. (215,161).
        sh.setFormat(PixelFormat.TRANSPARENT);
        Canvas canvas = sh.lockCanvas();
        Bitmap img = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.foto1);
        canvas.drawBitmap(img, 0, 0, null);
        Paint paint = new Paint();
        paint.setAlpha(10);
        paint.setColor(Color.BLUE);

        canvas.drawLine(0,0,Width-1,0,paint);
        canvas.drawLine(Width-1,0,Width-1,Height-1,paint);
        canvas.drawLine(Width-1,Height-1,0,Height-1,paint);
        canvas.drawLine(0,Height-1,0,0,paint);

        sh.unlockCanvasAndPost(canvas);

    }

    @Override
    public void onClick(View v) {
        Intent intentS = new Intent(this, PhotoService2.class);
        app.PhotoLat = 0d;
        app.PhotoLon = 0d;

        // If PhotoService2 already runs, it only gets makefoto and the button stays; otherwise
        // onefoto is added as well and the button closes itself after starting it.
        if (app.isMyServiceRunning(PhotoService2.class)) {
            intentS.putExtra("makefoto", true);
            // From Android O on, a service started from the background must be started with
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(intentS);
            else
                startService(intentS);
        }
        else{
            intentS.putExtra("makefoto", true);
            intentS.putExtra("onefoto", true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(intentS);
            else
                startService(intentS);
            stopSelf();
        }
    }


    /**
     * Raw screen position of the last ACTION_DOWN; drag offsets are measured from it and added to
     * the stored window offset.
     */
    private float originalXPos;
    private float originalYPos;
    private boolean moving;

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            float currentX = event.getRawX();
            float currentY = event.getRawY();
            // Each new gesture starts as a possible tap until it moves.
            moving = false;
            originalXPos = currentX;
            originalYPos = currentY;
        }

        else if (event.getAction() == MotionEvent.ACTION_MOVE) {

            float currentX = event.getRawX(), currentY = event.getRawY();
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) olSv.getLayoutParams();
            // Movement under 1 px on both axes before any drag is ignored, so a slight finger
            // jitter still counts as a tap.
            if (Math.abs(currentX - originalXPos)<1 && Math.abs(currentY - originalYPos)<1 && !moving) {
                return false;
            }
            // Example: stored X 100, press at raw 300, finger now at 350 gives params.x 150;
            // app.set itself changes only on release.
            params.x = (int)(app.set.ButtonsWindowX-originalXPos+currentX);
            params.y = (int)(app.set.ButtonsWindowY-originalYPos+currentY);
            wm.updateViewLayout(olSv, params);
            moving = true;
        }

        else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (moving) {
                float currentX = event.getRawX(), currentY = event.getRawY();
                app.set.ButtonsWindowX = app.set.ButtonsWindowX-originalXPos+currentX;
                app.set.ButtonsWindowY = app.set.ButtonsWindowY-originalYPos+currentY;

                // keep the button within half a screen of the centre
                android.graphics.Point p = new android.graphics.Point();
                wm.getDefaultDisplay().getSize(p);
                // Example: a 1080 by 1920 screen keeps X within -540..540 and Y within -960..960.
                if (app.set.ButtonsWindowY <-p.y/2) app.set.ButtonsWindowY =-p.y/2;
                if (app.set.ButtonsWindowX <-p.x/2) app.set.ButtonsWindowX =-p.x/2;
                if (app.set.ButtonsWindowY >p.y/2) app.set.ButtonsWindowY =p.y/2;
                if (app.set.ButtonsWindowX >p.x/2) app.set.ButtonsWindowX =p.x/2;

                WindowManager.LayoutParams params = (WindowManager.LayoutParams) olSv.getLayoutParams();
                params.x = (int)app.set.ButtonsWindowX;
                params.y = (int)app.set.ButtonsWindowY;
                wm.updateViewLayout(olSv, params);

                // Called only after the final clamped values are in app.set.
                app.set.updateButtonsWindow();

                // Returning true consumes the release, so a drag does not also fire onClick.
                return true;
            }

        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // If addView failed in onCreate, removeView throws here and the exception is ignored.
        try {
            if (wm != null && olSv != null)
                wm.removeView(olSv);
        } catch (Exception ignored) {}
        olSv = null;
    }

}
