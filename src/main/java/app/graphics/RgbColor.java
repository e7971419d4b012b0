package app.graphics;

/**
 * An ARGB colour with float channels (0..255), for mixing colours: scaled and summed for a
 * weighted blend, or blended half and half.
 */
public final class RgbColor {
	public final float alpha;
	public final float red;
	public final float green;
	public final float blue;

	private RgbColor(float alpha, float red, float green, float blue) {
		this.alpha = alpha;
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public static RgbColor of(int argb) {
		return new RgbColor((argb >>> 24) & 0xff, (argb >> 16) & 0xff, (argb >> 8) & 0xff, argb & 0xff);
	}

	/** Every channel times factor, alpha included. */
	public RgbColor scale(float factor) {
		return new RgbColor(alpha * factor, red * factor, green * factor, blue * factor);
	}

	public RgbColor plus(RgbColor other) {
		return new RgbColor(alpha + other.alpha, red + other.red, green + other.green, blue + other.blue);
	}

	/** The colour half way between this one and other. */
	public RgbColor blend(RgbColor other) {
		return scale(0.5f).plus(other.scale(0.5f));
	}

	public int toArgb() {
		return (channel(alpha) << 24) | (channel(red) << 16) | (channel(green) << 8) | channel(blue);
	}

	private static int channel(float value) {
		return Math.max(0, Math.min(255, Math.round(value)));
	}
}
