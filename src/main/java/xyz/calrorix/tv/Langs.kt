package xyz.calrorix.tv

import java.text.Normalizer
import java.util.Locale

/**
 * Language detection for stream text.
 *
 * [scan] reads audio languages out of free text (stream titles, names,
 * descriptions), returning English names ("french", "spanish").
 *
 * [flagsInText] finds regional-indicator flag pairs (🇬🇧🇫🇷) anywhere in the
 * text. [isMulti] flags dual/multi-audio releases.
 */
object Langs {
    /**
     * Keys are the full names scan accepts as whole words, and the names flag() can resolve. A
     * name from the other tables with no entry here, such as "norwegian", gets no flag.
     */
    private val flags = linkedMapOf(
        "english" to "🇬🇧", "hindi" to "🇮🇳", "tamil" to "🇮🇳", "telugu" to "🇮🇳",
        "malayalam" to "🇮🇳", "kannada" to "🇮🇳", "marathi" to "🇮🇳", "punjabi" to "🇮🇳",
        "bengali" to "🇧🇩", "urdu" to "🇵🇰", "spanish" to "🇪🇸", "latino" to "🇲🇽",
        "french" to "🇫🇷", "german" to "🇩🇪", "italian" to "🇮🇹", "portuguese" to "🇵🇹",
        "brazilian" to "🇧🇷", "russian" to "🇷🇺", "japanese" to "🇯🇵", "korean" to "🇰🇷",
        "chinese" to "🇨🇳", "arabic" to "🇸🇦", "turkish" to "🇹🇷", "indonesian" to "🇮🇩",
        "vietnamese" to "🇻🇳", "thai" to "🇹🇭", "polish" to "🇵🇱", "dutch" to "🇳🇱",
        "swedish" to "🇸🇪", "greek" to "🇬🇷", "hebrew" to "🇮🇱", "persian" to "🇮🇷",
        "malay" to "🇲🇾", "filipino" to "🇵🇭", "ukrainian" to "🇺🇦", "czech" to "🇨🇿",
        "romanian" to "🇷🇴", "hungarian" to "🇭🇺"
    )
    private const val GLOBE = "🌐"

    private val short = mapOf(
        "eng" to "english", "hin" to "hindi", "tam" to "tamil", "tel" to "telugu",
        "mal" to "malayalam", "kan" to "kannada", "spa" to "spanish", "fre" to "french",
        "fra" to "french", "ger" to "german", "deu" to "german", "ita" to "italian",
        "jpn" to "japanese", "kor" to "korean", "chi" to "chinese", "zho" to "chinese",
        "rus" to "russian", "por" to "portuguese", "tur" to "turkish", "ara" to "arabic",
        "vff" to "french", "vf" to "french", "castellano" to "spanish",
        "espanol" to "spanish", "espa" to "spanish", "francais" to "french",
        "deutsch" to "german", "italiano" to "italian", "portugues" to "portuguese",
        "nederlands" to "dutch", "nld" to "dutch", "nor" to "norwegian", "dan" to "danish",
        "fin" to "finnish", "swe" to "swedish", "gre" to "greek", "heb" to "hebrew",
        "tha" to "thai", "vie" to "vietnamese", "ind" to "indonesian", "may" to "malay",
        "msa" to "malay", "pol" to "polish", "ukr" to "ukrainian", "hun" to "hungarian",
        "rum" to "romanian", "ron" to "romanian", "cze" to "czech", "ces" to "czech",
        "bul" to "bulgarian", "hrv" to "croatian", "srp" to "serbian", "slk" to "slovak",
        "slv" to "slovenian", "ben" to "bengali", "urd" to "urdu", "mar" to "marathi",
        "pan" to "punjabi", "guj" to "gujarati", "fil" to "filipino", "tgl" to "filipino",
        "per" to "persian", "fas" to "persian", "lat" to "latino", "latam" to "latino",
        "brazilian" to "brazilian", "cantonese" to "cantonese", "mandarin" to "mandarin",
        "japanese" to "japanese", "jap" to "japanese", "kor" to "korean"
    )
    /**
     * Only ASCII lowercase runs count as words, so digits and punctuation split them: "eng5.1"
     * yields "eng".
     */
    private val wordRe = Regex("[a-z]+")

    // Uppercase two-letter release tags such as ".EN." or "[FR]" — no letter
    // directly before or after the tag.
    private val two = mapOf(
        "EN" to "english", "ES" to "spanish", "FR" to "french", "DE" to "german",
        "PT" to "portuguese", "RU" to "russian", "JA" to "japanese", "JP" to "japanese",
        "KO" to "korean", "KR" to "korean", "ZH" to "chinese", "CN" to "chinese",
        "AR" to "arabic", "TR" to "turkish", "PL" to "polish", "NL" to "dutch",
        "SV" to "swedish", "EL" to "greek", "HE" to "hebrew", "TH" to "thai",
        "VI" to "vietnamese", "ID" to "indonesian", "UK" to "ukrainian", "CS" to "czech",
        "HU" to "hungarian", "RO" to "romanian", "HI" to "hindi", "TA" to "tamil",
        "TE" to "telugu", "ML" to "malayalam", "KN" to "kannada", "BN" to "bengali",
        "MR" to "marathi", "PA" to "punjabi", "UR" to "urdu", "FA" to "persian",
        "DA" to "danish", "FI" to "finnish", "NO" to "norwegian"
    )
    /**
     * A trailing bracket, dot, underscore or dash is required and the leading one is optional.
     * "Movie.FR.1080p" matches, while "Movie FR 1080p" and a tag ending the text do not.
     */
    private val twoRe = Regex("""(?<![A-Za-z])[\[(._-]?(EN|ES|FR|DE|PT|RU|JA|JP|KO|KR|ZH|CN|AR|TR|PL|NL|SV|EL|HE|TH|VI|ID|UK|CS|HU|RO|HI|TA|TE|ML|KN|BN|MR|PA|UR|FA|DA|FI|NO)[\])._-](?![A-Za-z])""")

