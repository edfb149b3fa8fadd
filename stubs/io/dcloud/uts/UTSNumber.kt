// Stand-in for the host app runtime's number and string helpers (io.dcloud.uts, not served by any
// registry), with JavaScript number semantics: whole numbers stay whole under +, * and ++, and
// division is floating point.
package io.dcloud.uts

import kotlin.text.indexOf as textIndexOf
import kotlin.text.lastIndexOf as textLastIndexOf

object UTSNumber {
    fun from(value: Int): Number = value

    fun from(value: Long): Number = value

    fun isFinite(value: Number): Boolean = value.toDouble().isFinite()
}

object Math {
    fun floor(value: Number): Number = kotlin.math.floor(value.toDouble())

    fun min(first: Number, second: Number): Number = kotlin.math.min(first.toDouble(), second.toDouble())

    fun max(first: Number, second: Number): Number = kotlin.math.max(first.toDouble(), second.toDouble())
}

private fun Number.isWhole(): Boolean = this is Int || this is Long || this is Short || this is Byte

operator fun Number.plus(other: Number): Number =
    if (isWhole() && other.isWhole()) toLong() + other.toLong() else toDouble() + other.toDouble()

operator fun Number.times(other: Number): Number =
    if (isWhole() && other.isWhole()) toLong() * other.toLong() else toDouble() * other.toDouble()

operator fun Number.div(other: Number): Number = toDouble() / other.toDouble()

operator fun Number.inc(): Number = this + 1

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

fun numberEquals(first: Number, second: Number): Boolean = first.toDouble() == second.toDouble()

private val floatPrefix = Regex("^[+-]?(Infinity|(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?)")

/** Reads the longest number at the start of the text, after white space; NaN when there is none. */
fun parseFloat(text: String): Number {
    val match = floatPrefix.find(text.trimStart()) ?: return Double.NaN
    return match.value.toDouble()
}

fun String.toLowerCase(): String = lowercase()

fun String.substring(start: Number): String {
    val from = if (start.toDouble().isNaN()) 0 else start.toDouble().coerceIn(0.0, length.toDouble()).toInt()
    return subSequence(from, length).toString()
}

fun String.indexOf(searchString: String): Number = textIndexOf(searchString)

fun String.lastIndexOf(searchString: String): Number = textLastIndexOf(searchString)
