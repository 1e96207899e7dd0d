/*
 * Lets the user pick a background colour from a hue wheel and a brightness bar, writing the result
 * straight into SaveManager.backgroundColor. createWheelBitmap draws the wheel and sets radius,
 * which updateFromColor and the marker placement rely on. A touch on the wheel stores a
 * full-brightness hue in selectedColor plus the actual colour; a touch on the bar scales
 * selectedColor by the touched height. updateFromColor goes the other way, turning the saved
 * colour back into marker positions and the bar's gradient, and every touch in bounds ends by
 * updating the system bars.
 */
package com.cyvanor.valratix.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.ads.audio.GameTableFragment;
import app.bitmap.SaveManager;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;

public class ColorPickerFragment extends BaseFragment implements Dismissable, View.OnTouchListener, View.OnClickListener {
    private final int grayColor;
    /**
     * Half the wheel bitmap's diameter in pixels; set by createWheelBitmap and used to map colours
     * to marker offsets.
     */
    private float radius;
    private View rootView;
    /**
     * The chosen hue at full brightness as 0xRRGGBB; the brightness bar scales it down.
     */
    private int selectedColor;
    private final int slot;

    public ColorPickerFragment() {
        this.slot = 2;
        this.grayColor = 8421504;
    }

    /**
     * Centres the wheel marker on (x, y) by setting its top-left margins; an unmeasured dot is
     * first measured unconstrained so the half-size offsets are not zero.
     */
    private void placeMarker(int x, int y) {
        View dot = this.rootView.findViewById(R.id.colorDot);
        if (dot.getMeasuredWidth() == 0) {
            dot.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }
        int width = dot.getMeasuredWidth();
        ((ViewGroup.MarginLayoutParams) dot.getLayoutParams()).setMargins(x - (width / 2), y - (dot.getMeasuredHeight() / 2), 0, 0);
        dot.requestLayout();
    }

    /**
     * Byte i is read with a shift of i*8, so rgb[0] is blue, rgb[1] green and rgb[2] red.
     */
    private void updateFromColor(boolean full) {
        int saved = SaveManager.backgroundColor;
        int[] rgb = new int[3];
        for (int i = 0; i < 3; i++) {
            rgb[i] = (saved >> (i * 8)) & 255;
        }
        int maxComp = 0;
        for (int i = 0; i < 3; i++) {
            maxComp = Math.max(maxComp, rgb[i]);
        }
        // With full set, selectedColor becomes the saved colour stretched so its largest component
        // is 255; e.g. 0x402000 (max 64) gives red 255, green 127, blue 0. An all-black colour
        // keeps the previous hue, or white if none was set.
        if (full) {
            if (maxComp > 0) {
                this.selectedColor = 0;
                for (int i = 0; i < 3; i++) {
                    this.selectedColor += ((rgb[i] * 255) / maxComp) << (i * 8);
                }
            } else if (this.selectedColor == 0) {
                this.selectedColor = 16777215;
            }
        }
        View bar = this.rootView.findViewById(R.id.colorBrightness);
        ((ImageView) bar).setImageDrawable(createBrightnessDrawable(this.selectedColor));
        int barHeight = bar.getHeight();
        // Before layout the bar's height is 0, so the wheel diameter stands in for the bar's inner
        // length.
        int barRange = barHeight == 0 ? ((int) this.radius) * 2 : barHeight - (bar.getPaddingTop() + bar.getPaddingBottom());
        // A maximum component of 255 puts the marker at the top padding and 0 at the bottom; e.g.
        // max 64 with a range of 200 gives 191*200/255 = 149 pixels below the top padding.
        placeBrightnessMarker(bar.getPaddingTop() + (255 - maxComp) * barRange / 255);
        if (full) {
            int minComp = 255;
            for (int i = 0; i < 3; i++) {
                minComp = Math.min(minComp, rgb[i]);
            }
            // dominantComp is the index of the largest component, keeping the lowest index on
            // ties; secondaryComp is the larger of the other two.
            int dominantComp = 0;
            for (int i = 1; i < 3; i++) {
                if (rgb[i] > rgb[dominantComp]) {
                    dominantComp = i;
                }
            }
            int secondaryComp = -1;
            for (int i = 0; i < 3; i++) {
                if (i != dominantComp && (secondaryComp < 0 || rgb[i] > rgb[secondaryComp])) {
                    secondaryComp = i;
                }
            }
            // Angle on the wheel of the dominant component, shifted towards the secondary one
            double hue = ((2 - dominantComp) * Math.PI) * 2.0d / 3.0d;
            // Red sits at angle 0, green at 2π/3 and blue at 4π/3; the secondary component moves
            // the angle by up to π/3 in proportion to where it lies between the minimum and
            // maximum.
            if (maxComp > minComp) {
                double offset = (rgb[secondaryComp] - minComp) * 1.0471975511965976d / (maxComp - minComp);
                if (secondaryComp == (dominantComp + 1) % 3) {
                    hue -= offset;
                } else {
                    hue += offset;
                }
            }
            int saturation = maxComp - minComp;
            // The distance from centre grows with saturation and shrinks as the minimum component
            // rises: a pure colour with a zero minimum lands at radius - 2, the wheel's edge, and
            // a grey with equal components lands at the centre.
            double mag = saturation > 0 ? (this.radius - 2.0f) * 128 * saturation / ((minComp * 255) + (saturation * 128)) : 0.0d;
            View area = this.rootView.findViewById(R.id.colorArea);
            // Screen y grows downward, so the sine is negated to match colorAt's atan2(-dy, dx).
            placeMarker((int) (area.getPaddingLeft() + this.radius + (mag * Math.cos(hue))), (int) (area.getPaddingTop() + this.radius + (mag * (-Math.sin(hue)))));
        }
    }

