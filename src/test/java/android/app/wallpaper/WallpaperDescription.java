package android.app.wallpaper;

/** Empty stand-in for an SDK 36 class that Robolectric 4.18.1's WallpaperManager shadow names; SDK 35 lacks it. */
public class WallpaperDescription {
}
