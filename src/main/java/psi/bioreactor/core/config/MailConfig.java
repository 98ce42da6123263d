/*
 * Holds mail settings as a map of arbitrary values under string keys. Callers fill it with put
 * using the CFG_ keys and read it back through typed getters that fall back to a default when a
 * key is absent. serialize ships the whole map as a packet map, and deserialize rebuilds it from
 * one.
 */
package psi.bioreactor.core.config;

import java.util.HashMap;
import java.util.Map;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;

/**
 * Mail configuration is a simple map of important JavaMail properties.<br>
 *
 */
public class MailConfig implements PacketSerializable {
    
    // TODO: -- GMAIL
    //  POP3 settings: pop.gmail.com Use SSL: yes Port: 995
    //  SMTP settings: smtp.gmail.com Requires SSL: yes Requires TLS: yes (if available) Requires authentication: yes Port for SSL: 465 Port for TLS/STARTTLS: 587
    
    public static final String TPL_NONE = "none";
    public static final String TPL_CUSTOM = "custom";
    public static final String TPL_GMAIL = "gmail";

    // typical configuration properties
    public static final String CFG_TEMPLATE = "template";
    
    public static final String CFG_PROTOCOL = "transport.protocol";
    public static final String CFG_HOST = "host";
    public static final String CFG_PORT = "port";
    public static final String CFG_AUTH = "auth";
    public static final String CFG_USER = "user";
    public static final String CFG_PWD = "pwd";
    
    public static final String CFG_CONN_TIMEOUT = "connectiontimeout";
    public static final String CFG_TIMEOUT = "timeout";
    
    public static final String CFG_START_TLS = "smtp.starttls.enable";

    // ------------------------------------------------------------
    public final Map<String, Object> properties = new HashMap<>();

    public void put(String key, Object value) {
        properties.put(key, value);
    }
    
    public String get(String key, String def) {
        Object val = properties.get(key);
        return val == null ? def : val.toString();
    }

    /**
     * The stored value must already be an Integer; a string such as "25" is not parsed, and the
     * cast throws ClassCastException.
     */
    public Integer getInt(String key, int def) {
        Object val = properties.get(key);
        return (Integer)(val == null ? def : val);
    }

    /**
     * As with getInt, a stored "true" string is not parsed, and the Boolean cast throws
     * ClassCastException.
     */
    public Boolean getBool(String key, boolean def) {
        Object val = properties.get(key);
        return (Boolean)(val == null ? def : val);
    }
    
    // ------------------------------------------------------------
    @Override
    public ParBase serialize() {
        return new ParMap(properties);
    }

    @Override
    public void deserialize(ParBase o) {
        // Clearing first means keys missing from the packet do not carry over from the previous
        // contents.
        properties.clear();
        for (String key : o.getKeys()) {
            properties.put(key, o.get(key).getValue());
        }
    }

}
