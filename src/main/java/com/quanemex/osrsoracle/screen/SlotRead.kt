/*
 * Holds the result of reading one equipment or inventory slot and flattens it into a string-keyed
 * map.
 */
package com.quanemex.osrsoracle.screen

data class SlotRead(val slot: String, val empty: Boolean, val match: ItemSigs.Match?, val sure: Boolean) {
    /**
     * Every match-derived entry is null when match is null, and runnerUp contributes only its
     * name.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "slot" to slot, "empty" to empty, "sure" to sure,
        "id" to match?.item?.id, "name" to match?.item?.name, "icon" to match?.item?.icon,
        "distance" to match?.distance, "margin" to match?.margin, "runnerUp" to match?.runnerUp?.name,
    )
}
