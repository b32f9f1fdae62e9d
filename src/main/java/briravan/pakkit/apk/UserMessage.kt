package briravan.pakkit.apk

import android.system.ErrnoException
import android.system.OsConstants

/** Errors carrying this type are already written for the watch user. */
class UserMessage(message: String) : IllegalArgumentException(message)

/**
 * Throws UserMessage when value is false; the message is built only then.
 */
fun requireUser(value: Boolean, message: () -> String) {
    if (!value) throw UserMessage(message())
}

fun Throwable.userMessage(fallback: String): String {
    // A UserMessage is shown as is.
    if (this is UserMessage) return message ?: fallback
    // An out-of-space error anywhere in the cause chain gets its own message.
    return generateSequence(this) { it.cause }.any {
        it is ErrnoException && it.errno == OsConstants.ENOSPC
    }.let {
        if (it) "Free some space on your watch, then try again." else fallback
    }
}
