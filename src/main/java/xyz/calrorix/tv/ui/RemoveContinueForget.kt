/*
 * Returns a handler that clears model.dialog, then passes the item to forgetContinue.
 */
package xyz.calrorix.tv.ui

internal fun removeContinueForget(model: AppModel, item: CwItem): () -> Unit = {
    model.dialog = null
    model.forgetContinue(item)
}
