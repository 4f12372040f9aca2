/*
 * Makes a menu item match a wanted state with one call: update the item with itemId if it exists,
 * add it as an always-shown action if it doesn't, or remove it when the icon or title argument is
 * not positive or empty. The four overloads differ only in using a string or resource-id title and
 * whether an icon is set.
 */
package unnamed;

import android.view.Menu;
import android.view.MenuItem;

/**
 * 动态菜单处理辅助类
 */
public class MenuHelper {

    public static void addMenuItem(Menu menu, final int itemId, final int order, final int iconResId, final String title) {
        MenuItem m = menu.findItem(itemId);
        // Zero or a negative icon id means remove; if the item is absent as well, nothing happens.
        if (iconResId > 0) {
            // order is used only when adding, so an item that already exists keeps its position.
            if (m != null)
                m.setIcon(iconResId).setTitle(title);
            else
                menu.add(Menu.NONE, itemId, order, title).setIcon(iconResId).setTitle(title).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            if (m != null)
                menu.removeItem(itemId);
        }
    }

    public static void addMenuItem(Menu menu, final int itemId, final int order, final int iconResId, final int titleId) {
        MenuItem m = menu.findItem(itemId);
        if (iconResId > 0) {
            if (m != null)
                m.setIcon(iconResId).setTitle(titleId);
            else
                menu.add(Menu.NONE, itemId, order, titleId).setIcon(iconResId).setTitle(titleId).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            if (m != null)
                menu.removeItem(itemId);
        }
    }

    public static void addMenuItem(Menu menu, final int itemId, final int order, final String title) {
        MenuItem m = menu.findItem(itemId);
        // Emptiness is decided by StringUtils.isEmpty; an empty title removes the item rather than
        // blanking it.
        if (!StringUtils.isEmpty(title)) {
            if (m != null)
                m.setTitle(title);
            else
                menu.add(Menu.NONE, itemId, order, title).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            if (m != null)
                menu.removeItem(itemId);
        }
    }

    public static void addMenuItem(Menu menu, final int itemId, final int order, final int titleId) {
        MenuItem m = menu.findItem(itemId);
        // A titleId of zero or less removes the item.
        if (titleId > 0) {
            if (m != null)
                m.setTitle(titleId);
            else
                menu.add(Menu.NONE, itemId, order, titleId).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            if (m != null)
                menu.removeItem(itemId);
        }
    }


}
