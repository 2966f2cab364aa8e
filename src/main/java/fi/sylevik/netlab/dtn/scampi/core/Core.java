/*
 * Runs a router node. start builds the identity, temp folder, both bundle caches, the location and
 * the client API server from the settings. It then watches the interfaces the modules name,
 * starting discoverers, announcers and bundle services as addresses appear and queuing their
 * removal as addresses go. Work from discoverers, links, ServLib and the address timer reaches the
 * router as CoreEvent objects in one priority queue, taken one at a time by the event loop thread.
 * Neighbour handling runs from a resolved ID through bundle support to TCPCL links, which
 * addBundleLink groups by node ID in SCAMPINeighbor objects and offers the stored bundles.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.dtn.scampi.core.NeighborController.DiscoveryRecord;
import fi.sylevik.netlab.dtn.scampi.core.events.APIClientDisconnectedEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.APIClientDiscoveryRegistrationEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.APIClientPublishEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.APIClientSeekEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.APIClientSendMessageEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.AddressRemovedEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.BaseEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.EventCache;
import fi.sylevik.netlab.dtn.scampi.core.events.NeighborFoundEvent;
import fi.sylevik.netlab.dtn.scampi.discovery.BaseAnnouncer;
import fi.sylevik.netlab.dtn.scampi.discovery.BundleSupportRecord;
import fi.sylevik.netlab.dtn.scampi.discovery.GenericDiscoverer;
import fi.sylevik.netlab.dtn.scampi.locationservices.FixedLocation;
import fi.sylevik.netlab.dtn.scampi.locationservices.Location;
import fi.sylevik.netlab.net.Util;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * The router. It reads its settings, makes its identity, caches and client API server, runs the
 * discoverers, announcers and bundle services named in the settings on the addresses of their
 * interfaces, and runs the event loop: one thread that takes events, the highest priority first.
 * The router's state is touched on that thread only; callbacks from other threads are queued to
 * it.
 */
public class Core implements ServLibListener, DiscoveryListener {

	/**
	 * Namespaces of the settings file that the router itself reads.
	 */
	public static final String NS_CORE = "Core";
	public static final String NS_IDENTITY = "Identity";
	public static final String NS_SERVLIB = "ServLib";
	public static final String NS_LOCAL_CACHE = "LocalCache";
	public static final String NS_PERSISTENT_CACHE = "PersistentCache";
	public static final String NS_LOCATION = "Location";

	/**
	 * Keys of the Core namespace. The first three hold lists of module namespaces, and each module
	 * namespace gives its class and the interface it runs on.
	 */
	public static final String SETTING_DISCOVERERS = "discoverers";
	public static final String SETTING_ANNOUNCERS = "announcers";
	public static final String SETTING_BUNDLE_SERVICES = "bundleServices";
	public static final String SETTING_FILE_BACKING_THRESHOLD = "fileBackingThreshold";
	public static final String SETTING_PASSIVE_MODE = "passiveMode";
	public static final String SETTING_CLASS = "class";
	public static final String SETTING_INTERFACE = "interface";

	/**
	 * How often the addresses of the modules' interfaces are looked at, in ms.
	 */
	public static final long ADDRESS_CHECK_INTERVAL = 2000;

	/**
	 * Priority of runOnEventLoop tasks. The queue takes higher values first, so these wait behind
	 * events with larger priorities and go before smaller ones, such as the address check at 0.
	 */
	private static final int TASK_PRIORITY = 1000;

	/**
	 * Runs a piece of the Core's own work on the event loop.
	 */
	private static class TaskEvent extends BaseEvent {
		private Runnable task;

		TaskEvent(Runnable task) {
			this.task = task;
			setPriority(TASK_PRIORITY);
		}

		public void process() {
			task.run();
		}
	}

	private Settings settings = null;
	private File base_dir = null;
	private Identity identity = null;
	private File tmp_dir = null;
	/**
	 * The default holds unless the Core namespace sets fileBackingThreshold.
	 */
	private long file_backing_threshold = 100000;
	private boolean passive_mode = false;
	private BundleCache local_cache = null;
	private BundleCache persistent_cache = null;
	private Location location = null;
	private ServLib servlib = null;

