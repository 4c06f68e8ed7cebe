/*
 * Makes Bulletins (short messages at the bottom of the screen) for a screen, a container view,
 * or, when no screen is at hand, for the whole app.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Toast;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

import java.util.ArrayList;

public final class BulletinFactory {

    private final Context context;

    private BulletinFactory(Context context) {
        this.context = context != null ? context : ApplicationLoader.applicationContext;
    }

    /** For a screen; falls back to the app when the screen has no activity. */
    public static BulletinFactory of(BaseFragment fragment) {
        return new BulletinFactory(fragment != null ? fragment.getParentActivity() : null);
    }

    /** For a sheet or panel that shows bulletins over {@code container}. */
    public static BulletinFactory of(ViewGroup container, Theme.ResourcesProvider resourcesProvider) {
        return new BulletinFactory(container != null ? container.getContext() : null);
    }

    /** For the whole app, when no screen is open. */
    public static BulletinFactory global() {
        return new BulletinFactory(null);
    }

    public Bulletin createErrorBulletin(CharSequence errorMessage) {
        return new Bulletin(context, errorMessage, Toast.LENGTH_SHORT);
    }

    /** {@code text} about {@code users}; an empty text names the users instead. */
    public Bulletin createUsersBulletin(ArrayList<TLRPC.User> users, CharSequence text) {
        if (TextUtils.isEmpty(text) && users != null) {
            StringBuilder names = new StringBuilder();
            for (TLRPC.User user : users) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(UserObject.getUserName(user));
            }
            text = names;
        }
        return new Bulletin(context, text, Toast.LENGTH_SHORT);
    }

    /** Shows the server error's text (its code, such as FLOOD_WAIT_5); "Error" if it has none. */
    public Bulletin makeForError(TLRPC.TL_error error) {
        String text = error == null || TextUtils.isEmpty(error.text) ? "Error" : error.text;
        return createErrorBulletin(text);
    }
}
