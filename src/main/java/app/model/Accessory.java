/*
 * Holds one accessory attached to a cube and keeps it in step with storage. fromNDAccessory builds
 * it from a library device. update and setSelected change fields under the object's monitor and
 * write the record through AssociationManager only when a value really changed. getSubscribeTopics
 * picks a fixed set of topic strings by model, using the model tests that compare the model string
 * exactly.
 */
package app.model;

import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.internal.mqtt.TopicGenerator;

import java.util.ArrayList;
import java.util.List;

public class Accessory {
	/**
	 * Private and volatile; only update reads or writes it, taking the other record's value.
	 */
	private volatile boolean pending = false;

	public String id;
	public String hostId;
	public String manufacturer;
	public String model;
	public String serialNumber;
	public AccessoryState state;
	public boolean enabled;
	public boolean selected;
	public String firmwareVersion;
	public String location;
	@Deprecated
	public String name;
	public String lastSeen;

	/**
	 * Codes run -1, 0 and 1; fromNDAccessory starts every new accessory at STATE_NOT_SET.
	 */
	public static enum AccessoryState {
		STATE_NOT_SET(-1),
		STATE_HIDE(0),
		STATE_SHOW(1);

		private int code;
		public int getCode() {
			return code;
		}

		AccessoryState(int code) {
			this.code = code;
		}
	}

	/**
	 * Returns the id field, not hostId; getId below returns hostId instead.
	 */
	public String getHostId() {
		return this.id;
	}

	public String getId() {
		return this.hostId;
	}

	public String getModel() {
		return this.model;
	}

	/**
	 * Returns strings of the form key|value, e.g. FF01|22 for the first entry of the isPixiG
	 * branch. Returns null rather than an empty array when the model matches no branch. Only the
	 * first matching branch applies, and model must be non-null because each test calls
	 * model.equals.
	 */
	public String[] getSubscribeTopics() {
		List<String> list = new ArrayList();
		// Holding the monitor keeps the branch choice consistent with a concurrent update, which
		// changes model under the same lock.
		synchronized (this) {
			if (isPixiG()) {
				list.add("ff01".toUpperCase() + "|" + "22");
				list.add("ff01".toUpperCase() + "|" + "25");
				list.add("ff01".toUpperCase() + "|" + "68");
			}
			else if (isPixiHt()) {
				list.add("ff01".toUpperCase() + "|" + "11");
				list.add("ff01".toUpperCase() + "|" + "10");
				list.add("ff01".toUpperCase() + "|" + "25");
				list.add("ff01".toUpperCase() + "|" + "68");
			}
			else if (isSmartMeter()) {
				list.add("0" + "288".toUpperCase() + "|" + "88e0".toUpperCase());
				list.add( "0" + "288".toUpperCase() + "|" + "88e3".toUpperCase());
			}
			else if (isBeepHt()) {
				list.add("7501".toUpperCase() + "|" + "68");
			}
			else if (isTwoJcieBl01()) {
				list.add("ef01".toUpperCase() + "|" + "68");
			}else if (isPwdBoard()) {
				// These two entries are built from upper-cased TopicGenerator.get4Hex results
				// rather than from literal strings.
				list.add( TopicGenerator.get4Hex("287").toUpperCase() + "|"
						+ TopicGenerator.get4Hex("C0").toUpperCase() );
				list.add( TopicGenerator.get4Hex("287").toUpperCase() + "|"
						+ TopicGenerator.get4Hex("C1").toUpperCase() );
			}
		}
		if (list.size() > 0) {
			return (String[])list.toArray(new String[0]);
		}
		return null;
	}

	public String getName() {
		return this.name;
	}

	public boolean isElecWaterHeater() { return this.model.equals("ElecWaterHeater"); }

	public boolean isBeepHt() { return ((this.model.equals("Beep-HTIR")) || (this.model.equals("Beep-HT"))); }

	public boolean isPixiG() { return this.model.equals("Pixi-G"); }

	public boolean isSelected() { synchronized (this) {
		return this.selected;
	} }

	public boolean isTwoJcieBl01() { return this.model.equals("2JCIE-BL01"); }

	public boolean isTwoJcieBu01() { return this.model.equals("2JCIE-BU01"); }

	public boolean isPwdBoard() { return this.model.equals("PWDBoard"); }

	public boolean isSmartMeter() { return this.model.equals("SmartMeter"); }

	public boolean isSolarPw() { return this.model.equals("SolarPW"); }

	public boolean isStgBattery() { return this.model.equals("StgBattery"); }

	public boolean isPixiHt() { return this.model.equals("Pixi-HT"); }

	/**
	 * Copies id, enabled, state, pending, manufacturer, serial number and model from another
	 * record with the same hostId, and copies name only when updateName is true. firmwareVersion,
	 * location, lastSeen and selected are left alone. The compared string fields of this object
	 * must be non-null, since each comparison calls equals on them.
	 */
	public void update(Accessory accessory, boolean updateName) {
		synchronized (this) {
			boolean modified = false;
			// A mismatch throws before any field is touched, so a failed call leaves the record
			// unchanged.
			if (!this.hostId.equals(accessory.hostId)) {
				throw new IllegalArgumentException("can't update accessory with different uuid");
			}
			if ((updateName) && (!this.name.equals(accessory.name))) {
				this.name = accessory.name;
				modified = true;
			}
			if (!this.id.equals(accessory.id)) {
				this.id = accessory.id;
				modified = true;
			}
			if (this.enabled != accessory.enabled) {
				this.enabled = accessory.enabled;
				modified = true;
			}
			if (this.state != accessory.state) {
				this.state = accessory.state;
				modified = true;
			}
			if ( this.pending != accessory.pending ) {
				this.pending = accessory.pending;
			}
			if (!this.manufacturer.equals(accessory.manufacturer)) {
				this.manufacturer = accessory.manufacturer;
				modified = true;
			}
			if (!this.serialNumber.equals(accessory.serialNumber)) {
				this.serialNumber = accessory.serialNumber;
				modified = true;
			}
			if (!this.model.equals(accessory.model)) {
				this.model = accessory.model;
				modified = true;
			}
			// One save covers all changed fields; a change in pending alone is not written.
			if (modified) {
				AssociationManager.getInstance().saveAccessory(this);
			}
		}
	}

	/**
	 * Persists only on an actual change, so setting the current value again costs no database
	 * write.
	 */
	public void setSelected(boolean selected) { synchronized (this) {
		if (this.selected != selected) {
			this.selected = selected;
			AssociationManager.getInstance().saveAccessory(this);
		}
	}}

	/**
	 * Builds a fresh record with enabled true, selected false and state STATE_NOT_SET;
	 * firmwareVersion, location and lastSeen stay null. The device's ID goes to hostId and its
	 * host ID to id, matching how AssociationManager.findAccessory looks records up.
	 */
	public static Accessory fromNDAccessory(NDAccessory ndAccessory) {
		Accessory accessory = new Accessory();
		accessory.name = ndAccessory.getName();
		accessory.hostId = ndAccessory.getID();
		accessory.id = ndAccessory.getHostID();
		accessory.enabled = true;
		accessory.manufacturer = ndAccessory.getManufacturer();
		accessory.serialNumber = ndAccessory.getSerialNumber();
		accessory.model = ndAccessory.getModel();
		accessory.state = AccessoryState.STATE_NOT_SET;
		accessory.selected = false;
		return accessory;
	}
}
