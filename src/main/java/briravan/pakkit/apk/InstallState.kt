/*
 * Lists install stages, each paired with its lowercase text value.
 */
package briravan.pakkit.apk

enum class InstallState(val wireValue: String) {
    READY("ready"), INSTALLING("installing"),
    CONFIRM("confirm"), INSTALLED("installed"), FAILED("failed")
}
