/*
 * Base for custom dialogs: onCreate removes the title bar, loads the constructor's layout id when
 * it is positive, makes the window background transparent, then calls bindViews so subclasses can
 * find and fill their views.
 */
package com.quavofen.ecogenie.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

public abstract class BaseDialog extends Dialog {
    protected int layoutRes = -1;

    protected abstract void bindViews(Dialog dialog);

    public BaseDialog(Context context, int layoutRes) {
        super(context);
        this.layoutRes = layoutRes;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // no title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window feature has to be requested before setContentView, which is why the layout
        // loads after that request.
        if (this.layoutRes > 0) {
            setContentView(this.layoutRes);
        }
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        bindViews(this);
    }
}
