package com.quavofen.nextenergy.test.setupui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.quavofen.ecogenie.ui.beep.BeepSetupFragment;
import com.quavofen.ecogenie.ui.beep.HTIRActivityV2;
import com.quavofen.ecogenie.ui.beep.LearnByMatchFragment;
import com.quavofen.ecogenie.ui.beep.RemoteListCache;
import com.quavofen.nextenergy.R;
import com.quavofen.nextenergy.test.support.TestSupport;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A remote is added to a beep that has none, from the beep screen's add
 * button (by brand and model, or learned by identify and matched), and the match is reported to the
 * cloud's IR-DB feedback.
 */
@RunWith(RobolectricTestRunner.class)
public class BeepSetupTest extends SetupUiTestBase {

    private static final String BEEP = "beep-su-03";

    @Test
    public void remoteAddedByBrandAndModel() throws Exception {
        HTIRActivityV2 activity = openSetup();
        View page = currentView(activity);
        ListView list = page.findViewById(R.id.list);
        await("brands of the beep's library", () -> list.getAdapter().getCount() == 3);

        // A search that matches no brand shows the empty result.
        ((EditText) page.findViewById(R.id.edittext_search)).setText("zz");
        await("no brand found", () -> list.getAdapter().getCount() == 0 && page.findViewById(R.id.empty_view).isShown());
        ((EditText) page.findViewById(R.id.edittext_search)).setText("");
        await("brands back", () -> list.getAdapter().getCount() == 3);

        click(list, "Aoyama");
        await("models and remotes of the brand", () -> positionOf(list, "RC-A2") >= 0);
        click(list, "AY-22C");
        awaitAnswer("model bound", () -> standIn.beep(BEEP).getBound() != null);
        assertEquals(101, standIn.beep(BEEP).getBound().id);

        // Back from the pre-verify page clears the beep's bridle setting; the remote is chosen instead.
        activity.onBackPressed();
        awaitAnswer("bridle cleared", () -> standIn.beep(BEEP).getBound() == null);
        click(list, "RC-A2");
        awaitAnswer("remote bound", () -> standIn.beep(BEEP).getBound() != null);
        assertEquals(102, standIn.beep(BEEP).getBound().id);

        // Verify: the air conditioner answers the power switch, every check is ticked, finish.
        shownPage(activity).findViewById(R.id.button_next).performClick();
        settle(200);
        shownPage(activity).findViewById(R.id.switch_power).performClick();
        awaitAnswer("air conditioner on", () -> standIn.beep(BEEP).isPowerOn());
        settle(300);
        tickAllChecks(shownPage(activity));
        shownPage(activity).findViewById(R.id.button_next).performClick();
        settle(200);
        shownPage(activity).findViewById(R.id.button_next).performClick();

        // Back on the beep screen, its new remote shows.
        await("remote shown", () -> activity.findViewById(R.id.button_power) != null);
    }

    @Test
    public void remoteLearnedByMatch() throws Exception {
        HTIRActivityV2 activity = learnAndConfirm("Aoyama");
        assertEquals(102, standIn.beep(BEEP).getBound().id);

        feedbackDialog(activity).getView().findViewById(R.id.button_skip).performClick();
        shownPage(activity).findViewById(R.id.button_next).performClick();
        await("remote shown", () -> activity.findViewById(R.id.button_power) != null);
    }

    @Test
    public void matchReportedToTheIrDatabase() throws Exception {
        HTIRActivityV2 activity = learnAndConfirm("Aoyama");
        cloud.cognito.addUser("beep@example.com", "beep@example.com", "Passw0rd!", true);
        TestSupport.signIn(app, "beep@example.com", "Passw0rd!");

        View form = feedbackDialog(activity).getView();
        assertEquals("Aoyama", ((EditText) form.findViewById(R.id.edittext_brand_name)).getText().toString());
        // Without a model or remote id nothing is sent and the form stays open.
        form.findViewById(R.id.button_send).performClick();
        settle(200);
        assertTrue(feedbackDialog(activity).getDialog().isShowing());
        ((EditText) form.findViewById(R.id.edittext_model)).setText("AY-28H");
        form.findViewById(R.id.button_send).performClick();

        await("feedback stored", () -> cloud.cloud.irdbFeedback.size() == 1);
        JsonObject sent = cloud.cloud.irdbFeedback.get(0);
        assertEquals("MATCH", sent.get("set_method").getAsString());
        assertEquals("AY-28H", sent.get("model").getAsString());
        assertEquals(102, sent.get("library_id").getAsInt());
        assertEquals(BEEP, sent.get("ir_uuid").getAsString());
        assertEquals(GW_ID, sent.get("device_uuid").getAsString());
    }

