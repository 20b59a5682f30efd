package android.app.wallpaper;

/**
 * Test-only stand-in: Robolectric 4.18.1's ShadowWallpaperManager holds fields of this SDK 36 type,
 * which the SDK 35 android-all jar lacks, so WallpaperManager could not load without it.
 */
public final class WallpaperDescription {
}
