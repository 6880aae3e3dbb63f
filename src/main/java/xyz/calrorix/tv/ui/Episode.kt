package xyz.calrorix.tv.ui

/** Один выпуск сериала. */
data class Episode(
    val id: String,
    val title: String,
    val season: Int,
    val number: Int,
    val thumbnail: String,
    val overview: String,
    val rating: String,
    val runtime: String,
    val released: String,
) {
    /** "★ рейтинг · время · дата" — пустые части пропускаются, дата обрезается до 10 символов. */
    val facts: String get() = listOf(
        if (rating.isNotEmpty()) "★ $rating" else "",
        runtime,
        released.take(10),
    ).filter { it.isNotEmpty() }.joinToString(" · ")
}
