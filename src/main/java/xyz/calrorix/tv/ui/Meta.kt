package xyz.calrorix.tv.ui

/** Полная карточка meta. */
data class Meta(
    val id: String, val type: String, val name: String,
    val poster: String, val background: String,
    val description: String, val releaseInfo: String, val rating: String,
    val genres: List<String> = emptyList(),
    val runtime: String = "",
    val cast: List<String> = emptyList(),
    val imdbId: String = "",
    val trailer: String = "",
    /** Выпуски сериала; по умолчанию пусто. */
    val episodes: List<Episode> = emptyList(),
    /** Похожие карточки. */
    val similar: List<Meta> = emptyList(),
    /** Место в рейтинге; по умолчанию 0. */
    val rank: Int = 0,
) {
    /** Сериал: тип series/anime или есть выпуски. */
    val isSeries: Boolean get() = type == "series" || type == "anime" || episodes.isNotEmpty()

    /** Строка фактов под заголовком: год · время · ★рейтинг, пустые части пропускаются. */
    val facts: String get() =
        listOf(releaseInfo, runtime, if (rating.isNotEmpty()) "★ $rating" else "")
            .filter { it.isNotEmpty() }.joinToString("  ·  ")

    /** Оценка числом (рейтинг из строки); 0, если её нет. */
    val relScore: Double get() = rating.toDoubleOrNull() ?: 0.0

    /** Фон для hero: если фона нет — постер; размер изображения приводится к w780. */
    val heroImage: String get() =
        (if (background.isNotEmpty()) background else poster)
            .replace("/w1280/", "/w780/").replace("/original/", "/w780/")
}
