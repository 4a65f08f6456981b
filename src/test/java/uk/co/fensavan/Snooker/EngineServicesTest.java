/*
 * Checks, under Robolectric, what a started game's renderer offers the engine: sound effects,
 * music, asset reading, the app's paths and opening a browser. Each test starts the game through
 * Launch.game, which answers allow to the refused licence check and runs the looper. It then takes
 * the renderer from the game view and calls its methods directly, without waiting for a GL thread.
 */
package uk.co.fensavan.Snooker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Jobs 11 to 14: what the engine asks of the renderer of a started game. */
@RunWith(RobolectricTestRunner.class)
public class EngineServicesTest {
    @Test
    public void soundEffectsLoadEveryRawSoundIntoLazyPool() throws IllegalAccessException {
        GERenderer renderer = Launch.renderer(Launch.game().get());

        // Every field of R.raw is loaded as an effect by its field name and must give a positive
        // ID, so a raw resource that fails to load breaks this test.
        for (Field sound : R.raw.class.getFields())
            assertTrue(sound.getName(), renderer.LoadSound(sound.getName(), 0) > 0);
        // An unknown name gives -1 instead of throwing.
        assertEquals(-1, renderer.LoadSound("no_such_sound", 0));

        int nSound = renderer.LoadSound("ballpocket", 0);
        // Type 0 is an effect, and a play result of -1 marks failure.
        assertNotEquals(-1, renderer.PlaySound(nSound, 0, 0, 0.5f));
        renderer.StopSound(nSound, 0);
        renderer.StopAllFX();
        renderer.FreeSound(nSound, 0);

        // Once the pool is unloaded, the old ID no longer plays, yet a later LoadSound works
        // again, so the pool must be built again on demand and not only at start.
        renderer.UnloadSoundpool();
        assertEquals(-1, renderer.PlaySound(nSound, 0, 0, 0.5f));
        nSound = renderer.LoadSound("ballpocket", 0);
        assertNotEquals(-1, renderer.PlaySound(nSound, 0, 0, 0.5f));
    }

    @Test
    public void musicLoadsOnceLoopsAndPlaysAgainAfterStop() {
        // Robolectric's MediaPlayer needs media info for any source before it can prepare; a
        // length of 1000 ms and a preparation delay of 0 let the music load at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        GERenderer renderer = Launch.renderer(Launch.game().get());

        // Type 1 is music: the first load gives ID 0, and a second load while that one is held
        // gives -1.
        assertEquals(0, renderer.LoadSound("fetune", 1));
        assertEquals(-1, renderer.LoadSound("menu", 1));
        MediaPlayer music = (MediaPlayer) Launch.get(renderer, "m_MediaPlayer");
        assertTrue(music.isLooping());
        // EMULATE makes calls in a wrong state fail as on a device, so the play after StopSound
        // passes only if the player is prepared again first.
        shadowOf(music).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);

        // For music, PlaySound returns 1 rather than a stream ID.
        assertEquals(1, renderer.PlaySound(0, 1, 0, 1.0f));
        assertTrue(music.isPlaying());
        renderer.StopSound(0, 1);
        assertFalse(music.isPlaying());
        assertEquals(1, renderer.PlaySound(0, 1, 0, 1.0f));
        assertTrue(music.isPlaying());

        // FreeSound releases the player into END, after which music play gives -1.
        renderer.FreeSound(0, 1);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
        assertEquals(-1, renderer.PlaySound(0, 1, 0, 1.0f));
    }

    @Test
    public void assetsGiveTheirLengthAndContent() {
        GERenderer renderer = Launch.renderer(Launch.game().get());
        // The char length equals the byte count only because this text is ASCII.
        String strAsset = "Snooker test asset\n";

        assertEquals(strAsset.length(), renderer.FileSize("table.txt"));
        // A missing asset reports size 0 and loads 0 bytes, with no exception.
        assertEquals(0, renderer.FileSize("missing.txt"));

        byte[] data = new byte[(int) renderer.FileSize("table.txt")];
        assertEquals(strAsset.length(), renderer.LoadFile("table.txt", data));
        assertEquals(strAsset, new String(data));
        assertEquals(0, renderer.LoadFile("missing.txt", new byte[4]));
    }

    @Test
    public void pathsAreTheAppsOwn() {
        Main main = Launch.game().get();
        GERenderer renderer = Launch.renderer(main);

        String strAPKPath = renderer.GetAPKPath();
        assertNotNull(strAPKPath);
        // The APK path is the installed source directory, and both the card path and the app path
        // are the private files directory.
        assertEquals(main.getApplicationInfo().sourceDir, strAPKPath);
        assertEquals(main.getFilesDir().toString(), renderer.GetSDCardPath());
        assertEquals(main.getFilesDir().toString(), renderer.GetAppPath());
    }

    @Test
    public void browserOpensTheUrl() {
        Main main = Launch.game().get();

        Launch.renderer(main).LaunchBrowser("http://www.example.com/snooker");
        // Robolectric records started intents instead of running them, and the URL must arrive
        // unchanged as the view intent's data.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.example.com/snooker", intent.getDataString());
    }
}
