/*
 * Fills the about screen with the app's version name and turns the terms-of-service and
 * privacy-policy labels into links. Both labels share this fragment as their click listener.
 * onClick maps the clicked view id to a URL string resource and opens that URL with a view intent.
 */
package com.quavofen.ecogenie.ui.about.fragment;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import app.ui.base.BaseFragment;
import app.log.AppUtil;

import com.quavofen.nextenergy.R;

public class AboutFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public String getServiceName() {
        return "AboutFragment";
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_about;
    }

    @Override
    protected void onViewInflated(View view) {
        TextView appVersion = view.findViewById(R.id.app_version);
        // Without an attached activity there is no context to read the version from, so the label
        // keeps its layout text.
        if (getActivity() != null) {
            appVersion.setText(AppUtil.getVersionName(getActivity()));
        }

        TextView appTermsOfService = view.findViewById(R.id.app_terms_of_service);
        TextView appPrivacyPolicy = view.findViewById(R.id.app_privacy_policy);
        appTermsOfService.setOnClickListener(this);
        appPrivacyPolicy.setOnClickListener(this);
    }

    @Override
    public int getTitleResId() {
        return R.string.str_manage_about;
    }

    @Override
    public void onClick(View v) {
        String hyperLink = null;
        switch (v.getId()) {
            case R.id.app_privacy_policy:
                hyperLink = getString(R.string.hyperlink_app_privacy_policy);
                break;
            case R.id.app_terms_of_service:
                hyperLink = getString(R.string.hyperlink_app_terms_of_service);
                break;
        }
        // Stays null when the click came from a view other than the two labels, and then nothing
        // is opened.
        if (hyperLink != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(hyperLink));
            startActivity(intent);
        }
    }
}
