package com.tordetro.model.ref;

/**
 * Node type codes of a job's nodes. A table node is profiled; every other node is a rule.
 */
public class RefNodeType {
    public final static String TABLE = "TBL";

    /** A null nodeType returns false. */
    public static boolean isTable(String nodeType) {
        return TABLE.equalsIgnoreCase(nodeType);
    }
}
