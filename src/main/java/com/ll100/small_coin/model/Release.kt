/*
 * Holds one published release; every field is lateinit, so reading one before it is assigned
 * throws.
 */
package com.ll100.small_coin.model

import java.io.Serializable
import java.util.Date

public class Release: Mappable, Serializable {
    public lateinit var version: String
    public lateinit var changelogs: String
    public lateinit var downloadUrl: String
    public lateinit var publishedOn: Date
    public lateinit var revision: String
}
