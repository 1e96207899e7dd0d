/*
 * Action-mode callback that adds a single item with the given title and intent to a text selection
 * menu each time the menu is prepared. It skips adding when any existing item has the same title
 * ignoring case, uses ACTION_TRANSLATE, or targets a package containing the translate package
 * string, so repeated preparation never adds duplicates.
 */
package app.ui;

import android.content.Intent;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public class TranslateActionCallback implements ActionMode.Callback {
    String title;
    Intent intent;
    TranslateActionCallback(String title, Intent intent) {
        this.title = title;
        this.intent = intent;
    }

    private void addTranslateItem(Menu menu) {
        boolean safe = true;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle() != null && menu.getItem(i).getTitle().toString().equalsIgnoreCase(title) ||
                    menu.getItem(i).getIntent() != null && (Intent.ACTION_TRANSLATE.equals(menu.getItem(i).getIntent().getAction()) ||
                            (menu.getItem(i).getIntent().getComponent() != null && menu.getItem(i).getIntent().getComponent().getPackageName() != null &&
                            menu.getItem(i).getIntent().getComponent().getPackageName().contains("com.google.android.apps.translate")))) {
                safe = false;
            }
        }

        if(safe) {
            // Order 100 places the item after lower-ordered entries; it shows in the bar only if
            // room allows.
            menu.add(Menu.NONE, Menu.NONE, 100, title).setIntent(intent).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Returning false lets the item's intent run as the click action.
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        addTranslateItem(menu);
        return true;
    }

}
