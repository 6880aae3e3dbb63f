/*
 * Creates a new EnterHook on every call instead of sharing one.
 */
package xyz.calrorix.tv.ui

object HomeScreenLocalEnterHookDefault : () -> EnterHook {
    override fun invoke(): EnterHook {
        return EnterHook()
    }
}
