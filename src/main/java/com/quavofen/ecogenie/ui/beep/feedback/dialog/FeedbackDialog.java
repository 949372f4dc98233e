/*
 * Shows a form that asks for an air-conditioner brand, model and remote and passes the typed
 * values to a ReportListener. newInstance stores the brand in the arguments and onCreate reads it.
 * onCreateView prefills and locks the brand field unless the brand is "Others". Send checks that
 * the brand is not empty and that model or remote is filled, then reports and dismisses; skip only
 * dismisses.
 */
package com.quavofen.ecogenie.ui.beep.feedback.dialog;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import app.log.AppLog;
import app.log.ToastUtil;

import com.quavofen.ecogenie.ui.beep.feedback.callback.FeedbackCallback;
import com.quavofen.nextenergy.R;
import com.quavofen.nextenergy.jsonparser.CloudApiResponse;
import app.account.session.UserAccountManager;

public class FeedbackDialog extends DialogFragment implements View.OnClickListener, FeedbackCallback {

    /**
     * Receives the three texts as typed; model or remote may be empty, but not both.
     */
    public interface ReportListener {
        void onReport (String brand, String modelId, String remoteId);
    }

    private Button skipButton;
    private RelativeLayout sendButton;
    private EditText brandField;
    private EditText modelField;
    private EditText remoteField;

    private SendTask task = null;

    private String brand;
    private ReportListener listener;

    /**
     * The arguments bundle keeps the brand when the fragment is re-created through its no-argument
     * constructor; the brand must not be null because onCreateView calls equals on it.
     */
    public static FeedbackDialog newInstance (String brand) {
        FeedbackDialog instance = new FeedbackDialog();
        Bundle arguments = new Bundle();
        arguments.putString("brand", brand);
        instance.setArguments(arguments);
        return instance;
    }
    
    /**
     * Held only on this instance, not in the arguments; without it send still dismisses but
     * reports nothing.
     */
    public void setListener (ReportListener listener) {
        this.listener = listener;
    }

    /**
     * Cancelling by back press or outside touch also cancels the send task if one was set.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (task != null) {
            task.cancel(true);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_send) {
            String brand = brandField.getText().toString();
            String modelId = modelField.getText().toString();
            String remoteId = remoteField.getText().toString();
            
            // Checked first, so an empty brand shows its own message even when model and remote
            // are also empty.
            if (brand == null || brand.isEmpty()) {
                ToastUtil.showToast(getActivity(), getString(R.string.str_control_aircon_brand) +
                        getString(R.string.str_general_msg_cannot_be_empty));
                return;
            }
            
            // With both empty the dialog stays open with a hint; one non-empty value is enough to
            // send.
            if (modelId.isEmpty() && remoteId.isEmpty()) {
                ToastUtil.showToast(getActivity(), getString(R.string.str_control_aircon_db_feedback));
            } else {
                report(brand, modelId, remoteId);
                dismiss();
            }
        } else
        if (view.getId() == R.id.button_skip) {
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // getArguments is non-null only when the dialog was built through newInstance or given
        // arguments some other way.
        brand = getArguments().getString("brand");
        UserAccountManager.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // The title feature has to be requested before the dialog's content is set, which happens
        // after this view is returned.
        requireDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        requireDialog().getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_feedback);

        View root = inflater.inflate(R.layout.dialog_irdb_feedback, null);
        
        brandField = root.findViewById(R.id.edittext_brand_name);
        // Only the "Others" choice leaves the brand editable; any named brand is shown and locked.
        if (!brand.equals("Others")) {
            brandField.setText(brand);
            brandField.setEnabled(false);
        }
        modelField = root.findViewById(R.id.edittext_model);
        remoteField = root.findViewById(R.id.edittext_remote);

        sendButton = root.findViewById(R.id.button_send);
        skipButton = root.findViewById(R.id.button_skip);
        sendButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);

        ProgressBar progressBar = root.findViewById(R.id.progress_send);

        return root;
    }

    @Override
    public void onValue(Object value) {
        // Nothing hands this dialog a value; the report goes through the ReportListener.
    }

    /**
     * Logs the model and remote, then forwards all three values when a listener is set.
     */
    private void report(String brand, String modelId, String remoteId) {
        AppLog.debugTagged("Beep", "DialogFeedback()::report(): " + modelId + "/" + remoteId);
        if (listener != null)
            listener.onReport(brand, modelId, remoteId);
    }

    private class SendTask extends AsyncTask<Void, Void, CloudApiResponse> {

        @Override
        protected CloudApiResponse doInBackground(Void... voids) {
            return null;
        }
    }
}
