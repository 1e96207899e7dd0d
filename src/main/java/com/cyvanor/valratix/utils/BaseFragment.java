/*
 * Base fragment for the app's screens. It reports a background colour for each screen edge, fits
 * system windows and applies the navigation manager's typeface on start, and can rebuild its
 * layout on an orientation change once enableRelayout has been called. For an entering fragment,
 * onCreateAnimation stores the navigation manager in pendingScreen; the animation listener, or the
 * no-animation path, then hides that manager's overlay and clears the field. setSpinnerItems and
 * relayoutContent both read contentView, which this class assigns only inside relayoutContent.
 */
package com.cyvanor.valratix.utils;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import app.ads.audio.ScreenNavigator;
import app.bitmap.BitmapCache;
import app.bitmap.SaveManager;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;

import java.util.Arrays;
import java.util.List;

public class BaseFragment extends Fragment implements ThemeColorProvider {

    /**
     * Set by enableRelayout; while it is false, orientation changes leave the layout untouched.
     */
    private boolean needsRelayout = false;
    /**
     * The orientation the current layout was built for, compared with each new configuration so a
     * relayout runs once per real change.
     */
    private int lastOrientation;
    protected View contentView;
    /**
     * The navigation manager whose overlay must be hidden when the enter animation ends; null when
     * nothing is pending.
     */
    private ScreenNavigator pendingScreen;
    /**
     * Set by applyBackground; lets getBackgroundColor fall back to the saved background colour.
     */
    private boolean backgroundApplied = false;

    /**
     * Static bridge the anonymous animation listener calls to release the pending overlay on the
     * given fragment.
     */
    static void onAnimationFinished(BaseFragment f) {
        f.releasePendingScreen();
    }

