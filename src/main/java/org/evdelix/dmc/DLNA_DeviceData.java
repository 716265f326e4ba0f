/*
 * A snapshot of one discovered UPnP device as DLNA_Controller.getServers/getRenderers build it.
 * Parcelable, so a caller can copy it through a Parcel.
 */
package org.evdelix.dmc;

import android.os.Parcel;
import android.os.Parcelable;

public class DLNA_DeviceData implements Parcelable {
	public String name;
	public String udn;
	public String model;
	/**
	 * One absolute URL per device icon; null when the device lists none.
	 */
	public String[] urls;
	public String host;
	/**
	 * 0 for a media server, 1 for a media renderer (the ordinals of media.MediaType).
	 */
	public int type;
	public int volumeMin = 0;
	public int volumeMax = 0;
	public int volumeStep = 0;

	public DLNA_DeviceData(String name, String udn, String model, String[] urls, String host, int type) {
		this.name = name;
		this.udn = udn;
		this.model = model;
		this.urls = urls;
		this.host = host;
		this.type = type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(udn);
		dest.writeString(model);
		dest.writeStringArray(urls);
		dest.writeString(host);
		dest.writeInt(type);
		dest.writeInt(volumeMin);
		dest.writeInt(volumeMax);
		dest.writeInt(volumeStep);
	}

	public static final Parcelable.Creator<DLNA_DeviceData> CREATOR = new Parcelable.Creator<DLNA_DeviceData>() {
		@Override
		public DLNA_DeviceData createFromParcel(Parcel in) {
			DLNA_DeviceData data = new DLNA_DeviceData(in.readString(), in.readString(), in.readString(),
					in.createStringArray(), in.readString(), in.readInt());
			data.volumeMin = in.readInt();
			data.volumeMax = in.readInt();
			data.volumeStep = in.readInt();
			return data;
		}

		@Override
		public DLNA_DeviceData[] newArray(int size) {
			return new DLNA_DeviceData[size];
		}
	};
}