    // Converts an offset from the wheel centre into an RGB colour
    private int colorAt(int dx, int dy, int radius, boolean full) {
        // The angle is expressed in thirds of a turn (2π/3), giving -1.5 to 1.5 where 0 is red, 1
        // green and -1 blue.
        double hue = Math.atan2(-dy, dx) / 2.0943951023931953d;
        // The distance is relative to radius - 2 and capped just below 1; the remaining share is
        // filled with grey 128, so the centre gives 0x808080.
        double mag = Math.sqrt((dx * dx) + (dy * dy)) / (radius - 2);
        double bright = Math.min(0.9999d, mag);
        double white = (1.0d - bright) * 128.0d;
        // Each component is a triangle peaking at its own hue and clamped to 0..256; e.g. at the
        // edge with hue 0.25, red clamps to 256 and ends as 255 while green is about 128.
        int red = (int) (Math.max(0, Math.min(256, (int) ((1.0d - Math.abs(hue)) * 512.0d))) * bright + white);
        // Wrapping negative hues by 3 puts blue's peak at 2, so the green and blue triangles see a
        // continuous angle.
        if (hue < 0.0d) {
            hue += 3.0d;
        }
        int green = (int) (Math.max(0, Math.min(256, (int) ((1.0d - Math.abs(hue - 1.0d)) * 512.0d))) * bright + white);
        int blue = (int) (Math.max(0, Math.min(256, (int) ((1.0d - Math.abs(hue - 2.0d)) * 512.0d))) * bright + white);
        // Stretching so the brightest component is 255 yields the full-brightness hue; the centre
        // gives white, since all three are 128 there.
        if (full) {
            int brightest = Math.max(Math.max(red, green), blue);
            red = (red * 255) / brightest;
            green = (green * 255) / brightest;
            blue = (blue * 255) / brightest;
        }
        return (red << 16) | (green << 8) | blue;
    }

    private Bitmap createWheelBitmap() {
        // The diameter is two thirds of the table's smaller side, made odd so the centre falls on
        // a pixel; e.g. a 900x600 table gives 400, raised to 401, and radius 200.5.
        int diameter = (Math.min(GameTableFragment.tableWidth, GameTableFragment.tableHeight) * 2) / 3;
        if (diameter % 2 == 0) {
            diameter++;
        }
        this.radius = diameter / 2.0f;
        Bitmap bitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        BitmapCanvas canvas = new BitmapCanvas(new Canvas(bitmap));
        bitmap.eraseColor(16711935);

        // The sweep runs clockwise on screen from the right, so green lands at 2π/3 and blue at
        // -2π/3 counter-clockwise, the same angles colorAt and updateFromColor use.
        SweepGradient hueGradient = new SweepGradient(this.radius, this.radius, new int[]{
                android.graphics.Color.RED, android.graphics.Color.MAGENTA, android.graphics.Color.BLUE,
                android.graphics.Color.CYAN, android.graphics.Color.GREEN, android.graphics.Color.YELLOW,
                android.graphics.Color.RED}, null);

        RadialGradient grayGradient = new RadialGradient(this.radius - 0.5f, this.radius - 0.5f,
                this.radius - 2.0f, -8355712, 8421504, Shader.TileMode.CLAMP);

        RadialGradient alphaGradient = new RadialGradient(this.radius - 0.5f, this.radius - 0.5f, this.radius,
                new int[]{android.graphics.Color.BLACK, android.graphics.Color.BLACK, 255},
                new float[]{0.0f, (this.radius - 2.0f) / this.radius, 1.0f}, Shader.TileMode.CLAMP);

        ComposeShader colorShader = new ComposeShader(hueGradient, grayGradient, PorterDuff.Mode.SRC_OVER);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        // The colour layer is kept only where the radial mask has alpha (SRC_IN), which shapes the
        // disc's edge.
        paint.setShader(new ComposeShader(alphaGradient, colorShader, PorterDuff.Mode.SRC_IN));
        canvas.canvas.drawCircle(this.radius, this.radius, this.radius, paint);
        return bitmap;
    }

