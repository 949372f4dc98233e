/*
 * Fragment behavior that takes its color from the Instabug primary color and attaches this object
 * as the touch listener of the survey container and the click listener of the close button.
 * Touches on the container go to the shared touch helper, with this object as its callback. A
 * click on the close button runs through k() to f(), which hands c to the hosting SurveyActivity.
 */
package com.instabug.survey.ui.j.p;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.instabug.library.Instabug;
import com.instabug.survey.R;
import com.instabug.survey.ui.SurveyActivity;

public class b_2 extends a_2 implements View.OnTouchListener, com.instabug.survey.ui.h.b_2.b_3 {

    @Override
    protected int h() {
        return Instabug.getPrimaryColor();
    }

    /**
     * Initialize views contained in the fragment
     */
    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);
        LinearLayout surveyContainer = (LinearLayout) findViewById(R.id.instabug_dialog_survey_container);
        ImageView closeBtn = (ImageView) findViewById(R.id.survey_partial_close_btn);
        // Either view may be missing from the layout, so each listener is attached only when its
        // lookup succeeds.
        if (surveyContainer != null) {
            surveyContainer.setOnTouchListener(this);
        }
        if (closeBtn != null) {
            closeBtn.setOnClickListener(this);
        }
    }


    @Override
    public void f() {
        // Does nothing while the fragment is detached or c is null; the cast requires the host to
        // be a SurveyActivity.
        if (getActivity() != null && c != null) {
            ((SurveyActivity) getActivity()).a(c);
        }
    }

    public void k() {
        f();
    }

    @Override
    public void onClick(View v) {
        // The base click handling runs for every view; the close-button check only adds to it.
        super.onClick(v);
        if (v.getId() == R.id.survey_partial_close_btn) {
            k();
        }
    }

    @Override
    public void a() {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        com.instabug.survey.ui.h.b_2.a(v, event, true, true, this);
        // Returning true consumes every touch, so the container keeps receiving the rest of the
        // gesture.
        return true;
    }
}
