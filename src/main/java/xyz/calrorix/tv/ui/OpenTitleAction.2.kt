package xyz.calrorix.tv.ui

/** Opens the title screen for [meta]. */
internal class OpenTitleAction(private val model: AppModel, private val meta: Meta) : () -> Unit {
    override fun invoke() {
        // Uses the meta captured at construction, so the click opens that exact title.
        model.go(Screen.Title(meta))
    }
}
