/*
 * Marks which list section, Main or More, a header or item belongs to.
 */
package com.prilelin.client.features.editmorefeatures

enum class FeatureItemType {

    Main,

    More

}
