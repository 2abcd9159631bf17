package billing

/** Product ids of the in-app items on Play. */
object BillingConstants {
    const val PRO_VERSION = "pro_version"
    val TEST = listOf("test1", "test2", "test3")

    object Donation {
        fun skus() = listOf("donation1", "donation2", "donation3")
    }
}
