/*
 * Holds a cube the user is associated with, together with its in-memory accessory list, and keeps
 * both in step with storage. Add and remove calls write or delete accessory rows through
 * AssociationManager and change the list under the cube's monitor. The list object is created once
 * and only refilled in place, so the reference from getAccessories stays the live list.
 */
package app.model;

import com.mirilin.lib.utils.MiscUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AssociatedCube {
	public String userId;
	public String role;
	public String name;
	public String firmwareVersion;
	public String uuid;
	public int deviceType;
	public long capabilityFlag;
	public String authToken;
	public int serviceAreaId;
	private volatile List<Accessory> accessories;

	public AssociatedCube() {
		this.serviceAreaId = 0;
		this.accessories = new ArrayList();
	}

	/**
	 * Package-private; AssociationManager uses it to fill stored accessories while building its
	 * cache.
	 */
	void setAccessories(List<Accessory> accessories) { synchronized (this) {
		this.accessories.clear();
		this.accessories.addAll(accessories);
	}}

	public void persistAccessory(Accessory accessory) { synchronized (this) {
		AssociationManager.getInstance().saveAccessory(accessory);
	}}

	/**
	 * Deletes each accessory's row by hostId before dropping it through the iterator, which avoids
	 * ConcurrentModificationException.
	 */
	public void removeAllAccessories() { synchronized (this) {
		Iterator<Accessory> iterator = this.accessories.iterator();
		while (iterator.hasNext()) {
			Accessory accessory = iterator.next();
			AssociationManager.getInstance().removeAccessory(accessory.hostId);
			iterator.remove();
		}
	}}

	public void removeAccessories(List<String> accessoryIds) {
		if (accessoryIds == null) return;
		for (String string : accessoryIds) {
			this.removeAccessory(string);
		}
	}

	public List<Accessory> getAccessories() { synchronized (this) {
		return this.accessories;
	}}

	/**
	 * Removes a default prefix from the name. E.g. uuid abcdef-123456-xyz loses its hyphens,
	 * characters 6 to 11 give 123456, and CubeJ-123456 is cut from name. The uuid needs at least
	 * 12 characters without hyphens, or substring throws. An empty result falls back to the full
	 * name.
	 */
	public String getShortName() {
		String string = "CubeJ-" + this.uuid.replace("-", "").substring(6, 12);
		String name = this.name.replace(string, "");
		name = MiscUtil.trimHead(name, '-');
		if (name.length() == 0) {
			name = this.name;
		}
		return name;
	}

	/**
	 * The row is written before the duplicate check, so a repeat still rewrites storage. The list
	 * gains the object only when no entry has the same hostId, ignoring case.
	 */
	public void addAccessory(Accessory accessory) {
		this.persistAccessory(accessory);
		synchronized (this) {
			for (Accessory element : this.accessories) {
				if (!element.hostId.equalsIgnoreCase(accessory.hostId)) continue;
				return;
			}
			this.accessories.add(accessory);
		}
	}

	/**
	 * Deletes the row even when no list entry matches; the scan compares hostId case-sensitively
	 * and stops at the first match.
	 */
	public void removeAccessory(String accessoryId) {
		synchronized (this) {
			AssociationManager.getInstance().removeAccessory(accessoryId);
			Iterator<Accessory> iterator = this.accessories.iterator();
			while (iterator.hasNext()) {
				Accessory accessory = iterator.next();
				if (!accessory.hostId.equals(accessoryId)) continue;
				iterator.remove();
				break;
			}
		}
	}

	/**
	 * Saves only when name or capability changed; the current name must be non-null.
	 */
	public void updateNameAndCapability(String name, long capabilityFlag) {
		synchronized (this) {
			boolean modified = false;
			if (!this.name.equals(name)) {
				this.name = name;
				modified = true;
			}
			if (this.capabilityFlag != capabilityFlag) {
				this.capabilityFlag = capabilityFlag;
				modified = true;
			}
			if (modified) {
				AssociationManager.getInstance().saveCube(this);
			}
		}
	}
}
