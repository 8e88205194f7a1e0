/*
 * Static tables pair numeric file ids with source paths, by index, and record which ids each file
 * calls.
 */
package adrt;

public class ADRTMetadata {
    public static int FILE_IDS[] = { 359, 363, 364, 3063, 3070 };
    public static String FILE_NAMES[] = { "com/mgifhcq/tool/AnimatedGifEncoder.java", "com/mgifhcq/tool/R.java", "com/mgifhcq/tool/BuildConfig.java", "com/mgifhcq/tool/HelloJni.java", "com/mgifhcq/tool/GifFlen.java" };
    /**
     * Index 3 (id 3063) calls id 359; null means no calls.
     */
    public static int FILE_CALLED_FILES[][] = { null, null, null, { 359 }, null };
    /**
     * Five rows, one per id, each starting null.
     */
    public static int FILE_CALLING_FILES[][] = new int[5][];
}
