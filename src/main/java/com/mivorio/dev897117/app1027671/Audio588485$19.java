package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588485$19 implements Runnable
{

    Audio588485$19(Audio588485 audio588485)
    {
        outer = audio588485;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio588485 outer;
}
