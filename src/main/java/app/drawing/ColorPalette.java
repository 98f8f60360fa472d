package app.drawing;

/**
 * A convenient set of color values for palettes used by default.
 */
public enum ColorPalette
{
	/**
	 * Some default color palettes
	 */
	NONE(0, true, null),
	FULL_PALETTE(1, true, null),
	/**
	 * For these palettes colors holds the full colour list; for NONE and FULL_PALETTE it is null.
	 */
	LABEL(2, false, new int[]
	{ 0xFFFFFFFF, 0x00FFFFFF, 0xFFFFFFFE, 0x00000000, 0x000063B5, 0x00E30000, 0x000EA100, 0x00FF8C00,
			0x008A4E00, 0x008800CC, 0x00FFFF00, 0xFFFFFFFD, 0x0085840C, 0x00888888, 0x00008BD1,
			0x000AD100 }),
	BC2E(3, false, new int[]
	{ 0xFF007500, 0xFF00B000, 0xFF00F000, 0xFF750000, 0xFFB00000, 0xFFF00000, 0xFF000075, 0xFF0000B0,
			0xFF0000F0 }),
	HEATMAP_MARKER(4, false, new int[]
	{ 0xff0000, 0xFF8C00, 0xFFEE00, 0x4CFF00, 0xFFE5, 0x9DFF, 0x2AFF, 0x7B00FF, 0xFF00BF }),
	HEATMAP(5, false, new int[]
	{ 0xFFFFFFFF, 0xFF0000, 0xFF8C00, 0xFFEE00, 0x4CFF00, 0xFFE5, 0x9DFF, 0x2AFF, 0x7B00FF,
			0xFF00BF }),
	POLYGON_MARKING(6, false, new int[]
	{ 0xFDFF37, 0x24FE2C, 0x27FDFD, 0xF912F9, 0x1100F8, 0xFA1F24, 0x147D7F, 0x7F7F7D, 0x00000,
			0xFFFFFF }),
	HELITECH(7, false, new int[]
	{ 0xff0000, 0x00000000, 0x009900 });

	/**
	 * A unique identifier for this palette
	 */

	private final int code;

	public final boolean bounded;

	/**
	 * If non-null contains the definition of this palette
	 */
	public final int[] colors;

	/**
	 * Codes must stay unique, because fromCode returns the first palette whose code matches.
	 */
	private ColorPalette(final int code, final boolean bounded, final int[] colors)
	{
		this.code = code;
		this.bounded = bounded;
		this.colors = colors;
	}

	/**
	 * Gets a palette from its code.
	 */
	public static ColorPalette fromCode(final int code)
	{
		for (final ColorPalette value : ColorPalette.values())
		{
			if (value.code == code)
			{
				return value;
			}
		}
		return null;
	}
}
