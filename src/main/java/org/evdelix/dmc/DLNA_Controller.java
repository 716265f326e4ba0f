/*
 * Discovers UPnP media renderers and media servers through the UPnP service bound in initialize,
 * and keeps them in lists that RegistryHandler updates as devices come and go. A caller can pick a
 * server and walk its ContentDirectory. Browse and metadata requests are sent asynchronously but
 * made blocking: the caller raises a shared wait flag, submits the action, and spins until the
 * action's received or failure callback clears the flag. lock guards the device lists, the
 * selections and the control point, while browseLock serializes browsing and the container
 * history. Call initialize first, pick a server from getServers with selectServer before browsing,
 * and call destroy to stop polling and unbind.
 */
package org.evdelix.dmc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import debug.DebugLog;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.header.MXHeader;
import org.jupnp.model.message.header.STAllHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.meta.Service;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.meta.StateVariableAllowedValueRange;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.AudioItem;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.Movie;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.support.model.item.Photo;
import org.jupnp.support.model.item.VideoItem;

/**
 * This class implements an Android UPnP client. It discovers DLNA Media
 * Renderer and Media Server devices and is able to browse Media Servers for
 * media files. It is based on the jUPnP toolkit (a Cling fork) which provides the UPnP
 * infrastructure.
 * 
 */

public class DLNA_Controller {
	/**
	 * Guards renderers, servers, both selections and the service and control point fields; the
	 * polling thread also holds it while it issues each search.
	 */
	private static final Object lock = new Object();
	/**
	 * Serializes browse and metadata requests together with currentContainerId and browseHistory,
	 * so only one request at a time waits on the shared waitFlag; being static, this holds across
	 * instances too.
	 */
	private static Object browseLock = new Object();
	/**
	 * Each polling thread records this value when it starts and exits once destroy increments it;
	 * because the counter is static, destroy on any instance stops every running poller.
	 */
	private static int generation = 0;

	/**
	 * Timeout passed along with every search request the poller issues.
	 */
	public static int searchTimeout = MXHeader.DEFAULT_VALUE;
	/**
	 * Read at the start of each wait cycle, so a change takes effect from the next cycle.
	 */
	public static int pollPeriod = 30; // time in seconds
	/**
	 * Holds waitMarker while a browse is pending and 0 once a callback has signalled; static, so
	 * all instances share it.
	 */
	private static volatile int waitFlag = 0;
	/**
	 * Must differ from 0, or awaitBrowseResult would return at once.
	 */
	private static int waitMarker = 0xdeadbeaf;

	private Context context = null;
	private ControllerCallback listener = null;
	private RegistryHandler registryHandler = new RegistryHandler();
	private AndroidUpnpService upnpService = null;
	/**
	 * Both device lists are changed only by RegistryHandler and are read under lock by
	 * getRenderers, getServers and selectServer.
	 */
	private ArrayList<Device> renderers = new ArrayList<Device>();
	private ArrayList<Device> servers = new ArrayList<Device>();
	private ControlPoint controlPoint = null;
	private Device selectedRenderer = null;
	private Device selectedServer = null;
	/**
	 * Parent container ids, newest first: navigateInto pushes onto the front and navigateBack pops
	 * from it.
	 */
	private LinkedList<String> browseHistory = new LinkedList<String>();
	/**
	 * Container listed by browseDirectory, which returns null while this is null or empty;
	 * selectServer sets it to "0".
	 */
	private String currentContainerId = null;
	/**
	 * Filled in by the browse callbacks and read by the waiting caller once the flag has cleared.
	 */
	private List<DLNA_ContentObj> browseResults = null;
	private int totalMatches = 0;
	private DLNA_MediaObject mediaObject = null;

