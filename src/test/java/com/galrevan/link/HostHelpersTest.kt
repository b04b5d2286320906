/*
 * Checks small host-facing helpers under Robolectric. These are MirrorActivity relaying one
 * activity result to an injected listener, the click guards that drop repeat clicks within an
 * interval, and the permission, storage and write-settings requests answering from shadowed system
 * state. The last is ResReadUtils returning a raw resource as text. Each test sets the shadow
 * state, calls the helper and compares what its callbacks recorded.
 */
package com.galrevan.link

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.os.Process
import android.provider.Settings
import android.view.View
import com.galrevan.link.ext.clickNoRepeat
import com.galrevan.link.ext.hasPermission
import com.galrevan.link.ext.lastClickTime
import com.galrevan.link.ext.requestPermission
import com.galrevan.link.ext.requestStoragePermission
import com.galrevan.link.ext.requestWriteSettings
import com.galrevan.link.ext.setOnClick
import com.galrevan.link.ext.setOnClickNoRepeat
import com.galrevan.link.mirror.MirrorActivity
import com.galrevan.link.mirror.OnActivityResultCallback
import com.galrevan.link.mirror.record.opengl.ResReadUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HostHelpersTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun mirrorActivityRelaysOneResultThenFinishes() {
        val results = mutableListOf<String>()
        val activity = Robolectric.buildActivity(MirrorActivity::class.java).setup().get()
        activity.injectCallback(object : OnActivityResultCallback.OnActivityResultListener {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                // Joined into one string, so a single equality covers the request code, the result
                // code and the data intent's action.
                results.add("$requestCode $resultCode ${data?.action}")
            }
        })
        val request = Intent("capture")
        activity.startActivityForResult(request, 3)
        // RESULT_OK is -1, so the expected record is "3 -1 done".
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent("done"))

        assertEquals(listOf("3 -1 done"), results)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun clickGuardsIgnoreASecondClickInsideTheInterval() {
        val clicks = mutableListOf<Int>()
        val guarded = View(app).apply { id = 1 }
        // The null slot checks that the array helpers skip a missing view rather than failing on
        // it.
        val others = arrayOf<View?>(View(app).apply { id = 2 }, null, View(app).apply { id = 3 })
        guarded.clickNoRepeat(200) { clicks.add(it.id) }
        guarded.performClick()
        guarded.performClick()
        // 250 ms exceeds the 200 ms interval, so the third click counts again: two of the three
        // clicks are recorded.
        Thread.sleep(250)
        guarded.performClick()
        assertEquals(listOf(1, 1), clicks)

        clicks.clear()
        setOnClick(others) { clicks.add(it.id) }
        others[0]!!.performClick()
        others[0]!!.performClick()
        // This replaces the unguarded listeners set above; otherwise the click on view 2 below
        // would add another 2.
        setOnClickNoRepeat(others, 10_000) { clicks.add(it.id) }
        // Resetting the shared timestamp stops the earlier clicks from blocking view 3's click.
        lastClickTime = 0
        others[2]!!.performClick()
        others[0]!!.performClick() // the interval is shared by every guarded view
        assertEquals(listOf(2, 2, 3), clicks)
    }

    @Test
    fun permissionsAnswerAsTheSystemDoes() {
        val answers = mutableListOf<Boolean>()
        // Requested before any grant, the answer is false; after grantPermissions the same request
        // answers true.
        requestPermission(arrayOf(Manifest.permission.CAMERA)) { answers.add(it) }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        requestPermission(arrayOf(Manifest.permission.CAMERA)) { answers.add(it) }
        assertEquals(listOf(false, true), answers)
        assertTrue(hasPermission(Manifest.permission.CAMERA))
        // hasPermission needs every listed permission, so one missing one makes it false.
        assertFalse(hasPermission(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))

        answers.clear()
        // Each pass sets the app-op mode before requesting, so MODE_ERRORED answers false and
        // MODE_ALLOWED answers true.
        for (mode in listOf(AppOpsManager.MODE_ERRORED, AppOpsManager.MODE_ALLOWED)) {
            shadowOf(app.getSystemService(AppOpsManager::class.java))
                .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, mode)
            requestStoragePermission { answers.add(it) }
        }
        assertEquals(listOf(false, true), answers)

        val ran = mutableListOf<Boolean>()
        for (mode in listOf(AppOpsManager.MODE_ERRORED, AppOpsManager.MODE_ALLOWED)) {
            shadowOf(app.getSystemService(AppOpsManager::class.java))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, mode)
            // The callback runs in both modes. What it records is whether the system now lets the
            // app write settings.
            requestWriteSettings { ran.add(Settings.System.canWrite(app)) }
        }
        assertEquals(listOf(false, true), ran)
    }

    @Test
    fun readResourceGivesTheRawResourceText() {
        val expected = app.resources.openRawResource(android.R.raw.loaderror).readBytes().decodeToString()
        // Guards against an empty resource, which would make the equality below pass trivially.
        assertTrue(expected.isNotEmpty())
        assertEquals(expected, ResReadUtils.readResource(android.R.raw.loaderror))
    }
}
