/*
 * Hosts the screen of a native audio engine: it loads the native library, hands it the asset
 * manager and the exclusive CPU cores, and starts it before building the layout. Start, pause,
 * reset, record, the tempo bar and the per-track switches all become calls to native methods. Once
 * playback starts, it launches and binds NotificationService and forwards each state change to it.
 * The service's notification buttons come back as local broadcasts that this activity handles.
 * Recording depends on storage permission, free space and a record folder that the engine accepts.
 * The static flags startState, hasPermsToWriteToExternalStorage and canWriteToFile carry that
 * state between these steps.
 */
package com.caldalor.acid.pro;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private final static long SLEEP_TIME_MILLISECONDS = 250;
    /**
     * Request code that onRequestPermissionsResult matches to find the storage-permission answer.
     */
    private final static int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 222;
    static {
        // Runs when the class is loaded, so the library is in place before onCreate calls any
        // native method below.
        System.loadLibrary("caldalor");
    }
    TextView tvOut, tvBpmOut;
    TableLayout settingLayout;
    ImageButton muteButton;
    /**
     * 0 while the main controls show, 1 while the settings panel of track switches shows; it is
     * flipped by the cog button and by Back.
     */
    private int muteView = 0;
    Button startButton;
    Button pauseButton;
    Button resetButton;
    ImageButton recordButton;
    SeekBar bpmBar;
    Switch swBass, swKick, swCrash, swHat1, swHat2, swPerc1, swPerc2;
    Switch swRide, swSnare, swChord1, swChord2, swEffects, swPad, swNoise;
    ImageView efLogoOnScreen;
    ImageView smileImage;

    /**
     * startState is set to 0 in onCreate and to 1 by the first Start press; the pause, reset,
     * record and view code all check it.
     */
    private static int startState, threadState;
    /**
     * 1 once storage permission is known to be granted, otherwise 0; checkSpaceAndCreateFolder
     * does nothing while it is 0.
     */
    private static int hasPermsToWriteToExternalStorage;
    /**
     * Becomes true only after the engine accepts the record folder (setDirectory returns 0). A
     * failed folder step, a failed space check or a denied permission sets it back to false.
     */
    private static boolean canWriteToFile;
    private final String TAG = MainActivity.class.toString();
    private AssetManager mgr;
    /**
     * Both are filled by mConnection; until onServiceConnected runs, communicateToService drops
     * every message.
     */
    NotificationService mService = null;
    boolean mBound = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        // The asset manager goes to the engine before startEngine, which comes next.
        mgr = getResources().getAssets();
        setAssetManager(mgr);

        // The result is kept and checked only after the views are wired, at the end of onCreate.
        int engStatus = startEngine(getExclusiveCores());
        startState = 0;
        canWriteToFile =  false;
        this.setContentView(R.layout.activity_main);
        tvOut = findViewById(R.id.tvOut);
        startButton = findViewById(R.id.startButton);
        resetButton = findViewById(R.id.resetButton);
        pauseButton = findViewById(R.id.pauseButton);
        recordButton = findViewById(R.id.recordButton);
        bpmBar = findViewById(R.id.bpmBar);
        tvBpmOut = findViewById(R.id.tvBpmOut);

        muteButton = findViewById(R.id.muteButton);
        swBass = findViewById(R.id.swBass);
        swKick = findViewById(R.id.swKick);
        swCrash = findViewById(R.id.swCrash);
        swHat1 = findViewById(R.id.swHat1);
        swHat2 = findViewById(R.id.swHat2);
        swPerc1 = findViewById(R.id.swPerc1);
        swPerc2 = findViewById(R.id.swPerc2);
        swRide = findViewById(R.id.swRide);
        swSnare = findViewById(R.id.swSnare);
        swChord1 = findViewById(R.id.swChord1);
        swChord2 = findViewById(R.id.swChord2);
        swEffects = findViewById(R.id.swEffects);
        swPad = findViewById(R.id.swPad);
        swNoise = findViewById(R.id.swNoise);

        efLogoOnScreen = findViewById(R.id.efLogoOnScreen);
        settingLayout = findViewById(R.id.settingLayout);
        smileImage = findViewById(R.id.smileImage);
        // switchToMainView only ever makes views visible, so the controls that need a running
        // engine are hidden explicitly afterwards.
        switchToMainView();
        resetButton.setVisibility(View.INVISIBLE);
        pauseButton.setVisibility(View.INVISIBLE);
        recordButton.setVisibility(View.INVISIBLE);
        startButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        swBass.setOnClickListener(this);
        swKick.setOnClickListener(this);
        swCrash.setOnClickListener(this);
        swHat1.setOnClickListener(this);
        swHat2.setOnClickListener(this);
        swPerc1.setOnClickListener(this);
        swPerc2.setOnClickListener(this);
        swRide.setOnClickListener(this);
        swSnare.setOnClickListener(this);
        swChord1.setOnClickListener(this);
        swChord2.setOnClickListener(this);
        swEffects.setOnClickListener(this);
        swPad.setOnClickListener(this);
        swNoise.setOnClickListener(this);
        tvOut.setText(R.string.statusReady);
        startButton.setText(R.string.buttonStart);
        startButton.setVisibility(View.VISIBLE);

        // The tempo reaches the engine only when the finger is lifted; while dragging, only the
        // label changes.
        bpmBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Kept between callbacks so onStopTrackingTouch sends the last value shown; it starts
            // from the bar's initial position.
            float new_bpm = Math.round(((float) bpmBar.getProgress() / bpmBar.getMax())*45 + 100);
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // maps the bar position onto 100..145 BPM
                    new_bpm = ((float) progress / seekBar.getMax())*45 + 100;
                    new_bpm = Math.round(new_bpm);
                    tvBpmOut.setText(getString(R.string.bpmValue, (int) new_bpm));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tvBpmOut.setText(getString(R.string.bpmValue, (int) new_bpm));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // This is the only call to setBPM.
                setBPM((int)new_bpm);
            }
        });
        // These are the actions that NotificationService.broadcastAction sends. The receiver only
        // acts on play and reset.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.caldalor.acid.pro.action.play");
        filter.addAction("com.caldalor.acid.pro.action.reset");
        filter.addAction("com.caldalor.acid.pro.action.startforeground");
        filter.addAction("com.caldalor.acid.pro.action.stopforeground");
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);

        // When the engine fails to start, Start stays disabled and storage permission is never
        // asked for.
        if (engStatus != 0) {
            tvOut.setText(R.string.statusInitError);
            startButton.setEnabled(false);
        } else {
            checkWritePermission();
        }
    }

    /**
     * Handles the notification's Play and Reset buttons after the service has relayed them as
     * local broadcasts. It changes the engine state and mirrors the change in the labels and the
     * notification.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both engine flags are read once, so each branch works on one snapshot.
            int state = getState();
            int reset = getReset();
            if (intent.getAction().equals("com.caldalor.acid.pro.action.play")) {
                // Play toggles between paused (0) and playing (1), but only while no reset is
                // pending (reset 0).
                if (state == 1 && reset == 0) {
                    setState(0);
                    communicateToService("com.caldalor.acid.pro.scommand.pause");
                    pauseButton.setText(R.string.buttonPlay);
                    tvOut.setText(R.string.statusPaused);
                } else if (state == 0 && reset == 0) {
                    setState(1);
                    communicateToService("com.caldalor.acid.pro.scommand.play");
                    pauseButton.setText(R.string.buttonPause);
                    tvOut.setText(R.string.statusPlaying);
                }
            } else if (intent.getAction().equals("com.caldalor.acid.pro.action.reset")) {
                // Reset is accepted only while playing. The native reset flag is set and the
                // labels are forced back to the playing state.
                if (state == 1 && reset == 0) {
                    setReset(1);
                    communicateToService("com.caldalor.acid.pro.scommand.reset");
                    pauseButton.setText(R.string.buttonPause);
                    tvOut.setText(R.string.statusPlaying);
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back only leaves the settings panel. On the main view nothing happens, because
        // super.onBackPressed is never called.
        if (muteView == 1) {
            muteView = 0;
            switchToMainView();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.startButton:
                // Start works only once. Later presses do nothing, because startState stays 1.
                if (startState == 0) {
                    startState = 1;
                    tvOut.setText(R.string.statusStarting);
                    startButton.setVisibility(View.INVISIBLE);
                    // A nonzero result shows a toast and returns before the other controls are
                    // shown or the service is started.
                    if (startPlay() != 0) {
                        Toast.makeText(this, "Engine start error", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        tvOut.setText(R.string.statusPlaying);
                        resetButton.setVisibility(View.VISIBLE);
                        pauseButton.setVisibility(View.VISIBLE);
                        // The space and folder check runs again here, so the record button appears
                        // only if canWriteToFile is still true.
                        checkSpaceAndCreateFolder(1);
                        if (canWriteToFile) {
                            recordButton.setVisibility(View.VISIBLE);
                        }
                        // The service is started first, so it builds its foreground notification.
                        // It is then bound, and play/pause messages reach it only after the
                        // binding connects.
                        startServiceHere();
                        Intent intent= new Intent(this, NotificationService.class);
                        bindService(intent, mConnection, Context.BIND_DEBUG_UNBIND);
                    }
                }
                break;
            case R.id.pauseButton:
                int state = getState();
                // Any nonzero engine state counts as playing, so this press pauses; a state of 0
                // resumes.
                if (state != 0 && startState == 1) {
                    setState(0);
                    pauseButton.setText(R.string.buttonPlay);
                    tvOut.setText(R.string.statusPaused);
                    communicateToService("com.caldalor.acid.pro.scommand.pause");
                } else if (state == 0 && startState == 1){
                    setState(1);
                    pauseButton.setText(R.string.buttonPause);
                    tvOut.setText(R.string.statusPlaying);
                    communicateToService("com.caldalor.acid.pro.scommand.play");
                }
                break;

            case R.id.resetButton:
                // Only the native reset flag is set here, and nothing is sent to the service,
                // unlike the notification's reset path.
                if (getReset() == 0 && startState == 1) {
                    setReset(1);
                }
                break;

            case R.id.muteButton:
                if (muteView == 0) {
                    muteView = 1;
                    switchToMuteView();
                } else {
                    muteView = 0;
                    switchToMainView();
                }
                break;

            case R.id.recordButton:
                toggleRecording();
                break;

            // Each switch passes a fixed track index to the engine. The indexes do not follow the
            // switch order: swHat1 sends 4 and swHat2 sends 3.
            case R.id.swBass:
                toggleMute(0);
                break;

            case R.id.swKick:
                toggleMute(1);
                break;

            case R.id.swCrash:
                toggleMute(2);
                break;

            case R.id.swHat1:
                toggleMute(4);
                break;

            case R.id.swHat2:
                toggleMute(3);
                break;

            case R.id.swPerc1:
                toggleMute(5);
                break;

            case R.id.swPerc2:
                toggleMute(6);
                break;

            case R.id.swRide:
                toggleMute(7);
                break;

            case R.id.swSnare:
                toggleMute(8);
                break;

            case R.id.swChord1:
                toggleMute(9);
                break;

            case R.id.swChord2:
                toggleMute(10);
                break;

            case R.id.swEffects:
                toggleMute(11);
                break;

            case R.id.swPad:
                toggleMute(12);
                break;

            case R.id.swNoise:
                toggleMute(13);
                break;
            default:
                break;
        }
    }

    /**
     * Passes the index straight to the native toggle and ignores its int result.
     */
    private void toggleMute(int i) {
        toggleMuteInstrument(i);
    }

    private void toggleRecording() {
        // Recording needs a started engine and a folder that was accepted earlier. The space check
        // is then repeated on every press, and it can clear canWriteToFile.
        if (startState == 0) {
            return;
        }
        if (canWriteToFile == false) {
            Log.w(TAG, "Can not write to file!");
            return;
        }
        checkSpaceAndCreateFolder(1);
        if (canWriteToFile == false) {
            Log.w(TAG, "Can not write to file!");
            return;
        }
        // Any recording state other than 1 starts recording. Stopping shows the saved-file toast
        // only when setRecordingState(0) returns a positive value.
        if (getRecordingState() != 1) {
            setRecordingState(1);
            recordButton.setImageResource(R.drawable.ic_record_on);
            tvOut.setText(R.string.statusRecording);
        } else {
            int recRet = setRecordingState(0);
            recordButton.setImageResource(R.drawable.ic_record);
            tvOut.setText(R.string.statusRecorded);
            if (recRet > 0) {
                Toast.makeText(this, "Record saved to directory "+getString(R.string.recordDirectory), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The startforeground action makes the service's onStartCommand build the notification and
     * call startForeground.
     */
    public void startServiceHere() {
        Intent startIntent = new Intent(this, NotificationService.class);
        startIntent.setAction("com.caldalor.acid.pro.action.startforeground");
        startService(startIntent);
    }

    public void stopServiceHere() {
        Intent stopIntent = new Intent(this, NotificationService.class);
        stopIntent.setAction("com.caldalor.acid.pro.action.stopforeground");
        stopService(stopIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The engine and its notification service are stopped before the receiver is unregistered and the
        // service unbound.
        stopEngine();
        stopServiceHere();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
            mService = null;
        }
    }

    /**
     * Messages sent while the service is unbound, or before it connects, are dropped without
     * notice.
     */
    protected void communicateToService(String message) {
        if (mBound && mService != null) {
            mService.handleCommand(message);
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast depends on NotificationService.onBind returning its LocalBinder inside this
            // process.
            NotificationService.LocalBinder binder = (NotificationService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only mBound is cleared, but that is enough for communicateToService to stop using
            // the stale mService.
            mBound = false;
        }
    };

    private native void setAssetManager(AssetManager asset);
    private native int startEngine(int[] cores);
    private native int startPlay();
    private native int getState();
    private native int getReset();
    private native void setState(int state);
    private native void setReset(int state);
    private native void stopEngine();
    private native void setBPM(int bpm);
    private native int toggleMuteInstrument(int i);
    private native int setDirectory(String path);
    private native int getRecordingState();
    private native int setRecordingState(int state);

    /**
     * Returns an empty array below API 24, or when the platform call throws. The engine then gets
     * no core list.
     */
    private int[] getExclusiveCores() {
        int[] ret = {};
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Log.w(TAG, "getExclusiveCores() not supported. Only available on API 24+");
        } else {
            try {
                ret = android.os.Process.getExclusiveCores();
            } catch (RuntimeException e) {
                Log.w(TAG, "getExclusiveCores() is not supported on this device.");
            }
        }
        return ret;
    }

    /**
     * Restores the main controls. Which buttons reappear depends on startState, and the record
     * button also needs canWriteToFile.
     */
    private void switchToMainView() {
        settingLayout.setVisibility(View.GONE);
        muteButton.setImageResource(R.drawable.ic_cog);
        if (startState == 1) {
            pauseButton.setVisibility(View.VISIBLE);
            resetButton.setVisibility(View.VISIBLE);
        } else {
            startButton.setVisibility(View.VISIBLE);
        }
        bpmBar.setVisibility(View.VISIBLE);
        efLogoOnScreen.setVisibility(View.VISIBLE);
        tvBpmOut.setVisibility(View.VISIBLE);
        tvOut.setVisibility(View.VISIBLE);
        if (canWriteToFile && startState == 1) {
            recordButton.setVisibility(View.VISIBLE);
        }
        smileImage.setVisibility(View.VISIBLE);
    }

    /**
     * Hides every main control, whether or not playback has started, so only the settings panel
     * and the cog remain.
     */
    private void switchToMuteView() {
        muteButton.setImageResource(R.drawable.ic_cog_inverted);
        settingLayout.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.INVISIBLE);
        resetButton.setVisibility(View.INVISIBLE);
        startButton.setVisibility(View.INVISIBLE);
        recordButton.setVisibility(View.INVISIBLE);
        bpmBar.setVisibility(View.INVISIBLE);
        efLogoOnScreen.setVisibility(View.INVISIBLE);
        tvBpmOut.setVisibility(View.INVISIBLE);
        tvOut.setVisibility(View.INVISIBLE);
        smileImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Does nothing without permission. Otherwise it checks free space and then calls createFolder,
     * which decides canWriteToFile.
     */
    private void checkSpaceAndCreateFolder(int create) {
        if (hasPermsToWriteToExternalStorage == 0) {
            return;
        }
        File ExternalStorageDirectory = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(ExternalStorageDirectory.getPath());
        long bytesPerBlock = stat.getBlockSizeLong();
        // For example, 4096-byte blocks with 2,000 available give 8,192,000 bytes.
        long availableMemory = stat.getAvailableBlocksLong() * bytesPerBlock;
        // The limit is 10,485,760 bytes (10 MiB). With create == 1, low space clears
        // canWriteToFile and returns. With any other value it only logs and still goes on to
        // createFolder.
        if (availableMemory < 1024*1024*10) {
            Log.w(TAG, "Not enough space to record.");
            if (create == 1) {
                Toast.makeText(this, "Not enough space to record.", Toast.LENGTH_SHORT).show();
                canWriteToFile = false;
                return;
            }
        }
        createFolder();
    }

    private void createFolder() {
        String folderName = getString(R.string.recordDirectory);
        File ExternalStorageDirectory = Environment.getExternalStorageDirectory();
        File dir = new File(ExternalStorageDirectory, folderName);
        // mkdir creates only the last path level, under the external storage root. Both branches
        // then hand the absolute path to the engine, and its return value alone sets
        // canWriteToFile.
        if (!dir.exists()) {
            if (!dir.mkdir()) {
                Toast.makeText(this, dir + " can't be created.", Toast.LENGTH_SHORT).show();
                canWriteToFile = false;
            } else {
                if (setDirectory(dir.getAbsolutePath()) == 0){
                    canWriteToFile = true;
                } else{
                    canWriteToFile =  false;
                    Toast.makeText(this, "Can't record to " + dir, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            if (setDirectory(dir.getAbsolutePath()) == 0){
                canWriteToFile = true;
            } else{
                canWriteToFile =  false;
                Toast.makeText(this, "Can't record to " + ExternalStorageDirectory, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * If the permission is already granted, the flag is set and the folder is prepared at once.
     * Otherwise the request is asynchronous, and the answer arrives in onRequestPermissionsResult.
     */
    private void checkWritePermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale branch leaves the permission flag at 0, so the following size
                // check returns at once; the permission is then asked for again.
                Toast.makeText(this, "Have no permission, can't record to file", Toast.LENGTH_SHORT).show();
                hasPermsToWriteToExternalStorage = 0;
                checkSpaceAndCreateFolder(1);
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        } else {
            hasPermsToWriteToExternalStorage = 1;
            checkSpaceAndCreateFolder(1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    hasPermsToWriteToExternalStorage = 1;
                    // The same space and folder step as the already-granted path in
                    // checkWritePermission.
                    checkSpaceAndCreateFolder(1);
                } else {
                    // permission denied, disable recording
                    hasPermsToWriteToExternalStorage = 0;
                    canWriteToFile = false;
                }
                return;
            }
        }
    }

}
