/*
 * Serves a fixed advert over TCP to any client that connects. initFromSettings validates the port,
 * creates a ServerSocketThread registered with this object as listener, and serializes the local
 * ID with the configured bundle service types and parameters into a prebuilt buffer.
 * startAnnouncing runs the server socket on its own thread; each accepted socket reaches
 * newSocket, which starts a ClientHandler that writes the buffer and closes the connection. The
 * bind address and SCAMPI ID are read during initFromSettings, so both must be set beforehand.
 */
package fi.sylevik.netlab.dtn.scampi.discovery;

import com.google.gson.Gson;

import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;
import fi.sylevik.netlab.net.ServerSocketListener;
import fi.sylevik.netlab.net.ServerSocketThread;
import fi.sylevik.netlab.net.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * This announcer listens for TCP connections and sends its advert to every
 * client that connects.
 */
public class PassiveAnnouncer extends BaseAnnouncer implements ServerSocketListener {

    public static final String SETTING_BUNDLE_SERVICE_TYPES = "bundleServiceTypes";
    public static final String SETTING_BUNDLE_SERVICE_PARAMS = "bundleServiceParams";
    public static final String SETTING_LISTENING_PORT = "port";

    private String advert = null;
    private byte[] buffer = null;
    private ServerSocketThread server_socket = null;
    private Thread socket_thread = null;

    private static long MAGIC = 27142664779358208L;
    
    /**
     *
     * @param settings
     * @throws SettingsException can be thrown by super.initFromSettings(), this.setupServerSocket() and this.setupAdvert()
     */
    @Override
    public void initFromSettings(Settings settings) throws SettingsException {
        // Must come first; the two setup steps run in this order and either can abort
        // initialization with a SettingsException.
        super.initFromSettings(settings);
        this.setupServerSocket(settings);
        this.setupAdvert(settings);
    }

    /**
     *
     * @param settings
     * @throws SettingsException thrown when the port setting is out of range
     */
    private void setupServerSocket(Settings settings) throws SettingsException {
        // Read at initialization, so a bind address set afterwards has no effect on the listening
        // socket.
        InetAddress bindAddr = super.getBindAddress();

        int port = settings.getIntSetting(SETTING_LISTENING_PORT);
        // Accepts 1 through 65535; zero and negatives are rejected.
        if(port <= 0 || port > 65535) {
            throw new SettingsException("Invalid value for '" + settings.getNamespace() + "." + SETTING_LISTENING_PORT + "'. Expected 1..65535, found '" + port + "'.");
        }

        ServerSocketThread sst = new ServerSocketThread(port, bindAddr);
        sst.addListener(this);
        this.server_socket = sst;
    }

    /**
     *
     * @param settings
     * @throws SettingsException
     *  - if either <code>bundleServiceTypes</code> or <code>bundleServiceParams</code> is missing from the settings.
     *  - if the number of bundle service types and parameters don't match.
     */
    private void setupAdvert(Settings settings) throws SettingsException {
        String typesStr = settings.getSetting(SETTING_BUNDLE_SERVICE_TYPES);
        if(typesStr == null) {
            throw new SettingsException("No bundle services to advertise. "
                    + "Please add '" + settings.getNamespace() + "."
                    + SETTING_BUNDLE_SERVICE_TYPES + "' to your configuration.");
        }
        // "tcp,udp" gives ["tcp","udp"]; parameters pair with types by index, e.g.
        // "port=7000,port=7001".
        String[] types = typesStr.split(",");

        String paramsStr = settings.getSetting(SETTING_BUNDLE_SERVICE_PARAMS);
        if(paramsStr == null) {
            throw new SettingsException("No parameters given. "
                    + "Please add '" + settings.getNamespace() + "."
                    + SETTING_BUNDLE_SERVICE_PARAMS + "' to your configuration.");
        }
        String[] params = paramsStr.split(",");

        // Trailing empty pieces are dropped by split, so counts are compared after that.
        if(types.length != params.length) {
            throw new SettingsException("Number of bundle service types must "
                    + "match the number of parameters. Please make sure '" + settings.getNamespace() + "."
                    + SETTING_BUNDLE_SERVICE_TYPES + "' and '" + settings.getNamespace() + "."
                    + SETTING_BUNDLE_SERVICE_PARAMS + "' match in your "
                    + "configuration.");
        }

        String scampiID = super.scampi_id.toString();

        PassiveAnnouncerAdvert ad = new PassiveAnnouncerAdvert();
        ad.scampi_id = scampiID;
        ad.cl_types = types;
        ad.cl_params = params;
        Gson gson = new Gson();
        this.advert = gson.toJson(ad);

        // Buffer layout: 8-byte magic, 4-byte advert length, advert
        this.buffer = new byte[this.advert.getBytes().length + 12];

        int i = 0;
        Util.write8Bytes(this.buffer, i, MAGIC);
        i += 8;

        Util.write4Bytes(this.buffer, i, this.advert.getBytes().length);
        i += 4;

        System.arraycopy(this.advert.getBytes(), 0, this.buffer, i, this.advert.getBytes().length);
    }

    @Override
    public void startAnnouncing() {
        // Only the first call starts the server thread; later calls just log.
        if(this.socket_thread == null) {
            this.socket_thread = new Thread(this.server_socket);
            this.socket_thread.start();
        } else {
            Util.log_debug("Attempted to start passive announcer when it was already runnin.", this);
        }
    }

    @Override
    public void pauseAnnouncing() {
        Util.log_debug("pauseAnnouncing() not implemented for this announcer.", this);
    }

    @Override
    public void stopAnnouncing() {
        Util.log_debug("stopAnnouncing() not implemented for this announcer.", this);
    }

    public void newSocket(Socket s) {
        // Every handler receives the same buffer and only reads it.
        Thread t = new Thread(new ClientHandler(s, this.buffer));
        t.start();
    }

    public void error(String error, boolean fatal) {
        // Logged at the same level whether or not the error is fatal.
        Util.log_debug("ServerSocket failed (" + error + ").", this);
    }


    private class ClientHandler implements Runnable {
        private Socket socket = null;
        private byte[] data = null;

        public ClientHandler(Socket s, byte[] data) {
            this.socket = s;
            this.data = data;
        }

        @Override
        public void run() {
            try {
                OutputStream sout = this.socket.getOutputStream();
                // The whole advert is sent and the connection closed; the client is expected to
                // use the length field to know how much to read.
                sout.write(this.data);
                sout.flush();
                sout.close();
                this.socket.close();
            } catch (IOException e) {
                Util.log_verbose("Error: " + e.getMessage(), this);
                // Closing is still attempted after a write failure, and any error from it is
                // ignored.
                try { this.socket.close(); } catch (IOException x) { }
            }
        }


    }
}
