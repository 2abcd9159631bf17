package sku

import java.io.Serializable

/** A product as Play offers it, shown in the donation dialog. */
data class SkuItem(val sku: String, val title: String, val price: String) : Serializable
