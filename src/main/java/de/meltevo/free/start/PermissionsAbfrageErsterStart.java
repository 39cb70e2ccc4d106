package de.meltevo.free.start;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;

import de.meltevo.free.R;
import de.meltevo.free.tools.PermissionCheckerActivity;
import de.meltevo.free.tutorial.TutorialFragmentStarter;

public class PermissionsAbfrageErsterStart extends Activity {
    Button continueButton = null;

    // Asks for the missing permissions on the first start, then opens the tutorial.

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permissions_abfrage_erster_start);

        continueButton = (Button) findViewById(R.id.permissions_abfrage_erster_start_weiterbutton);

        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String[] missingPermissionsArray = PermissionCheckerActivity.missingPermissions(PermissionsAbfrageErsterStart.this);
                // if the method returns null, all permissions have been granted
                if (missingPermissionsArray == null) {
                    startTutorial();
                } else {
                    // The request code 2 must match the case in onRequestPermissionsResult; with
                    // any other code the answer is ignored and the activity stays open.
                    ActivityCompat.requestPermissions(PermissionsAbfrageErsterStart.this, missingPermissionsArray, 2);
                }
            }
        });
    }

    /**
     * Results for request codes other than 2 fall through the switch without effect, so the
     * activity neither continues nor closes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {

                    boolean allPermissionsGranted = true;

                    // One denied permission is enough to leave, so the loop stops at the first
                    // denial.
                    for (int i=0; i<grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            allPermissionsGranted = false;
                            break;
                        }
                    }

                    if (allPermissionsGranted) {
                        // All permission granted, hence, continue.
                        startTutorial();
                    } else {
                        // Permissions denied. We can only quit the function from here.
                        finish();
                    }

                } else {
                    // Permissions denied. We can only quit the function from here.
                    finish();
                }
            }
        }
    }

    /**
     * Finishes this activity after starting the tutorial, so going back from the tutorial does not
     * return to the permission screen.
     */
    public void startTutorial(){
        Intent intent = new Intent(this, TutorialFragmentStarter.class);
        startActivity(intent);
        finish();
    }
}
