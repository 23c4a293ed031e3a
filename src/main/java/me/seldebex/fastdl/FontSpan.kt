package me.seldebex.fastdl

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/** Inline typeface override for a span of text. */
class FontSpan(private val tf: Typeface) : MetricAffectingSpan() {
    /**
     * Setting the typeface for both measuring and drawing keeps the measured width matching the
     * drawn glyphs.
     */
    override fun updateDrawState(tp: TextPaint) { tp.typeface = tf }
    override fun updateMeasureState(tp: TextPaint) { tp.typeface = tf }
}
