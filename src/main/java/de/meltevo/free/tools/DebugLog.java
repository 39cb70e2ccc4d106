/*
 * Writes debug messages to the Android log and, while the preference flag istLoggingErlaubt is
 * set, also appends them with a timestamp to a private app file. sendLogFile copies that file into
 * the public Downloads folder, deletes the private one after a full copy, and opens a mail app
 * with the copy attached. Each send therefore starts a fresh private log.
 */
package de.meltevo.free.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import de.meltevo.free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Bietet eine zentrale Stelle, um Informationen anzuzeigen...
 */
public class DebugLog
{
	/**
	 * Day, month and year, then hours, minutes and seconds, joined by an underscore.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy_HHmmss");

	/**
	 * Gibt Informationen im Log aus. Außerdem schreibt
	 * sie diese, wenn das Logging aktiv ist, in ein Logfile.
	 */
	public static void log(Context c, String source, String info)
	{
		// Every message reaches logcat at error level, whether or not file logging is on.
		Log.e(source, info);
		if (c != null) {
			SharedPreferences p = c.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			boolean istLoggingErlaubt = p.getBoolean("istLoggingErlaubt", false);

			if (istLoggingErlaubt)
			{
				try
				{
					// MODE_APPEND adds to the existing file or creates it; each message opens and
					// closes the file once.
					FileOutputStream outputStream = c.openFileOutput("meltevo-logfile.txt", Context.MODE_APPEND);

					// getBytes encodes with the platform default charset.
					outputStream.write(
							(dateFormat.format(new Date()) + ": "
							+ source + ": "
							+ info + "\n")
							.getBytes());

					outputStream.flush();
					outputStream.close();
				} catch (FileNotFoundException e)
				{
					e.printStackTrace();
					Log.e(source, "Logfile erstellen und hinein schreiben ist fehlgeschlagen:"
							+ e.getMessage());
				} catch (IOException e)
				{
					e.printStackTrace();
					Log.e(source, "Logfile erstellen und hinein schreiben ist fehlgeschlagen:"
							+ e.getMessage());
				}
			}
		} else {
			Log.e("Logz-Info", "Context war null");
		}
	}

	private static void copyLogFile(Context c)
	{
		try
		{
			// The copy goes to the shared Downloads folder; FileOutputStream overwrites any
			// earlier copy there.
			File outputFile = new File(
				Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "meltevo-logfile.txt");
			
			File inputFile = new File(c.getFilesDir(), "meltevo-logfile.txt");
			
			InputStream inputStream = new FileInputStream(inputFile);
			OutputStream outputStream = new FileOutputStream(outputFile);
			
			int bytesRead;
			byte[] buffer = new byte[1024];
			// read returns -1 at the end; only bytesRead bytes are written, because the last chunk is
			// usually shorter than 1024.
			while ((bytesRead = inputStream.read(buffer)) != -1)
			{
				outputStream.write(buffer, 0, bytesRead);
			}
			
			inputStream.close();
			outputStream.flush();
			outputStream.close();
			
			// The private file is deleted only after a complete copy; if any earlier step throws,
			// control goes to a catch and the private log stays.
			inputFile.delete();
			
		} catch (FileNotFoundException e)
		{
			Log.e("tag", e.getMessage());
		} catch (Exception e)
		{
			Log.e("tag", e.getMessage());
		}
	}

	public static void sendLogFile(Context c)
	{
		copyLogFile(c);

		Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
		mailIntent.setData(Uri.parse("mailto:"));
		
		mailIntent.putExtra(Intent.EXTRA_EMAIL, 
				new String[]{"logs@mail.example"});
		mailIntent.putExtra(Intent.EXTRA_SUBJECT,
				c.getString(R.string.einstellungen_logging_mail_titel));
		// The attachment path must match the file that copyLogFile writes.
		mailIntent.putExtra(Intent.EXTRA_STREAM,
				Uri.fromFile(new File
						(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
								"meltevo-logfile.txt")));
		
		// Only starts when some app can handle the mailto intent; the context must be an Activity
		// because it is cast, and 4 is the request code for the result.
		if (mailIntent.resolveActivity(c.getPackageManager()) != null)
		{
			((Activity)c).startActivityForResult(mailIntent, 4);
		}
	}
}
