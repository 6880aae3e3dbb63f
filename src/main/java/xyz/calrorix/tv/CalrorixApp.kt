/*
 * Supplies the app-wide Coil image loader. The memory cache is capped at 12% of available memory,
 * and the disk cache holds 80 MiB in the "img" folder of the cache directory.
 */
package xyz.calrorix.tv

import android.app.Application
import android.graphics.Bitmap
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.CachePolicy

class CalrorixApp : Application(), ImageLoaderFactory {
    /**
     * With respectCacheHeaders(false), the disk cache keeps images whatever the server's cache
     * headers say. Crossfade is off, so images appear without a fade.
     */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.12).build() }
        .diskCache { DiskCache.Builder().directory(cacheDir.resolve("img")).maxSizeBytes(80L * 1024 * 1024).build() }
        .bitmapConfig(Bitmap.Config.RGB_565)
        // RGB_565 halves the memory of each decoded bitmap at the cost of the alpha channel.
        .allowRgb565(true)
        .crossfade(false)
        .networkCachePolicy(CachePolicy.ENABLED)
        .respectCacheHeaders(false)
        .build()
}
