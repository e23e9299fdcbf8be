package gov.priretec.pmel.tws.client;

/**
 * Consolidated location for constants used to query TWS Message service methods.
 */
public abstract class MessageConstants {
    /**
     * Operation parameter.
     */
    public static final String p_OP = "op";
    /** Event ID parameter. */
    public static final String p_EID = "eid";
    /** Solution ID parameter. */
    public static final String p_SID = "sid";
    /** Mini-ID or solution specifics parameter. */
    public static final String p_SPEC = "spec";
    /** Client messaging identifier */
    public static final String p_CLIENT = "client";
    /** Also simulation or sim.  The purpose of simulation results */
    public static final String p_MODEL = "model";
    /** Also model or simulation.  The purpose of simulation results */
    public static final String p_SIM = "sim";
    /** Signature element in query */
    public static final String p_SIG = "sig";
    /** Destination type. */
    public static final String p_DEST = "dest";

    // Result file elements
    /** Result file name. */
    public static final String p_NAME = "name";
    /** MOST version string. */
    public static final String p_MOST_VERSION = "most";
    /** Grid version string. */
    public static final String p_GRID_VERSION = "grids";
    /** Simulation/Model description. */
    public static final String p_DESCRIPTION = "desc";
    /** Message request identifier definer */
    public static final String p_REQUEST_ID = "REQUEST_ID";
    /** Ticket identifier (request results tracking). */
    public static final String p_TICKET_ID = "TICKET_ID";
    /** Date created */
    public static final String p_CREATE = "CREATED";
    /** Request-side output filter */
    public static final String p_FILTER = "FILTER";
    /** Request status parameter */
    public static final String p_STATUS = "STATUS";
    /** Stage executed parameter */
    public static final String p_STAGE = "STAGE";
    /** Remote list of request messages */
    public static final String p_LIST = "LIST";
    /** Request message */
    public static final String p_MSG = "MSG";
}
