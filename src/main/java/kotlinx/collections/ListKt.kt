/*
 * Checks whether two lists hold equal elements at every index.
 */
package kotlinx.collections

infix fun <T> List<T>.equalTo(other: List<T>): Boolean {
    if (size != other.size) return false
    // Compares all pairs before checking, without stopping at a mismatch.
    return mapIndexed { index, value -> value == other[index] }.all { it }
}
