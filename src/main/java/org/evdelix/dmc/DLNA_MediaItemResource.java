/*
 * One resource (res element) of a DIDL object as DLNA_Controller.getMediaObject reads it; fields
 * the resource omits carry the controller's defaults (size -1, duration 0, ...).
 */
package org.evdelix.dmc;

public class DLNA_MediaItemResource {
	public String url;
	public String protocolInfo;
	/** Duration in seconds. */
	public int duration;
	public long size;
	public String protection;
	public int bitrate;
	public int bitsPerSample;
	public int sampleFrequency;
	public int nrAudioChannels;
	/** "WIDTHxHEIGHT", or "" when not given. */
	public String resolution;
	public int colorDepth;

	public DLNA_MediaItemResource(String url, String protocolInfo, int duration, long size, String protection, int bitrate,
			int bitsPerSample, int sampleFrequency, int nrAudioChannels, String resolution, int colorDepth) {
		this.url = url;
		this.protocolInfo = protocolInfo;
		this.duration = duration;
		this.size = size;
		this.protection = protection;
		this.bitrate = bitrate;
		this.bitsPerSample = bitsPerSample;
		this.sampleFrequency = sampleFrequency;
		this.nrAudioChannels = nrAudioChannels;
		this.resolution = resolution;
		this.colorDepth = colorDepth;
	}
}
