/*
 * Stand-in for the support library's MenuItemCompat under its minified name "g": the static
 * members a(MenuItem) (stop the spinner) and b(MenuItem) (start it) are inherited from
 * MenuItemCompat.
 */
package android.support.v4.view;

public final class g extends MenuItemCompat {
    private g() {
    }
}
