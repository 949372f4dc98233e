/*
 * Keeps lists of remote entries per brand in a HashMap, so a brand's list can be shown again
 * without rebuilding it. The three item classes differ only in their flags: PlainRemoteItem is
 * neither enabled nor highlighted, EnabledRemoteItem is enabled only, and HighlightedRemoteItem is
 * both.
 */
package com.quavofen.ecogenie.ui.beep;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteListCache {

	public interface RemoteItem {

		String getSubtitle();

		String getTitle();

		boolean isHighlighted();

		boolean isEnabled();

	}

	public static class PlainRemoteItem implements RemoteItem {

		final private String title;
		final private String subtitle;

		public PlainRemoteItem(final String title, final String subtitle) {
			this.title = title;
			this.subtitle = subtitle;
		}

		@Override
		public boolean isEnabled() {
			return false;
		}

		@Override
		public boolean isHighlighted() {
			return false;
		}

		@Override
		public String getSubtitle() {
			return subtitle;
		}

		@Override
		public String getTitle() {
			return title;
		}

	}

	public static class EnabledRemoteItem implements RemoteItem {

		final private String title;
		final private String subtitle;

		public EnabledRemoteItem(final String title, final String subtitle) {
			this.title = title;
			this.subtitle = subtitle;
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

		@Override
		public boolean isHighlighted() {
			return false;
		}

		@Override
		public String getSubtitle() {
			return subtitle;
		}

		@Override
		public String getTitle() {
			return title;
		}

	}

	public static class HighlightedRemoteItem implements RemoteItem {

		final private String title;
		final private String subtitle;

		public HighlightedRemoteItem(final String title, final String subtitle) {
			this.title = title;
			this.subtitle = subtitle;
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

		@Override
		public boolean isHighlighted() {
			return true;
		}

		@Override
		public String getSubtitle() {
			return subtitle;
		}

		@Override
		public String getTitle() {
			return title;
		}

	}

	/**
	 * A plain HashMap with no synchronization, so access from more than one thread needs outside
	 * locking.
	 */
	private Map<String, List<RemoteItem>> cache;

	public RemoteListCache() {
		cache = new HashMap<String, List<RemoteItem>>();
	}

	/**
	 * Returns null for a brand that has never been stored.
	 */
	public List<RemoteItem> getList(final String brand) {
		return cache.get(brand);
	}

	/**
	 * Replaces any earlier list for the same brand and keeps the caller's list reference, so later
	 * changes to that list show up in getList.
	 */
	public void putList(final String brand, final List<RemoteItem> list) {
		cache.put(brand, list);
	}

}
