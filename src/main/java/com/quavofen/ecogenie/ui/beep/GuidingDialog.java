/*
 * Shows a full-screen guide dialog whose title, message and image come from resource ids that
 * newInstance stores in its arguments. Close and Next both dismiss the dialog and then, when a
 * listener has been set, report onCancel or onConfirm respectively. The window is stretched to
 * fill the screen on every resume.
 */
package com.quavofen.ecogenie.ui.beep;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.quavofen.nextenergy.R;

public class GuidingDialog extends DialogFragment {

    private DialogCallback listener = null;


    public interface DialogCallback{
        void onConfirm();
        void onCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guiding_full_dialog, container);
    }

    @Override
    public void onResume() {
        // Set before super.onResume so the window fills the screen each time the dialog comes
        // back.
        WindowManager.LayoutParams params = requireDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        requireDialog().getWindow().setAttributes(params);
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.str_control_beep_pairing_guide_title);
        ((ImageView) view.findViewById(R.id.header_main_icon)).setImageResource(R.drawable.setup_beep_icon);
        ImageButton buttonClose = view.findViewById(R.id.button_close);
        Button buttonNext = view.findViewById(R.id.button_next);
        // Without a listener, the buttons only dismiss the dialog.
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal comes before the callback, so the callback runs while the dialog is
                // already closing.
                dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });

        // A zero id, which is also what getInt returns for a missing key, leaves the layout's own
        // text or image in place.
        if (getArguments() != null) {
            if (getArguments().getInt("title") != 0) {
                TextView txtView = view.findViewById(R.id.fragment_flow_base_title_tv);
                txtView.setText(getArguments().getInt("title"));
            }
            if (getArguments().getInt("message") != 0) {
                TextView txtView = view.findViewById(R.id.fragment_flow_base_sub_title_tv);
                txtView.setText(getArguments().getInt("message"));
            }
            if (getArguments().getInt("image") != 0) {
                ImageView imgView = view.findViewById(R.id.imageView_guide);
                imgView.setImageResource(getArguments().getInt("image"));
            }
        }
    }

    /**
     * The ids travel in the arguments Bundle, which the fragment keeps across recreation; pass 0
     * for any part that should keep its layout default.
     */
    public static GuidingDialog newInstance(int title, int message, int image) {
        GuidingDialog dialog = new GuidingDialog();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        args.putInt("image", image);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The listener is kept only in this field and not in the arguments, so it must be set again on
     * a dialog that the system recreates.
     */
    public void setListener(DialogCallback listener){
        this.listener = listener;
    }
}
