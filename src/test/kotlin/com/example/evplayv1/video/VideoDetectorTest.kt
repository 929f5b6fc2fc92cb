/*
 * Dumpsys writes text files under the directory named by EVPLAY_STUB_STATE, and the dumpsys
 * command run through su prints them as the window and activity dumps. The tests fill those files,
 * set the music flag on Robolectric's AudioManager shadow, and then ask VideoDetector whether
 * video is playing. A listed app counts only while music is active. An unlisted app never counts,
 * and neither does the default dump. A listed window in a pinned task counts without sound. When
 * mCurrentFocus is null, the resumed activity in the activity dump decides. After each test the
 * directory is deleted.
 */
package com.example.evplayv1.video

import android.content.Context
import android.media.AudioManager
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The dumpsys stand-in's state: what `dumpsys window` / `dumpsys activity` print (stubs/bin/dumpsys). */
internal object Dumpsys {
    /**
     * error() throws when the object is first used, so the tests fail at once if the variable is
     * not set.
     */
    private val dir = File(System.getenv("EVPLAY_STUB_STATE") ?: error("run inside stubs/env"), "dumpsys")

    /**
     * mkdirs runs on every write because reset deletes the directory. trimIndent strips the raw
     * string's shared indent, and the added newline ends the file.
     */
    fun window(text: String) = File(dir.apply { mkdirs() }, "window").writeText(text.trimIndent() + "\n")
    fun activity(text: String) = File(dir.apply { mkdirs() }, "activity").writeText(text.trimIndent() + "\n")
    /** Back to the stand-in's own dump: this app in the foreground. */
    fun reset() = dir.deleteRecursively()

    /** A window dump with [app]'s player window in focus. */
    fun focused(app: String) = window("""
        WINDOW MANAGER WINDOWS (dumpsys window windows)
          Window #0 Window{4d2b8a1 u0 $app/$app.PlayerActivity}:
            mDisplayId=0 rootTaskId=15 mSession=Session{8e1f0c2 4321:u0a10145} mClient=android.os.BinderProxy@6a7b8c9
            mOwnerUid=10145 showForAllUsers=false package=$app appop=NONE
            mActivityRecord=ActivityRecord{2c3d4e5 u0 $app/.PlayerActivity t15}
            isOnScreen=true
            isVisible=true
          Window #1 Window{7a3c2e1 u0 com.example.evplayv1/com.example.evplayv1.MainActivity}:
            mActivityRecord=ActivityRecord{b41d9f0 u0 com.example.evplayv1/.MainActivity t12}
          mCurrentFocus=Window{4d2b8a1 u0 $app/$app.PlayerActivity}
          mFocusedApp=ActivityRecord{2c3d4e5 u0 $app/.PlayerActivity t15}
    """)
}

/** VideoDetector reading the window and activity dumps (through su and the dumpsys stand-in) and the audio state. */
@RunWith(RobolectricTestRunner::class)
class VideoDetectorTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The detector's answer changes when only this music-active flag is flipped.
     */
    private val audio = shadowOf(context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)

    @After
    fun resetDumpsys() {
        // Deleting the files brings back the default dump for the next test.
        Dumpsys.reset()
    }

    @Test
    fun aListedAppInFocusIsPlayingOnlyWhileMusicIsActive() {
        val detector = VideoDetector(context)
        Dumpsys.focused("com.netflix.mediaclient")
        // A listed app is in focus, but no music is active yet.
        assertFalse(detector.isVideoPlaying())
        audio.setIsMusicActive(true)
        assertTrue(detector.isVideoPlaying())
        Dumpsys.focused("com.spotify.music")
        // Music is active but Spotify is not on the blacklist, so the result is false.
        assertFalse(detector.isVideoPlaying())
        Dumpsys.reset()
        // The default dump puts this app in front, so the result is false even with music active.
        assertFalse(detector.isVideoPlaying())
    }

    @Test
    fun aListedAppInPictureInPictureIsPlayingWithoutSound() {
        // Focus stays on this app, but YouTube's task reports mode=pinned.
        Dumpsys.window("""
            WINDOW MANAGER WINDOWS (dumpsys window windows)
              Window #0 Window{5b6c7d8 u0 com.google.android.youtube/com.google.android.apps.youtube.app.watchwhile.WatchWhileActivity}:
                mDisplayId=0 rootTaskId=17 mSession=Session{1a2b3c4 5678:u0a10150}
                mActivityRecord=ActivityRecord{3e4f5a6 u0 com.google.android.youtube/com.google.android.apps.youtube.app.watchwhile.WatchWhileActivity t17}
                mTask=Task{9a8b7c6 #17 type=standard A=10150:com.google.android.youtube U=0 visible=true mode=pinned translucent=false sz=1}
              Window #1 Window{7a3c2e1 u0 com.example.evplayv1/com.example.evplayv1.MainActivity}:
              mCurrentFocus=Window{7a3c2e1 u0 com.example.evplayv1/com.example.evplayv1.MainActivity}
        """)
        // The music flag is never set in this test, yet the pinned window alone gives true.
        assertTrue(VideoDetector(context).isVideoPlaying())
    }

    @Test
    fun withNoWindowInFocusTheResumedActivityIsTheForegroundApp() {
        // With mCurrentFocus=null there is no focused window, so the detector has to read the
        // activity dump.
        Dumpsys.window("""
            WINDOW MANAGER WINDOWS (dumpsys window windows)
              Window #0 Window{1f2e3d4 u0 NotificationShade}:
              mCurrentFocus=null
        """)
        Dumpsys.activity("""
            ACTIVITY MANAGER ACTIVITIES (dumpsys activity activities)
              * Task{c2a7e13 #15 type=standard A=10145:com.netflix.mediaclient U=0 visible=true mode=fullscreen sz=1}
                * Hist #0: ActivityRecord{2c3d4e5 u0 com.netflix.mediaclient/.PlayerActivity t15}
              mResumedActivity: ActivityRecord{2c3d4e5 u0 com.netflix.mediaclient/.PlayerActivity t15}
        """)
        // Music is still required in this case, as it is for a focused app.
        audio.setIsMusicActive(true)
        assertTrue(VideoDetector(context).isVideoPlaying())
    }
}