    private Drawable createBrightnessDrawable(int color) {
        // The bar fades from the colour, made fully opaque, at the top to black at the bottom.
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{android.graphics.Color.BLACK | (color & 16777215), android.graphics.Color.BLACK});
    }

    /**
     * Only the top margin is set, centring the brightness marker on y.
     */
    private void placeBrightnessMarker(int y) {
        View dot = this.rootView.findViewById(R.id.brightnessDot);
        if (dot.getMeasuredWidth() == 0) {
            dot.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }
        ((ViewGroup.MarginLayoutParams) dot.getLayoutParams()).setMargins(0, y - (dot.getMeasuredHeight() / 2), 0, 0);
        dot.requestLayout();
    }

    @Override
    public boolean close() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.navigationManager.removeFragment(this);
            return true;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.feedbackManager.playEffect(R.raw.click);
            close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.color_picker, container, false);
        ((ImageView) this.rootView.findViewById(R.id.colorArea)).setImageBitmap(createWheelBitmap());
        // Needs radius from createWheelBitmap, so the wheel image must be set first; views are not
        // laid out yet, so the bar uses the wheel-diameter fallback.
        updateFromColor(true);
        this.rootView.findViewById(R.id.colorArea).setOnTouchListener(this);
        this.rootView.findViewById(R.id.colorBrightness).setOnTouchListener(this);
        this.rootView.setOnClickListener(this);
        return this.rootView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();
        // Touches outside the view, including drags that leave it, are consumed and ignored.
        if (x < 0 || y < 0 || x >= v.getWidth() || y >= v.getHeight()) {
            return true;
        }

        if (v.getId() == R.id.colorArea) {
            // The radius comes from the view's inner height plus one, and offsets are taken from
            // the view's centre.
            int radius = ((((v.getBottom() - v.getTop()) - v.getPaddingTop()) - v.getPaddingBottom()) / 2) + 1;
            int dx = x - (v.getWidth() / 2);
            int dy = y - (v.getHeight() / 2);
            if ((dx * dx) + (dy * dy) < radius * radius) {
                // selectedColor gets the full-brightness hue while the saved background keeps the
                // touched brightness; updateFromColor(false) then redraws the bar and moves its
                // marker but not the wheel marker.
                this.selectedColor = colorAt(dx, dy, radius, true);
                SaveManager.backgroundColor = colorAt(dx, dy, radius, false);
                applyBackground();
                placeMarker(x, y);
                updateFromColor(false);
            }
        }

        if (v.getId() == R.id.colorBrightness && y >= v.getPaddingTop() && y <= v.getHeight() - v.getPaddingBottom()) {
            // frac is 1 at the bar's inner top and 0 at its inner bottom; e.g. halfway with
            // selectedColor 0xFF8000 gives 0x7F4000.
            double frac = 1.0d - (((double) (y - v.getPaddingTop())) / ((double) ((v.getHeight() - v.getPaddingTop()) - v.getPaddingBottom())));
            int result = 0;
            for (int i = 0; i < 3; i++) {
                result |= ((int) (frac * ((this.selectedColor >> (i * 8)) & 255))) << (i * 8);
            }
            SaveManager.backgroundColor = result;
            applyBackground();
            placeBrightnessMarker(y);
        }

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // Runs after every touch that passes the bounds check, whether or not a colour
            // changed.
            activity.navigationManager.updateSystemBars();
        }
        return true;
    }
}
