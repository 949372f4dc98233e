/*
 * Hosts the intro walkthrough. start and startForResult put the guide type into the launch intent.
 * onCreate hands the whole extras bundle to a single IntroPageFragment in the container. Back
 * presses go to that fragment's isLocationRequired, which decides whether to finish. The flow
 * hooks for header icon, dot count and fragment creation return zero or null, because the page
 * fragment is placed directly here and not built through createFragment.
 */
package com.quavofen.ecogenie.ui.intro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import app.ui.activity.BaseFlowActivity;
import app.ui.base.BaseFlowFragment;

import com.quavofen.ecogenie.ui.intro.fragment.IntroPageFragment;
import com.quavofen.nextenergy.R;

public class FirstIntroActivity extends BaseFlowActivity {
    /**
     * Launches without expecting a result; guide types 0 and 1 are the ones IntroPageFactory
     * builds pages for.
     */
    public static void start(Context context, int guideType) {
        Intent starter = new Intent(context, FirstIntroActivity.class);
        starter.putExtra("guide_type", guideType);
        context.startActivity(starter);
    }

    /**
     * context must be an Activity for the cast; every finish path in IntroPageFragment sets
     * RESULT_OK first, so the caller's onActivityResult gets that code.
     */
    public static void startForResult(Context context, int guideType, int requestCode) {
        Intent starter = new Intent(context, FirstIntroActivity.class);
        starter.putExtra("guide_type", guideType);
        ((Activity) context).startActivityForResult(starter, requestCode);
    }

    @Override
    public void finish() {
        super.finish();
        // Called right after super.finish so the closing animation replaces the default one.
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    @Override
    public void onBackPressed() {
        // The cast assumes the container holds the IntroPageFragment added in onCreate;
        // super.onBackPressed is not called, so the activity closes only if the fragment finishes
        // it.
        IntroPageFragment pageFragment = (IntroPageFragment)
                getSupportFragmentManager().findFragmentById(R.id.activity_first_intro_view_container);

        // The fragment decides whether a back press finishes the intro.
        pageFragment.isLocationRequired();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_first_intro_view_container);

        // The extras carry guide_type, which the fragment reads in its own onCreate.
        Bundle bundle = getIntent().getExtras();

        // With no extras, no fragment is added and the container stays empty.
        if (bundle != null) {
            IntroPageFragment introPageFragment = new IntroPageFragment();
            introPageFragment.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // replace, not add, drops any fragment already in the container, such as one restored
            // after recreation, so only one page fragment is present; there is no back stack
            // entry.
            transaction.replace(R.id.activity_first_intro_view_container, introPageFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.show(introPageFragment);
            transaction.commit();
        }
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