    /**
     * From the brand's list: the learning link and its guide, learn by identify, the second
     * candidate tested on the air conditioner and confirmed; ends on the finish page.
     */
    HTIRActivityV2 learnAndConfirm(String brand) throws Exception {
        HTIRActivityV2 activity = openSetup();
        ListView list = currentView(activity).findViewById(R.id.list);
        await("brands of the beep's library", () -> list.getAdapter().getCount() == 3);
        click(list, brand);
        await("learning offered", () -> currentView(activity).findViewById(R.id.textview_goto_learning).isShown());
        currentView(activity).findViewById(R.id.textview_goto_learning).performClick();
        confirmGuide(activity);
        await("learning shown", () -> activity.getCurrentFragment() instanceof LearnByMatchFragment && currentView(activity) != null);

        shownPage(activity).findViewById(R.id.button_next).performClick();
        settle(200);
        shownPage(activity).findViewById(R.id.button_next).performClick();
        // The beep takes the remote's signal and reports its candidates; the dialog offers to verify them.
        await("candidates found", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && d.getButton(DialogInterface.BUTTON_POSITIVE).isShown();
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(200);
        shownPage(activity).findViewById(R.id.button_next).performClick();
        awaitAnswer("first candidate tried", () -> standIn.beep(BEEP).getBound() != null);
        assertEquals("1/2", ((TextView) shownPage(activity).findViewById(R.id.textview_candidates)).getText().toString());

        shownPage(activity).findViewById(R.id.textview_next).performClick();
        awaitAnswer("second candidate tried", () -> standIn.beep(BEEP).getBound().id == 102);
        shownPage(activity).findViewById(R.id.switch_power).performClick();
        awaitAnswer("air conditioner on", () -> standIn.beep(BEEP).isPowerOn());
        settle(300);
        tickAllChecks(shownPage(activity));
        shownPage(activity).findViewById(R.id.button_next).performClick();
        settle(300);
        return activity;
    }

    /**
     * Waits until the beep has carried out the command and the app has its answer: the wait dialog
     * the command opened has closed. The app sends nothing while a command waits, so a user waits
     * for it too.
     */
    static void awaitAnswer(String what, Callable<Boolean> done) throws Exception {
        await(what, () -> {
            AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
            return done.call() && (wait == null || !wait.isShowing());
        });
    }

    static DialogFragment feedbackDialog(HTIRActivityV2 activity) throws Exception {
        await("feedback asked", () -> activity.getSupportFragmentManager().findFragmentByTag("dialog_feedback") != null
                && activity.getSupportFragmentManager().findFragmentByTag("dialog_feedback").getView() != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_feedback");
    }

    /** Opens the beep screen as the Control tab does and goes through its add button and guide. */
    HTIRActivityV2 openSetup() throws Exception {
        startGateway("admin-pw-6");
        standIn.addAccessory(BEEP, "Beep-HTIR", "Study remote");
        connect();
        await("beep listed", () -> manager.getNDGateway(GW_ID).getAccessory(BEEP) != null);
        Intent intent = new Intent(app, HTIRActivityV2.class).putExtra("gateway_id", GW_ID).putExtra("uuid", BEEP);
        HTIRActivityV2 activity = Robolectric.buildActivity(HTIRActivityV2.class, intent).setup().get();

        await("add button", () -> activity.findViewById(R.id.button_add) != null && activity.findViewById(R.id.button_add).isEnabled());
        activity.findViewById(R.id.button_add).performClick();
        confirmGuide(activity);
        await("setup shown", () -> activity.getCurrentFragment() instanceof BeepSetupFragment && currentView(activity) != null);
        return activity;
    }

    static void confirmGuide(HTIRActivityV2 activity) throws Exception {
        await("guide shown", () -> {
            Fragment guide = activity.getSupportFragmentManager().findFragmentByTag("guiding_dialog");
            return guide != null && guide.getView() != null;
        });
        activity.getSupportFragmentManager().findFragmentByTag("guiding_dialog").getView().findViewById(R.id.button_next).performClick();
        settle(300);
    }

    static View currentView(HTIRActivityV2 activity) {
        Fragment f = activity.getCurrentFragment();
        return f == null ? null : f.getView();
    }

    /** The page the current fragment's pager shows. */
    static View shownPage(HTIRActivityV2 activity) throws Exception {
        ViewPager pager = currentView(activity).findViewById(R.id.viewPager);
        Field position = ViewPager.LayoutParams.class.getDeclaredField("position");
        position.setAccessible(true);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (position.getInt(child.getLayoutParams()) == pager.getCurrentItem()) {
                return child;
            }
        }
        throw new AssertionError("no page shown");
    }

    /** The user confirms each thing the air conditioner did on the compact control. */
    static void tickAllChecks(View page) {
        for (int id : new int[] {R.id.checkbox_power, R.id.checkbox_temperature, R.id.checkbox_mode, R.id.checkbox_volume}) {
            ((CheckBox) page.findViewById(id)).setChecked(true);
        }
    }

    static int positionOf(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((RemoteListCache.RemoteItem) list.getAdapter().getItem(i)).getTitle())) {
                return i;
            }
        }
        return -1;
    }

    static void click(ListView list, String title) throws Exception {
        int position = positionOf(list, title);
        assertTrue(title + " listed", position >= 0);
        list.performItemClick(null, position, position);
        settle(100);
    }
}
