/*
 * Groups the value types that parsers fill from device responses, plus a callback that hands a
 * device either a result or a failure. WiFiNetworkConfig and ConnectedWiFiInfo are mutable field
 * bags, while ScanResult and FirmwareInfo have final fields. ScanResult can cross Android
 * component boundaries as a Parcelable. FirmwareInfo splits its software string into numeric parts
 * when it is constructed.
 */
package com.mirilin.lib.parser;

import android.os.Parcel;
import android.os.Parcelable;

import com.mirilin.lib.gateway.NDGatewayFWVersion;

import java.util.ArrayList;
import java.util.List;

public abstract class Result {
	
	/**
	 * Device and T are chosen by the caller; onSuccess gets the parsed value and onFailure gets
	 * the error, each with the same device.
	 */
	public interface INDResultCallback<Device, T> {
		public void onSuccess(Device device, T result);
		public void onFailure(Device device, Throwable throwable);
	}
	
	public static class WiFiNetworkConfig {
		public static final String NETWORK_SETTING_DHCP = "dhcp";
		public static final String NETWORK_SETTING_STATIC = "static";

		public String ssid, security, passphrase, ip, subnet, broadcast, router;
		/**
		 * Initialized here so that every constructor, including the empty one, leaves a non-null
		 * list.
		 */
		public List<String> dns = new ArrayList<String>();
		public String network;
		
		/**
		 * Only the no-arg constructor leaves this true; both field constructors set it false even
		 * when their arguments are null.
		 */
		private boolean isEmpty = true;
		
		public WiFiNetworkConfig(final String ssid, 
				final String security, final String passphrase, final String ip,
				final String subnet, final String broadcast, final String router,
				final String dns, final String network) {
			this.ssid = ssid;
			this.security = security;
			this.passphrase = passphrase;
			this.ip = ip;
			this.subnet = subnet;
			this.broadcast = broadcast;
			this.router = router;
			// Wraps the single server in the list, so a null argument still adds one null entry.
			this.dns.add(dns);
			this.network = network;
			isEmpty = false;
		}
		
		public WiFiNetworkConfig(final String ssid, 
				final String security, final String passphrase, final String ip,
				final String subnet, final String broadcast, final String router,
				final List<String> dns, final String network) {
			this.ssid = ssid;
			this.security = security;
			this.passphrase = passphrase;
			this.ip = ip;
			this.subnet = subnet;
			this.broadcast = broadcast;
			this.router = router;
			// Copies the given entries into this object's own list.
			this.dns.addAll(dns);
			this.network = network;
			isEmpty = false;
		}
		
		public WiFiNetworkConfig() {
			
		}
		
		public boolean isEmpty() {
			return isEmpty;
		}
		
		@Override
		public String toString() {
			// Each entry is followed by ", ", so ["a", "b"] prints as "a, b, " and an empty list
			// prints nothing. The passphrase is left out of the output.
			String dnsList = "";
			for (int i = 0; i < dns.size(); i++) {
				dnsList += dns.get(i);
				dnsList+= ", ";
			}
			return "ssid: " + ssid+ ", \n" +
					"security: " + security + ", \n" +
					"ip: " + ip + ", \n" +
					"subnet: " + subnet + ", \n" +
					"broadcast: " + broadcast + ", \n" +
					"router: " + router + ", \n" +
					"dns: " + dnsList+ "\n" +
					"network: " + network;
		}
	}

	public static class ScanResult implements Parcelable {
		public final String bssid, hashid, freq, rssi, flag, ssid;

		/**
		 * Rebuilds instances through the Parcel constructor so the framework can unmarshal them.
		 */
		public static final Parcelable.Creator<ScanResult> CREATOR = new Parcelable.Creator<ScanResult>() {
			@Override
			public ScanResult createFromParcel(final Parcel parcel) {
				return new ScanResult(parcel);
			}

			@Override
			public ScanResult[] newArray(final int size) {
				return new ScanResult[size];
			}
		};

		public ScanResult(final String bssid, final String hashid, final String freq,
						  final String rssi, final String flag, final String ssid) {
			this.bssid = bssid;
			this.hashid = hashid;
			this.freq = freq;
			this.rssi = rssi;
			this.flag = flag;
			this.ssid = ssid;
		}

		/**
		 * Reads fields in the same order that writeToParcel writes them; changing only one of the
		 * two orders swaps values between fields.
		 */
		public ScanResult(final Parcel in) {
			bssid = in.readString();
			hashid = in.readString();
			freq = in.readString();
			rssi = in.readString();
			flag = in.readString();
			ssid = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			dest.writeString(bssid);
			dest.writeString(hashid);
			dest.writeString(freq);
			dest.writeString(rssi);
			dest.writeString(flag);
			dest.writeString(ssid);
		}
	}

	public static class ConnectedWiFiInfo {
		public String bssid, ssid, passphrase, psk, id, key_mgmt, mode, wpa_state,
				signal_level, ip_address, address, group_cipher, pairwise_cipher;
	}

	public static class FirmwareInfo {
		public final String api;
		public final String software;
		public final String build;
		public final String update;

		public final int major;
		public final int minor;
		public final int patch;

		public FirmwareInfo(final String api, final String software, final String build, final String update) {
			this.api = api;
			this.software = software;
			this.build = build;
			this.update = update;

			final String[] split = software.split("\\.");
			if (split.length>=3) {
				major = Integer.parseInt(split[0]);
				minor = Integer.parseInt(split[1]);
				patch = Integer.parseInt(split[2]);
			} else {
				major = -1;
				minor = -1;
				patch = -1;
			}
		}

		/**
		 * Converts from the raw software string, not from the parsed major, minor and patch.
		 */
		public NDGatewayFWVersion toNDGatewayFWVersion(){
			return NDGatewayFWVersion.stringToFirmwareVersion(software);
		}
        
	}

	public static class ArchiveResponse {
		public String url, name, version, size;
	}
}
