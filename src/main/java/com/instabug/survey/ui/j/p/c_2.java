/*
 * Presenter contract that adds nothing beyond the base presenter.
 */
package com.instabug.survey.ui.j.p;

import com.instabug.library.core.ui.BaseContract;

public interface c_2 extends BaseContract.Presenter {
}
