/*
 * Stand-in for the support library's ContextCompat under its minified name "a": the static
 * members (checkSelfPermission) are inherited from ContextCompat.
 */
package android.support.v4.content;

public final class a extends ContextCompat {
    private a() {
    }
}
