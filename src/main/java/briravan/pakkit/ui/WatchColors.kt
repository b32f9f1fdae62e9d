package briravan.pakkit.ui

/** The watch palette: light text on black, violet for primary actions, mint for good news. */
object WatchColors {
    const val TEXT = -724_225 // #F4F2FF
    const val ON_ACCENT = -1 // white
    const val ACCENT = -9_350_929 // #7150EF
    const val SURFACE = -14_539_973 // #22233B
    const val DISABLED = -12_961_467 // #3A3945
    const val DISABLED_TEXT = -7_500_640 // #8D8CA0
    const val POSITIVE = -9_901_617 // #68E9CF
    const val POSITIVE_SURFACE = -15_582_927 // #123931
    const val BADGE = -4_544_769 // #BAA6FF
    const val BADGE_SURFACE = -14_015_424 // #2A2440
}
