/*
 * Shows a title, a message and one OK control from the widget_info_dialog_body layout. The
 * constructor stores the texts, and bindViews, called from BaseDialog.onCreate, copies them into
 * the views. Tapping OK passes the dialog to a ConfirmListener if one is set, and that listener is
 * then responsible for closing it. With no listener, the dialog dismisses itself.
 */
package com.quavofen.ecogenie.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.quavofen.nextenergy.R;

public class InfoDialog extends BaseDialog implements View.OnClickListener {
    protected ConfirmListener listener;
    protected String message;
    protected TextView messageView;
    protected TextView okView;
    protected String title;
    protected TextView titleView;

    public interface ConfirmListener {
        void onConfirm(InfoDialog infoDialog);
    }

    @Override
    protected void bindViews(Dialog dialog) {
        this.titleView = findViewById(R.id.dialog_title_tv);
        this.messageView = findViewById(R.id.dialog_content_tv);
        this.okView = findViewById(R.id.dialog_ok_tv);
        this.okView.setOnClickListener(this);
        // A null title or message keeps whatever text the layout defines.
        if (this.title != null) {
            this.titleView.setText(this.title);
        }
        if (this.message != null) {
            this.messageView.setText(this.message);
        }
    }

    public InfoDialog(Context context, String title, String message) {
        super(context, R.layout.widget_info_dialog_body);
        this.title = title;
        this.message = message;
    }

    @Override
    public void onClick(View view) {
        // The listener is read at tap time, so setListener works before or after show.
        if (this.listener != null) {
            this.listener.onConfirm(this);
        } else {
            dismiss();
        }
    }

    public void setListener(ConfirmListener confirmListener) {
        this.listener = confirmListener;
    }
}
