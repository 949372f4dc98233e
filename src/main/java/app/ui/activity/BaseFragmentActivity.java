/*
 * Base activity that hosts a stack of fragments in a container chosen by the subclass. On first
 * creation it adds the root fragment, and openFragment pushes later ones under their service name.
 * Each back-stack change refreshes currentFragment, the title from BaseFragment.getTitle, and the
 * options menu, whose visible items are filtered per fragment. Back and toolbar actions consult
 * currentFragment: a fragment that requires location blocks back, and option items other than up
 * are forwarded to the current BaseFragment.
 */
package app.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quavofen.nextenergy.R;

import app.ui.activity.base.AppCompatBaseActivity;
import app.ui.base.BaseFragment;
import app.util.KeyboardUtils;

public abstract class BaseFragmentActivity extends AppCompatBaseActivity implements FragmentManager.OnBackStackChangedListener {
    
    protected Fragment currentFragment;
    
    /**
     * Called in onCreate before the back-stack listener is registered and before the root fragment
     * is added.
     */
    protected void initViews() { }
    
    public Fragment getCurrentFragment() {
        return currentFragment;
    }
    
    public abstract int getContainerId();
    
    public abstract BaseFragment createRootFragment();
    
    public abstract int getMenuRes();
    
    public void updateTitle() {
        // A fragment that is not a BaseFragment leaves the title unchanged; a null title from a
        // BaseFragment clears it to an empty string.
        if (currentFragment instanceof BaseFragment) {
            BaseFragment baseFragment = (BaseFragment) currentFragment;
            String title = baseFragment.getTitle(this);
            if (title != null) {
                setTitle(title);
            }
            else {
                setTitle("");
            }
        }
    }
    
    public void openFragment(BaseFragment fragment) {
        // The keyboard is hidden even when fragment is null and nothing is pushed.
        KeyboardUtils.hideKeyboard(this);
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
            fragmentTransaction.replace(getContainerId(), fragment);
            // Entries are named by service name, so popFragmentTo expects a service name as its
            // tag.
            fragmentTransaction.addToBackStack(fragment.getServiceName());
            fragmentTransaction.commit();
        }
    }
    
    public void showFragment(BaseFragment fragment) {
        openFragment(fragment);
    }

    public boolean popFragmentTo(String tag) {
        // Returns false when there are fewer than two entries, when the tag is not found, or when
        // the pop throws IllegalStateException.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            try {
                boolean success = getSupportFragmentManager().popBackStackImmediate(tag, 0);
                if (!success) {
                    Log.w("BaseFragmentActivity", "can't find " + tag + " in stack");
                }
                return success;
            } catch (IllegalStateException e) { }
        }
        return false;
    }
    
    protected void openUrl(String url) {
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setData(Uri.parse(url));
        startActivity(webIntent);
    }
    
    @Override
    public void onBackStackChanged() {
        Fragment newFragment = getSupportFragmentManager().findFragmentById(getContainerId());
        // A null result for an empty container keeps the previous fragment; the title and menu are
        // refreshed either way.
        if (currentFragment != newFragment && newFragment != null) {
            currentFragment = newFragment;
        }
        updateTitle();
        invalidateOptionsMenu();
    }
    
    @Override
    public void onBackPressed() {
        KeyboardUtils.hideKeyboard(this);
        boolean revert = true;
        // Only a BaseFragment can block back navigation; other fragments always allow it.
        if (currentFragment instanceof BaseFragment) {
            revert = !((BaseFragment) currentFragment).isLocationRequired();
        }
        if (revert) {
            // With a single entry left, the activity finishes rather than popping the root
            // fragment.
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
        initViews();
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // create root fragment
        BaseFragment rootFragment = savedInstanceState == null ? createRootFragment() : null;
        if (rootFragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(getContainerId(), rootFragment);
            fragmentTransaction.addToBackStack(rootFragment.getServiceName());
            fragmentTransaction.commit();
            currentFragment = rootFragment;
        } else {
            // After recreation, currentFragment is read back from the restored container.
            currentFragment = getSupportFragmentManager().findFragmentById(getContainerId());
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A menu resource of zero or below means this activity shows no options menu.
        if (getMenuRes() <= 0)
            return false;
        getMenuInflater().inflate(getMenuRes(), menu);
        
        // For a BaseFragment, every item is hidden first and only ids from its getMenuItemIds()
        // are shown again; null shows none. Other fragments keep all items visible.
        if (currentFragment instanceof BaseFragment) {
            int[] menuItemIds = ((BaseFragment) currentFragment).getMenuItemIds();
            for (int i = 0; i < menu.size(); i++)
                menu.getItem(i).setVisible(false);
            if (menuItemIds != null) {
                for (int i : menuItemIds) {
                    MenuItem item = menu.findItem(i);
                    if (item != null)
                        item.setVisible(true);
                }
            }
        }
		return true;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes to the default activity handling and is never passed to the fragment.
                return super.onOptionsItemSelected(item);
            default:
                break;
        }
        if (currentFragment instanceof BaseFragment) {
            // The fragment's result is returned as is, even false, with no fallback to the
            // activity's handling.
            return currentFragment.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }
}
