/*
 * Stack operations on a MutableList of strings, with the list's end as the top; pop and peek
 * return null when the list is empty.
 */
package ai.meldavex.inapp

fun MutableList<String>.push(item: String) : Boolean {
    return add(item)
}

fun MutableList<String>.pop() : String? {
    return if (isNotEmpty()) removeAt(lastIndex) else null
}

fun MutableList<String>.peek() : String? {
    return if (isNotEmpty()) get(lastIndex) else null
}
