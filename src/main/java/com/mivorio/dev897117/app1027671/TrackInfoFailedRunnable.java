/*
 * Main-thread step for when track info cannot be fetched: it removes dialog 3 and shows a long
 * toast.
 */
package com.mivorio.dev897117.app1027671;

final class TrackInfoFailedRunnable implements Runnable
{
  final Audio588500 outer;
  TrackInfoFailedRunnable(Audio588500 o) {outer = o;}

  @Override
  public final void run()
  {
    outer.removeDialog(3);

    android.widget.Toast.makeText(outer,
        R.string.unable_to_get_track_info,
        android.widget.Toast.LENGTH_LONG).show();
  }
}
