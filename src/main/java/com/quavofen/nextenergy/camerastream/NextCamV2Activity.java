/*
 * Plays a gateway camera's RTSP stream full screen in a TextureView with IjkMediaPlayer, and
 * offers tap-to-toggle controls, JPEG snapshots and a watchdog that restarts a stalled stream.
 * onCreate looks up the gateway from the "gateway_id" extra. onResume checks connectivity and may
 * bind to Wi-Fi for a local gateway. onSurfaceTextureAvailable wraps the texture in a Surface and
 * calls startStreaming, which builds a fresh player and prepares it asynchronously. onPrepared
 * sizes the view, starts playback and schedules PlaybackStatsTask, which runs each second on a
 * timer thread and posts to statsHandler to update the title or restart the player through the
 * same startStreaming path.
 */
package com.quavofen.nextenergy.camerastream;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import app.config.AppConfig;
import app.log.BitmapUtil;
import app.log.ConnectivityUtil;
import app.log.DeviceInfo;
import app.log.DialogUtil;
import app.log.FileUtil;
import app.log.AppLog;
import app.log.StackLogger;
import app.log.ToastUtil;
import app.gateway.manager.GatewayManager;
import app.ui.activity.base.AppCompatBaseActivity;

import com.quavofen.nextenergy.R;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class NextCamV2Activity extends AppCompatBaseActivity implements TextureView.SurfaceTextureListener, IMediaPlayer.OnPreparedListener, IMediaPlayer.OnErrorListener {

    /**
     * Shown by checkNetworkAndConnect on the local path and dismissed by onPrepared or
     * onStartFailed.
     */
    private ProgressDialog progressDialog;
    /**
     * Filled from the gateway in onCreate; startStreaming refuses to start and shows a toast when
     * it is empty.
     */
    private String cameraIp;
    private String cameraPort;
    private String streamPath;

    private View bufferingIndicator;
    private View controllersView;
    private View featuresView;
    private Handler uiHandler = new Handler();
    private ImageView snapshotButton;

    private TextureView videoView;
    private Surface surface;
    private Context context;
    // Media Player
    private IjkMediaPlayer player = null;
    /**
     * Starts true and is set false by checkNetworkAndConnect for a local gateway; startPlayer
     * reads it to pick HTTP-tunnelled RTSP transport.
     */
    private boolean remoteMode = true;
    /**
     * Tracks whether the action bar is shown, so a tap on the video knows which way to toggle.
     */
    private boolean controlsVisible;
    private boolean viewsInitialized = false;
    private boolean paused = false;
    /**
     * Set by setMode; in REMOTE scheduleControlsHide returns early, so controls stay up.
     */
    private StreamMode mode;

    private SharedPreferences prefs;
    private Timer localTimer;
    private GenericNDGateway ndGateway;
    /**
     * A cancelled Timer cannot schedule again, so scheduleControlsHide builds a new one each time.
     */
    private Timer hideTimer;
    // video file list
    private ImageView fileListButton;
    private PlayerState playerState;

    /**
     * Set before the Wi-Fi request so onPause unbinds the callback once and then clears the flag.
     */
    private boolean networkRegistered = false;
    /**
     * Created only on API 21 and later, and stays null below that.
     */
    private ConnectivityUtil.BindNetworkCallback networkCallback;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * SnapshotTask can report from its background thread. what 0 formats the saved relative path
     * from msg.obj into the toast, and what 1 reports failure.
     */
    private Handler snapshotHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    ToastUtil.showToast(context, getString(R.string.str_settings_camera_snapshot_success, msg.obj));
                    break;
                case 1:
                    ToastUtil.showToast(context, getString(R.string.str_settings_camera_snapshot_fail));
                    break;
            }
        }
    };

    public enum PlayerState {
        PLAYING,
        PAUSED,
        BUFFERING,
        IDLE
    }

    /**
     * With 0 the video is fitted inside the screen at its own aspect ratio; other values fill the
     * full screen size.
     */
    private int aspectMode = 0;

    /**
     * One Timer carries each successive PlaybackStatsTask across restarts, and only onDestroy
     * cancels it.
     */
    private Timer statsTimer = new Timer();
    private PlaybackStatsTask statsTask;
    private String rxStatus;
    private String txStatus;
    /**
     * Written by PlaybackStatsTask on the timer thread and reset here on the main thread before a
     * restart.
     */
    private int stallCount = 0;

    /**
     * what 1 restarts a stalled stream and what 2 refreshes the title with the receive rate; the
     * stats task sends both.
     */
    private Handler statsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 1) {
                AppLog.debugTagged("NextCamPlayer", "RESTART!!!");
                stallCount = 0;
                // startStreaming overwrites the player field, so the old instance must be reset
                // and released here while it is still reachable.
                if (player != null) {
                    player.reset();
                    player.release();
                }

                // startStreaming creates a new player, so the old one must be released first.
                startStreaming(remoteMode);
                // Stays visible until onPrepared of the new player hides it.
                bufferingIndicator.setVisibility(View.VISIBLE);
                // The next task is scheduled only when the new player reaches onPrepared.
                stopStatsTimer();
            }

            if (msg.what == 2 && ndGateway != null) {

                // Message 2 is sent only while the "dev" preference is true, so normal users keep
                // the plain gateway name.
                getSupportActionBar().setTitle(ndGateway.getName() + " " + rxStatus);
            }
        }
    };

    /**
     * Fits the video into the decor view. Example: decor 1920x1080 in landscape with 640x480 video
     * gives videoAspect 1.333 and screenAspect 1.778; the screen is wider, so dw = 1080 × 1.333 =
     * 1440 and the view becomes 1440x1080.
     */
    private void updateVideoLayout() {
        int sw;
        int sh;

        sw = getWindow().getDecorView().getWidth();
        sh = getWindow().getDecorView().getHeight();

        double dw = sw, dh = sh;
        boolean isPortrait;

        if (videoView != null &&
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            isPortrait = true;
        else
            isPortrait = false;

        // When the decor size disagrees with the reported orientation, width and height are
        // swapped so dw and dh follow the orientation.
        if ((sw > sh && isPortrait) || (sw < sh && !isPortrait)) {
            dw = sh;
            dh = sw;
        }

        player.getVideoWidth();

        // This is the video width/height ratio. It needs a prepared player with a
        // nonzero video height.
        double videoAspect = player.getVideoWidth() / (double) player.getVideoHeight();
        double screenAspect = dw / dh;
        if (aspectMode == 0) {
            if (screenAspect < videoAspect) {
                dh = dw / videoAspect;
            } else {
                dw = dh * videoAspect;
            }
        }


        ViewGroup.LayoutParams lp = videoView.getLayoutParams();
        // Rounding up keeps truncation from shaving a pixel off the fitted size.
        lp.width = (int) Math.ceil(dw);
        lp.height = (int) Math.ceil(dh);
        videoView.setLayoutParams(lp);
        videoView.invalidate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Layout needs the video dimensions, which exist only after the player has prepared.
        if (playerState == PlayerState.PLAYING) {
            updateVideoLayout();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Runs on the Timer thread, so the view changes are posted to uiHandler on the main thread.
     */
    private class HideControlsTask extends TimerTask {
        @Override
        public void run() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    setControlsVisible(false);
                    controlsVisible = false;
                }
            });
        }
    }

    /**
     * Allocates a bitmap at the video's size and lets TextureView copy the current frame into it.
     * createBitmap throws IllegalArgumentException for zero dimensions, such as before the player
     * has prepared, and each failure path reports through snapshotHandler message 1.
     */
    private void takeSnapshot() {
        Bitmap bmp;


        try {
            bmp = Bitmap.createBitmap(player.getVideoWidth(), player.getVideoHeight(),
                    Bitmap.Config.ARGB_8888);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Message msg = new Message();
            msg.what = 1;
            snapshotHandler.sendMessage(msg);
            return;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Message msg = new Message();
            msg.what = 1;
            snapshotHandler.sendMessage(msg);
            return;
        }

        // getBitmap returns null when the surface texture is not available.
        boolean result = videoView.getBitmap(bmp) != null;
        if (bmp != null && result) {
            // The serial executor writes snapshots one at a time in tap order, off the main
            // thread.
            new SnapshotTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, bmp);
        } else {
            Message msg = new Message();
            msg.what = 1;
            snapshotHandler.sendMessage(msg);
        }

    }

    /**
     * findViewById needs the content view, so onCreate calls this only after setContentView. The
     * flag keeps a second call from rebinding listeners or rescheduling the hide timer.
     */
    private void initViews() {
        if (!viewsInitialized) {
            // setContentView has to be called before here
            videoView = findViewById(R.id.videoView1);
            videoView.setSurfaceTextureListener(this);

            bufferingIndicator = findViewById(R.id.buffering_indicator);
            controllersView = findViewById(R.id.controllers);
            controllersView.setVisibility(View.GONE);

            featuresView = findViewById(R.id.features);
            featuresView.setVisibility(View.GONE);

            snapshotButton = findViewById(R.id.snapshot);
            fileListButton = findViewById(R.id.filelist);

            scheduleControlsHide();
            viewsInitialized = true;
        }
    }

    /**
     * Does not start the stream; playback begins when the surface texture becomes available. The
     * remote or timed-out branch leaves remoteMode as it is, and no progress dialog is shown
     * there.
     */
    private void checkNetworkAndConnect() {
        if (ConnectivityUtil.isConnected(context)) {
            if (ndGateway.isRemote() || ndGateway.isTimeout()) {
                // remote connection

            } else {
                // technically this is local connection
                if (DeviceInfo.supportsNetworkBinding()) {
                    networkRegistered = true;
                    ConnectivityUtil.requestWifiNetwork(context, networkCallback);
                }

                // let's try to connect now!
                remoteMode = false;
                // Dismissed by onPrepared on success or by onStartFailed on error.
                progressDialog.show();
            }
        } else {
            // tell user you got no network
            ToastUtil.showToast(context, getString(R.string.str_general_no_network_check_connection));
        }
    }

    /**
     * Called from onPrepared, so taps and buttons respond only once a player has prepared.
     * Returning false from onTouch leaves the event unconsumed.
     */
    private void setupListeners() {
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (controlsVisible) {

                    setControlsVisible(false);
                    controlsVisible = false;
                    cancelControlsHide();
                } else {
                    if (!controlsVisible) {
                        setControlsVisible(true);
                        controlsVisible = true;
                    }
                    scheduleControlsHide();

                }
                return false;
            }
        });


        // Snapshot
        snapshotButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                takeSnapshot();
            }
        });

        // File List
        fileListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFileList();
            }
        });
    }

    /**
     * Cancels any pending hide, then arms a new one that hides the controls after 5000 ms, except
     * in REMOTE mode.
     */
    private void scheduleControlsHide() {
        if (hideTimer != null)
            hideTimer.cancel();

        if (mode == StreamMode.REMOTE)
            return;

        hideTimer = new Timer();
        hideTimer.schedule(new HideControlsTask(), 5000);

    }

    /**
     * Runs the task after 1 ms and then every 1000 ms. A cancelled TimerTask cannot be
     * rescheduled, so each start creates a new one.
     */
    private void startStatsTimer() {
        if (player != null) {
            statsTask = new PlaybackStatsTask();
            statsTimer.scheduleAtFixedRate(statsTask, 1, 1000);
        }
    }


    private void cancelControlsHide() {
        if (hideTimer != null)
            hideTimer.cancel();
    }

    /**
     * Cancels only the task; statsTimer stays alive for the next one.
     */
    private void stopStatsTimer() {
        if (statsTask != null)
            statsTask.cancel();
    }

    public enum StreamMode {
        LOCAL, REMOTE
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.debugTagged("NextCamV2Activity", "onCreate()");

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_ijkplayer);

        initViews();

        context = this;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            ndGateway = (GenericNDGateway) GatewayManager.getInstance(this).getNDGateway(bundle.getString("gateway_id"));
            cameraIp = ndGateway.service_address_v4;
            cameraPort = Integer.toString(ndGateway.cameraStreamingPort);
            AppLog.debugTagged("NextCamV2Activity", String.format("onCreate(): %s:%s", cameraIp, cameraPort));
            getSupportActionBar().setTitle(ndGateway.getName());
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.btn_arrow_back_white);
        }

        // The cancel callback does nothing, so cancelling only closes the dialog.
        progressDialog = DialogUtil.createProgressDialog(context, "", getString(R.string.connecting), true, false, new DialogUtil.CancelCallback() {
            @Override
            public void onCancelled() {
            }
        });

        // initialize network callback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            networkCallback = new ConnectivityUtil.BindNetworkCallback(this);
        }

    }

    /**
     * Stops the hide timer, the player and the stats timer; after cancel, statsTimer cannot
     * schedule again.
     */
    @Override
    protected void onDestroy() {
        cancelControlsHide();
        if (player != null) {
            player.reset();
            player.release();
        }
        if (statsTimer != null)
            statsTimer.cancel();

        super.onDestroy();
    }

    /**
     * Drops the Wi-Fi binding first. In LOCAL mode the pending controls hide is also stopped.
     */
    @Override
    protected void onPause() {
        if (networkRegistered) {
            ConnectivityUtil.unbindNetwork(this, networkCallback);
            networkRegistered = false;
        }
        super.onPause();
        if (mode == StreamMode.LOCAL) {
            if (localTimer != null) {
                localTimer.cancel();
                localTimer = null;
            }
            if (hideTimer != null)
                hideTimer.cancel();
        }
        paused = true;
    }

    /**
     * Playback is held until this call because startPlayer sets "start-on-prepared" to 0. Nothing
     * happens when the video view is not shown, so the dialog and the buffering indicator stay up.
     */
    @Override
    public void onPrepared(IMediaPlayer mp) {
        if (videoView.isShown()) {
            controlsVisible = true;
            bufferingIndicator.setVisibility(View.INVISIBLE);
            progressDialog.dismiss();
            setupListeners();
            updateVideoLayout();

            player.start();

            playerState = PlayerState.PLAYING;
            startStatsTimer();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    protected void onResume() {
        // Runs before super so remoteMode and the progress dialog are set before the stream
        // starts.
        checkNetworkAndConnect();

        super.onResume();
        // Resets the toggle so the next tap shows the controls.
        controlsVisible = false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * The stream's entry point: the player renders into the Surface that wraps this texture, using
     * remoteMode as set by checkNetworkAndConnect.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        AppLog.debugTagged("NextCamV2Activity", "onSurfaceTextureAvailable(): isRemote? " + remoteMode);
        this.surface = new Surface(surface);

        startStreaming(remoteMode);

        if (paused) {
            paused = false;
        }
    }

    /**
     * Returning true tells TextureView to release the SurfaceTexture itself, after the player and
     * the wrapping Surface are released here.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (player != null) {
            player.reset();
            player.release();
            this.surface.release();

            stopStatsTimer();
        }

        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Returns false, reporting the error as unhandled after the failure toast is shown.
     */
    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        onStartFailed();
        return false;
    }

    /**
     * Builds the stream URL, marks the mode LOCAL and starts a new player. The restart path of
     * statsHandler reuses it as well.
     */
    private void startStreaming(boolean isRemote) {
        AppLog.debugTagged("NextCamV2Activity", "startStreaming(): remote? " + isRemote);
        if (TextUtils.isEmpty(cameraIp)) {
            ToastUtil.showToast(context, getString(R.string.connection_failed_title));
            return;
        }

        String previousIpString = "rtsp://(ip):(port)";

        streamPath = previousIpString.replace("(ip)", cameraIp).replace("(port)", cameraPort) + "/nextcam";
        AppLog.debugTagged("NextCamV2Activity", "startStreaming(): path1= " + streamPath);

        streamPath = ndGateway.getCameraStreamingURL().replace("http", "rtsp");
        AppLog.debugTagged("NextCamV2Activity", "startStreaming(): path2= " + streamPath);
        StackLogger.logCaller(streamPath);

        // show local UI here?
        remoteMode = isRemote;
        // playerState is still unset on the first start, so setMode cancels the hide; on a restart
        // it is PLAYING, so a new hide is scheduled.
        setMode(StreamMode.LOCAL);

        // start player
        playerState = PlayerState.PLAYING;
        startPlayer(streamPath);

    }

    /**
     * Only the action bar changes; the features view stays gone either way.
     */
    private void setControlsVisible(boolean value) {
        if (value) {
            getSupportActionBar().show();
            featuresView.setVisibility(View.GONE);
        } else {
            getSupportActionBar().hide();
            featuresView.setVisibility(View.GONE);
        }

    }

    /**
     * Options must be set before prepareAsync. Packet buffering is turned off, the buffer is
     * unlimited, analyzeduration is 2,000,000 microseconds, which is 2 seconds, and DTS values are
     * ignored. Any exception from setup ends in onStartFailed.
     */
    private void startPlayer(String cameraStreamingURL) {
        player = new IjkMediaPlayer();
        try {
            player.setSurface(surface);
            player.setDataSource(cameraStreamingURL);
            player.setOnPreparedListener(NextCamV2Activity.this);
            player.setOnErrorListener(NextCamV2Activity.this);

            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 12);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1);
            if(remoteMode) {
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "http");
            }

            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", "2000000");
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "igndts");

            player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);

            player.prepareAsync();
        } catch (IllegalArgumentException e) {
            AppLog.debugTagged("NextCamPlayer", "setDataSource:" + e.toString());
            e.printStackTrace();
            onStartFailed();
        } catch (SecurityException e) {
            AppLog.debugTagged("NextCamPlayer", "setDataSource:" + e.toString());
            e.printStackTrace();
            onStartFailed();
        } catch (IllegalStateException e) {
            AppLog.debugTagged("NextCamPlayer", "setDataSource or prepareAsync" + e.toString());
            e.printStackTrace();
            onStartFailed();
        } catch (IOException e) {
            AppLog.debugTagged("NextCamPlayer", "setDataSource:" + e.toString());
            e.printStackTrace();
            onStartFailed();
        }

    }

    /**
     * Shows failure without retrying; only the stall watchdog restarts a stream on its own.
     */
    private void onStartFailed() {
        progressDialog.dismiss();
        ToastUtil.showToast(context, getString(R.string.connection_failed_title));
    }

    /**
     * LOCAL auto-hides the controls only while playing or buffering; REMOTE cancels the hide and
     * keeps them shown.
     */
    private void setMode(StreamMode desiredMode) {
        mode = desiredMode;
        if (desiredMode == StreamMode.LOCAL) {
            if (playerState == PlayerState.PLAYING || playerState == PlayerState.BUFFERING) {
                scheduleControlsHide();
            } else {
                cancelControlsHide();
            }
        } else {
            cancelControlsHide();
            setControlsVisible(true);
        }
    }

    private void openFileList() {

    }


    /**
     * Runs off the main thread, names the file by the current time to the second, and reports
     * through snapshotHandler. A media scan makes a saved file visible to gallery apps.
     */
    class SnapshotTask extends AsyncTask<Bitmap, Void, Void> {
        @Override
        protected Void doInBackground(Bitmap... params) {
            Bitmap bmp = params[0];

            File picDir = new File(AppConfig.storageDirectory + "/SampleVendor_App/Snapshot");
            if (!picDir.exists())
                picDir.mkdirs();

            File picFile = new File(picDir.getPath() + "/" + new SimpleDateFormat("yyyy-MMdd-HHmmss").format(new Date()) + ".jpg");
            boolean result = BitmapUtil.saveBitmap(picFile.getPath(), bmp);
            Uri fileUri = (result) ? Uri.fromFile(picFile) : null;

            if (fileUri != null) {
                Message msg = new Message();
                msg.what = 0;
                msg.obj = "SampleVendor_App/Snapshot/" + picFile.getName();
                snapshotHandler.sendMessage(msg);

                // refresh gallery
                FileUtil.scanMediaFile(context, picFile);
            } else {
                Message msg = new Message();
                msg.what = 1;
                snapshotHandler.sendMessage(msg);
            }

            return null;
        }
    }

    /**
     * Runs each second on statsTimer's thread. The constructor records baseline byte counters and
     * time so the first tick measures from scheduling. Only the fps check always runs; rate
     * logging needs the "dev" preference.
     */
    private class PlaybackStatsTask extends TimerTask {

        float fps;
        float lastFps = 0;

        long lastTimeMillis;
        long lastTxBytes;
        long lastRxBytes;

        public PlaybackStatsTask() {
            lastTimeMillis = System.currentTimeMillis();
            lastTxBytes = TrafficStats.getTotalTxBytes();
            lastRxBytes = TrafficStats.getTotalRxBytes();
        }

        @Override
        public void run() {
            if (prefs.getBoolean("dev", false)) {
                long nowTxBytes = TrafficStats.getTotalTxBytes();
                long nowRxBytes = TrafficStats.getTotalRxBytes();
                long nowTimeMillis = System.currentTimeMillis();

                double timeMilisec = (nowTimeMillis - lastTimeMillis);
                double rxBytesDelta = (nowRxBytes - lastRxBytes);
                double txBytesDelta = (nowTxBytes - lastTxBytes);
                int speedRx;
                int speedTx;

                // On this branch only rxStatus changes, so txStatus keeps its earlier value.
                if (rxBytesDelta == 0 || txBytesDelta == 0) {
                    rxStatus = "No uploaded or downloaded bytes.";
                } else {
                    // Worked example: 500000 received bytes over 1000 ms gives 500000 / 1 / 1000 =
                    // 500, shown as "500KB/s".
                    speedRx = (int) (rxBytesDelta / (timeMilisec / 1000)) / 1000;
                    // The cast truncates bytes per second before the integer division, so 1999
                    // bytes over 1000 ms gives 1999 / 1000 = 1 KB/s.
                    speedTx = (int) (txBytesDelta / (timeMilisec / 1000)) / 1000;

                    rxStatus = String.valueOf(speedRx) + "KB/s. Total rx = " + rxBytesDelta;
                    txStatus = String.valueOf(speedTx) + "KB/s. Total tx = " + txBytesDelta;
                }

                statsHandler.sendEmptyMessage(2);

                // TrafficStats totals cover all device traffic, so these rates include more than
                // the stream.
                lastTimeMillis = System.currentTimeMillis();
                lastTxBytes = TrafficStats.getTotalTxBytes();
                lastRxBytes = TrafficStats.getTotalRxBytes();
            }

            fps = player.getVideoOutputFramesPerSecond();
            AppLog.debugTagged("NextCamPlayer", "fps:"+Float.toString(player.getVideoDecodeFramesPerSecond())+" Output Frame per sec: "+Float.toString(player.getVideoOutputFramesPerSecond()));

            // Exact float equality. lastFps starts at 0, so a player reporting 0 frames per second
            // counts as stalled from the first tick.
            if (lastFps == fps) {
                stallCount++;
                AppLog.debugTagged("NextCamPlayer", "The value of counter is " + Integer.toString(stallCount));
            } else {
                stallCount = 0;
            }
            lastFps = fps;

            // Six equal readings in a row, about six seconds at the 1000 ms period, trigger a
            // restart on the main thread.
            if (stallCount >=6) {
                statsHandler.sendEmptyMessage(1);
                // The task stops itself so it cannot send a second restart before the new player
                // prepares.
                this.cancel();

            }
        }
    }

}
