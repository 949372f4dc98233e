/*
 * Shows an intro guide in a ViewPager with a dot indicator, a next button and a skip link; the
 * guide type from the arguments picks the pages through IntroPageFactory. Next moves one page
 * ahead, and on the last page it finishes the host activity with RESULT_OK, as skip does. Skip
 * visibility follows the page: guide 0 hides it on the first page, every guide hides it on the
 * last page, and it shows elsewhere. Back presses arrive through isLocationRequired, which
 * finishes for guide 0 only while skip is visible, and for guide 1 always.
 */
package com.quavofen.ecogenie.ui.intro.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.ui.base.BaseFlowFragment;

import com.quavofen.ecogenie.ui.intro.IntroPageAdapter;
import com.quavofen.ecogenie.ui.intro.factory.IntroPageFactory;
import com.quavofen.ecogenie.widget.DotViewer;
import com.quavofen.nextenergy.R;

public class IntroPageFragment extends BaseFlowFragment {
    /**
     * Read from the arguments in onCreate, before onCreateView uses it to choose pages and the
     * initial skip state.
     */
    private int guideType = 0;

    private ViewPager viewPager;
    private ImageView nextButton;
    private TextView skipButton;
    private DotViewer pageDotViewer;

    // Finishes the intro on back press when skipping is allowed; the press is always consumed.
    @Override
    public boolean isLocationRequired() {
        // Worked cases: guide 0 on the first or last page has skip hidden, so back does nothing;
        // guide 0 on a middle page finishes; guide 1 finishes on any page.
        boolean skipped = guideType == 0 ? skipButton.getVisibility() == View.VISIBLE ? true : false : guideType == 1 ? true : false;
        if (skipped) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
            return true;
        } else {
            return true;
        }
    }


    @SuppressLint("MissingSuperCall")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_flow_app_first_intro_btnNext:
                // With 6 pages, current items 0 to 4 advance by one; item 5 is the last, so it
                // finishes instead.
                if (viewPager.getCurrentItem() < viewPager.getAdapter().getCount() - 1) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                } else {
                    // The result is set before finish so it reaches the caller of startForResult.
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
                break;
            case R.id.fragment_flow_app_first_intro_tvSkip:
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments must be non-null; FirstIntroActivity passes its launch extras here.
        guideType = getArguments().getInt("guide_type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flow_app_first_intro, null);
        viewPager = view.findViewById(R.id.fragment_flow_app_first_intro_viewPager);
        nextButton = view.findViewById(R.id.fragment_flow_app_first_intro_btnNext);
        skipButton = view.findViewById(R.id.fragment_flow_app_first_intro_tvSkip);
        pageDotViewer = view.findViewById(R.id.fragment_flow_app_first_intro_dotView);

        // final so the page listener can read the page count.
        final IntroPageAdapter adapter = IntroPageFactory.createPages(getContext(), guideType);

        // Initial state for page 0: guide 0 starts without skip, other guides start with it.
        if (guideType == 0) {
            skipButton.setVisibility(View.GONE);
        } else {
            skipButton.setVisibility(View.VISIBLE);
        }

        viewPager.setAdapter(adapter);
        // The dot count equals the page count, and onPageSelected keeps the current dot in step
        // with the pager.
        pageDotViewer.setDots(adapter.getCount());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position > 0) {
                    skipButton.setVisibility(View.VISIBLE);
                }
                pageDotViewer.setCurrentDot(position);

                // On the last page, next shows its highlight look and skip is hidden, since next
                // now finishes the guide.
                if (position == adapter.getCount() - 1) {
                    nextButton.setImageResource(R.drawable.oval_next_button_highlight_selector);
                    skipButton.setVisibility(View.GONE);
                } else {
                    nextButton.setImageResource(R.drawable.oval_next_button_normal_selector);
                    if (position != 0) {
                        skipButton.setVisibility(View.VISIBLE);
                    } else {
                        // Back on page 0, guide 0 hides skip again; other guides keep the
                        // visibility they already have.
                        if (guideType == 0) {
                            skipButton.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Both views share the fragment's onClick, which tells them apart by id.
        nextButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);
        return view;
    }
}
