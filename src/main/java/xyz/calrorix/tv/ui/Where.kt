package xyz.calrorix.tv.ui

/** Values per form factor: TV, phone and PC. */
internal class Where(val tv: Int, val phone: Int, val pc: Int)