	/*
	 * Converts an H:MM:SS duration into seconds
	 */
	private static int parseDuration(String dstr)
	{
		int out = 0;
		
		if (dstr != null && dstr.length() != 0) {
			String[] parts = dstr.split(":");
			
			// A non-numeric field throws and the total built so far is returned, so "1:xx:03"
			// gives 3; null or empty input gives 0.
			try {
				if (parts != null && parts.length != 0) {
					int len = parts.length;
					int mula = 1;
	
					// Walks the fields right to left and multiplies each step by 60, dropping
					// anything after a dot; "1:02:03.5" gives 3 + 2*60 + 1*3600 = 3723.
					for (int i = len - 1; i >= 0; i--) {
						String part = parts[i];
						int dot = part.indexOf('.');
						if (dot >= 0)
							part = part.substring(0, dot);
						out = out + (Integer.parseInt(part) * mula);
						mula = mula * 60;
					}
				} else
					out = Integer.parseInt(dstr);
			} catch (Exception e) {
			}
		}
		return out;
	}

	/*
	 * This Method is used to wait for the asynchronous result of the Browse
	 * operation
	 */
	private void awaitBrowseResult() {
		// Checks the shared flag, calling DebugLog.sleep(10) between checks, until signalBrowseDone
		// resets it; the loop has no other exit, so it returns only after a received or failure
		// callback has run.
		while (waitFlag == waitMarker) {
			DebugLog.sleep(10);
		}
	}

	/*
	 * This method is used to signal Success or Failure of the Browse operation
	 */
	private void signalBrowseDone() {
		// Called by the Browse callbacks on both success and failure, which releases the caller
		// blocked in awaitBrowseResult.
		waitFlag = 0;
		DebugLog.sleep(10);
	}

	/*
	 * This methid is used to mark the Browse operation in progress
	 */
	private void markBrowsePending() {
		// Raised before the action is submitted, so a callback that arrives quickly cannot clear
		// the flag before it has been set.
		waitFlag = waitMarker;
	}

