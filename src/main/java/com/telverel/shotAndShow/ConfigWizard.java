/*
 * Walks the user through a three-page guide that learns two folders: where the device saves
 * screenshots and where the camera saves photos. Showing page 1 starts a 30-second timer and
 * blocks swiping. A MediaStore observer then takes the newest image, stores its directory and
 * moves the pager to page 2. Page 2 starts a short delay that launches the camera with a
 * pre-inserted MediaStore URI, and onActivityResult turns the outcome into cameraResult.
 * onPostResume passes cameraResult to showCheckDialog, which records the reminder preference and
 * either continues to ShotAndShow or falls back to ShotAndShowConfig.
 */
package com.telverel.shotAndShow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.telverel.viewpager.ViewPagerAdapter;
import com.gardatix.legacy.airmedia.Global;
import com.gardatix.legacy.airmedia.R;

import java.io.File;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigWizard extends Activity {

    public static Lock mLock = new ReentrantLock();
    public static Condition mCond = mLock.newCondition();

    AlertDialog.Builder ad;
    Dialog dialog;

    private SharedPreferences m_Settings;
    SharedPreferences.Editor m_editor;
    private CountDownTimer m_timer;

    private ViewPager mViewPager;
    private ViewPagerAdapter mViewPagerAdapter;
    private JSONArray mJsonArray;

    /**
     * Registered in onCreate and unregistered in onDestroy; it acts on new images only while page
     * 1 is showing.
     */
    private PhotosObserver instUploadObserver = new PhotosObserver();
    private String savedNewPhotoPath;
    /**
     * Matched in onActivityResult to recognise the camera request started by openCameraFunc.
     */
    private int REQUEST_CAMERA_CODE = 100;
    Button btnNxtStep;
    /**
     * Content URI of the empty MediaStore row created by openCameraFunc; getRealPathFromURI turns
     * it into a file path after the camera returns, and it stays null until the camera is first
     * opened.
     */
    Uri mCapturedImageURI = null;
    /**
     * Stays -1 until the pager reports a selection; the observer and page listener treat 1 as the
     * screenshot step and 2 as the camera step.
     */
    private int currentPage = -1;
    private boolean isWindowFocus = false;

    /**
     * One guide image per page, so the pager has pages 0, 1 and 2.
     */
    private final int[] ALBUM_RES = { //
                                    R.drawable.guide0,
                                    R.drawable.guide1,
                                    R.drawable.guide2
    };

    /**
     * Set to 1 after a camera photo whose path was resolved and to 0 after any other activity
     * result; -1 means nothing is pending, and showCheckDialog resets it to -1 once a dialog is
     * shown.
     */
    private int cameraResult = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_pager_layout);
        Log.i("FirstTimeGuide", "onCreate");

        // Starting at -1 on each creation means the first onPostResume shows no dialog and only
        // sets the reminder preference.
        cameraResult = -1;
        m_Settings = PreferenceManager.getDefaultSharedPreferences(this);
        m_editor = m_Settings.edit();

        // Registered through the application context, the same context used to unregister it in
        // onDestroy.
        getApplicationContext().getContentResolver().registerContentObserver(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false,
                                                                             instUploadObserver);

        // Index 0 holds the screenshot folder and index 1 the camera folder; both start empty.
        pathCheckItem = new String[2];
        pathCheckItem[0] = "";
        pathCheckItem[1] = "";
        // Created up front so StartShotAndShowConfigActivity can dismiss it even when no check
        // dialog was ever shown.
        dialog = new Dialog(this);
        ad = new AlertDialog.Builder(this);

        setupViews(); // initial ViewPagers

        // The duration equals the interval, so this fires once after 30 s; it starts when page 1
        // is selected and the observer cancels it when a new image arrives, so its warning appears
        // only if no picture is detected in time.
        m_noPicDetectTimer = new CountDownTimer(30000, 30000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                AlertDialog no_Detected_Dialog = new AlertDialog.Builder(ConfigWizard.this)
                                                                                           .setTitle(getString(R.string.STR_IDX_WARNING))
                                                                                           .setMessage(getString(R.string.STR_IDX_NO_PIC_DETECTED))
                                                                                           .setPositiveButton(R.string.STR_IDX_SEARCH, new DialogInterface.OnClickListener() { // search online
                                                                                               public void onClick(DialogInterface dialog, int which) {
                                                                                                   // Opens a browser web search built from the device
                                                                                                   // model and screenshot keywords.
                                                                                                   Intent intent = new Intent(
                                                                                                           Intent.ACTION_VIEW,
                                                                                                           Uri.parse("https://www.google.com.tw/search?q=" + Build.MODEL + "+\"screen+capture\"+\"screenshot\""));
                                                                                                   startActivity(intent);
                                                                                               }
                                                                                           })
                                                                                           .setNegativeButton(R.string.STR_IDX_CANCEL, new DialogInterface.OnClickListener() {
                                                                                               public void onClick(DialogInterface dialog, int which) {
                                                                                                   // Cancelling the warning leaves the wizard for the
                                                                                                   // manual configuration screen.
                                                                                                   StartShotAndShowConfigActivity(true); // callByFirstTimeGuide,true
                                                                                               }
                                                                                           })
                                                                                           .create();
                no_Detected_Dialog.show();
            }
        };

        // Fires about 700 ms after page 2 is selected, giving the page change time to settle
        // before the camera starts; the field is cleared afterwards so a later return to page 2
        // does not open the camera again.
        m_timer = new CountDownTimer(700, 500) {
             public void onTick(long millisUntilFinished) {
             }

             public void onFinish() {
                 m_timer.cancel();
                 openCameraFunc();
                 m_timer = null;
             }
         };
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Runs after every resume, including the one after the camera returns, so the result
        // stored by onActivityResult is shown here.
        showCheckDialog(cameraResult);
        Log.v("AWSENDER", "FirstTimeGuide:: OnPostResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("FirstTimeGuide", "onDestroy");
        if (m_noPicDetectTimer != null) {
            m_noPicDetectTimer.cancel();
            m_noPicDetectTimer = null;
        }
        // Releases the guide images cached by the pager adapter.
        mViewPagerAdapter.recycleCacheAll();
        getApplicationContext().getContentResolver().unregisterContentObserver(instUploadObserver);
    }

    private class PhotosObserver extends ContentObserver {
        public PhotosObserver() {
            // With a null handler, onChange runs on a binder thread rather than the main thread,
            // which is why the page change goes through changePage.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Takes the most recently added image row as the newly saved picture.
            Media media = readFromMediaStore(getApplicationContext(),
                                             android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (media == null) {
                return;
            }
            savedNewPhotoPath = media.file.toString();
            // For example, "/storage/emulated/0/Pictures/Screenshots/s1.png" gives the directory
            // "/storage/emulated/0/Pictures/Screenshots".
            int index = savedNewPhotoPath.lastIndexOf("/");

            // Only the screenshot step uses the image; on other pages, such as page 2 while the
            // camera writes its photo, changes are ignored.
            if (currentPage == 1) {
                // Read once, because onDestroy on the main thread may clear the field meanwhile.
                CountDownTimer noPicDetectTimer = m_noPicDetectTimer;
                if (noPicDetectTimer != null) {
                    noPicDetectTimer.cancel();
                }
                pathCheckItem[0] = savedNewPhotoPath.substring(0, index);

                // Kept both in the shared Global field and in preferences, so the folder is
                // available now and on later launches.
                Global.m_ScreenShotPath = pathCheckItem[0];
                Log.d("AWSENDER", "FirstTimeGuide, detected picture, pathCheckItem[0]= " + pathCheckItem[0]);
                m_editor.putString(getString(R.string.PREF_IDX_SCREEN_SHOT_PATH), pathCheckItem[0]);
                m_editor.commit();
                changePage(2);
            }
        }
    }

    /**
     * Queries newest-first by date added and returns the DATA path and MIME type of the first row,
     * or null when the query yields no rows.
     */
    private Media readFromMediaStore(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, null, null, null,
                                                           MediaStore.Images.Media.DATE_ADDED + " DESC");

        Media media = null;

        // From the initial before-first position, moveToNext lands on the first row.
        if (cursor.moveToNext()) {
            int dataColumn = cursor
                                   .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            String data = cursor.getString(dataColumn);

            int mimeTypeColumn = cursor
                                       .getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
            String mimeType = cursor.getString(mimeTypeColumn);

            media = new Media(new File(data), mimeType);
        }

        cursor.close();

        return media;
    }

    String[] pathCheckItem;

    /**
     * The reminder preference is cleared only on success (1). Both 0 and -1 set it. Returns false
     * and shows nothing for -1. cameraResult is reset afterwards so the same result is not
     * shown again.
     */
    private boolean showCheckDialog(final int option) {
        Log.i("FirstTimeGuide", "showCheckDialog, option = " + option);
        if (option == 1) {// have done screen capture and
                          // open camera
            ad.setTitle(getString(R.string.STR_IDX_SET_PATHS_SUCCESSFUL));
            m_editor.putBoolean(getString(R.string.PREF_IDX_SHOTANDSHOWREMINDER), false);
            m_editor.commit();
        } else
            if (option == 0) {
                ad.setTitle(getString(R.string.STR_IDX_SET_PATHS_UNSUCCESSFUL));
                m_editor.putBoolean(getString(R.string.PREF_IDX_SHOTANDSHOWREMINDER), true);
                m_editor.commit();
            } else
                if (option == -1) {
                    m_editor.putBoolean(getString(R.string.PREF_IDX_SHOTANDSHOWREMINDER), true);
                    m_editor.commit();
                    return false;
                }

        // The builder is reused on every call, so this replaces any earlier positive listener; the
        // final option is captured so the click acts on the result the dialog was shown for.
        ad.setPositiveButton(getString(R.string.STR_IDX_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Success finishes the wizard and moves on to ShotAndShow, while failure goes back
                // to ShotAndShowConfig.
                if (option == 1) {// have done screen capture and open camera
                    Intent intent = new Intent();
                    intent.setClass(ConfigWizard.this, ShotAndShow.class);
                    startActivity(intent);
                    finish();
                    dialog.dismiss();
                } else
                    if (option == 0)// screen capture is fail
                        StartShotAndShowConfigActivity(true);// callByFirstTimeGuide,true
            }
        });

        dialog = ad.create();
        // Not cancelable, so the user must press OK to leave the dialog.
        dialog.setCancelable(false);
        dialog.show();
        cameraResult = -1;
        return true;
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d("AWSENDER", "onWindowFocusChanged hasFocus = " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }

    private CountDownTimer m_noPicDetectTimer = null;

    /**
     * Posts to the main thread because the observer calls this from a background thread; setting
     * the item then triggers onPageSelected for the new page.
     */
    public void changePage(final int pageNum) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mViewPager.setCurrentItem(pageNum);
            }
        });
    }

    /**
     * Holds the file and MIME type of one MediaStore image row; the observer reads only the file.
     */
    private class Media {

        private File   file;
        private String type;

        public Media(File file, String type) {
            this.file = file;
            this.type = type;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back leaves the wizard for ShotAndShowConfig, and the key is still passed on to the
            // default handling afterwards.
            case KeyEvent.KEYCODE_BACK:
                Log.v("AWSENDER", "FirstTimeGuide:: onKeyDown() KEYCODE_BACK");
                StartShotAndShowConfigActivity(true);
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Resolved from the URI made in openCameraFunc before the request code is checked; null if
        // the camera was never opened or the lookup fails.
        String resultPath = getRealPathFromURI(mCapturedImageURI);
        // Defaults to the previous camera folder and is replaced below only when a new path is
        // found.
        pathCheckItem[1] = Global.m_CameraPath;
        Log.i("AWSENDER", "onActivityResult, resultCode = " + resultCode);
        if (requestCode == REQUEST_CAMERA_CODE) {
            if (resultCode == RESULT_OK) {
                if (resultPath != null) {
                    Log.i("FirstTimeGuide", "onActivityResult, real path = " + resultPath);
                    // For example, ".../DCIM/Camera/IMG_1.jpg" yields the camera folder
                    // ".../DCIM/Camera".
                    int index = resultPath.lastIndexOf("/");
                    Global.m_CameraPath = resultPath.substring(0, index);
                    Log.d("AWSENDER", "FirstTimeGuide, onActivityResult Global.m_CameraPath= " + Global.m_CameraPath);
                    m_editor.putString(getString(R.string.PREF_IDX_CAMERA_PATH), Global.m_CameraPath);
                    m_editor.commit();
                    pathCheckItem[1] = Global.m_CameraPath;
                    // Read later by showCheckDialog when onPostResume runs.
                    cameraResult = 1;
                } else {
                    cameraResult = 0;
                }
            } else {
                cameraResult = 0;
            }
        } else {
            cameraResult = 0;
        }
    }

    /**
     * Maps a content URI to its file path through the DATA column; a null URI, or any query or
     * column error, gives null.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Log.d("AWSENDER", "FirstTimeGuide, getRealPathFromURI, contentUri= " + Global.m_CameraPath);
        if (contentUri == null) {
            return null;
        }
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = null;
        int column_index = -1;
        try {
            // managedQuery ties the cursor to the activity lifecycle, so it is not closed here.
            cursor = managedQuery(contentUri, proj, null, null, null);
            column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("AWSENDER", "FirstTimeGuide getRealPathFromURI " + e);
            return null;
        }
        return cursor.getString(column_index);
    }

    /**
     * Inserts an empty image row titled temp.jpg so the camera app writes its photo to a known
     * URI, then starts the camera expecting a result under REQUEST_CAMERA_CODE.
     */
    public void openCameraFunc() {
        // Cleared here as well, so a later selection of page 2 finds no timer and does not
        // relaunch the camera.
        m_timer = null;
        String fileName = "temp.jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, fileName);
        mCapturedImageURI = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
        startActivityForResult(cameraIntent, REQUEST_CAMERA_CODE);
    }

    /**
     * Builds one JSON entry per guide image, a resource id plus a display name, for the adapter,
     * then wires page selection to the two wizard steps.
     */
    private void setupViews() {
        mJsonArray = new JSONArray();
        for (int i = 0; i < ALBUM_RES.length; i++) {
            JSONObject object = new JSONObject();
            try {
                object.put("resid", ALBUM_RES[i]);
                object.put("name", "Album " + i);
                mJsonArray.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        mViewPager = (ViewPager) findViewById(R.id.viewpager);

        mViewPagerAdapter = new ViewPagerAdapter(this, mJsonArray);

        mViewPager.setAdapter(mViewPagerAdapter);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(final int pageIdx) {
                currentPage = pageIdx;

                // Selecting page 1 starts the no-picture timer.
                if (currentPage == 1) {
                    if (m_noPicDetectTimer != null) {
                        m_noPicDetectTimer.start();
                    }
                    // block swiping while waiting for a screenshot
                    mViewPager.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                }

                // Selecting page 2 starts the camera delay, but only if it has not already run.
                if (currentPage == 2) {
                    Log.e("wizard_dbg", "currentPage == 2");
                    if (m_timer != null) {
                        Log.i("wizard_dbg", "open camera m_timer != null");
                        m_timer.start();
                    }
                }
            }
        });
    }

    /**
     * Opens ShotAndShowConfig with the callByFirstTimeGuide flag, then closes this activity, any
     * dialog it holds and a camera delay still pending.
     */
    private void StartShotAndShowConfigActivity(boolean isCallByFirstTimeGuide) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("callByFirstTimeGuide", isCallByFirstTimeGuide);
        intent.putExtras(bundle);
        intent.setClass(this, ShotAndShowConfig.class);
        startActivity(intent);
        if (m_timer != null) {
            m_timer.cancel();
        }
        finish();
        // dialog is never null here because onCreate creates one, so this dismisses either that
        // placeholder or the last check dialog.
        dialog.dismiss();
    }
}
