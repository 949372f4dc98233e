/*
 * Drives an IjkMediaPlayer on a SurfaceView for one recorded booking from a gateway, with a seek
 * bar, a play/pause button, auto-hiding controls and markers for each event message. Playback
 * waits on a three-count latch. The booking observer, the message-list observer, surface creation
 * and the gateway's ready callback count it down, and a loader thread started in onResume waits on
 * it and then posts startPlayback. startPlayback rebuilds the player, wires its listeners and
 * prepares the gateway URL. Two Timers drive progress polling every 500 ms and a five-second hide
 * of the controls, each posting back to the UI thread. Download and share run the same transfer in
 * AsyncTasks and report through a message handler, and onPause removes listeners, posted work,
 * observers and timers.
 */
package com.quavofen.ecogenie.ui.notification.events;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.gateway.manager.GatewayManager;
import app.model.Accessory;
import app.model.Booking;
import app.model.EventMessage;
import app.ui.activity.BaseFragmentActivity;
import app.ui.base.BaseFragment;
import app.util.DimensionUtils;
import app.util.FileUriUtil;
import app.util.MediaFileSaver;
import app.commands.FileCommands;
import app.log.DialogUtil;
import app.log.AppLog;
import app.log.NetworkUtil;
import app.log.ToastUtil;

import com.quavofen.ecogenie.ui.devicesetting.layout.ConnectionStatusBanner;
import com.quavofen.ecogenie.ui.notification.NotificationEventListActivity;
import com.quavofen.ecogenie.ui.notification.event.thumbnail.ThumbnailEventViewModel;
import com.quavofen.ecogenie.ui.notification.event.base.EventViewModel;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays back the video recorded for a motion event from the gateway and shows the event
 * messages along the timeline.
 */
public class EventDetailFragment extends BaseFragment implements SurfaceHolder.Callback, View.OnClickListener, NDGateway.INDGatewayStatusChangeListener, NDGateway.IAccessoriesChangeListener {
    /**
     * PLAYING and BUFFERING count as moving for the auto-hide in setSource. BUFFERING also marks a
     * seek made while playing, so onSeekComplete knows to call start again. IDLE is set after a
     * player error, and makes the play button rebuild the player from position 0.
     */
    public enum PlaybackState {
        PLAYING,
        PAUSED,
        BUFFERING,
        IDLE
    }

    /**
     * Only LOCAL drives seeking in seekLocal and the progress poll in TrickPlayTimerTask. With
     * REMOTE, scheduleHide starts no countdown and setSource keeps the controls shown.
     */
    public enum PlaybackSource {
        LOCAL, REMOTE
    }

    /**
     * Runs on the Timer's own thread, so it posts to uiHandler before reading the player and
     * touching the seek bar and labels. restartTrickPlay schedules it every 500 ms.
     */
    private class TrickPlayTimerTask extends TimerTask {
        public void run() {
            uiHandler.post(new Runnable() {
                public void run() {
                    if (source == PlaybackSource.LOCAL) {
                        // Local trick updating
                        int position = (int) player.getCurrentPosition();
                        // Passes the duration captured in onPrepared, so the bar's maximum stays
                        // fixed while only the position moves.
                        updateProgress(position, duration);
                    }
                }
            });
        }
    }

