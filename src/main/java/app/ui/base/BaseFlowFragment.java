/*
 * Base fragment for one step of a flow hosted by BaseFlowActivity. onCreate reads text and image
 * resource ids from the arguments, and onViewInflated applies them, hiding each view whose id is
 * not positive. The header icon and step dots come from the hosting activity. Clicks on the next,
 * secondary, error and help views go to matching activity callbacks with a null argument. The flow
 * tag and current step are kept across recreation through the saved state, and the dialog helpers
 * show nothing while the fragment is detached.
 */
package app.ui.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.quavofen.ecogenie.widget.DotViewer;
import com.quavofen.ecogenie.widget.TintableImageView;
import com.quavofen.nextenergy.R;

import app.log.AppLog;
import app.ui.activity.BaseFlowActivity;
import app.util.DialogHelper;

public class BaseFlowFragment extends BaseFragment implements View.OnClickListener {

    protected ImageView headerIcon;
    protected DotViewer dotViewer;
    protected TextView nextText;
    protected TextView subNextButton;
    protected TintableImageView helpIcon;

    /**
     * These resource ids are read from the arguments; a value of 0 or -1 hides the matching view.
     */
    protected int subtitleResId;
    protected int titleResId;
    protected int nextResId;
    protected int imageResId;
    protected int subNextResId;

    /**
     * May be set before the view exists; onViewInflated applies it once the help icon is found.
     */
    protected boolean helpVisible = false;

    /**
     * A value of -1 means no current step, which hides the dot indicator.
     */
    private int currentStep = -1;
    /**
     * Name of this step, used by the activity as the back-stack entry name and as the key for
     * choosing the next step.
     */
    private String flowTag;
    /**
     * A value of 0 means the icon is taken from the hosting activity.
     */
    protected int headerIconRes = 0;
    protected int dotCount = -1;

    @Override
    public @LayoutRes
    int getLayoutResId() {
        return R.layout.fragment_flow_base;
    }

    @Override
    public boolean isLocationRequired() {
        // Back navigation stays enabled for flow steps unless a subclass overrides this.
        return false;
    }

    @Override
    public String getServiceName() {
        return "BaseFlowFragment";
    }

    @Override
    protected void onViewInflated(View view) {
        AppLog.debug("BaseFlowFragment::onCreateRootView()");
        TextView title = view.findViewById(R.id.fragment_flow_base_title_tv);
        TextView subtitle = view.findViewById(R.id.fragment_flow_base_sub_title_tv);

        ImageView imageView = view.findViewById(R.id.fragment_flow_base_main_iv);
        nextText = view.findViewById(R.id.fragment_flow_base_next_tv);
        subNextButton = view.findViewById(R.id.fragment_flow_base_sub_next_btn);
        helpIcon = view.findViewById(R.id.fragment_flow_base_help_iv);
        helpIcon.setOnClickListener(this);

        // Only makes the icon visible; when helpVisible is false, the icon keeps the layout's own
        // visibility.
        if (helpVisible) {
            helpIcon.setVisibility(View.VISIBLE);
        }

        setupHeader(view);

        // A missing argument defaults to -1, which is not positive, so an unset title is hidden.
        if (titleResId > 0) {
            title.setText(titleResId);
        } else {
            title.setVisibility(View.GONE);
        }

        if (subtitleResId > 0) {
            subtitle.setText(subtitleResId);
        } else {
            subtitle.setVisibility(View.GONE);
        }

        if (nextResId > 0) {
            nextText.setText(nextResId);
        } else {
            nextText.setVisibility(View.GONE);
        }

        // The secondary button is shown and wired only when it has text; otherwise it is hidden.
        if (subNextResId > 0) {
            subNextButton.setText(subNextResId);
            subNextButton.setVisibility(View.VISIBLE);
            subNextButton.setOnClickListener(this);
        } else {
            subNextButton.setVisibility(View.GONE);
        }

        if (imageResId > 0) {
            imageView.setImageResource(imageResId);
        } else {
            imageView.setVisibility(View.GONE);
        }

        // The next text is wired even when hidden, so showing it later needs no new listener.
        nextText.setOnClickListener(this);
    }

    protected void setupHeader(View view) {
        this.headerIcon = view.findViewById(R.id.header_main_icon);
        this.dotViewer = view.findViewById(R.id.header_dot_steps);
        if (getActivity() instanceof BaseFlowActivity) {
            // An icon already set on the fragment takes priority over the activity's, but the dot
            // count is always taken from the activity, replacing any value given to setDotCount.
            if(headerIconRes == 0)
                setHeaderIconRes(((BaseFlowActivity)getActivity()).getHeaderIconRes());
            setDotCount(((BaseFlowActivity)getActivity()).getDotCount());
        }
        if (dotViewer != null) {
            // For example, a dotCount of 4 and currentStep 2 show four dots with index 2 current,
            // while a currentStep of -1 hides all the dots.
            if (dotCount > 0) {
                dotViewer.setDots(dotCount);
                if (currentStep < 0) {
                    dotViewer.setVisibility(View.GONE);
                } else {
                    dotViewer.setVisibility(View.VISIBLE);
                    dotViewer.setCurrentDot(currentStep, true);
                }
            } else {
                dotViewer.setVisibility(View.GONE);
            }
        }


        // A non-positive icon resource hides the header icon instead of leaving a blank image.
        if (headerIcon != null) {
            if (headerIconRes > 0) {
                headerIcon.setImageResource(headerIconRes);
            } else {
                headerIcon.setVisibility(View.GONE);
            }
        }
    }

