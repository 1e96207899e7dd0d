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
    MainActivity localMainActivity = (MainActivity)getActivity();
    if (localMainActivity != null) {
      localMainActivity.showScreen(Screen.MENU);
    }
    return true;
  }
  
  @Override
  public void onClick(View paramView)
  {
    MainActivity localMainActivity = (MainActivity)getActivity();
    if (localMainActivity == null) {
      return;
    }
    // Clear button opens the clear-stats confirmation screen.
    if (paramView.getId() == R.id.clearStatsButton)
    {
      localMainActivity.feedbackManager.playEffect(R.raw.click);
      localMainActivity.showScreen(Screen.DIALOG_CLEAR_STATS);
    }
    if (paramView.getId() == R.id.shareButton)
    {
      localMainActivity.feedbackManager.playEffect(R.raw.click);
      StatsView localStatsView = (StatsView)rootView.findViewById(R.id.statsView);
      int i = localStatsView.getTableWidth();
      // Renders the table off-screen at its natural width so the shared image does not depend on
      // the view size.
      Bitmap localBitmap = Bitmap.createBitmap(i, localStatsView.getTableHeight(), Bitmap.Config.ARGB_8888);
      Canvas localCanvas = new Canvas(localBitmap);
      localCanvas.drawColor(-1449809);
      localStatsView.drawTable(new BitmapCanvas(localCanvas, localMainActivity.cacheManager.paint), i);
      localMainActivity.navigationManager.postAction(Screen.SHARE, localBitmap);
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    // Reuses the inflated view across recreations; it must be detached from its old parent before
    // being returned again.
    if (rootView != null)
    {
      if (rootView.getParent() != null) {
        ((ViewGroup)rootView.getParent()).removeView(rootView);
      }
      return rootView;
    }
    rootView = paramLayoutInflater.inflate(R.layout.stats, paramViewGroup, false);
    ArrayAdapter localAdapter = new FontArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, Arrays.asList(getResources().getStringArray(R.array.stats_modes)));
    localAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    Spinner localSpinner = (Spinner)rootView.findViewById(R.id.statsSpinner);
    localSpinner.setAdapter(localAdapter);
    localSpinner.setOnItemSelectedListener(this);
    localSpinner.setSelection(GameStats.selected);
    ((StatsView)rootView.findViewById(R.id.statsView)).rows = GameStats.current((MainActivity)getActivity()).buildTable();
    // When the flag is off the share controls are hidden, but the listener is still attached
    // below.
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
  public void onItemSelected(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    if ((MainActivity)getActivity() == null) {
      return;
    }
    // Whichever view fired, the table is rebuilt and requestLayout is called because the row count
    // and width can change.
    if ((paramAdapterView.getId() == R.id.statsSpinner) && (GameStats.selected != paramInt)) {
      GameStats.selected = paramInt;
    }
    StatsView localStatsView = (StatsView)rootView.findViewById(R.id.statsView);
    localStatsView.rows = GameStats.current((MainActivity)getActivity()).buildTable();
    localStatsView.invalidate();
    localStatsView.requestLayout();
  }
  
  @Override
  public void onNothingSelected(AdapterView<?> paramAdapterView) {}
}
