package briravan.pakkit.apk

/** Errors carrying this type are already written for the watch user. */
class UserMessage(message: String) : IllegalArgumentException(message)
