/*
 * Drives the game view and its renderer under Robolectric and reads back, through EngineLog.take,
 * the native calls the engine received. Most tests clear that log first so startup calls are not
 * compared. Touches and the back key are queued on the UI side and reach the engine only at the
 * start of the next onDrawFrame, before render. Two tests run a second thread against that queue
 * or against pause to check that nothing is lost. Some tests change the static build choice, so
 * playBuild restores it.
 */
package uk.co.fensavan.Snooker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.vending.licensing.LicenseChecker;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Jobs 7 to 10: the game view's sizes, touches, keys and lifecycle, with the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameViewTest {
    @After
    public void playBuild() {
        Launch.setLicenseServer(1);
    }

    /**
     * Builds a one-pointer event at the given point, with down time and event time both set to now
     * and meta state 0, and returns whether the view consumed it.
     */
    private static boolean touch(View view, int nAction, float fX, float fY) {
        long nNow = SystemClock.uptimeMillis();
        return view.onTouchEvent(MotionEvent.obtain(nNow, nNow, nAction, fX, fY, 0));
    }

    private static boolean press(Main main, int nKeyCode) {
        // Calls onKeyDown directly rather than dispatching, and returns whether the key was
        // consumed.
        return main.onKeyDown(nKeyCode, new KeyEvent(KeyEvent.ACTION_DOWN, nKeyCode));
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-mdpi")
    public void wideDisplayRendersAtCappedSizeUntilTheSurfaceSays() {
        GERenderer renderer = Launch.renderer(Launch.game().get());
        assertEquals(1920, renderer.GetScreenWidth());
        assertEquals(1080, renderer.GetScreenHeight());
        assertEquals(1024, renderer.m_nFramebufferWidth);
        assertEquals(576, renderer.m_nFramebufferHeight);

        // Clears the startup calls so that only the two below are compared.
        EngineLog.take();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1000, 560);
        // onSurfaceCreated sends init and a resize with the screen size and the capped
        // framebuffer; onSurfaceChanged sends the same screen size with the surface's size as the
        // framebuffer.
        assertEquals("init;resize 1920 1080 1024 576;resize 1920 1080 1000 560;", EngineLog.take());
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-mdpi")
    public void displayWithinCapKeepsItsSize() {
        // 800x480 is within the cap, so the framebuffer matches the screen.
        GERenderer renderer = Launch.renderer(Launch.game().get());
        assertEquals(800, renderer.m_nFramebufferWidth);
        assertEquals(480, renderer.m_nFramebufferHeight);
    }

    @Test
    public void touchesReachEngineInOrderOnNextFrame() {
        GEGLSurfaceView view = Launch.view(Launch.game().get());
        GERenderer renderer = view.GetRenderer();
        // Clears low profile so the check below shows that touching sets it again.
        view.setSystemUiVisibility(0);
        EngineLog.take();

        assertTrue(touch(view, MotionEvent.ACTION_DOWN, 10, 20));
        assertTrue(touch(view, MotionEvent.ACTION_MOVE, 15, 25));
        // CANCEL is consumed, but the log below holds only down, move and up, so it never reaches
        // the engine.
        assertTrue(touch(view, MotionEvent.ACTION_CANCEL, 16, 26));
        assertTrue(touch(view, MotionEvent.ACTION_UP, 17, 27));
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, view.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE);
        // Nothing reaches the engine while touching; input waits for the next onDrawFrame.
        assertEquals("", EngineLog.take());

        renderer.onDrawFrame(null);
        // Queued touches go out in arrival order before render, each with pointer 0 and its
        // coordinates; the second frame shows the queue was emptied.
        assertEquals("down 0 10 20;move 0 15 25;up 0 17 27;render;", EngineLog.take());
        renderer.onDrawFrame(null);
        assertEquals("render;", EngineLog.take());

        touch(view, MotionEvent.ACTION_DOWN, 1, 2);
        // FlushInput drops the queued down, so the next frame only renders.
        renderer.FlushInput();
        renderer.onDrawFrame(null);
        assertEquals("render;", EngineLog.take());
    }

    @Test
    public void touchesQueuedDuringFrameReachEngineOnLaterFrame() throws InterruptedException {
        GERenderer renderer = Launch.renderer(Launch.game().get());
        // A large count makes it likely that touches arrive while a frame is draining the queue.
        int nTouches = 100000;
        Thread ui = new Thread(() -> {
            for (int nTouch = 0; nTouch < nTouches; nTouch++)
                renderer.OnInput(GERenderer.enumPRESSTYPE_Down, 0, 1, 1);
        });
        EngineLog.take();

        ui.start();
        int nDowns = 0;
        boolean bTouching;
        do {
            // isAlive is read before drawing, so after the thread ends the loop drains once more
            // and picks up the last touches.
            bTouching = ui.isAlive();
            renderer.onDrawFrame(null);
            // n occurrences split into n+1 pieces: "down..;down..;render;" gives 3 pieces and so 2
            // downs.
            nDowns += EngineLog.take().split("down", -1).length - 1;
        } while (bTouching);
        // Equality shows that no touch queued during a frame is lost or counted twice.
        assertEquals(nTouches, nDowns);
    }

    @Test
    public void backReachesEngineAndItsAnswerDecidesTaskMove() throws Exception {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        // Back is consumed even while the licence dialog is up and no game exists yet.
        assertTrue(press(main, KeyEvent.KEYCODE_BACK));

        // Answers allow and runs the main looper so that the game view is made.
        Launch.googleCallback(main).allow(0);
        shadowOf(Looper.getMainLooper()).idle();
        GERenderer renderer = Launch.renderer(main);
        renderer.onSurfaceCreated(null, null);
        // nativeFirstTask is private, so reflection calls it, here with 2.
        Method firstTask = GERenderer.class.getDeclaredMethod("nativeFirstTask", int.class);
        firstTask.setAccessible(true);
        firstTask.invoke(renderer, 2);
        EngineLog.take();

        // Each back is queued and reaches the engine on the next frame; the first, logged as back
        // 0, leaves the task in front, and the second, back 1, moves it to the back.
        press(main, KeyEvent.KEYCODE_BACK);
        renderer.onDrawFrame(null);
        assertEquals("back 0;render;", EngineLog.take());
        assertFalse(shadowOf(main).isTaskMovedToBack());

        press(main, KeyEvent.KEYCODE_BACK);
        renderer.onDrawFrame(null);
        assertEquals("back 1;render;", EngineLog.take());
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void volumeKeysAdjustMusicAndEveryKeyIsConsumed() {
        Main main = Launch.game().get();
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 5 leaves room to step both up and down.
        int nVolume = 5;
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, nVolume, 0);

        assertTrue(press(main, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(nVolume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Two steps down from 6 give 4, one below the start.
        press(main, KeyEvent.KEYCODE_VOLUME_DOWN);
        press(main, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(nVolume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A key with no use is reported as consumed too.
        assertTrue(press(main, KeyEvent.KEYCODE_A));
    }

    @Test
    public void pauseSavesTaskAndFreesSoundThenResumeHandsTaskBack() {
        // Lets the music prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<Main> controller = Launch.game();
        GERenderer renderer = Launch.renderer(controller.get());
        renderer.onSurfaceCreated(null, null);
        int nSound = renderer.LoadSound("strike", 0);
        renderer.LoadSound("menu", 1);
        renderer.PlaySound(0, 1, 0, 1.0f);
        MediaPlayer music = (MediaPlayer) Launch.get(renderer, "m_MediaPlayer");
        EngineLog.take();

        // Pausing sends the engine an up for pointer 0 at 0,0, releases the music player into END
        // and frees the effects.
        controller.pause();
        assertEquals("up 0 0 0;", EngineLog.take());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
        assertEquals(-1, renderer.PlaySound(nSound, 0, 0, 1.0f));

        controller.resume();
        // Resume hands the task back to the engine as firstTask 1.
        assertEquals("firstTask 1;", EngineLog.take());
    }

    @Test
    public void pauseWaitsForTheFrameBeingRendered() throws InterruptedException {
        GERenderer renderer = Launch.renderer(Launch.game().get());
        // The test thread pauses as many times as the other thread draws frames, so pauses and
        // frames overlap.
        int nFrames = 200000;
        Thread gl = new Thread(() -> {
            for (int nFrame = 0; nFrame < nFrames; nFrame++)
                renderer.onDrawFrame(null);
        });
        EngineLog.take();

        gl.start();
        for (int nPause = 0; nPause < nFrames; nPause++)
            renderer.OnPause();
        gl.join();
        String strLog = EngineLog.take();
        // Counts of exactly nFrames show that no render and no pause's up was lost while the two
        // threads ran together.
        assertEquals(nFrames, strLog.split("render;", -1).length - 1);
        assertEquals(nFrames, strLog.split("up 0 0 0;", -1).length - 1);
    }

    @Test
    public void freshViewResumeHandsNoTaskBack() {
        // With build 0 the game is shown at once, and the resume in setup must then hand no task
        // to the engine.
        Launch.setLicenseServer(0);
        EngineLog.take();

        Robolectric.buildActivity(Main.class).setup();
        assertFalse(EngineLog.take().contains("firstTask"));
    }

    @Test
    public void destroyShutsCheckerDownAndFreesSound() {
        ActivityController<Main> controller = Launch.game();
        Main main = controller.get();
        GERenderer renderer = Launch.renderer(main);
        boolean[] bDestroyed = {false};
        // Swaps in a checker that records onDestroy, so the test can see that destroy reaches it.
        Launch.set(Main.class, main, "m_Checker", new LicenseChecker(main, null, null) {
            @Override
            public void onDestroy() {
                bDestroyed[0] = true;
            }
        });
        int nSound = renderer.LoadSound("ballball", 0);

        controller.destroy();
        assertTrue(bDestroyed[0]);
        // After destroy, the effect pool is gone and playing returns -1.
        assertEquals(-1, renderer.PlaySound(nSound, 0, 0, 1.0f));
    }
}
