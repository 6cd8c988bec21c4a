package unnamed;

/**
 * Static tables: actor movement speeds (pixels a frame, each dividing the 16 px cell), animation
 * speeds (frames a pose is held), and the (colour, dx, dy) steps GraphicsUtil draws boxes with.
 */
public final class FrameTable {
    /**
     * A cell takes 16 / moveSpeeds[n] frames: speed 2 takes 4 frames.
     */
    public static byte[] moveSpeeds = {1, 2, 4, 8, 16};
    /**
     * Index 0 holds a pose for 8 frames, index 4 for 1.
     */
    public static byte[] animSpeeds = {8, 6, 4, 2, 1};
    /**
     * Three (colour, dx, dy) steps here, two in each table below.
     */
    public static int[] outerSteps = {0x203040, 1, 1, 0x4e5e80, 1, 1, 0x102040, 0, 0};
    public static int[] edgeSteps = {0xc8d0e0, 1, 0, 0x4e5e80, 1, 0};
    public static int[] innerSteps = {0xc8d0e0, 0, 1, 0x4e5e80, 0, 1};
}
