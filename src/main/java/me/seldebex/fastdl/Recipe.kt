/*
 * Immutable value holder whose eight properties are fixed once at construction.
 */
package me.seldebex.fastdl

/**
 * Not a data class, so equal values still compare unequal.
 */
class Recipe(
    val top: Int,
    val bottom: Int,
    val stroke: Int,
    val strokeW: Float,
    val radius: Float,
    val glow: Float,
    val glowColor: Int,
    val gloss: Boolean,
)
