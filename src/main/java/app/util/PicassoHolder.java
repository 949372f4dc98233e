/*
 * Lazily creates one process-wide Picasso built on the application context, whose listener logs
 * each image-load failure and forwards it to the holder's listener list.
 */
package app.util;

import android.content.Context;
import android.net.Uri;

import app.log.DiagnosticsReport;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * 指定特別設置的 picasso instance.
 */
public final class PicassoHolder {

    private static PicassoHolder instance;

    private Picasso picasso;

    private List<Picasso.Listener> listeners = new ArrayList<>();

    /**
     * The listener field's initializer runs before this constructor body, so it is already set
     * when passed to the builder.
     */
    private PicassoHolder(Context context) {
        Picasso.Builder builder = new Picasso.Builder(context);
        builder.listener(listener);

        picasso = builder.build();
    }

    /**
     * The class-level lock ensures concurrent first calls build a single instance.
     */
    public synchronized static Picasso getPicasso(Context context) {
        if (instance == null) {
            instance = new PicassoHolder(context.getApplicationContext());
        }

        return instance.picasso;
    }

    private Picasso.Listener listener = new Picasso.Listener() {
        @Override
        public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
            e.printStackTrace();

            DiagnosticsReport.logError("picasso", "image load fail: " + e.getMessage());

            // Forwarding happens while holding the holder's own lock.
            synchronized (PicassoHolder.this) {
                for (Picasso.Listener listener : instance.listeners) {
                    listener.onImageLoadFailed(picasso, uri, e);
                }
            }
        }
    };

}
