/*
 * Holds mutable card state, defaulting to present, id zero, and unselectable.
 */
package com.talvino.cool104

class CardInfo {
    var exists: Boolean = true
    var cardId: Int = 0
    var isSelectable: Boolean = false
}
