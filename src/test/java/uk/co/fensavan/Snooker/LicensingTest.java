/*
 * Covers how the activity answers each licence result under the builds chosen by
 * ENABLE_LICENSE_SERVER: 1 uses the Google Play checker, 2 uses Zirconia and 0 skips licensing.
 * The library classes given here always refuse: the Play checker answers dontAllow with
 * NOT_LICENSED, and Zirconia reports invalid with error 11. A freshly set up activity in builds 1
 * and 2 therefore shows a dialog. Tests give other answers by calling the private callbacks,
 * reached by reflection through Launch. Results are read from the latest dialog, from the content
 * view and from whether the activity is finishing.
 */
package uk.co.fensavan.Snooker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.samsung.zirconia.LicenseCheckListener;
import com.samsung.zirconia.Zirconia;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1 to 6: start, licence answers, the builds, dialogs and the market page. */
@RunWith(RobolectricTestRunner.class)
public class LicensingTest {
    /**
     * Runs even after a failing test, since several tests change the build.
     */
    @After
    public void playBuild() {
        Launch.setLicenseServer(1);
    }

    /**
     * Runs main-thread work that the answers and buttons post, such as the next dialog or
     * finishing.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails unless the latest dialog is showing; ShadowDialog keeps only the most recent one.
     */
    private static AlertDialog latestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void assertDialog(Main main, AlertDialog dialog, int nTitle, int nBody) {
        // Compares against the string resources, so the test follows any change in their text.
        assertEquals(main.getString(nTitle), shadowOf(dialog).getTitle().toString());
        assertEquals(main.getString(nBody),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * The game counts as shown only when the content holds exactly one child and that child is the
     * GL view.
     */
    private static boolean gameIsContent(Main main) {
        ViewGroup content = main.findViewById(android.R.id.content);
        return content.getChildCount() == 1 && content.getChildAt(0) instanceof GEGLSurfaceView;
    }

    @Test
    public void startShowsUnlicensedDialogWhoseQuitFinishes() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        AlertDialog dialog = latestDialog();
        TextView quit = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Prints the dialog for whoever reads the test output; it asserts nothing.
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / "
                + ((TextView) dialog.findViewById(android.R.id.message)).getText() + " [" + quit.getText() + "]");
        assertDialog(main, dialog, R.string.unlicensed_dialog_title, R.string.unlicensed_dialog_body);
        assertEquals(main.getString(R.string.quit_button), quit.getText().toString());
        // The refused check leaves the dialog up and the game not shown.
        assertFalse(gameIsContent(main));

        quit.performClick();
        idle();
        // Quit finishes the activity once the looper runs.
        assertTrue(main.isFinishing());
    }

    @Test
    public void googleAllowLaunchesGameInLowProfile() {
        Main main = Launch.game().get();

        assertTrue(gameIsContent(main));
        // A started game hides the system bars' detail through low profile.
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE,
                Launch.view(main).getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    @Test
    public void googleErrorsShowTheirMappedBodyWithQuit() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        LicenseCheckerCallback callback = Launch.googleCallback(main);

        // Error 5 maps to its own body, and the only button named is Quit.
        callback.applicationError(LicenseCheckerCallback.ERROR_INVALID_PUBLIC_KEY);
        AlertDialog dialog = latestDialog();
        assertDialog(main, dialog, R.string.error_title, R.string.error_body_INVALID_PUBLIC_KEY);
        assertEquals(main.getString(R.string.quit_button),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // A code outside the known set, such as 999, falls to the unknown body instead of failing.
        callback.applicationError(999);
        assertDialog(main, latestDialog(), R.string.error_title, R.string.error_body_UNKNOWN);
    }

    @Test
    public void googleAnswersWhileFinishingAreIgnored() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        AlertDialog unlicensed = latestDialog();
        LicenseCheckerCallback callback = Launch.googleCallback(main);
        // Once the activity is finishing, later answers change nothing: no game appears and no new
        // dialog is shown.
        main.finish();

        callback.allow(0);
        callback.applicationError(LicenseCheckerCallback.ERROR_MISSING_PERMISSION);
        idle();
        assertFalse(gameIsContent(main));
        assertSame(unlicensed, ShadowDialog.getLatestDialog());
    }

    @Test
    public void zirconiaRefusalOffersConnectThenUnlicensed() {
        // In build 2, Zirconia's refusal with error 11 first offers a connect dialog.
        Launch.setLicenseServer(2);
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        AlertDialog connect = latestDialog();
        assertDialog(main, connect, R.string.connect_dialog_title, R.string.connect_dialog_body);
        // Positive moves on to the unlicensed dialog and does not finish.
        connect.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertDialog(main, latestDialog(), R.string.unlicensed_dialog_title, R.string.unlicensed_dialog_body);
        assertFalse(main.isFinishing());

        // Negative on the same dialog finishes.
        connect.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void zirconiaListedCodesShowUnlicensedAndOthersNothing() {
        Launch.setLicenseServer(2);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        AlertDialog connect = latestDialog();
        LicenseCheckListener listener = (LicenseCheckListener) Launch.get(main, "m_LicenseCheckListener");
        // Overriding getError lets the test choose the code read after an invalid answer: with 102
        // nothing follows, while with 22 the unlicensed dialog is shown.
        int[] nError = {102};
        Launch.set(Main.class, main, "m_Zirconia", new Zirconia(main) {
            @Override
            public int getError() {
                return nError[0];
            }
        });

        listener.licenseCheckedAsInvalid();
        idle();
        // The connect dialog is still the latest, so nothing new was shown for 102.
        assertSame(connect, ShadowDialog.getLatestDialog());

        nError[0] = 22;
        listener.licenseCheckedAsInvalid();
        idle();
        assertDialog(main, latestDialog(), R.string.unlicensed_dialog_title, R.string.unlicensed_dialog_body);
    }

    @Test
    public void zirconiaValidLaunchesGame() {
        Launch.setLicenseServer(2);
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        ((LicenseCheckListener) Launch.get(main, "m_LicenseCheckListener")).licenseCheckedAsValid();
        // A valid answer takes effect only after the looper runs.
        idle();
        assertTrue(gameIsContent(main));
    }

    @Test
    public void buildWithoutLicensingShowsGameAtOnce() {
        Launch.setLicenseServer(0);
        // Only create is run, yet the game is already the content and no dialog was made.
        Main main = Robolectric.buildActivity(Main.class).create().get();

        assertTrue(gameIsContent(main));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backOnDialogFinishes() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        // Back on the dialog itself finishes the activity at once, with no looper run.
        latestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void pauseWhileDialogShowsFinishes() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();

        // Pausing while the licence dialog is up finishes the activity.
        controller.pause();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void marketPageFollowsTheBuild() {
        Main main = Launch.game().get();

        // Build 1 opens the market details URI for the package.
        Launch.view(main).GetRenderer().OpenMarket();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=uk.co.fensavan.Snooker", intent.getDataString());

        // Build 0 opens a web store page for the package instead.
        Launch.setLicenseServer(0);
        main.ViewMarket();
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=uk.co.fensavan.Snooker&showAll=1",
                shadowOf(main).getNextStartedActivity().getDataString());

        // Build 2 starts no activity.
        Launch.setLicenseServer(2);
        main.ViewMarket();
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
