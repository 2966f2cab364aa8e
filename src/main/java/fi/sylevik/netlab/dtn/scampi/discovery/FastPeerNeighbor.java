/*
 * Represents one remote peer known from a FastPeerAdvert and opens its bundle streams. When the
 * core calls prepareBundleStreams for a convergence-layer type, the port is looked up in the
 * advert's parallel cl_types/cl_ports arrays and a daemon ConnectWorker resolves the address and
 * connects a TCP socket. On success the streams are stored in open_streams under that type and the
 * core is told through bundleStreamsReady, after which it can fetch them with getBundleInputStream
 * and getBundleOutputStream. ID and bundle support come straight from the advert, so setAdvert
 * must run before nearly every other method.
 */
package fi.sylevik.netlab.dtn.scampi.discovery;

import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.NetworkNeighbor;
import fi.sylevik.netlab.net.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FastPeerNeighbor extends NetworkNeighbor {
    private boolean fresh = false;
    /**
     * Read without a null check by toString, getID, prepareBundleStreams, getBundleSupport and
     * shouldConnect.
     */
    private FastPeerAdvert ad = null;
    /**
     * Assigned in prepareBundleStreams and read later on the worker thread by streamsOpen, so
     * streams can only be reported after that call.
     */
    private Core core = null;
    /**
     * When null, the socket is left to pick its own local address and port.
     */
    private InetAddress bind_addr = null;
    /**
     * Defaults to true, so shouldConnect applies the ID comparison unless this is turned off.
     */
    private boolean tie_breaking = true;

    public void setTieBreaking(boolean tieBreaking) {
        this.tie_breaking = tieBreaking;
    }

    /**
     * Open bundle streams to the remote host.
     */
    private class CLStreams {
        public String type = null;
        public OutputStream out = null;
        public InputStream in = null;
    }

    /**
     * Helper for prepareBundleStreams().
     */
    private class ConnectWorker implements Runnable {
        /**
         * Filled in by prepareBundleStreams before the thread starts; the thread only reads them.
         */
        public FastPeerNeighbor neighbor = null;
        public String cl_type = null;
        public int port = -1;
        public String address = null;
        public InetAddress bind_addr = null;
        
        @Override
        public void run()  {
            CLStreams streams = new CLStreams();
            InetAddress remote_addr = null;
            
            // Resolve the address
            try {
                Util.log_debug("Destination address: " + this.address);
                remote_addr = InetAddress.getByName(this.address);
                // If the remote_addr resolves to an IPv6 scoped address ensure that we use the scope of the bind address.
                if(remote_addr instanceof Inet6Address && bind_addr instanceof Inet6Address) {
                    // Rebuilds the resolved IPv6 address with the bind address's scope ID, so a
                    // link-local peer is reached through the interface being bound to.
                    remote_addr = Inet6Address.getByAddress(remote_addr.getHostAddress(), remote_addr.getAddress(), ((Inet6Address)bind_addr).getScopeId());
                }
                Util.log_debug("Resolved to: " + remote_addr.getHostAddress());
            } catch (UnknownHostException e) {
                Util.log_verbose("Failed to open CL '" + cl_type + "' (" + address + ":" + port + "). (" + e.getMessage() + ")", this);
                return;
            }

            // Connect
            int local_port = Util.findUnusedEphemeralPort(this.bind_addr);
            Socket socket = null;
            try {
                if(bind_addr == null) {
                    socket = new Socket(remote_addr, this.port);
                } else {
                    if(local_port <= 0) {
                        Util.log_error("Couldn't find a free port.", this);
                        return;
                    }
                    socket = new Socket(remote_addr, this.port, bind_addr, local_port);
                }
                streams.in = socket.getInputStream();
                streams.out = socket.getOutputStream();
                streams.type = this.cl_type;
            } catch (IOException e) {
                Util.log_verbose("Failed to open CL '" + cl_type + "' (" + address + ":" + port + "). (" + e.getMessage() + ")", this);
                Util.log_debug("remote_addr: " + remote_addr.getHostAddress() +
                               ", remote port: " + this.port +
                               ", bind_addr: " + bind_addr +
                               ", local port: " + local_port, this);
                return;
            }
            // Reached only after both streams were obtained and the type was set.
            neighbor.streamsOpen(streams);
        }
    }

    public FastPeerNeighbor() {
    }

    public void setAdvert(FastPeerAdvert ad) {
        this.ad = ad;
    }

    public FastPeerAdvert getAdvert() {
        return this.ad;
    }

    /**
     * Set the state as "fresh". Not used by this class itself.
     * @param fresh the state.
     */
    public void setFresh(boolean fresh) {
        this.fresh = fresh;
    }

    /**
     * Poll "freshness". See setFresh().
     * @return the state of this.fresh.
     */
    public boolean isFresh() {
        return this.fresh;
    }

    public void setBindAddress(InetAddress addr) {
        this.bind_addr = addr;
    }

    /**
     * Keyed by CL type; a second successful connect for the same type replaces the earlier entry.
     * Written by worker threads and read by the core's callers, hence a concurrent map.
     */
    private Map<String, CLStreams> open_streams = new ConcurrentHashMap<String, CLStreams>();

    private void streamsOpen(CLStreams streams) {
        this.open_streams.put(streams.type, streams);
        this.core.bundleStreamsReady(this, streams.type);
    }

    @Override
    public String toString() {
        return this.ad.scampi_id + " : " + this.ad.ip;
    }

    @Override
    public void prepareBundleStreams(Core core, String type) {
        this.core = core;

        ConnectWorker worker = new ConnectWorker();
        worker.neighbor = this;
        worker.cl_type = type;
        worker.bind_addr = this.bind_addr;
        // First matching type wins. With cl_types ["tcp","udp"] and cl_ports [7000,7001], type
        // "udp" gives port 7001.
        for(int i = 0; i < this.ad.cl_types.length; ++i) {
            if(this.ad.cl_types[i].equals(type)) {
                worker.port = this.ad.cl_ports[i];
                break;
            }
        }

        // An unlisted type leaves the port at -1; an advertised port of 0 is rejected as well.
        if(worker.port <= 0) {
            Util.log_error("Couldn't find CL '" + type + "'.", this);
            return;
        }

        worker.address = this.ad.ip;

        // Connecting happens off the caller's thread, so this method returns before the socket
        // exists; daemon status keeps the thread from holding the JVM open.
        Thread t = new Thread(worker, "FastPeerNeighbor - connect");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public InputStream getBundleInputStream(String type) {
        // Null until the worker has reported this type through streamsOpen.
        CLStreams streams = this.open_streams.get(type);
        if(streams == null) {
            Util.log_error("No streams ready for '" + type + "'. Something is "
                         + "probably bugged.", this);
            return null;
        }
        return streams.in;
    }

    @Override
    public OutputStream getBundleOutputStream(String type) {
        CLStreams streams = this.open_streams.get(type);
        if(streams == null) {
            Util.log_error("No streams ready for '" + type + "'. Something is "
                         + "probably bugged.", this);
            return null;
        }
        return streams.out;
    }

    @Override
    public void resolveID(Core core) {
        // The ID is already in the advert, so resolution completes at once.
        core.resolvedNeighborID(this);
    }

    @Override
    public String getID() {
        return this.ad.scampi_id;
    }

    @Override
    public void setID(String ID) {
        // The ID is fixed by the advert; the value passed in is discarded.
        Util.log_debug("Tried to setID() on FastPeerNeighbor. Something's "
                     + "probably bugged.", this);
    }

    @Override
    public void resolveBundleSupport(Core core) {
        core.resolvedBundleSupport(this);
    }

    @Override
    public Collection<BundleSupportRecord> getBundleSupport() {
        // One record per advertised type, e.g. "tcp" with port 7000 becomes ("tcp", "port=7000").
        List<BundleSupportRecord> ret = new ArrayList<BundleSupportRecord>(this.ad.cl_types.length);
        for(int i = 0; i < this.ad.cl_types.length; ++i) {
            BundleSupportRecord r = new BundleSupportRecord(this.ad.cl_types[i], "port=" + this.ad.cl_ports[i]);
            ret.add(r);
        }
        return ret;
    }

    @Override
    public boolean shouldConnect(Core core, String type) {
        if(!this.tie_breaking) {
            return true;
        }
        // Lexicographic String.compareTo: local "a" seeing remote "b" gets true, while "b" seeing
        // "a" gets false, so only the peer with the smaller ID connects; equal IDs make both sides
        // return false.
        return this.ad.scampi_id.compareTo(core.getSCAMPIID().toString()) > 0;
    }
}
