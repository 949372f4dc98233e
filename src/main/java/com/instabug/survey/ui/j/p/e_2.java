/*
 * Presenter holding a reference to a d_2 view. a() reads the white-labeling feature state and
 * calls w() on the view when it is enabled, otherwise z().
 */
package com.instabug.survey.ui.j.p;

import com.instabug.library.Feature;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.core.ui.BasePresenter;

class e_2 extends BasePresenter<d_2> implements c_2 {

    public e_2(d_2 viewRef) {
        super(viewRef);
    }

    public void a() {
        // Returns without effect when there is no reference or the view has been cleared.
        if (view != null) {
            d_2 _view = view.get();
            if (_view != null) {
                // Feature availability
                if (InstabugCore.getFeatureState(Feature.WHITE_LABELING) == Feature.State.ENABLED) {
                    _view.w();
                } else {
                    _view.z();
                }
            }
        }
    }
}
