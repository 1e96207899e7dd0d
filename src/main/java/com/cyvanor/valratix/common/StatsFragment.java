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
    if (paramView.getId() == 2131296493)
    {
      localMainActivity.feedbackManager.playEffect(2131689476);
      localMainActivity.showScreen(Screen.DIALOG_CLEAR_STATS);
    }
    if (paramView.getId() == 2131296737)
    {
      localMainActivity.feedbackManager.playEffect(2131689476);
      StatsView localStatsView = (StatsView)rootView.findViewById(2131296770);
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
    rootView = paramLayoutInflater.inflate(2131492982, paramViewGroup, false);
    ArrayAdapter localAdapter = new FontArrayAdapter(getActivity(), 17367048, Arrays.asList(getResources().getStringArray(2130903060)));
    localAdapter.setDropDownViewResource(17367049);
    Spinner localSpinner = (Spinner)rootView.findViewById(2131296771);
    localSpinner.setAdapter(localAdapter);
    localSpinner.setOnItemSelectedListener(this);
    localSpinner.setSelection(GameStats.selected);
    ((StatsView)rootView.findViewById(2131296770)).rows = GameStats.current((MainActivity)getActivity()).buildTable();
    // When the flag is off the share controls are hidden, but the listener is still attached
    // below.
    if (!Constants.IS_NOT_AMAZON)
    {
      rootView.findViewById(2131296737).setVisibility(8);
      rootView.findViewById(2131296736).setVisibility(8);
    }
    rootView.findViewById(2131296737).setOnClickListener(this);
    rootView.findViewById(2131296493).setOnClickListener(this);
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
    if ((paramAdapterView.getId() == 2131296771) && (GameStats.selected != paramInt)) {
      GameStats.selected = paramInt;
    }
    StatsView localStatsView = (StatsView)rootView.findViewById(2131296770);
    localStatsView.rows = GameStats.current((MainActivity)getActivity()).buildTable();
    localStatsView.invalidate();
    localStatsView.requestLayout();
  }
  
  @Override
  public void onNothingSelected(AdapterView<?> paramAdapterView) {}
}
