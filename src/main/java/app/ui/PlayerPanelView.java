/*
 * Draws the signed-in player's panel (avatar, nickname, rating text and a row of stars or crowns)
 * above an eight-item menu, and turns released taps into navigation. isNarrow picks a stacked box
 * beside the avatar or a single wide row, and getPanelBottom positions both the panel and the menu
 * items. onPrepare must run first because it creates the frames, hitRect and number format.
 * drawPlayerPanel rewrites hitRect on every draw, and onFrame tests taps against it.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import app.bitmap.BitmapCache;
import app.bitmap.GameStats;
import app.bitmap.SaveManager;
import app.valratix.table.LobbyConnection;
import app.ads.audio.GameTableFragment;
import app.ads.audio.MainMenuScreen;
import app.ads.audio.Screen;

import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BitmapCanvas;

import java.text.NumberFormat;

public class PlayerPanelView extends MainMenuScreen {
	
	private Rect hitRect;
	private NinePatchDrawable avatarFrame;
	private NinePatchDrawable defaultFrame;
	private NumberFormat numberFormat;
	private long lastTouchTime;
	
	/**
	 * In the narrow layout the avatar sits one third of the way into the width left over after the
	 * avatar and the text box, and at least one spacing from the left edge. For example, a
	 * 300-pixel table with a 150-pixel box and a 60-pixel avatar gives 90 / 3 = 30.
	 */
	private int getAvatarX() {
		if (isNarrow()) 
			return GameTableFragment.tableLeft +
				Math.max(getSpacing2(), (GameTableFragment.tableRight 
				- GameTableFragment.tableLeft - getContentWidth() - getImageWidth("ramka_avatar")) / 3);
		return GameTableFragment.tableLeft + getSpacing2();
	}
	
	/**
	 * The narrow layout centres the avatar vertically on the panel; the wide layout pins it one
	 * spacing from the table's top-left corner.
	 */
	private int getAvatarY() {		
		if (isNarrow()) return getPanelBottom() - (getPanelHeight() + getImageHeight("ramka_avatar")) / 2;
		return GameTableFragment.tableTop + getSpacing2();
	}
	

	/**
	 * Only the chat item can be hidden: when room access is non-zero, private message mode is 2
	 * and a non-guest is logged in.
	 */
	@Override
	public boolean isItemVisible(int item) {
		if(menuItems[item] == Screen.CHAT){
			LobbyConnection lobby = activity.sessionManager;
			if(lobby.roomAccess != 0 && lobby.privateMessageMode == 2 && lobby.isLoggedInNonGuest()) return false;
		}
		return true;
	}

	public void drawPlayerPanel(BitmapCanvas bc) {
		
		int panelHeight = getPanelHeight();

		int avatarX = getAvatarX();
		int avatarY = getAvatarY();
		int avatarWidth = getImageWidth("ramka_avatar");
		int avatarHeight = getImageHeight("ramka_avatar");

		drawButtonImage(bc, activity.sessionManager.getPlayerAvatar(activity.sessionManager.getMyUserId()), 
				avatarX + avatarWidth / 2, avatarY + avatarHeight / 2, 3);
		drawButtonImage(bc, "ramka_avatar", avatarX, avatarY, 20);

		int textHeight = GameTableFragment.nameTextSize;
		// A negative score gives empty rating text, and because stars need a positive score, no
		// stars are drawn.
		double rating = activity.sessionManager.getPlayerScore(activity.sessionManager.getMyUserId());		
		String ratingText = rating >= 0.0 ? String.format(getString(R.string.rating_min_max), 
				numberFormat.format(rating)) : "";
		int gap;
		
		// calculate name line width
		Rect padding = new Rect();
		// The padding comes from the same frame that is drawn: avatarFrame for a narrow table or a
		// non-zero table top, defaultFrame otherwise.
		if (isNarrow() || GameTableFragment.tableTop > 0) avatarFrame.getPadding(padding);
		else defaultFrame.getPadding(padding);
		int nameWidth = GameTableFragment.tableRight - getAvatarX() - avatarWidth
			- getSpacing2() * 2 - padding.left - padding.right;
		int fullWidth = nameWidth;

		int starsWidth = 0;
		if (!isNarrow()) { // calculate horizontal layout start
			// The wide row reserves space for five star slots and the rating. With no rating, the
			// text for 99.99 is measured instead, so the name's width does not change.
			starsWidth = 5 * Math.max(getImageWidth("avatar_star"), getImageWidth("avatar_crown")) + getSpacing2() * 4;
			String ratingForTextWidth = ratingText.length() == 0 ? String.format(getString(R.string.rating_min_max), 
				numberFormat.format(99.99)) : ratingText;
			nameWidth -= measureTextWidth(ratingForTextWidth, textHeight) + getSpacing2() * 2 + starsWidth;			
		}

		String name = ellipsizeText(activity.sessionManager.getPlayerNickname(activity.sessionManager.getMyUserId()), nameWidth, textHeight);
		int starsRightCenter;
		
		int top;
		if (isNarrow()) {
			// draw name, rating and stars in vertical layout
			top = getPanelBottom() - panelHeight / 2 - (measureLineHeight(GameTableFragment.nameTextSize) * 2 
				+ getImageHeight("avatar_star") + padding.top + padding.bottom) / 2;
			String[] strings = { name, ratingText };
			nameWidth = getImageWidth("avatar_star") * 5;
			for (int s = 0; s < 2; ++s)
				nameWidth = Math.max(nameWidth, measureTextWidth(strings[s], textHeight));
			panelHeight -= padding.top + padding.bottom;
			// The vertical space left after two text lines and a star row is split into four gaps:
			// the lines start one gap down and one gap apart, and the star row sits one gap above
			// the box bottom.
			gap = (panelHeight - measureLineHeight(textHeight) * 2 - getImageHeight("avatar_star")) / 4;

			int left = (GameTableFragment.tableRight - nameWidth + avatarX + avatarWidth) / 2;
			top += padding.top;
			bc.drawNinePatch(avatarFrame, left, top, nameWidth, panelHeight);
			setHitRect(left, top, nameWidth, panelHeight);
			bc.setColor(Color.TRANSPARENT);
			for (int s = 0; s < 2; ++s)
				GameTableFragment.drawTextSized(bc, strings[s], left + nameWidth / 2, top + gap + s * (measureLineHeight(textHeight) + gap), 17, textHeight);
			top += panelHeight - gap;
			starsRightCenter = left;
			starsWidth = nameWidth;
		} else {
			// draw name, rating and stars in horizontal layout			
			top = GameTableFragment.tableTop + padding.top;
			// The width left over by the name, rating and stars is split into six gaps. These
			// serve as margins outside the frame, insets for the name and rating, and space before
			// the stars.
			gap = (fullWidth - measureTextWidth(name, textHeight) - measureTextWidth(ratingText, textHeight) 
				- starsWidth) / 6;
			
			panelHeight -= padding.top + padding.bottom;
			int left = avatarX + avatarWidth + getSpacing2() + padding.left + gap;
			nameWidth = fullWidth - gap * 2;
			bc.drawNinePatch(GameTableFragment.tableTop > 0 ? avatarFrame : defaultFrame, left, top, nameWidth, panelHeight);
			setHitRect(left, top, nameWidth, panelHeight);
			bc.setColor(Color.TRANSPARENT);
			GameTableFragment.drawTextSized(bc, name, left + gap, top + panelHeight / 2, 6, textHeight);
			GameTableFragment.drawTextSized(bc, ratingText, left + nameWidth - gap, top + panelHeight / 2, 10, textHeight);
			top += (panelHeight + getImageHeight("avatar_star")) / 2;
			starsRightCenter = left + (measureTextWidth(name, textHeight) + gap * 2 + getSpacing2());
		}

		if (rating > 0.0) { // draw the stars
	
			// Scores strictly between 50 and 55 are drawn as exactly 50, five full stars; above
			// 50, crowns replace stars and are counted from 50.
			if (rating > 50 && rating < 55) rating = 50;
			String crownOrStar = rating > 50 ? "avatar_crown" : "avatar_star";
			// The integer part, counted in tens and rounded up. For 37.5, (37 + 9) / 10 gives 4
			// stars with the last cut to 7.5 tenths of its width; for 62.3, (12 + 9) / 10 gives 2
			// crowns with the last cut to 2.3 tenths.
			int starCount = (((int)rating - (rating > 50 ? 50 : 0)) + 9) / 10;
			int starSize = getImageWidth(crownOrStar);
			int starOverlap = 2;
			int lastStarWidth = starSize;
			
			if (((int)rating) % 10 != 0) lastStarWidth = (int)((double)starSize * (rating % 10) / 10);
			// Centres the row in starsWidth: every star but the last takes its size plus
			// starOverlap, and the last takes its clipped width.
			int starsLeft = starsRightCenter + (starsWidth - lastStarWidth - (starSize + starOverlap) * 
				(starCount - 1)) / 2;

			for (int s = 0; s < starCount; ++s) {
				int starX = starsLeft + (starSize + starOverlap) * s;
				// the last star is clipped to the fractional part of the rating
				if (s == starCount - 1 && rating % 10 != 0.0) bc.clipRect(starX, 0, lastStarWidth, GameTableFragment.tableHeight);
				drawButtonImage(bc, crownOrStar, starX, top, 36);
				bc.restoreClip();
			}
		}
	}
	
	/**
	 * The narrow gap above the panel is the smaller of (free height less a quarter item) / 4 and
	 * free height / 5. For example, a table from 0 to 800, a 100-pixel panel and items of 150 and
	 * 80 give free height 320, gap min(75, 64) = 64 and bottom 164.
	 */
	public int getPanelBottom() {	
		if (isNarrow()) {
			int ppHeight = getPanelHeight();
			int freeSpace = GameTableFragment.tableBottom - ppHeight - getItemHeight(0) * 2 
				- getItemHeight(gameCount) - GameTableFragment.tableTop;
			int gap = Math.min((freeSpace - getItemHeight(gameCount) / 4) / 4, freeSpace / 5); 			
			return GameTableFragment.tableTop + gap + ppHeight;
		}
		else return GameTableFragment.tableTop + getPanelHeight();
	}

	/**
	 * The narrow height fits two lines, a star row and the frame padding, but is never less than
	 * the avatar frame; the wide height fits the taller of one line and a star, plus padding.
	 */
	public int getPanelHeight() {
		Rect padding = new Rect();
		if (isNarrow() || GameTableFragment.tableTop > 0) avatarFrame.getPadding(padding);
		else defaultFrame.getPadding(padding);
		if (isNarrow())
			return Math.max(measureLineHeight(GameTableFragment.nameTextSize) * 2 + getImageHeight("avatar_star") + padding.top + padding.bottom, getImageHeight("ramka_avatar"));
		else
			return Math.max(measureLineHeight(GameTableFragment.nameTextSize), getImageHeight("avatar_star")) + padding.top + padding.bottom;
	}
	
	/**
	 * Width of the narrow text box, measured as in drawPlayerPanel but always with avatarFrame
	 * padding; getAvatarX needs it before anything is drawn.
	 */
	public int getContentWidth() {
		double rating = activity.sessionManager.getPlayerScore(activity.sessionManager.getMyUserId());
		String ratingText = rating >= 0.0 ? String.format(getString(R.string.rating_min_max), 
				numberFormat.format(rating)) : "";
				
		String[] strings = { "", "" };
		Rect padding = new Rect();
		avatarFrame.getPadding(padding);
		int textHeight = GameTableFragment.nameTextSize;
		strings[0] = ellipsizeText(activity.sessionManager.getPlayerNickname(activity.sessionManager.getMyUserId()), 
			GameTableFragment.tableRight - GameTableFragment.tableLeft - getImageWidth("ramka_avatar") 
			- getSpacing2() * 2 - padding.left - padding.right, textHeight);
		strings[1] = ratingText; 
		int nameWidth = getImageWidth("avatar_star") * 5;
		
		for (int s = 0; s < strings.length; ++s)
			nameWidth = Math.max(nameWidth, measureTextWidth(strings[s], textHeight));
		 return nameWidth + padding.left + padding.right;
	}
		
	public void setHitRect(int left, int top, int width, int height) {	
		// Right and bottom are inclusive in onFrame's test, so the hit area is one pixel wider
		// and taller than the drawn frame.
		hitRect.left = left; hitRect.right = hitRect.left + width;
		hitRect.top = top; hitRect.bottom = hitRect.top + height;
	}
	
	@Override
	public int getBarHeight() {	return 0; }


	public int getSpacing2() { return GameTableFragment.scaleForScreen(2, 320); }
	
 	@Override
	public void onPrepare() {
		super.resetGame(true);
		this.menuItems = new Screen[] {
			Screen.START_RATED_GAME,
			Screen.FRIENDLY_GAMES,
			Screen.LEADERBOARD,
			Screen.ACHIEVEMENTS,
			Screen.CHAT,
			Screen.FRIENDS,
			Screen.BLACK_LIST,
			Screen.SIGN_OUT
		};
		activity.ready = true;
		
		// On return from a game room, control goes back to the main game controller, the room and
		// its started flag are cleared with user flags 8 and 16, and keep-screen-on is removed.
		if (activity.sessionManager.inGameRoom) {
			activity.gameController = activity.mainGameController;
			activity.sessionManager.currentRoom = null;
			activity.sessionManager.gameStarted = false;
			activity.sessionManager.userDirectory.clearFlags(8);
			activity.sessionManager.userDirectory.clearFlags(16);
			activity.showScreen(Screen.REMOVE_FLAG_KEEP_SCREEN_ON);
		}
		activity.sessionManager.ratedLookupAllowed = true;
		
		this.labelIds = new int[]{ R.string.start_new_game, R.string.continue_last_game, 
				R.string.online_games,R.string.achievement };		

		// itemCount matches the eight entries of menuItems and imageKeys.
		this.itemCount = 8;
		this.gameCount = 4;
		this.imageKeys = new String[] { "icons_menu_new_game", "icons_menu_continue", 
				"icons_menu_online_game", "icons_menu_achievement", "key_chat", 
				"key_smile", "key_block2", "key_back" };	
		this.avatarFrame = (NinePatchDrawable)getDefaultIcon(R.drawable.progress_rating_frame_small);
		this.defaultFrame =(NinePatchDrawable)getDefaultIcon(R.drawable.menu_secondary_normal);
		
		hitRect = new Rect();
		numberFormat = NumberFormat.getNumberInstance();
		numberFormat.setMaximumFractionDigits(2);		
	}

	@Override
	public void drawOverlay(BitmapCanvas bc) {
		drawBackground(bc);
		drawPlayerPanel(bc);
		for (int i = 0; i < itemCount; ++i) {
			if (!isItemVisible(i)) continue;
			drawItem(bc, i, getItemX(i), getItemY(i));
		}
	}
	
	@Override
	public void onTouchStart(int x, int y) {
		// Only the first touch-down of a gesture sets the time, so a held touch keeps its start
		// time.
		if (!touchActive) lastTouchTime = System.currentTimeMillis();
		super.onTouchStart(x, y);
	}

	@Override
	public boolean usesExtraSpacing() {	return false; }
	
	@Override
	public int getItemX(int item) {
		// In the wide layout, items start at the table's left edge when the first item lies below
		// the avatar, and otherwise to the right of the avatar frame.
		return super.getItemXWithOffset(item, isNarrow() ? GameTableFragment.tableLeft : 
			(getItemY(0) > getAvatarY() + getImageHeight("ramka_avatar") + getSpacing2() ? GameTableFragment.tableLeft : 
				getAvatarX() + getImageWidth("ramka_avatar")));
	}

	@Override
	public int getItemY(int item) {
		return super.getItemYWithOffset(item, getPanelBottom());
	}

	@Override
	public int getColor(int type) {
		// Type 16 gets a lightened background; the alpha byte is then forced to opaque, so
		// 0x00336699 becomes 0xFF336699.
		int result = (type == 16) ? BitmapCache.lighten(SaveManager.backgroundColor) : SaveManager.backgroundColor;
		result |= 0xFF000000;
		return result;
	}
	
	@Override
	public boolean close() {
		activity.showScreen(Screen.MENU);
		return true;
	}

	@Override
	public void onFrame(int elapsedMs) {
		if (!touchReleased || pressed) return;
				
		// The avatar test uses the avatar0 image's size with half-open bounds and takes priority
		// over the panel rectangle.
		if (touchX >= getAvatarX() && touchX < getAvatarX() + getImageWidth("avatar0")
			&& touchY >= getAvatarY() && touchY < getAvatarY() + getImageHeight("avatar0")) {			
			activity.feedbackManager.playEffect(R.raw.menu_touch);
			activity.showScreenWithCode(Screen.CHOOSE_AVATARS, 0);
		} else if (touchX >= hitRect.left && touchX <= hitRect.right
				&& touchY >= hitRect.top && touchY <= hitRect.bottom) {	
				activity.feedbackManager.playEffect(R.raw.menu_touch);
				activity.showScreen(Screen.EDIT_NAME_AND_PASSWORD);
		} else {
			int item;
			for (item = 0; item < itemCount; ++item)
				if (isItemVisible(item) && isItemTouched(item)) {
					break;
				}
			if (item < itemCount) {
				activity.feedbackManager.playEffect(R.raw.menu_touch);	
				// Starting a rated game more than one second after the touch began clears the
				// pending login nickname.
				if (item == 0 && System.currentTimeMillis() > lastTouchTime + 1000L)
					activity.sessionManager.pendingLogin.nickname = "";
				if (item == 0 && activity.sessionManager.getPlayerScore(activity.sessionManager.getMyUserId()) == 0.0
						&& GameStats.getGames(activity) < 3)   activity.showScreen(Screen.DIALOG_RATING_EXPLANATION);
				else activity.showScreen(menuItems[item]);	  // unrated players with fewer than 3 games get the rating explanation first
			}
		}	
	}; 
}
