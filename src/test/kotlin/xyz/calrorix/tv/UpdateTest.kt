/*
 * Runs the update flow against PageServer, whose updateCode sets the build it offers; the
 * calrorix.updateUrl system property points at its JSON. A newer build is downloaded, waits for
 * the install permission, then goes to the installer. A build that is not newer reports up to
 * date, and a failed check can be retried.
 */
package xyz.calrorix.tv

import android.content.Intent
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import xyz.calrorix.tv.stub.PageServer
import xyz.calrorix.tv.stub.await
import java.io.File

/** Job 12: updates, checked, downloaded and handed to the installer (permission flow included). */
class UpdateTest : AppTest() {
    /**
     * The server and the property are shared by every test, so each test's changes are undone
     * after it.
     */
    @After fun serverBack() {
        PageServer.updateCode = 5
        System.setProperty("calrorix.updateUrl", "${PageServer.base}/tv/update.json")
    }

    @Test fun aNewerBuildDownloadsAsksForThePermissionAndInstalls() {
        val activity = startApp().get()
        ok("Update available")
        waitFor("Version 0.5.0 is ready")
        waitFor("0.3 MB")
        waitFor("Faster start")
        ok("Update now")
        // Robolectric's package manager starts without the install permission: the dialog asks.
        waitFor("Allow Calrorix TV to install updates")
        ok("Open the setting")
        val setting = nextStarted(activity)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.action)
        assertEquals("package:xyz.calrorix.tv", setting.dataString)
        // Granting the permission lets Try again go on to the installer.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        ok("Try again")
        val install = nextStarted(activity)
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is offered through a content URI from the app's file provider, readable by the
        // installer.
        assertEquals("xyz.calrorix.tv.files", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The download is named by build code, 5 here, and matches the served bytes.
        assertTrue(File(activity.cacheDir, "updates/calrorix-5.apk").readBytes().contentEquals(PageServer.apk))
        waitFor("Press Install on the next screen.")
    }

    @Test fun aBuildNotNewerIsUpToDateAndAFailedCheckCanBeTriedAgain() {
        PageServer.updateCode = 4
        val activity = startApp().get()
        ok("Updates")
        waitFor("You're up to date.")
        ok("Done")
        compose.await { activity.model.dialog == null }
        System.setProperty("calrorix.updateUrl", "${PageServer.base}/tv/gone.json")
        ok("Updates")
        waitFor("Couldn't reach the server. Check your connection.")
        System.setProperty("calrorix.updateUrl", "${PageServer.base}/tv/update.json")
        // With the server now offering 6, the retry reports 0.6.0.
        PageServer.updateCode = 6
        ok("Try again")
        waitFor("Version 0.6.0 is ready")
    }
}
