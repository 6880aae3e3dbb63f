package xyz.calrorix.tv

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// Fetches a small range of each stream, times time-to-first-byte and throughput, and
// grades it against the channel's advertised bitrate, so a source is ranked by
// observed health, not guessed.
object StreamProbe {

    data class Result(val ms: Int, val mbps: Double, val grade: Grade)

    enum class Grade { GOOD, OK, BAD, FAILED }

    // Session cache with a short TTL so a revisit is near-instant without serving a
    // frozen verdict forever (sources move in/out of health over time).
    private const val TTL_MS = 10 * 60 * 1000L
    private val cache = ConcurrentHashMap<String, Pair<Long, Result>>()
    fun cached(url: String): Result? =
        cache[url]?.takeIf { System.currentTimeMillis() - it.first < TTL_MS }?.second

    private const val SAMPLE_BYTES = 512 * 1024 // 512KB sample

    // Probe all streams, at most four at a time, grading by the stream's advertised
    // bitrate where it is positive, else a generic bar. `onEach` fires per stream so
    // the picker can update live.
    suspend fun probeAll(
        items: List<Pair<String, Double>>,
        onEach: (url: String, res: Result) -> Unit,
    ) = coroutineScope {
        val sem = Semaphore(4)
        items.map { (url, rate) ->
            async {
                // A cache hit returns before taking a permit, so revisits never wait for a slot.
                cached(url)?.let { onEach(url, it); return@async } // instant on revisit
                sem.withPermit {
                    // Bound each probe so a black-holed source can't hold a slot forever.
                    val res = withTimeoutOrNull(7_000) { probe(url, rate) } ?: Result(0, 0.0, Grade.FAILED)
                    // Failures and timeouts are cached as well, so a dead source is not probed
                    // again until the TTL lapses.
                    cache[url] = System.currentTimeMillis() to res
                    onEach(url, res)
                }
            }
        }.awaitAll()
    }

    private suspend fun probe(url: String, bitrateMbps: Double): Result = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            val t0 = System.nanoTime()
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5_000; readTimeout = 5_000
                instanceFollowRedirects = true
                // The range is inclusive, so this asks for exactly SAMPLE_BYTES bytes.
                setRequestProperty("Range", "bytes=0-${SAMPLE_BYTES - 1}")
                setRequestProperty("User-Agent", "CalrorixTV")
            }
            val code = conn.responseCode
            if (code !in 200..299) return@withContext Result(0, 0.0, Grade.FAILED)
            // This time includes connecting, any redirects and reading the status line.
            val ms = ((System.nanoTime() - t0) / 1_000_000).toInt() // TTFB

            var read = 0
            val buf = ByteArray(64 * 1024)
            val t1 = System.nanoTime()
            conn.inputStream.use { `in` ->
                while (read < SAMPLE_BYTES) {
                    val n = `in`.read(buf)
                    if (n < 0) break
                    read += n
                    // The cap is checked only after a read returns, so one slow read can run past
                    // it.
                    if (System.nanoTime() - t1 > 3_500_000_000L) break // ~3.5s cap
                }
            }
            // The 0.05 s floor keeps a near-instant read from dividing by almost zero. For
            // example, 512 KB in 10 ms counts as 0.05 s, which gives about 83.9 Mbps.
            val secs = ((System.nanoTime() - t1) / 1_000_000_000.0).coerceAtLeast(0.05)
            val mbps = (read * 8 / 1_000_000.0) / secs

            // With an advertised 5 Mbps, GOOD needs at least 8 Mbps and TTFB under 1500 ms. OK
            // needs at least 5 Mbps.
            val need = if (bitrateMbps > 0) bitrateMbps else 8.0
            val grade = when {
                // Under 32 KB is FAILED however fast it arrived.
                read < 32 * 1024 -> Grade.FAILED           // barely anything arrived
                mbps >= need * 1.6 && ms < 1500 -> Grade.GOOD  // ABR headroom below target TTFB
                mbps >= need * 1.0 -> Grade.OK             // can play, watch for buffering
                else -> Grade.BAD                          // below the stream's own bitrate
            }
            Result(ms, mbps, grade)
        } catch (_: Exception) {
            Result(0, 0.0, Grade.FAILED)
        } finally {
            conn?.disconnect()
        }
    }
}
