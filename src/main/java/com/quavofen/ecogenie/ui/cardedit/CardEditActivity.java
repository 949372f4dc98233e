/*
 * Hosts the card edit screen. It installs the toolbar as the action bar with an up arrow and no
 * built-in title, shows the edit title on the toolbar itself, and adds a CardEditFragment to the
 * container only on a fresh start.
 */
package com.quavofen.ecogenie.ui.cardedit;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import app.ui.activity.base.AppCompatBaseActivity;

import com.quavofen.nextenergy.R;

public class CardEditActivity extends AppCompatBaseActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_card_edit);

        toolbar = findViewById(R.id.activity_card_edit_toolbar);
        setSupportActionBar(toolbar);
        // The action bar's own title is hidden; the setTitle overrides below put text straight on
        // the toolbar instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0.0f);

        setTitle(R.string.str_general_edit);

        // On recreation the fragment manager restores the existing fragment, so adding another
        // here would show two.
        if (savedInstanceState == null) {
            CardEditFragment cardEditFragment = new CardEditFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.activity_card_edit_fragment_container, cardEditFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Both setTitle overrides use toolbar, so they work only after onCreate has assigned it; the
     * call to setTitle in onCreate comes after that assignment.
     */
    @Override
    public void setTitle(CharSequence title) {
        toolbar.setTitle(title);
    }

    @Override
    public void setTitle(int titleId) {
        toolbar.setTitle(titleId);
    }
}
