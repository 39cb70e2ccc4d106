/*
 * Tests the tools package: the start mode that ClickGuard reads once from preferences, its
 * one-second check, the imprint screen, and DebugLog's file logging and sending by mail. Each test
 * runs on AppTest's app and host. Before each test, files() fixes two paths: the log file in the
 * app's files directory, and the copy of it in the public Downloads directory. The tests expect
 * sending to copy the log to Downloads and attach that copy to a mailto intent. Nothing is started
 * when no app answers mailto.
 */
package de.meltevo.free.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import de.meltevo.free.AppTest;
import de.meltevo.free.R;
import de.meltevo.free.start.GlobalFragmentStarter;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class ToolsTest extends AppTest {

    /**
     * log is the internal file that DebugLog writes to; copy is the file in Downloads that the
     * mail intent attaches.
     */
    private File log, copy;

    @Before
    public void files() {
        log = new File(app.getFilesDir(), "meltevo-logfile.txt");
        copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "meltevo-logfile.txt");
    }

    @Test
    public void consumeStartModeTakesSearchThenAbortedSearchThenAbortedViewEachOnce() {
        // Mode 0 is the private mode, the same store the code reads. All three values are set in
        // one commit before the first call.
        SharedPreferences prefs = app.getSharedPreferences("prefs", 0);
        prefs.edit().putBoolean("PlayerStartDurchSuchActivity", true).putInt("TitelnummerBeiStartNachSuche", 3)
                .putBoolean("SucheWurdeAbgebrochen", true).commit();
        // The test expects each pending mode to be consumed by the call that returns it, so the
        // order of the four calls matters. First comes the stored title number 3, then -2 for the
        // aborted search, then -3 for the aborted view, and finally -1 once nothing is left.
        ClickGuard.markViewAborted(app);
        assertEquals(3, ClickGuard.consumeStartMode(app));
        assertEquals(-2, ClickGuard.consumeStartMode(app));
        assertEquals(-3, ClickGuard.consumeStartMode(app));
        assertEquals(-1, ClickGuard.consumeStartMode(app));
    }

    @Test
    public void oneSecondElapsesExactlyAtAThousandMilliseconds() {
        // The boundary is inclusive: 6000 - 5000 = 1000 counts as a second. 5999 - 5000 = 999 does
        // not, and a later start time, which gives a negative difference, does not either.
        assertTrue(ClickGuard.isOneSecondElapsed(5000, 6000));
        assertFalse(ClickGuard.isOneSecondElapsed(5000, 5999));
        assertFalse(ClickGuard.isOneSecondElapsed(6000, 5000));
    }

    @Test
    public void imprintShowsDedicationOnlyFromItsMenuAndClosesWithItsButton() {
        // setup() runs create, start and resume, so the views and the options menu exist before
        // the clicks.
        ImpressumActivity imprint = Robolectric.buildActivity(ImpressumActivity.class).setup().get();
        View dedication = imprint.findViewById(R.id.impressum_widmungstext);
        assertEquals(app.getString(R.string.impressum_activity_name), imprint.getTitle().toString());
        assertEquals(View.GONE, dedication.getVisibility());
        // The dedication stays hidden until this menu item is chosen.
        shadowOf(imprint).clickMenuItem(R.id.impressum_menu_widmung);
        assertEquals(View.VISIBLE, dedication.getVisibility());
        assertFalse(imprint.isFinishing());
        // The cancel button is expected to finish the screen; isFinishing turns true without any
        // further lifecycle step.
        host.click(imprint.findViewById(R.id.impressum_dialog_abbrechenbutton));
        assertTrue(imprint.isFinishing());
    }

    @Test
    public void loggedLinesGoToTheFileWhichIsSentAsCopyByMail() throws Exception {
        // Logging is switched on before the main screen is built, so its onCreate line is written
        // to the file.
        app.getSharedPreferences("prefs", 0).edit().putBoolean("istLoggingErlaubt", true).commit();
        GlobalFragmentStarter main = main();
        String text = new String(Files.readAllBytes(log.toPath()));
        // MULTILINE lets ^ and $ match at each line. Every entry is expected as eight digits, an
        // underscore, six digits, then ": tag: message".
        assertTrue(Pattern.compile("^\\d{8}_\\d{6}: GlobalFragmentStarter: onCreate$", Pattern.MULTILINE).matcher(text).find());

        // Registers one activity for ACTION_SENDTO with mailto:, so the package manager finds a
        // mail app and sendLogFile starts it.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        // Logging is off before the send. The test then expects the internal file to be gone once
        // its content has been copied.
        app.getSharedPreferences("prefs", 0).edit().putBoolean("istLoggingErlaubt", false).commit();
        DebugLog.sendLogFile(main);
        // startsWith rather than equals, because lines written after text was read may follow in
        // the copy.
        assertTrue(new String(Files.readAllBytes(copy.toPath())).startsWith(text));
        assertFalse(log.exists());
        ShadowActivity.IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
        // The mail is started for a result with request code 4.
        assertEquals(4, sent.requestCode);
        assertEquals(Intent.ACTION_SENDTO, sent.intent.getAction());
        assertEquals(Uri.parse("mailto:"), sent.intent.getData());
        assertArrayEquals(new String[]{"logs@mail.example"}, sent.intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.einstellungen_logging_mail_titel), sent.intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.fromFile(copy), sent.intent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Here the main screen is built while logging is still off, so no file may exist yet.
     */
    @Test
    public void withoutMailAppNothingIsSentAndWithoutLoggingNoFileIsWritten() throws Exception {
        GlobalFragmentStarter main = main();
        assertFalse(log.exists());
        app.getSharedPreferences("prefs", 0).edit().putBoolean("istLoggingErlaubt", true).commit();
        // One line is written after logging is switched on. sendLogFile still copies it to
        // Downloads, but no mail app is registered, so nothing is started.
        DebugLog.log(main, "ToolsTest", "Zeile");
        DebugLog.sendLogFile(main);
        assertTrue(new String(Files.readAllBytes(copy.toPath())).contains("ToolsTest: Zeile"));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
