package xyz.calrorix.tv

import android.media.MediaCodecInfo
import android.media.MediaCodecList

/**
 * What this device's own decoders can handle, and whether a stream title
 * fits them. Everything is derived from the device itself.
 */
object DeviceCaps {

    private val decoders: List<MediaCodecInfo> by lazy {
        MediaCodecList(MediaCodecList.REGULAR_CODECS)
            .codecInfos.filter { !it.isEncoder }
    }

    private fun forMime(mime: String): List<MediaCodecInfo> =
        decoders.filter { c -> c.supportedTypes.any { it.equals(mime, true) } }

    /** Any HEVC decoder. */
    val hevc: Boolean by lazy { forMime("video/hevc").isNotEmpty() }

    /** An HEVC decoder that reports Main10 (10-bit) support. */
    val hevc10: Boolean by lazy {
        forMime("video/hevc").any { c ->
            c.getCapabilitiesForType("video/hevc").profileLevels.any {
                it.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10 ||
                it.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10
            }
        }
    }

    /** A Dolby Vision-capable decoder. */
    val dolbyVision: Boolean by lazy {
        forMime("video/dolby-vision").isNotEmpty()
    }

    /** An AV1 decoder. */
    val av1: Boolean by lazy { forMime("video/av01").isNotEmpty() }

    /** Highest frame height an AVC or HEVC decoder supports, 1080 if unknown. */
    val maxHeight: Int by lazy {
        // This is the largest upper height across all AVC and HEVC decoders. A decoder that throws
        // counts as 1080, and having no decoders gives 1080.
        forMime("video/avc").plus(forMime("video/hevc")).maxOfOrNull { c ->
            val mime = c.supportedTypes.first {
                it.equals("video/avc", true) || it.equals("video/hevc", true)
            }
            try {
                c.getCapabilitiesForType(mime).videoCapabilities.supportedHeights.upper
            } catch (_: Exception) { 1080 }
        } ?: 1080
    }

    data class Fit(val ok: Boolean, val height: Int, val reason: String)

    fun fit(text: String): Fit {
        val t = text.lowercase()
        /**
         * The highest tag wins, so a title with both "2160p" and "1080p" counts as 2160. No tag
         * gives 0, which never fails the height check.
         */
        val height = when {
            Regex("2160p|\\b4k\\b|\\buhd\\b").containsMatchIn(t) -> 2160
            "1440p" in t -> 1440
            "1080p" in t -> 1080
            "720p" in t -> 720
            Regex("480p|576p|\\bsd\\b").containsMatchIn(t) -> 480
            else -> 0
        }
        val hevc = Regex("hevc|x265|h\\.?265").containsMatchIn(t)
        val hdr = Regex("10.?bit|hdr10|\\bhdr\\b|main.?10").containsMatchIn(t)
        // A Dolby Vision tag counts only when no HDR/HDR10 tag is present.
        val dv = Regex("\\bdv\\b|dolby.?vision|\\bdovi\\b").containsMatchIn(t) &&
                 !Regex("hdr10|\\bhdr\\b").containsMatchIn(t)
        val av1 = Regex("\\bav1\\b").containsMatchIn(t)

        /**
         * Checks run in order and the first failure sets the reason, so "2160p x265 HDR" on a TV
         * limited to 1080 reports height, not HEVC.
         */
        return when {
            height > maxHeight -> Fit(false, height, "${height}p is more than this TV can show")
            // Qualified because the local av1 and hevc shadow the properties of the same name.
            av1 && !DeviceCaps.av1 -> Fit(false, height, "AV1 isn't supported on this TV")
            dv && !dolbyVision -> Fit(false, height, "Dolby Vision isn't supported on this TV")
            hevc && !DeviceCaps.hevc -> Fit(false, height, "HEVC isn't supported on this TV")
            hevc && hdr && !hevc10 -> Fit(false, height, "10-bit HEVC isn't supported on this TV")
            else -> Fit(true, height, "")
        }
    }
}
