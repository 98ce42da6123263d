/*
 * Collects the column names and size limits used by the database code as constants. Several
 * constants resolve to the same column string, so one name such as "name" or "value" serves
 * columns of different records.
 */
package psi.bioreactor.core.db;

/**
 * Database column names collected in a typesafe way.
 *
 */
public final class DatabaseModel {
    
    /**
     * The private constructor keeps this constants-only class from being instantiated.
     */
    private DatabaseModel() {
    }
    
    /**
     * Private base names behind the public aliases below: COL_SERVER_NAME, COL_EXP_NAME,
     * COL_PROP_NAME, COL_ACC_NAME, COL_PROTO_NAME and COL_USER_NAME all equal "name", and
     * COL_ACC_KEY equals "key".
     */
    private static final String COL_KEY = "key";
    private static final String COL_NAME = "name";
    
    public static final String COL_EXP_ID = "exp_id";
    public static final String COL_ACC_ID = "acc_id";
    public static final String COL_SERVER_NAME = COL_NAME;
    public static final String COL_EXP_NAME = COL_NAME;
    public static final String COL_TIME = "time";
    /**
     * COL_PROP_VALUE below has the same string, "value".
     */
    public static final String COL_VALUE = "value";
    public static final String COL_INFO = "info";
    public static final String COL_EVENT_ID = "event_id";
    public static final String COL_MESSAGE = "event";
    public static final String COL_EVENT_EDITABLE = "editable";
    /**
     * Same string as COL_ACC_TYPE, "type".
     */
    public static final String COL_EVENT_TYPE = "type";
    
    public static final String COL_DEVICE_ID = "dev_id";
    public static final String COL_PROP_NAME = COL_NAME;
    public static final String COL_PROP_VALUE = "value";
    
    public static final String COL_GROUP_NAME = "group_name";
    
    public static final String COL_START_TIME = "start";
    public static final String COL_DURATION = "duration";
    public static final String COL_PLANNED_DURATION = "planned_duration";
    public static final String COL_TERMINATION = "termination";
    
    public static final String COL_PROTO_DATA = "proto_data";
    
    public static final String COL_STARTED_BY = "started_by";
    public static final String COL_STOPPED_BY = "stopped_by";
    
    // -------------------- properties for experiment ----------------------------
    public static final String COL_EXP_NOTES = "notes";
    public static final String COL_EXP_ORGANISM = "organism";
    public static final String COL_EXP_MEDIUM = "medium";
    public static final String COL_EXP_INOCULUM = "inoculum";
    public static final String COL_EXP_GASSING = "gassing";
    
    /**
     * Globally-unique accessor key.
     */
    public static final String COL_ACC_KEY = COL_KEY;
    /**
     * Subsystem name identifying source subsystem.
     */
    public static final String COL_SUBSYS = "subsys";
    public static final String COL_ACC_NAME = COL_NAME;
    public static final String COL_UNIT = "unit";
    public static final String COL_COLOR = "color";
    public static final String COL_LINE = "line";
    public static final String COL_FMT = "fmt";
    public static final String COL_SORT = "sort";
    public static final String COL_ACC_TYPE = "type";
    
    public static final String COL_PROTO_ID = "proto_id";
    public static final String COL_PROTO_NAME = COL_NAME;
    /**
     * Same string as COL_CALIB_CREATED, "create_time".
     */
    public static final String COL_PROTO_CREATED = "create_time";

    public static final String COL_USER_ID = "user_id";
    public static final String COL_USER_NAME = COL_NAME;
    public static final String COL_USER_LOGIN = "login";
    public static final String COL_USER_PWD = "pwd";
    public static final String COL_USER_ROLE = "role";
    public static final String COL_USER_EMAIL = "email";
    public static final String COL_USER_NOTIFY = "notify";
    
    public static final String COL_CALIB_ID = "calib_id";
    public static final String COL_CALIB_KEY = "calib_key";
    /**
     * Named "acc_key" here, unlike COL_ACC_KEY, which is "key".
     */
    public static final String COL_CALIB_ACC_KEY = "acc_key";
    public static final String COL_CALIB_NAME = "calib_name";
    public static final String COL_CALIB_ACC_SN = "acc_sn";
    public static final String COL_CALIB_CREATED = "create_time";
    public static final String COL_CALIB_FUNC = "func_type";
    /**
     * Same string as COL_EXP_NOTES.
     */
    public static final String COL_CALIB_NOTES = "notes";
    public static final String COL_CALIB_RAW = "raw";
    public static final String COL_CALIB_STD = "std";
    public static final String COL_CALIB_CONST_ID = "calib_const_id";
    public static final String COL_CALIB_CONST_VALUE = "calib_const_value";

    /**
     * Separate from COL_USER_NAME, which resolves to "name".
     */
    public static final String COL_USER_FULL_NAME = "user_name_full";

    /**
     * Each limit is named after the COL_USER_* constant it goes with, e.g. MAX_USER_EMAIL with
     * COL_USER_EMAIL.
     */
    public static final int MAX_USER_LOGIN = 32;
    public static final int MAX_USER_PWD = 32;
    public static final int MAX_USER_NAME = 128;
    public static final int MAX_USER_ROLE = 32;
    public static final int MAX_USER_EMAIL = 64;
    
    /**
     * Likewise for COL_ACC_KEY and COL_ACC_NAME, with MAX_ACC_UNIT, MAX_ACC_FMT and MAX_ACC_INFO
     * named after COL_UNIT, COL_FMT and COL_INFO.
     */
    public static final int MAX_ACC_KEY = 80;
    public static final int MAX_ACC_NAME = 80;
    public static final int MAX_ACC_UNIT = 32;
    public static final int MAX_ACC_FMT = 8;
    public static final int MAX_ACC_INFO = 80;
    
    public static final int MAX_PROTO_NAME = 128;
    /**
     * Unlike MAX_PROTO_NAME, this limit is stated in bytes; 32_000 is the plain int 32000.
     */
    public static final int MAX_PROTO_SIZE_BYTES = 32_000;

    /** maximal property name size in bytes/chars. */
    public static final int MAX_PROP_NAME = 32;
    /** maximal property value size in bytes/chars. */
    public static final int MAX_PROP_VALUE = 128;
    
    /**
     * MAX_CALIB_KEY and MAX_CALIB_ACC_SN are named after COL_CALIB_KEY and COL_CALIB_ACC_SN;
     * MAX_CALIB_NOTES and MAX_CALIB_NAME are named after COL_CALIB_NOTES and COL_CALIB_NAME.
     */
    public static final int MAX_CALIB_KEY = 12;
    public static final int MAX_CALIB_ACC_SN = 24;
    /**
     * Stated in bytes, like MAX_PROTO_SIZE_BYTES.
     */
    public static final int MAX_CALIB_SIZE_BYTES = 64;
    public static final int MAX_CALIB_NOTES = 256;
    public static final int MAX_CALIB_NAME = 80;

}
