/*
 * Turns JSON objects into Meta, Episode, Profile and AppInfo values, reading fields through str
 * and objects. parseMeta fills empty fields from fallback keys, passes image URLs through
 * httpsOnly, and recurses into similar entries with its own resolved type. parseInfo maps flat
 * keys the same way.
 */
package xyz.calrorix.tv.ui

import org.json.JSONArray
import org.json.JSONObject
import xyz.calrorix.tv.objects
import xyz.calrorix.tv.str

/** Keeps https URLs, upgrades http ones to https, and turns anything else
 *  into an empty string. */
private fun httpsOnly(u: String): String = when {
    u.startsWith("https://") -> u
    u.startsWith("http://") -> "https://" + u.removePrefix("http://")
    else -> ""
}

/**
 * Episodes keep the first of any duplicate id and sort by season, then number, so missing values
 * (0) come first. Similar entries with no usable poster after https filtering are dropped.
 */
fun parseMeta(o: JSONObject, fallbackType: String = "movie"): Meta {
    // An absent or empty type takes the fallback, and nested similar entries receive this resolved
    // type as theirs.
    val type = str(o, "type").ifEmpty { fallbackType }
    // Only the first trailer's source is used, and no trailers gives an empty string.
    val trailer = objects(o.optJSONArray("trailers"))
        .firstOrNull()?.let { str(it, "source") }.orEmpty()
    return Meta(
        id = str(o, "id"),
        type = type,
        name = str(o, "name").ifEmpty { "Untitled" },
        poster = httpsOnly(str(o, "poster").ifEmpty { str(o, "background") }.ifEmpty { str(o, "logo") }),
        background = httpsOnly(str(o, "background")),
        description = str(o, "description"),
        releaseInfo = str(o, "releaseInfo").ifEmpty { str(o, "year") },
        rating = str(o, "imdbRating"),
        genres = o.optJSONArray("genres").strings(),
        runtime = str(o, "runtime"),
        cast = o.optJSONArray("cast").strings(),
        imdbId = str(o, "imdb_id"),
        trailer = trailer,
        episodes = objects(o.optJSONArray("videos")).map { v ->
            Episode(
                id = str(v, "id"),
                title = str(v, "title").ifEmpty { str(v, "name") }.ifEmpty { "Episode" },
                season = v.optInt("season", 0),
                number = v.optInt("episode", 0),
                thumbnail = httpsOnly(str(v, "thumbnail")),
                overview = str(v, "overview").ifEmpty { str(v, "description") },
                rating = str(v, "rating"),
                runtime = str(v, "runtime"),
                released = str(v, "released"),
            )
        }.distinctBy { it.id }.sortedWith(compareBy({ it.season }, { it.number })),
        similar = objects(o.optJSONArray("similar"))
            .map { parseMeta(it, type) }
            .filter { it.poster.isNotEmpty() }
            .distinctBy { it.id },
        rank = o.optInt("rank", 0),
    )
}

/**
 * A null array yields an empty list, and empty entries are skipped.
 */
fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList()
    else (0 until length()).map { optString(it) }.filter { it.isNotEmpty() }

fun parseInfo(o: JSONObject) = AppInfo(
    entered = o.optBoolean("entered"),
    signedIn = o.optBoolean("signedIn"),
    profile = str(o, "profile"),
    profileId = str(o, "profileId"),
    profiles = objects(o.optJSONArray("profiles"))
        .map { Profile(str(it, "id"), str(it, "name")) },
    inRoom = o.optBoolean("inRoom"),
    roomCode = str(o, "roomCode"),
    invite = str(o, "invite"),
    nowPlaying = str(o, "nowPlaying"),
    people = o.optJSONArray("people").strings(),
)
