/*
 * Static helpers for menus: they hand out menu ids from AppHelper.nextId, pick the theme style
 * from the preferences, and rebuild the undo and redo items from an UndoStack. updateUndoRedoMenus
 * treats the two items alike. Each item is enabled only when its side of the stack has entries,
 * and then its submenu is cleared and refilled with one entry per step.
 */
package app.core;

import android.view.MenuItem;
import android.view.SubMenu;

import app.script.AppPreferences;
import app.script.ResourceProvider;
import app.script.UndoStack;

import com.fentavex.fentavex3.AppHelper;
import com.fentavex.fentavex3free.R;

public class MenuHelper
{
    /**
     * Both ids are taken once, when the class is initialised, in declaration order.
     */
    public static final int undoMenuId = generateMenuId();
    public static final int redoMenuId = generateMenuId();

    public static int generateMenuId()
    {
        return AppHelper.nextId();
    }

    public static int getThemeResource()
    {
        int theme;
        // Any theme value other than LIGHT gets the dark style.
        if (AppPreferences.instance.theme == AppPreferences.Theme.LIGHT)
        {
            theme = R.style.AppThemeLight;
        }
        else
        {
            theme = R.style.AppThemeDark;
        }
        return theme;
    }

    public static void updateUndoRedoMenus(UndoStack undoStack, MenuItem undoMenuItem, MenuItem redoMenuItem)
    {
        String undoPrefix, redoPrefix;

        if (undoStack.undoCount() > 0)
        {
            undoMenuItem.setEnabled(true);
            // menu_undo takes a prefix and a step description; two empty arguments give the bare
            // title.
            undoMenuItem.setTitle(ResourceProvider.instance.getString(R.string.menu_undo, "", ""));
            // The menu item must have a submenu, because it is cleared and filled here without a
            // null check.
            SubMenu subMenu = undoMenuItem.getSubMenu();
            // Cleared before refilling so repeated calls do not pile up stale entries.
            subMenu.clear();

            for (int iLoop = 0; iLoop < undoStack.undoCount(); iLoop++)
            {
                // With three undo steps, the loop adds entries in groups 0, 1 and 2. Only the
                // first has no prefix; the others get the continuation text. All share undoMenuId,
                // so the group id tells which step was picked.
                undoPrefix = ((iLoop == 0) ? "" : ResourceProvider.instance.getString(R.string.menu_undo_cont));
                subMenu.add(iLoop, MenuHelper.undoMenuId, 0, ResourceProvider.instance.getString(R.string.menu_undo, undoPrefix, undoStack.getUndo(iLoop).describe()));
            }
        }
        else
        {
            undoMenuItem.setEnabled(false);
            undoMenuItem.setTitle(ResourceProvider.instance.getString(R.string.menu_undo, "", ""));
        }

        if (undoStack.redoCount() > 0)
        {
            redoMenuItem.setEnabled(true);
            redoMenuItem.setTitle(ResourceProvider.instance.getString(R.string.menu_redo, "", ""));

            SubMenu subMenu = redoMenuItem.getSubMenu();
            subMenu.clear();

            for (int iLoop = 0; iLoop < undoStack.redoCount(); iLoop++)
            {
                // The redo side follows the same scheme: group iLoop, shared redoMenuId, and a
                // continuation prefix after the first entry.
                redoPrefix = ((iLoop == 0) ? "" : ResourceProvider.instance.getString(R.string.menu_redo_cont));
                subMenu.add(iLoop, MenuHelper.redoMenuId, 0, ResourceProvider.instance.getString(R.string.menu_redo, redoPrefix, undoStack.getRedo(iLoop).describe()));
            }
        }
        else
        {
            redoMenuItem.setEnabled(false);
            redoMenuItem.setTitle(ResourceProvider.instance.getString(R.string.menu_redo, "", ""));
        }
    }
}
