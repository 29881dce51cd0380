/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.cymelin.moksaib;

import android.widget.Toast;

// Referenced classes of package com.cymelin.moksaib:
//            Audio625047

final class Audio625047$19
    implements Runnable
{
	final Audio625047 outer;

    Audio625047$19(Audio625047 parent)
    {
    	outer = parent;
    }

    @Override
    public final void run()
    {
    	outer.removeDialog(3);
        // The outer activity serves as the Context for the toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