	private EventCache event_cache = new EventCache();
	/**
	 * The comparator is reversed, so the largest priority comes out first; equal priorities fall
	 * back to CoreEvent's own ordering. The queue is unbounded, so adding never blocks the
	 * caller's thread.
	 */
	private PriorityBlockingQueue<CoreEvent> events = new PriorityBlockingQueue<CoreEvent>(64,
			Comparator.comparingInt(CoreEvent::getPriority).reversed().thenComparing(Comparator.naturalOrder()));
	/**
	 * Daemon threads, so background tasks never keep the JVM running; the cached pool reuses idle
	 * threads.
	 */
	private ExecutorService background = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "Core background");
		t.setDaemon(true);
		return t;
	});
	private Timer address_timer = null;

	/**
	 * Other threads read this list through getAllNeighbors, so every change and search here locks
	 * it.
	 */
	private List<SCAMPINeighbor> neighbors = new ArrayList<SCAMPINeighbor>();
	/**
	 * Maps a node ID to its record, in insertion order. learned_via maps the ID of a record taken
	 * from a neighbour's list to that neighbour's ID, so the record can be dropped when the
	 * neighbour is lost.
	 */
	private Map<String, DiscoveryRecord> discovery_list = new LinkedHashMap<String, DiscoveryRecord>();
	private Map<String, String> learned_via = new HashMap<String, String>();
	private List<APIClientHandler> discovery_seekers = new LinkedList<APIClientHandler>();
	/**
	 * Maps a service name to the clients seeking it; a list stays in the map after it is emptied.
	 */
	private Map<String, List<APIClientHandler>> service_seekers = new HashMap<String, List<APIClientHandler>>();

	/**
	 * Maps an interface name to the addresses its modules were started on; the three maps below
	 * hold the running modules for each address.
	 */
	private Map<String, Set<InetAddress>> interfaces = new HashMap<String, Set<InetAddress>>();
	private Map<InetAddress, Collection<Discoverer>> discoverers = new HashMap<InetAddress, Collection<Discoverer>>();
	private Map<InetAddress, Collection<Announcer>> announcers = new HashMap<InetAddress, Collection<Announcer>>();
	private Map<InetAddress, Collection<BundleService>> bundle_services = new HashMap<InetAddress, Collection<BundleService>>();

	public static void main(String[] args) {
		if (args.length != 1) {
			// Exits with 2 on bad arguments and 1 on a settings error; other exceptions leave main
			// as they are.
			System.err.println("Usage: java -jar scampi-jar-with-dependencies.jar <settings file>");
			System.exit(2);
		}
		try {
			new Core(args[0]).start();
		} catch (SettingsException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Reads the settings file; relative paths in it are taken from the file's folder.
	 */
	public Core(String settingsPath) throws SettingsException {
		this.settings = new Settings(settingsPath);
		// The path is made absolute first, so a bare file name still has a parent folder, the
		// working directory.
		this.base_dir = new File(settingsPath).getAbsoluteFile().getParentFile();
	}

	/**
	 * A view of one namespace that answers null for every key when the namespace is missing.
	 */
	private Settings namespace(String ns) {
		Settings s = new Settings(settings);
		s.setDefaultNamespace(ns);
		return s;
	}

	public void start() throws SettingsException {
		// The identity comes first, because ServLib and every module started later are given it.
		identity = new RSASHA1Identity();
		identity.setRootDir(base_dir);
		identity.initFromSettings(settings.getSettingsForNamespace(NS_IDENTITY));

		Settings core = namespace(NS_CORE);
		String tmp = namespace(NS_SERVLIB).getSetting(ServLib.TMP_DIR_SETTING);
		// The ServLib tmp folder setting, "tmp" when missing, is resolved against the settings
		// folder; start fails if the folder cannot be made.
		tmp_dir = new File(base_dir, tmp == null ? "tmp" : tmp);
		if (!tmp_dir.isDirectory() && !tmp_dir.mkdirs())
			throw new SettingsException("Cannot create the temp folder '" + tmp_dir + "'.");
		if (core.containsSetting(SETTING_FILE_BACKING_THRESHOLD))
			file_backing_threshold = core.getLongSetting(SETTING_FILE_BACKING_THRESHOLD);
		// Only the text "true", in any letter case, turns passive mode on; a missing setting
		// leaves it off.
		passive_mode = "true".equalsIgnoreCase(core.getSetting(SETTING_PASSIVE_MODE));

		// Each cache reads its size from its own namespace.
		local_cache = new BundleCache(settings.getSettingsForNamespace(NS_LOCAL_CACHE), new FIFOCacheManager());
		persistent_cache = new BundleCache(settings.getSettingsForNamespace(NS_PERSISTENT_CACHE), new FIFOCacheManager());
		location = FixedLocation.fromSettings(namespace(NS_LOCATION));

		// The loop thread is not a daemon, so it keeps the JVM alive after main returns.
		Thread loop = new Thread(this::runEventLoop, "Core event loop");
		loop.start();

		servlib = new ServLib(identity.toString());
		servlib.initFromSettings(namespace(NS_SERVLIB));
		servlib.addListener(this);
		servlib.start();

		// Every interface named by any module starts with an empty address set, so the first check
		// treats each of its current addresses as new.
		for (String ns : modules()) {
			String iface = settings.getSetting(ns, SETTING_INTERFACE);
			if (iface != null)
				interfaces.put(iface, new HashSet<InetAddress>());
		}
		// The first check runs right here on the starting thread. After that, the daemon timer
		// queues a check every ADDRESS_CHECK_INTERVAL ms, starting one interval after this call.
		checkAddresses();
		address_timer = new Timer("Core address watch", true);
		address_timer.schedule(new TimerTask() {
			public void run() {
				// Below every other event, so that what is already queued is handled first.
				TaskEvent check = new TaskEvent(Core.this::checkAddresses);
				check.setPriority(0);
				enqueueEvent(check);
			}
		}, ADDRESS_CHECK_INTERVAL, ADDRESS_CHECK_INTERVAL);

		Util.log_normal("Router up, node ID " + identity.toString() + ".", this);
	}

	private void runEventLoop() {
		while (true) {
			CoreEvent e;
			try {
				// An interrupt is ignored, and the loop goes back to waiting.
				e = events.take();
			} catch (InterruptedException ex) {
				continue;
			}
			// A failing event is logged with its stack trace and the loop moves on; release is
			// still called for it.
			try {
				e.process();
			} catch (RuntimeException ex) {
				Util.log_error("Event " + e.getClass().getSimpleName() + " failed (" + ex + ").", this);
				ex.printStackTrace();
			}
			e.release();
		}
	}

	public void enqueueEvent(CoreEvent e) {
		// Callable from any thread; the event runs later on the loop thread, in priority order.
		events.add(e);
	}

	void runOnEventLoop(Runnable task) {
		// A new TaskEvent each time, not one from the event cache.
		enqueueEvent(new TaskEvent(task));
	}

	public void scheduleBackgroundTask(Runnable task) {
		// For work too slow for the event loop. It runs on a pool thread, so any result that
		// touches router state goes back through runOnEventLoop.
		background.execute(task);
	}

	//*** Modules and addresses ***//

	private List<String> modules() {
		// Module namespaces in list order: discoverers, then announcers, then bundle services. A
		// missing list is skipped, and a namespace listed twice appears twice.
		List<String> ret = new ArrayList<String>();
		for (String key : new String[] { SETTING_DISCOVERERS, SETTING_ANNOUNCERS, SETTING_BUNDLE_SERVICES }) {
			Collection<String> list = settings.getList(NS_CORE, key);
			if (list != null)
				ret.addAll(list);
		}
		return ret;
	}

	/**
	 * Starts the modules of each new address of the watched interfaces, and stops those of each
	 * address that has gone.
	 */
	private void checkAddresses() {
		// An interface that is missing or down counts as having no addresses, so all its known
		// addresses are dropped. One whose addresses cannot be read is left as it was until the
		// next check.
		for (Map.Entry<String, Set<InetAddress>> e : interfaces.entrySet()) {
			Set<InetAddress> now = new HashSet<InetAddress>();
			try {
				NetworkInterface ni = NetworkInterface.getByName(e.getKey());
				if (ni != null && ni.isUp())
					now.addAll(Collections.list(ni.getInetAddresses()));
			} catch (SocketException ex) {
				Util.log_error("Cannot read the addresses of '" + e.getKey() + "' (" + ex.getMessage() + ").", this);
				continue;
			}
			addressesChanged(e.getKey(), now);
		}
	}

	void addressesChanged(String iface, Set<InetAddress> now) {
		Set<InetAddress> known = interfaces.get(iface);
		for (InetAddress a : now) {
			// add is true only for an address not yet known, so modules start once per address.
			// Example: with known {A, B} and now {B, C}, modules start on C and A is removed.
			if (known.add(a))
				startModules(iface, a);
		}
		// Iterates a copy because addresses are removed from the live set inside the loop.
		for (InetAddress a : new ArrayList<InetAddress>(known)) {
			if (now.contains(a))
				continue;
			known.remove(a);
			Util.log_normal("Address " + a.getHostAddress() + " removed.", this);
			// Only an AddressRemovedEvent is queued here; nothing in this method stops the
			// address's modules.
			AddressRemovedEvent ev = (AddressRemovedEvent) event_cache.getObject(AddressRemovedEvent.class,
					AddressRemovedEvent.PRIORITY);
			ev.setCore(this);
			ev.setAddress(a);
			enqueueEvent(ev);
		}
	}

	/**
	 * Makes one instance of each module that runs on the interface, for this address. One that
	 * refuses the address is logged and skipped.
	 */
	private void startModules(String iface, InetAddress address) {
		for (String ns : modules()) {
			// A namespace with no interface setting never matches, since equals with null is
			// false.
			if (!iface.equals(settings.getSetting(ns, SETTING_INTERFACE)))
				continue;
			String name = ns + " on " + address.getHostAddress();
			try {
				// The class named by the class setting is built through its no-argument
				// constructor. A missing class setting makes forName throw NullPointerException,
				// which the catch below handles.
				Object m = Class.forName(settings.getSetting(ns, SETTING_CLASS)).getDeclaredConstructor().newInstance();
				Settings s = settings.getSettingsForNamespace(ns);
				if (m instanceof Discoverer) {
					// A Discoverer must also be a GenericDiscoverer, and an Announcer a
					// BaseAnnouncer; anything that is neither is cast to BundleService. A failed
					// cast lands in the catch, and the module is skipped.
					GenericDiscoverer d = (GenericDiscoverer) m;
					d.setScampiID(identity);
					d.setBindAddress(address);
					d.setListener(this);
					d.initFromSettings(s);
					d.startDiscovering();
					// Added to the active list only after it started, so a module that failed to
					// start is not kept.
					getActiveDiscoverersForAddress(address).add(d);
				} else if (m instanceof Announcer) {
					BaseAnnouncer a = (BaseAnnouncer) m;
					a.setScampiID(identity);
					a.setBindAddress(address);
					a.initFromSettings(s);
					a.startAnnouncing();
					getActiveAnnouncersForAddress(address).add(a);
				} else {
					BundleService b = (BundleService) m;
					// Core and address are set before initFromSettings.
					b.setCore(this);
					b.setBindAddress(address);
					b.initFromSettings(s);
					b.start();
					getActiveBundleServicesForAddress(address).add(b);
				}
				Util.log_normal("Started " + name + ".", this);
			} catch (SettingsException | ReflectiveOperationException | ClassCastException | NullPointerException e) {
				Util.log_normal("Skipping " + name + " (" + e + ").", this);
			}
		}
	}

	public Collection<Discoverer> getActiveDiscoverersForAddress(InetAddress address) {
		// Makes the empty list on first use and returns the live one, so callers add to it or
		// remove from it in place.
		return discoverers.computeIfAbsent(address, a -> new ArrayList<Discoverer>());
	}

	public Collection<Announcer> getActiveAnnouncersForAddress(InetAddress address) {
		return announcers.computeIfAbsent(address, a -> new ArrayList<Announcer>());
	}

	public Collection<BundleService> getActiveBundleServicesForAddress(InetAddress address) {
		return bundle_services.computeIfAbsent(address, a -> new ArrayList<BundleService>());
	}

	//*** Neighbours ***//

	public void notifyNeighborFound(Discoverer discoverer, NetworkNeighbor neighbor) {
		// Taken from the event cache with the literal priority 1000, the same value as
		// runOnEventLoop tasks.
		NeighborFoundEvent e = (NeighborFoundEvent) event_cache.getObject(NeighborFoundEvent.class, 1000);
		e.setCore(this);
		e.setNeighbor(neighbor);
		e.setDiscoverer(discoverer);
		enqueueEvent(e);
	}

	public void notifyNeighborLost(Discoverer discoverer, NetworkNeighbor neighbor) {
		runOnEventLoop(() -> {
			Util.log_normal("Lost neighbour " + neighbor.getID() + ".", this);
			// The neighbour's own record goes first, then every record learned through it.
			// learned_via is cleaned last because the second step looks it up. Links and the
			// SCAMPINeighbor are not touched here.
			discovery_list.remove(neighbor.getID());
			discovery_list.keySet().removeIf(id -> neighbor.getID().equals(learned_via.get(id)));
			learned_via.values().removeIf(neighbor.getID()::equals);
		});
	}

	/**
	 * The neighbour's ID is known: it goes on the discovery list, and its bundle support is
	 * resolved next.
	 */
	public void resolvedNeighborID(NetworkNeighbor neighbor) {
		runOnEventLoop(() -> {
			String id = neighbor.getID();
			DiscoveryRecord r = discovery_list.get(id);
			// A direct sighting replaces a missing record or one learned over more hops, and it is
			// no longer tied to a relay, so losing that relay will not drop it. Example: a record
			// with hopcount 3 learned via X becomes hopcount 1 with no learned_via entry.
			if (r == null || r.hopcount > 1) {
				learned_via.remove(id);
				r = new DiscoveryRecord();
				r.ID = id;
				r.hopcount = 1;
				discovery_list.put(id, r);
			}
			// The timestamp is refreshed and seekers are told on every resolution, even when the
			// record was kept.
			r.timestamp = System.currentTimeMillis();
			sendDiscoveryUpdate(r);
			neighbor.resolveBundleSupport(this);
		});
	}

	public void resolvedBundleSupport(NetworkNeighbor neighbor) {
		runOnEventLoop(() -> {
			for (BundleSupportRecord r : neighbor.getBundleSupport()) {
				String type = r.getConvergenceLayerType();
				// Only TCPCL records are acted on, and the neighbour decides whether this side
				// should connect.
				if (TCPCLBundleLink.TYPE.equals(type) && neighbor.shouldConnect(this, type))
					neighbor.prepareBundleStreams(this, type);
			}
		});
	}

	public void bundleStreamsReady(NetworkNeighbor neighbor, String type) {
		runOnEventLoop(() -> {
			// Streams of any other type are ignored.
			if (!TCPCLBundleLink.TYPE.equals(type))
				return;
			TCPCLBundleLink link = new TCPCLBundleLink(this, neighbor);
			neighbor.addLink(link);
			link.start();
		});
	}

	/**
	 * A link is up: the SCAMPINeighbor of its ID (made on its first link) takes it, and every
	 * stored bundle but those kept cache-only in passive mode is offered to it.
	 */
	public void addBundleLink(BundleLink link) {
		String id = link.getNeighbor().getID();
		// A link without an ID cannot be grouped under a neighbour, so it is logged and left out.
		if (id == null) {
			Util.log_error("A link connected to a neighbour with no ID.", this);
			return;
		}
		SCAMPINeighbor sn = getSCAMPINeighbor(id);
		if (sn == null) {
			sn = new SCAMPINeighbor(this);
			sn.setID(id);
			// Added under the lock because other threads read the neighbour list.
			synchronized (neighbors) {
				neighbors.add(sn);
			}
			Util.log_normal("New neighbour " + id + ".", this);
		}
		sn.addNetworkNeighbor(link.getNeighbor());
		sn.addBundleLink(link);
		// Every stored bundle from both caches, except cache-only ones, is offered at priority
		// 1000.
		for (CoreBundle b : getAllBundles()) {
			if (!b.isCacheOnly())
				sn.addToAllLinks(b, 1000);
		}
	}

	/**
	 * The live collection; callers synchronize on it.
	 */
	public Collection<SCAMPINeighbor> getAllNeighbors() {
		return neighbors;
	}

	public SCAMPINeighbor getSCAMPINeighbor(String id) {
		// A linear search under the list's lock; returns null when no neighbour has the ID.
		synchronized (neighbors) {
			for (SCAMPINeighbor n : neighbors) {
				if (n.getID().equals(id))
					return n;
			}
		}
		return null;
	}

	//*** Discovery ***//

	public Collection<DiscoveryRecord> getDiscoveryList() {
		// A copy, so callers may keep it or walk it while the list changes.
		return new ArrayList<DiscoveryRecord>(discovery_list.values());
	}

	public void addDiscoverySeeker(APIClientHandler handler) {
		// A handler is registered at most once, yet it gets the whole current list on each call;
		// later changes arrive through sendDiscoveryUpdate.
		if (!discovery_seekers.contains(handler))
			discovery_seekers.add(handler);
		for (DiscoveryRecord r : discovery_list.values())
			handler.getSender().sendDiscoveryUpdate(r);
	}

	/**
	 * A record from a neighbour's discovery list is kept while it is the lowest hop count of its
	 * node, and goes when that neighbour is lost.
	 */
	public void addLearnedDiscoveryRecord(DiscoveryRecord record, String via) {
		DiscoveryRecord old = discovery_list.get(record.ID);
		// && binds before ||, so a record is taken when none is known, or when the known one has a
		// hopcount above 1 and the new hop count is no higher. Example: known hopcount 3 via A and
		// new hopcount 2 via B gives a replacement, now via B. A known hopcount of 1 is never
		// replaced here.
		if (old == null || old.hopcount > 1 && record.hopcount <= old.hopcount) {
			discovery_list.put(record.ID, record);
			learned_via.put(record.ID, via);
			sendDiscoveryUpdate(record);
		}
	}

	public void sendDiscoveryUpdate(DiscoveryRecord record) {
		for (APIClientHandler h : discovery_seekers)
			h.getSender().sendDiscoveryUpdate(record);
	}

	public Location getLocation() {
		return location;
	}

	//*** Bundles and clients ***//

	public BundleCache getLocalCache() { return local_cache; }

	public BundleCache getLocalPersistentCache() { return persistent_cache; }

	public Collection<CoreBundle> getAllBundles() {
		// A new list with the local cache's bundles first; changes to it do not reach the caches.
		List<CoreBundle> ret = new ArrayList<CoreBundle>(local_cache.getBundles());
		ret.addAll(persistent_cache.getBundles());
		return ret;
	}

	public CoreBundle getBundleForID(String id) {
		// The first match wins, so the local cache is searched before the persistent one.
		for (CoreBundle b : getAllBundles()) {
			if (b.getUniqueID().equals(id))
				return b;
		}
		return null;
	}

	public void addServiceSeeker(String service, APIClientHandler handler) {
		// A handler is added to a service's list at most once.
		List<APIClientHandler> list = service_seekers.computeIfAbsent(service, s -> new LinkedList<APIClientHandler>());
		if (!list.contains(handler))
			list.add(handler);
	}

	public void removeServiceSeeker(APIClientHandler handler) {
		// Emptied lists stay in the map; getServiceSeekers and hasAPIClientsForService treat them
		// as having no seekers.
		for (List<APIClientHandler> list : service_seekers.values())
			list.remove(handler);
	}

	public boolean hasAPIClientsForService(String service) {
		return !getServiceSeekers(service).isEmpty();
	}

	public Collection<APIClientHandler> getServiceSeekers(String service) {
		List<APIClientHandler> list = service_seekers.get(service);
		// A copy in both cases, so the caller can iterate while seekers come and go.
		return list == null ? new LinkedList<APIClientHandler>() : new ArrayList<APIClientHandler>(list);
	}

	public void giveSCAMPIMessageTo(APIClientHandler handler, String service, CoreBundle bundle) {
		// The bundle records the handler before the message is queued to the client's sender.
		bundle.addAPI(handler);
		handler.getSender().sendSCAMPIMessage(bundle.getSCAMPIMessage(), service);
	}

	//*** ServLibListener: client requests become events ***//

	public void seekService(APIClientHandler handler, String service) {
		// Each ServLib request below runs on the caller's thread and only fills a cached event and
		// queues it; the work happens when the event loop processes it.
		APIClientSeekEvent e = (APIClientSeekEvent) event_cache.getObject(APIClientSeekEvent.class,
				APIClientSeekEvent.PRIORITY);
		e.setCore(this);
		e.setAPIClient(handler);
		e.setService(service);
		enqueueEvent(e);
	}

	public void clientDiscoveryRegistration(APIClientHandler handler) {
		APIClientDiscoveryRegistrationEvent e = (APIClientDiscoveryRegistrationEvent) event_cache.getObject(
				APIClientDiscoveryRegistrationEvent.class, APIClientDiscoveryRegistrationEvent.PRIORITY);
		e.setCore(this);
		e.setApiClient(handler);
		enqueueEvent(e);
	}

	public void sendMessage(APIClientHandler handler, String service, byte[] data) {
		APIClientSendMessageEvent e = (APIClientSendMessageEvent) event_cache.getObject(
				APIClientSendMessageEvent.class, APIClientSendMessageEvent.PRIORITY);
		e.setCore(this);
		e.setAPIClient(handler);
		e.setService(service);
		e.setData(data);
		enqueueEvent(e);
	}

	public void publishReceived(String service, SCAMPIMessageInternal message) {
		APIClientPublishEvent e = (APIClientPublishEvent) event_cache.getObject(APIClientPublishEvent.class,
				APIClientPublishEvent.PRIORITY);
		e.setCore(this);
		e.setMessage(message);
		e.setService(service);
		enqueueEvent(e);
	}

	public void clientDisconnected(APIClientHandler handler) {
		APIClientDisconnectedEvent e = (APIClientDisconnectedEvent) event_cache.getObject(
				APIClientDisconnectedEvent.class, APIClientDisconnectedEvent.PRIORITY);
		e.setCore(this);
		e.setHandler(handler);
		enqueueEvent(e);
	}

	/**
	 * ServLib does not make these requests.
	 */
	public void advertiseService(APIClientHandler handler, String service) { }

	public void sendBundle(APIClientHandler handler, String service, byte[] data) { }

	public void floatContentBuffer(APIClientHandler handler, String service, byte[] data, int hops) { }

	public void floatContentPath(APIClientHandler handler, String service, String path, int hops) { }

	//*** Accessors ***//

	public EventCache getEventCache() { return event_cache; }

	public Identity getSCAMPIID() { return identity; }

	public Settings getSettings() { return settings; }

	public File getTmpDir() { return tmp_dir; }

	public long getFileBackingThreshold() { return file_backing_threshold; }

	public boolean isPassiveMode() { return passive_mode; }
}
