package net.fenrirel.android.cip.stubs;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's wallpaper service behind WallpaperManager.setBitmap. Robolectric
 * 4.18.1's own WallpaperManager names an SDK 36 class in its method signatures and fails under
 * SDK 35 (NoClassDefFoundError android/app/wallpaper/WallpaperDescription). There is no screen:
 * each new wallpaper only gets the next id, which setBitmap returns as the system service does.
 */
@Implements(WallpaperManager.class)
public class WallpaperManagerStandIn {
    private static final AtomicInteger lastId = new AtomicInteger();

    @Implementation
    protected int setBitmap(Bitmap bitmap, Rect visibleCropHint, boolean allowBackup, int which) {
        return lastId.incrementAndGet();
    }
}
