/*
 * Base activity for a step-by-step flow that shows one fragment at a time in a single container. A
 * step fragment calls openNext, which asks the subclass's createFragment for the next step keyed
 * by the current step's flow tag. The new step is pushed onto the back stack with slide
 * animations. The back-stack listener keeps currentFragment up to date, and onBackPressed consults
 * it to decide whether going back is allowed. The toolbar's up button goes through the same back
 * handling.
 */
package app.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quavofen.ecogenie.widget.InfoDialog;
import com.quavofen.nextenergy.R;

import app.ui.activity.base.AppCompatBaseActivity;
import app.ui.base.BaseFlowFragment;

public abstract class BaseFlowActivity extends AppCompatBaseActivity implements FragmentManager.OnBackStackChangedListener {
    protected Handler handler = new Handler();
    protected BaseFlowFragment currentFragment;

    /**
     * Returns the step that follows the one tagged name, or null to stay on the current step,
     * since openNext skips a null result.
     */
    protected abstract BaseFlowFragment createFragment(String name, Bundle bundle);

    public abstract int getHeaderIconRes();

    public abstract int getDotCount();

    protected void showFragment(BaseFlowFragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        fragmentTransaction.replace(R.id.content_fragment_container, fragment);
        // The back-stack entry is named by the step's flow tag, which is what popFragmentTo looks
        // up.
        fragmentTransaction.addToBackStack(fragment.getFlowTag());
        fragmentTransaction.commit();
    }

    public void onFragmentReady(BaseFlowFragment fragment, Bundle bundle){

    }

    public void onHelpClicked(BaseFlowFragment fragment, InfoDialog.ConfirmListener listener) {

    }

    public void openNext(BaseFlowFragment fragment, Bundle bundle){
        BaseFlowFragment newFragment = createFragment(fragment.getFlowTag(), bundle);
        if (newFragment != null) {
            showFragment(newFragment);
        }
    }

    public void openWebView(BaseFlowFragment fragment, Bundle bundle) {
        Toast.makeText(this, "goto web view", Toast.LENGTH_SHORT).show();
    }

    public void popFragmentTo(String tag) {
        // With one entry or none, nothing is popped, so the first step is never removed this way.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            // move to specific tag page
            try {
                // Flag 0 pops the entries above the named one and leaves it on top; if the tag is
                // not on the stack, false is returned and the stack stays as it is.
                boolean success = getSupportFragmentManager().popBackStackImmediate(tag, 0);
                if (!success) {
                    Log.w("BaseFlow", "can't find " + tag + " in stack");
                }
            }
            catch (IllegalStateException e) {

            }
        }
    }

    @Override
    public void onBackStackChanged() {
        BaseFlowFragment newFragment = (BaseFlowFragment) getSupportFragmentManager().findFragmentById(R.id.content_fragment_container);
        // A null result for an empty container keeps the last known fragment.
        if (currentFragment != newFragment && newFragment != null) {
            currentFragment = newFragment;
        }
    }

    @Override
    public void onBackPressed() {
        boolean revert = true;
        if (currentFragment != null) {
            // A step that requires location blocks back navigation entirely; BaseFlowFragment
            // returns false, so back is allowed by default.
            revert = !currentFragment.isLocationRequired();
        }

        if (revert) {
            // With only the first step left, the activity finishes instead of popping down to an
            // empty container.
            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cube_setup_base);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setElevation(0.0F);

        // Registered here so that onBackStackChanged updates currentFragment after every push and
        // pop.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {

            // The up arrow behaves like the back button, including the location check.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
