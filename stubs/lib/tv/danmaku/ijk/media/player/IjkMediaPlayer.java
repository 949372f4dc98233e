/*
 * Plain stand-in for ijkplayer's IjkMediaPlayer (not served; a native video renderer). It decodes
 * and draws nothing: prepareAsync opens a connection to the data source's host and port (an HTTP
 * source must answer with the file), then reports onPrepared with a blank 640x360 picture, or
 * onError(MEDIA_ERROR_IO) when the source cannot be reached. Playback position advances with the clock while started.
 */
package tv.danmaku.ijk.media.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

public class IjkMediaPlayer implements IMediaPlayer {

    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;
    public static final int SDL_FCC_RV32 = 0x32335652;

    private static final int BLANK_WIDTH = 640;
    private static final int BLANK_HEIGHT = 360;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String dataSource;
    private boolean prepared;
    private boolean released;
    private long position;
    private long startedAt = -1;
    private OnPreparedListener onPreparedListener;
    private OnErrorListener onErrorListener;
    private OnCompletionListener onCompletionListener;
    private OnSeekCompleteListener onSeekCompleteListener;

    public void setOption(int category, String name, long value) {
    }

    public void setOption(int category, String name, String value) {
    }

    public void setDisplay(SurfaceHolder holder) {
    }

    public void setSurface(Surface surface) {
    }

    public void setDataSource(String path) throws IOException {
        dataSource = path;
    }

    public void prepareAsync() {
        final String source = dataSource;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean reachable = isReachable(source);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (released) {
                            return;
                        }
                        if (reachable) {
                            prepared = true;
                            if (onPreparedListener != null) onPreparedListener.onPrepared(IjkMediaPlayer.this);
                        } else if (onErrorListener != null) {
                            onErrorListener.onError(IjkMediaPlayer.this, 1, MEDIA_ERROR_IO);
                        }
                    }
                });
            }
        }).start();
    }

    private static boolean isReachable(String source) {
        if (source == null) {
            return false;
        }
        Uri uri = Uri.parse(source);
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return new File(uri.getPath() == null ? source : uri.getPath()).exists();
        }
        if (source.startsWith("http")) {
            // A recording over HTTP plays only when the server hands the file out.
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
                connection.setConnectTimeout(3000);
                int status = connection.getResponseCode();
                connection.disconnect();
                return status / 100 == 2;
            } catch (IOException e) {
                return false;
            }
        }
        int port = uri.getPort();
        if (port < 0) {
            port = "https".equals(uri.getScheme()) ? 443 : "rtsp".equals(uri.getScheme()) ? 554 : 80;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(uri.getHost(), port), 3000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void start() {
        if (prepared && startedAt < 0) {
            startedAt = SystemClock.uptimeMillis();
        }
    }

    public void pause() {
        position = getCurrentPosition();
        startedAt = -1;
    }

    public void stop() {
        pause();
        prepared = false;
    }

    public void seekTo(long msec) {
        position = msec;
        if (startedAt >= 0) {
            startedAt = SystemClock.uptimeMillis();
        }
        // Only a prepared source has anything to seek in; before that the position is just kept.
        if (prepared && onSeekCompleteListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!released) onSeekCompleteListener.onSeekComplete(IjkMediaPlayer.this);
                }
            });
        }
    }

    public void reset() {
        stop();
        position = 0;
        dataSource = null;
    }

    public void release() {
        reset();
        released = true;
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isPlaying() {
        return startedAt >= 0;
    }

    @Override
    public long getCurrentPosition() {
        return startedAt < 0 ? position : position + SystemClock.uptimeMillis() - startedAt;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    public int getVideoWidth() {
        return prepared ? BLANK_WIDTH : 0;
    }

    public int getVideoHeight() {
        return prepared ? BLANK_HEIGHT : 0;
    }

    public float getVideoDecodeFramesPerSecond() {
        return 0f;
    }

    public float getVideoOutputFramesPerSecond() {
        return 0f;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }
}
