/*
 * Shows the game statistics table in a StatsView, with a spinner that picks which statistics mode
 * GameStats.current builds the rows from. Picking a mode stores its index in GameStats.selected,
 * rebuilds the rows and makes the view redraw and remeasure. The share button renders the table
 * into a bitmap and passes it to the activity's navigation manager. The clear button and close()
 * switch the activity to other screens.
 */
package com.cyvanor.valratix.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.ads.audio.Screen;
import app.bitmap.Constants;
import app.bitmap.GameStats;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BaseFragment;
import com.cyvanor.valratix.utils.BitmapCanvas;
import com.cyvanor.valratix.utils.Dismissable;
import com.cyvanor.valratix.utils.FontArrayAdapter;

import java.util.Arrays;

public class StatsFragment
  extends BaseFragment
  implements Dismissable, View.OnClickListener, AdapterView.OnItemSelectedListener
{
  private View rootView;
  
  @Override
  public boolean close()
  {
    // When the fragment is detached, getActivity() returns null and nothing happens; returning
    // true reports the dismissal as handled.
    MainActivity activity = (MainActivity)getActivity();
    if (activity != null) {
      activity.showScreen(Screen.MENU);
    }
    return true;
  }
  
  @Override
  public void onClick(View view)
  {
    MainActivity activity = (MainActivity)getActivity();
    if (activity == null) {
      return;
    }
    if (view.getId() == R.id.clearStatsButton)
    {
      activity.feedbackManager.playEffect(R.raw.click);
      activity.showScreen(Screen.DIALOG_CLEAR_STATS);
    }
    if (view.getId() == R.id.shareButton)
    {
      activity.feedbackManager.playEffect(R.raw.click);
      StatsView statsView = (StatsView)rootView.findViewById(R.id.statsView);
      int tableWidth = statsView.getTableWidth();
      // getTableWidth is never smaller than the content width, so drawTable keeps labels beside
      // their values and getTableHeight's plain row count fits every line.
      Bitmap bitmap = Bitmap.createBitmap(tableWidth, statsView.getTableHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      // A new ARGB_8888 bitmap starts fully transparent, so a background is filled before the
      // table is drawn over it.
      canvas.drawColor(-1449809);
      statsView.drawTable(new BitmapCanvas(canvas, activity.cacheManager.paint), tableWidth);
      activity.navigationManager.postAction(Screen.SHARE, bitmap);
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    if (rootView != null)
    {
      // The view is kept across recreations and must leave its old parent first, because a view
      // can have only one parent.
      if (rootView.getParent() != null) {
        ((ViewGroup)rootView.getParent()).removeView(rootView);
      }
      return rootView;
    }
    rootView = inflater.inflate(R.layout.stats, container, false);
    ArrayAdapter adapter = new FontArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, Arrays.asList(getResources().getStringArray(R.array.stats_modes)));
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    Spinner spinner = (Spinner)rootView.findViewById(R.id.statsSpinner);
    spinner.setAdapter(adapter);
    spinner.setOnItemSelectedListener(this);
    // Restores the last chosen mode; the listener is already set, so the selection callback may
    // rebuild the rows again.
    spinner.setSelection(GameStats.selected);
    ((StatsView)rootView.findViewById(R.id.statsView)).rows = GameStats.current((MainActivity)getActivity()).buildTable();
    if (!Constants.IS_NOT_AMAZON)
    {
      rootView.findViewById(R.id.shareButton).setVisibility(View.GONE);
      rootView.findViewById(R.id.shareLabel).setVisibility(View.GONE);
    }
    rootView.findViewById(R.id.shareButton).setOnClickListener(this);
    rootView.findViewById(R.id.clearStatsButton).setOnClickListener(this);
    return rootView;
  }
  
  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
  {
    if (getActivity() == null) {
      return;
    }
    if ((parent.getId() == R.id.statsSpinner) && (GameStats.selected != position)) {
      GameStats.selected = position;
    }
    StatsView statsView = (StatsView)rootView.findViewById(R.id.statsView);
    statsView.rows = GameStats.current((MainActivity)getActivity()).buildTable();
    // The row count decides the view's measured height, so a relayout is requested as well as a
    // redraw.
    statsView.invalidate();
    statsView.requestLayout();
  }
  
  @Override
  public void onNothingSelected(AdapterView<?> parent) {}
}
