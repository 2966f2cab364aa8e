package fi.sylevik.netlab.dtn.scampi.discovery;

/**
 * The JSON advert a FastPeerAnnouncer sends and a FastPeerDiscoverer reads.
 */
public class FastPeerAdvert {
    public String scampi_id;
    public String ip;
    public String destination_ip;
    public String[] cl_types;
    public int[] cl_ports;
    public long disc_id;
    public long seq_no;
}
