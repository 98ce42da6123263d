/*
 * Maps a light wavelength in nanometres, or a frequency converted to one, to an approximate RGB
 * Color. fColor turns a frequency into a wavelength and delegates to wvColor. wvColor finds the
 * band that holds the wavelength and sets piecewise-linear channel values and an intensity factor.
 * It then scales the channels by that factor and by the caller's gamma, and builds the Color from
 * the floats.
 */
package psi.bioreactor.core.utils;

import java.awt.Color;

public final class WaveLength {
    private WaveLength() {
    }

    public static Color fColor(float freq, float gamma) {
        // c = 299792.47 km/s
        return wvColor(299792.47f / freq, gamma);
    }

    /*
     * Algorithm for converting light wavelengths
     * in nanometers into RGB, components scaled to 0 - 1.
     */
    public static Color wvColor(float wl, float gamma) {
        float r, g, b, s;
        r = g = b = 0; // black
        s = 1;
        // Upper band edges: the first edge at or above wl picks the band, and Float.MAX_VALUE
        // catches every larger finite value. A NaN matches no edge and keeps the last band, which
        // is black.
        float[] bands = {380, 420, 440, 490, 510, 580, 645, 700, 780, Float.MAX_VALUE};
        int band = bands.length - 1;
        for (int i = 0; i < bands.length; i++) {
            if (wl <= bands[i]) {
                band = i;
                break;
            }
        }
        switch (band) {
            case 0: // wl <= 380
                r = 0;
                g = 0;
                b = 0;
                s = 0;
                break;
            case 1: // 380 < wl <= 420
                // The red falloff runs from 0.5 at 410 nm to 0.333 at 420 nm and continues into
                // band 2, reaching 0 at 440 nm.
                r = (440 - wl) / 60;
                g = 0;
                b = 1;
                // Intensity rises linearly from 0.3 at 380 nm to 1.0 at 420 nm.
                s = 0.3f + 0.7f * (wl - 380) / 40;
                break;
            case 2: // 420 < wl <= 440
                r = (440 - wl) / 60;
                g = 0;
                b = 1;
                break;
            case 3: // 440 < wl <= 490
                r = 0;
                // For example, 465 nm gives g = (465 - 440) / 50 = 0.5, a blue-cyan mix.
                g = (wl - 440) / 50;
                b = 1;
                break;
            case 4: // 490 < wl <= 510
                r = 0;
                g = 1;
                b = (510 - wl) / 20;
                break;
            case 5: // 510 < wl <= 580
                r = (wl - 510) / 70;
                g = 1;
                b = 0;
                break;
            case 6: // 580 < wl <= 645
                r = 1;
                g = (645 - wl) / 65;
                b = 0;
                break;
            case 7: // 645 < wl <= 700
                r = 1;
                g = 0;
                b = 0;
                break;
            case 8: // 700 < wl <= 780
                r = 1;
                g = 0;
                b = 0;
                // Intensity falls from 1.0 at 700 nm to 0.3 at 780 nm.
                s = 0.3f + 0.7f * (780 - wl) / 80;
                break;
            case 9: // 780 < wl
                r = 0;
                g = 0;
                b = 0;
                s = 0;
        }
        // Let the intensity fall off near the vision limits
        s *= gamma;
        r *= s;
        g *= s;
        b *= s;

        return new Color(r, g, b);
    }
}
