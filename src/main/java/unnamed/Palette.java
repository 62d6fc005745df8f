/*
 * Shared ARGB colour constants; the ACCENT values are aliases for entries of PALETTE.
 */
package unnamed;

public interface Palette {
    /**
     * Entry 0 is fully transparent; every other entry has full alpha.
     */
    public final static int[] PALETTE = new int[] {
        0,
        0xff566c11,
        0xff78a22f,
        0xff8cc63f,
        0xffa0ce67,
        0xffc8df8e,
        0xffdae7a2,
        0xffe8efbc,
        0xfff8fcff,
        0xff03180d,
        0xffffffff,
        0xffffdf8e
    };
    
    public final static int ACCENT_1 = PALETTE[5];
    public final static int ACCENT_2 = PALETTE[1];
    public final static int ACCENT_3 = PALETTE[3];
    public final static int ACCENT_4 = PALETTE[7];
    public final static int ACCENT_5 = PALETTE[9];
    public final static int ACCENT_6 = PALETTE[11];
}
