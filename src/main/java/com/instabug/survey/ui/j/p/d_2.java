/*
 * View contract whose two callbacks e_2 chooses between.
 */
package com.instabug.survey.ui.j.p;

import androidx.fragment.app.Fragment;

import com.instabug.library.core.ui.BaseContract;

public interface d_2 extends BaseContract.View<Fragment> {
    void w();

    void z();
}
