/*
 * Keeps decoded bitmaps in a name-keyed map capped at 600 entries, evicting the entry with the
 * oldest tick stamp. Ordinary names are decoded from PNG assets and scaled for the screen density
 * on first request. Names starting with "photo_" are player pictures that may be held at several
 * widths. A missing photo starts a request over the lobby connection unless one is pending, and
 * the avatar frame is returned meanwhile. The reply bytes go through decodePhoto, storePhoto and
 * putInCache, which clears the loading flag and tells the activity the player changed. Subclasses
 * supply the card-sheet grid size and react to card resizing.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.utils.BitmapCanvas;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.ads.audio.AssetData;
import app.ads.audio.GameTableFragment;
import app.ads.audio.Screen;
import app.valratix.table.LobbyConnection;

public abstract class BitmapCache {
   public Paint paint;
   /**
    * Current time stamp, copied into an entry's lastUsed when it is created and on each lookup;
    * eviction and trimCache compare against it.
    */
   public int tick;
   private Map cache;
   /**
    * Set while a photo request is outstanding, so requestAvatarLoad sends no second one until
    * storePhoto or resetLoading clears it.
    */
   private boolean loading = false;
   /**
    * Size parameters of the pending photo request, read by decodePhoto when the bytes arrive.
    */
   private boolean exactSize = false;
   private int requestedWidth = 0;
   protected MainActivity activity;

   public BitmapCache(MainActivity activity) {
      this.activity = activity;

      // A failure while setting the typeface is ignored, so paint can exist without it.
      try {
         this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
         this.paint.setTypeface(activity.navigationManager.typeface);
      } catch (Exception e) {
      }

   }

   // Adds 120 to each RGB component, clamped to 255
   public static int lighten(int color) {
      int result = 0;

      for(int component = 0; component < 3; component++) {
         int shift = (2 - component) * 8;
         // For 0x204080 the components become 0x98, 0xB8 and 0xF8, giving 0x98B8F8; the alpha byte
         // of the input is dropped.
         result += Math.min((color >> shift & 255) + 120, 255) << shift;
      }

      return result;
   }

   public static Drawable createGradient(int color) {
      // Both stops are forced opaque, since lighten returns no alpha; the base color sits at the
      // bottom and its lightened form at the top.
      return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{color | 0xFF000000, lighten(color) | 0xFF000000});
   }

   /**
    * Teams 0 and 1 get their own counters; any other value, including a negative one, falls
    * through to red.
    */
   public static String counterBackground(int team) {
      String background;
      if (team == 0) {
         background = "points_counter_green";
      } else if (team == 1) {
         background = "points_counter_blue";
      } else {
         background = "points_counter_red";
      }

      return background;
   }

   private synchronized void putInCache(String name, Bitmap bitmap) {
      // Evict the least recently used entries while the cache is over its limit
      while(this.cache.size() > 0 && this.cache.size() > 600) {
         String oldestKey = null;
         int oldest = 0;
         Iterator keys = this.cache.keySet().iterator();

         while(keys.hasNext()) {
            String key = (String)keys.next();
            if (oldestKey == null || ((BitmapCache.CacheEntry)this.cache.get(key)).lastUsed < oldest) {
               oldest = ((BitmapCache.CacheEntry)this.cache.get(key)).lastUsed;
               oldestKey = key;
            }
         }

         // Each scan removes one entry, so the loop repeats until at most 600 remain.
         this.cache.remove(oldestKey);
      }

      BitmapCache.CacheEntry entry = (BitmapCache.CacheEntry)this.cache.get(name);
      // A photo that already has an entry keeps every width it has been stored at. A same-width
      // bitmap replaces the old one, while a new width turns the single bitmap into a variants set
      // and sets bitmap to null.
      if (this.isPhoto(name) && entry != null) {
         if (entry.bitmap != null) {
            if (entry.bitmap.getWidth() == bitmap.getWidth()) {
               entry.bitmap = bitmap;
            } else {
               entry.variants = new HashSet();
               entry.variants.add(entry.bitmap);
               entry.variants.add(bitmap);
               entry.bitmap = null;
            }
         } else {
            // Already split into variants: any variant of the incoming width is dropped before it
            // is added, so each width appears once.
            Iterator variants = entry.variants.iterator();

            while(variants.hasNext()) {
               if (((Bitmap)variants.next()).getWidth() == bitmap.getWidth()) {
                  variants.remove();
               }
            }

            entry.variants.add(bitmap);
         }
      } else {
         // Non-photos, and photos seen for the first time, get a fresh single-bitmap entry that
         // replaces whatever was under the name.
         entry = new BitmapCache.CacheEntry();
         entry.lastUsed = this.tick;
         entry.bitmap = bitmap;
         this.cache.put(name, entry);
      }
   }

   /**
    * The player id is the name after "photo_", so "photo_17" asks for user 17. Nothing is sent
    * while a request is pending or when allowsPrivateMessages is false.
    */
   private void requestAvatarLoad(String name, int width, boolean exactSize) {
      if (!this.loading) {
         LobbyConnection connection = this.activity.sessionManager;
         if (connection.allowsPrivateMessages) {
            this.loading = true;
            this.requestedWidth = width;
            this.exactSize = exactSize;
            connection.requestUserData(Integer.parseInt(name.substring(6)), width);
         }
      }

   }

   /**
    * The pressed state layers round_button_light over the composed button; every other state shows
    * the button with the icon drawn at its centre coordinates.
    */
   public Drawable createButtonDrawable(String name) {
      Bitmap icon = this.getBitmap(name);
      Bitmap button = this.getBitmap("round_button");
      Bitmap composed = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(composed);
      BitmapCanvas drawing = new BitmapCanvas(canvas);
      // Fills the canvas with zero-alpha magenta before the button is drawn over it.
      composed.eraseColor(0x00FF00FF);
      drawing.drawBitmapAligned(button, 0, 0, 20);
      drawing.drawBitmapAligned(icon, button.getWidth() / 2, button.getHeight() / 2, 3);
      Drawable normal = new BitmapDrawable(this.activity.getResources(), composed);
      Drawable light = new BitmapDrawable(this.activity.getResources(), this.getBitmap("round_button_light"));
      StateListDrawable states = new StateListDrawable();
      states.addState(new int[]{android.R.attr.state_pressed}, new LayerDrawable(new Drawable[]{normal, light}));
      // The wildcard state goes last because StateListDrawable uses the first state that matches.
      states.addState(StateSet.WILD_CARD, normal);
      return states;
   }

   /**
    * Width 0 means the default size: the loaded asset size, or the avatar frame width for photos.
    */
   public Bitmap getBitmap(String name) {
      return this.getScaledBitmap(name, 0);
   }

   public synchronized Bitmap getScaledBitmap(String name, int width) {
      // Created on first lookup; storePhoto calls getBitmap before putInCache, so the map exists
      // whenever putInCache runs.
      if (this.cache == null) {
         this.cache = new HashMap(600);
      }

      boolean photo;
      boolean exactSize;
      if (this.isPhoto(name)) {
         photo = true;
         // A defaulted photo width becomes the frame width and must be met exactly, if need be by
         // scaling a larger copy down.
         if (width == 0) {
            width = this.getBitmap("ramka_avatar").getWidth();
            exactSize = true;
         } else {
            exactSize = false;
         }
      } else {
         exactSize = false;
         photo = false;
      }

      BitmapCache.CacheEntry entry = (BitmapCache.CacheEntry)this.cache.get(name);
      Bitmap best = null;
      if (entry != null) {
         entry.lastUsed = this.tick;
         // A non-photo entry is returned whatever width was asked; a photo's single bitmap is
         // returned only on an exact width match.
         if (entry.bitmap != null && (!photo || width == entry.bitmap.getWidth())) {
            return entry.bitmap;
         }

         // Otherwise, a single photo bitmap at least as wide as requested becomes the fallback
         // candidate.
         if (entry.bitmap != null && width <= entry.bitmap.getWidth()) {
            best = entry.bitmap;
         }

         if (entry.variants != null) {
            Iterator variants = entry.variants.iterator();

            while(variants.hasNext()) {
               Bitmap variant = (Bitmap)variants.next();
               if (variant.getWidth() == width) {
                  return variant;
               }

               // Among larger variants take the smallest, or the largest when the size was defaulted
               if (variant.getWidth() > width && (best == null || !exactSize && variant.getWidth() < best.getWidth() || exactSize && variant.getWidth() > best.getWidth())) {
                  // With variants 96 and 128 and width 80, a given width picks 96, while a
                  // defaulted one picks 128 and scales it to 80.
                  best = variant;
               }
            }
         }
      }

      // A defaulted size is scaled to a width-by-width square and stored as a new variant, so the
      // next lookup hits directly. A requested size returns the larger bitmap unscaled.
      if (photo && best != null) {
         if (exactSize) {
            Bitmap scaled = Bitmap.createScaledBitmap(best, width, width, true);
            this.putInCache(name, scaled);
            return scaled;
         }

         return best;
      } else if (photo) {
         this.requestAvatarLoad(name, width, exactSize);
         return this.getBitmap("ramka_avatar");
      } else {
         // Any failure, including OutOfMemoryError or an undecodable PNG, yields null and caches
         // nothing.
         try {
            Bitmap bitmap = this.loadBitmap(name);
            if (bitmap != null) {
               this.putInCache(name, bitmap);
            }

            return bitmap;
         } catch (Throwable e) {
            return null;
         }
      }
   }

   public boolean isLoading() {
      return this.loading;
   }

   public Bitmap loadBitmap(String name) {
      // Missing or empty asset data yields null without decoding.
      AssetData asset = this.activity.assetLoader.openAsset(name + ".png");
      byte[] bytes = asset.data;
      if (bytes != null && bytes.length != 0) {
         Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
         int columns;
         int rows;
         // Every cards_ image except cards_back is treated as a sheet of getGridColumns columns by
         // getGridRows rows.
         if (name.startsWith("cards_") && !name.equals("cards_back")) {
            columns = this.getGridColumns();
            rows = this.getGridRows(name);
         } else {
            rows = 1;
            columns = 1;
         }

         // Scaling one cell and multiplying back keeps the sheet an exact multiple of the cell
         // size, so cells stay aligned. A 1000-px sheet of 13 columns has 76-px cells, and a cell
         // scaled to 57 makes the sheet 741. Math.max keeps each side at least 1 pixel for
         // createScaledBitmap.
         int width = Math.max(1, GameTableFragment.scaleForScreen(bitmap.getWidth() / columns, asset.density) * columns);
         int height = Math.max(1, GameTableFragment.scaleForScreen(bitmap.getHeight() / rows, asset.density) * rows);
         if (name.startsWith("cards_") && !name.equals("cards_back")) {
            this.resizeCard(name, width, height);
         }

         // An unchanged size skips the scaling step.
         if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            return bitmap;
         }

         return Bitmap.createScaledBitmap(bitmap, width, height, true);
      } else {
         return null;
      }
   }

   public boolean isPhoto(String name) {
      return name.startsWith("photo_");
   }

   /**
    * Dropping the cached photo makes the next lookup request it again.
    */
   public void invalidatePhoto(int player) {
      this.evictPhoto("photo_" + player);
      this.activity.showScreenWithCode(Screen.PLAYER_CHANGES, player);
   }

   public void decodePhoto(int player, byte[] bytes) {
      Bitmap bitmap = null;
      if (bytes != null) {
         try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so the full-size photo is never decoded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            int outWidth = options.outWidth;
            int outHeight = options.outHeight;
            int width = this.getBitmap("ramka_avatar").getWidth();
            // The frame width is the target unless the pending request wanted an exact size or at
            // least the frame width, or the photo is narrower than the frame; then the requested
            // width is used.
            if (this.requestedWidth >= width || this.exactSize || width > outWidth) {
               width = this.requestedWidth;
            }

            options.inJustDecodeBounds = false;

            // Try power-of-two sample sizes until the photo is decoded below twice the target size
            for(int sampleSize = 1; bitmap == null && sampleSize < outWidth && sampleSize < outHeight; sampleSize *= 2) {
               // For a 1000x800 photo and a 100-px target, sample sizes 1, 2 and 4 are skipped and
               // 8 decodes about 125x100. An OutOfMemoryError just moves on to the next size, and
               // a photo 1 pixel wide or high gets no pass.
               if (outWidth / sampleSize < width * 2 && outHeight / sampleSize < width * 2) {
                  try {
                     options.inSampleSize = sampleSize;
                     bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                  } catch (OutOfMemoryError e) {
                  }
               }
            }

            if (bitmap != null) {
               // Squared to width by width; the aspect ratio is not kept.
               bitmap = Bitmap.createScaledBitmap(bitmap, width, width, true);
            }
         } catch (Exception e) {
         }
      }

      // A null bitmap makes storePhoto cache the avatar frame instead.
      this.setPhoto(player, bitmap);
   }

   public synchronized void removeFromCache(String name) {
      if (this.cache != null) {
         this.cache.remove(name);
      }
   }

   /**
    * images selects non-photo entries and photos selects photo entries. all removes every selected
    * entry; otherwise only those more than 100 ticks old go, so at tick 250 those stamped 149 or
    * earlier.
    */
   public synchronized void trimCache(boolean images, boolean photos, boolean all) {
      if (this.cache != null) {
         Iterator entries = this.cache.entrySet().iterator();

         while(entries.hasNext()) {
            Map.Entry entry = (Map.Entry)entries.next();
            if ((images && !this.isPhoto((String)entry.getKey()) || photos && this.isPhoto((String)entry.getKey())) && (all || ((BitmapCache.CacheEntry)entry.getValue()).lastUsed < this.tick - 100)) {
               entries.remove();
            }
         }

      }
   }

   /**
    * Names without the photo_ prefix are ignored.
    */
   public void evictPhoto(String name) {
      if (this.isPhoto(name)) {
         this.removeFromCache(name);
      }

   }

   /**
    * Clears the pending-request flag so requestAvatarLoad can send another request.
    */
   public void resetLoading() {
      this.loading = false;
   }

   public void setPhoto(int player, Bitmap bitmap) {
      this.storePhoto(player, bitmap, false);
   }

   /**
    * With evict, the existing entry is dropped first, so the new picture becomes the only stored
    * width instead of being merged in as a variant.
    */
   public void storePhoto(int player, Bitmap bitmap, boolean evict) {
      Bitmap photo;
      if (bitmap == null) {
         // Caching the frame under the photo name lets a default-width lookup match it without
         // sending a new request.
         photo = this.getBitmap("ramka_avatar");
      } else {
         int width = bitmap.getWidth();
         // The picture is drawn over zero-alpha magenta, and the avatar frame is scaled over it to the
         // square's width.
         Bitmap framed = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
         BitmapCanvas drawing = new BitmapCanvas(new Canvas(framed));
         framed.eraseColor(0x00FF00FF);
         drawing.drawBitmapAligned(bitmap, 0, 0, 20);
         Bitmap frame = this.getBitmap("ramka_avatar");
         drawing.canvas.drawBitmap(frame, new Rect(0, 0, frame.getWidth(), frame.getHeight()), new Rect(0, 0, width, width), drawing.paint);
         photo = Bitmap.createBitmap(framed);
      }

      if (evict) {
         this.evictPhoto("photo_" + player);
      }

      this.putInCache("photo_" + player, photo);
      // Clears the flag set in requestAvatarLoad, letting the next photo request go out.
      this.loading = false;
      this.activity.showScreenWithCode(Screen.PLAYER_CHANGES, player);
   }

   public int getGridRows(String name) {
      // Card sheets default to 4 rows; subclasses may override this.
      return 4;
   }

   abstract int getGridColumns();

   public abstract void resizeCard(String name, int width, int height);

   /**
    * Holds either one bitmap, or for a photo stored at several widths a variants set with bitmap
    * null. lastUsed is the tick of creation or last lookup.
    */
   static class CacheEntry {
      Bitmap bitmap;
      Set variants;
      int lastUsed;
   }
}
