package com.prilelin.client.domain.entities

/**
 * Updates this dossier in place and returns the same instance. Phones, emails and websites are
 * cleared first, so they hold only values from the given fields. Other properties keep their
 * previous value unless a matching field is present.
 */
fun DossierEntity.setValuesFromFields(fields: List<DataFieldMemberEntity>): DossierEntity = apply {
    phones = emptyList()
    emails = emptyList()
    websites = emptyList()

    fields
        .filterNot {
            // Removed fields and empty groups are skipped. For the cleared lists, this means their
            // values are dropped.
            it.isRemoved || it.isEmptyGroup
        }
        .forEach {
                // Names must match exactly, including case. Fields with unknown names are ignored.
                when (it.name) {
                    "first name" -> {
                        // Only the first value is used. A null or empty value list sets an empty
                        // string.
                        this.firstName = it.value?.firstOrNull() ?: ""
                    }
                    "last name" -> {
                        this.lastName = it.value?.firstOrNull() ?: ""
                    }
                    "birthday" -> {
                        this.birthday = it.value?.firstOrNull() ?: ""
                    }
                    "domain" -> {
                        this.domain = it.value?.firstOrNull() ?: ""
                    }
                    "description" -> {
                        this.bio = it.value?.firstOrNull() ?: ""
                    }
                    "email" -> {
                        // Each email field appends all of its values. Two fields with one address
                        // each give a two-element list.
                        val updatedList = this.emails.toMutableList().apply {
                            this.addAll(it.value ?: emptyList())
                        }
                        this.emails = updatedList
                    }
                    "URL" -> {
                        val updatedList = this.websites.toMutableList().apply {
                            this.addAll(it.value ?: emptyList())
                        }
                        this.websites = updatedList
                    }
                    "phone" -> {
                        // Every value becomes a separate PhoneEntity, and phones from several
                        // fields accumulate in order.
                        val updatedList = this.phones.toMutableList().apply {
                            this.addAll(it.value?.map { number ->
                                PhoneEntity(value = number)
                            } ?: emptyList())
                        }
                        this.phones = updatedList
                    }
                    "address" -> {
                        // A null address clears any existing location.
                        this.location = it.address?.let { address ->
                            LocationEntity(
                                address = address
                            )
                        }
                    }
                    "contact employment" -> {
                        // Without company data, the title and company name keep their previous
                        // values.
                        it.company?.let { company ->
                            this.title = company.title
                            this.companyName = company.companyName
                        }
                    }
                    "facebook" -> {
                        val newSocialProfile = this.socialProfiles.copy(
                            facebooks = this.socialProfiles.facebooks.toMutableList()
                        )
                        this.socialProfiles = newSocialProfile
                    }
                    "twitter" -> {
                        val newSocialProfile = this.socialProfiles.copy(
                            twitters = this.socialProfiles.twitters.toMutableList()
                        )
                        this.socialProfiles = newSocialProfile
                    }
                    "google plus" -> {
                        val newSocialProfile = this.socialProfiles.copy(
                            gpluses = this.socialProfiles.gpluses.toMutableList()
                        )
                        this.socialProfiles = newSocialProfile
                    }
                    "linkedin" -> {
                        val newSocialProfile = this.socialProfiles.copy(
                            linkedins = this.socialProfiles.linkedins.toMutableList()
                        )
                        this.socialProfiles = newSocialProfile
                    }
                    "instagram" -> {
                        val newSocialProfile = this.socialProfiles.copy(
                            instagrams = this.socialProfiles.instagrams.toMutableList()
                        )
                        this.socialProfiles = newSocialProfile
                    }
                    "angel list" -> {
                        val newSocialProfile = this.socialProfiles.copy(
                            angellists = this.socialProfiles.angellists.toMutableList()
                        )
                        this.socialProfiles = newSocialProfile
                    }
                    "tiktok" -> {
                        val newSocialProfile = this.socialProfiles.copy(
                            tiktoks = this.socialProfiles.tiktoks.toMutableList()
                        )
                        this.socialProfiles = newSocialProfile
                    }
                    "youtube" -> {
                        val newSocialProfile = this.socialProfiles.copy(
                            youtubes = this.socialProfiles.youtubes.toMutableList()
                        )
                        this.socialProfiles = newSocialProfile
                    }
                    "foursquare" -> {
                        val newSocialProfile = this.socialProfiles.copy(
                            foursquares = this.socialProfiles.foursquares.toMutableList()
                        )
                        this.socialProfiles = newSocialProfile
                    }
                }
            }
}
