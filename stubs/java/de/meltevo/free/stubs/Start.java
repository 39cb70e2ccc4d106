package de.meltevo.free.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.MeasureSpec;

import de.meltevo.free.R;
import de.meltevo.free.player.PlayerService;
import de.meltevo.free.start.GlobalFragmentStarter;
import de.meltevo.free.start.PermissionsAbfrageErsterStart;
import de.meltevo.free.tutorial.TutorialCoverBerechnungService;
import de.meltevo.free.tutorial.TutorialFragmentStarter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (the host's part, not a test): runs the app from its launcher under Robolectric as a
 * first start on a device, with the library of stubs/music/katalog.tsv served by
 * MediaStoreProvider. It starts each activity the app starts, grants the permissions the app asks
 * for, walks the tutorial, presses its start button once the cover scan has finished and ends on
 * the main screen. Each screen is printed and saved as a picture under the folder named by the
 * system property screens.dir (default target/screens).
 * Run on its own: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class Start {

    private final Host host = new Host();
    private final Application app = host.app;
    private final File screens = new File(System.getProperty("screens.dir", "target/screens"));
    private int screenCount = 0;

    @Test
    public void start() throws Exception {
        // The media store, filled from the catalogue; each song's file is known to the player.
        File music = new File("stubs/music").getAbsoluteFile();
        List<String> lines = Files.readAllLines(new File(music, "katalog.tsv").toPath());
        lines.removeIf(line -> line.startsWith("#"));
        for (String line : lines.subList(1, lines.size())) {
            String[] v = line.split("\t");
            host.addSong(new File(music, v[0]).getPath(), v[1], v[2], v[3], Integer.parseInt(v[4]), Integer.parseInt(v[5]), Integer.parseInt(v[6]));
        }
        Files.walk(music.toPath()).filter(p -> p.toString().endsWith(".png")).forEach(p -> host.addImage(p.toString()));
        host.service(PlayerService.class);
        host.service(TutorialCoverBerechnungService.class);

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, GlobalFragmentStarter.class.getName());
        while (intent != null) {
            ActivityController<? extends Activity> controller = Robolectric
                    .buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
            Activity activity = controller.get();
            // A first start finishes in onCreate, and then the activity is never shown (jobs.md H12).
            boolean shown = !activity.isFinishing();
            if (shown) {
                controller.start().postCreate(null).resume().visible();
                screen(activity, "");
            } else {
                host.idle();
                System.out.println("screen --: " + activity.getClass().getName() + " finished in onCreate");
            }
            if (activity instanceof PermissionsAbfrageErsterStart) {
                host.click(activity.findViewById(R.id.permissions_abfrage_erster_start_weiterbutton));
            }
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null) {
                shadowOf(activity).getNextStartedActivity(); // the system's permission dialog, answered here
                shadowOf(app).grantPermissions(request.requestedPermissions);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
                host.idle();
            }
            if (activity instanceof TutorialFragmentStarter) {
                tutorial((TutorialFragmentStarter)activity);
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                picture(dialog.getWindow().getDecorView(), MeasureSpec.AT_MOST, activity.getClass().getSimpleName() + "-dialog",
                        shadowOf(dialog).getTitle());
                host.click(dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
                // The drawer that the update notice opened is closed as by a tap beside it.
                ((DrawerLayout)activity.findViewById(R.id.drawer_layout)).closeDrawers();
                screen(activity, "");
            }
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                if (shown) controller.pause().stop();
                if (activity.isFinishing()) controller.destroy();
            }
        }
    }

    private void tutorial(TutorialFragmentStarter tutorial) throws Exception {
        ViewPager pager = (ViewPager)tutorial.findViewById(R.id.tutorial_fragment_starter_viewpager);
        int[] next = {R.id.tutorial_startseite_weiterbutton, R.id.tutorial_seite1_weiterbutton, R.id.tutorial_seite2_weiterbutton,
                R.id.tutorial_seite3_weiterbutton, R.id.tutorial_seite4_weiterbutton, R.id.tutorial_seite5_weiterbutton,
                R.id.tutorial_seite6_weiterbutton};
        for (int id : next) {
            host.click(tutorial.findViewById(id));
            if (pager.getCurrentItem() < 7) screen(tutorial, "-page" + pager.getCurrentItem());
        }
        View startButton = tutorial.findViewById(R.id.tutorial_endseite_startbutton);
        host.waitFor(() -> startButton.getVisibility() == View.VISIBLE || tutorial.isFinishing());
        screen(tutorial, "-page" + pager.getCurrentItem());
        if (tutorial.isFinishing()) System.out.println("the cover scan failed: the tutorial closed itself");
        else host.click(startButton);
    }

    private void screen(Activity activity, String page) throws Exception {
        host.idle();
        picture(activity.getWindow().getDecorView(), MeasureSpec.EXACTLY, activity.getClass().getSimpleName() + page,
                activity.getActionBar() != null ? activity.getActionBar().getTitle() : activity.getTitle());
    }

    private void picture(View view, int mode, String name, CharSequence title) throws Exception {
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        // The second pass draws a pager that has finished scrolling.
        Bitmap bitmap = null;
        for (int pass = 0; pass < 2; pass++) {
            view.measure(MeasureSpec.makeMeasureSpec(metrics.widthPixels, mode), MeasureSpec.makeMeasureSpec(metrics.heightPixels, mode));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
        }
        String file = String.format("%02d-%s.png", ++screenCount, name);
        screens.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(screens, file))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + file + ": " + name + " \"" + title + "\"");
    }
}