    /**
     * Fires once, five seconds after the latest scheduleHide, and posts to the UI thread. The
     * controls are hidden only in landscape, so in portrait they stay on screen.
     */
    private class HideControlsTask extends TimerTask {
        public void run() {
            uiHandler.post(new Runnable() {
                public void run() {
                    // orientation is the value read in onViewInflated, not one read when the task
                    // fires.
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        setControlsVisible(false);
                    }
                }
            });
        }
    }

    /**
     * Copied from the fragment arguments in onViewInflated. gatewayId selects the gateway and the
     * download target.
     */
    private String gatewayId;
    /**
     * Used to look up the accessory name shown with each message, and to detect this accessory's
     * removal.
     */
    private String accessoryId;
    /**
     * Key passed to both view-model queries in initViewModels.
     */
    private String thumbnail;
    /**
     * Index into events of the message shown under the video. selectMarker moves it as playback
     * crosses markers, and releasePlayer resets it to 0.
     */
    private int selectedIndex = 0;
    private NDGateway gateway;

    private ConnectionStatusBanner connectionBanner;

    // UI related only
    private Toast toast;

    /**
     * A java.util.Timer cannot be scheduled again after cancel, so restartTrickPlay and
     * scheduleHide create a new Timer each time.
     */
    private Timer trickPlayTimer;
    private Timer hideTimer;
    /**
     * Bound to the looper of the thread that constructs the fragment. The timer tasks post through
     * it to reach the views.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Stays null until a player callback, a pause or onPause sets it, and togglePlayPause ignores
     * taps while it is null.
     */
    private PlaybackState playbackState;
    private PlaybackSource source = PlaybackSource.LOCAL;
    /**
     * Video length in ms, set in onPrepared and used as the seek bar maximum and the end label.
     */
    private int duration;

    /**
     * Formats the booking deadline for the screen title in getTitle.
     */
    private SimpleDateFormat dayFormat = new SimpleDateFormat("E, M/d");
    /**
     * Formats a message's creation time for the time label in showEvent.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");
    /**
     * Formats the deadline inside recording file names, so one booking always maps to one name.
     */
    private SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MMdd-HHmmss");

    /**
     * Needs three countdowns. Any three of the booking observer, the list observer, surfaceCreated
     * and a READY_TO_USE availability change release the loader thread. startPlayback sets it to
     * null. After that those callbacks no longer count down, and a ready gateway posts
     * startPlayback directly. Countdowns that arrive while the field is null are lost.
     */
    private CountDownLatch dataReadyLatch;
    /**
     * Background thread that blocks on dataReadyLatch; interruptLoader and startBufferingWait
     * interrupt it to stop a wait.
     */
    private Thread loaderThread;

    private View bufferingIndicator;
    private TextView timeText;
    private TextView messageText;
    private TextView downloadButton;
    private ImageView shareButton;
    private TextView startText, endText;
    private SeekBar seekBar;
    private ImageView playButton;
    private View controls;
    private ImageView defaultImage;

    private IjkMediaPlayer player = null;
    private SurfaceView surfaceView = null;
    private SurfaceHolder surfaceHolder = null;

    /**
     * Remembers whether share or download was tapped, so onRequestPermissionsResult can resume
     * that action once storage access is granted.
     */
    private PendingAction pendingAction = null;

    /**
     * Booking for the recording; its deadline is the start time for markers and file names, and
     * its referenceId selects the video.
     */
    private Booking event = null;
    /**
     * Event messages of the accessory, in the order buildMarkers turns into markers; index i of
     * markers matches index i here.
     */
    private List<EventMessage> events = null;

    protected LiveData<List<EventMessage>> listLiveData;
    protected LiveData<Booking> eventLiveData;
    protected EventViewModel listViewModel;
    protected ThumbnailEventViewModel eventViewModel;
    /**
     * Message last shown by showEvent; selectMarker reads its text for the toast.
     */
    private EventMessage currentEvent = null;

    /**
     * Follows the seek bar through onProgressChanged, which also fires for progress set by
     * updateProgress, so it tracks the playing position. onPrepared seeks to it, which lets a
     * rebuilt player resume where the old one was.
     */
    private int seekPosition = 0;
    private int orientation;
    /**
     * Always posts to the main thread; the loader thread and onAvailabilityChanged use it to run
     * startPlayback there.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds the fragment lock shared with startPlayback and the other latch callbacks. A null
     * booking leaves event unchanged but still counts down, so the wait ends and startPlayback
     * then logs instead of playing.
     */
    protected Observer<Booking> eventObserver = new Observer<Booking>() {
        @Override
        public void onChanged(Booking booking) {
            synchronized (EventDetailFragment.this) {
                if (booking != null) {
                    event = booking;
                    // Refreshing the title makes getTitle format the newly arrived booking's
                    // deadline.
                    if (getActivity() != null) {
                        ((BaseFragmentActivity) getActivity()).updateTitle();
                    }
                }
                if (dataReadyLatch != null) {
                    dataReadyLatch.countDown();
                }
            }
        }
    };

    /**
     * Stores the message list that buildMarkers and showEvent read. Any value, null included,
     * counts down the startup wait.
     */
    protected Observer<List<EventMessage>> listObserver = new Observer<List<EventMessage>>() {
        @Override
        public void onChanged(List<EventMessage> list) {
            synchronized (EventDetailFragment.this) {
                EventDetailFragment.this.events = list;
                if (dataReadyLatch != null) {
                    dataReadyLatch.countDown();
                }
            }
        }
    };

    /**
     * Storage actions that may have to wait for a permission result.
     */
    private enum PendingAction {
        DOWNLOAD, SHARE
    }

    /**
     * Attached to the connection banner in bindViews; opens the FAQ link from resources.
     */
    private final View.OnClickListener faqListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openUrl(getString(R.string.hyperlink_device_list_faq));
        }
    };

    /**
     * Shows transfer outcomes. what 0 opens a dialog whose message formats msg.obj, the saved
     * relative path, into the success string. what 1 shows the failure toast. Messages arriving
     * after the activity is gone are dropped, and onPause clears any still queued.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (getActivity() == null)
                return;
            switch (msg.what) {
                case 0:
                    DialogUtil.showMessageDialog(getActivity(), "", String.format(getStringIfAdded(R.string.str_notification_download_video_success), msg.obj), null);
                    break;
                case 1:
                    ToastUtil.showToast(getActivity(), getStringIfAdded(R.string.str_notification_download_video_fail));
                    break;
            }
        }
    };

    // Get an instance of this fragment
    public static EventDetailFragment newInstance(String gatewayId, String accessoryId, String thumbnail) {
        // The argument keys must match those read back in onViewInflated.
        EventDetailFragment fragment = new EventDetailFragment();
        Bundle args = new Bundle();
        args.putString("gatewayId", gatewayId);
        args.putString("accessoryId", accessoryId);
        args.putString("thumbnail", thumbnail);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Start the playback once the event data, the surface and the gateway are ready.
     */
    private void startPlayback() {
        // Runs on the main thread, posted by the loader thread or by onAvailabilityChanged. It
        // always rebuilds the player and its listeners, even when it then declines to play because
        // the booking is missing or the gateway is not ready. Clearing the latch at the end
        // switches later ready callbacks to posting startPlayback directly.
        synchronized (EventDetailFragment.this) {
            AppLog.info("MotionEventsDetail", "start playback");
            showEvent(selectedIndex);
            // Markers need both event and events, so they are rebuilt here after the wait rather
            // than in each observer.
            buildMarkers();
            createPlayer();
            setupPlayerListeners();
            if (event == null || (gateway.getAvailability() != NDGateway.Availability.READY_TO_USE)) {
                AppLog.errorTagged(
                        "MotionEventsDetail",
                        "not able to start playback: "
                                + gateway.getAvailability());
            } else {
                startLocalPlayback();
            }
            dataReadyLatch = null;
        }
    }

    /**
     * Must run after each createPlayer, because a new player carries no listeners. The seek bar
     * and play button listeners are replaced on every call.
     */
    private void setupPlayerListeners() {
        player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                Log.e("MotionEventsDetail",
                        "OnErrorListener.onError(): VideoView encountered an error, what: "
                                + what + ", extra: " + extra);
                // The player is released here, so the state becomes IDLE and the next play tap
                // rebuilds it through startPlayback.
                player.stop();
                player.release();
                playbackState = PlaybackState.IDLE;
                bufferingIndicator.setVisibility(View.GONE);
                return false;
            }
        });

        player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                AppLog.info("MotionEventsDetail", "onPrepared is reached");
                // createPlayer turns off start-on-prepared, so playback begins only here, after
                // the saved seekPosition is applied; a rebuilt player therefore resumes at the old
                // position.
                duration = (int) mp.getDuration();
                endText.setText(formatTime(duration));
                seekBar.setMax(duration);
                playbackState = PlaybackState.PLAYING;
                updateControls(playbackState);
                player.seekTo(seekPosition);
                player.start();
                restartTrickPlay();
                bufferingIndicator.setVisibility(View.GONE);
                adjustVideoAspect();
            }
        });

        player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mediaPlayer) {
                // Rewinds the bar and labels to 0 and leaves the state PAUSED, so the next tap
                // takes the PAUSED branch of togglePlayPause.
                stopTrickPlay();
                playbackState = PlaybackState.PAUSED;
                updateControls(playbackState);
                seekPosition = 0;
                updateProgress(seekPosition, duration);
            }
        });

        // The value is seekPosition itself, so setting it here leaves seekPosition unchanged.
        seekBar.setProgress(seekPosition);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    seekWithBuffer(player, seekBar.getProgress());
                } catch (IllegalStateException exception) {
                    exception.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                try {
                    // Stopping the poll keeps the timer from moving the thumb back under the
                    // finger, and cancelling the hide keeps the controls up during the drag.
                    stopTrickPlay();
                    player.pause();
                    cancelHideTimer();
                } catch (IllegalStateException exception) {
                    exception.printStackTrace();
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for user drags and for setProgress calls from updateProgress alike.
                seekPosition = progress;
                startText.setText(formatTime(progress));
            }
        });

        player.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(IMediaPlayer mp) {
                AppLog.silent("MotionEventsDetail", "SEEK COMPLETE!!");
                try {
                    // Only seekWithBuffer sets BUFFERING, and only for a seek made while playing,
                    // so only that case resumes. A paused seek keeps PAUSED and just swaps the
                    // spinner back for the play icon.
                    if (playbackState == PlaybackState.BUFFERING) {
                        player.start();
                        playbackState = PlaybackState.PLAYING;
                    }
                    updateControls(playbackState);
                    // markerIndex becomes the last marker at or before the new position, or -1
                    // before the first. The restarted poll reads an unchanging position while
                    // paused.
                    markerIndex = findMarkerIndex((int) mp.getCurrentPosition());
                    restartTrickPlay();
                } catch (IllegalStateException exception) {
                    exception.printStackTrace();
                }
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });
    }

    /**
     * Resets selectedIndex so the first message is shown when playback is rebuilt. Runs when the
     * surface is destroyed and when the gateway stops being ready.
     */
    private void releasePlayer() {
        if (player != null) {
            selectedIndex = 0;
            player.reset();
            player.release();
        }
    }

    /**
     * Setting start-on-prepared to 0 stops the player from starting itself after prepareAsync;
     * onPrepared seeks first and then starts. The display is the holder from bindViews, so
     * surfaceHolder must be set before this runs.
     */
    private void createPlayer() {
        if (player != null) {
            player.release();
        }
        player = new IjkMediaPlayer();
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "start-on-prepared", 0);
        player.setDisplay(surfaceHolder);
    }

    /**
     * Returns the target path in a recording subfolder of the public Downloads folder, creating
     * folders as needed; null only when they cannot be created. On Q and later, DownloadTask and
     * ShareTask still call it and pass the result on unchecked.
     */
    private File getRecordingFile() {
        String fileName = buildFileName();
        File dir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "ExampleVendor_App/Recording");
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return null;
            }
        }
        return new File(dir, fileName);
    }

    /**
     * Share the recording file with other application
     */
    private void shareRecording() {
        // Shares a saved copy when one exists, and otherwise downloads it first through ShareTask,
        // whose onPostExecute shares the result. Before Q the copy is found by file path and
        // shared through a content URI from FileUriUtil. From Q on, MediaFileSaver looks it up by
        // file name. Any failed precondition shows the failure toast through message 1.
        File file = null;
        if (gateway != null && event != null && gateway.getAvailability() == NDGateway.Availability.READY_TO_USE) {
            String fileName = buildFileName();
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                File dir = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        "ExampleVendor_App/Recording");
                // Creates the folder only when it is missing; if it cannot be created, the failure
                // message is sent instead.
                if (dir.exists() ? true : dir.mkdirs()){
                    try {
                        // Pauses so the video stops while the chooser or the progress dialog is
                        // up.
                        player.pause();
                        file = new File(dir, fileName);
                        if (file.exists()) {
                            shareVideo(FileUriUtil.getFileUri(getContext(), file));
                        } else {
                            new ShareTask().execute(event);
                        }
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                        Message msg = Message.obtain(messageHandler, 1);
                        messageHandler.sendMessage(msg);
                    }
                }else{
                    Message msg = Message.obtain(messageHandler, 1);
                    messageHandler.sendMessage(msg);
                }
            }else{
                Uri uri;
                player.pause();
                if ((uri = MediaFileSaver.findDownloadUri(getActivity(), fileName)) != null) {
                    shareVideo(uri);
                }else{
                    new ShareTask().execute(event);
                }
            }

        } else {
            Message msg = Message.obtain(messageHandler, 1);
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * When a copy with the same name exists, asks before overwriting: yes deletes it and downloads
     * again, and no leaves the file and playback as they are. Otherwise downloads straight away.
     * Both paths pause playback in resetAndDownload.
     */
    private void downloadRecording() {
        if (getActivity() == null)
            return;
        File file;
        boolean ifExist = false;
        if (gateway != null && event != null && gateway.getAvailability() == NDGateway.Availability.READY_TO_USE) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                file = getRecordingFile();
                ifExist = (file != null) && (file.exists());
            } else {
                String fileName = buildFileName();
                if (MediaFileSaver.findDownloadUri(getActivity(), fileName) != null) {
                    ifExist = true;
                }
            }
            if (ifExist) {
                DialogUtil.showConfirmDialog(
                        getActivity(), "", getStringIfAdded(R.string.str_general_file_exist_msg),
                        getStringIfAdded(R.string.str_general_yes), getStringIfAdded(R.string.str_general_no),
                        new DialogUtil.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                resetAndDownload(true);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
            } else {
                resetAndDownload(false);
            }
        } else {
            Message msg = Message.obtain(messageHandler, 1);
            messageHandler.sendMessage(msg);
        }

    }

    /**
     * Returns false only when a file exists before Q and cannot be deleted. On Q and later it
     * returns true after asking the content resolver to delete the entry found by name.
     */
    private boolean deleteRecording() {
        boolean result = true;
        File file;
        Uri uri;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            file = getRecordingFile();
            if (file.exists()) {
                result = file.delete();
            }
        }else {
            String fileName = buildFileName();
            if((uri = MediaFileSaver.findDownloadUri(getActivity(),fileName)) != null){
                getActivity().getContentResolver().delete(uri,null,null);
            }
        }

        return result;
    }

    /**
     * Gateway name (empty without a gateway), a hyphen, the booking deadline as yyyy-MMdd-HHmmss,
     * then .mp4, for example Den-YYYY-MMDD-HHMMSS.mp4 with digits. One booking always yields one
     * name, which is how existing downloads are detected. Requires event to be set.
     */
    private String buildFileName() {
        return (gateway != null ? gateway.getName() : "") + "-" + fileNameFormat.format(new Date(event.deadline)) + ".mp4";
    }

    /**
     * Transfers the booking's recording from the gateway while a cancellable progress dialog shows
     * the percent. It is executed with the booking as its only argument. The result URI, or null
     * on any failure, selects message 0 or 1.
     */
    private class DownloadTask extends AsyncTask<Object, String, Uri> {
        private NetworkUtil canceller;
        private String fileName;
        private ProgressDialog progressDialog;
        private long totalLength;
        private int lastPercent;

        @Override
        protected void onPreExecute() {
            if (getActivity() != null) {
                canceller = new NetworkUtil(getActivity());
                canceller.setDownloadCancelled(false);

                progressDialog = DialogUtil.createStyledProgressDialog(getActivity(),
                        getString(R.string.str_general_loading),
                        "");

                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getString(R.string.str_general_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The flag lets downloadMedia stop the transfer. cancel(true) also
                                // interrupts the task thread, and onCancelled runs instead of
                                // onPostExecute.
                                canceller.setDownloadCancelled(true);
                                cancel(true);
                            }
                        });
                progressDialog.show();
                progressDialog.setProgress(0);
            }
            super.onPreExecute();
        }

        @Override
        protected Uri doInBackground(Object... args) {
            if (canceller == null || gateway == null) {
                return null;
            }

            try {

                // count serves as the total size that the percent is measured against.
                totalLength = ((Booking) args[0]).count;
                fileName = buildFileName();
                File file = getRecordingFile();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Only before Q must the target file exist as a path. From Q on, the file
                    // value, which may be null, is passed through to downloadMedia.
                    if (file == null) {
                        return null;
                    }
                }
                publishProgress(fileName);
                FileCommands cmd = new FileCommands();
                // The gateway is cast to GenericNDGateway to read its IPv4 service address,
                // secured port and auth value. This local variable shadows the field of the same
                // name.
                GenericNDGateway gateway = (GenericNDGateway) EventDetailFragment.this.gateway;
                String address = gateway.service_address_v4;
                String port = String.valueOf(gateway.secured_service_port);
                String url = ((Booking) args[0]).referenceId +
                        "&auth_token=" + gateway.auth;
                return cmd.downloadMedia(canceller, gatewayId, address, port, url,
                        fileName, file,
                        new FileCommands.ProgressListener() {
                            public void onProgress(long transferredSize) {
                                // Example: 2,500,000 of 10,000,000 transferred gives 25. A later
                                // 2,600,000 gives 26 and is shown, while a repeat of 26 is
                                // skipped, because only increases pass.
                                int percent = (int) (((double) transferredSize / (double) totalLength) * 100);
                                if (percent > lastPercent) {
                                    lastPercent = percent;
                                    progressDialog.setProgress(lastPercent);
                                    AppLog.silent("!!!!!!", lastPercent + "");
                                }
                            }
                        });
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Receives the file name published before the transfer and shows it as the dialog
            // message.
            progressDialog.setMessage(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Uri result) {
            progressDialog.dismiss();
            if (result != null) {
                Message msg = Message.obtain(messageHandler, 0);
                // The path is relative to the Downloads folder and fills the placeholder of the
                // success string.
                msg.obj = "ExampleVendor_App/Recording/" + fileName;
                messageHandler.sendMessage(msg);
            } else {
                Message msg = Message.obtain(messageHandler, 1);
                messageHandler.sendMessage(msg);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Same transfer as DownloadTask, but a successful URI goes straight to shareVideo instead of
     * the success dialog; only the failure path uses messageHandler.
     */
    private class ShareTask extends AsyncTask<Object, String, Uri> {
        private NetworkUtil canceller;
        private String fileName;
        private ProgressDialog progressDialog;
        private long totalLength;
        private int lastPercent;

        @Override
        protected void onPreExecute() {
            if (getActivity() != null) {
                canceller = new NetworkUtil(getActivity());
                canceller.setDownloadCancelled(false);

                progressDialog = DialogUtil.createStyledProgressDialog(getActivity(),
                        getString(R.string.str_general_loading),
                        "");

                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getString(R.string.str_general_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                canceller.setDownloadCancelled(true);
                                cancel(true);
                            }
                        });
                progressDialog.show();
                progressDialog.setProgress(0);
            }
            super.onPreExecute();
        }

        @Override
        protected Uri doInBackground(Object... args) {
            if (canceller == null || gateway == null) {
                // Reached when no activity was attached in onPreExecute or no gateway was found.
                AppLog.warn("MotionEventsDetail", "download & share fail: null");
                return null;
            }

            try {

                totalLength = ((Booking) args[0]).count;
                fileName = buildFileName();
                File file = getRecordingFile();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if (file == null) {
                        AppLog.warn("MotionEventsDetail", "download & share fail: file null");
                        return null;
                    }
                }
                publishProgress(fileName);
                FileCommands cmd = new FileCommands();
                GenericNDGateway gateway = (GenericNDGateway) EventDetailFragment.this.gateway;
                String address = gateway.service_address_v4;
                String port = String.valueOf(gateway.secured_service_port);
                String url = ((Booking) args[0]).referenceId +
                        "&auth_token=" + gateway.auth;
                return cmd.downloadMedia(canceller, gatewayId, address, port, url,
                        fileName, file,
                        new FileCommands.ProgressListener() {
                            public void onProgress(long transferredSize) {
                                int percent = (int) (((double) transferredSize / (double) totalLength) * 100);
                                if (percent > lastPercent) {
                                    lastPercent = percent;
                                    progressDialog.setProgress(lastPercent);
                                    AppLog.silent("!!!!!!", lastPercent + "");
                                }
                            }
                        });
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            progressDialog.setMessage(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Uri result) {
            progressDialog.dismiss();
            if (result != null) {
                // Runs on the UI thread, so the chooser starts from the fragment directly.
                shareVideo(result);
            } else {
                Message msg = Message.obtain(messageHandler, 1);
                messageHandler.sendMessage(msg);
            }
            super.onPostExecute(result);
        }
    }

    private void shareVideo(Uri uri) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String shareSubText = "SUBJECT_NAME";
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubText);
        sharingIntent.setType("video/*");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(sharingIntent, "Where you want to share?"));
    }

    /**
     * Seek to a position based on a slider's value.
     *
     * @param mediaPlayer The IjkMediaPlayer.
     * @param newPosition The new position.
     */
    private void seekWithBuffer(
            IjkMediaPlayer mediaPlayer, int newPosition) {
        // Shows the spinner at once. A seek made during playback goes through seekLocal and marks
        // BUFFERING, so onSeekComplete resumes. Otherwise the player seeks directly and stays
        // paused. The auto-hide is rescheduled in both cases.
        updateControls(PlaybackState.BUFFERING);
        if (playbackState == PlaybackState.PLAYING) {
            seekLocal(newPosition);
            playbackState = PlaybackState.BUFFERING;
        } else {
            player.seekTo(newPosition);
        }
        scheduleHide();
    }

    /**
     * Seeks only for the LOCAL source; for REMOTE it only reschedules the hide. An
     * IllegalStateException, thrown when the player cannot seek in its current state, is logged
     * and swallowed.
     */
    private void seekLocal(long pos) {

        AppLog.errorTagged("MotionEventsDetail", "position():" + pos);
        scheduleHide();
        switch (source) {
            case LOCAL:
                try {
                    player.seekTo(pos);
                } catch (IllegalStateException es) {
                    es.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Toggle between play state and pause state.
     */
    private void togglePlayPause() {
        // Cancels the pending hide first so the controls stay up after a tap, and resuming
        // playback reschedules it. PLAYING pauses. PAUSED resumes polling and the hide timer.
        // IDLE, set after a player error, rebuilds from 0 through startPlayback. BUFFERING is
        // ignored.
        cancelHideTimer();
        if (this.playbackState == null)
            return;
        try {
            switch (playbackState) {
                case PLAYING:
                    playbackState = PlaybackState.PAUSED;
                    // The progress timer keeps running while paused and just reads a position that
                    // does not move.
                    player.pause();
                    break;
                case PAUSED:
                    switch (source) {
                        case LOCAL:
                            player.start();
                            playbackState = PlaybackState.PLAYING;
                            scheduleHide();
                            restartTrickPlay();
                            setSource(PlaybackSource.LOCAL);
                            break;
                        default:
                            break;
                    }
                    break;
                case IDLE:
                    seekPosition = 0;
                    startPlayback();
                    break;
                default:
                    break;
            }
        } catch (IllegalStateException exception) {
            exception.printStackTrace();
        }
        // Redraws the button for whatever state the switch left, including after a caught
        // exception.
        updateControls(playbackState);
    }

    /**
     * INVISIBLE rather than GONE keeps the controls' space, so the video layout does not shift.
     */
    private void setControlsVisible(boolean value) {
        if (value) {
            controls.setVisibility(View.VISIBLE);

        } else {
            controls.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fits the video into the window while keeping its aspect ratio. Example: a 1080x1920 portrait
     * window and 1280x720 video give a ratio of 1.78, which exceeds 0.5625, so the height becomes
     * 1080/1.78 ≈ 607.5, rounded up to 608, and the width stays 1080. In a 1920x1080 landscape
     * window a 640x480 video has ratio 1.33, which is not above 1.78, so the width becomes
     * 1080*1.33 = 1440.
     */
    private void adjustVideoAspect() {
        if (getActivity() == null)
            return;
        int windowWidth = getActivity().getWindow().getDecorView().getWidth(),
                windowHeight = getActivity().getWindow().getDecorView().getHeight();
        double viewWidth = windowWidth,
                viewHeight = windowHeight;
        // Without a surface view, isPortrait is false and the window is treated as landscape.
        boolean isPortrait = (surfaceView != null) && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        // When the decor view's sides disagree with the configured orientation, they are swapped
        // before fitting.
        if ((windowWidth > windowHeight && isPortrait)
                || (windowWidth < windowHeight && !isPortrait)) {
            viewWidth = windowHeight;
            viewHeight = windowWidth;
        }
        double ratio = (double) player.getVideoWidth() / (double) player.getVideoHeight();
        if (viewWidth / viewHeight < ratio) {
            viewHeight = viewWidth / ratio;
        } else {
            viewWidth = viewHeight * ratio;
        }
        android.view.ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        params.width = (int) Math.ceil(viewWidth);
        params.height = (int) Math.ceil(viewHeight);
        surfaceView.setLayoutParams(params);
        surfaceView.invalidate();
    }

    /**
     * Returns the highest index whose marker is at or before msec, or -1 when there is none. With
     * markers [0, 4000, 9000], 5000 gives 1, 9000 gives 2 and -10 gives -1.
     */
    private int findMarkerIndex(int msec) {
        AppLog.silent("MotionEventsDetail", "Position is" + Integer.toString(msec));
        int index = -1;
        for (int i = 0; i < markers.size(); i++) {
            if (msec >= markers.get(i)) {
                index = i;
            }
        }
        return index;
    }

    /**
     * Index of the marker last reached, updated after seeks and while polling.
     */
    private int markerIndex = -1;

    /**
     * Must be called from UI thread.
     *
     * @param position Current position in msec.
     * @param duration Duration in msec
     */
    private void updateProgress(int position, int duration) {
        // setProgress also fires onProgressChanged, which keeps seekPosition and the start label
        // in step.
        seekBar.setProgress(position);
        seekBar.setMax(duration);
        startText.setText(formatTime(position));
        endText.setText(formatTime(duration));
        updateCurrentMarker(position);
    }

    private void updateCurrentMarker(int position) {
        // A marker matches from its time until one second later. With the 500 ms poll, a marker at
        // 4000 is caught by ticks at 4100 or 4600 and not by one at 5000. When two windows
        // overlap, the lower index wins, because the loop returns on the first match.
        for (int i = 0; i < markers.size(); i++) {
            int marker = markers.get(i);
            if (position >= marker && position < (marker + 1000)) {
                // Update recording view if necessary
                markerIndex = i;
                selectMarker(markerIndex);
                return;
            }
        }
    }

    /**
     * Shows the message and pops a toast while playing. The toast is created only the first time,
     * with the accessory name and the message current then, and later markers show that same
     * toast. It is skipped while it is already on screen or when the accessory is not found.
     */
    private void selectMarker(int i) {
        selectedIndex = i;
        showEvent(selectedIndex);
        if ((getActivity() != null) && (toast == null)) {
            Accessory acc = GatewayManager.getInstance(getActivity()).findAccessory(accessoryId);
            if (acc != null) {
                toast = Toast.makeText(getActivity(), acc.getName() + "\t" + currentEvent.text,
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, DimensionUtils.toPx(270));
            }
        }
        if ((playbackState == PlaybackState.PLAYING)
                && (toast != null)
                && (toast.getView() != null)
                && !(toast.getView().isShown())) {

            toast.show();

        }
    }

    /**
     * Millisecond offsets of each message from the booking deadline, in events order.
     */
    List<Integer> markers = new ArrayList<Integer>();

    /**
     * Splits milliseconds into hours, minutes and seconds, dropping the remainder. Example:
     * 3,725,000 gives 1 hour, 125,000 left, then 2 min, 5,000 left, then 5 s, shown as 1:02:05.
     * 65,000 gives 01:05, because hours appear only when above 0.
     */
    private String formatTime(int msec) {

        int hour = msec / 3600000;
        msec %= 3600000;
        int min = msec / 60000;
        msec %= 60000;
        int sec = msec / 1000;
        if (hour > 0) {
            return String.format("%d:%02d:%02d", hour, min, sec);
        } else {
            return String.format("%02d:%02d", min, sec);
        }
    }

    // Marker positions are the event times relative to the start of the recording
    private void buildMarkers() {
        // Needs both the booking and the message list, otherwise markers stay empty. Example:
        // deadline 1,000,000 and a message created at 1,004,500 give a marker at 4500 ms. Offsets
        // are cast to int and keep the list's order.
        synchronized (EventDetailFragment.this) {
            markers.clear();
            if (events != null) {
                if (event != null) {
                    long beginTime = event.deadline;
                    for (EventMessage item : events) {
                        int delta = (int) (item.createdAt - beginTime);
                        markers.add(delta);

                    }
                }
            }
        }

    }

    // Show the event message at the specified position
    @SuppressLint("SetTextI18n")
    private void showEvent(int position) {
        // Ignores positions past the end of events, and ignores calls while events is null,
        // leaving the previous text on screen. The message text is written only when the accessory
        // is found.
        synchronized (EventDetailFragment.this) {
            if (events != null) {
                if (events.size() >= position + 1) {
                    currentEvent = events.get(position);
                    timeText.setText(timeFormat.format(new Date(currentEvent.createdAt)));
                    Accessory acc = GatewayManager.getInstance(getActivity()).findAccessory(
                            accessoryId);
                    if (acc != null) {
                        messageText.setText(acc.getName() + "\t" + currentEvent.text);
                    }
                    // Android scrolls a marquee-ellipsized TextView only while it is selected.
                    messageText.setSelected(true);
                }
            }
        }
    }

    /**
     * First tick 100 ms later, then every 500 ms. scheduleAtFixedRate may run ticks close together
     * after a delay, to keep the overall rate.
     */
    private void restartTrickPlay() {
        stopTrickPlay();
        trickPlayTimer = new Timer();
        trickPlayTimer.scheduleAtFixedRate(new TrickPlayTimerTask(), 100, 500);
        Log.d("MotionEventsDetail", "Restarted TrickPlay Timer");
    }

    /**
     * Cancels any pending hide and, unless the source is REMOTE, starts a new five-second
     * countdown, so each call pushes the hide back.
     */
    private void scheduleHide() {
        if (hideTimer != null) {
            hideTimer.cancel();
        }
        if (source == PlaybackSource.REMOTE)
            return;
        hideTimer = new Timer();
        hideTimer.schedule(new HideControlsTask(), 5000);
    }

    /**
     * Returns when detached, because getResources needs a context. BUFFERING shows the spinner and
     * the placeholder image and hides the play button. The other states hide both and show the
     * play icon (IDLE, PAUSED) or the pause icon (PLAYING).
     */
    private void updateControls(PlaybackState state) {
        if ((!isAdded()) || (getContext() == null))
            return;
        switch (state) {
            case IDLE:
            case PAUSED:
                bufferingIndicator.setVisibility(View.INVISIBLE);
                defaultImage.setVisibility(View.GONE);
                playButton.setEnabled(true);
                playButton.setVisibility(View.VISIBLE);
                playButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_av_play_dark));
                break;
            case BUFFERING:
                bufferingIndicator.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.INVISIBLE);
                defaultImage.setVisibility(View.VISIBLE);
                break;
            case PLAYING:
                bufferingIndicator.setVisibility(View.INVISIBLE);
                defaultImage.setVisibility(View.GONE);
                playButton.setEnabled(true);
                playButton.setVisibility(View.VISIBLE);
                playButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_av_pause_dark));
                break;
        }

    }

    private void cancelHideTimer() {
        if (hideTimer != null) {
            hideTimer.cancel();
        }
    }

    // Stops the TrickPlay progress timer
    private void stopTrickPlay() {
        Log.d("MotionEventsDetail", "Stopped TrickPlay Timer");
        if (trickPlayTimer != null) {
            trickPlayTimer.cancel();
        }
    }

    /**
     * The interrupt makes the latch await throw, which ends the thread without posting
     * startPlayback.
     */
    private void interruptLoader() {
        if ((loaderThread != null) && (loaderThread.isAlive())) {
            loaderThread.interrupt();
        }
    }

    /**
     * Replaces any earlier loader and keeps an existing latch, so countdowns already received
     * still count. The controls show the buffering state while it waits.
     */
    private void startBufferingWait() {
        if ((loaderThread != null) && (loaderThread.isAlive())) {
            loaderThread.interrupt();
        }
        if (dataReadyLatch == null) {
            dataReadyLatch = new CountDownLatch(3);
        }
        loaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateControls(PlaybackState.BUFFERING);
                        }
                    });
                    // An interrupt from onPause or a repeated call lands in the catch below and
                    // ends the wait without posting startPlayback.
                    if (dataReadyLatch != null) {
                        dataReadyLatch.await();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                // Posted to the main thread because startPlayback touches views and the player.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startPlayback();
                    }
                });
            }
        });
        loaderThread.start();
    }

    /**
     * Any exception, such as from a released or unprepared player, is logged and the state is left
     * as it was.
     */
    private void pausePlayer() {
        try {
            player.pause();
            playbackState = PlaybackState.PAUSED;
            updateControls(playbackState);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * For LOCAL, the auto-hide runs only while playing or buffering and is cancelled otherwise.
     * Any other source cancels it and forces the controls visible.
     */
    private void setSource(PlaybackSource src) {
        source = src;
        if (src == PlaybackSource.LOCAL) {
            if ((playbackState == PlaybackState.PLAYING) ||
                    (playbackState == PlaybackState.BUFFERING)) {
                scheduleHide();
            } else {
                cancelHideTimer();
            }
        } else {
            cancelHideTimer();
            setControlsVisible(true);
        }
    }

    /*
     * Event listeners from the gateway
     */
    @Override
    public void onAccessoryRemoved(NDGateway gateway, NDAccessory accessory) {
        // Reacts only to the accessory this fragment shows. It stops polling and pauses, ignoring
        // player errors, then lets the list activity show its removal error.
        if (accessoryId != null && accessory.getID().equals(accessoryId)) {
            try {
                stopTrickPlay();
                player.pause();
            } catch (Exception e) {

            }
            if (getActivity() instanceof NotificationEventListActivity) {
                ((NotificationEventListActivity) getActivity()).showRemoveError();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Starts a DownloadTask for the current booking directly, without the existing-file check
        // made by downloadRecording.
        if (8 == requestCode && Activity.RESULT_OK == resultCode) {
            new DownloadTask().execute(event);
        }
    }

    @Override
    public void onAccessoryPaired(NDGateway gateway, NDAccessory accessory) {
    }

    @Override
    public void onAvailabilityChanged(NDGateway gateway,
                                      NDGateway.Availability status) {
        // On ready, the banner shows connected and either counts down the startup wait or, once
        // playback has started before, posts startPlayback to rebuild the player released when the
        // gateway dropped. Posting via mainHandler puts startPlayback on the main thread whatever
        // thread delivers this callback.
        if (status == NDGateway.Availability.READY_TO_USE) {
            connectionBanner.setStatus(ConnectionStatusBanner.ConnectionStatus.CONNECTED);
            synchronized (EventDetailFragment.this) {
                if (dataReadyLatch != null) {
                    dataReadyLatch.countDown();
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            startPlayback();
                        }
                    });
                }
            }
        } else {
            // Any other status releases the player, so the surface shows nothing until the gateway
            // is ready again.
            releasePlayer();
            connectionBanner.setStatus(ConnectionStatusBanner.ConnectionStatus.DISCONNECT);
        }
    }

    @Override
    public void onGatewayInfoUpdated(NDGateway gateway) {
    }

    @Override
    public void onInitAccessoryList(NDGateway gateway,
                                    List<NDAccessory> accessories) {
        // Treats a fresh accessory list that lacks this accessory like a removal; finding it
        // returns early and leaves playback alone.
        for (NDAccessory acc : accessories) {
            if ((accessoryId != null) && accessoryId.equals(acc.getID())) {
                return;
            }
        }
        try {
            stopTrickPlay();
            player.pause();
        } catch (Exception e) {

        }
        if (getActivity() instanceof NotificationEventListActivity) {
            ((NotificationEventListActivity) getActivity()).showRemoveError();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageview_share:
                // The action is recorded first. When checkStoragePermission returns false,
                // onRequestPermissionsResult resumes it after a grant.
                pendingAction = PendingAction.SHARE;
                if (checkStoragePermission()) {
                    shareRecording();
                }
                break;
            case R.id.textview_download:
                pendingAction = PendingAction.DOWNLOAD;
                if (checkStoragePermission()) {
                    downloadRecording();
                }
                break;
            case R.id.videoView1:
                // A tap brings hidden controls back. setSource restarts the five-second auto-hide
                // only while the video is moving.
                setControlsVisible(true);
                setSource(source);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Stops both timers so their threads do not post to views of a destroyed fragment.
        cancelHideTimer();
        stopTrickPlay();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Unhooks the gateway and drops work posted to mainHandler, such as a pending
        // startPlayback, along with queued transfer messages. It then pauses and ends the loader's
        // wait.
        if (gateway != null) {
            gateway.removeStatusChangeListener(this);
            gateway.removeAccessoriesChangeListener(this);
        }
        mainHandler.removeCallbacksAndMessages(null);
        messageHandler.removeCallbacksAndMessages(null);
        pausePlayer();
        interruptLoader();
        removeObservers();
        // Only the LOCAL source forces PAUSED. The trick timer field is set to null, so a later
        // stopTrickPlay finds nothing to cancel.
        if (source == PlaybackSource.LOCAL) {
            if (trickPlayTimer != null) {
                trickPlayTimer.cancel();
                trickPlayTimer = null;
            }
            if (hideTimer != null) {
                hideTimer.cancel();
            }
            playbackState = PlaybackState.PAUSED;
            updateControls(playbackState);
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 with a granted, non-empty result resumes the pending action. An empty
        // result, as from a cancelled request, falls to the denied branch and shows the storage
        // error dialog.
        if (requestCode == 1
                && grantResults.length != 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (pendingAction != null) {
                switch (pendingAction) {
                    case SHARE:
                        shareRecording();
                        break;
                    case DOWNLOAD:
                        downloadRecording();
                        break;
                }
            }
            AppLog.debugTagged("MotionEventsDetail", "PERMISSION_REQUEST_WRITE_STORAGE permission granted");
        } else {
            AppLog.debugTagged("MotionEventsDetail", "PERMISSION_REQUEST_WRITE_STORAGE permission denied");
            showErrorDialog(R.string.str_storage_permission_denied_alert_body, false);
        }
    }

    @Override
    public void onResume() {
        // Observers are attached before the wait starts. When a latch already exists, values that
        // LiveData delivers right away are counted. Gateway listeners come last, so a later ready
        // callback counts down too.
        super.onResume();
        initViewModels();
        startBufferingWait();
        if (gateway != null) {
            gateway.addStatusChangeListener(this);
            gateway.addAccessoriesChangeListener(this);
        }
    }

    // Get the video URL from the gateway and prepare the player with it
    public void loadVideoUrl() {
        // Asks the gateway for the booking's video URL, then stops, rewinds and hands it to the
        // player. prepareAsync returns at once and onPrepared continues. Requires event to be set.
        // Errors are logged and leave the player unprepared.
        if (gateway == null) {
            AppLog.warn("MotionEventsDetail", "gateway is null!");
            return;
        }
        String videoRef = ((GenericNDGateway) gateway).getVideoRecordURL(event.referenceId);
        try {
            AppLog.errorTagged("MotionEventsDetail", "Video: " + videoRef);
            player.stop();
            player.seekTo(0);
            player.setDataSource(videoRef);
            player.prepareAsync();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException |
                IOException e) {
            e.printStackTrace();
        }
    }

    public void startLocalPlayback() {
        // Seeks right after preparation starts. A seekPosition of 0 seeks to the start directly;
        // any other value goes through seekWithBuffer, which shows the spinner. onPrepared applies
        // seekPosition again once the media is ready.
        loadVideoUrl();
        if (gateway == null) {
            AppLog.warn("MotionEventsDetail", "gateway is null!");
            return;
        }
        setSource(PlaybackSource.LOCAL);
        if (seekPosition == 0) {
            seekLocal(0);
        } else {
            seekWithBuffer(player, seekPosition);
        }
    }

    public void initViewModels() {
        // The view models are scoped to this fragment. Each onResume adds observers again after
        // onPause removed them.
        listViewModel = ViewModelProviders.of(this).get(EventViewModel.class);
        listLiveData = listViewModel.getEventsForDevice(accessoryId, thumbnail);
        listLiveData.observe(this, listObserver);
        eventViewModel = ViewModelProviders.of(this).get(ThumbnailEventViewModel.class);
        eventLiveData = eventViewModel.getEventThumbnail(gatewayId, thumbnail);
        eventLiveData.observe(this, eventObserver);
    }

    public void removeObservers() {
        // Requires initViewModels to have run, which onResume ensures before each onPause.
        listLiveData.removeObservers(this);
        eventLiveData.removeObservers(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        AppLog.info("MotionEventsDetail", "surfaceCreated");
        // One of the startup countdowns. The player later draws on this surface through the holder
        // set in createPlayer.
        synchronized (EventDetailFragment.this) {
            if (dataReadyLatch != null) {
                dataReadyLatch.countDown();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The display surface is gone, so the player is released; the next startPlayback builds a
        // new one.
        if (player != null) {
            releasePlayer();
        }
    }

    @Override
    public String getTitle(Context context) {
        // Until the booking arrives, the base title is used. eventObserver asks the activity to
        // refresh the title later.
        if (event != null) {
            return dayFormat.format(new Date(event.deadline));
        }
        return super.getTitle(context);
    }

    /*
     * Pause playback, optionally delete the existing file, then download the recording
     */
    private void resetAndDownload(boolean needReset) {
        // The download proceeds whatever deleteRecording returns, and writes under the same name.
        pausePlayer();
        if (needReset)
            deleteRecording();
        new DownloadTask().execute(event);
    }

    /*
     * Binding views.
     */
    private void bindViews(View view) {
        // The banner's action view is the disconnect mask, and its click opens the FAQ link.
        // Registering this fragment as the surface callback is what lets surfaceCreated count down
        // the startup wait. Taps on the video, download and share all go to onClick.
        connectionBanner = new ConnectionStatusBanner(view.findViewById(R.id.fragment_event_detail_connection_banner), R.layout.fragment_event_detail_alt);
        connectionBanner.setActionView(view.findViewById(R.id.fragment_event_detail_disconnect_mask));
        connectionBanner.setClickListener(faqListener);
        timeText = view.findViewById(R.id.textview_time);
        messageText = view.findViewById(R.id.textview_message);
        downloadButton = view.findViewById(R.id.textview_download);
        shareButton = view.findViewById(R.id.imageview_share);
        bufferingIndicator = view.findViewById(R.id.buffering_indicator);
        startText = view.findViewById(R.id.startText);
        endText = view.findViewById(R.id.endText);
        seekBar = view.findViewById(R.id.seekBar1);
        playButton = view.findViewById(R.id.imageView2);
        controls = view.findViewById(R.id.controllers);
        surfaceView = view.findViewById(R.id.videoView1);
        defaultImage = view.findViewById(R.id.fragment_event_detail_video_default);
        downloadButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        surfaceView.setOnClickListener(this);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    public String getServiceName() {
        // Name this fragment reports to BaseFragment, separate from the log tag used here.
        return "MotionEventsDetailFragment";
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_event_detail;
    }

    /*
     * Attempts to get String resource. Return null and print a log if Fragment not attached to
     * Activity.
     */
    protected String getStringIfAdded(int resId) {
        // Returns null when detached; callers pass the result to String.format or to a toast.
        if (isAdded()) {
            return getString(resId);
        } else {
            AppLog.silent("MotionEventsDetail", "Fragment not attached to Activity");
            return null;
        }
    }

    @Override
    protected void onViewInflated(View view) {
        // Creates the three-count latch before the observers or the surface can fire, so early
        // countdowns count. Everything after reading the arguments needs an activity; without one
        // the gateway is not looked up and no views are bound.
        if (dataReadyLatch == null) {
            dataReadyLatch = new CountDownLatch(3);
        }
        Bundle bundle = getArguments();
        if (bundle != null) {
            gatewayId = bundle.getString("gatewayId");
            accessoryId = bundle.getString("accessoryId");
            thumbnail = bundle.getString("thumbnail");
        }
        if (getActivity() != null) {
            orientation = getActivity().getResources().getConfiguration().orientation;
            gateway = GatewayManager.getInstance(getActivity()).getNDGateway(gatewayId);
            bindViews(view);
        }
    }
}
