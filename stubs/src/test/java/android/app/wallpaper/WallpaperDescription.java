// Stand-in for Android 16's WallpaperDescription, which Robolectric 4.18.1's ShadowWallpaperManager names
// but android-all 15 lacks: without it, WallpaperManager can't load under Robolectric on SDK 35.
package android.app.wallpaper;

public final class WallpaperDescription {
}
