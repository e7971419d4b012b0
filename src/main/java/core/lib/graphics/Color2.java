package core.lib.graphics;

/**
 * An ARGB colour that can be blended with another.
 */
public final class Color2 {

    private final int argb;

    private Color2(int argb) {
        this.argb = argb;
    }

    public static Color2 fromArgb(int argb) {
        return new Color2(argb);
    }

    public int toArgb() {
        return argb;
    }

    /** This colour with weight s and other with weight 1 - s, channel by channel. */
    public Color2 blend(Color2 other, double s) {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (argb >>> shift) & 0xff, b = (other.argb >>> shift) & 0xff;
            out |= ((int) Math.round(a * s + b * (1 - s)) & 0xff) << shift;
        }
        return new Color2(out);
    }
}