    // Language codes mapped directly, checked before the Locale lookup.
    private val odd = mapOf(
        "pob" to "brazilian", "pt-br" to "brazilian", "pb" to "brazilian",
        "ptbr" to "brazilian", "zht" to "chinese", "zhc" to "chinese",
        "ze" to "chinese", "spl" to "latino", "es-419" to "latino",
        "pom" to "portuguese", "scc" to "serbian", "ell" to "greek",
        "per" to "persian", "fas" to "persian", "cze" to "czech",
        "dut" to "dutch", "rum" to "romanian", "sat" to "santali",
        "ind" to "indonesian", "may" to "malay", "heb" to "hebrew",
        "pol" to "polish", "swe" to "swedish", "tha" to "thai",
        "vie" to "vietnamese", "ukr" to "ukrainian", "hun" to "hungarian",
        "ben" to "bengali", "urd" to "urdu", "mar" to "marathi", "pan" to "punjabi"
    )

    fun scan(text: String): List<String> {
        // Keeps first-seen order and drops repeats: tag hits come first, then word hits in text
        // order.
        val out = LinkedHashSet<String>()
        // pass 1: two-letter release tags, read against the RAW text (the
        // casing IS the signal: a lowercase "fr" could be a word)
        for (m in twoRe.findAll(text)) two[m.groupValues[1]]?.let { out.add(it) }
        val lowered = text.lowercase()
        // strip accents so accented spellings match ("français" → "francais")
        val s = Normalizer.normalize(lowered, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
        // A word must equal a key exactly, so "englishsub" adds nothing. Full names are tried
        // before abbreviations.
        for (m in wordRe.findAll(s)) {
            val w = m.value
            if (flags.containsKey(w)) { out.add(w); continue }
            short[w]?.let(out::add)
        }
        return out.toList()
    }

    fun flagsInText(text: String): List<String> {
        val out = LinkedHashSet<String>()
        var i = 0
        // code points, not UTF-16 units — flags are surrogate pairs
        while (i < text.length - 3) {
            val a = text.codePointAt(i); val alen = Character.charCount(a)
            // 0 lies outside the indicator range, so a lone trailing code point never pairs.
            val b = if (i + alen < text.length) text.codePointAt(i + alen) else 0
            // This range holds the 26 regional-indicator letters. Two in a row form one flag.
            if (a in 127462..127487 && b in 127462..127487) {
                out.add(String(Character.toChars(a)) + String(Character.toChars(b)))
                // Both halves are consumed so pairs never overlap: "🇬🇧🇫🇷" yields 🇬🇧 and 🇫🇷, never
                // 🇧🇫.
                i += alen + Character.charCount(b)
            } else i += alen
        }
        return out.toList()
    }

    fun isMulti(text: String): Boolean {
        val s = text.lowercase()
        // "dual.?audio" allows one separator, matching "dual audio", "dual-audio" and "dualaudio".
        // "multiaudio" fails the word boundary.
        return Regex("""\bmulti\b|dual.?audio|\bdual\b""").containsMatchIn(s)
    }

    /**
     * Returns "" both for unknown names and for known names without a flag.
     */
    fun flag(name: String): String = flags[name.lowercase()] ?: ""
    fun globe(): String = GLOBE

    /** A language code → lowercase English name. Known odd codes ("pob") map
     *  directly; anything else goes through Locale ("fr-CA" → "french").
     *  Empty for null, empty, "und" or unknown codes. */
    fun nameOf(code: String?): String {
        // "und" is the standard tag for an undetermined language.
        if (code.isNullOrEmpty() || code == "und") return ""
        // These are checked first because Locale has no English name for them ("pob", "ze").
        odd[code.lowercase()]?.let { return it }
        val disp = try {
            // A malformed tag gives an empty display name, which then falls through to "".
            Locale.forLanguageTag(code).getDisplayLanguage(Locale.ENGLISH)
                .lowercase()
        } catch (e: Exception) {
            ""
        }
        // Locale echoes unknown codes back unchanged; those have no name
        return when {
            disp.isNotEmpty() && disp != code.lowercase() -> disp
            else -> ""
        }
    }

    /** The flag for a language code, or "" when there is none. */
    fun flagOfCode(code: String?): String = flag(nameOf(code))
}
