/*
 * Stand-in for the support library's obfuscated menu-item helper "g", which no registry serves
 * under this name. b(item) expands and a(item) collapses the item's action view.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
