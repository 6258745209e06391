/*
 * Lists the selectable environments. Each id is the string stored in preferences and substituted
 * into dev URLs.
 */
package com.prilelin.client.domain.evironment

enum class EnvironmentType(val id: String) {
    PROD("production"),
    LIVE("live"),
    VBOX1("vbox1"),
    VBOX2("vbox2"),
    VBOX3("vbox3"),
    VBOX4("vbox4"),
    VBOX5("vbox5"),
    VBOX6("vbox6"),
    VBOX7("vbox7"),
    VBOX8("vbox8"),
    VBOX9("vbox9"),
    VBOX10("vbox10"),
    VBOX11("vbox11"),
    VBOX12("vbox12"),
    VBOX13("vbox13"),
    VBOX14("vbox14"),
    VBOX15("vbox15"),
    VBOX16("vbox16"),
    VBOX17("vbox17"),
    VBOX18("vbox18"),
    VBOX19("vbox19"),
    VBOX20("vbox20");

    companion object {
        /**
         * Matches the id exactly and case-sensitively; anything else, such as "VBOX3" or "vbox21",
         * falls back to PROD.
         */
        fun of(type: String): EnvironmentType {
            return EnvironmentType.entries.firstOrNull { it.id == type } ?: PROD
        }
    }
}
