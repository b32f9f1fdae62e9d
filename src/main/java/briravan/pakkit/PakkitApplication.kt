/*
 * On each process start, calls clean on a PackageStore built from this application.
 */
package briravan.pakkit

import android.app.Application
import briravan.pakkit.data.PackageStore

class PakkitApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        PackageStore(this).clean()
    }
}