    /**
     * Hides the overlay and clears pendingScreen. If nothing is pending, it falls back to the
     * activity's navigation manager, so the overlay is hidden anyway; it returns quietly when the
     * fragment is detached.
     */
    private void releasePendingScreen() {
        if (pendingScreen == null) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity == null) {
                return;
            }
            pendingScreen = activity.navigationManager;
        }
        pendingScreen.hideOverlay();
        pendingScreen = null;
    }

    @Override
    public boolean shouldFitSystemWindows() {
        return true;
    }

    /**
     * Returns 0 when no colour is known. A full-screen root view with a plain ColorDrawable
     * background takes priority; otherwise, after applyBackground, the saved colour is returned,
     * lightened for edge 16.
     */
    @Override
    public int getBackgroundColor(int edge) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null || getView() == null) {
            return 0;
        }
        ViewGroup.LayoutParams params = getView().getLayoutParams();
        if (params != null && params.width == ViewGroup.LayoutParams.MATCH_PARENT &&
                params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            Drawable bg = getView().getBackground();
            if (bg instanceof ColorDrawable) {
                return ((ColorDrawable) bg).getColor();
            }
        }
        if (backgroundApplied) {
            int col = SaveManager.backgroundColor;
            if (edge == 16) {
                col = BitmapCache.lighten(col);
            }
            // ORing in 0xff000000 makes the colour opaque, e.g. 0x336699 becomes 0xff336699.
            return 0xff000000 | col;
        }
        return 0;
    }

    /**
     * Walks the view tree depth-first. The Integer tag of each tagged view is passed to
     * getPlayerAvatar, and the resulting bitmap is requested at the width of the view's
     * cantaktivtext child. The children of tagged views are not visited, and the whole walk is
     * skipped while the cache is loading.
     */
    private void updateTaggedViews(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && activity.cacheManager.isLoading()) {
            return;
        }
        Object tag = v.getTag();
        if (tag != null && tag instanceof Integer) {
            if (activity == null || v.findViewById(R.id.cantaktivtext) == null) {
                return;
            }
            int width = 0;
            ViewGroup.LayoutParams params = v.findViewById(R.id.cantaktivtext).getLayoutParams();
            // Only positive widths count, capped at 200; MATCH_PARENT and WRAP_CONTENT are
            // negative and leave the width at 0.
            if (params.width > 0) {
                width = Math.min(200, params.width);
            }
            String str = activity.sessionManager.getPlayerAvatar((Integer) tag);
            activity.cacheManager.getScaledBitmap(str, width);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i) {
                updateTaggedViews(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    public void refreshTaggedViews() {
        updateTaggedViews(getView());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds only when enableRelayout was called and the orientation really differs;
        // lastOrientation then records the new one.
        if (needsRelayout && newConfig.orientation != lastOrientation) {
            relayoutContent((ViewGroup) contentView);
            lastOrientation = newConfig.orientation;
        }
    }

    /**
     * The flag is set before the activity check, so getBackgroundColor reports the saved colour
     * even when the gradient could not be set.
     */
    public void applyBackground() {
        MainActivity activity = (MainActivity) getActivity();
        backgroundApplied = true;
        if (activity != null) {
            activity.findViewById(R.id.main_contents).setBackground(BitmapCache.createGradient(SaveManager.backgroundColor));
        }
    }

    /**
     * Runs onCreateView again with the parent's own parent as container. It moves each child
     * fragment's view into the container with the same id in the new layout, then moves the new
     * children into the existing parent, so the fragment keeps its root view.
     */
    private void relayoutContent(ViewGroup parent) {
        ViewGroup inflated = (ViewGroup) onCreateView(LayoutInflater.from(getActivity()),
                (ViewGroup) parent.getParent(),
                null);

        // Points contentView back at the parent that stays on screen, whatever onCreateView
        // assigned, so later lookups such as setSpinnerItems search the visible views.
        contentView = parent;
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f == null) {
                    continue;
                }
                View v = f.getView();
                ((ViewGroup) v.getParent()).removeView(v);
                ((ViewGroup) inflated.findViewById(f.getId())).addView(v);
            }
        }
        // Drops the old children without requesting a layout pass, since the new children are
        // added right after.
        parent.removeAllViewsInLayout();

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // The typeface is applied here because onStart does not run again for these new views.
            activity.navigationManager.applyTypeface(inflated);
        }

        // Always takes index 0 because each removal shifts the rest down; the loop ends when the
        // inflated group is empty.
        while (inflated.getChildCount() > 0) {
            View child = inflated.getChildAt(0);
            inflated.removeView(child);
            parent.addView(child);
        }
    }

    /**
     * Loads the requested animation (none when nextAnim is 0) and wraps it in an AnimationSet. An
     * entering fragment hides the navigation overlay when the animation ends, or at once when
     * there is no animation.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation a = null;
        if (nextAnim > 0) {
            a = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        }

        if (enter) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                pendingScreen = activity.navigationManager;
            }

            if (a == null) {
                releasePendingScreen();
            } else {
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        BaseFragment.onAnimationFinished(BaseFragment.this);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }

        if (a == null) {
            return null;
        }

        // Passing true makes the set share its interpolator with the child animation.
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(a);

        return set;
    }

    @Override
    public void onStart() {
        // Fitting system windows is set before super.onStart; getView() must be non-null here.
        if (shouldFitSystemWindows()) {
            getView().setFitsSystemWindows(true);
        }
        super.onStart();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.navigationManager.applyTypeface(getView());
        }
    }

    /**
     * Localizes the digits of each item and shows the items in the spinner with the given id under
     * contentView. The first call creates a FontArrayAdapter and registers this fragment as the
     * listener if it implements OnItemSelectedListener. Later calls clear and refill that same
     * adapter, keeping its listener and dropdown layout.
     */
    protected void setSpinnerItems(int id, String[] items) {
        String[] itemStrings = new String[items.length];
        for (int i = 0; i < items.length; ++i) {
            itemStrings[i] = TextUtils.localizeDigits(items[i]);
        }

        Spinner spinner = (Spinner) contentView.findViewById(id);
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
        if (adapter == null) {
            adapter = new FontArrayAdapter(getActivity(), android.R.layout.simple_spinner_item,
                    Arrays.asList(itemStrings));
            spinner.setAdapter(adapter);

            if (this instanceof AdapterView.OnItemSelectedListener) {
                spinner.setOnItemSelectedListener((AdapterView.OnItemSelectedListener) this);
            }

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        } else {
            adapter.clear();
            for (String itemString : itemStrings) {
                adapter.add(itemString);
            }
        }
    }

    /**
     * Records the current orientation as the baseline, so only a later change triggers
     * relayoutContent.
     */
    public void enableRelayout() {
        lastOrientation = getResources().getConfiguration().orientation;
        needsRelayout = true;
    }
}
