package app.setup.wizard;

import app.ui.base.BaseFlowFragment;

/**
 * Base Wizard Fragment.
 */

public abstract class BaseWizardFragment extends BaseFlowFragment {
}
