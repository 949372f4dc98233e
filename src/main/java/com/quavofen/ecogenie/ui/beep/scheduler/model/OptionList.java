/*
 * Holds choices for a picker as two index-aligned lists, keys and labels, plus a selected index.
 * The getters for the selection fall back to a fixed value when the index is out of range.
 */
package com.quavofen.ecogenie.ui.beep.scheduler.model;

import java.util.ArrayList;

public class OptionList {
    private ArrayList<String> keys;
    private ArrayList<String> labels;
    private int selectedIndex;

    public OptionList() {
        selectedIndex = 0;
        keys = new ArrayList<>();
        labels = new ArrayList<>();
    }

    public void addItem(String item) {
        keys.add(item);
        labels.add(item);
    }

    public ArrayList<String> getLabels() {
        return labels;
    }

    /**
     * Out-of-range selections give "" here but "0" from getSelectedLabel.
     */
    public String getSelectedKey() {
        if (selectedIndex >= 0 && selectedIndex < keys.size()) {
            return keys.get(selectedIndex);
        }
        else {
            return "";
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public String getSelectedLabel() {
        if (selectedIndex >= 0 && selectedIndex < labels.size()) {
            return labels.get(selectedIndex);
        }
        else {
            return "0";
        }
    }

    /**
     * No bounds check is done, so the selected getters handle invalid values.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void addPair(String key, String label) {
        keys.add(key);
        labels.add(label);
    }

    /**
     * The first equal label wins. With no match the selection resets to index 0.
     */
    public void selectByLabel(String targetLabel) {
        for (int i = 0; i < labels.size(); ++i) {
            if (labels.get(i).equals(targetLabel)) {
                selectedIndex = i;
                return;
            }
        }
        selectedIndex = 0;
    }

    /**
     * An index outside either list throws IndexOutOfBoundsException.
     */
    public String[] getEntry(int index) {
        return new  String[]{keys.get(index), labels.get(index)};
    }

    /**
     * Stores the caller's lists themselves. They must be the same length to stay aligned.
     */
    public void setLists(ArrayList<String> keys, ArrayList<String> labels) {
        this.labels = labels;
        this.keys = keys;
    }

    public ArrayList<String> getKeys() {
        return keys;
    }
}
