/*
 * Builds the settings page and wires its three controls: a switch that writes the boolean
 * "istLoggingErlaubt" into "prefs", a button that hands the current activity to
 * DebugLog.sendLogFile, and a button that starts ImpressumActivity. The fragment must be attached
 * while its view is built, because the preferences, the log call and the action bar title all come
 * from getActivity().
 */
package de.meltevo.free.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import de.meltevo.free.R;
import de.meltevo.free.tools.DebugLog;
import de.meltevo.free.tools.ImpressumActivity;

/**
 * The settings page (drawer page 8): switches the file logging that
 * DebugLog reads, sends the log file and opens the imprint.
 */
public class SettingsFragment extends Fragment {

    /**
     * The context argument is not used. The fragment takes its context later from getActivity().
     */
    public static final SettingsFragment newInstance(Context context)
    {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.log(getActivity(), "SettingsFragment", "onCreate");

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View rootLayout = inflater.inflate(R.layout.einstellungen, container, false);
        final SharedPreferences prefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);

        Switch loggingSwitch = (Switch) rootLayout.findViewById(R.id.einstellungen_logging_switch);
        // The switch starts off unless true has been stored, so logging is off until the user
        // turns it on.
        loggingSwitch.setChecked(prefs.getBoolean("istLoggingErlaubt", false));
        loggingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit writes the flag synchronously before the handler returns, unlike the
                // apply calls of the equalizer screen.
                prefs.edit().putBoolean("istLoggingErlaubt", isChecked).commit();
            }
        });

        rootLayout.findViewById(R.id.einstellungen_logdatei_senden_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() is read at click time, so the log is sent through whichever
                // activity holds the fragment then.
                DebugLog.sendLogFile(getActivity());
            }
        });

        rootLayout.findViewById(R.id.einstellungen_impressum_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ImpressumActivity.class));
            }
        });

        // The title is set each time the view is built, so coming back to this page shows it
        // again.
        getActivity().getActionBar().setTitle(getString(R.string.actionbar_tab_einstellungen));

        return rootLayout;
    }
}
