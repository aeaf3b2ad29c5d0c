package android.app.wallpaper; /** Named by Robolectric 4.18.1's wallpaper shadow; absent at SDK 35. */ public final class WallpaperDescription {}
