/*
 * Lets the user pick a square part of an image from a content Uri by dragging with one finger and
 * pinching with two, then crops it to at most 200 pixels, encodes it and sends it or keeps it as
 * the player's photo. onPrepare sizes the square crop view and starts decodeScaledBitmap on a new
 * thread, which reads the EXIF rotation and decodes finer and finer samples into bitmap.
 * drawOverlay paints that bitmap through offsetX, offsetY and scale, dims everything outside the
 * square and draws the frame and both buttons. OK sets needsRegionCrop, which onFrame turns into
 * cropAndSaveAvatar, and close() sets closed so the decode loop stops. The decoding thread, touch
 * handling and drawing all share these fields without locking.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import app.ads.audio.GameTableFragment;
import app.ads.audio.MainMenuScreen;
import app.ads.audio.Screen;
import app.bitmap.SettingsFragment;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BitmapCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

public class AvatarCropFragment extends GameTableFragment {

    /**
     * Set by the constructor only when a fragment in the screen container is a SettingsFragment or
     * MainMenuScreen; close() returns to it, and the crop refreshes its preview when it is a
     * SettingsFragment.
     */
    protected Fragment parentFragment;
    private final Uri imageUri;

    private Bitmap bitmap;
    private int imageWidth;
    private int imageHeight;
    /**
     * Side of the square crop area in screen pixels, set in onPrepare and recomputed in markDirty.
     */
    private int viewSize;
    private int startOffsetX;
    private int startOffsetY;
    /**
     * Position of the scaled image's top-left corner relative to the crop square; clampOffset
     * keeps it at or below 0 so the image covers the square.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Screen pixels per full-resolution image pixel, because imageWidth and imageHeight hold the
     * rotated full-size dimensions, not the decoded bitmap's size.
     */
    private double scale;
    private double startScale;
    /**
     * Smallest inSampleSize the decode loop goes down to; drawOverlay raises it when drawing the
     * bitmap throws.
     */
    private int sampleLevel = 1;
    private boolean initialized = false;
    private boolean closed = false;
    private boolean needsRegionCrop = false;
    /**
     * EXIF rotation in degrees, forced to 0 when it is not a multiple of 90.
     */
    private int rotation;
    /**
     * Pointer positions at the last down or pointer-change event: two ints for a drag, four for a
     * pinch, null when a button is being pressed.
     */
    private int[] touchPoints;

    /**
     * When several fragments in the container match, the last one in the list is kept.
     */
    public AvatarCropFragment(MainActivity activity, Uri imageUri) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.getId() == R.id.screenContainer) {
                    if (fragment instanceof SettingsFragment || fragment instanceof MainMenuScreen) {
                        parentFragment = fragment;
                    }
                }
            }
        }
        this.imageUri = imageUri;
    }

    /**
     * Back sits at the bottom-left and OK at the bottom-right of the table area, inset by the same
     * margin; touch handling and drawing both use these positions.
     */
    private int getBackButtonX() {
        return tableLeft + scaleForScreen(2, 480);
    }

    private int getOkButtonX() {
        return tableRight - getRoundButtonWidth() - scaleForScreen(2, 480);
    }

    private int getButtonY() {
        return tableBottom - getRoundButtonHeight() - scaleForScreen(2, 480);
    }

    /**
     * Keeps offsetX in [viewSize - imageWidth*scale, 0]. Example: viewSize 300, imageWidth 1000,
     * scale 0.5 gives [-200, 0], so 50 becomes 0 and -260 becomes -200. The max step runs last, so
     * if the scaled image were narrower than the square, the lower bound would win.
     */
    private void clampOffset() {
        offsetX = Math.min(offsetX, 0);
        offsetY = Math.min(offsetY, 0);
        offsetX = Math.max(offsetX, viewSize - (int) (imageWidth * scale));
        offsetY = Math.max(offsetY, viewSize - (int) (imageHeight * scale));
    }

    /**
     * Stretches the cached "ramka_avatar" bitmap over the given rectangle, here the crop square.
     */
    private void drawFrame(BitmapCanvas bitmapCanvas, int startX, int startY, int width, int height) {
        Bitmap bitmap = activity.cacheManager.getBitmap("ramka_avatar");
        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect dst = new Rect(startX, startY, startX + width, startY + height);
        bitmapCanvas.canvas.drawBitmap(bitmap, src, dst, bitmapCanvas.paint);
    }

    /**
     * Returns 0 when the stream can't be opened or the EXIF read throws, so the image is then
     * shown unrotated.
     */
    private int readExifRotation(Uri uri) {
        int rotation = 0;
        try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
            rotation = ExifOrientationReader.getExifOrientation(stream);
        } catch (Throwable e) {
            // ignored
        }
        return rotation;
    }

    /**
     * Reads the bounds first, then decodes repeatedly, halving the sample size each pass, so a
     * coarse image appears quickly and each sharper bitmap replaces the one before.
     */
    private void decodeScaledBitmap() {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            rotation = readExifRotation(imageUri);
            try (InputStream stream = activity.getContentResolver().openInputStream(imageUri)) {
                BitmapFactory.decodeStream(stream, null, options);
            }
            if (rotation > 0 && rotation % 90 != 0) rotation = 0;
            int originalWidth = options.outWidth;
            int originalHeight = options.outHeight;
            // For quarter turns the displayed width and height are the file's height and width.
            if (rotation == 90 || rotation == 270) {
                originalWidth = options.outHeight;
                originalHeight = options.outWidth;
            }
            imageWidth = originalWidth;
            imageHeight = originalHeight;
            int currentSampleSize = Math.max(1, sampleLevel);
            // On the first load the sample size doubles until twice the view covers the longer
            // side. Example: viewSize 300, long side 4000: 600, 1200 and 2400 are short, 4800 is
            // not, so decoding starts at 8 and then runs at 4, 2 and 1.
            if (sampleLevel <= 1) {
                while (viewSize * 2 * currentSampleSize < Math.max(originalWidth, originalHeight)) {
                    currentSampleSize *= 2;
                }
            }
            options.inJustDecodeBounds = false;

            // On a retry sampleLevel is above 1, so the loop decodes once at sampleLevel and stops
            // after halving.
            while (currentSampleSize >= sampleLevel && !closed) {
                try (InputStream stream = activity.getContentResolver().openInputStream(imageUri)) {
                    options.inSampleSize = currentSampleSize;
                    Bitmap loadedBitmap = BitmapFactory.decodeStream(stream, null, options);
                    if (loadedBitmap != null) {
                        if (rotation > 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(rotation);
                            loadedBitmap = Bitmap.createBitmap(loadedBitmap, 0, 0, loadedBitmap.getWidth(), loadedBitmap.getHeight(), matrix, true);
                        }
                        // Density 0 turns off density scaling, so bitmap pixels map straight to
                        // drawing sizes.
                        loadedBitmap.setDensity(0);
                        if (currentSampleSize >= sampleLevel) {
                            if (loadedBitmap.getWidth() != loadedBitmap.getHeight()) {
                                // If the decoded bitmap's orientation disagrees with the
                                // EXIF-based guess, the stored dimensions are swapped so they
                                // match what is shown; square bitmaps are skipped.
                                if (imageWidth < imageHeight != loadedBitmap.getWidth() < loadedBitmap.getHeight()) {
                                    int temp = imageWidth;
                                    imageWidth = imageHeight;
                                    imageHeight = temp;
                                }
                            }
                            if (!initialized) {
                                // The first bitmap sets a scale that fits the shorter side to the
                                // square and centres the image. Example: 1200x900 into 300: scale
                                // 1/3, scaled 400x300, offsetX -50, offsetY 0.
                                scale = (double) viewSize / Math.max(1, Math.min(imageWidth, imageHeight));
                                offsetX = (int) (viewSize - imageWidth * scale) / 2;
                                offsetY = (int) (viewSize - imageHeight * scale) / 2;
                                bitmap = loadedBitmap;
                                initialized = true;
                            } else if (!closed) {
                                bitmap = loadedBitmap;
                            }
                            needsRedraw = true;
                        }
                    }
                } catch (OutOfMemoryError e) {
                    // Out of memory sets the size to 0; halving keeps it 0, below sampleLevel, so
                    // the loop ends and the last good bitmap stays.
                    currentSampleSize = 0;
                }
                currentSampleSize /= 2;
            }
        } catch (Throwable e) {
            // The image could not be opened or read, for example a removed file or revoked access.
            activity.navigationManager.postAction(Screen.SHOW_TOAST, R.string.photo_not_opened);
        }
    }

    private void cropAndSaveAvatar() {
        Bitmap croppedBitmap = null;
        // Crop origin and side in full-resolution rotated image pixels. Example: offsetX -50 and
        // scale 1/3 give startX 150; viewSize 300 gives cropSize 900.
        int startX = (int) (-offsetX / scale);
        int startY = (int) (-offsetY / scale);
        int cropSize = (int) (viewSize / scale);
        Bitmap source = bitmap;
        // How far the loaded bitmap is downsampled from the full image, such as 8 for a 4000-pixel
        // side loaded as 500.
        float downscale = (float) Math.max(imageWidth, imageHeight) / Math.max(source.getWidth(), source.getHeight());

        // Re-reads the original only when the crop would be under 400 pixels in the loaded bitmap
        // and a larger source exists. Example: cropSize 900 with downscale 8 is about 112, so the
        // region path runs.
        if (cropSize / downscale < 400 && downscale > 1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            int sampleSize = 1;
            // Keeps the decoded region at 800 pixels or less: 900 gives a sample size of 2, so
            // about 450 pixels are decoded.
            while (cropSize / sampleSize > 800) {
                sampleSize *= 2;
            }
            try {
                options.inSampleSize = sampleSize;
                int width = imageWidth;
                int height = imageHeight;

                // The region decoder works in the file's own orientation, so quarter turns swap
                // back to the unrotated dimensions.
                if (rotation == 90 || rotation == 270) {
                    width = imageHeight;
                    height = imageWidth;
                }

                // The decoder keeps its own copy of the data, so the stream closes once it is made.
                BitmapRegionDecoder decoder;
                try (InputStream stream = activity.getContentResolver().openInputStream(imageUri)) {
                    decoder = BitmapRegionDecoder.newInstance(stream, true);
                }
                // The region is square and never larger than the source's shorter side.
                int regionSize = Math.min(cropSize, Math.min(width, height));
                int rotatedX, rotatedY;

                // Map the crop origin into the coordinates of the unrotated source image
                switch (rotation) {
                    case 0:
                    default: {
                        rotatedX = startX;
                        rotatedY = startY;
                        break;
                    }
                    case 90: {
                        rotatedX = startY;
                        rotatedY = height - startX - regionSize;
                        break;
                    }
                    case 180: {
                        // Example: rotation 180, width 3000, startX 100, regionSize 900 gives
                        // rotatedX 2000, the mirrored position.
                        rotatedX = width - startX - regionSize;
                        rotatedY = height - startY - regionSize;
                        break;
                    }
                    case 270: {
                        rotatedX = width - startY - regionSize;
                        rotatedY = startX;
                        break;
                    }
                }

                // Keeps the whole region inside the source so decodeRegion gets a valid rectangle.
                rotatedX = Math.min(Math.max(0, rotatedX), width - regionSize);
                rotatedY = Math.min(Math.max(0, rotatedY), height - regionSize);
                croppedBitmap = decoder.decodeRegion(new Rect(rotatedX, rotatedY, rotatedX + regionSize, rotatedY + regionSize), options);
                decoder.recycle();
                try {
                    // The region comes out unrotated, so it is rotated here and shrunk to about
                    // 200 pixels in the same pass; a scale factor never goes above 1.
                    if (rotation > 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        float scaleFactor = Math.min(1, 200f / croppedBitmap.getWidth());
                        matrix.postScale(scaleFactor, scaleFactor);
                        croppedBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight(), matrix, true);
                    }
                } catch (Throwable e) {
                    // ignored
                }
            } catch (Throwable e) {
                // ignored
            }
        }

        // If the region path throws or returns null, croppedBitmap stays null and the crop is cut
        // from the loaded bitmap, with coordinates divided by downscale and scaled toward 200
        // pixels.
        if (croppedBitmap == null) {
            Matrix matrix = new Matrix();
            float scaleFactor = Math.min(1, 200f / (cropSize / downscale));
            matrix.postScale(scaleFactor, scaleFactor);
            croppedBitmap = Bitmap.createBitmap(source, (int) (startX / downscale), (int) (startY / downscale), (int) (cropSize / downscale), (int) (cropSize / downscale), matrix, true);
        }

        // The region path without rotation can return up to about 800 pixels, so the result is
        // capped at 200x200 here.
        if (croppedBitmap.getWidth() > 200) {
            croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap, 200, 200, true);
        }
        croppedBitmap.setDensity(0);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        boolean success = false;
        // Images without alpha go to JPEG at quality 90; images with alpha, or a failed JPEG, use
        // PNG, which is lossless and so takes no real notice of the quality value.
        if (!croppedBitmap.hasAlpha()) {
            try {
                success = croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
            } catch (Exception e) {
                // A fresh stream drops any partial JPEG bytes before PNG is written.
                byteArrayOutputStream = new ByteArrayOutputStream();
            }
        }
        if (!success)
            croppedBitmap.compress(Bitmap.CompressFormat.PNG, 50, byteArrayOutputStream);
        byte[] imageData = byteArrayOutputStream.toByteArray();
        // When connected the bytes are sent now and a copy sized to the frame image is cached
        // under the player's own id; otherwise the bytes wait in pendingPhoto.
        if (activity.sessionManager.client.isConnected()) {
            activity.sessionManager.sendPhoto(imageData);
            int size = getImageHeight("ramka_avatar");
            Bitmap scaledImage = Bitmap.createScaledBitmap(croppedBitmap, size, size, true);
            activity.cacheManager.storePhoto(activity.sessionManager.getMyUserId(), scaledImage, true);
        } else {
            activity.sessionManager.pendingPhoto = imageData;
        }
        // Cleared so the next onFrame does not crop again.
        needsRegionCrop = false;

        // This runs on the thread that called onFrame, so the settings preview update and
        // close are posted to the UI thread.
        activity.runOnUiThread(() -> {
            if (parentFragment instanceof SettingsFragment) {
                ((SettingsFragment) parentFragment).setAvatarImage(activity.cacheManager.getBitmap(activity.sessionManager.getPlayerAvatar(activity.sessionManager.getMyUserId())));
            }
            close();
        });
    }

    @Override
    public void onPrepare() {
        super.onPrepare();
        // Half of the table's smaller side, capped by the table area's own width and height.
        viewSize = Math.min(Math.min(tableWidth, tableHeight) / 2, Math.min(tableRight - tableLeft, tableBottom - tableTop));
        // Decoding runs off this thread, so setup returns before the image is loaded.
        new Thread(() -> decodeScaledBitmap()).start();
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        final int actionMasked = event.getActionMasked();
        // Offsets, scale and pointer positions are captured at each down and pointer change, so
        // each move is measured from the start of the gesture.
        if (actionMasked == MotionEvent.ACTION_DOWN || actionMasked == MotionEvent.ACTION_POINTER_DOWN || actionMasked == MotionEvent.ACTION_POINTER_UP) {
            startOffsetX = offsetX;
            startOffsetY = offsetY;
            // A single touch on either button clears touchPoints, so the press is not treated as a
            // drag.
            if (event.getPointerCount() == 1 && (isRoundButtonTouched(getOkButtonX(), getButtonY()) || isRoundButtonTouched(getBackButtonX(), getButtonY()))) {
                touchPoints = null;

            } else {
                startScale = scale;
                if (event.getPointerCount() > 1) {
                    touchPoints = new int[]{(int) event.getX(0), (int) event.getY(0), (int) event.getX(1), (int) event.getY(1)};

                } else if (event.getPointerCount() == 1) {
                    touchPoints = new int[]{(int) event.getX(0), (int) event.getY(0)};

                } else {
                    touchPoints = null;

                }
            }
        }

        // OK only raises needsRegionCrop; the crop runs later in onFrame, and only after the
        // image has loaded.
        if (actionMasked == MotionEvent.ACTION_UP && touchPoints == null) {
            if (isRoundButtonTouched(getOkButtonX(), getButtonY()) && initialized)
                needsRegionCrop = true;
            if (isRoundButtonTouched(getBackButtonX(), getButtonY()))
                close();
        } else if (touchPoints != null && touchPoints.length == 2 && event.getPointerCount() == 1) {
            // Example: startOffsetX -50 and a finger moved from x 100 to 130 gives -20 before
            // clamping.
            offsetX = startOffsetX + (int) event.getX(0) - touchPoints[0];
            offsetY = startOffsetY + (int) event.getY(0) - touchPoints[1];
            clampOffset();

        } else if (touchPoints != null && touchPoints.length == 4 && event.getPointerCount() > 1) {
            int newDeltaX = (int) event.getX(1) - (int) event.getX(0);
            int newDeltaY = (int) event.getY(1) - (int) event.getY(0);
            int oldDeltaX = touchPoints[2] - touchPoints[0];
            int oldDeltaY = touchPoints[3] - touchPoints[1];

            // The new scale is the ratio of finger spreads times startScale. Example: spread 100
            // to 150 from 0.3 gives 0.45; the floor below keeps the image covering the square.
            double newScale = scale = Math.sqrt(newDeltaX * newDeltaX + newDeltaY * newDeltaY) / Math.max(1, Math.sqrt(oldDeltaX * oldDeltaX + oldDeltaY * oldDeltaY)) * startScale;
            newScale = Math.max(newScale, Math.max((double) viewSize / imageWidth, (double) viewSize / imageHeight));
            scale = newScale;
            // Screen position of the crop square's top-left corner, as computed in drawOverlay.
            int midX = (tableRight + tableLeft - viewSize) / 2;
            int midY = (tableBottom + tableTop - viewSize) / 2;

            // Rescales the distance from the square to the first finger midpoint and moves it to
            // the current midpoint, so the image point under the fingers stays under them.
            offsetX = (int) ((startOffsetX + midX - (touchPoints[0] + touchPoints[2]) / 2) * newScale / startScale + (event.getX(0) + event.getX(1)) / 2 - midX);
            offsetY = (int) ((startOffsetY + midY - (touchPoints[1] + touchPoints[3]) / 2) * scale / startScale + (event.getY(0) + event.getY(1)) / 2 - midY);
            clampOffset();
        }
    }

    @Override
    public void drawOverlay(BitmapCanvas bitmapCanvas) {
        drawBackground(bitmapCanvas);
        // Fields are copied to locals because the decode thread and touch handling can change them
        // during the draw.
        int startX = offsetX;
        int startY = offsetY;
        double scaleFactor = scale;
        Bitmap inputBitmap = bitmap;

        if (inputBitmap != null) {
            int centerX = (tableRight + tableLeft - viewSize) / 2;
            int centerY = (tableBottom + tableTop - viewSize) / 2;
            int left = centerX + startX;
            int top = centerY + startY;
            Rect source = new Rect(0, 0, inputBitmap.getWidth(), inputBitmap.getHeight());
            // The target size comes from the full image size times scale, so any decoded
            // resolution fills the same screen area.
            Rect destination = new Rect(
                    left,
                    top,
                    (int) (imageWidth * scaleFactor) + left,
                    top + (int) (imageHeight * scaleFactor));

            boolean needsRetry = false;
            try {
                bitmapCanvas.canvas.drawBitmap(inputBitmap, source, destination, bitmapCanvas.paint);
            } catch (Throwable e) {
                needsRetry = true;
            }

            // Dim the image outside the square crop area
            bitmapCanvas.paint.setColor(0x60000000);
            final int margin = Math.max(1, viewSize / 50);
            // Four strips around the square: left, above, below and right of it; the lower strip
            // starts margin pixels above the square's bottom edge.
            bitmapCanvas.fillRect(left, top, -startX, (int) (imageHeight * scaleFactor));
            bitmapCanvas.fillRect(centerX, top, viewSize, -startY);
            bitmapCanvas.fillRect(centerX, centerY + viewSize - margin, viewSize, startY + (int) (imageHeight * scaleFactor) - (viewSize - margin));
            bitmapCanvas.fillRect(centerX + viewSize, top, startX + (int) (imageWidth * scaleFactor) - viewSize, (int) (imageHeight * scaleFactor));

            bitmapCanvas.setColor(Color.TRANSPARENT);
            drawFrame(bitmapCanvas, centerX, centerY, viewSize, viewSize);

            // When drawing throws, sampleLevel rises to twice the current downsample ratio and the
            // image reloads coarser. Example: imageWidth 4000 with a 1000-wide bitmap gives 8. The
            // comparison stops the same retry from starting again.
            if (needsRetry && !closed && activity.layoutManager.currentScreen.runTime > 0 && sampleLevel < imageWidth / inputBitmap.getWidth() * 2) {
                sampleLevel = Math.max(sampleLevel, imageWidth / inputBitmap.getWidth() * 2);
                new Thread(() -> decodeScaledBitmap()).start();
            }
        }
        drawRoundButton(bitmapCanvas, "key_OK", getOkButtonX(), getButtonY());
        drawRoundButton(bitmapCanvas, "key_back", getBackButtonX(), getButtonY());
    }

    @Override
    public boolean close() {
        // Set first so the decode loop stops and no later bitmap is swapped in.
        closed = true;
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            if (parentFragment != null && activity.sessionManager.client.isConnected()) {
                activity.navigationManager.showScreen(parentFragment);
            } else {
                // Without a parent or a connection, the menu is shown and then the online screen.
                activity.showScreen(Screen.MENU);
                activity.showScreen(Screen.ONLINE);
            }
        }
        return true;
    }

    @Override
    public void markDirty() {
        // After a resize, offsets and scale scale with the view so the same part of the image
        // stays framed. Example: 300 to 600 turns offset -50 into -100 and scale 1/3 into 2/3.
        int lastViewSize = viewSize;
        viewSize = Math.min(Math.min(tableWidth, tableHeight) / 2, Math.min(tableRight - tableLeft, tableBottom - tableTop));
        if (viewSize != lastViewSize && initialized) {
            offsetX = offsetX * viewSize / lastViewSize;
            offsetY = offsetY * viewSize / lastViewSize;
            scale = scale * viewSize / lastViewSize;
        }
        needsRedraw = true;
    }

    @Override
    public void onFrame(int elapsedMs) {
        // The crop runs here rather than in the touch handler, once per raised flag.
        if (needsRegionCrop)
            cropAndSaveAvatar();
    }
}
