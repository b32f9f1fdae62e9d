package briravan.pakkit.ui

/** The status marks drawn by GlyphDrawable. */
enum class Glyph { CHECK, ALERT }
