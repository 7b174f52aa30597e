/*
 * Shows a pattern screen that records a new unlock pattern, unlocks this app itself, or confirms
 * the pattern before another locked app may come to the foreground. The "mode", "process" and
 * "from" arguments read in setupView choose which of these it does. PatternView reports each
 * finished drawing through onPatternDetected to onPatternComplete, which compares it with the
 * stored pattern key and then opens HomeActivity, broadcasts the allowed process, or counts a
 * failure. A wrong pattern in use mode, or FingerprintCallback.onReset in use or confirm mode,
 * adds a 1x1 front-camera preview, takes a picture one second after the camera reports success,
 * and hands the file to IntruderSaver when intruder alerts are on. On API 23+ fingerprint unlock
 * runs through FingerprintHandler, which is cancelled in onPause and during the disabler overlay
 * and restarted afterwards.
 */
package com.belvivio.applock.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belvivio.applock.R;
import com.belvivio.applock.activities.HomeActivity;
import com.belvivio.applock.camera.CameraCallback;
import com.belvivio.applock.camera.CameraConfig;
import com.belvivio.applock.camera.CameraPreview;
import com.belvivio.applock.camera.CameraUtils;
import com.belvivio.applock.entity.AppInfo;
import com.belvivio.applock.patternlock.PatternHints;
import com.belvivio.applock.patternlock.PatternUtils;
import com.belvivio.applock.patternlock.PatternView;
import com.belvivio.applock.services.AppDetecterService;
import com.belvivio.applock.util.AppPreferences;
import com.belvivio.applock.util.AppUtils;
import com.belvivio.applock.util.FingerprintHandler;
import com.belvivio.applock.util.MyApplication;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class PatternFragment extends Fragment implements CameraCallback, PatternView.PatternListener {

    /**
     * Raised by incrementFailed on each wrong pattern in use and confirm modes, and written to the
     * saved state under "num_failed_attempts".
     */
    protected int failedAttempts;
    /**
     * Filled on a background thread started in setupView and sent to HomeActivity by goHome, which
     * passes whatever list is current at that moment, so an unlock before the worker finishes
     * sends the initial empty list.
     */
    ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
    /**
     * Compared ignoring case with "set_pattern", "use_pattern" and "confirm_pattern"; when the
     * argument is missing it stays empty and none of the mode branches run.
     */
    String mode = "";
    /**
     * Only "settings" and "startup" are tested; "settings" makes back and cancel pop the fragment
     * back stack instead of finishing the activity.
     */
    String from = "";
    /**
     * Package name of the app being unlocked, used to load appInfo, broadcast by
     * sendAllowedProcess and handed on to PinFragment.
     */
    String process = "";
    /**
     * Empty until the first drawing in set mode; each later drawing is compared with it until one
     * matches.
     */
    String firstPattern = "";
    @BindView(R.id.btnCancel)
    Button btnCancel;
    @BindView(R.id.lblGuideText)
    TextView lblGuideText;
    @BindView(R.id.lblAppName)
    TextView lblAppName;
    @BindView(R.id.imgAppIcon)
    ImageView imgAppIcon;
    @BindView(R.id.pvPattern)
    PatternView pvPattern;
    @BindView(R.id.imgUsePass)
    ImageView imgUsePass;
    @BindView(R.id.rytAd)
    RelativeLayout rytAd;
    @BindView(R.id.rytEnabler)
    RelativeLayout rytEnabler;
    @BindView(R.id.imgFingerPrint)
    ImageView imgFingerPrint;
    /**
     * Overlay shown by showDisabler for four seconds after a failure.
     */
    @BindView(R.id.frmDisabler)
    FrameLayout frmDisabler;
    /**
     * Use and confirm modes show lnrUseMode; set mode shows lnrSetMode instead.
     */
    @BindView(R.id.lnrUseMode)
    LinearLayout lnrUseMode;
    @BindView(R.id.lnrSetMode)
    LinearLayout lnrSetMode;
    boolean hasFingerprint = false;
    /**
     * Set to "security_pattern" or "finger_print" before the camera starts, then read by the
     * delayed task in onSuccess and stored as INTRUSION_TYPE.
     */
    String failReason = "";
    long timestamp = 0;
    /**
     * Created and registered once in onStart, unregistered in onDestroy.
     */
    HomeReceiver homeReceiver;
    /**
     * Loaded only when a "process" argument is given; the confirm branch of setupView reads its
     * packageName, icon and appName.
     */
    AppInfo appInfo;
    Activity activity;
    Fragment fragment;
    View rootView;
    PatternView.PatternListener patternListener;
    /**
     * The most recent drawing, stored at the end of onPatternComplete.
     */
    List<PatternView.PatternCell>	patternCells;
    /**
     * Inflated on the first onCreateView only, so a later call rebinds and sets up the same view
     * tree again.
     */
    private View cachedView;
    private Resources resources;
    /**
     * Null until the first startCamera2; each startCamera2 releases and removes the previous
     * preview before creating a new one.
     */
    private CameraPreview cameraPreview;
    private CameraConfig cameraConfig;
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private SharedPreferences prefs;
    /**
     * Passed to FingerprintHandler.authenticate on resume and when the disabler hides.
     */
    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * Set only by initFingerprint, so it stays null below API 23 or when the fingerprint icon is
     * hidden; every use checks for null.
     */
    private FingerprintHandler fingerprintHelper;
    /**
     * Posted on pvPattern by resetPatternDelayed and removed by cancelClearPattern, so a new
     * drawing is not wiped by a clear still pending from the last one.
     */
    private final Runnable clearPatternTask = new Runnable() {
        @Override
        public void run() {
            pvPattern.clearPattern();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Captures the activity, inflates the layout on the first call only, binds the views and runs
     * setupView on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The activity is kept in a field because later callbacks, including the IntruderSaver
        // thread, use it instead of calling getActivity.
        activity = getActivity();
        fragment = this;
        patternListener = this;
        resources = activity.getResources();
        if (cachedView == null) {
            cachedView = inflater.inflate(
                    R.layout.fragment_pattern, container, false);
        }
        // Binding runs on every call so that the annotated fields point into the cached view.
        ButterKnife.bind(this, cachedView);
        this.rootView = cachedView;
        // setupView runs on each call, so the listeners, ad loading, service start and app-list
        // load are repeated whenever the view is recreated.
        setupView(cachedView);
        return cachedView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Reads the arguments first, because the back-key handling, the visible controls and the
     * fingerprint setup all depend on mode, from and appInfo.
     */
    private void setupView(View view) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("mode")) {
                mode = bundle.getString("mode");
            }
            if (bundle.containsKey("process")) {
                process = bundle.getString("process");
                // The database lookup runs on the calling thread, before the layout is filled.
                appInfo = loadAppInfo(process);
            }
            if (bundle.containsKey("from")) {
                from = bundle.getString("from");
            }
        }

        // The root view must be focusable and focused, or the key listener below never receives
        // the back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {

                // every event other than a key release is consumed
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return true;
                }

                // From settings the back key only pops the back stack; from anywhere else it opens
                // the launcher home, broadcasts "fg_app_clear" and finishes the activity,
                // whichever mode is set.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if(from.equalsIgnoreCase("settings"))
                        activity.getFragmentManager().popBackStack();
                    else {
                        // NEW_TASK is needed because the launcher intent is started from the
                        // application context, not from an activity.
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        MyApplication.getAppContext().startActivity(startMain);
                        Intent clearIntent = new Intent("com.belvivio.applock.services.DbChangeReceiver");
                        clearIntent.putExtra("action", "fg_app_clear");
                        clearIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        // setPackage limits the broadcast to receivers inside this app.
                        clearIntent.setPackage(MyApplication.getAppContext().getPackageName());
                        MyApplication.getAppContext().sendBroadcast(clearIntent);
                        if(mode.equalsIgnoreCase("set_pattern"))
                            activity.finish();
                        else if(mode.equalsIgnoreCase("use_pattern"))
                            activity.finish();
                        else if(mode.equalsIgnoreCase("confirm_pattern"))
                            activity.finish();
                        else
                            activity.finish();
                    }
                    return true;
                }

                // Key releases other than back are not consumed, so the view can still handle
                // them.
                return false;
            }
        });

        // Both buttons share the same listener class, which picks the action by view id.
        imgUsePass.setOnClickListener(new ButtonListener());
        btnCancel.setOnClickListener(new ButtonListener());

        // The stealth switch of the settings screen; while on, no path is drawn.
        pvPattern.setInStealthMode(isStealthMode());
        pvPattern.setOnPatternListener(patternListener);
        // Set mode offers cancel and hides the PIN switch; use and confirm modes hide cancel, load
        // an ad and may offer fingerprint unlock.
        if(mode.equalsIgnoreCase("set_pattern")) {
            btnCancel.setVisibility(View.VISIBLE);
            imgUsePass.setVisibility(View.GONE);
            lnrUseMode.setVisibility(View.GONE);
            lnrSetMode.setVisibility(View.VISIBLE);
            lblGuideText.setText("Draw your unlock pattern");
        }else if(mode.equalsIgnoreCase("use_pattern")) {
            loadAd();
            btnCancel.setVisibility(View.GONE);
            lnrUseMode.setVisibility(View.VISIBLE);
            lnrSetMode.setVisibility(View.GONE);
            // The switch to PIN entry appears only when a stored security PIN is non-blank after
            // trimming.
            if(AppPreferences.getSecurityPin(activity).trim().equalsIgnoreCase(""))
                imgUsePass.setVisibility(View.GONE);
            else
                imgUsePass.setVisibility(View.VISIBLE);
            // Use mode unlocks this app itself, so its own launcher icon and app name are shown.
            Glide.with(activity).load(R.mipmap.ic_launcher).diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().into(imgAppIcon);
            lblAppName.setText(resources.getString(R.string.app_name));
            updateFingerprintVisibility();
        }else if(mode.equalsIgnoreCase("confirm_pattern")){
            loadAd();
            btnCancel.setVisibility(View.GONE);
            lnrUseMode.setVisibility(View.VISIBLE);
            lnrSetMode.setVisibility(View.GONE);
            if(AppPreferences.getSecurityPin(activity).trim().equalsIgnoreCase(""))
                imgUsePass.setVisibility(View.GONE);
            else
                imgUsePass.setVisibility(View.VISIBLE);
            //use glide to load an app icon uri into an imageview
            Uri iconUri = Uri.parse("android.resource://"+appInfo.packageName+"/"+appInfo.icon);
            Glide.with(activity).load(iconUri).diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().into(imgAppIcon);
            lblAppName.setText(appInfo.appName);
            updateFingerprintVisibility();
        }
        // AppDetecterService is started each time the view is set up.
        Intent serviceIntent = new Intent(activity.getApplicationContext(), AppDetecterService.class);
        activity.startService(serviceIntent);
        Answers.getInstance().logCustom(new CustomEvent("Security pattern screen viewed")
                .putCustomAttribute("Fragment", fragment.getClass().getName()));

        // A single-thread executor loads the app list off the main thread; shutdown after execute
        // lets the queued task finish and then lets the thread end.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Runnable worker = new Runnable() {
            @Override
            public void run() {
                appList = AppUtils.getAppInfoList();
            }
        };
        executor.execute(worker);
        executor.shutdown();
    }

    /**
     * Loads the AndroidKeyStore, reads the key under keyName without a password and prepares the
     * cipher for encryption; any exception, such as a missing key, gives false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean initCipher(Cipher cipher, String keyName) {
        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Adds a 1x1 camera preview to the root view, so the camera has a surface to draw on while
     * staying almost invisible.
     */
    private CameraPreview createCameraPreview() {
        CameraPreview preview = new CameraPreview(activity, this);
        preview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The layout params must match the root layout type; a RelativeLayout root gets the
        // preview pinned to its bottom-left corner, and any other root type throws.
        if (rootView instanceof LinearLayout) {
            ((LinearLayout) rootView).addView(preview, new LinearLayout.LayoutParams(1, 1));
        } else if (rootView instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1, 1);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
                    RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
                    RelativeLayout.TRUE);
            ((RelativeLayout) rootView).addView(preview, params);
        } else if (rootView instanceof FrameLayout) {
            ((FrameLayout) rootView).addView(preview, new FrameLayout.LayoutParams(1, 1));
        } else {
            throw new RuntimeException("Root view of the activity/fragment cannot be frame layout");
        }
        // The preview is already attached to the root view when it is returned.
        return preview;
    }

    /**
     * Reads the first row whose pname matches. When no row matches, the returned AppInfo keeps
     * its default field values.
     */
    AppInfo loadAppInfo(String pName){
        AppInfo app = new AppInfo();
        String selectQuery = "select * from tbl_AppInfoBean where pname = ?";
        // The query runs inside a transaction on the writable database; the cursor is read after
        // the transaction has ended.
        MyApplication.getDatabase().getWritableDatabase().beginTransaction();
        Cursor cr = MyApplication.getDatabase().getWritableDatabase().rawQuery(selectQuery,
                new String[]{pName});
        MyApplication.getDatabase().getWritableDatabase().setTransactionSuccessful();
        MyApplication.getDatabase().getWritableDatabase().endTransaction();
        // Only the first matching row is read, and the columns are looked up by name.
        if (cr.getCount() > 0) {
            cr.moveToNext();
            app.packageName = cr.getString(cr.getColumnIndex("pname"));
            app.icon = cr.getString(cr.getColumnIndex("icon"));
            app.appName = cr.getString(cr.getColumnIndex("appname"));
            app.isFaked = cr.getString(cr.getColumnIndex("isFaked"));
            app.isLocked = cr.getString(cr.getColumnIndex("isLocked"));
            app.versionCode = cr.getString(cr.getColumnIndex("versionCode"));
            app.versionName = cr.getString(cr.getColumnIndex("versionName"));
        }
        cr.close();
        return app;
    }

    /**
     * Removes any pending clearPatternTask from pvPattern's queue.
     */
    protected void cancelClearPattern() {
        pvPattern.removeCallbacks(clearPatternTask);
    }

    /**
     * Only code 1123 is handled: a picture is taken one second later on the main looper, and
     * failReason is read when the task runs, not when it is posted.
     */
    @Override
    public void onSuccess(int what) {
        switch (what) {
            case 1123:
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        takePicture(failReason);
                    }
                }, 1000);
                break;
        }
    }

    /**
     * Each of the four listed codes releases the camera; any other code is ignored.
     */
    @Override
    public void onError(int what) {
        switch (what) {
            case 8722:
                cameraPreview.releaseCamera();
                break;
            case 3136:
                cameraPreview.releaseCamera();
                break;
            case 1122:
                cameraPreview.releaseCamera();
                break;
            case 5472:
                cameraPreview.releaseCamera();
                break;
        }
    }

    /**
     * Raises onError(5472) when camera permission is missing and onError(8722) when a front camera
     * is requested on a device without one; only otherwise is the preview started.
     */
    public void startCamera(CameraConfig config){
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            onError(5472);
            return;
        }
        if (config.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT && !CameraUtils.hasFrontCamera(activity)) {
            onError(8722);
            return;
        }
        cameraPreview.startCamera(config);
    }

    /**
     * A picture is taken only while the preview is running; otherwise the request is only logged.
     */
    public void takePicture(String failReason){

        if(cameraPreview != null && cameraPreview.isPreviewing()){
            cameraPreview.takePicture(failReason);
        } else {
            AppUtils.logDebug("Background camera not initialized. Call startCamera() to initialize the camera.");
        }
    }

    /**
     * Does nothing when no preview was ever created.
     */
    public void stopCamera(){
        if (cameraPreview != null) {
            cameraPreview.releaseCamera();
        }
    }

    /**
     * Uses the front camera, which startCamera checks against the device. Without camera
     * permission nothing starts and no error is reported.
     */
    void startCamera2(){
        // Both checks are needed because creating a preview uses the activity and adds a view to
        // rootView.
        if (!activity.isDestroyed() && isAdded()) {
            // The preview of an earlier attempt is released and removed before a new one is added.
            if (cameraPreview != null) {
                // The old preview releases its camera before it leaves the view tree, so at most
                // one preview is attached at a time.
                stopCamera();
                ((ViewGroup) rootView).removeView(cameraPreview);
            }
            cameraPreview = createCameraPreview();
            // Front camera with JPEG output; the resolution value 2006 is passed through to
            // CameraConfig unchanged.
            cameraConfig = new CameraConfig().getBuilder(activity)
                    .setCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT)
                    .setCameraResolution(2006)
                    .setImageFormat(CameraConfig.FORMAT_JPEG)
                    .build();
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                startCamera(cameraConfig);
            }
        }
    }

    /**
     * The camera is released as soon as the file exists; the copy and the database row are made
     * only when the intruder alert setting is exactly "yes".
     */
    @Override
    public void onPictureSaved(File file, String failReason) {

        stopCamera();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        if(AppPreferences.getIntruderAlertSwitch(activity).equals("yes"))
            executor.execute(new IntruderSaver(file, failReason));
        // shutdown is called whether or not a task was queued, so the executor's thread ends
        // either way.
        executor.shutdown();

    }
    /**
     * Runs off the main thread: moves the captured photo into the intruders folder under the
     * external cache directory and records the attempt in tbl_intruders.
     */
    class IntruderSaver implements Runnable{

        File photoFile = null;
        String intruderType = "";
        IntruderSaver(File file, String failReason){
            photoFile = file;
            intruderType = failReason;
        }

        @Override
        public void run() {

            try {
                // Waits one second before touching the photo file.
                Thread.sleep(1000);

                // The millisecond timestamp is both INTRUSION_TIME and part of the file name, e.g.
                // 1700000000000 gives intruder_1700000000000.jpg for a .jpg photo.
                String intruderDateTime = System.currentTimeMillis() + "";
                String intruderPhotoPath = "";
                // When the photo is missing, the row is still inserted, with an empty PHOTO path.
                if(photoFile != null && photoFile.exists()) {
                    intruderPhotoPath = activity.getExternalCacheDir() +
                    "/intruders/intruder_" + intruderDateTime + "." + FilenameUtils.getExtension(photoFile.getAbsolutePath());
                    File file = new File(intruderPhotoPath);
                    // Commons IO creates the missing intruders folder and, with the last argument
                    // true, keeps the file date; the source is deleted only after the copy.
                    FileUtils.copyFile(photoFile,file,true);
                    if (photoFile.exists())
                        photoFile.delete();
                }
                ContentValues values = new ContentValues();
                values.put("INTRUSION_TIME", intruderDateTime);
                values.put("PHOTO", intruderPhotoPath);
                values.put("INTRUSION_TYPE", intruderType);
                MyApplication.getDatabase().getWritableDatabase().beginTransaction();
                // CONFLICT_REPLACE makes a row that breaks a uniqueness rule replace the existing
                // row instead of failing.
                MyApplication.getDatabase().getWritableDatabase().insertWithOnConflict("tbl_intruders", null,
                    values, SQLiteDatabase.CONFLICT_REPLACE);
                MyApplication.getDatabase().getWritableDatabase().setTransactionSuccessful();
                MyApplication.getDatabase().getWritableDatabase().endTransaction();
            } catch (Exception e) {
                // Any failure, including an interrupted sleep, is only printed, and no row is
                // written.
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onPatternStart(List<PatternView.PatternCell> pattern) {

    }

    /**
     * Every finished drawing is handled by onPatternComplete.
     */
    @Override
    public void onPatternDetected(List<PatternView.PatternCell> pattern) {
        onPatternComplete(pattern);
    }

    /**
     * Converts the drawing to a string and acts by mode. In set mode the first drawing is stored
     * and cleared after 500 ms; a second, equal drawing is saved as the key and opens
     * HomeActivity; an unequal one shows an error, clears after 1 s and keeps the first drawing,
     * so the next try is compared with it again.
     */
    protected void onPatternComplete(List<PatternView.PatternCell> patternCells) {

        String patternString = PatternUtils.toPatternString(patternCells);
        if(mode.equalsIgnoreCase("set_pattern")){
            // An empty firstPattern marks the first drawing of set mode.
            if(firstPattern.equalsIgnoreCase("")){
                firstPattern = patternString;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pvPattern.clearPattern();
                        lblGuideText.setText("Draw pattern again to confirm");
                        lblGuideText.setTextColor(resources.getColor(R.color.green));
                    }
                }, 500);
            }
            else if(firstPattern.equalsIgnoreCase(patternString)) {
                // The key is saved only after two equal drawings, and set mode compares them
                // ignoring case.
                AppPreferences.setPatternKey(activity, patternString);
                resetPatternDelayed();
                lblGuideText.setText("Pattern recorded");
                lblGuideText.setTextColor(resources.getColor(R.color.green));
                goHome();
            }
            else{
                lblGuideText.setText("Pattern doesn't match.");
                lblGuideText.setTextColor(resources.getColor(R.color.red));
                pvPattern.setDisplayMode(PatternView.DisplayMode.Wrong);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pvPattern.clearPattern();
                        lblGuideText.setText("Draw pattern again to confirm");
                        lblGuideText.setTextColor(resources.getColor(R.color.green));
                    }
                }, 1000);
            }
        }else if(mode.equalsIgnoreCase("use_pattern")) {
            // Use and confirm modes compare the drawing with the stored key using case-sensitive
            // equals.
            if(patternString.equals(AppPreferences.getPatternKey(activity))){
                goHome();
            }
            else{
                // A wrong pattern shows the error, clears it after 2 s, shows a hint, counts the
                // failure, shows the four-second disabler, starts the intruder camera and vibrates
                // for one second.
                lblGuideText.setText(R.string.pl_wrong_pattern);
                lblGuideText.setTextColor(resources.getColor(R.color.red));
                pvPattern.setDisplayMode(PatternView.DisplayMode.Wrong);
                resetPatternDelayed();
                PatternHints.showHint(lblGuideText, lblGuideText.getText());
                incrementFailed();
                showDisabler();
                try{
                    if(mode.equalsIgnoreCase("use_pattern")){
                        failReason = "security_pattern";
                        startCamera2();
                    }
                    else if(mode.equalsIgnoreCase("confirm_pattern")){
                        failReason = "security_pattern";
                        startCamera2();
                    }
                    Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(1000);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }else if(mode.equalsIgnoreCase("confirm_pattern")) {
            // A correct pattern in confirm mode broadcasts the allowed process before finishing,
            // so the locked app can come forward.
            if(patternString.equals(AppPreferences.getPatternKey(activity))){
                sendAllowedProcess();
                activity.finish();
            }
            else{
                // A wrong pattern in confirm mode shows the error, hint and vibration and counts
                // the failure, but shows no disabler and starts no camera.
                lblGuideText.setText(R.string.pl_wrong_pattern);
                pvPattern.setDisplayMode(PatternView.DisplayMode.Wrong);
                resetPatternDelayed();
                PatternHints.showHint(lblGuideText, lblGuideText.getText());
                incrementFailed();
                try{
                    if(mode.equalsIgnoreCase("use_pattern"))
                        failReason = "security_pattern";
                    else if(mode.equalsIgnoreCase("confirm_pattern"))
                        failReason = "security_pattern";
                    Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(1000);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        // Kept after every mode branch, whatever the result.
        this.patternCells = patternCells;
    }

    /**
     * Cancelling first means only one clear is pending, and it runs 2000 ms after the latest call.
     */
    protected void resetPatternDelayed() {
        cancelClearPattern();
        pvPattern.postDelayed(clearPatternTask, 2000);
    }

    /**
     * Shows the overlay and stops fingerprint listening; after 4000 ms the overlay hides and
     * authentication restarts. Exceptions are printed and reported to Crashlytics.
     */
    void showDisabler(){
        try {
            frmDisabler.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && fingerprintHelper != null) {
                fingerprintHelper.cancel();
            }

            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    frmDisabler.setVisibility(View.GONE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && fingerprintHelper != null) {
                        fingerprintHelper.authenticate(cryptoObject);
                    }
                }
            }, 4000);
        }catch (Exception e){
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * A cleared pattern has nothing left for a delayed clear to remove.
     */
    @Override
    public void onPatternCleared() {
        cancelClearPattern();
    }

    /**
     * A correct pattern must not be wiped by a clear scheduled for an earlier wrong one.
     */
    @Override
    public void onPatternCorrect() {
        cancelClearPattern();
        pvPattern.setDisplayMode(PatternView.DisplayMode.Correct);
    }

    /**
     * Read from the stored preferences each time it is called.
     */
    protected boolean isStealthMode() {
        return AppPreferences.isStealthMode(activity);
    }

    /**
     * Raises the counter only; nothing in this class limits attempts by it.
     */
    protected void incrementFailed() {
        failedAttempts++;
    }

    /**
     * The fingerprint icon shows only on API 23+, with fingerprint hardware present and the
     * setting not disabling it; initFingerprint runs only in that case.
     */
    void updateFingerprintVisibility(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(hasFingerprintHardware() && !AppPreferences.isDisableFingerprint(activity)) {
                imgFingerPrint.setVisibility(View.VISIBLE);
                initFingerprint();
            }
            else
                imgFingerPrint.setVisibility(View.GONE);
        }
        else
            imgFingerPrint.setVisibility(View.GONE);
    }

    @TargetApi(Build.VERSION_CODES.M)
    boolean hasFingerprintHardware(){

        // The result is also stored in hasFingerprint.
        FingerprintManager fingerprintManager = activity.getSystemService(FingerprintManager.class);

        // Without the fingerprint feature the service lookup gives null.
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
            hasFingerprint = false;
        } else {
            hasFingerprint = true;
        }
        return hasFingerprint;
    }

    /**
     * Creates fingerprintHelper first, so onResume and showDisabler call authenticate even when a
     * later check returns early. Keystore, key generator or cipher lookup failures throw. A lock
     * screen that is not secure, or no enrolled fingerprint, shows a toast and stops before any
     * key is made. Otherwise two AES keys are generated and the cipher is prepared with
     * "default_key".
     */
    @TargetApi(Build.VERSION_CODES.M)
    void initFingerprint(){

        // The callback decides what a fingerprint result does in each mode.
        FingerprintCallback fingerprintCallback = new FingerprintCallback();
        fingerprintHelper = new FingerprintHandler(activity.getSystemService(FingerprintManager.class), imgFingerPrint, lblGuideText, fingerprintCallback);

        // Initialize the KeyStore
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }

        // Initialize the KeyGenerator
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }

        // For Cipher instantiation
        Cipher cipher;
        try {
            // AES in CBC mode with PKCS7 padding matches the block mode and padding that createKey
            // sets on the generated keys.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Check the Fingerprint sensor
        KeyguardManager keyguardManager = activity.getSystemService(KeyguardManager.class);
        FingerprintManager fingerprintManager = activity.getSystemService(FingerprintManager.class);

        // Both checks come after the helper is created, so an early return still leaves a helper
        // that can authenticate.
        if (!keyguardManager.isKeyguardSecure()) {
            // Show a message that the user hasn't set up a fingerprint or lock screen.
            Toast.makeText(activity,
                    "Secure lock screen hasn't set up.\n"
                            + "Go to 'Settings -> Security -> Fingerprint' to set up a fingerprint",
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!fingerprintManager.hasEnrolledFingerprints()) {
            Toast.makeText(activity, "Go to 'Settings -> Security -> Fingerprint' and register at least one fingerprint",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Key invalidated when a new fingerprint is enrolled
        createKey("default_key", true);
        // Key kept valid when a new fingerprint is enrolled
        createKey("key_not_invalidated", false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initCipher(cipher, "default_key");
        }
    }

    /**
     * Turns FingerprintHandler results into the same actions as a pattern result; set mode reacts
     * to neither.
     */
    @TargetApi(Build.VERSION_CODES.M)
    class FingerprintCallback implements FingerprintHandler.FingerprintListener {

        @Override
        public void onSuccess() {
            // A fingerprint success unlocks like a correct pattern: HomeActivity in use mode, the
            // allowed-process broadcast and finish in confirm mode.
            if(mode.equalsIgnoreCase("use_pattern")) {
                goHome();
            }else if(mode.equalsIgnoreCase("confirm_pattern")) {
                sendAllowedProcess();
                activity.finish();
            }
        }

        @Override
        public void onReset() {
            try{
                showDisabler();
                if(mode.equalsIgnoreCase("use_pattern")){
                    // Unlike a wrong pattern, this path starts the intruder camera in confirm mode
                    // too, with failReason "finger_print", and vibrates for 500 ms.
                    failReason = "finger_print";
                    startCamera2();
                }
                else if(mode.equalsIgnoreCase("confirm_pattern")){
                    failReason = "finger_print";
                    startCamera2();
                }
                Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(500);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing once the activity is destroyed or the fragment detached, because it starts an
     * activity through getActivity.
     */
    void goHome(){
        if(activity.isDestroyed() || !isAdded()){
            return;
        }
        // The app list goes to HomeActivity as a serializable extra under "lstApps".
        Bundle args = new Bundle();
        args.putSerializable("lstApps", appList);
        Intent intent = new Intent(getActivity(), HomeActivity.class);
        // NEW_TASK together with CLEAR_TASK removes the existing task, so back from HomeActivity
        // cannot return to this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtras(args);
        getActivity().startActivity(intent);
        getActivity().finish();
    }

    /**
     * Generates an AES key in AndroidKeyStore under keyName for encrypt and decrypt with CBC and
     * PKCS7, usable only after user authentication; initFingerprint calls this each time it gets
     * past its checks.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void createKey(String keyName, boolean invalidatedByEnrollment) {
        try {
            // The keystore must be loaded before the key generator writes to it.
            keyStore.load(null);
            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                            KeyProperties.PURPOSE_ENCRYPT |
                                    KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    // Require the user to authenticate to authorize every use of the key
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // KeyGenParameterSpec.Builder#setInvalidatedByBiometricEnrollment is only
            // available from API level 24.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(invalidatedByEnrollment);
            }
            // The checked exceptions are rethrown unchecked, so a failed key generation ends
            // initFingerprint with an exception.
            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * Cancel pops the back stack only in set mode opened from settings and finishes the activity
     * in every other case. The PIN icon replaces this fragment in frmRoot with a PinFragment in
     * "use_pin" mode for the same process.
     */
    private class ButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.btnCancel:
                    if(mode.equalsIgnoreCase("set_pattern")){
                        if(from.equalsIgnoreCase("settings")){
                            activity.getFragmentManager().popBackStack();
                        }
                        else if(from.equalsIgnoreCase("startup")){
                            activity.finish();
                        }
                        else
                            activity.finish();
                    }else if(mode.equalsIgnoreCase("use_pattern")) {
                        activity.finish();
                    }else if(mode.equalsIgnoreCase("confirm_pattern")){
                        activity.finish();
                    }
                    else
                        activity.finish();
                    break;
                case R.id.imgUsePass:
                    Bundle bundle = new Bundle();
                    bundle.putString("mode", "use_pin");
                    bundle.putString("process", process);
                    PinFragment pinFragment = new PinFragment();
                    pinFragment.setArguments(bundle);
                    // The replacement is not added to the back stack.
                    FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                    ft.replace(R.id.frmRoot, pinFragment, "PinFragment");
                    ft.commit();
                    break;
            }
        }

    }

    /**
     * Only the failure count is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("num_failed_attempts", failedAttempts);
    }

    /**
     * Fingerprint listening stops while the screen is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (fingerprintHelper != null) {
                fingerprintHelper.cancel();
            }
        }
    }

    /**
     * Listening restarts on resume, whenever initFingerprint has created a helper.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (fingerprintHelper != null) {
                    fingerprintHelper.authenticate(cryptoObject);
                }
        }
    }

    /**
     * The camera is released before the views, including the preview, are torn down.
     */
    @Override
    public void onDestroyView() {
        stopCamera();
        super.onDestroyView();
    }

    /**
     * Releases the camera and unregisters the receiver that onStart registered on the application
     * context.
     */
    @Override
    public void onDestroy() {

        stopCamera();
        if(homeReceiver != null) {
            MyApplication.getAppContext().unregisterReceiver(homeReceiver);
        }
        super.onDestroy();
    }

    class HomeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered on the first start only; onDestroy unregisters it.
        if (homeReceiver == null) {
            homeReceiver = new HomeReceiver();
            // The receiver listens on the application context for the action made of the package
            // name plus ".fragments.HomeFragment".
            MyApplication.getAppContext().registerReceiver(homeReceiver, new IntentFilter(activity.getPackageName() + ".fragments.HomeFragment"));
        }
    }

    /**
     * Shows a banner when ads are enabled, with the test or live unit chosen by a preference;
     * otherwise hides the container and removes any earlier ad views.
     */
    void loadAd(){

        AdView adView = new AdView(activity);
        if(AppUtils.shouldShowAds()) {
            rytAd.setVisibility(View.VISIBLE);
            adView.setAdSize(AdSize.BANNER);

            if (AppPreferences.isTestAdsOnly(activity)) {
                adView.setAdUnitId(resources.getString(R.string.banner_test_ad_unit));
            } else {
                adView.setAdUnitId(resources.getString(R.string.banner_live_ad_unit));
            }
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            rytAd.addView(adView);
            // The params are read after addView, because only then does the ad view have
            // RelativeLayout params that the rules can be added to.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adView.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            adView.setLayoutParams(params);
        }
        else{
            rytAd.setVisibility(View.GONE);
            rytAd.removeAllViews();
        }
    }

    /**
     * Tells receivers in this app that the given process may stay in the foreground, by sending
     * "last_allowed_fg_process" with the package name.
     */
    void sendAllowedProcess(){
        Intent serviceIntent = new Intent("com.belvivio.applock.services.DbChangeReceiver");
        serviceIntent.putExtra("action", "last_allowed_fg_process");
        serviceIntent.putExtra("last_allowed_fg_process", process);
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        serviceIntent.setPackage(MyApplication.getAppContext().getPackageName());
        MyApplication.getAppContext().sendBroadcast(serviceIntent);
    }


}
