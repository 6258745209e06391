/*
 * Wraps Gson's normal adapter for every class that has fields marked SerializeNull. On write, the
 * delegate first builds a JSON tree without nulls. A JSON null is then added under the JSON name
 * of each marked field whose value is null, and the tree is written with nulls enabled. Reading is
 * left to the delegate. fieldsOf finds the fields, including inherited ones, and serializedName
 * gives their JSON names.
 */
package com.prilelin.client.common.vendor.gson

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.bind.JsonTreeWriter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.lang.reflect.Field
import java.lang.reflect.Modifier

/**
 * Writes the null value of every field marked [SerializeNull], and leaves the other null fields
 * out as Gson does by default. Register it with GsonBuilder.registerTypeAdapterFactory.
 */
class SerializeNullTypeAdapterFactory : TypeAdapterFactory {

    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        val marked = fieldsOf(type.rawType).filter { it.isAnnotationPresent(SerializeNull::class.java) }
        // Returning null makes Gson use its next factory for classes without marked fields.
        if (marked.isEmpty()) return null
        marked.forEach { it.isAccessible = true }
        // getDelegateAdapter skips this factory, so the wrapper never calls itself.
        val delegate = gson.getDelegateAdapter(this, type)
        val elementAdapter = gson.getAdapter(JsonElement::class.java)

        return object : TypeAdapter<T>() {
            override fun write(out: JsonWriter, value: T?) {
                if (value == null) {
                    out.nullValue()
                    return
                }
                // The other nulls are dropped here; nested objects with marked fields keep theirs.
                val treeWriter = JsonTreeWriter().apply { serializeNulls = false }
                delegate.write(treeWriter, value)
                val tree = treeWriter.get()
                if (tree.isJsonObject) {
                    // Suppose a marked field and an unmarked field are both null. The tree first
                    // holds neither of them, and then only the marked one gains a null.
                    marked.filter { it.get(value) == null }
                        .forEach { tree.asJsonObject.add(serializedName(gson, it), JsonNull.INSTANCE) }
                }
                // Every null left in the tree is a marked one.
                val serializeNulls = out.serializeNulls
                out.serializeNulls = true
                elementAdapter.write(out, tree)
                // Restores the writer's own setting for whatever is written after this value.
                out.serializeNulls = serializeNulls
            }

            override fun read(reader: JsonReader): T = delegate.read(reader)
        }
    }

    /**
     * Leaves out static and transient fields, which Gson also leaves out by default.
     */
    private fun fieldsOf(type: Class<*>): List<Field> =
        generateSequence(type) { it.superclass }
            .takeWhile { it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filterNot { Modifier.isStatic(it.modifiers) || Modifier.isTransient(it.modifiers) }
            .toList()

    /**
     * A SerializedName value takes precedence over the naming strategy, matching the name the
     * delegate writes.
     */
    private fun serializedName(gson: Gson, field: Field): String =
        field.getAnnotation(SerializedName::class.java)?.value
            ?: gson.fieldNamingStrategy().translateName(field)
}
