/*
 * Runs a four-seat card game as a state machine: state holds a small number that advanceTimer,
 * onTimeout and the message readers switch on, and each step method sets the next one. A deal goes
 * from dealNewHand, either through dealBlind in state 15 or straight to startTrickAfterDeal, into
 * bidding, where decideOrderUp or readCallResponse name trump or pass and advanceTurn moves the
 * turn. resolveTrickPass, finishPass and nextPlayer then open play; playCard, playLead and
 * handleDiscard run each trick; finishHand and onRoundEnd score it. Cards are ints with suit card
 * / 6 and rank card % 6, and card 24 is handled apart from both. Every rule and AI method reads
 * the shared trumpSuit, hands, playedCards, usedCards and trickHistory.
 */
package app.bitmap;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;

import app.ads.audio.BaseGameHelper;
import app.ads.audio.GameTableFragment;
import app.ads.audio.Screen;
import app.valratix.table.ByteWriter;
import app.valratix.table.TableController;
import com.cyvanor.valratix.utils.ColorSwatchAdapter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Round extends TableController {
  /**
   * Read only by scoreRound, where a true value stops the achievement tracker step at the end of
   * an online game.
   */
  public boolean sawChat = false;
  /**
   * Seconds that notifyTurn adds to carryOver to size the turn clock, capped at 15. readDelta
   * overwrites it from each message unless the player is sitting out.
   */
  public int aiDifficulty = 15;
  /**
   * Spare turn seconds carried from one turn to the next. notifyTurn computes carryOver, and
   * prevCarryOver keeps its last value. decayCarry lowers it again, and sendPlay sends it.
   */
  public int carryOver = 0, prevCarryOver = 0;
  /**
   * Seats run 0 to playerCount - 1, and seat 0 is the one this device plays (hands[0], turn == 0
   * tests). trumpSuit is -1 until someone orders. upCard is the card turned for bidding, and
   * callerSeat is the seat that named trump.
   */
  protected int deckSize, winScore, turn, trickLeader, callerSeat, trumpSuit, dealer, upCard;
  /**
   * playedCards has one slot per seat and swapCards three slots, with -1 marking an empty slot.
   * trickBonus holds a bid string id per seat and pendingBonus its 3000 ms display time (showBid).
   * scores has two teams: seat i plays for team i % 2. pendingCards is the shuffled deck that
   * dealBlind still has to hand out, and blindCards is the kitty as dealt, kept for undoTrick.
   */
  protected int[] swapCards, playedCards, suitOrder, trickBonus, pendingBonus, scores, tricksWon, kitty, pendingCards, blindCards;
  /**
   * Each trickHistory row has six ints: the cards of seats 0-3, the winning seat at index 4 and
   * the leading seat at index 5 (built in handleDiscard). savedHands is a copy of the hands as
   * dealt, used by undoTrick.
   */
  protected int[][] hands, trickHistory, savedHands;
  /**
   * voidSuits[seat][suit] starts true at every deal and is cleared when that seat plays off a led
   * suit, in playCard and rebuildUsedCards.
   */
  protected boolean[][] voidSuits;
  /**
   * True for each card already out of play: played in a trick, or an up card that was turned down.
   * Cards in any hand stay false, so counts over unused cards include this seat's own hand.
   */
  protected boolean[] usedCards;
  /**
   * stuck is the negation of canUseSeat at the moment trump is named. tookBack is set by undoTrick
   * and counted in finishHand.
   */
  protected boolean alone, stuck, discardPending, tookBack;
  /**
   * statsRecorded makes recordStats count each deal once. timeoutTicked makes advanceTimer play
   * its zero-crossing sound once per crossing.
   */
  private boolean statsRecorded, timeoutTicked;
  public boolean timedOut;
  /**
   * gameRecorded makes scoreRound count each game once.
   */
  protected boolean gameRecorded, turnFlag;
  public boolean ignoreTouch, showHint, showInactive;
  // Set by resume and cleared by pause; the game loop runs an online game while no table is
  // shown only when it is set.
  public boolean animating;
  /**
   * maxScore caps estimateHandScore unless the hand holds a top card, and it is the threshold
   * decideOrderUp uses for going alone.
   */
  public final int timeoutScale = 1, maxScore = 88;
  
  public Round(MainActivity mainActivity) {
    super(mainActivity);
  }
  
  /**
   * Applies a type 12 bid message. It reads a seat and a suit, then a flag byte: for a suit the
   * flag means alone, and for a negative suit it means go under, which seat 0 follows with three
   * swap cards. A mismatch of state or seat goes to checkEmptyQueue, which decides the return
   * value.
   */
  private boolean readCallResponse(final DataInputStream dataInputStream) throws IOException {
    final byte seat = dataInputStream.readByte();
    if ((state != 6 && state != 4) || seat != turn)
      return checkEmptyQueue();
    
    final byte suit = dataInputStream.readByte();
    // readByte is signed, so a pass arrives as a negative suit and only 4 and above is rejected.
    if (suit >= 4)
      return checkEmptyQueue();
    
    trumpSuit = suit;
    if (seat == 0 && !isSittingOut())
      sendSkip();
    
    // In state 4 the local swap slots may hold cards taken from the hand; they go back into it
    // before the bid applies, so no card is lost.
    if (state == 4)
      for (int j = 0; j < swapCards.length; j++)
        if (swapCards[j] >= 0) {
          hands[turn] = BaseGameHelper.pushInt(hands[turn], swapCards[j]);
          swapCards[j] = -1;
        }
    
    boolean goUnder = false;
    if (trumpSuit >= 0) {
      callerSeat = turn;
      alone = dataInputStream.readByte() == 0;
      announce(alone ? R.string.bid_alone : R.string.bid_call);
    } else {
      goUnder = dataInputStream.readByte() == 0;
      announce(goUnder ? R.string.bid_go_under : R.string.bid_pass);        
      // On go under, seat 0's own echo replays its three chosen cards. Each must still be in the
      // hand and is removed from it, and then state 8 waits for the kitty swap without advancing
      // the turn.
      if (goUnder) {
        discardPending = true;
        if (turn == 0 && !isSittingOut()) {
          for (int j = 0; j < swapCards.length; j++)
            if (swapCards[j] >= 0) {
              hands[turn] = BaseGameHelper.pushInt(hands[turn], swapCards[j]);
              swapCards[j] = -1;
            }
          
          int i, l;
          for (i = 0; i < 3; i++) {
            swapCards[i] = dataInputStream.readByte();
            for (l = 0; l < hands[turn].length; l++)
              if (hands[turn][l] == swapCards[i])
                break;
            
            if (l < hands[turn].length)
              hands[turn] = BaseGameHelper.removeIntAt(hands[turn], l);
            else
              return checkEmptyQueue();
          }
          
          state = 8;
          activity.feedbackManager.playEffect(R.raw.card);
          return true;
        }
      }
    }
    
    // For another seat's go under, the kitty is cleared.
    if (goUnder)
      kitty = null;
    
    advanceTurn();
    return true;
  }
  
  /**
   * Applies a type 11 message: three cards, each checked by readCard, replace the kitty.
   */
  private boolean readKitty(final DataInputStream dataInputStream) throws IOException {
    final int[] cards = new int[3];
    for (int i = 0; i < 3; i++)
      cards[i] = readCard(dataInputStream, false);
    kitty = cards;
    return true;
  }
  
  /**
   * An out-of-range seat throws IOException, which readState catches. readDelta calls this before
   * it assigns any field, so a bad message changes nothing.
   */
  private int readSeat(final DataInputStream dataInputStream) throws IOException {
    final int seat = dataInputStream.readByte();
    if (seat < 0 || seat >= playerCount)
      throw new IOException("Invalid seat " + seat);
    return seat;
  }
  
  /**
   * Accepts 0 to deckSize - 1, and also -1 when orNone is set, which marks an empty slot. With a
   * 24-card deck, 24 is rejected and so is -1 when orNone is false.
   */
  private int readCard(final DataInputStream dataInputStream, final boolean orNone) throws IOException {
    final int card = dataInputStream.readByte();
    if (card >= deckSize || card < (orNone ? -1 : 0))
      throw new IOException("Invalid card " + card);
    return card;
  }
  
  /**
   * p is true when the caller bid before seat 0, counting from the seat after the dealer; m is
   * true when the current turn comes after seat 0 in that order. With dealer 1 of 4 seats, seat 0
   * has position (4-1-1)%4 = 2 and caller seat 2 has position 0, so p is true. canStartRound and
   * undoTrick use the result to decide whether play can be rolled back to bidding.
   */
  private boolean canPassLead() {
    final boolean p = (callerSeat + playerCount - dealer - 1) % playerCount < (playerCount - dealer - 1) % playerCount, m = (turn + playerCount - dealer - 1) % playerCount > (playerCount - dealer - 1) % playerCount;
    if (upCard == 24)
      return false;
    
    // With trump named, rollback is refused when the caller took the up card's suit before seat 0
    // spoke. Without trump, it is refused while the up card still lies on the table, except in
    // state 10, state 13, or state 6 after seat 0.
    if (trumpSuit >= 0 ? trumpSuit == upCard / 6 && p : playedCards[dealer] >= 0 && !(state == 10 || (state == 6 && m) || state == 13))
      return false;
    
    if (canDiscard())
      return savedHands != null;
    
    return true;
  }
  
  /**
   * True when seat 0 dealt and the up card went into its hand: either card 24 was turned and trump
   * is set, or trump is the up card's suit and no lone caller sits in seat 2. savedHands must
   * exist, since undoTrick rebuilds seat 0's hand from it.
   */
  private boolean canTakeUpCard() {
    return dealer == 0 && (upCard == 24 && trumpSuit >= 0 || trumpSuit == upCard / 6 && (!alone || callerSeat != 2)) && state != 11 && state != 10 && savedHands != null;
  }
  
  /**
   * For s below 6, c * 6 + s puts c where suitOf's division reads it back and s where rankOf's
   * remainder does.
   */
  public static int cardIndex(final int s, final int c) {
    return c * 6 + s; 
  }
  
  /**
   * Returns the index of the weakest sensible legal card. A card replaces the current pick when
   * the pick beats it; when neither beats the other, the one with the lower score wins. The score
   * is scoreCardLow, or scoreCard with the trick winner when byWinner holds. byWinner is cleared
   * when the hand holds any trump. The winner is dropped from scoreCard when the caller has a
   * partner and three or more cards remain.
   */
  private int pickBestCard(final boolean[][] playerVoids, int trickWinner) {
    final int[] cs = hands[turn];
    int best = -1;
    boolean byWinner = trickWinner >= 0;
    if (trickWinner >= 0 && !alone && cs.length >= 3)
      trickWinner = -1;
    
    for (final int c : cs)
      if (suitOf(c) == trumpSuit)
        byWinner = false;
    
    for (int i = 0; i < cs.length; i++)
      if (isLegalIndex(i) && (best < 0 || beats(cs[best], cs[i]) || (!beats(cs[i], cs[best]) && ((!byWinner && scoreCardLow(i) < scoreCardLow(best)) || (byWinner && scoreCard(i, playerVoids, trickWinner) < scoreCard(best, playerVoids, trickWinner))))))
        best = i;
    
    // move up to the next card of the same suit while no unplayed card lies between them
    for (boolean moved = true; moved; ) {
      moved = false;
      if (best + 1 < cs.length && suitOf(cs[best + 1]) == suitOf(cs[best])) {
        // Hands are sorted weaker first within a suit, so best + 1 is the next stronger card of
        // the suit. The scan looks for any unused card lying between the two; finding none, the
        // stronger card is just as cheap to give and is taken instead.
        int j;
        for (j = 0; j < deckSize; j++)
          if (!usedCards[j] && beats(j, cs[best]) && beats(cs[best + 1], j))
            break;
        
        if (j >= deckSize) {
          moved = true;
          best++;
        }
      }
    }
    
    return best;
  }
  
  /**
   * Chooses the card to throw out in state 11: a non-trump card that is the only one of its suit
   * and not of rank 5, with the lowest scoreCardLow. With no such card, it falls back to
   * pickBestCard without void data.
   */
  private int pickLoserCard() {
    final int[] cs = hands[turn];
    int best = -1;
    for (int i = 0; i < cs.length; i++) {
      if (suitOf(cs[i]) == trumpSuit || rankOf(cs[i]) == 5)
        continue;  
      
      int j;
      for (j = 0; j < cs.length; j++)
        if (j != i && suitOf(cs[j]) == suitOf(cs[i]))
          break;
      
      if (j >= cs.length && (best < 0 || scoreCardLow(i) < scoreCardLow(best)))
        best = i;
    }
    
    if (best < 0)
      return pickBestCard(null, -1);
    
    return best;
  }
  
  /**
   * Rebuilds usedCards and voidSuits from trickHistory and the current trick, since neither is
   * saved. The current trick only counts once trump is set and the state is not 10, because before
   * that playedCards holds the up card.
   */
  private void rebuildUsedCards() {
    usedCards = new boolean[deckSize];
    for (int i = 0; i < deckSize; i++)
      usedCards[i] = false;
    
    if (trickHistory != null) {
      for (final int[] cs : trickHistory)
        for (int i = 0; i < playerCount; i++)
          if (cs[i] >= 0)
            usedCards[cs[i]] = true;
    }
    
    if (trumpSuit >= 0 && state != 10)
      for (int i = 0; i < playerCount; i++)
        if (playedCards[i] >= 0)
          usedCards[playedCards[i]] = true;
      
    // The up card counts as used when trump went to another suit, or when no trump is set and the
    // card is no longer on the table. Card 24 is excluded from the first case.
    if (upCard != 24 && trumpSuit >= 0 && upCard / 6 != trumpSuit || trumpSuit < 0 && playedCards[dealer] < 0)
      usedCards[upCard] = true;
    
    for (int i = 0; i < playerCount; i++)
      for (int j = 0; j < 4; j++)
        voidSuits[i][j] = true;
    
    if (trickHistory != null)
      for (final int[] cs : trickHistory) {
        // cs[5] is the leading seat, so cs[cs[5]] is the led card, and any seat that played
        // another suit has that suit's flag cleared.
        final int s = suitOf(cs[cs[5]]);
        for (int i = 0; i < 4; i++)
          if (cs[i] >= 0 && suitOf(cs[i]) != s)
            voidSuits[i][s] = false;
      }
    
    if (trumpSuit >= 0 && state != 10)
      for (int i = 0; i < playerCount; i++)
        if (playedCards[i] >= 0 && suitOf(playedCards[i]) != suitOf(playedCards[trickLeader]))
          voidSuits[i][suitOf(playedCards[trickLeader])] = false;
  }
  
  /**
   * Scores seat turn's first five cards as if suit s were trump; callers must make sure there are
   * at least five. len counts cards of suit s plus its leftBowerCard, and one more for a dealer
   * whose up card is still on the table. len picks the weight row: for example, 3 gives
   * {10,12,17,24,31}.
   */
  private int estimateHandScore(final int s) {
    final int[] cs = hands[turn];
    int[] scs = new int[] {8, 10, 14, 20, 26};
    int len = 0;
    for (int i = 0; i < 5; i++)
      if (suitOf(cs[i]) == s || cs[i] == leftBowerCard(s))
        len++;
    
    if (playedCards[dealer] >= 0 && dealer == turn)
      len++;
   
    switch (len) {
    case 3: scs = new int[] {10, 12, 17, 24, 31}; break;
    case 4: case 5: case 6: scs = new int[] {37, 13, 42, 55, 68}; break;
    }
    
    int[] l = null;
    if (deckSize > 24)
      l = BaseGameHelper.pushInt(l, 24);
    
    // l lists the top trump cards in order: card 24 when the deck has it, cardIndexOf(s),
    // leftBowerCard(s) if not used, then filled from s*6+5 downward up to three entries. For s = 0
    // with 24 cards, l is {2, 14, 5}.
    l = BaseGameHelper.pushInt(l, cardIndexOf(s));
    if (!usedCards[leftBowerCard(s)])
      l = BaseGameHelper.pushInt(l, leftBowerCard(s));
    
    for (int i = s * 6 + 5; l.length < 3; i--)
      l = BaseGameHelper.pushInt(l, i);
    
    int score = 0, best = -1;
    for (int i = 0; i < 5; i++) {
      int j;
      for (j = 0; j < l.length; j++)
        if (cs[i] == l[j])
          break;
      
      // A card in l at position j earns scs[4 - j], and any other card of suit s earns scs[1].
      // Other cards earn scs[0] if they have rank 5, or rank 4 with the next card used. At
      // trickStrength 4 the leftBowerCard is scored as a plain card, which earns nothing. Example:
      // hand 2, 14, 5, 9, 23 with s = 0 gives 31 + 24 + 17 + 0 + 10 = 82, with best = 0.
      if (j >= l.length || (cs[i] == leftBowerCard(s) && trickStrength() == 4)) {
        if (suitOf(cs[i]) == s)
          score += scs[1];
        else if (rankOf(cs[i]) == 5 || (rankOf(cs[i]) == 4 && usedCards[cs[i] + 1]))
          score += scs[0];
        
        continue;
      }
      
      score += scs[4 - j];
      if (best == -1 || j < best)
        best = j;
    }
    
    if (playedCards[dealer] >= 0) {
      int j;
      for (j = 0; j < l.length; j++)
        if (playedCards[dealer] == l[j])
          break;
      
      // The up card on the table adds its own weight when the dealer is the seat bidding (m = 0),
      // half of it for the dealer's partner (m = 2), and subtracts half of it for the two
      // opponents (m = 1 or 3).
      int okScore = j < l.length ? scs[4 - j] : scs[1];
      final int m = (turn - dealer + 4) % 4;
      switch (m) {
        case 1: case 3: score -= okScore / 2; break;
        case 0: score += okScore; break;
        case 2: score += okScore / 2; break;
      }
    }
    
    // Holding the first or second card of l, or bidding the up card's suit as the called partner,
    // leaves the score uncapped. So only those hands can exceed maxScore, which is the test
    // decideOrderUp uses for going alone.
    if (best >= 0 && best < 2 || (isPartnerCalled() && s == suitOf(upCard)))
      return score;
          
    return Math.min(score, maxScore);
  }
  
  /**
   * Counts the deal once: per seat, card 24 and cards of ranks 2 and 5 in hands and past tricks go
   * into bennies, jacks and aces, and the dealer's up card goes into the turned counters.
   * undoTrick subtracts the hand part again when it rolls back to bidding.
   */
  private void recordStats() {
    if (statsRecorded || (started && isSittingOut()))
      return;
    
    statsRecorded = true;
    stats.rounds++;
    for (int i = 0; i < playerCount; i++)
      if (hands[i] != null) {
        for (int j = 0; j < hands[i].length; j++)
          if (hands[i][j] == 24)
            stats.bennies[i]++;
          else if (rankOf(hands[i][j]) == 2)
            stats.jacks[i]++;
          else if (rankOf(hands[i][j]) == 5)
            stats.aces[i]++;
      }
    
    if (trickHistory != null)
      for (final int[] cs : trickHistory)
        for (int i = 0; i < playerCount; i++)
          if (cs[i] >= 0) {
            if (cs[i] == 24)
              stats.bennies[i]++;
            else if (rankOf(cs[i]) == 2)
              stats.jacks[i]++;
            else if (rankOf(cs[i]) == 5)
              stats.aces[i]++;
          }
    
    stats.deals[dealer]++;
    if (upCard == 24)
      stats.benniesTurned[dealer]++;
    else if (rankOf(upCard) == 2)
      stats.jacksTurned[dealer]++;
    else if (rankOf(upCard) == 5)
      stats.acesTurned[dealer]++;
  }
  
  /**
   * Uses the same p and m as canPassLead. It tells undoTrick whether the kitty and the dealt hands
   * must be rebuilt: always when trump is the up card's suit or the up card is still on the table.
   * When trump is unset or the caller bid after seat 0, only in state 10 or state 6 before seat 0.
   */
  private boolean canDiscard() {
    final boolean p = (callerSeat + playerCount - dealer - 1) % playerCount < (playerCount - dealer - 1) % playerCount, m = (turn + playerCount - dealer - 1) % playerCount > (playerCount - dealer - 1) % playerCount;
    if (trumpSuit == upCard / 6)
      return true;
    
    if (playedCards[dealer] >= 0)
      return true;
    
    if (trumpSuit < 0 || !p)
      return state == 10 || (state == 6 && !m);
    
    return true;
  }
  
  /**
   * Card 24 ranks as 5, the top of the 0-5 range; for example, card 20 has rank 2.
   */
  static public int rankOf(final int card) {
    if (card == 24)
      return 5;
    
    return card % 6;
  }

  /**
   * Going under needs config.allowRenege, the up card on the table and at least three cards of
   * rank 0 or 1 in the hand, since decideOrderUp swaps exactly three such cards with the kitty. It
   * is refused after a go under already happened, for another seat offline or an empty seat
   * online.
   */
  public boolean canOrderUp() {
    if (!config.allowRenege || playedCards[dealer] < 0)
      return false;
    
    if (discardPending && (!started && turn != 0 || (started && isSeatEmpty(turn))))
      return false;
    
    int i, len = 0;
    for (i = 0; i < hands[turn].length; i++)
      if (rankOf(hands[turn][i]) <= 1)
        len++;
    
    return len >= 3;
  }
  
  /**
   * notifyTurn starts the clock only when this is true: for seat 0 in states 1, 4, 5, 6 and 11,
   * and for any seat in states 7 and 16.
   */
  @Override
  public boolean isTimerRunning() {
    if (!canPlay())
      return false;
    
    if (turn == 0 && (state == 1 || state == 11 || state == 4 || state == 5 || state == 6))
      return true;
    
    return state == 7 || state == 16;
  }
  
  /**
   * False only under config.screwTheDealer when the dealer must bid after the up card left the
   * table; decideOrderUp then forces an order, and advanceTurn stores the negation in stuck.
   */
  public boolean canUseSeat() {
    if (config.screwTheDealer && (turn == dealer && playedCards[dealer] < 0))
      return false;
    
    return true;
  }
  
  /**
   * The tests follow the order undoTrick tries its restores: a card of seat 0 in the current
   * trick, a finished trick (unless seat 2 called alone), then canTakeUpCard and canPassLead.
   * Online games and states 14 and 15 always give false.
   */
  public boolean canStartRound() {
    if (started || state == 14 || state == 15)
      return false;
    
    if (trumpSuit >= 0 && ((playedCards[0] >= 0 && (state != 10 || upCard != 24)) || (trickHistory.length > 0 && (callerSeat != 2 || !alone))))
      return true;
    
    if (canTakeUpCard())
      return true;
    
    return canPassLead();
  }
  
  public boolean isActiveRound() {
    return state != 0 && state != 17; 
  }

  /**
   * In state 11 any card may be thrown out, and in state 4 only ranks 0 and 1 may go to the swap
   * slots. Otherwise a card must follow the led suit by suitOf, so a leftBowerCard counts as
   * trump. A hand with no card of the led suit may play anything.
   */
  public boolean isLegalIndex(final int i) {
    final int card = hands[turn][i];
    if (state == 11)
      return true;
    else if (state == 4)
      return rankOf(card) <= 1;
    else if (turn == trickLeader)
      return true;
    
    int suit = suitOf(playedCards[trickLeader]), j;
    if (suitOf(card) == suit)
      return true;
    
    for (j = 0; j < hands[turn].length; j++)
      if (suitOf(hands[turn][j]) == suit)
        break;
    
    return j >= hands[turn].length;
  }
  
  /**
   * Type bytes 10, 13 and 12 match those written by sendPlay, sendPass and sendDecision. Unknown
   * types and any exception, including the IOExceptions from readSeat and readCard, end with true.
   */
  @Override
  public boolean readState(final DataInputStream dataInputStream) {
    try {
      final byte type = dataInputStream.readByte();
      switch (type) {
      case 0: return readDelta(dataInputStream);
      case 1: return handlePlayerLeft(dataInputStream);
      case 2: return handleConnectError(dataInputStream);
      case 4: return readScores(dataInputStream);
      case 11: return readKitty(dataInputStream);
      case 10: return applyPlay(dataInputStream);
      case 13: return applyPickUp(dataInputStream);
      case 12: return readCallResponse(dataInputStream);
      default: return true;
      }
    } catch (final Exception e) {
      e.printStackTrace();
    }
    
    return true;
  }
  
  /**
   * Starts from deckSize and subtracts each unused card that beats this one, including cards in
   * this seat's hand. A result equal to deckSize means nothing left in play can beat it; with two
   * such cards it is deckSize - 2.
   */
  public int countHigherCards(final int card) {
    int i, count = deckSize;
    for (i = 0; i < deckSize; i++)
      if (i != card && !usedCards[i] && beats(i, card))
        count--;
    
    return count;
  }
  
  /**
   * Serves as the AI skill level: 4 or 3 for seat 0 depending on whether the session score is at
   * least 60, 5 for seat 2 offline, and config.level for the others.
   */
  public int trickStrength() {
    if (turn == 0)
      return activity.sessionManager.getPlayerScore(activity.sessionManager.getMyUserId()) >= 60 ? 4 : 3;
    else if (turn == 2 && !started)
      return 5;
    
    return config.level;
  }
  
  /**
   * Returns the rank-2 card of the suit two steps away: suit 1 gives 3*6+2 = 20. With no trump,
   * -100 matches no card.
   */
  public int leftBowerCard(final int suit) {
    if (suit < 0)
      return -100;
    
    return ((suit + 2) % 4) * 6 + 2;
  }
  
  /**
   * Loads a saved game. The field order must match writeState exactly, including the version-gated
   * tookBack, blindCards and savedHands. Reading out of order shifts every later value.
   */
  public synchronized void readState2(final DataInputStream dataInputStream) throws Exception {
    state = dataInputStream.readByte();
    // A saved state of 0 ends loading with nothing else read.
    if (state == 0)
      return;
    
    alone = dataInputStream.readBoolean();
    stuck = dataInputStream.readBoolean();
    discardPending = dataInputStream.readBoolean();
    if (SaveManager.version >= 44)
      tookBack = dataInputStream.readBoolean();
    
    deckSize = dataInputStream.readByte();
    winScore = dataInputStream.readByte();
    turn = dataInputStream.readByte();
    trickLeader = dataInputStream.readByte();
    callerSeat = dataInputStream.readByte();
    trumpSuit = dataInputStream.readByte();
    dealer = dataInputStream.readByte();
    upCard = dataInputStream.readByte();
    scores = BaseGameHelper.readIntArray(dataInputStream);
    tricksWon = BaseGameHelper.readIntArray(dataInputStream);
    playedCards = BaseGameHelper.readIntArray(dataInputStream);
    swapCards = BaseGameHelper.readIntArray(dataInputStream);
    pendingCards = BaseGameHelper.readIntArray(dataInputStream);
    kitty = BaseGameHelper.readIntArray(dataInputStream);
    trickBonus = BaseGameHelper.readIntArray(dataInputStream);
    // Saves older than the current version code get a fresh trickBonus, so stale bid text ids are
    // not shown.
    if (SaveManager.version < activity.gameManager.getVersionCode())
      trickBonus = new int[playerCount];
    
    pendingBonus = BaseGameHelper.readIntArray(dataInputStream);
    voidSuits = new boolean[playerCount][];
    hands = new int[playerCount][];
    for (int i = 0; i < playerCount; i++) {
      voidSuits[i] = new boolean[4];
      for (int j = 0; j < 4; j++)
        voidSuits[i][j] = dataInputStream.readBoolean();
      
      hands[i] = BaseGameHelper.readIntArray(dataInputStream);
    }
    
    trickHistory = new int[dataInputStream.readByte()][];
    for (int i = 0; i < trickHistory.length; i++)
      trickHistory[i] = BaseGameHelper.readIntArray(dataInputStream);
    
    if (SaveManager.version >= 44)
      if ((blindCards = BaseGameHelper.readIntArray(dataInputStream)) != null) {
        savedHands = new int[playerCount][];
        for (int i = 0; i < playerCount; i++)
          savedHands[i] = BaseGameHelper.readIntArray(dataInputStream);
      }
    
    // usedCards and suitOrder are not stored, so they are rebuilt from the loaded hands, history
    // and trump.
    rebuildUsedCards();
    computeSuitOrder();
    // Once trump is set, recordStats has already counted this deal, so the flag blocks a second
    // count.
    statsRecorded = trumpSuit >= 0;
    stats = activity.offlineStats;
  }
   
  /**
   * Builds the display rank of each suit index 0-4 for sortsBefore. The suit in f always gets 3,
   * so it sorts last among the four suits, and index 4 (card 24 before trump) gets 4. With trump 1
   * the order is {0,3,2,1,4}; with neither trump nor a plain up card it is {2,3,0,1,4}.
   */
  public void computeSuitOrder() {
    int f = trumpSuit;
    if (f < 0 && upCard >= 0 && upCard != 24)
      f = suitOf(upCard);
    
    if (f < 0)
      suitOrder = new int[] {2, 3, 0, 1, 4};
    else
      suitOrder = new int[] {(f + 3) % 4, (f + 2) % 4, (f + 1) % 4, f, 4};
  }
  
  /**
   * AI bid for the current seat. Card 24 turned up forces an order in a random suit. Otherwise it
   * picks the biddable suit with the best estimateHandScore and orders when the score passes 44,
   * raised for seat 2 by (50 - partnerBidding) / 2. A score over 88 goes alone when allowed. When no
   * order is made it goes under if canOrderUp allows.
   */
  public void decideOrderUp() {
    int suit = -1, score = -1;
    boolean under = false;
    // estimateHandScore reads five cards, so any cards sitting in the swap slots are put back
    // first.
    if (hands[turn].length < 5)
      for (int i = 0; i < swapCards.length; i++)
        if (swapCards[i] >= 0) {
          hands[turn] = BaseGameHelper.pushInt(hands[turn], swapCards[i]);
          swapCards[i] = -1;
        }
    
    boolean order;
    if (upCard == 24) {
      order = true;
      suit = randomBelow(4);
    } else {
      int best = -1;
      for (int i = 0; i < 4; i++)
        if (canFollowSuit(i)) {
          int suitScore = estimateHandScore(i);
          if (best < 0 || score < suitScore) {
            best = i;
            score = suitScore;
          }
        }
      
      // At trickStrength 3 the score is zeroed when randomBelow(100) returns at most 80, unless
      // the seat is the dealer bidding some other suit.
      if (trickStrength() == 3 && (turn != dealer || best == suitOf(upCard)) && randomBelow(100) <= 80)
        score = 0;
      
      // The order threshold is 44, plus (50 - partnerBidding) / 2 for seat 2: with partnerBidding
      // 30, seat 2 needs more than 54. At trickStrength 3, a score of 25 is enough.
      order = score > 44 + (turn == 2 ? (50 - SaveManager.partnerBidding) / 2 : 0) || (trickStrength() == 3 && score >= 25);
      // The seat after the dealer, while the up card is still shown, declines when any other suit
      // scores at least as well, saving the bid for its next chance.
      if (playedCards[dealer] >= 0 && turn == (dealer + 1) % playerCount)
        for (int i = 0; i < 4; i++)
          if (i != suitOf(upCard) && estimateHandScore(i) >= score)
            order = false;
        
      if (!canUseSeat())
        order = true;
      
      if (isPartnerCalled())
        order = score > maxScore;
      
      suit = best;
    }
    
    if (order) {
      trumpSuit = suit;
      // Going alone needs a score above maxScore, plus either a called partner, or a team score at
      // least three below winScore with the opposing dealer not holding the trump cardIndexOf up
      // card. With winScore 10 and the team at 8, 8 + 2 < 10 fails, so the bid is made with the
      // partner.
      if (score > maxScore && (isPartnerCalled() || (scores[turn % 2] + 2 < winScore && !(playedCards[dealer] == cardIndexOf(trumpSuit) && dealer % 2 != turn % 2)))) {
        alone = true;
        announce(R.string.bid_alone);
      } else {
        alone = false;
        announce(R.string.bid_call);
      }
    } else {
      if (canOrderUp()) {
        // Online with the seat occupied, forceDeal makes the swap choice and the turn is not
        // advanced here.
        if (started && !isSeatEmpty(turn)) {
          forceDeal();
          return;
        }
        
        // Swaps the first three cards of rank 0 or 1 with kitty slots 0-2, keeping the given-up
        // cards in swapCards for sendDecision.
        for (int i = 0, j = 0; i < hands[turn].length && j < 3; i++)
          if (rankOf(hands[turn][i]) <= 1) {
            int card = hands[turn][i];
            hands[turn][i] = kitty[j];
            kitty[j] = card;
            swapCards[j] = card;
            j++;
          }
        
        discardPending = true;
        announce(R.string.bid_go_under);
        under = true;
      } else {
        announce(R.string.bid_pass);
      }
    }
    
    if (started)
      sendDecision(under);
    
    advanceTurn();
  }
  
  /**
   * Loads a one-byte-per-field snapshot whose order differs from readState2: dealer comes before
   * trumpSuit and callerSeat, and usedCards is read directly. Per seat it reads four void flags,
   * an alone flag that is OR-ed across seats, six hand slots with negatives skipped, the played
   * card and the trick count. A failure anywhere stops at the empty catch, leaving the fields read
   * so far.
   */
  public void readFullState(final DataInputStream dataInputStream) {
    int i, j;
    try {
      state = dataInputStream.readByte();
      computeSuitOrder();
      if (state != 0) {
        deckSize = dataInputStream.readByte();
        winScore = dataInputStream.readByte();
        turn = dataInputStream.readByte();
        trickLeader = dataInputStream.readByte();
        dealer = dataInputStream.readByte();
        trumpSuit = dataInputStream.readByte();
        callerSeat = dataInputStream.readByte();
        upCard = dataInputStream.readByte();
        stuck = dataInputStream.readByte() != 0;
        usedCards = new boolean[deckSize];
        for (i = 0; i < usedCards.length; i++)
          usedCards[i] = dataInputStream.readByte() != 0;
        
        voidSuits = new boolean[playerCount][];
        hands = new int[playerCount][];
        playedCards = new int[playerCount];
        tricksWon = new int[playerCount];
        for (i = 0, alone = false; i < playerCount; i++) {
          voidSuits[i] = new boolean[4];
          for (j = 0; j < 4; j++)
            voidSuits[i][j] = dataInputStream.readByte() != 0;
        
          alone |= dataInputStream.readByte() != 0;
          hands[i] = new int[0];
          for (j = 0; j < 6; j++) {
            final byte m = dataInputStream.readByte();
            if (m >= 0)
              hands[i] = BaseGameHelper.pushInt(hands[i], m);
          }
        
          playedCards[i] = dataInputStream.readByte();
          tricksWon[i] = dataInputStream.readByte();      
        }
        
        scores = new int[2];
        scores[0] = dataInputStream.readByte();
        scores[1] = dataInputStream.readByte();
        swapCards = new int[3];
        for (i = 0; i < 3; i++)
          swapCards[i] = dataInputStream.readByte();
        
        j = dataInputStream.readByte();
        // pendingCards is replaced only when the count is positive; a zero count keeps the
        // previous array, while the kitty becomes empty.
        if (j > 0) {
          pendingCards = new int[j];
          for (i = 0; i < pendingCards.length; i++)
            pendingCards[i] = dataInputStream.readByte();
        }
        
        j = dataInputStream.readByte();
        if (j > 0) {
          kitty = new int[j];
          for (i = 0; i < kitty.length; i++)
            kitty[i] = dataInputStream.readByte();
        } else
          kitty = new int[0];
        
        trickHistory = new int[dataInputStream.readByte()][];
        for (i = 0; i < trickHistory.length; i++) {
          trickHistory[i] = new int[6];
          for (j = 0; j < trickHistory[i].length; j++)
            trickHistory[i][j] = dataInputStream.readByte();
        }
        
        trickBonus = new int[4];
        pendingBonus = new int[4];
        computeSuitOrder();
        discardPending = false;
      }
      
      stats = activity.offlineStats;
    } catch (final Exception e) {
      
    }
  }

  public void checkTimeout() {
    // Plays the card sound for a state change that is due: states 3 and 10 once warnCount has run
    // out, states 8, 9 and 12 directly, and states 14 and 15 while isStalled holds.
    if ((state == 3 && warnCount <= 0) || state == 9 || state == 8 || state == 10 && warnCount <= 0 || state == 12 || (state == 14 && isStalled()) || (state == 15 && isStalled()))
      activity.feedbackManager.playEffect(R.raw.card);
  }
  
  /**
   * Trades the three swap slots with the first three kitty cards and moves from state 8 to 9,
   * after which handleKitty moves on to state 5. A kitty with fewer than three cards leaves
   * everything as it is.
   */
  public void swapKitty() {
    activity.feedbackManager.stopSound(R.raw.card);
    if (kitty == null || kitty.length < 3)
      return;
    
    for (int i = 0; i < 3; i++) {
      int m = swapCards[i];
      swapCards[i] = kitty[i];
      kitty[i] = m;
    }
    
    state = 9;
    activity.feedbackManager.playEffect(R.raw.card);
  }
  
  /**
   * Clears the other seats' bid bubbles when seat 0 acts. With no trump and the turn back at the
   * dealer, a shown up card leads to state 10 with warnCount 1, and an up card already gone leads
   * to state 13 with 1000.
   */
  public synchronized void advanceTurn() {
    if (turn == 0 && !isSittingOut())
      for (int i = 1; i < playerCount; i++)
        trickBonus[i] = 0;
    
    if (trumpSuit < 0 && turn == dealer) {
      if (playedCards[dealer] >= 0) {
        state = 10;
        warnCount = 1;
      } else {
        if (!started)
          recordStats();
        
        warnCount = 1000;
        state = 13;
      }
      
      return;
    } else if (trumpSuit < 0) {
      swapCards = new int[] {-1, -1, -1};
      turn = (turn + 1) % playerCount;
      if (turn == 0)
        alone = isPartnerCalled();
      else
        warnCount = (100 - SaveManager.playSpeed) * 30;
      
      notifyTurn();
      return;
    }
    
    // Once trump is named, the bidder becomes callerSeat. With the up card still on the table, the
    // dealer handles it in state 10; otherwise play starts through nextPlayer.
    stuck = !canUseSeat();
    warnCount = 1000;
    callerSeat = turn;
    computeSuitOrder();
    if (playedCards[dealer] >= 0) {
      turn = dealer;
      state = 10;
    } else {
      sortHands();
      nextPlayer();
    }
    
    if (!started)
      recordStats();
  }
  
  /**
   * Applies a type 10 play. The trick count must equal the local history length, so a play meant
   * for an earlier trick is dropped. For seat 0's own echo the card must be in the hand and legal.
   */
  protected boolean applyPlay(final DataInputStream dataInputStream) throws IOException {
    final byte seat = dataInputStream.readByte(), card = dataInputStream.readByte();
    final byte trickCount = dataInputStream.readByte();
    int i = 0;
    if (state != 1 || seat != turn || trickCount != (trickHistory == null ? 0 : trickHistory.length) || card < 0 || card >= deckSize)
      return checkEmptyQueue();

    if (!isSittingOut() && seat == 0) {
      for (i = 0; i < hands[turn].length; i++)
        if (hands[turn][i] == card)
          break;
      
      if (i >= hands[turn].length || !isLegalIndex(i))
        return checkEmptyQueue();
      
      sendSkip();
    }
    
    // For other seats i stays 0. playCard only takes from the hand when that hand is non-null, so
    // a seat whose hand is null keeps the card set here.
    playedCards[turn] = card;
    playCard(i, false);
    return true;
  }
  
  /**
   * Applies a type 13 message in state 11. When seat 0 is the dealer, the named card must be in
   * its hand and becomes its played card. State 12 then lets finishPass clear it and start play.
   */
  protected boolean applyPickUp(final DataInputStream dataInputStream) throws IOException {
    int i;
    if (state != 11)
      return checkEmptyQueue();
    
    if (dealer == 0 && !isSittingOut()) {
      final byte card = dataInputStream.readByte();
      for (i = 0; i < hands[0].length; i++)
        if (card == hands[0][i])
          break;
      
      if (i >= hands[0].length)
        return checkEmptyQueue();
      
      hands[0] = BaseGameHelper.removeIntAt(hands[0], i);
      playedCards[0] = card;
      sortHands();
      sendSkip();
    }
    
    state = 12;
    return true;
  }

  @Override
  public void onStart() {
    // Picks the stats bucket: friendlyStats at a table, ratedStats otherwise online, and
    // offlineStats with SaveManager.rules offline.
    if (started) {
      if (isAtTable())
        stats = activity.friendlyStats;
      else
        stats = activity.ratedStats;
        
      roundScores = null;
    } else {
      stats = activity.offlineStats;
      config = SaveManager.rules;
    }
    
    timedOut = false;
    // The dealer is drawn at random, and dealNewHand moves it on by one seat offline before
    // dealing.
    dealer = randomBelow(4);
    scores = new int[2];
    if (!isSittingOut()) {
      stats.games++;
      gameRecorded = false;
    }
    
    dealNewHand();
    if (getGameFragment() != null) {
      getGameFragment().resetScores();
      getGameFragment().dealerJump = true;
    }
    
    if (started)
      markDirty();
    
    activity.logEvent("level_start", "level", activity.offlineStats.games + activity.ratedStats.games + activity.friendlyStats.games, "type", started ? (isAtTable() ? "friendly" : "rated") : "single-player");
  }
  
  /**
   * Compares the unused same-suit cards above this one with how many of them this seat holds. If
   * others may hold some, the result is negative, -1 - (count - j); otherwise it is 10 - count.
   * Three higher cards with one in hand give -3. chooseCard treats a negative value as a beatable
   * card.
   */
  public int cardValue(final int card) {
    int i, j, count = 0;
    for (i = 0; i < deckSize; i++)
      if (i != card && !usedCards[i] && beats(i, card) && suitOf(i) == suitOf(card))
        count++;
    
    for (i = 0, j = 0; i < hands[turn].length; i++)
      if (hands[turn][i] != card && beats(hands[turn][i], card) && suitOf(hands[turn][i]) == suitOf(card))
        j++;
     
    if (count > j)
      return -1 - (count - j);
    
    return 10 - count;
  }
  
  public synchronized boolean readDelta(final DataInputStream dataInputStream) throws IOException {
    // A type 0 full update; in states 2 and 3 it is ignored and returns false.
    if (state == 2 || state == 3)
      return false;
    
    final byte m = dataInputStream.readByte();
    // m is the sender's state. When the local state is one of the between-hands states and m is
    // not, a new hand has begun: state 16 first credits the remaining tricks through doubleDown,
    // then the host restarts through onStart and others through dealNewHand.
    if (state == 18 || state == 13 || state == 7 || state == 16) {
      if (m != 13 && m != 18 && m != 7 && m != 16 && m != 17 && m != 19) {
        if (state == 16) {
          doubleDown();
        }
        
        if (isHost())
          onStart();
        else
          dealNewHand();
      }
    }
    
    // All fields are read into locals and checked before any is assigned, so an IOException midway
    // leaves the game untouched.
    final boolean alone2 = dataInputStream.readByte() == 0;
    final boolean stuck2 = dataInputStream.readByte() == 0;
    final boolean discardPending2 = dataInputStream.readByte() == 0;
    final int turn2 = readSeat(dataInputStream);
    final int trickLeader2 = readSeat(dataInputStream);
    final int callerSeat2 = readSeat(dataInputStream);
    final int dealer2 = readSeat(dataInputStream);
    final int trumpSuit2 = dataInputStream.readByte();
    if (trumpSuit2 >= 4)
      throw new IOException("Invalid suit " + trumpSuit2);
    
    final int upCard2 = readCard(dataInputStream, false);
    final int score0 = dataInputStream.readByte();
    final int score1 = dataInputStream.readByte();
    final int[] tricksWon2 = new int[playerCount], playedCards2 = new int[playerCount];
    final int[][] hands2 = new int[playerCount][];
    for (int j = 0; j < playerCount; j++) {
      tricksWon2[j] = dataInputStream.readByte();
      playedCards2[j] = readCard(dataInputStream, true);
      hands2[j] = BaseGameHelper.readByteArray(dataInputStream);
      if (hands2[j] != null)
        for (final int card : hands2[j])
          if (card < 0 || card >= deckSize)
            throw new IOException("Invalid card " + card);
    }
    
    int len = dataInputStream.readByte();
    int[][] history = null;
    if (len > 0) {
      history = new int[len][];
      for (int j = 0; j < len; j++) {
        history[j] = new int[6];
        for (int i = 0; i < 6; i++)
          history[j][i] = i < 4 ? readCard(dataInputStream, true) : readSeat(dataInputStream);
      }
    }
    
    alone = alone2;
    stuck = stuck2;
    discardPending = discardPending2;
    turn = turn2;
    trickLeader = trickLeader2;
    callerSeat = callerSeat2;
    dealer = dealer2;
    trumpSuit = trumpSuit2;
    upCard = upCard2;
    scores[0] = score0;
    scores[1] = score1;
    for (int j = 0; j < playerCount; j++) {
      tricksWon[j] = tricksWon2[j];
      playedCards[j] = playedCards2[j];
      hands[j] = hands2[j];
      for (int i = 0; i < 4; i++)
        voidSuits[j][i] = true;
    }
    
    // A message without trick rows keeps the local history.
    if (history != null)
      trickHistory = history;
    
    failed = dataInputStream.readByte() == 0;
    // aiDifficulty and carryOver are read only when not sitting out, so the message layout depends
    // on that state.
    if (!isSittingOut()) {
      aiDifficulty = dataInputStream.readByte();
      carryOver = dataInputStream.readByte();
    }
    
    // Stats count only when another seat's hand was sent, since recordStats reads every hand.
    if (hands[1] != null)
      recordStats();
    
    rebuildUsedCards();
    // On failure the game stops at state 19 away from a table, or shows the others-left dialog at
    // one. Otherwise it takes m, unless m is 19, the local state is 19, or both sides are already
    // in 18, 7 or 17.
    if (failed) {
      if (!isAtTable())
        state = 19;
      else
        activity.showScreen(Screen.DIALOG_OTHERS_HAS_LEFT);
      
    } else if (m != 19 && !(state == 19 || ((state == 18 || state == 7 || state == 17) && (m == 18 || m == 7 || m == 17))))
      state = m;
    
    notifyTurn();
    // sendLeave runs when the update lands in state 18, or in state 13 with warnCount already run
    // out.
    if (!failed && (state == 18 || (state == 13 && warnCount <= 0)))
      sendLeave();
    
    computeSuitOrder();
    sortHands();
    TableFragment f = getGameFragment();
    if (f != null)
      f.resetSlots = true;

    return true;
  }

  @Override
  public void resetState() {
    // Records the game before moving to state 19 and asking the table to redraw.
    scoreRound();
    state = 19;
    GameTableFragment f = getGameFragment();
    if (f != null)
      f.needsRedraw = true;
  }

  public synchronized void writeState(final DataOutputStream dataOutputStream) throws IOException {
    dataOutputStream.writeByte(state);
    if (state != 0) {
      dataOutputStream.writeBoolean(alone);
      dataOutputStream.writeBoolean(stuck);
      dataOutputStream.writeBoolean(discardPending);
      dataOutputStream.writeBoolean(tookBack);
      dataOutputStream.writeByte(deckSize);
      dataOutputStream.writeByte(winScore);
      dataOutputStream.writeByte(turn);
      dataOutputStream.writeByte(trickLeader);
      dataOutputStream.writeByte(callerSeat);
      dataOutputStream.writeByte(trumpSuit);
      dataOutputStream.writeByte(dealer);
      dataOutputStream.writeByte(upCard);
      BaseGameHelper.writeIntArray(dataOutputStream, scores);
      BaseGameHelper.writeIntArray(dataOutputStream, tricksWon);
      BaseGameHelper.writeIntArray(dataOutputStream, playedCards);
      BaseGameHelper.writeIntArray(dataOutputStream, swapCards);
      BaseGameHelper.writeIntArray(dataOutputStream, pendingCards);
      BaseGameHelper.writeIntArray(dataOutputStream, kitty);
      BaseGameHelper.writeIntArray(dataOutputStream, trickBonus);
      BaseGameHelper.writeIntArray(dataOutputStream, pendingBonus);
      for (int i = 0; i < playerCount; i++) {
        for (int j = 0; j < 4; j++)
          dataOutputStream.writeBoolean(voidSuits[i][j]);
      
        BaseGameHelper.writeIntArray(dataOutputStream, hands[i]);
      }
    }
        
    // The trick history, blindCards and savedHands follow the state != 0 block, so they are
    // written for every state. savedHands is written only when set, and readState2 reads it only
    // when blindCards is non-null; startTrickAfterDeal sets the two together.
    dataOutputStream.writeByte(trickHistory != null ? trickHistory.length : 0);
    if (trickHistory != null)
      for (final int[] cs : trickHistory)
        BaseGameHelper.writeIntArray(dataOutputStream, cs);
    
    BaseGameHelper.writeIntArray(dataOutputStream, blindCards);
    if (savedHands != null)
      for (int i = 0; i < playerCount; i++)
        BaseGameHelper.writeIntArray(dataOutputStream, savedHands[i]);
    
  }

  /**
   * Writes a type 12 message: the suit, then the alone flag for a suit, or for a pass the go-under
   * flag followed by the three swap cards when it is set. readCallResponse reads these fields.
   */
  protected void sendDecision(final boolean wentUnder) {
    final ByteWriter b = new ByteWriter();
    b.writeByte(12);
    b.writeByte(trumpSuit);
    if (trumpSuit >= 0)
      b.writeBool(alone);
    else {
      b.writeBool(wentUnder);
      if (wentUnder) {
        for (int i = 0; i < 3; i++)
          b.writeByte(swapCards[i]);
      }
    }
    
    activity.sessionManager.sendGameData(b);
  }
  
  @Override
  public synchronized boolean advanceTimer(final int timeElapsedSinceLastTick) {
    // previous lets state 13 detect that warnCount crossed zero during this tick.
    final int previous = warnCount;
    if (warnCount > 0) {
      // The first crossing in state 3 or 10 plays the sound, and with effects on it sets warnCount
      // back to 1, so the count is positive once more. timeoutTicked blocks a repeat until the
      // count rises again.
      if ((warnCount -= timeElapsedSinceLastTick) <= 0 && (state == 3 || state == 10) && !timeoutTicked) {
        timeoutTicked = true;
        if (SaveManager.effectsVolume > 0) {
          activity.feedbackManager.playEffect(R.raw.card);
          warnCount = 1;
        }
        
        if (state == 10)
          sortHands();
        
      } else
        timeoutTicked = false;
      
    } else
      timeoutTicked = false;
    
    // Each state's handler runs once per tick. The AI acts for seats other than 0 offline once
    // warnCount runs out, and true is returned only when such an action or an offline redeal
    // happened.
    switch (state) {
    case 1:
      if (turn != 0 && !started && warnCount <= 0) {
        playCard(chooseCard(), true);
        return true;
      }
      break;
    
    case 2:
      playLead();
      break;
      
    case 3:
      handleDiscard();
      break;
      
    case 4:
      if (turn != 0 && !started && warnCount <= 0)
        decideOrderUp();
      break;
      
    case 5:
      if (turn != 0 || isSittingOut())
        makeLead(turn);
      break;
      
    case 6:
      if (turn != 0 && !started && warnCount <= 0) {
        decideOrderUp();
        return true;
      }
      break;
      
    case 8: case 9:
      handleKitty();
      break;
      
    case 10:
      // The up card is handled only on a tick in which time passed.
      if (timeElapsedSinceLastTick > 0)
        resolveTrickPass();
      break;
      
    case 11:
      if (turn != 0 && !started && warnCount <= 0) {
        playCard(pickLoserCard(), true);
        return true;
      }
      break;
      
    case 12:
      finishPass();
      break;
      
    case 13:
      if (warnCount > 0)
        break;
      
      if (!started) {
        dealNewHand();
        return true;
      }
      
      // the timer ran out during this tick
      if (previous > 0)
        sendLeave();
      break;
      
    case 14:
      if (!isStalled())
        activity.feedbackManager.stopSound(R.raw.card);
      break;
    
    case 15:
      dealBlind();
      break;
    }
       
    return false;
  }

  /**
   * Writes a type 10 message with the card and the current trick count, which applyPlay checks.
   * carryOver is appended only when decayCarry lowered it.
   */
  protected void sendPlay(final int card) {
    final ByteWriter b = new ByteWriter();
    b.writeByte(10);
    b.writeByte(card);
    b.writeByte(trickHistory == null ? 0 : trickHistory.length);
    if (decayCarry())
      b.writeByte(carryOver);
    
    activity.sessionManager.sendGameData(b);
  }
  
  /**
   * Writes a type 13 message with the card given up in state 11, read by applyPickUp.
   */
  protected void sendPass(final int card) {
    final ByteWriter b = new ByteWriter();
    b.writeByte(13);
    b.writeByte(card);
    activity.sessionManager.sendGameData(b);
  }

  /**
   * Rates the card at index card for pickBestCard; lower is better. h is 1 plus the number of
   * same-suit hand cards above it, len is the hand's length in the suit, and k counts unused cards
   * of the suit's plain block. maxTricks is deckSize - 15 alone or deckSize - 21 otherwise, capped
   * by o, the cards neither in this hand nor used.
   */
  public int scoreCard(final int card, final boolean[][] playerVoids, final int trickWinner) {
    final int s = suitOf(hands[turn][card]);
    int j, k, h = 1, len = 0;
    for (j = hands[turn].length - 1; j >= 0; j--)
      if (suitOf(hands[turn][j]) == s) {
        len++;
        if (beats(hands[turn][j], hands[turn][card]))
          h++;
      }
    
    for (k = 0, j = s * 6; j < (s + 1) * 6; j++)
      if (!usedCards[j] && suitOf(j) == s)
        k++;
    
    int maxTricks = alone ? (deckSize - 15) : (deckSize - 21);
    int o = deckSize - hands[turn].length;
    int p;
    for (p = 0; p < deckSize; p++)
      if (usedCards[p])
        o--;
    
    maxTricks = Math.min(o, maxTricks);
    int base = 0, beat = 0;
    // For each hand card of the suit at or above this card, cc counts unused suit cards above it,
    // and m subtracts the stronger hand cards already passed. The loop sums probabilities that i
    // of those m cards lie with other seats.
    for (j = hands[turn].length - 1; j >= 0; j--)
      if (suitOf(hands[turn][j]) == s && !beats(hands[turn][card], hands[turn][j])) {
        int cc = 0;
        for (int i = (s * 6); i < (s + 1) * 6; i++)
          if (!usedCards[i] && suitOf(i) == s && beats(i, hands[turn][j]))
            cc++;
        
        int m = (cc - beat);
        for (int i = 0; i <= m; i++) {
          if (card != j || (len - h < (m - i))) {
            if (card == j)
              continue;
            
            if (h - beat > (m - i) + 1 || len - beat <= (m - i))
              continue;
          }
          
          // binomial weight of i higher cards sitting with the opponents
          int v = 100 * factorial(m) / factorial(m - i) / factorial(i);
          for (p = 0; p < i; p++)
            v = v * maxTricks / o;
          
          for (p = 0; p < m - i; p++)
            v = v * (o - maxTricks) / o;
          
          base += (v * Math.max(0, (k - len - (cc - i) * 2 - m)));
        }
        
        beat++;
      }
    
    // A trick winner known to hold the suit pushes any positive score up by 1000, so such cards
    // are avoided. The rank is added last as a tie-break.
    if (playerVoids != null && trickWinner >= 0 && playerVoids[trickWinner][s] && base > 0)
      base += 1000;
    
    return base + rankOf(hands[turn][card]);
  }
  
  public void announce(final int textId) {
    // Bid bubbles show for other seats, and for seat 0 only when it is sitting out.
    if (turn != 0 || isSittingOut())
      showBid(textId, turn);
    else
      return;
    
  }
  
  /**
   * Rates a card for low plays: the minimum over the suit's hand cards at or above it. For each, v
   * = 100 * (maxTricks / o)^m with m = cc - beat * 4, and m at 0 or below leaves v at 100. The
   * score is v * (k - len - cc + beat + 1), plus a bonus on the first step when cc < len. If no
   * hand card qualifies, 1000 is returned.
   */
  public int scoreCardLow(final int card) {
    final int s = suitOf(hands[turn][card]);
    int j, k, len = 0, beat = 0;
    for (k = 0, j = s * 6; j < (s + 1) * 6; j++)
      if (!usedCards[j] && suitOf(j) == s)
        k++;
    
    for (j = hands[turn].length - 1; j >= 0; j--)
      if (suitOf(hands[turn][j]) == s)
        len++;
    
    int maxTricks = alone ? (deckSize - 15) : (deckSize - 21);
    int o = deckSize - hands[turn].length, p;
    for (p = 0; p < deckSize; p++)
      if (usedCards[p])
        o--;
    
    maxTricks = Math.min(o, maxTricks);
    int min = 1000;
    for (j = hands[turn].length - 1; j >= 0; j--)
      if (suitOf(hands[turn][j]) == s && !beats(hands[turn][card], hands[turn][j])) {
        int cc = 0;
        for (int i = (s * 6); i < (s + 1) * 6; i++)
          if (!usedCards[i] && suitOf(i) == s && beats(i, hands[turn][j]))
            cc++;
        
        int m = (cc - beat * 4), v = 100;
        for (p = 0; p < m; p++)
          v = v * maxTricks / o;
        
        int score = v * (k - len - cc + beat + 1);
        if (beat == 0 && cc < len)
          score += (100 * Math.max(0, k - cc * 4));
        
        min = Math.min(min, score);
        if (beats(hands[turn][j], hands[turn][card]))
          beat++;
      }
    
    return min;
  }
  
  /**
   * Shows the bid bubble for the seat for 3000 ms.
   */
  public void showBid(final int textId, final int seat) {
    activity.feedbackManager.playEffect(R.raw.chat);
    trickBonus[seat] = textId;
    pendingBonus[seat] = 3000;
  }

  /**
   * Records game-end stats once per game and sets analytics properties. The bestGame and
   * worstGame pairs keep the best and worst margins, starting from the first game while both
   * are 0.
   */
  protected void scoreRound() {
    if (isSittingOut() || gameRecorded)
      return;
    
    gameRecorded = true;
    stats.gamesFinished++;
    // gamesFinished may run ahead when a game was never counted as started, and games is raised to
    // match.
    if (stats.gamesFinished > stats.games)
      stats.games = stats.gamesFinished;
    
    stats.margins += scores[0] - scores[1];
    if (isWinningTeam())
      stats.gamesWon++;
    
    if ((scores[0] - scores[1] > stats.bestGame[0] - stats.bestGame[1]) || (stats.bestGame[0] == 0 && stats.bestGame[1] == 0)) {
      stats.bestGame[0] = scores[0];
      stats.bestGame[1] = scores[1];
    }
    
    if ((scores[0] - scores[1] < stats.worstGame[0] - stats.worstGame[1]) || (stats.worstGame[0] == 0 && stats.worstGame[1] == 0)) {
      stats.worstGame[0] = scores[0];
      stats.worstGame[1] = scores[1];
    }
    
    if (started && (Math.max(scores[0], scores[1]) >= winScore) && !sawChat)
      activity.sessionManager.achievementTracker.advanceTurn();
    
    TableFragment f = getGameFragment();
    if (f != null)
      activity.analytics.setProperty("screen_orientation", f.isNarrow() ? "vertical" : "horizontal");
    
    // Rounds the table's shorter side to the nearest 120: 700 becomes (700 + 60) / 120 * 120 =
    // 720.
    activity.analytics.setProperty("screen_min_side", String.valueOf((Math.min(GameTableFragment.tableWidth, GameTableFragment.tableHeight) + 60) / 120 * 120));
    int[] tickets = new int[] {3, 10, 30, 100};
    int j = 0;
    // Reports the largest of 3, 10, 30 or 100 that the total game count has reached: 12 games give
    // "10", and fewer than 3 set nothing.
    for (j = 0; j < 4; j++)
      if (tickets[j] > activity.offlineStats.games + activity.ratedStats.games + activity.friendlyStats.games)
        break;
    
    if (j > 0)
      activity.analytics.setProperty("games_finished", String.valueOf(tickets[j - 1]));
    
    if (!started) {
      activity.analytics.setProperty("benny", config.variant == 0 ? "off" : "on");
      activity.analytics.setProperty("stick_the_dealer", config.screwTheDealer ? "on" : "off");
      activity.analytics.setProperty("go_under", config.allowRenege ? "on" : "off");
      activity.analytics.setProperty("canadian_loner", config.stickTheDealer ? "on" : "off");
      activity.analytics.setProperty("need_suit_to_call", config.showTips ? "on" : "off");
      activity.analytics.setProperty("leads_left_from_loner", config.lonerAllowed ? "on" : "off");
      activity.analytics.setProperty("final_score", String.valueOf(config.pointsToWin));
      activity.analytics.setProperty("opponents", String.valueOf(config.level));
    }
    
    activity.analytics.setProperty("navigation_bar", SaveManager.showNavigationBar ? "show" : "hide");
    activity.analytics.setProperty("cards_style", String.valueOf(SaveManager.deck));
    activity.analytics.setProperty("dim_invalid_cards", SaveManager.dimCards ? "on" : "off");
    activity.analytics.setProperty("dealer_button", SaveManager.showDealer ? "on" : "off");
    int i;
    // The index of the background colour in ColorSwatchAdapter.COLORS, or -1 when it is not there.
    for (i = ColorSwatchAdapter.COLORS.length - 1; i >= 0; i--)
      if (ColorSwatchAdapter.COLORS[i] == SaveManager.backgroundColor)
        break;
    
    activity.analytics.setProperty("background", String.valueOf(i));
    activity.logEvent("level_end", "won", isWinningTeam() ? "yes" : "no", "level", activity.offlineStats.games + activity.ratedStats.games + activity.friendlyStats.games, "type", started ? (isAtTable() ? "friendly" : "rated") : "single-player"); 
  }

  public void dealNewHand() {
    // winScore follows config.pointsToWin only while neither team has reached it, so a change in
    // the rules does not end a game in progress.
    int i, n = Math.max(scores[0], scores[1]);
    if (n < config.pointsToWin)
      winScore = config.pointsToWin;
    
    // The deck has 24 cards, plus card 24 when config.variant is non-zero.
    deckSize = (config.variant == 0 ? 0 : 1) + 24;
    hands = new int[playerCount][];
    int[] l = null;
    if (!started) {
      dealer = (dealer + 1) % playerCount;
      l = new int[deckSize];
      for (i = 0; i < deckSize; i++)
        l[i] = i;
      
      // Fisher-Yates shuffle: each step swaps slot n - 1 with a random slot below n.
      for (n = deckSize; n > 0; n--) {
        final int j = randomBelow(n);
        i = l[n - 1];
        l[n - 1] = l[j];
        l[j] = i;
      }
      
      for (i = 0; i < playerCount; i++) {
        if (config.quickPlay) {
          hands[i] = new int[5];
          // Quick play deals round-robin from the shuffled deck: seat i gets positions i, i+4,
          // i+8, i+12 and i+16 with four seats. Position 20 becomes the up card and the rest the
          // kitty: 3 cards, or 4 with card 24.
          for (int j = 0; j < 5; j++)
            hands[i][j] = l[j * playerCount + i];
          
        } else
          hands[i] = new int[0];
        
      }
    }
    
    usedCards = new boolean[deckSize];
    for (i = 0; i < deckSize; i++)
      usedCards[i] = false;
    
    voidSuits = new boolean[playerCount][];
    for (i = 0; i < playerCount; i++) {
      voidSuits[i] = new boolean[4];
      for (int j = 0; j < 4; j++)
        voidSuits[i][j] = true;
    }
    
    alone = false;
    swapCards = new int[] {-1, -1, -1};
    playedCards = new int[] {-1, -1, -1, -1};
    trickBonus = new int[playerCount];
    pendingBonus = new int[playerCount];
    tricksWon = new int[4];
    kitty = new int[0];
    discardPending = false;
    trickLeader = dealer;
    trickHistory = new int[0][];
    stuck = false;
    trumpSuit = -1;
    computeSuitOrder();
    if (!isSittingOut()) {
      stats.hands++;
    }
    
    statsRecorded = false;
    tookBack = false;
    if (!started && config.quickPlay) {
      upCard = l[20];
      for (i = 0; i + 21 < l.length; i++)
        kitty = BaseGameHelper.pushInt(kitty, l[i + 21]);
      
      playedCards[dealer] = upCard;
      computeSuitOrder();
      sortHands();
      startTrickAfterDeal();
    } else if (!started) {
      pendingCards = l;
      turn = 0;
      state = 14;
      sortHands();
    }
    
    if (!started)
      activity.gameManager.save();
    
    final TableFragment f = getGameFragment();
    if (f != null)
      f.historyIndex = -1;
    
    markDirty();
  }
  
  /**
   * Credits the seat to act with every remaining trick, counting its hand or, when the hand is
   * null, 5 minus the tricks played. After 2 tricks a null hand gives 3. Then the hand is scored.
   */
  protected synchronized void doubleDown() {
    decayCarry();
    if (hands[turn] != null)
      tricksWon[turn] += hands[turn].length;
    else
      tricksWon[turn] += (5 - (trickHistory == null ? 0 : trickHistory.length));
    
    finishHand();
  }

  /**
   * Runs in state 2 after each play. It marks the card used, moves to the next seat while skipping
   * a lone caller's partner, and leaves the next play to that seat in state 1.
   */
  public void playLead() {
    if (isStalled())
      return;
    
    turnFlag = true;
    usedCards[playedCards[turn]] = true;
    turn = (turn + 1) % playerCount;
    if (alone && callerSeat == (turn + 2) % playerCount)
      turn = (turn + 1) % playerCount;
    
    state = 1;
    // Back at the leader, every card is in. The turn goes to the winning seat, found by letting
    // each card that beats the current best take over, and state 3 waits (100 - trickSpeed) * 30 +
    // 1, which is 1501 at speed 50.
    if (turn == trickLeader) {
      state = 3;
      warnCount = ((100 - SaveManager.trickSpeed) * 30) + 1;
      turn = trickLeader;
      for (int i = 0; i < playerCount; i++)
        if (playedCards[i] >= 0 && beats(playedCards[i], playedCards[turn]))
          turn = i;
      
    } else {
      notifyTurn();
      autoPlay();
    }
  }

  /**
   * The rank-2 card of the suit, which only card 24 beats once that suit is trump: suit 3 gives
   * 20.
   */
  public int cardIndexOf(final int suit) {
    if (suit < 0)
      return -100;
    
    return 2 + suit * 6;
  }
  
  /**
   * Handles the up card in state 10. With trump named, a lone caller opposite the dealer removes
   * the dealer from play, so the card is discarded and play starts; otherwise the dealer takes it
   * and throws one out in state 11. With no trump the card is turned down and bidding resumes left
   * of the dealer in state 6.
   */
  public void resolveTrickPass() {
    if (isStalled())
      return;
    
    playedCards[dealer] = -1;
    activity.feedbackManager.stopSound(R.raw.card);
    if (trumpSuit >= 0) {
      if (alone && callerSeat == (dealer + 2) % playerCount) {
        usedCards[upCard] = true;
        nextPlayer();
      } else {
        if (hands[dealer] != null)
          hands[dealer] = BaseGameHelper.pushInt(hands[dealer], upCard);
        
        turn = dealer;
        sortHands();
        state = 11;
        notifyTurn();
      }
    } else {
      usedCards[upCard] = true;
      turn = (dealer + 1) % playerCount;
      warnCount = (100 - SaveManager.playSpeed) * 30;
      state = 6;
      if (isSittingOut())
        for (int i = 0; i < playerCount; i++)
          trickBonus[i] = 0;
      
      notifyTurn();
    }
  }
  
  public void finishPass() {
    if (isStalled())
      return; 
    
    activity.feedbackManager.stopSound(R.raw.card);
    playedCards[dealer] = -1;
    nextPlayer();
  }
  
  /**
   * State 8 swaps the kitty first (swapKitty moves to 9); state 9 moves on to 5, where makeLead
   * merges the swap slots back.
   */
  public void handleKitty() {
    if (isStalled())
      return; 
    
    if (state == 8) {
      swapKitty();
      return;
    }
    
    activity.feedbackManager.stopSound(R.raw.card);
    state = 5;
    notifyTurn();
  }
    
  /**
   * Closes the trick in state 3: turn holds the winner from playLead. The row stores seats 0-3,
   * the winner and the leader, which is why playerCount must not exceed 4. The hand ends when
   * shouldPickUp says so; otherwise the winner leads, maybeRequestRedeal may offer the remaining
   * tricks, and autoPlay may play for seat 0.
   */
  public void handleDiscard() {
    if (isStalled())
      return;
    
    activity.feedbackManager.stopSound(R.raw.card);
    tricksWon[turn]++;
    int[] v = new int[6];
    for (int i = 0; i < playerCount; i++) {
      v[i] = playedCards[i];
      playedCards[i] = -1;
    }
    
    v[4] = turn;
    v[5] = trickLeader;
    trickHistory = BaseGameHelper.appendIntRow(trickHistory, v);
    if (shouldPickUp()) {
      finishHand();
    } else {
      trickLeader = turn;
      state = 1;
      maybeRequestRedeal();
      notifyTurn();
      autoPlay();
    }
  }
  
  /**
   * Order: card 24, then cardIndexOf(trumpSuit), then leftBowerCard(trumpSuit), then higher rank
   * within a suit, then trump over any other suit. Two cards of different non-trump suits beat
   * neither way, so playLead keeps the led card ahead of an off-suit discard. With trump 0,
   * beats(14, 5) is true.
   */
  public boolean beats(final int card, final int card2) {
    if (card == 24)
      return true;
    else if (card2 == 24)
      return false;
    
    if (card == cardIndexOf(trumpSuit))
      return true;
    else if (card2 == cardIndexOf(trumpSuit))
      return false;
    
    if (card == leftBowerCard(trumpSuit))
      return true;
    else if (card2 == leftBowerCard(trumpSuit))
      return false;
    
    if (suitOf(card) == suitOf(card2))
      return rankOf(card) > rankOf(card2);
    
    return suitOf(card) == trumpSuit;
  }
  
  /**
   * Insertion sort of each hand. sortsBefore orders suits by suitOrder, and cards of one suit go
   * from strongest to weakest.
   */
  protected void sortHands() {
    int i, j, k, m;
    for (i = 0; i < playerCount; i++)
      if (hands[i] != null)
        for (j = 1; j < hands[i].length; j++) {
          m = hands[i][j];
          // k stops at the first card that m does not beat within its suit, or whose suit ranks
          // after m's, so within a suit weaker cards come first. With trump ranked 3 by
          // computeSuitOrder, the strongest trump ends up last in the hand.
          for (k = 0; k < j && sortsBefore(hands[i][k], m); k++);
          
          System.arraycopy(hands[i], k, hands[i], k + 1, j - k);
          hands[i][k] = m;
        }
      
  }

  /**
   * Plays for seat 0 in state 1 according to autoPlayMode: mode 0 plays a last remaining card, and
   * mode 1 plays the only legal card when exactly one is legal. A legal card always exists, since
   * with nothing to follow every card is legal.
   */
  public void autoPlay() {
    if (state != 1 || turn != 0 || isSittingOut())
      return;
    
    final int[] cs = hands[0];
    int m = SaveManager.autoPlayMode;
    switch (m) {
    case 0:
      if (cs.length <= 1)
        playCard(0, true);
      
      break;
    
    case 1:
      for (m = 0; !isLegalIndex(m); m++);
      
      int j;
      for (j = m + 1; j < cs.length && !isLegalIndex(j); j++);
      
      if (j >= cs.length)
        playCard(m, true);
      
      break;
    }
  }
  
  public void startTrickAfterDeal() {
    // Offline, copies of the dealt hands and kitty let undoTrick restore the deal later.
    if (!started) {
      savedHands = new int[playerCount][];
      for (int i = 0; i < playerCount; i++) {
        savedHands[i] = new int[hands[i].length];
        System.arraycopy(hands[i], 0, savedHands[i], 0, hands[i].length);
      }
      
      blindCards = new int[kitty.length];
      System.arraycopy(kitty, 0, blindCards, 0, kitty.length);
    }

    // Card 24 turned without quick play names a random trump for the dealer at once and goes to
    // state 10 with a 2000 delay. Otherwise bidding opens in state 6 left of the dealer, or with
    // the dealer when card 24 came up in quick play.
    if (upCard == 24 && !config.quickPlay) {
      trumpSuit = randomBelow(4);
      callerSeat = dealer;
      if (dealer != 0)
        showBid(R.string.bid_call, dealer);
      
      warnCount = 2000;
      computeSuitOrder();
      sortHands();
      turn = dealer;
      state = 10;
      if (!started)
        recordStats();
      
    } else {
      state = 6;
      if (upCard == 24)
        turn = dealer;
      else
        turn = (dealer + 1) % playerCount;
      
      if (turn != 0)
        warnCount = (100 - SaveManager.playSpeed) * 30;
      
      notifyTurn();
    }
  }
  
  protected void maybeRequestRedeal() {
    // Only offline, with config.enabled and more than one card left.
    if (started || hands[turn] == null || hands[turn].length <= 1 || !config.enabled)
      return;
    
    // every unplayed higher card that an opponent may hold must be in this hand
    for (int i = 0; i < hands[turn].length; i++)
      for (int j = 0; j < deckSize; j++)
        if (!usedCards[j] && beats(j, hands[turn][i])) {
          // voided becomes true when some other seat, not counting a lone caller's partner, still
          // has the flag of that card's suit set. When such a higher card is not in this hand, the
          // seat cannot claim the rest and the method returns.
          boolean voided = false;
          for (int k = 0; k < playerCount; k++)
            if (k == turn || (alone && k == (callerSeat + 2) % playerCount))
              continue;
            else if (voidSuits[k][suitOf(j)])
              voided = true;
          
          if (voided) {
            int k;
            for (k = 0; k < hands[turn].length; k++)
              if (hands[turn][k] == j)
                break;
            
            if (k >= hands[turn].length)
              return;
          }
        }
    
    // State 16 offers the remaining tricks; onTimeout there calls doubleDown.
    state = 16;
    notifyTurn();
  }  
  
  public void notifyTurn() {
    if (!isTimerRunning())
      return;
    
    // A timed-out seat gets 0 seconds, and states 5 and 13 get 5. A seat that can act gets min(15,
    // aiDifficulty + carryOver); the surplus over 15 carries on. With aiDifficulty 10 and
    // carryOver 8 that is 15 seconds, and carryOver becomes 3. State 7 drops the carry.
    timeLeft = timedOut ? 0 : 15;
    if (timedOut)
      prevCarryOver = carryOver;
    else {
      if (state == 5 || state == 13)
        timeLeft = 5;
      else if (canAct()) {
        timeLeft = Math.min(timeLeft, aiDifficulty + carryOver);
        carryOver = Math.max(0, ((prevCarryOver = carryOver) + aiDifficulty) - 15);
        if (state == 7)
          carryOver = 0;
      }
    }
    
    timeLeft *= 1000;
    // The turn alert sounds only when seat 0 must act and the app is paused, the chat is open or a
    // past trick is being viewed.
    if (!timedOut && isPaused()) {
      boolean pause = activity.getSupportFragmentManager().findFragmentByTag("CHAT") != null;
      TableFragment f = getGameFragment();
      if (f != null && f.historyIndex >= 0)
        pause = true;
      
      if (activity.isPaused() || pause)
        activity.feedbackManager.playEffect(R.raw.your_turn);
    }
  }
  
  protected synchronized void playCard(int cardIndex, final boolean send) {
    if (hands[turn] != null) {
      // An illegal index is replaced by the first legal card from the start of the hand.
      if (!isLegalIndex(cardIndex))
        cardIndex = findPlayable(-1, 1);
      
      playedCards[turn] = hands[turn][cardIndex];
      hands[turn] = BaseGameHelper.removeIntAt(hands[turn], cardIndex);
    }
    
    if (started && send) {
      if (state == 1)
        sendPlay(playedCards[turn]);
      else
        sendPass(playedCards[turn]);
    }
    
    // In state 1 an off-suit play clears the seat's flag for the led suit, and the play moves on
    // to state 2. Any other state is the state 11 throw-out, which leads to state 12.
    if (state == 1) {
      if (suitOf(playedCards[turn]) != suitOf(playedCards[trickLeader]))
        voidSuits[turn][suitOf(playedCards[trickLeader])] = false;
      
      if (started)
        warnCount = Math.max(warnCount, 1);
      
      state = 2;
    } else {
      state = 12;
      activity.feedbackManager.playEffect(R.raw.card);
    }
    
    sortHands();
  }

  /**
   * True only in states 1, 16 and 7, and only when canPlay holds.
   */
  public boolean canAct() {
    if (!canPlay())
      return false;
    
    return state == 1 || state == 16 || state == 7;
  }

  /**
   * Puts seat 0's hand card at index into the first empty swap slot. It needs a free slot, since the
   * scan does not stop at the array end.
   */
  protected synchronized void moveToKitty(final int index) {
    int i;
    for (i = 0; swapCards[i] >= 0; i++);
    swapCards[i] = hands[0][index];
    hands[0] = BaseGameHelper.removeIntAt(hands[0], index);
  }

  /**
   * A hand ends when the caller runs out of cards or five tricks are played. With config.sortHand
   * all five are always played. Otherwise it also ends once the result is settled: callers 3 and
   * defenders at least 1, or defenders 3. Callers 3 with defenders 0 play on, because five tricks
   * would score more.
   */
  public boolean shouldPickUp() {
    if (hands[callerSeat] != null && hands[callerSeat].length == 0 || (trickHistory != null && trickHistory.length == 5))
      return true;
    
    if (config.sortHand)
      return false;
    
    if ((tricksWon[callerSeat] + tricksWon[(callerSeat + 2) % 4] >= 3) && (tricksWon[(callerSeat + 1) % 4] + tricksWon[(callerSeat + 3) % 4] >= 1) || (tricksWon[(callerSeat + 1) % 4] + tricksWon[(callerSeat + 3) % 4] >= 3))
      return true;
    
    return false;
  }

  public boolean decayCarry() {
    // Adds the seconds left to carryOver and clamps the result to 0 through prevCarryOver. With
    // prevCarryOver 6, carryOver 1 and 2000 ms left it becomes 3, which is below 6, so it returns
    // true and sendPlay appends it.
    int carryOver2 = Math.max(0, Math.min(prevCarryOver, carryOver + (timeLeft / 1000)));
    carryOver = carryOver2;
    if (carryOver2 < prevCarryOver) {
      prevCarryOver = carryOver2;
      return true;
    }
    
    return false;
  }

  /**
   * Within a suit the stronger card sorts later; between suits suitOrder decides.
   */
  protected boolean sortsBefore(final int card, final int other) {
    if (suitOf(card) == suitOf(other))
      return beats(other, card);
    
    return suitOrder[suitOf(card)] < suitOrder[suitOf(other)];
        
  }

  /**
   * Card 24 and the left bower count as trump once trump is set. Otherwise the suit is card / 6,
   * so cards 0-5 are suit 0 and 18-23 suit 3. Before trump is chosen, card 24 gives 24 / 6 = 4,
   * which suitOrder keeps as its fifth slot.
   */
  public int suitOf(final int card) {
    return (trumpSuit >= 0 && (card == 24 || card == leftBowerCard(trumpSuit))) ? trumpSuit : card / 6;
  }

  /**
   * Deals one pending card per call. The first unused slot of pendingCards is taken; when none is
   * left, the deal ends through startTrickAfterDeal.
   */
  public void dealBlind() {
    if (isStalled())
      return;
    
    activity.feedbackManager.stopSound(R.raw.card);
    int i, m, target = -1;
    for (m = 0; m < pendingCards.length && pendingCards[m] < 0; m++);
    
    if (m >= pendingCards.length) {
      startTrickAfterDeal();
      return;
    }
    
    activity.feedbackManager.playEffect(R.raw.card);
    final int card = pendingCards[m];
    pendingCards[m] = -1;
    // The target is the seat with the fewest cards among seats after the dealer, skipping seat 0,
    // with the earliest seat winning ties. The card joins it while it has fewer than 5; the first
    // card past that becomes the up card, and after that the kitty takes this card and all
    // remaining ones at once.
    for (i = 0; i < playerCount; i++) {
      int seat = (dealer + 1 + i) % playerCount;
      if (seat == 0)
        continue;
      
      if (target >= 0) {
        if (hands[seat].length < hands[target].length)
          target = seat;
      } else
        target = seat;
    }
    
    if (hands[target].length < 5)
      hands[target] = BaseGameHelper.pushInt(hands[target], card);
    else if (playedCards[dealer] < 0) {
      upCard = card;
      playedCards[dealer] = card;
    } else {
      kitty = BaseGameHelper.pushInt(kitty, card);
      for (i = 0; i < pendingCards.length; i++) {
        m = pendingCards[i];
        if (m >= 0) {
          kitty = BaseGameHelper.pushInt(kitty, m);
          pendingCards[i] = -1;
        }
      }
    }
  }

  /**
   * Adds scoreFor to both teams, then updates the caller's counts. A march is when the caller's
   * team takes all 5 tricks. madeHands always counts team 0 (seats 0 and 2) taking 3 or more.
   */
  public void finishHand() {
    if (started)
      recordStats();
    
    for (int i = 0; i < 2; i++)
      scores[i] += scoreFor(i);
    
    if (!isSittingOut()) {
      stats.calls[callerSeat]++;
      if (alone)
        stats.alones[callerSeat]++;
      
      if (stuck)
        stats.stuckCalls[callerSeat]++;
      
      if (scoreFor(callerSeat % 2) > 0) {
        stats.callsMade[callerSeat]++;
        if (alone)
          stats.aloneWins[callerSeat]++;
        
        if (stuck)
          stats.stuckCallsMade[callerSeat]++;
        
        if (tricksWon[callerSeat % 2] + tricksWon[callerSeat % 2 + 2] == 5) {
          stats.marches[callerSeat]++;
          if (alone)
            stats.aloneMarches[callerSeat]++;
        }
      }
            
      for (int i = 0; i < playerCount; i++)
        stats.tricks[i] += tricksWon[i];
      
      stats.calledHands++;
      if (stats.calledHands > stats.hands)
        stats.hands = stats.calledHands;
      
      if (tricksWon[0] + tricksWon[2] >= 3)
        stats.madeHands++;
      
      if (tookBack)
        stats.takeBackHands++;
    }
    
    state = 7;
    notifyTurn();
  }
  
  @Override
  public void onTimeout() {
    activity.feedbackManager.stopSound(R.raw.countdown);
    // The first timeout while seat 0 must act marks it timed out and offers sitting out; the AI
    // then acts for it below.
    if (!timedOut && isPaused() && !isSittingOut()) {
      timedOut = true;
      activity.showScreen(Screen.DIALOG_SIT_OUT);
      activity.feedbackManager.playEffect(R.raw.timeout);
    }
    
    switch (state) {
    case 7:
      onRoundEnd();
      break;
      
    case 1:
      playCard(chooseCard(), true);
      break;
      
    case 11:
      playCard(pickLoserCard(), true);
      break;
      
    case 16:
      doubleDown();
      break;
      
    case 4:
      // Fills the swap slots with the first legal cards until the last slot is taken, then waits
      // in state 8 for the kitty swap.
      while (swapCards[swapCards.length - 1] < 0)
        moveToKitty(findPlayable(-1, 1));
      
      if (started)
        sendDecision(true);
      
      state = 8;
      activity.feedbackManager.playEffect(R.raw.card);
      break;
      
    case 5:
      makeLead(0);
      break;
      
    case 6:
      // A timed-out bid is never a lone one.
      alone = false;
      decideOrderUp();
      break;
    }
  }
  
  protected synchronized void onRoundEnd() {
    // isHost is true once a team reaches winScore, so offline this branch ends the game and the
    // else deals the next hand. Online, a rated game away from a table goes through resetState.
    if (isHost()) {
      if (started && !isAtTable()) {
        resetState();
        return;
      }
      
      scoreRound();
      if (started && !hasOtherPlayers()) {
        onError();
        activity.showScreen(Screen.DIALOG_OTHERS_HAS_LEFT);
        return;
      } else if (!isSittingOut()) {
        state = 17;
        activity.showScreen(Screen.DIALOG_GAME_OVER);
      } else
        state = 18;
    } else if (!started)
      dealNewHand();
    else {
      state = 18;
      if (!isSittingOut())
        sendLeave();
    }
  }
  
  /**
   * n! for small n only. An int overflows past 12.
   */
  public int factorial(final int n) {
    int result = 1;
    for (int i = 2; i <= n; i++)
      result *= i;
    
    return result;
  }

  public synchronized void makeLead(final int player) {
    // Returns the swap slot cards to the hand and goes back to bidding with a go under pending,
    // moving the turn through advanceTurn.
    hands[player] = BaseGameHelper.concatIntArrays(hands[player], swapCards);
    sortHands();
    state = 6;
    discardPending = true;
    advanceTurn();
  }
  
  @Override
  protected boolean isRejected() {
    return state == 16 || state == 7 || state == 2 || state == 3;
  }

  public int chooseCard() {
    final int[] cs = hands[turn];
    final boolean[][] playerVoids = computeVoids();
    int i, j, m, best = -1;
    if (turn == trickLeader) {
      // A lone caller whose opponents have no trick yet leads the card with the fewest unseen
      // cards above it, taking the later card on ties.
      if (alone && callerSeat == turn && tricksWon[(turn + 1) % 2] + tricksWon[(turn + 1) % 2 + 2] == 0) {
        for (i = 0; i < cs.length; i++)
          if (best < 0 || countHigherCards(cs[i]) >= countHigherCards(cs[best]))
            best = i;
        
        return best;
      }
      
      // highest trump in hand
      int t;
      for (t = cs.length - 1; t >= 0 && suitOf(cs[t]) != trumpSuit; t--);
      
      // Leads the top trump when the partner called, the seat is not stuck and the trump is above
      // the rank-5 trump card (only card 24 or a bower). An opponent must still be flagged in
      // trump, and the up card must not be the trump cardIndexOf card taken by an opponent dealer.
      if (t >= 0 && callerSeat == (turn + 2) % playerCount && !stuck && beats(cs[t], trumpSuit * 6 + 5)
          && (playerVoids[(turn + 1) % playerCount][trumpSuit] || playerVoids[(turn + 3) % playerCount][trumpSuit])
          && (upCard != cardIndexOf(trumpSuit) || dealer % 2 == turn % 2))
        return t;
      
      // With an unbeatable top trump and an opponent still flagged in trump, that trump is led
      // when a second trump is held. It is also led when some off-suit card is top of its suit or
      // neither opponent is flagged in its suit. The n loop skips used cards upward and reaches a
      // multiple of 6 when none remain above.
      if ((trickStrength() < 5 || callerSeat % 2 == turn % 2) && t >= 0 && countHigherCards(cs[t]) == deckSize
          && (playerVoids[(turn + 1) % playerCount][trumpSuit] || playerVoids[(turn + 3) % playerCount][trumpSuit])) {
        for (i = t - 1; i >= 0 && suitOf(cs[i]) != trumpSuit; i--);
        
        if (i >= 0)
          return t;
        
        for (j = cs.length - 1; j >= 0; j--)
          if (suitOf(cs[j]) != trumpSuit) {
            int n;
            for (n = cs[j] + 1; n % 6 != 0 && usedCards[n]; n++);
            
            if ((n % 6 == 0) || (!playerVoids[(turn + 1) % playerCount][suitOf(cs[j])] && !playerVoids[(turn + 3) % playerCount][suitOf(cs[j])]))
              return t;
          }
      }
      
      // For stronger AI with the left seat not the caller, and the partner and right seat both
      // flagged in trump, each card is valued by twice the unseen cards left in its suit (at most
      // 4), plus those it beats. Trump gets -100 unless the partner called, and ties go to the
      // higher rank.
      if (trickStrength() > 3 && callerSeat != (turn + 1) % playerCount && !stuck
          && playerVoids[(turn + 2) % playerCount][trumpSuit] && playerVoids[(turn + 3) % playerCount][trumpSuit]) {
        int score = 0;
        for (i = 0; i < cs.length; i++) {
          final int s = suitOf(cs[i]);
          int left = 0, lower = 0;
          for (j = 0; j < deckSize; j++)
            if (!usedCards[j] && suitOf(j) == s) {
              for (m = 0; m < cs.length && cs[m] != j; m++);
              
              if (m >= cs.length) {
                left++;
                if (beats(cs[i], j))
                  lower++;
              }
            }
          
          final int value = Math.min(left, 4) * 2 + lower + (callerSeat != (turn + 2) % playerCount && s == trumpSuit ? -100 : 0);
          if (best < 0 || score < value || (score == value && rankOf(cs[best]) < rankOf(cs[i]))) {
            best = i;
            score = value;
          }
        }
        
        return best;
      }
      
      // Leads the top trump when only one non-trump card remains and the trump cannot be beaten,
      // no opponent is flagged in trump, or the calling team already has three tricks.
      if (t >= 0 && (countHigherCards(cs[t]) == deckSize
          || !(playerVoids[(turn + 1) % playerCount][trumpSuit] || playerVoids[(turn + 3) % playerCount][trumpSuit])
          || (tricksWon[turn % 2] + tricksWon[(turn % 2) + 2] == 3 && callerSeat % 2 == turn % 2))) {
        int others = 0;
        for (final int k : cs)
          if (suitOf(k) != trumpSuit)
            others++;
        
        if (others == 1)
          return t;
      }
      
      // Otherwise leads an off-suit card that is top of its suit or whose suit neither opponent is
      // flagged in, preferring the longest unused run from it down to rank 0.
      int score = 0;
      for (m = -1, j = 0; j < cs.length; j++)
        if (suitOf(cs[j]) != trumpSuit) {
          final int s = suitOf(cs[j]);
          int n;
          for (n = cs[j] + 1; n % 6 != 0 && (usedCards[n] || suitOf(n) != s); n++);
          
          if ((n % 6 == 0) || (!playerVoids[(turn + 1) % playerCount][suitOf(cs[j])] && !playerVoids[(turn + 3) % playerCount][suitOf(cs[j])])) {
            int len = 0;
            for (int n1 = cs[j]; n1 >= cs[j] - (cs[j] % 6); n1--)
              if (!usedCards[n1] && suitOf(n1) == s)
                len++;
            
            if (m < 0 || len > score) {
              m = j;
              score = len;
            }
          }
        }
      
      if (m >= 0)
        return m;
      
      // Failing that, leads the off-suit card with the fewest unseen beaters.
      for (m = -1, j = 0; j < cs.length; j++)
        if (suitOf(cs[j]) != trumpSuit && (m < 0 || countHigherCards(cs[j]) >= countHigherCards(cs[m])))
          m = j;
      
      if (m >= 0)
        return m;
      
      // With only trump left, findPlayable(0, -1) gives the last card, the strongest; it is led
      // when nothing unseen can beat it, and otherwise the first, weakest legal card.
      m = findPlayable(0, -1);
      if (countHigherCards(cs[m]) < deckSize - 1)
        return findPlayable(-1, 1);
      
      return m;
    }
    
    // Following a lead, beater is the seat now winning the trick.
    final int m2 = suitOf(playedCards[trickLeader]);
    int beater = trickLeader;
    for (int k = 0; k < playerCount; k++)
      if (playedCards[k] >= 0 && beats(playedCards[k], playedCards[beater]))
        beater = k;
    
    final int partner = (turn + 2) % playerCount;
    // If an opponent still to play is flagged in the led suit, the seat plays high when it can
    // follow and beat the winner, or when it must trump and can beat the winner. This is skipped
    // when the partner is winning with a card that holds; otherwise pickBestCard discards low.
    for (int k = (turn + 1) % playerCount; k != trickLeader; k = (k + 1) % playerCount)
      if (playerVoids[k][m2] && k != partner && (!alone || callerSeat != (k + 2) % playerCount)) {
        if (playerVoids[turn][m2]) {
          m = findPlayable(0, -1);
          if (beats(cs[m], playedCards[beater]) && (partner != beater || (cardValue(playedCards[partner]) < 0 && cardValue(playedCards[partner]) < cardValue(cs[m]))))
            return m;
        }
        
        if (!playerVoids[turn][m2] && playerVoids[turn][trumpSuit] && (partner != beater || (suitOf(playedCards[partner]) != trumpSuit && cardValue(playedCards[partner]) < 0))) {
          for (i = 0; i < cs.length && (suitOf(cs[i]) != trumpSuit || !beats(cs[i], playedCards[beater])); i++);
          
          if (i < cs.length && (suitOf(playedCards[beater]) == trumpSuit || rankOf(playedCards[beater]) == 5 || (alone && callerSeat == turn) || playedCards[partner] >= 0 || countHigherCards(cs[i]) < deckSize))
            return i;
        }
        
        return pickBestCard(playerVoids, beater);
      }
    
    if (beater == partner)
      return pickBestCard(playerVoids, beater);
    
    // With the opponents winning, the first legal card that beats the winner is played, which is
    // the weakest such card in sort order.
    for (i = 0; i < cs.length; i++)
      if (isLegalIndex(i) && beats(cs[i], playedCards[beater]))
        return i;
    
    return pickBestCard(playerVoids, beater);
  }

  public void nextPlayer() {
    // Under config.lonerAllowed a lone caller's left neighbour leads. Otherwise the seat after the
    // dealer leads, skipping a lone caller's partner.
    if (alone && config.lonerAllowed)
      turn = (callerSeat + 1) % playerCount;
    else {
      turn = (dealer + 1) % playerCount;
      if (alone && turn == (callerSeat + 2) % playerCount)
        turn = (turn + 1) % playerCount;
      
    }
    
    trickLeader = turn;
    state = 1;
    notifyTurn();
  }

  /**
   * Offline only. A finished hand first has finishHand's score and counts reversed. The goal is to
   * return to the last point where seat 0 was to act.
   */
  public synchronized void undoTrick() {
    int i, j, k;
    if (started)
      return;
    
    activity.feedbackManager.stopSound(R.raw.card);
    if (state == 7) {
      for (k = 0; k < 2; k++)
        scores[k] -= scoreFor(k);
      
      stats.calls[callerSeat]--;
      if (alone)
        stats.alones[callerSeat]--;
      
      if (stuck)
        stats.stuckCalls[callerSeat]--;
      
      if (scoreFor(callerSeat % 2) > 0) {
        stats.callsMade[callerSeat]--;
        if (alone)
          stats.aloneWins[callerSeat]--;
        
        if (stuck)
          stats.stuckCallsMade[callerSeat]--;
        
        if (tricksWon[callerSeat % 2] + tricksWon[(callerSeat % 2) + 2] == 5) {
          stats.marches[callerSeat]--;
          if (alone)
            stats.aloneMarches[callerSeat]--;
        }
      }
      
      for (k = 0; k < playerCount; k++)
        stats.tricks[k] -= tricksWon[k];
      
      stats.calledHands--;
      if (tricksWon[0] + tricksWon[2] >= 3)
        stats.madeHands--;
      
      if (tookBack)
        stats.takeBackHands--;
    }
    
    tookBack = true;
    warnCount = 0;
    // take back the cards of the trick in progress
    if (state == 2 || state == 3 || state == 1) {
      // Walks back from the seat before the leader, returning played cards to hands, until seat
      // 0's card is back. If seat 0 had not played yet, the loop ends after the leader's card and
      // the previous trick is undone below.
      for (i = (trickLeader + playerCount - 1) % playerCount; playedCards[trickLeader] >= 0; i = (i + playerCount - 1) % playerCount)
        if (playedCards[i] >= 0) {
          hands[i] = BaseGameHelper.pushInt(hands[i], playedCards[i]);
          usedCards[playedCards[i]] = false;
          playedCards[i] = -1;
          if (i == 0) {
            sortHands();
            state = 1;
            turn = 0;
            rebuildUsedCards();
            return;
          }
        }
    }
    
    tricksWon = new int[playerCount];
    if (trickHistory != null && trickHistory.length > 0) {
      for (k = trickHistory.length - 1; k >= 0; k--) {
        trickLeader = trickHistory[k][5];
        boolean more = true;
        // In the last recorded trick, cards return seat by seat backward until seat 0's. The cards
        // played before it by the leader's side stay on the table, the history loses that row, and
        // tricksWon is rebuilt from each row's winner at index 4.
        for (j = (trickLeader + playerCount - 1) % playerCount; more; j = (j + playerCount - 1) % playerCount) {
          if (trickHistory[k][j] >= 0) {
            hands[j] = BaseGameHelper.pushInt(hands[j], trickHistory[k][j]);
            usedCards[trickHistory[k][j]] = false;
            if (j == 0) {
              trickLeader = trickHistory[k][5];
              for (i = trickLeader; i != 0; i = (i + 1) % playerCount)
                playedCards[i] = trickHistory[k][i];
              
              sortHands();
              state = 1;
              turn = 0;
              int[][] v = new int[k][];
              System.arraycopy(trickHistory, 0, v, 0, v.length);
              trickHistory = v;
              rebuildUsedCards();
              for (final int[] h : trickHistory)
                tricksWon[h[4]]++;
              
              TableFragment f = getGameFragment();
              if (f != null && f.historyIndex >= trickHistory.length + 1)
                f.historyIndex = -1;
              
              return;
            }
          }
          
          // The leader's own card is the last one to return.
          more = j != trickHistory[k][5];
        }
      }
    }
    
    TableFragment f = getGameFragment();
    if (f != null)
      f.historyIndex = -1;
    
    trickHistory = new int[0][];
    // No trick held a seat 0 card, so the deal goes back to bidding and the per-card stats from
    // recordStats are taken off.
    if (statsRecorded) {
      statsRecorded = false;
      stats.rounds--;
      for (i = 0; i < playerCount; i++)
        for (k = 0; k < hands[i].length; k++)
          if (hands[i][k] == 24)
            stats.bennies[i]--;
          else if (rankOf(hands[i][k]) == 2)
            stats.jacks[i]--;
          else if (rankOf(hands[i][k]) == 5)
            stats.aces[i]--;
      
      stats.deals[dealer]--;
      if (upCard == 24)
        stats.benniesTurned[dealer]--;
      else if (rankOf(upCard) == 2)
        stats.jacksTurned[dealer]--;
      else if (rankOf(upCard) == 5)
        stats.acesTurned[dealer]--;
      
    }
    
    // If seat 0 dealt and took the up card, its dealt hand plus that card come back in state 11,
    // where it discards again.
    if (canTakeUpCard()) {
      hands[0] = BaseGameHelper.pushInt(savedHands[0], upCard);
      turn = 0;
      state = 11;
      rebuildUsedCards();
      sortHands();
    } else if (canPassLead()) {
      final boolean canDiscard = canDiscard();
      turn = 0;
      swapCards = new int[] {-1, -1, -1};
      playedCards = new int[] {-1, -1, -1, -1};
      trickBonus = new int[playerCount];
      pendingBonus = new int[playerCount];
      trickLeader = dealer;
      stuck = false;
      trumpSuit = -1;
      // The kitty and up card come back from blindCards. For seats after the dealer up to seat 0,
      // cards missing from the dealt hand show a swap, and they go into the kitty from slot 0.
      // Hands from seat 0 through the dealer then return to the dealt copy. With dealer 2, seat 3
      // is checked and seats 0, 1 and 2 are restored.
      if (canDiscard) {
        discardPending = false;
        System.arraycopy(blindCards, 0, kitty, 0, kitty.length);
        playedCards[dealer] = upCard;
        // cards missing from a seat's dealt hand went into the kitty
        for (i = (dealer + 1) % playerCount; i != 0; i = (i + 1) % playerCount) {
          int n = 0;
          for (j = 0; j < savedHands[i].length; j++) {
            for (k = 0; k < hands[i].length && savedHands[i][j] != hands[i][k]; k++);
            
            if (k >= hands[i].length) {
              kitty[n] = savedHands[i][j];
              n++;
            }
          }
          
          if (n > 0)
            discardPending = true;
        }
        
        for (boolean last = false; !last; i = (i + 1) % playerCount) {
          hands[i] = new int[savedHands[i].length];
          System.arraycopy(savedHands[i], 0, hands[i], 0, hands[i].length);
          last = i == dealer;
        }
      }
      
      alone = isPartnerCalled();
      computeSuitOrder();
      sortHands();
      state = 6;
      rebuildUsedCards();
    }
    
  }
  
  @Override
  public boolean isHost() {
    // True once a team reaches winScore, or online once lastAction is set.
    return (scores != null && Math.max(scores[0], scores[1]) >= winScore) || (started && lastAction >= 0);
  }
  
  public int findPlayable(final int i, final int j) {
    // Steps by j from index i, wrapping, until a legal card is found: (-1, 1) gives the first
    // legal card and (0, -1) the last.
    int id = (i + j + hands[turn].length) % hands[turn].length;
    while (!isLegalIndex(id))
      id = (id + j + hands[turn].length) % hands[turn].length;
    
    return id;
  }
  
  @Override
  public boolean isMyTurn() {
    if (failed)
      return true;  
    
    return state == 16 || state == 7 || state == 18 || state == 13 || state == 19;
  }
  
  public boolean isPartnerCalled() {
    // True when config.stickTheDealer is set, the dealer's partner is bidding and the up card is
    // still on the table.
    return config.stickTheDealer && turn == (dealer + 2) % playerCount && playedCards[dealer] >= 0;
  }

  public void decrementStats() {
    if (!isSittingOut()) {
      // Counts do not drop below 1.
      stats.games = Math.max(1, stats.games - 1);
      stats.hands = Math.max(1, stats.hands - 1);
    }
  }
  
  public String describeTrick() {
    return activity.getString(isWinningTeam() ? R.string.game_won : R.string.game_lost) + "\n" + activity.getString(R.string.game_over_more);
  }
  
  /**
   * Whether seat turn may name the suit. While the up card is shown only its suit may be named, or
   * any suit for card 24. After it is turned down its suit is barred. With config.showTips a card
   * of the suit must be held, except by a stuck dealer under screwTheDealer whose cards are all of
   * the up card's suit.
   */
  public boolean canFollowSuit(final int suit) {
    int i;
    if (playedCards[dealer] >= 0) {
      if (upCard == 24)
        return true;
      else if (suit != suitOf(upCard))
        return false;
    }
    
    if (!(playedCards[dealer] >= 0) && suit == suitOf(upCard))
      return false;
    
    if (!config.showTips)
      return true;
    
    if (playedCards[dealer] < 0 && turn == dealer && config.screwTheDealer) {
      for (i = 0; i < hands[turn].length && suitOf(hands[turn][i]) == suitOf(upCard); i++);
      if (i >= hands[turn].length)
        return true;
    }
    
    for (i = 0; i < hands[turn].length && suitOf(hands[turn][i]) != suit; i++);
    return i < hands[turn].length;
  }
  
  /**
   * Starts from voidSuits, with every flag false for a lone caller's partner. When every unused
   * card of a suit is in this hand, no seat is flagged in it. This seat's own row becomes true for
   * each suit it holds.
   */
  public boolean[][] computeVoids() {
    final boolean[][] playerVoids = new boolean[playerCount][];
    for (int i = 0; i < playerCount; i++) {
      playerVoids[i] = new boolean[] {false, false, false, false};
      if (!(alone && callerSeat == (i + 2) % playerCount))
        System.arraycopy(voidSuits[i], 0, playerVoids[i], 0, 4);
    }
    
    final int seatLength[] = new int[4];
    for (final int c : hands[turn])
      seatLength[suitOf(c)]++;
    
    final int totalLength[] = new int[4];
    for (int i = 0; i < deckSize; i++)
      if (!usedCards[i])
        totalLength[suitOf(i)]++;
    
    for (int i = 0; i < 4; i++) {
      if (totalLength[i] - seatLength[i] <= 0)
        for (int j = 0; j < playerCount; j++)
          playerVoids[j][i] = false;
      
      playerVoids[turn][i] = seatLength[i] > 0;
    }
    
    return playerVoids;
  }
  
  @Override
  public boolean isPaused() {
    if (!canPlay())
      return false;
    
    // True only when seat 0 must act in states 1, 4, 6 or 11.
    if (turn == 0)
      return state == 1 || state == 4 || state == 6 || state == 11;
    
    return false;
  }
  
  public synchronized void forceDeal() {
    int i, k;
    if (turn == 0 && !isSittingOut())
      for (int l = 1; l < playerCount; l++)
        trickBonus[l] = 0;
    
    // t is the suit of the highest-rank card in seat 0's hand, the last one on ties.
    for (k = 0, i = 0; i < hands[0].length; i++)
      if (rankOf(hands[0][i]) >= rankOf(hands[0][k]))
        k = i;
    
    final int t = suitOf(hands[0][k]);
    swapCards = new int[3];
    int m;
    for (i = 0; i < 3; i++) {
      // Each of the three passes takes a card of rank 0 or 1, preferring suits other than t, then
      // the lower rank among cards equally placed relative to t, and moves it to the swap slots.
      for (m = -1, k = 0; k < hands[0].length; k++)
        if ((hands[0][k] >= 0) && rankOf(hands[0][k]) <= 1 && (m < 0 || (suitOf(hands[0][m]) == t) && suitOf(hands[0][k]) != t || (rankOf(hands[0][k]) < rankOf(hands[0][m]) && !((suitOf(hands[0][m]) == t) ^ (suitOf(hands[0][k]) == t)))))
          m = k;
      
      swapCards[i] = hands[0][m];
      hands[0] = BaseGameHelper.removeIntAt(hands[0], m);
    }
    
    for (i = 0; i < hands[0].length && rankOf(hands[0][i]) > 1; i++);
    
    // If no rank 0 or 1 card is left, the swap goes ahead in state 8; otherwise state 4 lets seat
    // 0 change the chosen cards.
    if (i >= hands[0].length) {
      state = 8;
      activity.feedbackManager.playEffect(R.raw.card);
      if (started)
        sendDecision(true);
      
    } else {
      state = 4;
      notifyTurn();
    }
  }

  public boolean isWinningTeam() {
    // Without scores the game counts as won. Online lastAction decides; offline a tie counts as a
    // win for team 0.
    if (scores == null)
      return true;
    
    if (started && lastAction >= 0)
      return lastAction != 0;
    
    return scores[0] >= scores[1];
  }
  
  /**
   * Points for team i from the caller's team trick total ts. Defenders get 2 when ts is below 3;
   * callers get 1 for 3 or 4, and 2 for 5, or 4 alone. Callers with 4 tricks score 1 and the
   * defenders 0.
   */
  public int scoreFor(final int i) {
    final int ts = tricksWon[callerSeat % 2] + tricksWon[(callerSeat % 2) + 2];
    if (i != callerSeat % 2) {
      if (ts >= 3)
        return 0;
      
      return 2;
    } if (ts < 3)
      return 0;
    
    if (ts == 5) 
      return alone ? 4 : 2;
    
    return 1;
  }
  
  public boolean checkEmptyQueue() {
    // In the listed states, and in state 8 with a full kitty, a rejected message is settled by
    // dropping queued messages until one of type 0 heads the queue. A keep-alive goes out when the
    // queue empties. Other states, including state 8 with a short kitty, return false.
    switch (state) {
    case 1:
    case 4:
    case 11:
    case 13:
    case 18:
    case 16:
    case 17:
    case 19:
    case 6:
    case 7:
      break;
      
    case 8:
      if (kitty == null || kitty.length < 3)
        break;
      
    default:
      return false;      
    }
    
    ArrayList queue = activity.sessionManager.pendingGameMessages;
    while (queue.size() > 0 && ((byte[])queue.get(0))[0] != 0)
      queue.remove(0);
    
    if (queue.size() == 0)
      sendKeepAlive();
    
    return true;
  }

  /**
   * Voice chat runs in an online game while the voice volume is on and the room allows it, the
   * same test as the voice flag sent to the server.
   */
  public boolean isVoiceAvailable() {
    return started && SaveManager.voiceVolume > 0 && activity.sessionManager.roomAccess != 2;
  }

  public void pause() {
    animating = false;
  }

  public void resume() {
    animating = true;
  }

  /**
   * Every bidder may go alone, so the bid menu always has its going-alone row; when going alone is
   * locked, the table shows why instead of toggling it.
   */
  public boolean hasAloneOption() {
    return true;
  }

}
