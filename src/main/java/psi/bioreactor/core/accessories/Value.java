/*
 * Holds one measured number with its unit and an optional valid range, where NaN marks a value,
 * minimum or maximum as not set. The static helpers do the shared arithmetic: they convert between
 * raw numbers and percentages of a maximum, strip unit decorations for display, and compare
 * doubles at a given decimal precision. The object can be sent and rebuilt as a four-entry map
 * through serialize and deserialize, and it can be bound to XML through its annotated fields.
 */
package psi.bioreactor.core.accessories;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.scripting.accessories.IValue;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "value")
public class Value implements IValue, PacketSerializable {
    @XmlElement
    private String unit;
    /**
     * A value of NaN means no reading has been set yet. Every constructor except the copy
     * constructor starts the value this way, unless it is given a number.
     */
    @XmlElement
    private double value;
    // If specified, min and max represent valid range of values
    @XmlElement
    private double min;
    @XmlElement
    private double max;

    /**
     * All fields stay unset: the unit is null, and the value, min and max are NaN.
     */
    public Value() {
        this(null, Double.NaN, Double.NaN);
    }

    public Value(String unit) {
        this(unit, Double.NaN, Double.NaN);
    }

    public Value(String unit, double min, double max) {
        this.unit = unit;
        this.min = min;
        this.max = max;
        value = Double.NaN;
    }

    /**
     * The unit is left null here. Only deserialize turns a missing unit into "".
     */
    public Value(double val, double min, double max) {
        this.min = min;
        this.max = max;
        value = val;
    }

    /**
     * A null argument leaves the Java defaults: the unit is null and value, min and max are 0.0,
     * not NaN.
     */
    public Value(Value scalar) {
        if (scalar != null) {
            unit = scalar.unit;
            min = scalar.min;
            max = scalar.max;
            value = scalar.value;
        }
    }


    @Override
    public double getValue() {
        return value;
    }

    @Override
    public String getUnit() {
        return unit;
    }

    /**
     * Units starting with "_" show as empty. Otherwise any text from the first '@' on is cut off,
     * so "ml@foo" gives "ml" and "ml" stays "ml".
     */
    public static String getUserUnit(String xunit) {
        if (xunit == null) {
            return null;
        }
        if (xunit.startsWith("_")) {
            return "";
        } else {
            final int idx = xunit.indexOf('@');
            if (idx >= 0) {
                return xunit.substring(0, idx);
            } else {
                return xunit;
            }
        }
    }

    @Override
    public String getUserUnit() {
        return getUserUnit(unit);
    }

    /**
     * This is the value as a percentage of max. For example, value 25 with max 50 gives 50. It
     * throws if the value is set but max is NaN or 0.
     */
    @Override
    public double getValuePerc() {
        return convertIntensity(value, max);
    }

    public void setValue(double curr) {
        this.value = curr;
    }

    @Override
    public ParBase serialize() {
        ParMap.Builder bld = new ParMap.Builder();
        serializeInt(bld);
        return bld.getMap();
    }

    public void serializeInt(ParMap.Builder bld) {
        bld.put("value", value);
        bld.put("min", min);
        bld.put("max", max);
        bld.put("unit", unit);
    }

    /**
     * All four keys must be present in the map. A null unit becomes "", unlike the constructors,
     * which keep null.
     */
    @Override
    public void deserialize(ParBase map) {
        value = map.get("value").getDouble();
        min = map.get("min").getDouble();
        max = map.get("max").getDouble();
        unit = map.get("unit").getString();
        if (unit == null) {
            unit = "";
        }
    }

    @Override
    public double getMax() {
        return max;
    }

    public void setMax(double maxP) {
        max = maxP;
    }

    @Override
    public double getMin() {
        return min;
    }

    public void setMin(double minP) {
        min = minP;
    }

    /**
     * The inverse of convertIntensity: 50 percent of max 200 gives 100. It throws when max is NaN.
     */
    public static double convertPercents(double perc, double max) {
        if (Double.isNaN(max)) {
            throw new IllegalArgumentException("convertPercents(): Max not set");
        }
        return perc * max / 100D;
    }

    public void setUnit(String unitP) {
        unit = unitP;
    }

    public String toString() {
        return "val=" + value + " " + unit;
    }

    public static double convertIntensity(double intensity, double max) {
        // The NaN check comes before the max check, so an unset value gives NaN even when max is
        // missing or 0.
        if (Double.isNaN(intensity)) {
            return Double.NaN;
        }
        if (Double.isNaN(max) || max == 0) {
            throw new IllegalArgumentException("convertIntensity(): Max not set or equals 0");
        }
        return 100D * intensity / max;
    }

    /**
     * Return true for equal boolean or null values, false otherwise.
     *
     * @param v1 value1
     * @param v2 value2
     */
    public static boolean valuesEqual(Boolean v1, Boolean v2) {
        return Objects.equals(v1, v2);
    }

    public static boolean valuesEqual(double v1, double v2, int precision) {
        return valuesCompare(v1, v2, precision) == 0;
    }

    /**
     * Returns a negative, zero or positive result. Two NaNs compare equal. A precision of 0
     * compares rounded whole numbers. A positive precision scales both values by 10^precision
     * before rounding: at precision 2, 1.234 and 1.2349 both round to 123 and count as equal. A
     * negative precision compares the exact doubles.
     */
    public static int valuesCompare(double v1, double v2, int precision) {
        if (Double.isNaN(v1)) {
          return Double.isNaN(v2) ? 0 : 1;  // NaN sorts after numbers
        }
        if (Double.isNaN(v2)) {
          return Double.isNaN(v1) ? 0 : -1; // NaN sorts after numbers
        }

        if (precision == 0) {
            // NOTE: Value double 1.0000000001 is always different double from value 1.0000000009 ... round will not do equal
            // but comparison of rounded longs will do
            return Long.compare(Math.round(v1), Math.round(v2));
        } else if (precision > 0) {
            final int pow = (int)Math.pow(10, precision);
            return Long.compare(Math.round(v1 * pow), Math.round(v2 * pow));
        } else {
            return Double.compare(v1, v2);
        }
    }
}
