/*
 * Runs a single-screen card game: five cards are dealt from a shuffled 52-card stock, and the
 * player keeps moving a hand card onto the pile as long as it matches the pile card by suit or
 * rank. onCreate binds views and listeners, and the first window focus scales and positions them
 * for the screen and starts a game. Each tap goes to selectCard, then an animation, then dealCard,
 * which refills the slot, strikes the played rank from its suit row and marks the next playable
 * cards. The isMoving flag blocks taps while a card is in flight, and gameOver shows the end board
 * and stores a beaten high score.
 */
package com.talvino.cool104

import android.app.Activity
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

class MainActivity : Activity() {
    /**
     * Set by newGame and not cleared anywhere in this class, so the focus handler lays out and
     * deals only once; later games start from the new game button.
     */
    var isPlaying = false
    /**
     * True from a tap until dealCard finishes, so the card buttons ignore taps while a card
     * animates.
     */
    var isMoving = false
    /**
     * Counts the cards played in the current game, one per selectCard call.
     */
    var score = 0
    var highScore =0

    /**
     * Index of the next card to draw from stock; it is 5 after the deal and reaches numOfCards
     * once the stock is used up.
     */
    var stockId = 0

    var gameBoard: RelativeLayout? = null
    var gameOverBoard: RelativeLayout? = null

    var gameOverText: TextView? = null
    var layoutCardImage: ImageView? = null

    var scoreText: TextView? = null
    var highScoreText: TextView? = null

    var heartText: TextView? = null
    var spadeText: TextView? = null
    var clubText: TextView? = null
    var diaText: TextView? = null


    var card1Image: ImageView? = null
    var card2Image: ImageView? = null
    var card3Image: ImageView? = null
    var card4Image: ImageView? = null
    var card5Image: ImageView? = null

    var card1Text: TextView? = null
    var card2Text: TextView? = null
    var card3Text: TextView? = null
    var card4Text: TextView? = null
    var card5Text: TextView? = null

    var newGameButton: Button? = null

    var card1Button: Button? = null
    var card2Button: Button? = null
    var card3Button: Button? = null
    var card4Button: Button? = null
    var card5Button: Button? = null

    val numOfCards: Int = 52
    /**
     * Card ids run from 1 to 52; (id-1)/13 gives the suit row 0..3 in suitCardList order and id%13
     * gives the rank, with 0 meaning king. Example: id 27 is suit 2, rank 1, an ace.
     */
    val stock = MutableList(numOfCards) { index -> index + 1 }

    /**
     * One entry per hand slot, tracking its card id, whether the slot still holds a card and
     * whether that card may be played now.
     */
    val hand: Array<CardInfo> = Array(5) { CardInfo() }

    /**
     * Indexed by id%13, so index 0 is the king; each entry is two characters wide to match the
     * tokens in the suit rows.
     */
    val numbersList = arrayOf( "K ", "A ", "2 ", "3 ", "4 ", "5 ", "6 ", "7 ", "8 ", "9 ", "10", "J ", "Q " )
    val cardDuration: Long = 200

    /**
     * Filled by setupGame so that slot i's button, image and text can be handled in loops.
     */
    var cardButtonList: Array<Button?> = arrayOfNulls(5)
    var cardImageList : Array<ImageView?> = arrayOfNulls(5)
    var cardTextList : Array<TextView?> = arrayOfNulls(5)
    var suitCardList : Array<TextView?> = arrayOfNulls(4)

