package xyz.calrorix.tv.ui

/** Values per form factor: TV, phone and PC. */
private class Where(val tv: Int, val phone: Int, val pc: Int)
