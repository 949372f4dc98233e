/*
 * Frame layout that inflates a storage-info view once, adds it as its child, and exposes a setter
 * for the partition name label.
 */
package com.quavofen.ecogenie.ui.user;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavofen.nextenergy.R;

public class StorageSpaceInfoLayout extends FrameLayout {

    private LayoutInflater inflater;
    private TextView storageSpaceView;
    private TextView partitionNameView;

    /**
     * Both shorter constructors delegate to the three-argument one, so inflation happens once per
     * instance.
     */
    public StorageSpaceInfoLayout(Context context) {
        this(context, null, 0);
    }

    public StorageSpaceInfoLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StorageSpaceInfoLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, then attached by addView below.
        View view = inflater.inflate(R.layout.view_storage_info, null);
        partitionNameView = view.findViewById(R.id.partition_name);
        storageSpaceView = view.findViewById(R.id.storage_space_text);
        ProgressBar storageSpaceBar = view.findViewById(R.id.free_storage_space_bar);
        this.addView(view);
    }

    private void setAvailableSpaceText(String spaceText) {
        // A trailing space is appended to the given text before it is displayed.
        storageSpaceView.setText(spaceText + " ");
    }

    public void setPartionName(String name){
        partitionNameView.setText(name);
    }

}
