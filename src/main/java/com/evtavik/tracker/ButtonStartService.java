/*
 * Shows a draggable overlay button with a play picture and a countdown that starts MyService when
 * tapped. onCreate builds and places the window from the screen size and the offset in app.set,
 * picks a start count from app.linkList and runs UpdateTimeTask once a second on a Timer thread.
 * Each tick lowers the counter and redraws, and the service stops itself when the count reaches
 * zero or app.set.showButtonStart is off. Dragging saves the clamped position to app.set.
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
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ButtonStartService extends Service implements SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener{
    App app;

    SurfaceView olSv;
    SurfaceHolder sh;
    WindowManager wm;
    /**
     * Ticks left before the button closes; it is drawn in the window and lowered by
     * UpdateTimeTask.
     */
    int counter = 0;
    Timer timer;
    int Width = 100;
    int Height = 80;

    int[] topLeftLocationOnScreen;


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
        // Example: a 1080 px wide screen gives a 216 by 162 px window.
        Width = dm.widthPixels/5;
        Height = (Width *3)/4;

        params.y = (int)app.set.ButtonsWindowY;
        params.x = (int)app.set.ButtonsWindowX;

        params.width = Width;
        params.height = Height;

        try {
            wm.addView(olSv, params);
        }
        catch (Exception e) {
            stopSelf();
            // Returning here means no timer is created, which is why onDestroy checks timer for
            // null.
            return;
        }
        olSv.setOnTouchListener(this);
        olSv.setOnClickListener(this);
        timer = new Timer();
            // Each link overwrites counter, so only the last link in app.linkList decides: 1000 if
            // it is active now (begun, and unlimited or not yet ended), else 100; with an empty
            // list counter stays 0 and the first tick stops the service.
            for (int i = 0; i <app.linkList.size(); i++) {
                Link link = app.linkList.get(i);
                if (link.begin.before(new Date()) && (link.unlim || link.end.after(new Date()))) {
                    counter = 1000;
                }
                else
                    counter = 100;

            }

            // The first tick runs at once, then every 1000 ms on the Timer's own thread, not the
            // main thread.
            timer.schedule(new UpdateTimeTask(), 0, 1000);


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
        sh = holder;
        olSv.getLocationOnScreen(topLeftLocationOnScreen);
        DrawCanvas();

    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Called both from surfaceCreated and from the timer thread on each tick.
     */
    void DrawCanvas(){
        sh.setFormat(PixelFormat.TRANSPARENT);
        Canvas canvas = sh.lockCanvas();
        // No canvas once the surface is gone, e.g. a tick while the service is being destroyed.
        if (canvas == null) return;
        // CLEAR erases the previous frame so the old number does not show under the new one; a
        // faint red tint with alpha 40 is laid on top.
        canvas.drawColor(Color.RED, PorterDuff.Mode.CLEAR);
            canvas.drawColor(Color.argb(40, 255, 0, 0));
        Bitmap img = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.play);
        canvas.drawBitmap(img, 0, 0, null);
        Paint paint = new Paint();
        paint.setAlpha(10);
        paint.setColor(Color.BLUE);
        // Example: Height 162 gives text size 40, with the baseline at y 81.
        paint.setTextSize(Height/4);
        canvas.drawText(String.valueOf(counter),0,Height/2,paint);
        sh.unlockCanvasAndPost(canvas);

    }

    @Override
    public void onClick(View v) {
        // The tap only starts MyService; the button stays until its countdown or the
        // showButtonStart setting ends it.
        Intent intentS = new Intent(this, MyService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intentS);
        else
            startService(intentS);

    }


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
            // Each gesture starts as a possible tap until it moves.
            moving = false;
            originalXPos = currentX;
            originalYPos = currentY;
        }

        else if (event.getAction() == MotionEvent.ACTION_MOVE) {

            float currentX = event.getRawX(), currentY = event.getRawY();
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) olSv.getLayoutParams();
            // Jitter under 1 px on both axes before a drag still counts as a tap.
            if (Math.abs(currentX - originalXPos)<1 && Math.abs(currentY - originalYPos)<1 && !moving) {
                return false;
            }
            // Example: stored X 100, press at raw 300, finger at 350 gives params.x 150.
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
                // Example: on a 1080 by 1920 screen X stays within -540..540 and Y within
                // -960..960.
                if (app.set.ButtonsWindowY <-p.y/2) app.set.ButtonsWindowY =-p.y/2;
                if (app.set.ButtonsWindowX <-p.x/2) app.set.ButtonsWindowX =-p.x/2;
                if (app.set.ButtonsWindowY >p.y/2) app.set.ButtonsWindowY =p.y/2;
                if (app.set.ButtonsWindowX >p.x/2) app.set.ButtonsWindowX =p.x/2;

                WindowManager.LayoutParams params = (WindowManager.LayoutParams) olSv.getLayoutParams();
                params.x = (int)app.set.ButtonsWindowX;
                params.y = (int)app.set.ButtonsWindowY;
                wm.updateViewLayout(olSv, params);

                app.set.updateButtonsWindow();

                // Consuming the release keeps a drag from also firing onClick.
                return true;
            }

        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (wm != null && olSv != null)
                wm.removeView(olSv);
        } catch (Exception ignored) {}
        olSv = null;
        // Cancelling stops further ticks; timer is null only when onCreate returned before
        // creating it.
        if (timer!=null)
            timer.cancel();
    }

    class UpdateTimeTask extends TimerTask {
        @Override
        public void run() {
            // This is checked on every tick, so switching showButtonStart off closes the button
            // within about a second.
            if (!app.set.showButtonStart){
                stopSelf();
                return;
            }
                counter--;
                // sh stays null until surfaceCreated, so early ticks count down without drawing.
                if (sh != null)
                    DrawCanvas();
                if (counter <= 0) {
                    // stopSelf ends the service, and its onDestroy cancels this timer.
                    stopSelf();
                }
        }
    }



}
