/*
 * Stand-in for the support library's ContextCompat under its second minified name "a_2": the
 * static members (checkSelfPermission) are inherited from ContextCompat.
 */
package android.support.v4.content;

public final class a_2 extends ContextCompat {
    private a_2() {
    }
}
