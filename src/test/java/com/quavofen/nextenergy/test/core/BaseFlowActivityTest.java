/*
 * BaseFlowActivity is tested through a two-step subclass: onCreate shows the "first" step, and
 * createFragment answers "first" with a "second" step and any other name with null. Each step is a
 * plain BaseFlowFragment whose title and button label come from its arguments. The test clicks
 * next and then presses Back twice, idling the main looper after each change, and reads the title
 * from whichever fragment is in the content container. The gateway manager singleton is dropped
 * after the test.
 */
package com.quavofen.nextenergy.test.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import app.ui.activity.BaseFlowActivity;
import app.ui.base.BaseFlowFragment;

import com.quavofen.nextenergy.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * A flow screen shows its step from the arguments, its next button opens the step the
 * activity makes for the flow tag, Back goes one step back and leaves the flow at the first step.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseFlowActivityTest {

    /** A two-step flow as the setup screens build theirs. */
    public static class TwoStepFlow extends BaseFlowActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate, so the views inflated by the base class use
            // it.
            setTheme(R.style.AppTheme_NoActionBar);
            super.onCreate(savedInstanceState);
            showFragment(step("first", R.string.str_general_smart_meter));
        }

        @Override
        protected BaseFlowFragment createFragment(String name, Bundle bundle) {
            // No step follows "second", and the test never clicks next on it.
            return "first".equals(name) ? step("second", R.string.str_general_solar_panel) : null;
        }

        @Override
        public int getHeaderIconRes() {
            return 0;
        }

        @Override
        public int getDotCount() {
            // The two dots match the two steps built by step().
            return 2;
        }

        private static BaseFlowFragment step(String tag, int title) {
            BaseFlowFragment fragment = new BaseFlowFragment();
            Bundle args = new Bundle();
            // The fragment reads these argument keys for its title and next-button label.
            args.putInt("title_res_id", title);
            args.putInt("next_res_id", R.string.str_general_ok);
            fragment.setArguments(args);
            fragment.setFlowTag(tag);
            // The "first" tag gets step index 0 and every other tag gets 1.
            fragment.setCurrentStep("first".equals(tag) ? 0 : 1);
            return fragment;
        }
    }

    @Test
    public void nextOpensTheFlowsNextStepAndBackReturnsThenLeaves() {
        GatewayTestBase.bindRelayService(RuntimeEnvironment.getApplication());
        TwoStepFlow activity = Robolectric.buildActivity(TwoStepFlow.class).setup().get();
        // Idling runs the fragment transactions posted to the main looper, so the title read next
        // belongs to the newly shown step.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.str_general_smart_meter), shownTitle(activity));

        activity.findViewById(R.id.fragment_flow_base_next_tv).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.str_general_solar_panel), shownTitle(activity));

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.str_general_smart_meter), shownTitle(activity));
        // Back from the second step pops back to the first without finishing.
        assertFalse(activity.isFinishing());

        // Back at step 0 leaves the flow, and the result is checked at once without idling.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @After
    public void dropAppGatewayManager() throws Exception {
        GatewayTestBase.dropGatewayManager();
    }

    private static String shownTitle(TwoStepFlow activity) {
        // The title is read from whichever fragment is currently in content_fragment_container, so
        // it follows each forward or back transition.
        return ((TextView) activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment_container)
                .getView().findViewById(R.id.fragment_flow_base_title_tv)).getText().toString();
    }
}