    public void setHelpVisible(boolean visible) {
        this.helpVisible = visible;
        // The icon may not exist yet; the stored flag is then applied in onViewInflated.
        if (helpVisible) {
            if (helpIcon != null) {
                helpIcon.setVisibility(View.VISIBLE);
            }
        } else {
            if (helpIcon != null) {
                helpIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only stored; it takes effect the next time setupHeader runs on view inflation.
     */
    public void setDotCount(int dotCount) {
        this.dotCount = dotCount;
    }

    public void setHeaderIconRes(int headerIconRes) {
        this.headerIconRes = headerIconRes;
    }

    /**
     * Only stored; it takes effect when setupHeader next runs, and it is saved with the instance
     * state.
     */
    public void setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_flow_base_next_tv: {
                if (getActivity() instanceof BaseFlowActivity) {
                    ((BaseFlowActivity) getActivity()).openNext(this, null);
                }
                break;
            }
            case R.id.fragment_flow_base_sub_next_btn: {
                if (getActivity() instanceof BaseFlowActivity) {
                    ((BaseFlowActivity) getActivity()).openWebView(this, null);
                }
                break;
            }
            // Reached only when some other code registers this fragment as the error view's click
            // listener, since onViewInflated never does.
            case R.id.fragment_flow_err_tv: {
                if (getActivity() instanceof BaseFlowActivity) {
                    ((BaseFlowActivity) getActivity()).onFragmentReady(this, null);
                }
                break;
            }
            case R.id.fragment_flow_base_help_iv: {
                if (getActivity() instanceof BaseFlowActivity) {
                    ((BaseFlowActivity) getActivity()).onHelpClicked(this, null);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug("BaseFlowFragment::onCreate()");
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Each missing key defaults to -1, which onViewInflated treats as hidden.
            this.titleResId = args.getInt("title_res_id", -1);
            this.subtitleResId = args.getInt("subtitle_res_id", -1);
            this.nextResId = args.getInt("next_res_id", -1);
            this.subNextResId = args.getInt("sub_next_res_id", -1);
            this.imageResId = args.getInt("image_res_id", -1);
        }
        // A step restored with its activity keeps the flow tag and step its activity gave it.
        if (savedInstanceState != null) {
            this.flowTag = savedInstanceState.getString("flow_tag");
            // When no step was saved, -1 is used, which keeps the dots hidden.
            this.currentStep = savedInstanceState.getInt("current_step", -1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved here so that onCreate can restore the tag and step after recreation.
        outState.putString("flow_tag", flowTag);
        outState.putInt("current_step", currentStep);
    }



    public String getFlowTag() {
        return flowTag;
    }

    public void setFlowTag(String flowTag) {
        this.flowTag = flowTag;
    }

    public void showAlert(int messageResId, int okResId, DialogInterface.OnClickListener listener) {
        // Skipped while detached, because the dialog is built from the activity.
        if (this.isAdded() && getActivity() != null) {
            try {
                DialogHelper.createDialogFromResIds(getActivity(), messageResId, okResId, listener).show();
            } catch (DialogHelper.DialogException e) {
                e.printStackTrace();
            }
        }
    }

    public void showAlertWithCancel(String message, String okButton, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        if (this.isAdded() && getActivity() != null) {
            try {
                AlertDialog dialog = DialogHelper.createDialog(getActivity(), message, okButton, listener);
                // The cancel listener runs when the dialog is dismissed without pressing the
                // button.
                dialog.setOnCancelListener(cancelListener);
                dialog.show();
            } catch (DialogHelper.DialogException e) {
                e.printStackTrace();
            }
        }
    }

    public void showAlert(int resId, DialogInterface.OnClickListener listener) {
        // Message-only variant that passes -1 as the OK button id.
        showAlert(resId, -1, listener);
    }

    protected void showNoNetworkAlert(DialogInterface.OnClickListener listener){
        // Uses the no-network message with -1 as the button id, as the message-only showAlert
        // does.
        showAlert(R.string.str_general_no_network_check_connection,-1, listener);
    }

    public void showAlert(String message, String okButton, DialogInterface.OnClickListener listener) {
        if (this.isAdded() && getActivity() != null) {
            try {
                DialogHelper.createDialog(getActivity(), message, okButton, listener).show();
            } catch (DialogHelper.DialogException e) {
                e.printStackTrace();
            }
        }
    }
}
