/*
 * Orders subtitle group keys so that groups whose first entry's language matches one of mine, by
 * controls.sameLang, come first.
 */
package xyz.calrorix.tv

import kotlin.comparisons.compareValues
import org.json.JSONObject

class SubLangComparator(private val mine: List<String>, private val controls: PlayerControls, private val groups: Map<String, List<JSONObject>>) : Comparator<String> {
    override fun compare(key1: String, key2: String): Int {
        val unmatched1 = !mine.any { controls.sameLang(it, groups[key1]!!.first().optString("lang")) }
        val unmatched2 = !mine.any { controls.sameLang(it, groups[key2]!!.first().optString("lang")) }
        // false sorts before true, so matched keys lead. Ties give 0, and a key missing from
        // groups makes !! throw.
        return compareValues(unmatched1, unmatched2)
    }
}
