/*
 * Asks for the external storage write and phone state permissions. If every result is granted it
 * starts GlobalFragmentStarter and closes; a denial or an empty result just closes. The opened
 * flag is saved across recreation, so a screen rebuilt while the system dialog shows does not ask
 * a second time. missingPermissions also serves other screens as a static check, where null means
 * nothing is missing.
 */
package de.meltevo.free.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import de.meltevo.free.start.GlobalFragmentStarter;

public class PermissionCheckerActivity extends Activity {

  boolean opened = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Restored after a configuration change; without it each recreation would issue the request
    // again.
    if (savedInstanceState != null) {
      opened = savedInstanceState.getBoolean("IstOffen", false);
    }

    if (!opened) {
      requestPermissions();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(
    int EingehendeRequestPermissionCode, String[] EingehendeNamensliste,
    int[] EingehendeErgebnisse
  ) {
    super.onRequestPermissionsResult(
      EingehendeRequestPermissionCode, EingehendeNamensliste, EingehendeErgebnisse
    );

    switch (EingehendeRequestPermissionCode) {
      // 2 matches the request code passed in requestPermissions; other codes are ignored.
      case 2: {
        boolean alleErlaubt = false;
        boolean hatErgebnisse;

        alleErlaubt = true;
        // An empty array, as after a cancelled request, closes the screen without starting
        // anything.
        hatErgebnisse = EingehendeErgebnisse.length > 0;

        if (hatErgebnisse) {
          // Stops at the first denied entry, e.g. results {granted, denied} set alleErlaubt to
          // false at index 1.
          for (int index = 0; index < EingehendeErgebnisse.length; index++) {
            if (EingehendeErgebnisse[index] == PackageManager.PERMISSION_DENIED) {
              alleErlaubt = false;
              break;
            }
          }

          if (alleErlaubt) {
            startActivity(new Intent(this, GlobalFragmentStarter.class));
            finish();
          } else {
            finish();
          }
        } else {
          finish();
        }
        break; // Beendet den Case-Block
      }
    }
  }

  /**
   * Each check is folded into 1 for granted and 0 otherwise. The four combinations give null when
   * both are granted, a one-element array naming the single missing permission, or both names when
   * neither is granted.
   */
  public static String[] missingPermissions(Context c) {
    int erlaubnisStatusExterneSpeicherZugriffErteilt;
    int erlaubnisStatusHandyDatenLeseErlaubnisErteilt;

    erlaubnisStatusExterneSpeicherZugriffErteilt =
      ContextCompat.checkSelfPermission(c, Manifest.permission.WRITE_EXTERNAL_STORAGE)
      ==
      PackageManager.PERMISSION_GRANTED
      ? 1
      : 0;
    erlaubnisStatusHandyDatenLeseErlaubnisErteilt =
      ContextCompat.checkSelfPermission(c, Manifest.permission.READ_PHONE_STATE)
      == PackageManager.PERMISSION_GRANTED
      ? 1
      : 0;

    if (erlaubnisStatusExterneSpeicherZugriffErteilt != 0 &&
        erlaubnisStatusHandyDatenLeseErlaubnisErteilt != 0) {
      return null;
    } else if (erlaubnisStatusExterneSpeicherZugriffErteilt == 0 &&
               erlaubnisStatusHandyDatenLeseErlaubnisErteilt != 0) {
      return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    } else if (erlaubnisStatusExterneSpeicherZugriffErteilt != 0 &&
               erlaubnisStatusHandyDatenLeseErlaubnisErteilt == 0) {
      return new String[]{Manifest.permission.READ_PHONE_STATE};
    } else {
      return new String[]{
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE
      };
    }
  }

  public void requestPermissions() {
    ActivityCompat.requestPermissions(this,
      missingPermissions(this),
      2);
    // Set right after the request so onSaveInstanceState can keep it.
    opened = true;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("IstOffen", opened);
  }
}
