/*
 * Robolectric tests of the settings page (drawer index 8). The first test switches file logging on
 * and off and checks the log file's contents. It also checks that the page's buttons start a mail
 * app for result and the imprint activity. The second test shows that the settings page is not
 * reopened when the app starts again.
 */
package de.meltevo.free.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Switch;

import de.meltevo.free.AppTest;
import de.meltevo.free.R;
import de.meltevo.free.player.PlayerFragment;
import de.meltevo.free.start.GlobalFragmentStarter;
import de.meltevo.free.tools.DebugLog;
import de.meltevo.free.tools.ImpressumActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class SettingsTest extends AppTest {

    /**
     * Returns an empty string when the file does not exist yet, so the checks can run before
     * anything has been logged. The bytes are decoded with the platform default charset.
     */
    private String logFile() throws Exception {
        File file = new File(app.getFilesDir(), "meltevo-logfile.txt");
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    @Test
    public void settingsPageSwitchesFileLoggingAndStartsMailAndImprint() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("prefs", 0);
        GlobalFragmentStarter main = main();
        SettingsFragment page = (SettingsFragment)page(main, 8);
        // Opening the page stores its index 8 as the current page.
        assertEquals(8, prefs.getInt("AktuellesFragment", -1));
        Switch logging = (Switch)page.getView().findViewById(R.id.einstellungen_logging_switch);
        assertFalse(logging.isChecked());
        host.click(logging);
        assertTrue(prefs.getBoolean("istLoggingErlaubt", false));
        DebugLog.log(main, "SettingsTest", "an");
        // Expects a log line made of 8 digits, an underscore, 6 digits, then "tag: message".
        // MULTILINE lets ^ and $ match at any line of the file.
        assertTrue(Pattern.compile("^\\d{8}_\\d{6}: SettingsTest: an$", Pattern.MULTILINE).matcher(logFile()).find());
        host.click(logging);
        assertFalse(prefs.getBoolean("istLoggingErlaubt", true));
        DebugLog.log(main, "SettingsTest", "aus");
        // Once logging is off, new messages are no longer appended to the file.
        assertFalse(logFile().contains("SettingsTest: aus"));

        // Registers a placeholder app for the intent ACTION_SENDTO with a mailto: Uri, so the
        // send-log button finds a handler. The button is expected to start that intent for result
        // with request code 4.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        host.click(page.getView().findViewById(R.id.einstellungen_logdatei_senden_button));
        ShadowActivity.IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SENDTO, sent.intent.getAction());
        assertEquals(4, sent.requestCode);
        host.click(page.getView().findViewById(R.id.einstellungen_impressum_button));
        assertEquals(ImpressumActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsPageIsNotRestoredOnTheNextStart() {
        // Page 8 is stored as the last page, but the start shows PlayerFragment instead and resets
        // the stored value to 0.
        app.getSharedPreferences("prefs", 0).edit().putInt("AktuellesFragment", 8).commit();
        GlobalFragmentStarter main = main();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PlayerFragment);
        assertEquals(0, app.getSharedPreferences("prefs", 0).getInt("AktuellesFragment", -1));
    }
}
