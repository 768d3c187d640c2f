/*
 * Runs a pick-then-crop flow and hands the cropped image back to whoever started it. onCreate
 * launches a chooser built by openImageIntent. That chooser offers the gallery plus one entry per
 * camera app, and each camera entry writes to a cache file whose name is kept in a static field.
 * The chosen image's Uri goes to CropperActivity. The crop result is returned with the file name.
 * The file name and camera Uri are saved and restored so the flow survives activity re-creation.
 */
package com.velriza.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.velriza.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TakePictureCropped extends Activity {

    /**
     * Request codes that tell the chooser result apart from the crop result in onActivityResult.
     */
    private final int CHOOSE_PHOTO = 35, PIC_CROP = 40;
    /**
     * Static because the static openImageIntent sets it; onSaveInstanceState persists it alongside
     * the Uri.
     */
    private static String fileName;

    private Uri selectedUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A re-created screen keeps the file of the chooser it already opened.
        if (savedInstanceState != null) {
            fileName = savedInstanceState.getString("file_name");
            selectedUri = savedInstanceState.getParcelable("uri");
            // Returning here avoids opening a second chooser while the first one's result is still
            // pending.
            return;
        }

        // Index 0 holds the chooser intent; index 1 holds the camera output Uri, kept for when the
        // camera returns no data.
        Object[] result = openImageIntent(getApplicationContext());

        selectedUri = (Uri) result[1];
        startActivityForResult((Intent) result[0], CHOOSE_PHOTO);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("file_name", fileName);
        outState.putParcelable("uri", selectedUri);
    }

    private void performCrop(Uri uri) {
        String title = "";
        if (getIntent() != null && getIntent().getExtras() != null) {
            // The caller's title extra is passed on to the cropper. It stays empty when the intent
            // carries no extras.
            title = getIntent().getStringExtra("title");
        }

        Intent intent = new Intent(this, CropperActivity.class);
        intent.putExtra("uri", uri.toString());
        intent.putExtra("title", title);
        startActivityForResult(intent, PIC_CROP);
    }

    public static Object[] openImageIntent(Context context) {
        File cacheDir = new FileCache(context).getCacheDir();
        // The name is made from the current time in ms. The camera app writes the file through
        // EXTRA_OUTPUT, and nothing here creates it.
        fileName = "IMG_" + System.currentTimeMillis();
        final Uri outputFileUri = Uri.fromFile(new File(cacheDir, fileName));

        // Camera.
        final List<Intent> cameraIntents = new ArrayList<>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // One explicit intent per matching camera activity, all sharing the same output Uri. If
        // none is found, the chooser offers only the gallery.
        for (final ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            cameraIntents.add(intent);
        }

        // Filesystem.
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, context.getString(R.string.chatGroupUploadImage));

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));

        return new Object[]{chooserIntent, outputFileUri};
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            // A null intent or missing data Uri is treated as a camera capture, whose image sits
            // at selectedUri. Otherwise the gallery's returned Uri is cropped.
            if (requestCode == CHOOSE_PHOTO) {
                //Check if image is from camera or gallery
                boolean isCamera = (data == null || data.getData() == null ? true : (data.getAction() != null ? data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE) : false));

                //Get the image Uri
                Uri imageUri = (isCamera ? selectedUri : (data == null ? null : data.getData()));
                //Start cropping image
                performCrop(imageUri);
            } else if (requestCode == PIC_CROP) {
                // The cropper is expected to return the image as the "data" parcelable. It goes
                // back together with the file name.
                if (data != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("file_name", fileName);
                    bundle.putParcelable("data", data.getParcelableExtra("data"));

                    Intent dataReturn = new Intent();
                    dataReturn.putExtras(bundle);

                    // When hosted inside a parent activity, the result must be set on the parent
                    // for the caller to receive it.
                    if (getParent() == null) {
                        setResult(Activity.RESULT_OK, dataReturn);
                    } else {
                        getParent().setResult(Activity.RESULT_OK, dataReturn);
                    }
                    finish();
                } else {
                    // An OK result without an intent is reported to the caller as canceled.
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        } else {
            // If the chooser or the cropper is backed out of, the activity closes without setting
            // a result.
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
