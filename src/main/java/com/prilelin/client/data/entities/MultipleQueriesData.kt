/*
 * Presents a map whose entries can repeat a key: entries expands list values into one entry per
 * element and skips null values, while keys, size, values and lookups read the wrapped map
 * unchanged. Subclasses pass the map in through the constructor.
 */
package com.prilelin.client.data.entities

import java.util.AbstractMap

open class MultipleQueriesData(
    private val data: Map<String, Any?>
) : Map<String, Any?> {

    // List values are flattened into one entry per element; Pair elements are kept only when their flag is true
    override val entries: Set<Map.Entry<String, Any?>>
        get() {
            // Rebuilt on every read; being a set of SimpleEntry, which compares key and value, a
            // repeated element such as listOf(1, 1) under one key gives a single entry.
            val entries =
                mutableSetOf<Map.Entry<String, Any?>>()

            data.entries.forEach { entry ->
                entry.value.let { value ->
                    when (value) {
                        is List<*> -> {
                            value.forEach { element ->
                                when (element) {
                                    is Pair<*, *> -> {
                                        // Any second value other than true, including false or
                                        // null, drops the pair.
                                        if (element.second == true) {
                                            entries.add(
                                                AbstractMap.SimpleEntry(
                                                    entry.key,
                                                    element.first
                                                )
                                            )
                                        }
                                    }
                                    else -> {
                                        // Null list elements are kept as entries, unlike null
                                        // top-level values.
                                        entries.add(
                                            AbstractMap.SimpleEntry(
                                                entry.key,
                                                element
                                            )
                                        )
                                    }
                                }
                            }
                        }
                        null -> {
                        }
                        else -> entries.add(
                            AbstractMap.SimpleEntry(
                                entry.key,
                                value
                            )
                        )
                    }
                }
            }

            return entries
        }
    /**
     * These members ignore the flattening, so {a=[1, 2], b=null} has size 2 and keys a and b, yet
     * entries a=1 and a=2.
     */
    override val keys: Set<String>
        get() = data.keys
    override val size: Int
        get() = data.size
    override val values: Collection<Any?>
        get() = data.values

    override fun containsKey(key: String) = data.containsKey(key)

    override fun containsValue(value: Any?) = data.containsValue(value)

    override fun get(key: String) = data[key]

    override fun isEmpty() = data.isEmpty()
}
