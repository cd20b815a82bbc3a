/*
 * Drives MainActivity under Robolectric and checks the board through its views and the default
 * shared preferences. Helpers write known card ids straight into the hand and stock, tap a slot
 * and then idle the main looper past the movement, and read back the marks, the suit-row texts and
 * the drawable resource behind each image. Every test launches a fresh activity, but the
 * preferences persist within a test, so a second launch sees the stored high score.
 */
package com.talvino.cool104

import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Each row is a suit symbol, then all thirteen ranks, each followed by one space; a laid rank
     * is later replaced by spaces of the same width.
     */
    private val fullRows = listOf("\u2660", "\u2764", "\u2663", "\u2666").map { "$it A 2 3 4 5 6 7 8 9 10 J Q K " }
    /**
     * A getter rather than a stored value, so each use reads the preferences of the current test's
     * application.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    // Starts the game as the launcher does: the first window focus lays out the board and deals.
    private fun launch(): MainActivity {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return controller.windowFocusChanged(true).get()
    }

    // Puts known cards in the hand and `next` on top of the stock.
    private fun MainActivity.deal(vararg ids: Int, next: Int = 52) {
        // Fills slots from 0 in order; passing fewer than five ids leaves the later slots as
        // dealt.
        ids.forEachIndexed { i, id -> hand[i].cardId = id }
        stock[stockId] = next
    }

    private fun MainActivity.tap(slot: Int) {
        cardButtonList[slot]!!.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(cardDuration * 2))
    }

    private fun MainActivity.marks() = cardTextList.map { it!!.visibility == View.VISIBLE }
    private fun MainActivity.rows() = suitCardList.map { it!!.text.toString() }
    /**
     * Yields the resource id the background was inflated from, so it can be compared with
     * getResId.
     */
    private fun art(view: View?) = shadowOf(view!!.background).createdFromResId

    // Lays the ace of spades before a hand with no spade and no ace.
    private fun MainActivity.playToGameOver() {
        // Ids 1, 15, 29, 43, 16 are s01, h02, c03, d04 and h03, and 18 (h05) is drawn in, so after
        // one play nothing is marked and the score ends at 1.
        deal(1, 15, 29, 43, 16, next = 18)
        tap(0)
    }

    @Test
    fun launchAndDeal() {
        prefs.edit().putInt("highScore", 7).commit()
        val a = launch()
        for (i in 0..4) {
            assertEquals(View.VISIBLE, a.cardImageList[i]!!.visibility)
            assertEquals(a.getResId(a.stock[i]), art(a.cardImageList[i]))
        }
        assertEquals(listOf(true, true, true, true, true), a.marks())
        assertEquals(fullRows, a.rows())
        assertEquals("SCORE   0", a.scoreText!!.text.toString())
        assertEquals("HIGH    7", a.highScoreText!!.text.toString())
        assertEquals(View.INVISIBLE, a.layoutCardImage!!.visibility)
        assertEquals(View.INVISIBLE, a.gameOverBoard!!.visibility)
        val card = a.card1Image!!
        // The card keeps the board's 2392 by 1440 proportions: on a board 1196 wide it measures
        // 175 px, within 1 px.
        assertEquals(350F * a.gameBoard!!.width / 2392, card.width * card.scaleX, 1F)
        assertEquals(525F * a.gameBoard!!.height / 1440, card.height * card.scaleY, 1F)
    }

    @Test
    fun playACard() {
        val a = launch()
        a.deal(1, 14, 15, 2, 40, next = 27)
        a.tap(0)
        assertEquals("SCORE   1", a.scoreText!!.text.toString())
        assertEquals(View.VISIBLE, a.layoutCardImage!!.visibility)
        assertEquals(a.getResId(1), art(a.layoutCardImage))
        assertEquals("\u2660   2 3 4 5 6 7 8 9 10 J Q K ", a.rows()[0])
        // After the spade ace is laid, card 27 (the club ace) is drawn into the emptied first
        // slot.
        assertEquals(a.getResId(27), art(a.card1Image))
        // A club ace, a heart ace, a heart two, a spade two and a diamond ace on the spade ace.
        assertEquals(listOf(true, true, false, true, true), a.marks())
    }

    @Test
    fun stockRunsOut() {
        val a = launch()
        a.deal(1, 2, 3, 4, 5)
        // With stockId equal to numOfCards the stock counts as empty, so the played slot stays
        // hidden and unmarked, and tapping it again leaves the score at 1.
        a.stockId = a.numOfCards
        a.tap(0)
        assertEquals(View.INVISIBLE, a.card1Image!!.visibility)
        assertEquals(listOf(false, true, true, true, true), a.marks())
        a.tap(0)
        assertEquals("SCORE   1", a.scoreText!!.text.toString())
    }

    @Test
    fun gameOverStoresHighScore() {
        val a = launch()
        a.playToGameOver()
        assertEquals(View.VISIBLE, a.gameOverBoard!!.visibility)
        assertEquals("GAME OVER", a.gameOverText!!.text.toString())
        assertEquals("NEW GAME", a.newGameButton!!.text.toString())
        assertEquals(1, prefs.getInt("highScore", 0))
        assertEquals("HIGH    1", a.highScoreText!!.text.toString())
        // A new activity reads the stored value, showing that the high score outlives the game.
        assertEquals("HIGH    1", launch().highScoreText!!.text.toString())
    }

    @Test
    fun newGame() {
        val a = launch()
        a.playToGameOver()
        a.newGameButton!!.performClick()
        assertEquals(View.INVISIBLE, a.gameOverBoard!!.visibility)
        assertEquals("SCORE   0", a.scoreText!!.text.toString())
        assertEquals("HIGH    1", a.highScoreText!!.text.toString())
        assertEquals(fullRows, a.rows())
        assertEquals(listOf(true, true, true, true, true), a.marks())
        assertEquals(View.INVISIBLE, a.layoutCardImage!!.visibility)
    }

    @Test
    fun resIdNamesAtSuitEdges() {
        val a = launch()
        val names = listOf(1, 13, 14, 27, 52).map { a.resources.getResourceEntryName(a.getResId(it)) }
        // Ids run 1–13 for spades, 14–26 for hearts, 27–39 for clubs and 40–52 for diamonds, so 52
        // is d13.
        assertEquals(listOf("s01", "s13", "h01", "c01", "d13"), names)
    }

    @Test
    fun laidRankIsBlankedInItsSuitRow() {
        val a = launch()
        // Ids 10 and 13 are the spade ten and king; once both are laid, only those ranks are
        // blanked in the spade row.
        a.deal(10, 13, 1, 2, 3)
        a.tap(0)
        a.tap(1)
        assertEquals("\u2660 A 2 3 4 5 6 7 8 9    J Q   ", a.rows()[0])
        assertEquals(fullRows.drop(1), a.rows().drop(1))
    }

    @Test
    fun tapsOnUnmarkedCardsOrWhileMovingAreIgnored() {
        val a = launch()
        // With the spade ace laid, the heart two in slot 1 is unmarked, so tapping it changes
        // nothing.
        a.deal(1, 15, 2, 3, 4)
        a.tap(0)
        a.tap(1)
        assertEquals("SCORE   1", a.scoreText!!.text.toString())
        assertEquals(15, a.hand[1].cardId)
        // This click has no idle after it, so tap(3) lands while the spade two is still moving and
        // is ignored; slot 3 keeps card 3.
        a.card3Button!!.performClick()
        a.tap(3)
        assertEquals("SCORE   2", a.scoreText!!.text.toString())
        assertEquals(a.getResId(2), art(a.layoutCardImage))
        assertEquals(3, a.hand[3].cardId)
    }

    @Test
    fun highScoreKeptWhenNotBeaten() {
        // The stored 5 exceeds the final score of 1, so neither the preference nor the label
        // changes.
        prefs.edit().putInt("highScore", 5).commit()
        val a = launch()
        a.playToGameOver()
        assertEquals(5, prefs.getInt("highScore", 0))
        assertEquals("HIGH    5", a.highScoreText!!.text.toString())
    }
}
