/*
 * Hosts the invite-member screen for one gateway. startForResult passes the gateway id; onCreate
 * sets the action bar title, forwards the id to a SendInviteFragment and places that fragment in
 * the content container with a back stack entry. The flow hooks return zero or null because the
 * single fragment is added here directly.
 */
package com.quavofen.ecogenie.ui.invite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import app.ui.activity.BaseFlowActivity;
import app.ui.base.BaseFlowFragment;

import com.quavofen.ecogenie.ui.invite.fragment.SendInviteFragment;
import com.quavofen.nextenergy.R;

public class CreateInviteActivity extends BaseFlowActivity {
    private String gatewayId;

    /**
     * context must be an Activity for the cast.
     */
    public static void startForResult(Context context, String gatewayId, int requestCode) {
        Intent intent = new Intent(context, CreateInviteActivity.class);
        intent.putExtra("gateway_id", gatewayId);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires an action bar from the theme or base class; getSupportActionBar returning null
        // would fail here.
        getSupportActionBar().setTitle(getString(R.string.str_owner_cube_invite_member));

        final SendInviteFragment fragment = new SendInviteFragment();
        fragment.setFlowTag("send invite");

        // The launch intent must carry extras; the id is copied into a fresh bundle for the
        // fragment.
        gatewayId = getIntent().getExtras().getString("gateway_id");
        Bundle bundle = new Bundle();
        bundle.putString("gateway_id", gatewayId);
        fragment.setArguments(bundle);

        // A restored activity keeps its restored step.
        if (savedInstanceState != null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_fragment_container, fragment);
        // The back stack entry is named by the flow tag, so the first back press pops this
        // fragment.
        transaction.addToBackStack(fragment.getFlowTag());
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.show(fragment);
        transaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public int getHeaderIconRes() {
        return 0;
    }

    @Override
    public int getDotCount() {
        return 0;
    }

    @Override
    protected BaseFlowFragment createFragment(String fragmentTag, Bundle fragmentArguments) {
        return null;
    }

}
