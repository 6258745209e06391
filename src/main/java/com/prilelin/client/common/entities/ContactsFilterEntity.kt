/*
 * Holds the optional filters for a contacts list (category, saved search, tag, workflow and an
 * any-workflow flag) and turns them into a Parcel. writeToParcel and CREATOR.createFromParcel must
 * handle the same fields in the same order. Each nullable field is preceded by an int marker: 0
 * for null, 1 for present. Nested entities write and read themselves through their own
 * writeToParcel and CREATOR.
 */
package com.prilelin.client.common.entities

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.prilelin.client.domain.entities.ContactsPipelineEntity
import com.prilelin.client.domain.entities.ContactsSearchEntity
import com.prilelin.client.domain.entities.TagEntity

/**
 * The lint check is suppressed because CREATOR is written by hand in the companion object.
 */
@SuppressLint("ParcelCreator")
data class ContactsFilterEntity(
    val category: ContactsFilterCategory? = null,
    val savedSearch: ContactsSearchEntity? = null,
    val tag: TagEntity? = null,
    val workflow: ContactsPipelineEntity? = null,
    val inAnyWorkflow: Boolean = false
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (category == null) dest.writeInt(0)
        else {
            dest.writeInt(1)
            // category is stored by enum name. On reading, valueOf throws IllegalArgumentException
            // if the name matches no ContactsFilterCategory constant.
            dest.writeString(category.name)
        }
        if (savedSearch == null) dest.writeInt(0)
        else {
            dest.writeInt(1)
            savedSearch.writeToParcel(dest, flags)
        }
        if (tag == null) dest.writeInt(0)
        else {
            dest.writeInt(1)
            tag.writeToParcel(dest, flags)
        }
        if (workflow == null) dest.writeInt(0)
        else {
            dest.writeInt(1)
            workflow.writeToParcel(dest, flags)
        }
        // The flag is written last and has no marker. A default filter with every field null
        // writes five ints: 0, 0, 0, 0, 0.
        dest.writeInt(if (inAnyWorkflow) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ContactsFilterEntity> {
            // Reads each marker before its value, in write order. The workflow test uses != 0
            // instead of == 0 but picks the same branch.
            override fun createFromParcel(source: Parcel): ContactsFilterEntity {
                return ContactsFilterEntity(
                    if (source.readInt() == 0) null
                    else ContactsFilterCategory.valueOf(source.readString()!!),
                    if (source.readInt() == 0) null
                    else ContactsSearchEntity.CREATOR.createFromParcel(source),
                    if (source.readInt() == 0) null
                    else TagEntity.CREATOR.createFromParcel(source),
                    if (source.readInt() != 0) ContactsPipelineEntity.CREATOR.createFromParcel(source)
                    else null,
                    source.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<ContactsFilterEntity?> {
                return arrayOfNulls(size)
            }
        }
    }
}
