/*
 * Holds the installer's confirmation intent and its record id in memory.
 */
package briravan.pakkit.install

import android.content.Intent

object PendingApproval { var id: String? = null; var intent: Intent? = null; fun clear() { id = null; intent = null } }
