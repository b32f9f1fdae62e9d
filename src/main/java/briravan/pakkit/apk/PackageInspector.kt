/*
 * Reads an APK file into an Apk and rejects files that are not a single, signed, complete package
 * for another app. inspect scans the ZIP for the manifest and native library folders, then reads
 * archive info and the binary manifest through PackageManager. checkForWatch, requireSpace and
 * free test the result against the device's SDK, ABIs and storage. Each failed check throws
 * UserMessage with text for the user.
 */
package briravan.pakkit.apk

import android.content.Context
import android.content.pm.PackageManager
import android.os.StatFs
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.util.zip.ZipFile

object PackageInspector {
    /**
     * hash is copied into the result unchanged and is not checked against the file.
     */
    fun inspect(context: Context, file: File, hash: String): Apk {
        if (file.length() <= 0) throw UserMessage("This file is empty. Choose another APK.")
        val abis = linkedSetOf<String>()
        ZipFile(file).use { zip ->
            if (zip.getEntry("AndroidManifest.xml") == null) {
                throw UserMessage("This file is not an Android APK.")
            }
            // Native libraries live under lib/<abi>/*.so
            for (entry in zip.entries()) {
                val parts = entry.name.split('/')
                // For example lib/arm64-v8a/libx.so adds arm64-v8a, while .so files outside lib/
                // are ignored.
                if (parts.size >= 3 && parts[0] == "lib" && entry.name.endsWith(".so")) abis.add(parts[1])
            }
        }

        val flags = PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_CONFIGURATIONS
        val info = context.packageManager.getPackageArchiveInfo(file.path, flags)
            ?: throw UserMessage("This file can’t be opened. Choose a complete APK.")
        // A non-empty splitNames list is treated as a partial app.
        if (!info.splitNames.isNullOrEmpty()) {
            throw UserMessage("This is only part of an app. Choose a complete APK.")
        }
        val signers = info.signingInfo?.apkContentsSigners
        if (signers.isNullOrEmpty()) {
            throw UserMessage("This app’s signature can’t be verified. Get a fresh copy from its source.")
        }
        if (info.packageName == context.packageName) {
            throw UserMessage("Update Pakkit through Google Play.")
        }
        val app = requireNotNull(info.applicationInfo)
        // Pointing both source paths at the archive lets getResourcesForApplication load resources
        // from this file, which is not installed.
        app.sourceDir = file.path
        app.publicSourceDir = file.path
        context.packageManager.getResourcesForApplication(app).assets
            .openXmlResourceParser("AndroidManifest.xml").use { xml ->
                while (xml.next() != XmlPullParser.END_DOCUMENT) {
                    if (xml.eventType != XmlPullParser.START_TAG) continue
                    // Any one of three manifest markers rejects the file: a uses-split tag, a
                    // split attribute on manifest, or isSplitRequired set true on application.
                    if (xml.name == "uses-split" ||
                        (xml.name == "manifest" && !xml.getAttributeValue(null, "split").isNullOrEmpty()) ||
                        (
                            xml.name == "application" &&
                                xml.getAttributeBooleanValue(
                                    "http://schemas.android.com/apk/res/android",
                                    "isSplitRequired", false,
                                )
                            )
                    ) throw UserMessage("This is only part of an app. Choose a complete APK.")
                }
            }

        // Label and version are cut to 100 and 64 characters, and a missing versionName becomes
        // empty.
        val label = app.loadLabel(context.packageManager).toString().take(100)
        val packageName = info.packageName
        val version = (info.versionName ?: "").take(64)
        val minSdk = app.minSdkVersion
        val bytes = file.length()
        // True only when a required feature names the watch hardware type; null reqFeatures gives
        // false.
        val wear = info.reqFeatures?.any { value ->
            value.name == "android.hardware.type.watch"
        } == true
        return Apk(label, packageName, version, minSdk, bytes, hash, abis, wear)
    }

    /**
     * Stops at the first failed check, SDK before ABI; an APK with no native libraries passes the
     * ABI check.
     */
    fun checkForWatch(apk: Apk, sdk: Int, abis: Set<String>) {
        if (apk.minSdk > sdk) {
            throw UserMessage("This app needs a newer version of Android. Check your watch for updates.")
        }
        if (!ApkRules.compatibleAbis(apk.abis, abis)) {
            throw UserMessage("This version doesn’t work on your watch. Try a version made for it.")
        }
    }

    fun requireSpace(bytes: Long, free: Long) {
        // A size of zero or less is refused, as is one above free; a size equal to free passes.
        if (bytes <= 0 || bytes > free) throw UserMessage("Free more storage on your watch, then try again.")
    }

    /**
     * Measures the bytes available on the volume that holds the app's files directory.
     */
    fun free(context: Context): Long = StatFs(context.filesDir.path).availableBytes
}
