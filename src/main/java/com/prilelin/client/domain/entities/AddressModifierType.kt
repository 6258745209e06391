/*
 * Labels an address as work, home or other, using the same lowercase strings for Gson JSON and for
 * toString.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

enum class AddressModifierType {

  @SerializedName("work")  Work,

  @SerializedName("home")  Home,

  @SerializedName("other") Other;

  override fun toString(): String {
    return when (this) {
      Work  -> "work"
      Home  -> "home"
      Other -> "other"
    }
  }
}
