/*
 * Static helpers for lights: mapping a light name to a graph color, taking the name part of a key,
 * looking a light up by channel and converting an intensity to a DAC value.
 */
package psi.bioreactor.core.accessories;

import java.awt.Color;
import java.util.Map;

public class Lights {

    /**
     * Trailing digits, dashes, underscores and '#' are stripped first, so "red-2" gives RED. A
     * purely numeric name such as "#3" becomes a gray of 24 * max(2, 9 - 3) = 144; index 7 or more
     * gives 48. Any other unknown name gives LIGHT_GRAY.
     */
    public static Color getColor(String lightName) {
        if (lightName == null) return Color.BLACK;

        String rawName = lightName;
        lightName = lightName.replaceAll("[\\-0-9_#]+$", "");
        switch (lightName.toLowerCase()) {
            case "white":
                return Color.LIGHT_GRAY;
            case "red":
                return Color.RED;
            case "blue":
                return Color.BLUE;
            case "green":
                return Color.GREEN;
            case "ir":
                return Color.RED.darker();
            default:
                if (lightName.isEmpty() && rawName.matches("#?[0-9]+")) {
                    lightName = rawName;
                }
                if (lightName.startsWith("#")) {
                    lightName = lightName.substring(1);
                }
                try {
                    int idx = Integer.parseInt(lightName);
                    int x = 24 * Math.max(2, 9 - idx);

                    return new Color(x, x, x);
                } catch (NumberFormatException err) {
                    return Color.LIGHT_GRAY;
                }
        }
    }

    /**
     * Takes the text after the last dash, so "light-red" gives "red"; a key without a dash gives
     * null.
     */
    public static String getLightName(String lightKey) {
        int idx = lightKey.lastIndexOf('-');
        if (idx >= 0) {
            return lightKey.substring(idx + 1);
        } else {
            return null;
        }
    }

    public static <T extends Light> T getByChannel(Map<Integer, T> lightsMap, int channel) {
        return lightsMap.get(channel);
    }

    /**
     * Non-positive intensity gives 0. Uncalibrated, intensity is a percent of maxDac: 50 with 1023
     * gives 511. Calibrated, calib holds c0, c1, c2 of intensity = c0 + c1*d + c2*d^2, solved for
     * d.
     */
    public static int intensityToDac(double intensity, int maxDac, double[] calib, boolean isCalibrated) {
        if (intensity <= 0) {
            return 0;
        }

        if (!isCalibrated) {
            return (int) (intensity * (maxDac / 100.0));
        }

        // Calibration values.
        double calibA = calib[2];
        double calibB = calib[1];
        double calibC = calib[0];

        // With no quadratic term the linear form is inverted directly, e.g. calib {0, 2, 0} and
        // intensity 100 give 50.
        if (calibA == 0) {
            return (int) ((intensity - calibC) / calibB);
        } else {
            // Takes the "+" root of the quadratic formula, then clamps it into 0..maxDac.
            double result = (-calibB + Math.sqrt(calibB * calibB - (4 * calibA * (calibC - intensity)))) / (2 * calibA);
            if (result > maxDac) {
                result = maxDac;
            }

            if (result < 0) {
                result = 0;
            }
            return (int) result;
        }
    }
}
