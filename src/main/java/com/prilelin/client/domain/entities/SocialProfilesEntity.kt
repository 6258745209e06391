/*
 * Holds one person's or entity's social profiles as ten lists, one per network, and lets the whole
 * set move between Android components as a Parcelable. The three accessor methods flatten or group
 * these lists in a fixed display order that starts with Linkedins and Twitters, which differs from
 * the constructor's field order. Parcel writing and reading must follow the same sequence: each
 * list goes out as a count followed by its entries, angellists first and tiktoks last, so adding
 * or reordering a field means changing both writeToParcel and the Parcel constructor together.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * Every list defaults to empty, so a caller builds an instance by naming only the networks it has
 * data for.
 */
data class SocialProfilesEntity(
    val angellists: List<SocialProfileEntity> = emptyList(),
    val facebooks: List<SocialProfileEntity> = emptyList(),
    val foursquares: List<SocialProfileEntity> = emptyList(),
    val gpluses: List<SocialProfileEntity> = emptyList(),
    val instagrams: List<SocialProfileEntity> = emptyList(),
    val linkedins: List<SocialProfileEntity> = emptyList(),
    val twitters: List<SocialProfileEntity> = emptyList(),
    val owlers: List<SocialProfileEntity> = emptyList(),
    val youtubes: List<SocialProfileEntity> = emptyList(),
    val tiktoks: List<SocialProfileEntity> = emptyList(),
) : Parcelable {

    /**
     * Returns true only when all ten lists are empty, so an instance built with no arguments gives
     * true.
     */
    fun isEmpty(): Boolean =
        angellists.isEmpty() &&
                facebooks.isEmpty() &&
                foursquares.isEmpty() &&
                gpluses.isEmpty() &&
                instagrams.isEmpty() &&
                linkedins.isEmpty() &&
                twitters.isEmpty() &&
                owlers.isEmpty() &&
                youtubes.isEmpty() &&
                tiktoks.isEmpty()

    /**
     * Gives one pair per profile, grouped by network in the display order and keeping each list's
     * own order within a network. For example, 2 linkedins and 1 tiktok give 3 pairs: both
     * Linkedins pairs first and the Tiktoks pair last. An empty instance gives an empty list.
     */
    fun getEachSocialProfileList(): List<Pair<SocialNetworksType, SocialProfileEntity>> {
        val list = mutableListOf<Pair<SocialNetworksType, SocialProfileEntity>>()
        list.addAll(linkedins.map { SocialNetworksType.Linkedins to it })
        list.addAll(twitters.map { SocialNetworksType.Twitters to it })
        list.addAll(facebooks.map { SocialNetworksType.Facebooks to it })
        list.addAll(angellists.map { SocialNetworksType.Angellists to it })
        list.addAll(instagrams.map { SocialNetworksType.Instagrams to it })
        list.addAll(foursquares.map { SocialNetworksType.Foursquares to it })
        list.addAll(gpluses.map { SocialNetworksType.Gpluses to it })
        list.addAll(owlers.map { SocialNetworksType.Owlers to it })
        list.addAll(youtubes.map { SocialNetworksType.Youtubes to it })
        list.addAll(tiktoks.map { SocialNetworksType.Tiktoks to it })
        return list
    }

    /**
     * Predictable order per type
     */
    fun getEachSocialProfileGroupedList(): List<Pair<SocialNetworksType, List<SocialProfileEntity>>> {
        // Always returns exactly ten pairs, including networks whose list is empty, so callers
        // that must skip empty networks have to filter the result themselves.
        return listOf(
            SocialNetworksType.Linkedins to linkedins,
            SocialNetworksType.Twitters to twitters,
            SocialNetworksType.Facebooks to facebooks,
            SocialNetworksType.Angellists to angellists,
            SocialNetworksType.Instagrams to instagrams,
            SocialNetworksType.Foursquares to foursquares,
            SocialNetworksType.Gpluses to gpluses,
            SocialNetworksType.Owlers to owlers,
            SocialNetworksType.Youtubes to youtubes,
            SocialNetworksType.Tiktoks to tiktoks,
        )
    }

    /**
     * Uses the same network order as getEachSocialProfileList, so index i in both results refers
     * to the same profile. Null avatarUrl values are kept rather than dropped, which keeps that
     * index alignment.
     */
    fun getSocialProfileAvatars(): List<Pair<SocialNetworksType, String?>> {
        val list = mutableListOf<Pair<SocialNetworksType, String?>>()
        list.addAll(linkedins.map { SocialNetworksType.Linkedins to it.avatarUrl })
        list.addAll(twitters.map { SocialNetworksType.Twitters to it.avatarUrl })
        list.addAll(facebooks.map { SocialNetworksType.Facebooks to it.avatarUrl })
        list.addAll(angellists.map { SocialNetworksType.Angellists to it.avatarUrl })
        list.addAll(instagrams.map { SocialNetworksType.Instagrams to it.avatarUrl })
        list.addAll(foursquares.map { SocialNetworksType.Foursquares to it.avatarUrl })
        list.addAll(gpluses.map { SocialNetworksType.Gpluses to it.avatarUrl })
        list.addAll(owlers.map { SocialNetworksType.Owlers to it.avatarUrl })
        list.addAll(youtubes.map { SocialNetworksType.Youtubes to it.avatarUrl })
        list.addAll(tiktoks.map { SocialNetworksType.Tiktoks to it.avatarUrl })
        return list
    }

    /**
     * Kotlin evaluates constructor arguments left to right, so these ten blocks read the parcel in
     * primary-constructor order: angellists, facebooks, foursquares, and so on through tiktoks.
     * That order matches writeToParcel, and it is what keeps each list landing in the right field.
     */
    constructor(parcel: Parcel) : this(
        parcel.run {
            val list = mutableListOf<SocialProfileEntity>()
            // The count must be read before the entries; a count of 0 skips the loop and yields an
            // empty list for this network.
            val size = readInt()
            repeat(size) {
                list.add(SocialProfileEntity.CREATOR.createFromParcel(this))
            }
            list
        },
        parcel.run {
            val list = mutableListOf<SocialProfileEntity>()
            val size = readInt()
            repeat(size) {
                list.add(SocialProfileEntity.CREATOR.createFromParcel(this))
            }
            list
        },
        parcel.run {
            val list = mutableListOf<SocialProfileEntity>()
            val size = readInt()
            repeat(size) {
                list.add(SocialProfileEntity.CREATOR.createFromParcel(this))
            }
            list
        },
        parcel.run {
            val list = mutableListOf<SocialProfileEntity>()
            val size = readInt()
            repeat(size) {
                list.add(SocialProfileEntity.CREATOR.createFromParcel(this))
            }
            list
        },
        parcel.run {
            val list = mutableListOf<SocialProfileEntity>()
            val size = readInt()
            repeat(size) {
                list.add(SocialProfileEntity.CREATOR.createFromParcel(this))
            }
            list
        },
        parcel.run {
            val list = mutableListOf<SocialProfileEntity>()
            val size = readInt()
            repeat(size) {
                list.add(SocialProfileEntity.CREATOR.createFromParcel(this))
            }
            list
        },
        parcel.run {
            val list = mutableListOf<SocialProfileEntity>()
            val size = readInt()
            repeat(size) {
                list.add(SocialProfileEntity.CREATOR.createFromParcel(this))
            }
            list
        },
        parcel.run {
            val list = mutableListOf<SocialProfileEntity>()
            val size = readInt()
            repeat(size) {
                list.add(SocialProfileEntity.CREATOR.createFromParcel(this))
            }
            list
        },
        parcel.run {
            val list = mutableListOf<SocialProfileEntity>()
            val size = readInt()
            repeat(size) {
                list.add(SocialProfileEntity.CREATOR.createFromParcel(this))
            }
            list
        },
        parcel.run {
            val list = mutableListOf<SocialProfileEntity>()
            val size = readInt()
            repeat(size) {
                list.add(SocialProfileEntity.CREATOR.createFromParcel(this))
            }
            list
        },
    )

    /**
     * Writes in field declaration order, not display order. For example, with 1 angellist and
     * every other list empty, the parcel gets int 1 and that entity, then nine int 0 values.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(angellists.size)
        // Each profile writes itself straight into dest with no marker or length before it, so the
        // Parcel constructor can only rebuild it by calling SocialProfileEntity.CREATOR at exactly
        // this position.
        angellists.forEach { it.writeToParcel(dest, flags) }
        dest.writeInt(facebooks.size)
        facebooks.forEach { it.writeToParcel(dest, flags) }
        dest.writeInt(foursquares.size)
        foursquares.forEach { it.writeToParcel(dest, flags) }
        dest.writeInt(gpluses.size)
        gpluses.forEach { it.writeToParcel(dest, flags) }
        dest.writeInt(instagrams.size)
        instagrams.forEach { it.writeToParcel(dest, flags) }
        dest.writeInt(linkedins.size)
        linkedins.forEach { it.writeToParcel(dest, flags) }
        dest.writeInt(twitters.size)
        twitters.forEach { it.writeToParcel(dest, flags) }
        dest.writeInt(owlers.size)
        owlers.forEach { it.writeToParcel(dest, flags) }
        dest.writeInt(youtubes.size)
        youtubes.forEach { it.writeToParcel(dest, flags) }
        dest.writeInt(tiktoks.size)
        tiktoks.forEach { it.writeToParcel(dest, flags) }
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that the Android
     * Parcelable mechanism looks up to rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<SocialProfilesEntity> {
        override fun createFromParcel(parcel: Parcel): SocialProfilesEntity {
            return SocialProfilesEntity(parcel)
        }

        /**
         * Array slots start as null and are filled by the caller.
         */
        override fun newArray(size: Int): Array<SocialProfilesEntity?> {
            return arrayOfNulls(size)
        }
    }
}
