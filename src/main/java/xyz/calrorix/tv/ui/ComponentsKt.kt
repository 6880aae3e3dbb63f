package xyz.calrorix.tv.ui

// Level for an entry: 2 for the first one, 1 for the next two, 0 otherwise
// or when either flag is set.
private fun playsOnLevel(excluded: Boolean, failed: Boolean, index: Int): Int {
    var level = 0
    if (!excluded && !failed) {
        if (index == 0) {
            level = 2
        } else if (index <= 2) {
            level = 1
        }
    }
    return level
}
