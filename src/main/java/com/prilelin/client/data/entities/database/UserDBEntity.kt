/*
 * Holds a user record in flat form for the database layer and converts it to and from the domain
 * UserEntity. The secondary constructor copies a domain user in. The entity property builds a
 * domain user back out, reusing the one avatarUrl for every avatar slot. getFullName chooses the
 * name to display.
 */
package com.prilelin.client.data.entities.database

import com.prilelin.client.domain.entities.AvatarsEntity
import com.prilelin.client.domain.entities.ImageEntity
import com.prilelin.client.domain.entities.UserEntity

data class UserDBEntity(

    val userId: String,

    val email: String,

    val name: String?,

    val disabled: Boolean,

    val companyId: String?,

    val companyName: String?,

    val firstName: String?,

    val lastName: String?,

    val accountType: String,

    val lastActive: String?,

    val avatarUrl: String?,

    val isActive: Boolean,

    val isPending: Boolean,

    val isCompanyOwner: Boolean,

    val underGdpr: Boolean,

    val emailSignature: String?
) {

    /**
     * Copies each field across unchanged, except that a null email becomes an empty string because
     * email is non-null here.
     */
    constructor(entity: UserEntity): this(
        userId = entity.userId,
        email = entity.email ?: "",
        name = entity.name,
        disabled = entity.disabled,
        companyId= entity.companyId,
        companyName = entity.companyName,
        firstName = entity.firstName,
        lastName = entity.lastName,
        accountType = entity.accountType,
        lastActive = entity.lastActive,
        avatarUrl = entity.avatarUrl,
        isActive = entity.isActive,
        isPending = entity.isPending,
        isCompanyOwner = entity.isCompanyOwner,
        underGdpr = entity.underGdpr,
        emailSignature = entity.emailSignature
    )

    /**
     * Uses name when it is neither null nor empty; otherwise it joins the first and last names
     * with a space, so "Ann" and "Lee" give "Ann Lee".
     */
    fun getFullName(): String = if(name.isNullOrEmpty()) "$firstName $lastName" else name

    /**
     * Each read builds a new UserEntity. userId goes to id2, and avatarUrl fills the listing
     * image, the profile image and the avatar field.
     */
    val entity: UserEntity get() { return UserEntity(
            id2 = userId,
            email = email,
            name = name,
            disabled = disabled,
            avatars = AvatarsEntity(listing = ImageEntity(null, null, avatarUrl),
                profile = ImageEntity(null, null, avatarUrl)),
            companyId = companyId,
            companyName = companyName,
            firstName = firstName,
            lastName = lastName,
            accountType = accountType,
            avatar = avatarUrl,
            lastActive = lastActive,
            isActive = isActive,
            isPending = isPending,
            isCompanyOwner = isCompanyOwner,
            underGdpr = underGdpr,
            emailSignature = emailSignature
        )
    }
}
