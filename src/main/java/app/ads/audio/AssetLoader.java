/*
 * Loads an asset as bytes from an asset folder named after a screen size. It tries the sizes
 * nearest the device's clamped short side first and falls back to the next size when a file cannot
 * be read. The size that worked is returned with the bytes as their density.
 */
package app.ads.audio;

import com.cyvanor.valratix.MainActivity;

import app.bitmap.Constants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AssetLoader {
  private final MainActivity activity;

  public AssetLoader(MainActivity activity) {
    this.activity = activity;
  }

  /**
   * Relative mismatch of a width against a candidate size: 1000 against 1080 gives about 0.074.
   */
  static double aspectDifference(int width, int otherWidth) {
    return Math.abs((double) width / otherWidth - 1);
  }

  public synchronized AssetData openAsset(String key) {
    try {
      if (key.startsWith("/"))
        key = key.substring(1);
      int[] dim = activity.layoutManager.getScreenBounds();
      dim[0] = Math.min(dim[0], dim[1] * 2 / 3); // limit the short side to 2/3 of the long side
      boolean[] failed = new boolean[Constants.SCREEN_SIZES.length];
      boolean bNext = true;
      while (bNext) {
        int k = -1;
        // Picks the untried size whose ratio to the clamped width is nearest 1, and ties keep the
        // earlier index. Once every size has failed, k stays -1 and the search ends.
        for (int i = 0; i < Constants.SCREEN_SIZES.length; i++)
          if (!failed[i] && (k < 0 || aspectDifference(dim[0], Constants.SCREEN_SIZES[k]) > aspectDifference(dim[0], Constants.SCREEN_SIZES[i])))
            k = i;
        if (k < 0)
          break;
        try (InputStream in = activity.getAssets().open(Constants.SCREEN_SIZES[k] + "/" + key)) {
          byte[] data = new byte[1024];
          int n = 1;
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          while (n > 0) {
            n = in.read(data);
            if (n > 0)
              out.write(data, 0, n);
          }
          return new AssetData(out.toByteArray(), Constants.SCREEN_SIZES[k]);
        } catch (Exception e) {
          failed[k] = true;
        }
      }
    } catch (Exception ignored) {
    }
    // Reached when every size failed or an error happened before the search; callers get null data
    // with density 480.
    return new AssetData(null, 480);
  }
}
