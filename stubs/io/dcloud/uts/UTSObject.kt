// Stand-in for the host app runtime's object types (io.dcloud.uts, not served by any registry).
package io.dcloud.uts

/** Base of the typed results that the modules hand to pages. */
open class UTSObject

/** A plain JS object: a map of its keys to their values. */
open class UTSJSONObject : LinkedHashMap<String, Any?>()

/** Makes a JS object that holds the given pairs. */
fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject {
    val result = UTSJSONObject()
    result.putAll(pairs)
    return result
}

/** Marks a field that is never null when the object is handed to a page. */
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD)
annotation class JsonNotNull

/** A JS Error. */
open class UTSError(message: String) : Exception(message)

/** A JS array. */
open class UTSArray<T> : ArrayList<T>() {
    val length: Number
        get() = size

    fun push(vararg items: T): Number {
        addAll(items)
        return size
    }
}

fun <T> _uA(vararg items: T): UTSArray<T> {
    val result = UTSArray<T>()
    result.push(*items)
    return result
}

/** A JS Map. */
open class Map<K, V> : LinkedHashMap<K, V>()

/** What a JS for...of loop walks: the elements. */
fun <T> resolveUTSKeyIterator(array: UTSArray<T>): Iterable<T> = array

fun <T> resolveUTSKeyIterator(array: Array<T>): Iterable<T> = array.asIterable()

/** A JS RegExp; the flags i, m and s are understood. */
class UTSRegExp(pattern: String, flags: String) {
    private val regex = Regex(pattern, flags.mapNotNull {
        when (it) {
            'i' -> RegexOption.IGNORE_CASE
            'm' -> RegexOption.MULTILINE
            's' -> RegexOption.DOT_MATCHES_ALL
            else -> null
        }
    }.toSet())

    fun test(string: String): Boolean = regex.containsMatchIn(string)
}
