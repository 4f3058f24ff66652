/*
 * Stores per-box settings in the private "tv_boxes" preferences file, under keys that end with the
 * box id: an optional alias, and a pairing flag stored with its server fingerprint. It also stores
 * one selected box id for the app as a whole. Every write uses apply(), so the disk write is
 * asynchronous.
 */
package fr.ellazo.telecommandetv

import android.content.Context
import android.content.SharedPreferences

class BoxPreferences(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("tv_boxes", Context.MODE_PRIVATE)

    fun getAlias(id: String): String? = prefs.getString("alias_$id", null)

    fun setAlias(id: String, alias: String) {
        // A blank alias deletes the key, so getAlias then returns null rather than a whitespace
        // value.
        if (alias.isBlank()) {
            prefs.edit().remove("alias_$id").apply()
        } else {
            prefs.edit().putString("alias_$id", alias).apply()
        }
    }

    fun getSelectedBoxId(): String? = prefs.getString("selected_box", null)

    fun setSelectedBoxId(id: String) {
        prefs.edit().putString("selected_box", id).apply()
    }

    fun isPaired(id: String): Boolean = prefs.getBoolean("paired_$id", false)

    /**
     * The flag and the fingerprint are written in one edit, and clearPairing removes both in one
     * edit.
     */
    fun setPaired(id: String, serverFingerprint: String) {
        prefs.edit()
            .putBoolean("paired_$id", true)
            .putString("fingerprint_$id", serverFingerprint)
            .apply()
    }

    fun getServerFingerprint(id: String): String? {
        return prefs.getString("fingerprint_$id", null)
    }

    fun clearPairing(id: String) {
        prefs.edit()
            .remove("paired_$id")
            .remove("fingerprint_$id")
            .apply()
    }
}
