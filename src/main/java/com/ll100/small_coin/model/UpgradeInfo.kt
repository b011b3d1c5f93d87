/*
 * Result of an upgrade check; its defaults describe no new releases and no required upgrade.
 */
package com.ll100.small_coin.model

import java.io.Serializable
import java.util.ArrayList

public class UpgradeInfo : Mappable, Serializable {
    public var newReleases: List<Release> = ArrayList()
    public var mustUpgrade: Boolean = false
    public var latestDownloadUrl: String? = null
}
