package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.telegram.tgnet.TLRPC;

/**
 * "Private contact" feature (hide a contact from the contact list
 * WITHOUT leaving the Telegram phone book).
 *
 * The user is still part of the real Telegram contact list (so it is never
 * accidentally deleted and can still be messaged by search), but it is
 * filtered out of the visible contact list. This is intentionally a PURELY
 * local state: it never issues contacts.deleteContacts/importContacts to the
 * server, so it cannot cause a real "contact removed/added" notification.
 *
 * Storage: SharedPreferences keyed by account, mirroring LuxGramOnlineGuard.
 */
public final class LuxGramPrivateContacts {

	private LuxGramPrivateContacts() {
	}

	private static SharedPreferences prefs(int account) {
		String suffix = account == 0 ? "luxgram_private_contacts" : ("luxgram_private_contacts_" + account);
		return ApplicationLoader.applicationContext.getSharedPreferences(suffix, Context.MODE_PRIVATE);
	}

	private static Set<String> read(int account) {
		try {
			return new HashSet<>(prefs(account).getStringSet("ids", new HashSet<>()));
		} catch (Throwable e) {
			FileLog.e(e);
			return new HashSet<>();
		}
	}

	/** True if this user id is marked private and must be hidden from the list. */
	public static boolean isPrivate(int account, long userId) {
		if (userId <= 0) {
			return false;
		}
		return read(account).contains(String.valueOf(userId));
	}

	/** Toggle the private flag. Returns true on success. */
	public static boolean setPrivate(int account, long userId, boolean value) {
		if (userId <= 0 || account < 0 || account >= 10) {
			return false;
		}
		try {
			Set<String> ids = read(account);
			if (value) {
				ids.add(String.valueOf(userId));
			} else {
				ids.remove(String.valueOf(userId));
			}
			prefs(account).edit().putStringSet("ids", new HashSet<>(ids)).apply();
			return true;
		} catch (Throwable e) {
			FileLog.e(e);
			return false;
		}
	}

	/**
	 * Returns a NEW list with the private contacts (and null entries) filtered
	 * out. A null or empty input yields an empty list.
	 */
	public static ArrayList<TLRPC.TL_contact> filterVisible(int account, ArrayList<TLRPC.TL_contact> contacts) {
		ArrayList<TLRPC.TL_contact> filtered = new ArrayList<>();
		if (contacts == null || contacts.isEmpty()) {
			return filtered;
		}
		Set<String> private_ = read(account);
		for (TLRPC.TL_contact contact : contacts) {
			if (contact == null) {
				continue;
			}
			if (private_.contains(String.valueOf(contact.user_id))) {
				continue;
			}
			filtered.add(contact);
		}
		return filtered;
	}

	public static int getCount(int account) {
		return read(account).size();
	}
}
