// Stands in for the app's server: accounts and sessions (sign-up, sign-in, session token, log-out,
// reset password), the bootstrap call, users, groups and calendars.
package com.prilelin.client.stubs.server

import com.google.gson.JsonObject

/** The id the app gives its own calendar (CalendarEntity.NIMBLE_CALENDAR_ID). */
internal const val NIMBLE_CALENDAR_ID = "000000000000000000000000"

internal fun Store.sessionOf(token: String, user: JsonObject): JsonObject = obj(
    "token" to token,
    "user" to user,
    "company_state" to obj("lifecycle_state" to (companies[user.str("_company").orEmpty()]?.str("lifecycle_state") ?: "active")),
)

internal fun Store.userById(id: String?): JsonObject? = id?.let { users[it] }

/** The short user form that records carry (owner, assigned_to, author). */
internal fun Store.userRef(id: String?): JsonObject? = userById(id)?.publicObj()

internal fun Store.usersOf(company: String): List<JsonObject> = users.of(company)

internal fun Store.findUserByEmail(email: String): JsonObject? =
    users.rows.values.firstOrNull { it.str("email").equals(email.trim(), ignoreCase = true) }

internal fun Store.calendarsOf(company: String): List<JsonObject> = usersOf(company).map { user ->
    obj(
        "name" to (user.str("name") ?: "Calendar"),
        "calendar_id" to if (user.bool("is_company_owner") == true) NIMBLE_CALENDAR_ID else user.str("id"),
        "user_id" to user.str("id"),
        "bg_color" to "F2A84B",
        "events_read_only" to false,
        "external_cal" to "nimble",
        "external_id" to null,
    )
}

internal fun Router.authRoutes(s: Store) {

    post("api/reg/register", open = true) { c ->
        val b = c.json
        val email = b.str("email")?.trim().orEmpty()
        val password = b.str("password").orEmpty()
        when {
            email.isEmpty() || !email.contains("@") -> fail(400, "invalid email", "Please enter a valid e-mail address.")
            password.isEmpty() -> fail(400, "invalid password", "Please enter a password.")
            s.findUserByEmail(email) != null -> fail(409, "email already registered", "An account with this e-mail already exists.")
            else -> {
                val firstName = b.str("first_name").orEmpty()
                val lastName = b.str("last_name").orEmpty()
                val companyId = s.newId()
                val companyName = b.str("company")?.takeIf { it.isNotBlank() } ?: "$firstName $lastName".trim()
                s.companies.put(companyId, obj(
                    "id" to companyId, "name" to companyName, "lifecycle_state" to "active",
                    "receive_newsletter" to (b.bool("receive_newsletter") ?: false),
                ))
                val userId = s.newId()
                val user = obj(
                    "id" to userId,
                    "user_id" to userId,
                    "email" to email,
                    "name" to "$firstName $lastName".trim(),
                    "first_name" to firstName,
                    "last_name" to lastName,
                    "company_id" to companyId,
                    "company_name" to companyName,
                    "account_type" to "admin",
                    "avatar_url" to null,
                    "last_active" to isoNow(),
                    "is_active" to true,
                    "is_pending" to false,
                    "is_company_owner" to true,
                    "disabled" to false,
                    "under_gdpr" to false,
                    "currency" to "USD",
                    "timezone" to (b.str("timezone") ?: "UTC"),
                    "timezone_display" to b.str("timezone_display"),
                    "email_verification_due" to false,
                    "_company" to companyId,
                    "_password" to password,
                )
                s.users.put(userId, user)
                s.seedCompany(companyId, userId)
                val token = s.newToken()
                s.sessions[token] = userId
                ok(obj("url" to "${c.baseUrl}app/?session=$token", "success" to true))
            }
        }
    }

    post("api/sessions", open = true) { c ->
        val email = c.json.str("email").orEmpty()
        val password = c.json.str("password").orEmpty()
        val user = s.findUserByEmail(email)
        if (user == null || user.str("_password") != password) {
            fail(401, "invalid credentials", "The e-mail or password is incorrect.")
        } else {
            val token = s.newToken()
            s.sessions[token] = user.str("id")!!
            user.addProperty("last_active", isoNow())
            ok(s.sessionOf(token, user))
        }
    }

    // Trades a session token (from sign-up, or stored on the device) for the session.
    post("api/sessions/{token}", open = true) { c ->
        val user = s.sessions[c.p("token")]?.let { s.users[it] }
        if (user == null) fail(401, "invalid session", "Your session has ended. Please sign in again.")
        else ok(s.sessionOf(c.p("token"), user))
    }

    delete("api/sessions/{token}", open = true) { c ->
        s.sessions.remove(c.p("token"))
        done()
    }

    post("api/v1/sessions/google_sign_in", open = true) { c ->
        // No Google service here: the token the app got from its Google stand-in names the
        // account's e-mail (as the token itself or after its last ':').
        val token = c.json.str("token").orEmpty()
        val user = s.findUserByEmail(token.substringAfterLast(":"))
        if (user == null) fail(401, "unknown google account", "No account is linked to this Google user.")
        else {
            val session = s.newToken()
            s.sessions[session] = user.str("id")!!
            ok(obj("session" to s.sessionOf(session, user), "authorization" to session))
        }
    }

    get("api/reg/reset_password/{email}", open = true) { c ->
        val user = s.findUserByEmail(c.p("email"))
        if (user == null) fail(404, "unknown email", "No account uses this e-mail.")
        else {
            s.passwordResets += obj("email" to user.str("email"), "requested" to isoNow())
            done()
        }
    }

    get("api/bootstrap") { c ->
        val owner = s.usersOf(c.company).firstOrNull { it.bool("is_company_owner") == true } ?: c.user
        ok(obj("user" to c.user, "calendars" to s.calendarsOf(c.company), "company_owner" to owner))
    }

    post("api/v1/company/user/email/verify/resend") { c ->
        c.user.addProperty("_verification_sent", isoNow())
        done()
    }

    post("api/v1/company/user/onboarding") { c ->
        val steps = c.user.arrOf("_onboarding") ?: com.google.gson.JsonArray().also { c.user.add("_onboarding", it) }
        c.q("step_id")?.let { steps.add(it) }
        done()
    }

    get("api/users") { c ->
        val all = s.usersOf(c.company)
        val perPage = c.qInt("per_page", all.size.coerceAtLeast(1))
        val page = c.qInt("page", 1)
        ok(obj("resources" to all.drop((page - 1).coerceAtLeast(0) * perPage).take(perPage)))
    }

    get("api/users/{userId}") { c ->
        s.users.inCompany(c.p("userId"), c.company)?.let { ok(it) } ?: notFound("user")
    }

    get("api/v1/users/groups") { c ->
        ok(obj("groups" to s.groups.of(c.company).map { group ->
            group.deepCopy().apply { add("members", arr(strings("_members").mapNotNull { s.userRef(it) })) }
        }))
    }

    get("api/v1/calendars") { c -> ok(obj("resources" to s.calendarsOf(c.company))) }
}
