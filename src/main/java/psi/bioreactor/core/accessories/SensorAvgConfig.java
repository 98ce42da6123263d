/*
 * Averaging settings for a sensor: keep the last reading, average the last N readings, or average
 * over a time window, each with a weight. The factories set the mode and its own field. There are
 * two storage forms: a packet map that carries only the fields the mode uses, and a pipe-separated
 * session string that always carries all four.
 */
package psi.bioreactor.core.accessories;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.formatting.MyDecimalFormatter;
import psi.bioreactor.core.scripting.device.IDeviceSubSystem;
import psi.bioreactor.core.utils.NumberParser;

public class SensorAvgConfig implements PacketSerializable {

    public static final String SEP = "|";

    public static final String REGEXP_SEP = "\\|";

    public static final int LAST = 0;

    public static final int AVG_N = 1;

    public static final int AVG_TIME = 2;

    public static SensorAvgConfig createLast() {
        return new SensorAvgConfig();
    }

    public static SensorAvgConfig createN(int measures, double weight) {
        SensorAvgConfig cfg = new SensorAvgConfig(AVG_N, weight);
        cfg.measures = measures;
        return cfg;
    }

    public static SensorAvgConfig createTime(int period, double weight) {
        SensorAvgConfig cfg = new SensorAvgConfig(AVG_TIME, weight);
        cfg.seconds = period;
        return cfg;
    }

    /**
     * These defaults remain for fields a given mode neither sets nor reads.
     */
    public int mode = LAST;

    public int measures = 3;

    public int seconds = 60;

    public double weight = 1.0;

    private SensorAvgConfig() {
        mode = LAST;
    }

    private SensorAvgConfig(int mode, double weight) {
        this.mode = mode;
        this.weight = weight;
    }

    /**
     * LAST writes only the mode; the other modes add their own count or period plus the weight.
     */
    @Override
    public ParBase serialize() {
        ParMap.Builder bld = new ParMap.Builder();
        bld.put("mode", mode);
        if (mode == AVG_TIME) {
            bld.put("time", seconds);
            bld.put("weight", weight);
        } else if (mode == AVG_N) {
            bld.put("measures", measures);
            bld.put("weight", weight);
        }
        return bld.getMap();
    }

    /**
     * Fields not used by the received mode keep their previous values.
     */
    @Override
    public void deserialize(ParBase o) {
        mode = o.get("mode").getInt();
        if (mode == AVG_TIME) {
            seconds = o.get("time").getInt();
            weight = o.get("weight").getDouble();
        } else if (mode == AVG_N) {
            measures = o.get("measures").getInt();
            weight = o.get("weight").getDouble();
        }
    }

    /**
     * Layout is mode|weight|seconds|measures, e.g. createN(5, 0.5) stores "1|0.5|60|5"; the weight
     * goes through the 0.## pattern.
     */
    public void serializeToSession(IDeviceSubSystem sys, String key, ConfigSession cfg) {
        MyDecimalFormatter fmt = new MyDecimalFormatter("0.##");
        cfg.setDeviceSubSysProperty(sys, key, mode + SEP + fmt.format(weight) + SEP + seconds + SEP + measures);
    }

    /**
     * A missing property leaves every field unchanged. The value must have the four parts in
     * serializeToSession order, or indexing strs throws ArrayIndexOutOfBoundsException.
     */
    public void deserializeFromSession(IDeviceSubSystem sys, String key, ConfigSession cfg) {
        String val = cfg.getDeviceSubSysProperty(sys, key, null);
        if (val != null) {
            String strs[] = val.split(REGEXP_SEP);
            mode = NumberParser.parseInt(strs[0]);
            weight = NumberParser.parseDoubleEnUs(strs[1]);
            seconds = NumberParser.parseInt(strs[2]);
            measures = NumberParser.parseInt(strs[3]);
        }
    }

}