	/*
	 * Once the UPnP service is bound, the service connection obtains its
	 * registry and control point.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Runs when the service binds: registers registryHandler, stores the control point, then
		// starts the polling thread.
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.w(DebugLog.TAG, "UPnP Controller is started");
			upnpService = (AndroidUpnpService) service;
			upnpService.getRegistry().addListener(registryHandler);
			controlPoint = upnpService.getControlPoint();
			
			/*
			 * Start thread that periodically searches for UPnP devices on the
			 * network
			 */
			new Thread() {
				// Sends a search at once, then waits through pollPeriod calls of DebugLog.sleep(1000),
				// checking generation after each one, so destroy ends the loop without waiting out
				// the whole period.
				public void run() {
					int thisgen = generation;
					while (thisgen == generation) {
						synchronized (lock) {
							// Checked under lock because destroy clears controlPoint under the
							// same lock.
							if (controlPoint != null) {
								STAllHeader remReq = new STAllHeader();
								controlPoint.search(remReq, searchTimeout);
							}
						}
						int simgen = pollPeriod;
						while (simgen > 0 && thisgen == generation) {
							DebugLog.sleep(1000);
							simgen--;
						}
					}
				}
			}.start();
		}

		// Only logs; the device lists and selections are left as they are.
		public void onServiceDisconnected(ComponentName className) {
			Log.w(DebugLog.TAG, "UPnP Controller is stopped");
		}
	};

	/*
	 * This is the constructor of this class.
	 */
	public DLNA_Controller() {
	}
	
	/*
	 * This function is used to initialise the UPnP service on Android
	 * It is to be called first on new instantiation
	 */
	public int initialize(Context context, ControllerCallback cb, String SpecVersion, String devName, boolean headless) {
		// Returns -1 for a null context and 0 otherwise; the application context is kept, and
		// destroy later unbinds through it.
		if (context == null)
			return -1;
		this.context = context.getApplicationContext();

		synchronized (lock) {
			listener = cb;

			if (headless && devName != null && devName.length() != 0) {
			}

			/* Start the UPnP service here */
			Intent intent = new Intent();
			// Targets the UPnP service action inside this app's package; discovery begins only
			// once onServiceConnected runs, so the device lists stay empty until then.
			intent.setAction("org.jupnp.android.AndroidUpnpServiceImpl");
			intent.setPackage(this.context.getPackageName());
			this.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

			Log.w(DebugLog.TAG, "UPnP Controller is initialized");

			/* Try and set the UPnP library's log level */
			try {
				// The library's loggers are set to WARNING, or to ALL when DebugLog.verbose is set;
				// any failure here is ignored and does not change the return value.
				Level ll = Level.WARNING;
				if (DebugLog.verbose)
					ll = Level.ALL;
				if (Logger.getLogger("org.teleal.cling") != null)
					Logger.getLogger("org.teleal.cling").setLevel(ll);
				if (Logger.getLogger("org.jupnp") != null)
					Logger.getLogger("org.jupnp").setLevel(ll);
			} catch (Throwable e) {
			}

			return 0;
		}
	}

	/*
	 * This function is used to browse the content in the current directory that
	 * has been set with the "selectServer" function and possibly navigate to
	 * sub-directories using the "navigateInto" function.
	 */
	public List<DLNA_ContentObj> browseDirectory(int startIndex, int count, Integer[] totalMatches) {
		// Lists one page of the current container, where startIndex and count select the page and
		// totalMatches[0] receives the server's total, so the array must have at least one
		// element; returns null with no server, control point or container, on failure, or on any
		// exception.
		try {
			if (selectedServer == null || controlPoint == null)
				return null;
			synchronized (browseLock) {
				if (currentContainerId == null || currentContainerId.length() == 0)
					return null;
				Browse browseAction = null;

				/* Construct the browse action and add to the control point */

				synchronized (lock) {
					// Without a ContentDirectory service browseAction stays null, nothing is sent
					// and the call returns null.
					Service cds = selectedServer.findService(new UDAServiceType("ContentDirectory"));
					if (cds != null) {
						browseAction = new Browse(cds, currentContainerId, BrowseFlag.DIRECT_CHILDREN, "*", startIndex, Long.valueOf(count)) {
							@Override
							public void updateStatus(Status status) {
							}

							@Override
							public void failure(ActionInvocation ai, UpnpResponse operation, String defaultMsg) {
								// browseResults stays null, so the waiting caller returns null.
								signalBrowseDone();
							}

							@Override
							public void received(ActionInvocation ai, DIDLContent didl) {
								/* Store results in the results vector */

								try {
									if (ai != null) {
										// A missing or malformed TotalMatches value leaves the
										// count at 0.
										DLNA_Controller.this.totalMatches = ((UnsignedIntegerFourBytes) ai.getOutput("TotalMatches").getValue()).getValue().intValue();
									}
								} catch (Exception e) {
								}

								// Containers are added first and then items, each in document
								// order.
								browseResults = new ArrayList<DLNA_ContentObj>();

								/* Add any containers */

								if (didl != null && didl.getContainers() != null) {
									List<Container> containers = didl.getContainers();
									for (int i = 0; i < containers.size(); i++) {
										try {
											Container con = containers.get(i);
											String title = "UNKNOWN";
											String id = "";
											if (con.getTitle() != null)
												title = con.getTitle();
											id = con.getId();
											// Containers carry no URLs; their id is what
											// navigateInto expects.
											DLNA_ContentObj resObj = new DLNA_ContentObj(title, id, "object.item.container", "", null);
											browseResults.add(resObj);
										} catch (Exception e) {
										}
									}
								}

								/* Add any items */

								if (didl != null && didl.getItems() != null) {
									List<Item> items = didl.getItems();
									for (int i = 0; i < items.size(); i++) {
										// An entry that throws is dropped and the loop moves on to
										// the next one.
										try {
											Item current = items.get(i);
											String title = "UNKNOWN";
											String tag = "object.item.unknownItem";
											String id = "";
											List<String> urls = new ArrayList<String>();
											if (MusicTrack.CLASS.equals(current) || AudioItem.CLASS.equals(current))
												tag = "object.item.audioItem";
											else if (Movie.CLASS.equals(current) || VideoItem.CLASS.equals(current))
												tag = "object.item.videoItem";
											else if (Photo.CLASS.equals(current) || ImageItem.CLASS.equals(current))
												tag = "object.item.imageItem";
											if (current.getTitle() != null)
												title = current.getTitle();
											id = current.getId();
											// Every non-null resource value becomes a URL in
											// document order; an item without resources gets an
											// empty list.
											if (current.getResources() != null) {
												List<Res> resources = current.getResources();
												for (int j = 0; j < resources.size(); j++) {
													Res res = resources.get(j);
													String url = res.getValue();
													if (url != null) {
														urls.add(url);
													}
												}
											}
											DLNA_ContentObj resObj = new DLNA_ContentObj(title, id, tag, "", urls);
											browseResults.add(resObj);
										} catch (Exception e) {
										}
									}
								}
								// Signalled only after the whole list is built, so the waiting
								// caller never sees a partial list.
								signalBrowseDone();
							}
						};
					}
				}

				/* Carry out browse action */

				this.totalMatches = 0;
				// Reset before submission, so a failed call cannot return results left over from
				// an earlier one.
				browseResults = null;
				markBrowsePending();
				if (browseAction != null) {
					// Submitted after releasing lock, so device updates are not blocked;
					// browseLock stays held until the result arrives.
					controlPoint.execute(browseAction);
					awaitBrowseResult();
				}
				// A null or empty array throws here, and the outer catch turns that into a null
				// return.
				totalMatches[0] = this.totalMatches;
				if (browseResults != null)
					Log.i(DebugLog.TAG, "ListDir Total = " + totalMatches[0] + ", Items = " + browseResults.size());
				return browseResults;
			}
		} catch (Exception e) {
		}
		return null;
	}

	/*
	 * This function is used to navigate back to the previously visited
	 * directory.
	 */
	public boolean navigateBack() {
		if (selectedServer == null || controlPoint == null)
			return false;
		synchronized (browseLock) {
			// At the top level the history is empty, so false is returned and the current
			// container is left unchanged.
			int size = browseHistory.size();
			if (size == 0)
				return false;
			String id = browseHistory.removeFirst();
			currentContainerId = id;
			return true;
		}
	}

	/*
	 * This function is used to navigate into a directory belonging to the
	 * current directory.
	 */
	public boolean navigateInto(String cid) {
		if (selectedServer == null || controlPoint == null || cid == null || cid.length() == 0)
			return false;
		synchronized (browseLock) {
			// cid is not checked against the current listing; the previous id is pushed so
			// navigateBack can return to it.
			browseHistory.addFirst(currentContainerId);
			currentContainerId = cid;
			return true;
		}
	}

	/*
	 * This function is used to select a Media Server that is available on the
	 * network.
	 */
	public boolean selectServer(DLNA_DeviceData server) {
		if (server == null)
			return false;
		try {
			String suid = server.udn;
			if (suid == null || suid.length() == 0)
				return false;
			synchronized (lock) {
				// Matches on the UDN string; an unknown udn returns false and keeps the previous
				// selection and history.
				for (int j = 0; j < servers.size(); j++) {
					Device server_x = servers.get(j);
					String uid = null;
					if (server_x.getIdentity() != null)
						uid = server_x.getIdentity().getUdn().getIdentifierString();
					if (uid != null && suid.equals(uid)) {
						selectedServer = server_x;
						/*
						 * Set browse history backkpath back to initial level
						 */
						synchronized (browseLock) {
							browseHistory.clear();
							// Browsing restarts at container "0" with an empty history.
							currentContainerId = "0";
						}
						return true;
					}
				}
				return false;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/*
	 * This function is used to return the list of discovered renderers
	 */
	public List<DLNA_DeviceData> getRenderers() {
		// Builds fresh DLNA_DeviceData snapshots under lock; a device missing details, or one that
		// throws, is skipped rather than failing the whole list.
		List<DLNA_DeviceData> out = new ArrayList<DLNA_DeviceData>();
		synchronized (lock) {
			for (int j = 0; j < renderers.size(); j++) {
				try {
					String host = "";
					int port = -1;
					Device renderer = renderers.get(j);
					if (renderer.getDetails() == null || renderer.getIdentity() == null)
						continue;
					String fname = renderer.getDetails().getFriendlyName();
					String uid = renderer.getIdentity().getUdn().getIdentifierString();
					String model = "";
					if (renderer.getDetails().getSerialNumber() != null)
						model = renderer.getDetails().getSerialNumber();
					if (renderer.getDetails().getBaseURL() != null)
						if (renderer.getDetails().getBaseURL().getHost() != null) {
							host = renderer.getDetails().getBaseURL().getHost();
							port = renderer.getDetails().getBaseURL().getPort();
						}

					/* Try and get host address from device URI */
					if (host.length() == 0) {
						try {
							RemoteDevice tr = (RemoteDevice) renderer;
							RemoteService sr = (RemoteService) renderer.findService(new UDAServiceType("AVTransport"));
							if (tr.getIdentity() != null && tr.getIdentity().getDescriptorURL() != null) {
								host = tr.getIdentity().getDescriptorURL().getHost();
								port = tr.getIdentity().getDescriptorURL().getPort();
							}
							if (host.length() == 0) {
								host = sr.getDevice().normalizeURI(sr.getControlURI()).getHost();
								port = sr.getDevice().normalizeURI(sr.getControlURI()).getPort();
							}
						} catch (Exception e) {
						}
					}

					/* Set up URI list */

					String[] urls = null;
					Icon[] resources = renderer.getIcons();
					if (resources != null) {
						urls = new String[resources.length];
						for (int i = 0; i < resources.length; i++)
							if (resources[i].getUri() != null) {
								urls[i] = "http://" + host;
								if (port > 0)
									urls[i] = urls[i] + ":" + port;
								if (resources[i].getUri().toASCIIString().startsWith("/"))
									urls[i] = urls[i] + resources[i].getUri().toASCIIString();
								else
									urls[i] = urls[i] + "/" + resources[i].getUri().toASCIIString();
							}
					}

					/* Get device volume */
					DLNA_DeviceData dev_j = new DLNA_DeviceData(fname, uid, model, urls, host, 1);
					// These defaults stand unless the Volume variable of RenderingControl supplies
					// a range, whose values are cast to int.
					dev_j.volumeMin = 0;
					dev_j.volumeMax = 100;
					dev_j.volumeStep = 1;
					try {
						Service rcs = renderer.findService(new UDAServiceType("RenderingControl"));
						if (rcs != null) {
							StateVariable volume = rcs.getStateVariable("Volume");
							if (volume != null && volume.getTypeDetails() != null) {
								StateVariableAllowedValueRange value = volume.getTypeDetails().getAllowedValueRange();
								if (value != null) {
									dev_j.volumeMin = (int) value.getMinimum();
									dev_j.volumeMax = (int) value.getMaximum();
									dev_j.volumeStep = (int) value.getStep();
								}
							}
						}
					} catch (Exception e) {
					}
					out.add(dev_j);
				} catch (Exception e) {
				}
			}
			return out;
		}
	}

	/*
	 * This function is used to return the metadata for a given object resolved
	 * by its id
	 */
	public DLNA_MediaObject getMediaObject(String id) {
		// Fetches one object's metadata with a blocking METADATA browse; returns null when there
		// is no server, id or ContentDirectory service, when nothing matches, or on any exception.
		if (selectedServer == null || controlPoint == null || id == null || id.length() == 0)
			return null;
		try {
			synchronized (browseLock) {
				Browse browseAction = null;

				/* Construct action and specify any operands and callback */

				synchronized (lock) {
					Service cds = selectedServer.findService(new UDAServiceType("ContentDirectory"));
					if (cds != null) {
						browseAction = new Browse(cds, id, BrowseFlag.METADATA) {
							@Override
							public void updateStatus(Status status) {
							}

							@Override
							public void failure(ActionInvocation ai, UpnpResponse operation, String defaultMsg) {
								signalBrowseDone();
							}

							@Override
							public void received(ActionInvocation ai, DIDLContent didl) {
								/*
								 * Obtain list of objects embedded in the didl
								 * document
								 */

								if (didl != null && didl.getContainers() != null && didl.getContainers().size() > 0) {

									/* Obtain the info from container object */

									Container con = didl.getContainers().get(0);
									// Only the first container and the first item are used; when
									// both are present, the object built from the item is assigned
									// second and replaces the container's.
									DLNA_ObjectClass oclass = null;
									String conid = "";
									String parentid = "";
									String refid = "";
									String title = "";
									String creator = "";
									List<DLNA_MediaItemResource> resources = null;

									if (con.getClazz() != null)
										oclass = new DLNA_ObjectClass(con.getClazz().getValue(), con.getClazz().getFriendlyName());
									conid = con.getId();
									parentid = con.getParentID();
									refid = con.getParentID();
									if (con.getTitle() != null)
										title = con.getTitle();
									creator = con.getCreator();
									if (con != null && con.getResources() != null) {
										resources = new ArrayList<DLNA_MediaItemResource>();
										List<Res> cres = con.getResources();
										for (int j = 0; j < cres.size(); j++) {
											try {
												Res cur = cres.get(j);
												String url = "";
												if (cur.getValue() != null)
													url = cur.getValue();
												String pinfo = "";
												if (cur.getProtocolInfo() != null)
													pinfo = cur.getProtocolInfo().toString();
												int duration = 0;
												long size = -1;
												String protection = "";
												// Defaults for fields a resource omits: bitrate
												// 512*1024 = 524288, colour depth 32, 16 bits per
												// sample, 2 channels, 44100 Hz, size -1 and duration
												// 0.
												int bitrate = 512 * 1024, cd = 32;
												int bps = 16, nc = 2, sf = 44100;

												// A missing or unparsable duration yields 0, as
												// traced in parseDuration.
												duration = parseDuration(cur.getDuration());
												if (cur.getSize() != null)
													size = cur.getSize();
												if (cur.getProtection() != null)
													protection = cur.getProtection();
												if (cur.getBitrate() != null)
													bitrate = cur.getBitrate().intValue();
												if (cur.getBitsPerSample() != null)
													bps = cur.getBitsPerSample().intValue();
												if (cur.getSampleFrequency() != null)
													sf = cur.getSampleFrequency().intValue();
												if (cur.getNrAudioChannels() != null)
													nc = cur.getNrAudioChannels().intValue();
												String resolution = "";
												if (cur.getResolution() != null)
													resolution = cur.getResolution();
												if (cur.getColorDepth() != null)
													cd = cur.getColorDepth().intValue();
												resources.add(new DLNA_MediaItemResource(url, pinfo, duration, size, protection, bitrate, bps, sf, nc, resolution, cd));
											} catch (Exception e) {
											}
										}
									}
									mediaObject = new DLNA_MediaObject(oclass, conid, parentid, refid, title, creator, "", "", null, null, null, null, null, resources);
								}

								/* Construct a media object from the first item */

								if (didl != null && didl.getItems() != null && didl.getItems().size() > 0) {
									Item in = didl.getItems().get(0);
									DLNA_ObjectClass oclass = null;
									String itemid = "";
									String parentid = "";
									String refid = "";
									String title = "";
									String creator = "";
									List<DLNA_MediaItemResource> resources = null;
									if (in.getClazz() != null)
										oclass = new DLNA_ObjectClass(in.getClazz().getValue(), in.getClazz().getFriendlyName());
									itemid = in.getId();
									parentid = in.getParentID();
									refid = in.getRefID();
									if (in.getTitle() != null)
										title = in.getTitle();
									creator = in.getCreator();
									if (in != null && in.getResources() != null) {
										resources = new ArrayList<DLNA_MediaItemResource>();
										List<Res> cres = in.getResources();
										for (int j = 0; j < cres.size(); j++) {
											try {
												Res cur = cres.get(j);
												String url = "";
												String pinfo = "";
												int duration = 0;
												long size = -1;
												String protection = "";
												int bitrate = 512 * 1024, cd = 32;
												int bps = 16, nc = 2, sf = 44100;
												if (cur.getValue() != null)
													url = cur.getValue();
												if (cur.getProtocolInfo() != null)
													pinfo = cur.getProtocolInfo().toString();
												duration = parseDuration(cur.getDuration());
												if (cur.getSize() != null)
													size = cur.getSize().longValue();
												if (cur.getProtection() != null)
													protection = cur.getProtection();
												if (cur.getBitrate() != null)
													bitrate = cur.getBitrate().intValue();
												if (cur.getBitsPerSample() != null)
													bps = cur.getBitsPerSample().intValue();
												if (cur.getSampleFrequency() != null)
													sf = cur.getSampleFrequency().intValue();
												if (cur.getNrAudioChannels() != null)
													nc = cur.getNrAudioChannels().intValue();
												String resolution = "";
												if (cur.getResolution() != null)
													resolution = cur.getResolution();
												if (cur.getColorDepth() != null)
													cd = cur.getColorDepth().intValue();
												resources.add(new DLNA_MediaItemResource(url, pinfo, duration, size, protection, bitrate, bps, sf, nc, resolution, cd));
											} catch (Exception e) {
											}
										}
									}
									mediaObject = new DLNA_MediaObject(oclass, itemid, parentid, refid, title, creator, "", "", null, null, null, null, null, resources);
								}
								// Signalled once after both blocks; a DIDL holding neither kind of
								// object leaves mediaObject null.
								signalBrowseDone();
							}
						};
					}
				}

				/* Carry out browse action */

				mediaObject = null;
				markBrowsePending();
				if (browseAction != null) {
					controlPoint.execute(browseAction);
					awaitBrowseResult();
				}
				return mediaObject;
			}
		} catch (Exception e) {
		}
		return null;
	}

	/*
	 * This function is used to return the list of discovered media servers
	 */
	public List<DLNA_DeviceData> getServers() {
		// Same snapshot approach as getRenderers, with ContentDirectory used for the host
		// fallback; no volume range is read.
		List<DLNA_DeviceData> out = new ArrayList<DLNA_DeviceData>();

		synchronized (lock) {
			for (int j = 0; j < servers.size(); j++) {
				try {
					String host = "";
					int port = -1;
					Device server = servers.get(j);
					if (server.getDetails() == null || server.getIdentity() == null)
						continue;
					String fname = server.getDetails().getFriendlyName();
					String uid = server.getIdentity().getUdn().getIdentifierString();
					String model = server.getDetails().getSerialNumber();
					if (server.getDetails().getBaseURL() != null)
						if (server.getDetails().getBaseURL().getHost() != null) {
							host = server.getDetails().getBaseURL().getHost();
							port = server.getDetails().getBaseURL().getPort();
						}

					/* Try and get address of host from device URI */

					if (host.length() == 0) {
						try {
							RemoteDevice ts = (RemoteDevice) server;
							RemoteService sr = (RemoteService) server.findService(new UDAServiceType("ContentDirectory"));
							if (ts.getIdentity() != null && ts.getIdentity().getDescriptorURL() != null) {
								host = ts.getIdentity().getDescriptorURL().getHost();
								port = ts.getIdentity().getDescriptorURL().getPort();
							}
							if (host.length() == 0) {
								host = sr.getDevice().normalizeURI(sr.getControlURI()).getHost();
								port = sr.getDevice().normalizeURI(sr.getControlURI()).getPort();
							}
						} catch (Exception e) {
						}
					}

					/* Set up URI list */

					String[] urls = null;
					Icon[] resources = server.getIcons();
					if (resources != null) {
						urls = new String[resources.length];
						for (int i = 0; i < resources.length; i++)
							if (resources[i].getUri() != null) {
								urls[i] = "http://" + host;
								if (port > 0)
									urls[i] = urls[i] + ":" + port;
								if (resources[i].getUri().toASCIIString().startsWith("/"))
									urls[i] = urls[i] + resources[i].getUri().toASCIIString();
								else
									urls[i] = urls[i] + "/" + resources[i].getUri().toASCIIString();
							}
					}
					// The last argument is 0, where renderers get 1.
					DLNA_DeviceData devData = new DLNA_DeviceData(fname, uid, model, urls, host, 0);
					out.add(devData);
				} catch (Exception e) {
				}
			}
			return out;
		}
	}

	/*
	 * This function is used to destroy the UPnP controller.
	 */
	public int destroy() {
		// Always returns 0.
		int i = 0;
		// Incremented before lock is taken, so the poller stops at its next generation check.
		generation++;
		synchronized (lock) {
			if (upnpService != null) {
				upnpService.getRegistry().removeListener(registryHandler);
				upnpService.getRegistry().shutdown();
				// With the service and control point cleared, later browse and navigation calls
				// return null or false.
				upnpService = null;
				controlPoint = null;
				Log.w(DebugLog.TAG, "UPnP Controller is destroyed");
			}
			if (context != null) {
				// Unbinds only when a context is held; clearing it makes a second destroy do
				// nothing here.
				context.unbindService(serviceConnection);
				context = null;
			}

			return (i);
		}
	}

	/*
	 * This is the registry class for device discovery.
	 */
	public class RegistryHandler extends DefaultRegistryListener {

		public RegistryHandler() {
		}

		/**
		 * Devices are sorted by the type strings MediaRenderer and MediaServer, and other types
		 * are ignored; the listener is called outside lock and only when a list actually changed,
		 * so a duplicate add is silent.
		 */
		public void addDevice(Device device) {
			int news = 0;
			try {
				if (device != null && device.getType().getType().equals("MediaRenderer")) {
					synchronized (lock) {
						if (!renderers.contains(device)) {
							renderers.add(device);
							news = 1;
						}
					}
					if (news != 0)
						if (listener != null)
							listener.onRenderersChanged();

				} else if (device != null && device.getType().getType().equals("MediaServer")) {
					synchronized (lock) {
						if (!servers.contains(device)) {
							servers.add(device);
							news = 1;
						}
					}
					if (news != 0)
						if (listener != null)
							listener.onServersChanged();
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Removing the selected server clears selectedServer, so browse calls return null until
		 * selectServer is called again; the container history is left as it is.
		 */
		public void removeDevice(Device device) {
			int news = 0;
			try {
				if (device != null && device.getType().getType().equals("MediaRenderer")) {
					synchronized (lock) {
						if (renderers.contains(device)) {
							renderers.remove(device);
							if (selectedRenderer != null && selectedRenderer.equals(device))
								selectedRenderer = null;
							news = 1;
						}
					}

					if (news != 0)
						if (listener != null)
							listener.onRenderersChanged();
				} else if (device != null && device.getType().getType().equals("MediaServer")) {
					synchronized (lock) {
						if (servers.contains(device)) {
							servers.remove(device);
							if (selectedServer != null && selectedServer.equals(device))
								selectedServer = null;
							news = 1;
						}
					}
					if (news != 0)
						if (listener != null)
							listener.onServersChanged();
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void deviceAdded(Registry registry, Device device) {
			// The controller's own lists are updated before the event is passed on to the
			// superclass.
			addDevice(device);
			super.deviceAdded(registry, device);
		}

		@Override
		public void deviceRemoved(Registry registry, Device device) {
			removeDevice(device);
			super.deviceRemoved(registry, device);
		}
	}
}
