package com.bririro.app.ui.screens.settings

import androidx.test.core.app.ApplicationProvider
import com.bririro.app.BririroApplication
import com.bririro.app.CrashReports
import com.bririro.app.ui.components.extractProgressFraction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the settings screen rests on: sync progress, crash reports, update versions. */
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    @Test
    fun readsTheProgressFractionOfASyncMessage() {
        assertEquals(0.42f, extractProgressFraction("Loading channels… 42%")!!, 0.001f)
        assertEquals(0.3f, extractProgressFraction("Category 3/10")!!, 0.001f)
        assertEquals(1f, extractProgressFraction("120%")!!, 0.001f)
        assertNull(extractProgressFraction("Loading movies…"))
        assertNull(extractProgressFraction("0/0"))
    }

    @Test
    fun writesACrashReportAndReadsItBack() {
        val app = ApplicationProvider.getApplicationContext<BririroApplication>()
        CrashReports.write(app, Thread.currentThread(), IllegalStateException("boom"))
        val report = CrashReports.latest(app)!!
        assertTrue(report.content.contains("IllegalStateException: boom"))
        CrashReports.delete(report)
        assertNull(CrashReports.latest(app))
    }

    @Test
    fun comparesVersionsPartByPart() {
        assertTrue(isNewerVersion("1.1", "1.0"))
        assertTrue(isNewerVersion("1.10", "1.9"))
        assertTrue(isNewerVersion("2", "1.9.9"))
        assertFalse(isNewerVersion("1.0", "1.0.0"))
        assertFalse(isNewerVersion("1.0", "1.1"))
    }
}
