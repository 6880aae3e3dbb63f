// The stand-in page's data set: catalog rows, titles (a series with two seasons), streams,
// continue watching items per profile, and the account's other devices.
package xyz.calrorix.tv.stub

import org.json.JSONArray
import org.json.JSONObject

object Data {
    private fun movie(id: String, name: String, year: String, runtime: String, rating: String, genres: List<String>, text: String) =
        JSONObject().put("id", id).put("type", "movie").put("name", name).put("releaseInfo", year).put("runtime", runtime)
            .put("imdbRating", rating).put("genres", JSONArray(genres)).put("description", text).put("cast", JSONArray(listOf("Mara Lind", "Theo Vance")))

    private val movies = listOf(
        movie("m1", "Harbor Lights", "2021", "112 min", "7.4", listOf("Drama"), "A lighthouse keeper's last winter on the coast."),
        movie("m2", "The Quiet Orbit", "2019", "98 min", "6.9", listOf("Sci-Fi"), "Two engineers, one failing station."),
        movie("m3", "Paper Foxes", "2022", "105 min", "7.1", listOf("Comedy"), "A forger and a florist plan one honest job."),
        movie("m4", "Northbound", "2018", "121 min", "6.5", listOf("Thriller"), "A night train, a missing bag."),
        movie("m5", "Salt and Ember", "2023", "94 min", "7.8", listOf("Drama"), "A cook reopens her mother's kitchen."),
    )

    private fun episode(show: String, season: Int, n: Int, title: String) = JSONObject()
        .put("id", "$show:$season:$n").put("title", title).put("season", season).put("episode", n)
        .put("overview", "Episode $n of season $season.").put("runtime", "45 min").put("released", "2024-0$season-1${n}T00:00:00Z")

    private val series = listOf(
        JSONObject().put("id", "s1").put("type", "series").put("name", "Lantern Street").put("releaseInfo", "2023–")
            .put("imdbRating", "8.1").put("description", "Neighbours on one street keep each other's secrets.")
            .put("genres", JSONArray(listOf("Drama"))),
        JSONObject().put("id", "s2").put("type", "series").put("name", "Tidewater").put("releaseInfo", "2020")
            .put("imdbRating", "7.2").put("description", "A fishing town and its flood year."),
    )

    private val episodes = mapOf(
        "s1" to listOf(episode("s1", 2, 1, "New Tenants"), episode("s1", 1, 1, "The Lamp"), episode("s1", 1, 2, "Keys"),
            episode("s1", 1, 3, "Rain"), episode("s1", 2, 2, "Fuses")),
        "s2" to listOf(episode("s2", 1, 1, "High Water"), episode("s2", 1, 2, "Sandbags")),
    )

    fun all(): List<JSONObject> = movies + series

    /** Home's rows: (key, title, type, catalog path on the stand-in's server); the first is a top 10. */
    fun rows() = listOf(
        listOf("top-movies", "Top 10 movies today", "movie", "/top10/movie.json"),
        listOf("series", "Popular series", "series", "/catalog/series/popular.json"),
        listOf("movies", "New movies", "movie", "/catalog/movie/new.json"),
    )

    /** The titles of a catalog path; the top 10 carries ranks. */
    fun catalog(path: String): List<JSONObject> = when {
        path.startsWith("/top10/") -> movies.mapIndexed { i, m -> JSONObject(m.toString()).put("rank", i + 1) }
        path.contains("/series/") -> series
        path.contains("/movie/") -> movies.reversed()
        else -> emptyList()
    }

    fun meta(id: String): JSONObject? {
        val base = all().firstOrNull { it.optString("id") == id } ?: return null
        val full = JSONObject(base.toString())
        episodes[id]?.let { full.put("videos", JSONArray(it)) }
        // Similar titles carry posters on the stand-in's server.
        full.put("similar", JSONArray(all().filter { it.optString("id") != id && it.optString("type") == base.optString("type") }
            .map { JSONObject(it.toString()).put("poster", "${PageServer.base}/art/${it.optString("id")}.png") }))
        return full
    }

    /**
     * Streams of a movie or an episode: a 1080p web release, a 4K HDR one, a 720p one, a dead one;
     * Salt and Ember (m5) has none.
     */
    fun streams(id: String): List<JSONObject> {
        if (id == "m5") return emptyList()
        val name = all().firstOrNull { it.optString("id") == id.substringBefore(':') }?.optString("name")?.replace(' ', '.') ?: id
        val file = id.replace(':', '-')
        fun s(q: String, title: String, path: String, rate: Double, match: Int = 0) = JSONObject()
            .put("url", PageServer.base + path).put("addon", "Stand-in").put("name", "Stand-in $q").put("title", title)
            .put("quality", q).put("filename", "$title.mkv").put("bitrate", rate)
            .put("match", match).put("matchWhy", if (match > 0) "your usual release" else "").put("matchExact", match > 0)
        return listOf(
            s("720p", "$name.720p.BluRay.x264.ES", "/stream/$file-720.wav", 0.5),
            s("4K", "$name.2160p.HDR.DV.HEVC.Atmos.MULTI", "/stream/$file-2160.wav", 1.0),
            s("1080p", "$name.1080p.WEB-DL.DDP5.1.x264 🇬🇧", "/stream/$file-1080.wav", 0.5, match = 16),
            s("1080p", "$name.1080p.CAM", "/gone/$file.wav", 0.5),
        )
    }

    fun continueFor(profile: String): MutableList<JSONObject> = if (profile == "p1") mutableListOf(
        JSONObject().put("k", "cw-m3").put("id", "m3").put("t", "movie").put("sh", "").put("n", "Paper Foxes")
            .put("a", "").put("p", 1800).put("d", 6300).put("next", 0),
        JSONObject().put("k", "cw-s1").put("id", "s1:1:2").put("t", "series").put("sh", "Lantern Street").put("n", "Lantern Street · S1E2")
            .put("a", "").put("p", 0).put("d", 2700).put("next", 1),
    ) else mutableListOf()

    fun devices() = listOf(
        JSONObject().put("id", "d-living").put("profile", "Ben").put("device", "Living room TV"),
        JSONObject().put("id", "d-phone").put("profile", "").put("device", "Pixel phone"),
    )

    /** A party code for the n-th room. */
    fun code(n: Int) = "ROOM-${4000 + n}"
}
