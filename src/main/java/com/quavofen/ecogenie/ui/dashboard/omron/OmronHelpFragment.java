/*
 * Help screen with a horizontal row of tag chips and, below it, a description view for the
 * selected tag. setArguments builds the tag list from the caller's service name before the view
 * exists. onViewInflated then creates the adapter and shows the first tag's description, and each
 * chip selection swaps the description and scrolls the row. Description views come from
 * HelpDescriptView.getInstance, and its cache is cleared on pause.
 */
package com.quavofen.ecogenie.ui.dashboard.omron;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.base.BaseFragment;

import com.quavofen.ecogenie.ui.dashboard.help.descript.HelpDescriptView;
import com.quavofen.ecogenie.ui.dashboard.spacing.GridSpacingDecoration;
import com.quavofen.ecogenie.widget.paging.adapter.ChipSelectAdapter;
import com.quavofen.nextenergy.R;

import java.util.ArrayList;
import java.util.List;

public class OmronHelpFragment extends BaseFragment implements ChipSelectAdapter.ChipSelectListener<OmronLabelHolder> {
    private RecyclerView helpTagList;
    private ScrollView describeScroll;
    /**
     * Filled by setArguments; it must hold at least one tag before onViewInflated, which reads
     * index 0.
     */
    private ArrayList<HelpTag> helpTags = new ArrayList<>();

    private HelpTag createTag(String tag) {
        return new HelpTag(tag);
    }

    @Override
    public void onPause() {
        super.onPause();
        HelpDescriptView.clearCache();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_dashboard_omron_help;
    }

    @Override
    public int getTitleResId() {
        return R.string.str_environmental_quality_standard_pagename;
    }

    @Override
    public String getServiceName() {
        return "Omron Help";
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            String tag = args.getString("fragment_name");
            // Three tags are always added. The "OmronRbt Fragment" caller gets two more and the
            // "OmronEnv Fragment" caller one more, so the env screen lists four tags.
            helpTags.add(createTag("fe13"));
            helpTags.add(createTag("fe14"));
            helpTags.add(createTag("fe12"));
            if (("OmronRbt Fragment").equals(tag)) {
                helpTags.add(createTag("fe15"));
                helpTags.add(createTag("fe16"));
            }
            if (("OmronEnv Fragment").equals(tag)) {
                helpTags.add(createTag("fe11"));
            }
            // The first tag is preselected so it matches the description that onViewInflated shows
            // first.
            helpTags.get(0).setSelected(true);
        }
    }

    @Override
    protected void onViewInflated(View view) {
        helpTagList = view.findViewById(R.id.fragment_dashboard_omron_help_tag_rv);
        describeScroll = view.findViewById(R.id.fragment_dashboard_omron_help_describe_sv);

        helpTagList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Adds horizontal spacing of 12 between chips.
        helpTagList.addItemDecoration(new GridSpacingDecoration(12, GridSpacingDecoration.Orientation.HORIZONTAL));
        helpTagList.setAdapter(new HelpTagAdapter(getContext(), helpTags));
        showDescription(HelpDescriptView.getInstance(getContext(), helpTags.get(0).getData()));
        // The selection listener is attached only after the adapter is set, so chip changes update
        // the description.
        if (helpTagList.getAdapter() != null) {
            ((ChipSelectAdapter) helpTagList.getAdapter()).setSelectListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onChipSelectionChanged(OmronLabelHolder viewHolder, String data, int oldIndex, int newIndex) {
        if (helpTagList.getAdapter() != null && helpTagList.getLayoutManager() != null) {
            int currentIndex = viewHolder.getAdapterPosition();
            // Scroll one chip further in the direction of the selection change
            if (oldIndex < newIndex) {
                // For example, with 5 chips, a move from index 1 to index 2 scrolls to index 3 so
                // the next chip comes into view; at the last index the position is left as it is.
                if (currentIndex + 1 < helpTagList.getAdapter().getItemCount()) {
                    currentIndex++;
                }
            } else {
                if (currentIndex - 1 >= 0) {
                    currentIndex--;
                }
            }

            helpTagList.getLayoutManager().smoothScrollToPosition(helpTagList, null, currentIndex);
            showDescription(HelpDescriptView.getInstance(getContext(), data));
        }
    }

    private void showDescription(HelpDescriptView buildDescriptView) {
        // A ScrollView holds only one direct child, so the previous description must be removed
        // before the new one is added.
        describeScroll.removeAllViews();
        describeScroll.addView(buildDescriptView);
    }

    private class HelpTagAdapter extends ChipSelectAdapter {

        HelpTagAdapter(Context context, List<HelpTag> tags) {
            super(context, tags);
            submitItems(tags);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Both binding entry points go through bindTag, which runs the base chip binding and
            // then sets the label from the tag's data.
            bindTag((OmronLabelHolder) holder, position);
        }
        @Override
        public void bindChip(ChipViewHolder holder, int position) {
            bindTag((OmronLabelHolder) holder, position);
        }

        @Override
        public OmronLabelHolder createChipView(View parent, int viewType) {
            // Holders are OmronLabelHolder, which is why the casts in the bind methods succeed.
            return new OmronLabelHolder(parent, this);
        }

        public void bindTag(OmronLabelHolder holder, int position) {
            super.bindChip(holder, position);
            holder.setLabel(((HelpTag) getChips().get(position)).getData());
        }
    }
}
