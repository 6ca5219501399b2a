/*
 * Takes a photo with the system camera app, names it after the time, position, speed and heading,
 * and uploads a reduced copy. MakeFoto stops PhotoService2 and ButtonService if they are running,
 * builds the file path, and encodes in the request code which of them to restart. onActivityResult
 * decodes the saved image at reduced size and scales it. When a time is known, it sends the image
 * Base64-encoded through UploadPhoto; it then restarts the stopped services and closes the
 * activity. The file path passes between the two methods in static fields.
 */
package com.evtavik.tracker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FotoMakeAcivity extends AppCompatActivity {

    App app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // app must be set before MakeFoto runs, because MakeFoto reads its position and settings.
        app = (App)getApplication();
        MakeFoto();

    }

    public void MakeFoto()
    {
        boolean photoRunning = app.isMyServiceRunning(PhotoService2.class);
        boolean buttonRunning = app.isMyServiceRunning(ButtonService.class);
        // Services are stopped before the camera opens and restarted from onActivityResult.
        if (photoRunning) stopService(new Intent(this,PhotoService2.class));
        if (buttonRunning) stopService(new Intent(this,ButtonService.class));

        File imgSource = Utils.getDir(app);
        // Returns here without opening the camera, and the stopped services are not restarted on
        // this path.
        if( !imgSource.exists() && !imgSource.mkdirs() )
        {
            Toast.makeText(this, "Невозможно создать папку для сохранения изображений.", Toast.LENGTH_LONG).show();
            return;
        }

        // The speed is curSpeed times 3.6, rounded, with a kmh suffix, and the heading is
        // curAzimut rounded: values of 10 and 91.6 give 36kmh and 92grad.
        String src = "Photo_"+(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()))+"_"+String.valueOf(app.curLat)+"_"+String.valueOf(app.curLon)+"_"+String.valueOf(Math.round(app.curSpeed*3.6))+"kmh_"+String.valueOf(Math.round(app.curAzimut))+"grad";
        String srcF = src + ".jpg";
        // The name without its extension is sent along with the upload later.
        SavedNamePhotoPath = src;

        SavedPhotoPath = imgSource.getPath() + File.separator + srcF ;
        File imgFile = new File(SavedPhotoPath);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // getUriForFile needs a provider registered under the package name plus ".provider"; the
        // camera app writes the picture to this URI.
        Uri imgFileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", imgFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imgFileUri);


        // Request code tells which services to restart afterwards
        if ((photoRunning&&buttonRunning)) startActivityForResult(intent,app.MAKE_FOTO_START_BUTTON_PHOTO);
        else
            if (photoRunning) startActivityForResult(intent,app.MAKE_FOTO_START_PHOTO);
            else
                if (buttonRunning) startActivityForResult(intent,app.MAKE_FOTO_START_BUTTON);
                else startActivityForResult(intent,app.MAKE_FOTO);




    }

    /**
     * Static, so onActivityResult reads the path set by MakeFoto even when it runs on another
     * instance of this activity.
     */
    static String SavedPhotoPath;
    static String SavedNamePhotoPath;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code closes the activity without restarting services.
        if ((requestCode!=app.MAKE_FOTO)&&(requestCode!=app.MAKE_FOTO_START_PHOTO)&&(requestCode!=app.MAKE_FOTO_START_BUTTON)&&(requestCode!=app.MAKE_FOTO_START_BUTTON_PHOTO)) {finish(); return;}

        if (resultCode!=RESULT_CANCELED)
        {
            try
            {
                //снимок камеры читается уменьшенным (не меньше 800 точек по каждой стороне), чтобы хватило памяти
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(SavedPhotoPath, o);
                // The sample size is the shorter side divided by 800 in whole numbers, at least 1:
                // a 3000x4000 photo gives 3, and a photo with a shorter side under 1600 pixels
                // gives 1.
                o.inSampleSize = Math.max(1, Math.min(o.outWidth, o.outHeight) / 800);
                o.inJustDecodeBounds = false;
                Bitmap b=BitmapFactory.decodeFile(SavedPhotoPath, o);
                // A curTime below 10 is taken to mean there is no position yet.
                if (app.curTime<10) {
                    //без координат фото не отправляется, но сервисы перезапускаются и экран закрывается
                    Toast.makeText(this, "Координаты еще не определены. Фото сохранено, но не отправлено", Toast.LENGTH_LONG).show();
                } else {
                    app.aspectPhoto =(float)b.getWidth()/b.getHeight();
                    int sizex = 800;
                    int sizey = (int)(sizex/app.aspectPhoto);
                    // Landscape and square images become 800 wide and portrait ones 600 wide, with
                    // the height kept to the aspect ratio: 4000x3000 gives 800x600, and 3000x4000
                    // gives 600x800.
                    if (app.aspectPhoto<1) {sizex=600; sizey=(int)(sizex/app.aspectPhoto);}

                    Bitmap bitmapScaled = Bitmap.createScaledBitmap(b, sizex, sizey, false);
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    // Compressed as JPEG at quality 80, then turned into Base64 text for the
                    // upload.
                    bitmapScaled.compress(Bitmap.CompressFormat.JPEG, 80, bao);
                    byte [] ba = bao.toByteArray();
                    String encoded = Base64.encodeToString(ba, Base64.DEFAULT);
                    // The upload gets the image, file name, login, password, longitude, latitude
                    // and time, in that order.
                    new UploadPhoto(app).execute(encoded, SavedNamePhotoPath, app.set.Login, app.set.Password,String.valueOf(app.curLon),String.valueOf(app.curLat),String.valueOf(app.curTime));
                }

            }
            catch (Exception e)
            {
                Toast.makeText(this, "Фото не отправлено", Toast.LENGTH_LONG).show();
            }
        }
        // Services are restarted whether the photo was taken, cancelled or failed.
        if (requestCode==app.MAKE_FOTO_START_BUTTON) startService(new Intent(this,ButtonService.class));
        // From Android O on, PhotoService2 is started as a foreground service.
        if (requestCode==app.MAKE_FOTO_START_PHOTO)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(new Intent(this,PhotoService2.class));
            else
                startService(new Intent(this,PhotoService2.class));

        if (requestCode==app.MAKE_FOTO_START_BUTTON_PHOTO)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(new Intent(this,PhotoService2.class));
            else
                startService(new Intent(this,PhotoService2.class));

            startService(new Intent(this,ButtonService.class));
        }
        finish();

    }
}
