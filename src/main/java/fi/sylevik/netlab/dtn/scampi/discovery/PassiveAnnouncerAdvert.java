package fi.sylevik.netlab.dtn.scampi.discovery;

/**
 * JSON body of a passive advert: local ID and paired CL types/params.
 */
public class PassiveAnnouncerAdvert {
    public String scampi_id;
    public String[] cl_types;
    public String[] cl_params;

    public long session_id;
}
