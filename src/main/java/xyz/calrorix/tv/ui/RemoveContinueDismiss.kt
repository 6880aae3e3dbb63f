/*
 * Returns a handler that closes the dialog by setting model.dialog to null.
 */
package xyz.calrorix.tv.ui

internal fun removeContinueDismiss(model: AppModel): () -> Unit = { model.dialog = null }
