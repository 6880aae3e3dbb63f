package xyz.calrorix.tv.ui

// Holder for a replaceable Enter key callback.
class EnterHook { var fn: (() -> Unit)? = null }