    /**
     * Top of the pile card in pixels, set by relayout and used as the target height of the play
     * animation.
     */
    var layoutCardY: Float = 0F
    var handCardY: Float  = 0F
    /**
     * Left edge of each hand slot after scaling; it is also used for the pile's x target and to
     * align the suit and score rows.
     */
    var handCardX: Array<Float> = Array(5){ 0F }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setupGame()
    }

    /**
     * View sizes are only known once layout has run, so sizing waits for focus rather than
     * onCreate; the isPlaying check stops later focus changes from restarting a game in progress.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!isPlaying) {
            relayout()
            newGame()
        }
    }

    fun setupGame() {
        // Loads the stored best score, which is 0 on first run.
        highScore = PreferenceManager.getDefaultSharedPreferences(this).getInt("highScore", 0)
        gameBoard = findViewById(R.id.gameBoard)
        gameOverBoard = findViewById(R.id.gameOverBoard)
        card1Button = findViewById(R.id.card1Button)
        card2Button = findViewById(R.id.card2Button)
        card3Button = findViewById(R.id.card3Button)
        card4Button = findViewById(R.id.card4Button)
        card5Button = findViewById(R.id.card5Button)
        newGameButton = findViewById(R.id.newGameButton)

        card1Image = findViewById(R.id.card1Image)
        card2Image = findViewById(R.id.card2Image)
        card3Image = findViewById(R.id.card3Image)
        card4Image = findViewById(R.id.card4Image)
        card5Image = findViewById(R.id.card5Image)
        layoutCardImage = findViewById(R.id.layoutCardImage)

        card1Text = findViewById(R.id.card1Text)
        card2Text = findViewById(R.id.card2Text)
        card3Text = findViewById(R.id.card3Text)
        card4Text = findViewById(R.id.card4Text)
        card5Text = findViewById(R.id.card5Text)

        gameOverText = findViewById(R.id.gameOverText)
        scoreText = findViewById(R.id.scoreText)
        highScoreText = findViewById(R.id.highScoreText)
        spadeText = findViewById(R.id.spadeText)
        heartText = findViewById(R.id.heartText)
        clubText = findViewById(R.id.clubText)
        diaText = findViewById(R.id.diaText)

        cardButtonList = arrayOf(card1Button,card2Button,card3Button,card4Button,card5Button)
        cardImageList = arrayOf(card1Image,card2Image,card3Image,card4Image,card5Image)
        cardTextList = arrayOf(card1Text,card2Text,card3Text,card4Text,card5Text)
        suitCardList = arrayOf(spadeText,heartText,clubText,diaText)

        card1Button?.setOnClickListener {
            // A tap plays the card only if the slot holds a card that matches the pile and no
            // other card is moving; the other four buttons repeat this for their own slots.
            val isPlayable = hand[0].isSelectable and hand[0].exists
            if (!isMoving and isPlayable) { selectCard(0)}
        }

        card2Button?.setOnClickListener {
            val isPlayable = hand[1].isSelectable and hand[1].exists
            if (!isMoving and isPlayable) { selectCard(1) }
        }

        card3Button?.setOnClickListener {
            val isPlayable = hand[2].isSelectable and hand[2].exists
            if (!isMoving and isPlayable) { selectCard(2)}
        }

        card4Button?.setOnClickListener {
            val isPlayable = hand[3].isSelectable and hand[3].exists
            if (!isMoving and isPlayable) { selectCard(3)}
        }

        card5Button?.setOnClickListener {
            val isPlayable = hand[4].isSelectable and hand[4].exists
            if (!isMoving and isPlayable) { selectCard(4)}
        }

        // Only hides the end board and deals again; the positions set by relayout are kept.
        newGameButton?.setOnClickListener {
            gameOverBoard?.visibility = View.INVISIBLE
            newGame()
        }

    }

    /**
     * Scales every card, suit and score view by the same factors and places them with
     * translations, using a reference board of 2392 by 1440 on which a card image is 350 by 525.
     */
    fun relayout() {
        val scrW = gameBoard!!.width.toFloat()
        val scrH = gameBoard!!.height.toFloat()

        val cardW = card1Button!!.width.toFloat()
        val cardH = card1Button!!.height.toFloat()

        val scoreTextW = scoreText!!.width.toFloat()
        val scoreTextH = scoreText!!.height.toFloat()

        val suitTextW = spadeText!!.width.toFloat()
        val suitTextH = spadeText!!.height.toFloat()

        val cardImgW = 350F
        val cardImgH = 525F
        val boardW = 2392F
        val boardH = 1440F

        // This factor makes a card take the same share of the screen as on the reference board.
        // Example: a 1196-wide board and a 175-wide button give 350*1196/2392/175 = 1.
        val cardScaleX = cardImgW * scrW/boardW / cardW
        val cardScaleY = cardImgH * scrH/boardH / cardH

        val scaledCardW = (cardW*cardScaleX).toInt().toFloat()
        val scaledCardH = (cardH*cardScaleY).toInt().toFloat()

        // The pile card sits above the middle line with a third of the spare height above it; the
        // hand starts at the middle.
        layoutCardY = (scrH/2 - scaledCardH)/3
        handCardY = scrH/2

        var cardX: Float

        // HandCardX positions
        for (i in 0..4) {
            // Leaves equal gaps between cards and half a gap at each edge. Example: a width of
            // 1000 and a card of 100 give x = 50, 250, 450, 650, 850, leaving 50 on the right.
            handCardX[i] = (scrW - 5*scaledCardW)/10 * (i*2+1) + i*scaledCardW
        }

        // SuitCardY positions
        val suitCardY =  Array(4){ 0F }
        for (i in 0..3) {
            // Splits the pile card's height into four rows and centres one suit line in each.
            suitCardY[i] =  layoutCardY + (scaledCardH/4 - suitTextH)/2 + scaledCardH/4 * i
        }

        // Hand card image scaling and position setting
        for (i in 0..4) {

            cardButtonList[i]?.scaleX = cardScaleX
            cardImageList[i]?.scaleX  = cardScaleX
            cardTextList[i]?.scaleX   = cardScaleX

            cardButtonList[i]?.scaleY = cardScaleY
            cardImageList[i]?.scaleY  = cardScaleY
            cardTextList[i]?.scaleY   = cardScaleY

            // Scaling is done around the view centre, so the view is shifted back by half the
            // width lost to scaling to put its visible left edge at handCardX[i]; the y lines
            // below do the same for height.
            cardX = handCardX[i] - (scaledCardW/cardScaleX - scaledCardW)/2

            cardButtonList[i]?.translationX = cardX
            cardImageList[i]?.translationX  = cardX
            cardTextList[i]?.translationX   = cardX

            cardButtonList[i]?.translationY = handCardY - (scaledCardH/cardScaleY - scaledCardH)/2
            cardImageList[i]?.translationY  = handCardY - (scaledCardH/cardScaleY - scaledCardH)/2
            cardTextList[i]?.translationY   = handCardY - (scaledCardH/cardScaleY - scaledCardH)/2
        }

        // Layout card image
        layoutCardImage?.scaleX = cardScaleX
        layoutCardImage?.scaleY = cardScaleY
        layoutCardImage?.translationY = layoutCardY - (scaledCardH/cardScaleY - scaledCardH)/2

        // Suit text
        for (i in 0..3) {
            suitCardList[i]?.scaleX = cardScaleX
            suitCardList[i]?.scaleY = cardScaleY

            // The suit rows line up with hand slot 3.
            suitCardList[i]?.translationX =  handCardX[3] - (suitTextW - suitTextW*cardScaleX)/2
            suitCardList[i]?.translationY = suitCardY[i] - (suitTextH - suitTextH*cardScaleY)/2
        }


        // Score and high score text
        scoreText?.scaleX = cardScaleX
        highScoreText?.scaleX = cardScaleX

        scoreText?.scaleY = cardScaleY
        highScoreText?.scaleY = cardScaleY

        cardX =  handCardX[0] - (scoreTextW - scoreTextW*cardScaleX)/2
        highScoreText?.translationX = cardX
        scoreText?.translationX = cardX

        // High score and score take the upper and lower halves of the pile card's height, aligned
        // with slot 0.
        highScoreText?.translationY = layoutCardY + (scaledCardH/2 - scoreTextH)/2 + scaledCardH/2 * 0
        scoreText?.translationY = layoutCardY + (scaledCardH/2 - scoreTextH)/2 + scaledCardH/2 * 1



    }

    /**
     * Resets the score, shuffles the stock, deals stock entries 0..4 into the hand and makes all
     * five playable, since there is no pile card yet.
     */
    fun newGame() {
        isPlaying = true
        isMoving = false

        score = 0
        stockId =0

        scoreUpdate()

        stock.shuffle()

        for (i in 0..4) {
            cardImageList[i]?.setBackgroundResource(getResId(stock[stockId]))
            cardImageList[i]?.visibility = View.VISIBLE
            hand[i].exists = true
            hand[i].cardId = stock[stockId]
            hand[i].isSelectable = true

            cardTextList[i]?.visibility = View.VISIBLE

            stockId++
        }
        // The pile stays hidden until the first card is played.
        layoutCardImage?.visibility = View.INVISIBLE

        // Each row lists the unplayed ranks of one suit; dealCard blanks them out as cards are
        // played.
        spadeText?.text = "\u2660 A 2 3 4 5 6 7 8 9 10 J Q K "
        heartText?.text = "\u2764 A 2 3 4 5 6 7 8 9 10 J Q K "
        clubText?.text = "\u2663 A 2 3 4 5 6 7 8 9 10 J Q K "
        diaText?.text = "\u2666 A 2 3 4 5 6 7 8 9 10 J Q K "

    }

    fun selectCard(curCardNum: Int) {
        score = score + 1
        scoreUpdate()
        isMoving = true

        // Moves the image from its slot to the pile position: the x offset goes to slot 2, and the
        // y offset goes from hand height up to layoutCardY.
        val anim = TranslateAnimation(Animation.ABSOLUTE,0F,  Animation.ABSOLUTE, handCardX[2] - handCardX[curCardNum],  Animation.ABSOLUTE,0F,  Animation.ABSOLUTE, layoutCardY - handCardY  )
        anim.duration = cardDuration

        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                // Game state changes only once the animation ends, while isMoving still blocks
                // taps.
                dealCard(curCardNum)
            }
        })

        cardImageList[curCardNum]?.startAnimation(anim)
    }

    /**
     * The played card becomes the pile card; the slot draws the next stock card, or empties when
     * the stock is gone, and playability is recomputed against the new pile card.
     */
    fun dealCard(curCardNum: Int) {
        val layoutCardId = hand[curCardNum].cardId
        layoutCardImage?.setBackgroundResource(getResId(layoutCardId))
        layoutCardImage?.visibility = View.VISIBLE

        if (stockId < numOfCards) {
            // A zero-offset animation replaces the finished move on this image, so the slot shows
            // the new face at its own position.
            val  anim = TranslateAnimation(Animation.ABSOLUTE,0F,  Animation.ABSOLUTE, 0F, Animation.ABSOLUTE,0F, Animation.ABSOLUTE, 0F )
            cardImageList[curCardNum]?.startAnimation(anim)
            hand[curCardNum].cardId = stock[stockId]
            cardImageList[curCardNum]?.setBackgroundResource(getResId(hand[curCardNum].cardId))
            stockId++
        }
        else {
            cardImageList[curCardNum]?.visibility = View.INVISIBLE
            hand[curCardNum].exists= false

        }

        // Replaces the played rank with two spaces in its suit row so the row keeps its width.
        // Example: id 14 is suit 1, rank 1, so "A " in row 1 becomes blank.
        val newSuitCardText = suitCardList[(layoutCardId-1)/13]?.text.toString().replace(numbersList[layoutCardId%13], "  ")
        suitCardList[(layoutCardId-1)/13]?.text = newSuitCardText

        var selectableCardExists = false

        for (i in 0..4) {
            hand[i].isSelectable = false
            cardTextList[i]?.visibility = View.INVISIBLE

            // A card is playable if the slot still holds it and it shares the pile card's suit row
            // or its id%13 rank.
            val isPlayable = hand[i].exists and (((hand[i].cardId-1)/13 == (layoutCardId-1)/13) or (hand[i].cardId%13 == layoutCardId%13))
            if (isPlayable) {
                hand[i].isSelectable = true
                selectableCardExists = true
                cardTextList[i]?.visibility = View.VISIBLE
            }
        }

        // Having no playable card, which includes an empty hand, ends the game.
        if (!selectableCardExists) gameOver()

        isMoving = false
    }

    /**
     * Shows the end board; the score stays on screen, and the high score is saved with apply only
     * when it has been beaten.
     */
    fun gameOver() {
        gameOverBoard?.visibility = View.VISIBLE

        if(score > highScore) {
            highScore = score

            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("highScore", highScore).apply()

            scoreUpdate()
        }
    }

    fun scoreUpdate() {
        // %2d pads to two characters; a score can reach at most 52, one per card.
        highScoreText?.text = String.format("HIGH   %2d", highScore)
        scoreText?.text = String.format("SCORE  %2d", score)
    }

    // Returns the reference ID of image resource specified by cardId
    fun getResId(cardId: Int): Int {
        // The suit letter follows the same (id-1)/13 row order as suitCardList.
        var resourceName = when ((cardId-1)/13) {
            0 ->
                "s"
            1 ->
                "h"
            2 ->
                "c"
            else ->
                "d"
        }

        // Rank 0 maps to 13, so names run from 01 to 13; id 13 becomes s13 and id 14 becomes h01.
        resourceName += String.format("%02d", if (cardId%13 == 0)  13 else cardId%13)
        // Looks up the drawable by name at run time.
        return  resources.getIdentifier(resourceName, "drawable", packageName);
    }
}
