/*
 * Builds the page adapter for an intro guide. Guide type 0 gives the six-page first-run intro and
 * type 1 the three-page smart schedule intro; each page is a title string, a subtitle string and a
 * drawable. Any other type returns null.
 */
package com.quavofen.ecogenie.ui.intro.factory;

import android.content.Context;

import com.quavofen.ecogenie.ui.intro.IntroPageAdapter;
import com.quavofen.nextenergy.R;

public class IntroPageFactory {

    /**
     * Every page is added before the adapter is returned, so the caller can set it on a ViewPager
     * with its final count; strings are resolved once from context here.
     */
    public static IntroPageAdapter createPages(Context context, int guideType) {
        IntroPageAdapter adapter = new IntroPageAdapter(context);

        // Order of the addPage calls is page order, so the first call in each case is page 0; with
        // type 0, getCount is 6.
        switch (guideType) {
            case 0:
                adapter.addPage(context.getResources().getString(R.string.str_intro_00_headline), context.getResources().getString(R.string.str_intro_00_sub_headline), R.drawable.ic_first_intro00);
                adapter.addPage(context.getResources().getString(R.string.str_intro01_title), context.getResources().getString(R.string.str_intro01_sub_title), R.drawable.ic_first_intro01);
                adapter.addPage(context.getResources().getString(R.string.str_intro02_title), context.getResources().getString(R.string.str_intro02_sub_title), R.drawable.ic_first_intro02);
                adapter.addPage(context.getResources().getString(R.string.str_intro03_title), context.getResources().getString(R.string.str_intro03_sub_title), R.drawable.ic_first_intro03);
                adapter.addPage(context.getResources().getString(R.string.str_intro04_title), context.getResources().getString(R.string.str_intro04_sub_title), R.drawable.ic_first_intro04);
                adapter.addPage(context.getResources().getString(R.string.str_intro05_title), context.getResources().getString(R.string.str_intro05_sub_title), R.drawable.ic_first_intro05);
                return adapter;
            case 1:
                adapter.addPage(context.getResources().getString(R.string.str_hems_smart_schedule_intro_1_title), context.getResources().getString(R.string.str_hems_smart_schedule_intro_1_copy), R.drawable.ic_zeh_intro_00);
                adapter.addPage(context.getResources().getString(R.string.str_hems_smart_schedule_intro_2_title), context.getResources().getString(R.string.str_hems_smart_schedule_intro_2_copy), R.drawable.ic_zeh_intro_01);
                adapter.addPage(context.getResources().getString(R.string.str_hems_smart_schedule_intro_3_title), context.getResources().getString(R.string.str_hems_smart_schedule_intro_3_copy), R.drawable.ic_zeh_intro_02);
                return adapter;
            // Unknown guide types get no adapter.
            default:
                return null;
        }
    }
}
