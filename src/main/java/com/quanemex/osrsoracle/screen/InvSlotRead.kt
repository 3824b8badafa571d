/*
 * Holds one inventory slot's result: the matched item, its score and runner-up, a trust flag and
 * an optional quantity.
 */
package com.quanemex.osrsoracle.screen

/**
 * One slot's reading.
 */
data class InvSlotRead(
    val index: Int,
    val empty: Boolean,
    val item: InvItem?,
    val score: Double,
    val runnerUp: InvItem?,
    /** Whether the identification is trusted. */
    val sure: Boolean,
    /** The slot's quantity, or null when none was read. */
    val qty: Long?,
) {
    /**
     * Item fields become null when item is null, and the runner-up is reduced to its name.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "slot" to index, "empty" to empty, "sure" to sure,
        "id" to item?.id, "name" to item?.name, "icon" to item?.icon,
        "score" to score, "runnerUp" to runnerUp?.name, "qty" to qty,
    )
}
