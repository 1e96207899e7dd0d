/*
 * Fills a player row view with a name, an avatar and an optional extra label, then makes the row
 * open that player's user menu when tapped. bindWithFlag stores the player id as the view tag and
 * registers this object as the click listener. onClick reads that tag back, so a view must be
 * bound before it can be clicked. Each part is filled only if its child view exists, so one binder
 * serves layouts that lack some of them.
 */
package app.valratix.table;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BitmapCanvas;

import app.ads.audio.GameTableFragment;
import app.ads.audio.Screen;

public class AvatarBinder implements View.OnClickListener {
    MainActivity activity;

    public AvatarBinder(MainActivity activity) {
        this.activity = activity;
    }

    public void bind(final int playerId, final View root) {
        bindWithFlag(playerId, false, root);
    }

    public void bindWithFlag(final int playerId, boolean divorcedHint, View root) {
        if (root.findViewById(R.id.lobby_friend_name) != null) {
            ((TextView) root.findViewById(R.id.lobby_friend_name)).setText(this.activity.sessionManager.getPlayerNickname(playerId));
            ((TextView) root.findViewById(R.id.lobby_friend_name)).setTypeface(this.activity.navigationManager.typeface);
        }
        if (root.findViewById(R.id.lobby_friend_avatar) != null) {
            try {
                // Non-positive layout widths such as match_parent or wrap_content pass 0.
                // Otherwise the requested size is capped at 200, so a width of 300 asks for 200.
                int width = root.findViewById(R.id.lobby_friend_avatar).getLayoutParams().width;
                Bitmap avatar = this.activity.cacheManager.getScaledBitmap(this.activity.sessionManager.getPlayerAvatar(playerId), width <= 0 ? 0 : Math.min(200, width));
                int size = avatar.getWidth();
                // The canvas is square, sized from the scaled avatar's width.
                Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                BitmapCanvas dc = new BitmapCanvas(new Canvas(bitmap));
                bitmap.eraseColor(16711935);
                dc.drawBitmapAligned(avatar, 0, 0, 20);
                int frameSize = this.activity.cacheManager.getBitmap("ramka_avatar").getWidth();
                // When the frame and avatar widths match, the decorations are drawn straight onto
                // the avatar canvas.
                if (size == frameSize) {
                    GameTableFragment.drawAvatar(dc, playerId, 0, 0, false, divorcedHint, this.activity);
                } else {
                    // the frame has a different size: draw it separately and scale it onto the avatar
                    Bitmap bitmap2 = Bitmap.createBitmap(frameSize, frameSize, Bitmap.Config.ARGB_8888);
                    BitmapCanvas dc2 = new BitmapCanvas(new Canvas(bitmap2));
                    bitmap2.eraseColor(16711935);
                    GameTableFragment.drawAvatar(dc2, playerId, 0, 0, false, divorcedHint, this.activity);
                    dc.canvas.drawBitmap(bitmap2, new Rect(0, 0, bitmap2.getWidth(), bitmap2.getHeight()), new Rect(0, 0, size, size), dc.paint);
                }
                ((ImageView) root.findViewById(R.id.lobby_friend_avatar)).setImageBitmap(Bitmap.createBitmap(bitmap));
            } catch (OutOfMemoryError e) {
                // On running out of memory the view keeps its previous image. The cache is trimmed
                // and a garbage collection requested before giving up.
                this.activity.cacheManager.trimCache(true, true, false);
                System.gc();
            }
        }
        if (root.findViewById(R.id.lobby_friend_lang) != null) {
            String name = this.activity.sessionManager.userDirectory.describeBan(playerId);
            // A null result leaves the label's text and visibility as they were.
            if (name != null) {
                ((TextView) root.findViewById(R.id.lobby_friend_lang)).setText(name);
                ((TextView) root.findViewById(R.id.lobby_friend_lang)).setTypeface(this.activity.navigationManager.typeface);
                root.findViewById(R.id.lobby_friend_lang).setVisibility(View.VISIBLE);
            }
        }
        // Rows for the local player or for id -1 get no listener, but the tag is still set.
        if (this.activity.sessionManager.isMe(playerId) || playerId == -1) {
            root.setOnClickListener(null);
        } else {
            root.setOnClickListener(this);
        }
        root.setTag(Integer.valueOf(playerId));
    }

    @Override
    public void onClick(View v) {
        int tagValue = ((Integer) v.getTag()).intValue();
        // Rechecks the same rule as bindWithFlag, since the tag can name the local player or -1.
        if (this.activity.sessionManager.isMe(tagValue) || tagValue == -1) {
            return;
        }
        this.activity.feedbackManager.playEffect(R.raw.click);
        this.activity.showScreenWithCode(Screen.USER_MENU, tagValue);
    }
}
