/*
 * Keeps a play queue of MediaInfo entries and drives one MediaPlayer through it as a bound and
 * started Android service, mirroring the state in a foreground notification, a home-screen widget
 * and the bound GlobalFragmentStarter activity. Clients bind through LocalBinder and call the
 * public methods directly, while notification buttons arrive as intents whose extras
 * onStartCommand turns into next, previous, play/pause or quit. The next, previous and completion
 * paths first move currentIndex, then load that entry with startTrack or prepareTrack, then
 * refresh notification, widget and activity, sharing trackList, currentIndex, the repeat and
 * shuffle flags, playbackFailed and failureCount. Playback only starts once audio focus is
 * granted, and a ringing call, a noisy-audio broadcast or a focus loss pauses it. The receivers
 * that react to calls and noise are only registered after setActivity has stored a non-null
 * activity.
 */
package de.meltevo.free.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import de.meltevo.free.R;
import de.meltevo.free.model.MediaInfo;
import de.meltevo.free.start.GlobalFragmentStarter;
import de.meltevo.free.tools.DebugLog;
import de.meltevo.free.tools.MediaLibrary;
import de.meltevo.free.widget.MeltevoAppWidgetProvider;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Android constructs the service and then calls onCreate, which must run before the equalizer,
 * notification builder, audio session wrappers and widget views exist, so none of the methods that
 * touch them can be used before that.
 */
public class PlayerService extends Service
{
    // Binder given to clients
    private final IBinder binder = new LocalBinder();
    // Aktuelle Warteliste
    private ArrayList<MediaInfo> trackList = new ArrayList<MediaInfo>();
    // Der Musikspieler
    private MediaPlayer mediaPlayer = new MediaPlayer();
    // Die aktuelle Activity
    private volatile Context activity = null;
    // Der Timer mit dem Task fuer die Progressbar
    Timer progressTimer = new Timer();
    /**
     * At most one ProgressTask is scheduled: startProgressTimer cancels the previous one first,
     * and stopProgressTimer also drops the timer itself.
     */
    ProgressTask progressTask = null;
    // Index des Titels, der aktuell in der Warteliste angespielt wird
    private int currentIndex = 0;
    // Bei Wiederholung True
    private boolean repeatEnabled = false;
    // Bei Zufall True
    private boolean shuffleEnabled = false;
    // Random-Objekt fuer Zufallsreihenfolge
    Random random = new Random();
    /**
     * No method in this class reads it for its own logic; clients set and query it through the
     * accessors.
     */
    private volatile boolean initialized = false;

    /**
     * Built in onCreate on the player's audio session with priority 0 and released in onDestroy;
     * every band and preset method below needs it to exist.
     */
    Equalizer equalizer = null;

    /**
     * Names the widget provider, so getAppWidgetIds returns every placed instance of that widget
     * for the partial updates.
     */
    ComponentName widgetComponent;
    CallStateListener phoneStateListener = null;
    NoisyReceiver noisyReceiver = null;
    TelephonyManager telephonyManager = null;
    /**
     * Keeps registerPhoneListener from registering a second listener; onDestroy clears it after
     * unregistering.
     */
    boolean phoneListenerRegistered = false;
    /**
     * Stays non-null after the first start command, so later commands never launch a second
     * StartupWaitTask.
     */
    AsyncTask<Void, Void, Void> startupTask = null;
    /**
     * Holds the latest ForegroundNotificationTask so moveToForeground can cancel one that is still
     * running before starting another.
     */
    AsyncTask<Void, Void, Void> foregroundTask = null;

    /**
     * Both notification view sets stay null until the first ForegroundNotificationTask runs, which
     * is why the update methods check them before writing text.
     */
    private RemoteViews smallNotificationViews = null;
    private RemoteViews bigNotificationViews = null;
    /**
     * Created once in onCreate and reused by every widget update, so text and button changes
     * accumulate in this object and each partial update pushes the combined state.
     */
    private RemoteViews widgetViews = null;

    /**
     * One builder shared by every path that posts the notification; each path sets content,
     * ongoing and auto-cancel again before building.
     */
    NotificationCompat.Builder notificationBuilder = null;

    NotificationManager notificationManager = null;

    /**
     * Every startForeground call uses this id, so each post replaces the previous notification; it
     * is also the base of the five PendingIntent request codes.
     */
    final int notificationId = 1000;
    /**
     * Replaced on each scheduleNotificationRefresh and cancelled in onDestroy.
     */
    Timer notificationTimer = new Timer();
    AppWidgetManager appWidgetManager = null;
    /**
     * Counts consecutive failed starts in playNext, playPrevious and playNextOnCompletion; a
     * successful start resets it, and hasTooManyFailures turns true once it reaches 2.
     */
    int failureCount = 0;

    /**
     * Set when the last start or prepare failed and cleared on the next success; ProgressTask then
     * reports 0 of 0 to the activity.
     */
    public boolean playbackFailed = false;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Attaching the listener here means the end of any track, including one restored at app
        // start, goes through playNextOnCompletion.
        setupCompletionListener();
        // The equalizer binds to the audio session of the already existing MediaPlayer, with
        // priority 0, so it shapes only this player's output.
        equalizer = new Equalizer(0, getAudioSessionId());
        equalizer.setEnabled(true);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; on older versions no channel is created
        // and the builder's channel id has no effect. The id here must match the one given to the
        // builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Channel eins";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("de.meltevo.free", name, importance);
            notificationManager.createNotificationChannel(channel);
        }

        appWidgetManager = AppWidgetManager.getInstance(this);
        widgetComponent = new ComponentName(this, MeltevoAppWidgetProvider.class);

        // Built once; the widget update methods only change views inside it.
        widgetViews = new RemoteViews(getPackageName(), R.layout.global_widget_player);
        notificationBuilder = new NotificationCompat.Builder(this, "de.meltevo.free");
        // Set once here because every later notification is built from this same builder.
        notificationBuilder.setSmallIcon(R.drawable.global_notification_icon);

        DebugLog.log(this, "PlayerService", "onCreate");
    }

    /**
     * Restores a saved queue without starting sound: the entry is prepared, the player is moved to
     * the saved position, the foreground notification is posted and the progress timer starts. An
     * empty list only replaces the queue and leaves the flags, player and notification as they
     * were.
     */
    public void initializeWithoutPlay(ArrayList<MediaInfo> zuLadendeTitelliste, int zuLadendeMillisekunden, int aktuelleTitelNummer, boolean mitWiederholung,
                  boolean mitZufallsreihenfolge)
    {
        DebugLog.log(this, "PlayerService", "initialisierenBeiAppstartOhnePlay");

        setTrackList(zuLadendeTitelliste);

        if (zuLadendeTitelliste.size() > 0)
        {
            setRepeatEnabled(mitWiederholung);
            setShuffleEnabled(mitZufallsreihenfolge);

            // Clamps a saved index past the end to the last entry: with 3 entries and a saved
            // index of 5, entry 2 is loaded. A negative index passes through and prepareTrack
            // returns false.
            int ladeTitel = aktuelleTitelNummer;

            if (aktuelleTitelNummer >= getTrackList().size())
                ladeTitel = getTrackList().size() - 1;

            // Titel nicht direkt abspielen, sondern nur bereitstellen
            if (!prepareTrack(ladeTitel))
            {
                    DebugLog.log(this, "PlayerService", "initialisierenBeiAppstartOhnePlay: titelVorbereitenIstFehlgeschlagen");

                // The toast needs an activity context, and the failure is only counted when one
                // exists to show it.
                if(activity != null) {
                    Toast.makeText(activity,
                            getString(R.string.global_fehler_warteliste_aktueller_titel_nicht_ladbar_teil1)
                                    + " " + getString(R.string.global_fehler_warteliste_aktueller_titel_nicht_ladbar_teil2),
                            Toast.LENGTH_LONG).show();

                    failureCount++;
                }
            }
            else
            {
                DebugLog.log(this, "PlayerService", "initialisierenBeiAppstartOhnePlay: titelVorbereiten war erfolgreich");
                // seekTo is only valid once prepareTrack has put the player into the prepared
                // state, so it must follow a successful prepare.
                seekTo(zuLadendeMillisekunden);
                moveToForeground();
                startProgressTimer();
            }
        }
    }

    /**
     * Same restore steps as initializeWithoutPlay except that no progress timer is started here;
     * one only runs after a later play or startProgressTimer call.
     */
    public void initializeWithoutPlayForWidget(ArrayList<MediaInfo> zuLadendeTitelliste, int zuLadendeMillisekunden, int aktuelleTitelNummer, boolean mitWiederholung, boolean mitZufallsreihenfolge)
    {
        DebugLog.log(this, "PlayerService", "initialisierenBeiAppstartOhnePlayFuerWidget");

        setTrackList(zuLadendeTitelliste);

        if (zuLadendeTitelliste.size() > 0)
        {
            setRepeatEnabled(mitWiederholung);
            setShuffleEnabled(mitZufallsreihenfolge);

            int ladeTitel = aktuelleTitelNummer;

            if (aktuelleTitelNummer >= getTrackList().size())
                ladeTitel = getTrackList().size() - 1;

            // Titel nicht direkt abspielen, sondern nur bereitstellen
            if (!prepareTrack(ladeTitel))
            {
                DebugLog.log(this, "PlayerService", "initialisierenBeiAppstartOhnePlayFuerWidget: Vorbereiten fehlgeschlagen");

                if(activity != null) {
                    Toast.makeText(activity,
                            getString(R.string.global_fehler_warteliste_aktueller_titel_nicht_ladbar_teil1)
                                    + " " + getString(R.string.global_fehler_warteliste_aktueller_titel_nicht_ladbar_teil2),
                            Toast.LENGTH_LONG).show();

                    failureCount++;
                }
            }
            else
            {
                DebugLog.log(this, "PlayerService", "initialisierenBeiAppstartOhnePlayFuerWidget: Vorbereiten erfolgreich");
                seekTo(zuLadendeMillisekunden);
                moveToForeground();
            }
        }
    }

    /**
     * Deletes entries by index and shifts currentIndex down once for every deleted index at or
     * below it. The indices must be ascending positions in the list as it was before the call.
     * Example: with A B C D E, current 4 (E) and indices [1, 3], B is removed, then index 3 - 1 =
     * 2 removes D, leaving A C E, and current goes 4, 3, 2, still E. The player itself is not
     * touched.
     */
    public void removeTracks(ArrayList<Integer> zuLoeschendeTitelIndizes)
    {
            DebugLog.log(this, "PlayerService", "aktualisiereTitellisteDurchLoeschen");

        int loeschvorgaenge = 0;

        for (int i = 0; i < zuLoeschendeTitelIndizes.size(); i++)
        {
            // Each earlier removal shifts later entries down by one, hence the subtraction; the
            // arithmetic unboxes the Integer, so remove(int) by position is called, not
            // remove(Object).
            trackList.remove(zuLoeschendeTitelIndizes.get(i) - loeschvorgaenge);

            if (zuLoeschendeTitelIndizes.get(i) <= getCurrentIndex())
            {
                setCurrentIndex(getCurrentIndex() - 1);
            }

            loeschvorgaenge++;
        }
    }

    /**
     * Only swaps in the reordered list; currentIndex is left as it is, so it keeps pointing at the
     * same position, not necessarily the same track, unless the caller also calls setCurrentIndex.
     */
    public void updateTrackListAfterMove(ArrayList<MediaInfo> activityPlaylist)
    {
        DebugLog.log(this, "PlayerService", "aktualisiereTitelListeDurchVerschieben");
        setTrackList(activityPlaylist);
    }

    /**
     * Replaces the queue and starts the given entry at once. On failure it names the entry in a
     * toast, points currentIndex at it, refreshes the activity and sets playbackFailed;
     * failureCount is not touched on this path.
     */
    public void startNewPlaylist(ArrayList<MediaInfo> uebergebeneTitelliste, int aktuelleTitelnummer)
    {
        DebugLog.log(this, "PlayerService", "neuePlaylistStarten");

        setTrackList(uebergebeneTitelliste);

        if (!startTrack(aktuelleTitelnummer))
        {
            DebugLog.log(this, "PlayerService", "neuePlaylistStarten: titelStarten fehlgeschlagen");

            int fehleranzeigeIndex = aktuelleTitelnummer;

            // An index past the end falls back to entry 0 for both the toast and currentIndex;
            // with 2 entries and index 5, entry 0 is named.
            if (aktuelleTitelnummer >= getTrackList().size())
                fehleranzeigeIndex = 0;

            // Hinweis anzeigen, dass der Titel nicht abspielbar ist
            Toast.makeText(this, getString(R.string.global_fehler_playlist_nicht_abspielbar_teil1) + " "
                            + getTrackList().get(fehleranzeigeIndex).getTitle() + " "
                            + getString(R.string.global_fehler_playlist_nicht_abspielbar_teil2),
                    Toast.LENGTH_LONG).show();

            setCurrentIndex(fehleranzeigeIndex);
            refreshActivityUi();

            playbackFailed = true;
        }
        else
        {
            DebugLog.log(this, "PlayerService", "neuePlaylistStarten: titelStarten erfolgreich");
            playbackFailed = false;
        }
    }

    /**
     * Loads the entry and calls play, returning false when any step throws, for example an index
     * out of range or an unreadable file. currentIndex is only set after loading and play
     * returned, so a failure leaves it unchanged. A true result means the file loaded; if audio
     * focus is refused, requestAudioFocusAndPlay leaves the player silent and nothing is reported
     * back here.
     */
    public boolean startTrack(int titelIndex)
    {
        boolean ret = true;
        try
        {
            Uri absoluterPfad = Uri.parse(getTrackList().get(titelIndex).getPath());
            // reset returns the player to the idle state, the only state in which setDataSource is
            // allowed, whatever the previous track left behind.
            getMediaPlayer().reset();
            getMediaPlayer().setDataSource(this.getApplicationContext(), absoluterPfad);
            // The synchronous prepare blocks the calling thread until the file is ready to play.
            getMediaPlayer().prepare();
            play();
            setCurrentIndex(titelIndex);

            DebugLog.log(getActivity(), "PlayerService", "titelStarten erfolgreich");
        }
        catch (Exception exception)
        {
            DebugLog.log(this, "PlayerService", "neuePlaylistStarten: titelStarten fehlgeschlagen, Grund: " + exception.getMessage());
            exception.printStackTrace();
            ret = false;
        }

        return ret;
    }

    /**
     * Same loading steps as startTrack but without play, so the player ends up prepared at the
     * start of the track and silent; next and previous use it while nothing is playing, so
     * skipping keeps playback paused.
     */
    public boolean prepareTrack(int titelIndex)
    {
        boolean ret = true;
        try
        {
            Uri absoluterPfad = Uri.parse(getTrackList().get(titelIndex).getPath());
            getMediaPlayer().reset();
            getMediaPlayer().setDataSource(this.getApplicationContext(), absoluterPfad);
            getMediaPlayer().prepare();
            setCurrentIndex(titelIndex);

            DebugLog.log(getActivity(), "PlayerService", "titelVorbereiten erfolgreich");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            DebugLog.log(getActivity(), "PlayerService", "titelVorbereiten felgeschlagen, Grund: " + e.getMessage());
            ret = false;
        }
        return ret;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid)
    {
        // Receivers are registered once, and only after an activity has been set, because
        // registerPhoneListener gets the TelephonyManager from the activity. One StartupWaitTask
        // does the waiting off the main thread and off the serial executor, whose tasks (such as
        // ForegroundNotificationTask) would otherwise wait behind it until an activity is set.
        if(noisyReceiver == null && !phoneListenerRegistered && startupTask == null) {
            startupTask = new StartupWaitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            DebugLog.log(getActivity(), "PlayerService", "onStartCommand: receiverAnmelden");
        }

        // Only the presence of a key is checked; if several keys were present, the first match in
        // the order Next, Previous, PlayPause, Beenden wins.
        Bundle bundle = intent.getExtras();

        if (bundle != null)
        {
            if (bundle.getString("Next") != null)
            {
                DebugLog.log(getActivity(), "PlayerService", "onStartCommand: Next wurde ausgeführt");

                playNext();
                updateWidgetTrackInfo();
            }
            else if (bundle.getString("Previous") != null)
            {
                DebugLog.log(getActivity(), "PlayerService", "onStartCommand: Previous wurde ausgeführt");

                playPrevious();
                updateWidgetTrackInfo();
            }
            else if (bundle.getString("PlayPause") != null)
            {
                DebugLog.log(getActivity(), "PlayerService", "onStartCommand: PlayPause wurde ausgeführt");

                // With an empty queue the play/pause press is ignored, but notification and widget
                // are still refreshed.
                if(getTrackList().size() > 0) {
                    if (getMediaPlayer().isPlaying()) {
                        pause();
                    } else {
                        play();
                    }
                }

                // The notification redraw is delayed by 300 ms through the notification timer,
                // while the widget button is updated at once.
                scheduleNotificationRefresh();
                updateWidgetPlayButton();
            }
            else if (bundle.getString("Beenden") != null)
            {
                DebugLog.log(getActivity(), "PlayerService", "onStartCommand: Beenden wurde ausgeführt");

                if (getMediaPlayer() != null && getMediaPlayer().isPlaying())
                    pause();

                updateWidgetPlayButton();

                // The exact class is compared, so a subclass of GlobalFragmentStarter would not
                // match.
                if (activity != null && activity.getClass() == GlobalFragmentStarter.class)
                    ((GlobalFragmentStarter) activity).finish();

                // stopSelf ends the started state; the service is only destroyed once no client is
                // still bound to it.
                stopSelf();
            }

            // Runs for any bundle, even one without a known key, so the activity redraws after
            // every command that carries extras.
            if (activity != null && activity.getClass() == GlobalFragmentStarter.class)
                ((GlobalFragmentStarter) activity).updateUi();
        }

        // If the process is killed, the system does not recreate the service until a new start
        // intent arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Return the communication channel to the service.
        return binder;
    }

    /**
     * Returns the service object itself, so this binder only works for clients in the same
     * process.
     */
    public class LocalBinder extends Binder
    {
        public PlayerService getService()
        {
            // Return this instance of PlayerService so clients can call public methods
            return PlayerService.this;
        }
    }

    /**
     * Runs every 40 ms, 25 times a second, on the timer's thread and posts the actual work to the
     * activity's UI thread, since setPlayerValues updates views. A position past the duration is
     * clamped: with duration 180000 and position 180020, both values sent are 180000. A failed
     * playback or an empty queue sends 0 and 0.
     */
    private class ProgressTask extends TimerTask
    {
        @Override
        public void run()
        {
            if(activity != null && activity.getClass() == GlobalFragmentStarter.class) {
                try {
                    ((GlobalFragmentStarter) activity).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because the activity can be cleared between posting
                            // the runnable and its run on the UI thread.
                            if (activity != null) {
                                if (playbackFailed)
                                    ((GlobalFragmentStarter) activity).setPlayerValues(0, 0);

                                else if (getMediaPlayer().getCurrentPosition() > getMediaPlayer().getDuration() && getTrackList().size() > 0)
                                    ((GlobalFragmentStarter) activity).setPlayerValues(getMediaPlayer().getDuration(), getMediaPlayer().getDuration());

                                else if (getMediaPlayer().getCurrentPosition() <= getMediaPlayer().getDuration() && getTrackList().size() > 0)
                                    ((GlobalFragmentStarter) activity).setPlayerValues(getMediaPlayer().getCurrentPosition(), getMediaPlayer().getDuration());

                                else
                                    ((GlobalFragmentStarter) activity).setPlayerValues(0, 0);
                            }
                        }
                    });
                } catch(Exception e) {

                }
            }
        }
    }

    public ArrayList<MediaInfo> getTrackList()
    {
        return trackList;
    }

    public void setTrackList(ArrayList<MediaInfo> trackList)
    {
        this.trackList = trackList;
    }

    public Context getActivity()
    {
        return activity;
    }

    /**
     * Storing a non-null context here is what lets a waiting StartupWaitTask finish and register
     * the call and noise receivers.
     */
    public void setActivity(Context activity)
    {
        this.activity = activity;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex)
    {
        this.currentIndex = currentIndex;
    }

    public MediaPlayer getMediaPlayer()
    {
        return mediaPlayer;
    }

    public boolean isRepeatEnabled()
    {
        return repeatEnabled;
    }

    public void setRepeatEnabled(boolean repeatEnabled)
    {
        this.repeatEnabled = repeatEnabled;
    }

    public boolean isShuffleEnabled()
    {
        return shuffleEnabled;
    }

    public void setShuffleEnabled(boolean shuffleEnabled)
    {
        this.shuffleEnabled = shuffleEnabled;
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    public void setInitialized(boolean initialized)
    {
        this.initialized = initialized;
    }

    public RemoteViews getBigNotificationViews()
    {
        return bigNotificationViews;
    }

    public void setBigNotificationViews(RemoteViews bigNotificationViews)
    {
        this.bigNotificationViews = bigNotificationViews;
    }

    public RemoteViews getSmallNotificationViews()
    {
        return smallNotificationViews;
    }

    public void setSmallNotificationViews(RemoteViews smallNotificationViews)
    {
        this.smallNotificationViews = smallNotificationViews;
    }

    /**
     * Whether sound actually starts depends on the audio focus request in
     * requestAudioFocusAndPlay.
     */
    public void play()
    {
        DebugLog.log(getActivity(), "PlayerService", "musikStarten");

        requestAudioFocusAndPlay();
    }

    /**
     * Pausing also gives up audio focus, so a later focus gain does not resume playback by itself.
     * Before the first play no focus listener exists and only the player is paused. The progress
     * timer keeps running.
     */
    public void pause()
    {
        DebugLog.log(getActivity(), "PlayerService", "musikPausieren");

        getMediaPlayer().pause();

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (focusListener != null)
        {
            DebugLog.log(getActivity(), "PlayerService", "musikPausieren: audioFocus wird abgebrochen");
            am.abandonAudioFocus(focusListener);
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so stopProgressTimer drops it and a new
     * one is created here. The task runs immediately and then every 40 ms.
     */
    public void startProgressTimer()
    {
        if (progressTask != null)
        {
            progressTask.cancel();
            progressTask = null;
        }

        if (progressTimer == null)
        {
            progressTimer = new Timer();
        }

        progressTask = new ProgressTask();
        progressTimer.schedule(progressTask, 0, 40);
    }

    /**
     * Cancelling the timer also ends its background thread.
     */
    public void stopProgressTimer()
    {
        if (progressTask != null)
        {
            progressTask.cancel();
            progressTask = null;
        }

        if (progressTimer != null)
        {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * The position is in milliseconds and only takes effect on a prepared or playing player.
     */
    public void seekTo(int millisekunden)
    {
        DebugLog.log(getActivity(), "PlayerService", "aufLiedpositionSpringen");
        getMediaPlayer().seekTo(millisekunden);
    }

    /**
     * Picks the next index and then restarts or only prepares depending on whether sound was
     * playing, returning false for an empty queue or a failed load. Without shuffle the index
     * advances and wraps regardless of the repeat flag: with 4 entries, 2 becomes 3 and 3 becomes
     * 0. With shuffle and at least two entries a different entry is drawn at random.
     */
    public boolean playNext()
    {
        DebugLog.log(getActivity(), "PlayerService", "auf nächsten Titel springen");

        boolean ret = true;
        boolean startOk = true;

        if (getTrackList().size() > 0)
        {
            if (isShuffleEnabled() && getTrackList().size() > 1)
                setCurrentIndex(pickRandomIndex());
            else
            {
                // True for every index except the last, and also for a -1 left by removeTracks,
                // which then becomes 0.
                if (getCurrentIndex() <= getTrackList().size() - 2)
                    setCurrentIndex(getCurrentIndex() + 1);
                else
                    setCurrentIndex(0);
            }

            // This still reflects the track that was loaded before the index moved, so a paused
            // player stays paused on the new entry.
            if (getMediaPlayer().isPlaying())
            {
                startOk = startTrack(getCurrentIndex());

                // currentIndex already points at the failed entry, so the next call moves past it
                // rather than retrying it.
                if (!startOk)
                {
                    Toast.makeText(this,
                            getString(R.string.global_fehler_titel_nicht_abspielbar_teil1) + " " + getTrackList()
                                    .get(getCurrentIndex()).getTitle() + " " + getString(R.string.global_fehler_titel_nicht_abspielbar_teil2),
                            Toast.LENGTH_SHORT).show();

                    DebugLog.log(getActivity(), "PlayerService", "auf nächsten Titel springen: abspielen fehlgeschlagen");

                    failureCount++;

                    refreshActivityUi();
                    refreshWidget();
                    updateFullNotification();
                    playbackFailed = true;

                    // On the second failure in a row the activity is told to stop and the counter
                    // restarts at 0, so the next failure counts as the first again.
                    if(hasTooManyFailures()) {
                        failureCount = 0;
                        if (activity != null && activity.getClass() == GlobalFragmentStarter.class)
                            ((GlobalFragmentStarter) activity).stopPlaybackAfterFailures();
                        DebugLog.log(getActivity(), "PlayerService", "auf nächsten Titel springen: abspielen fehlgeschlagen, zu viele Fehlversuche, Abspielabbruch");
                    }

                    return false;
                }
                else
                {
                    failureCount = 0;
                    playbackFailed = false;
                }
            }
            else
            {
                // A failed prepare shows a toast and sets playbackFailed but does not raise
                // failureCount.
                if (!prepareTrack(getCurrentIndex()))
                {
                    Toast.makeText(this,
                            getString(R.string.global_fehler_titel_nicht_ladbar_teil1) + " " + getTrackList()
                                    .get(getCurrentIndex()).getTitle() + " " + getString(R.string.global_fehler_titel_nicht_ladbar_teil2),
                            Toast.LENGTH_SHORT).show();

                    setCurrentIndex(getCurrentIndex());
                    refreshActivityUi();
                    playbackFailed = true;

                    DebugLog.log(getActivity(), "PlayerService", "auf nächsten Titel springen: Vorbereiten fehlgeschlagen");

                    return false;
                }
                else    {
                    playbackFailed = false;
                }
            }

            // Only the notification text is refreshed here; the widget is updated by
            // onStartCommand after this call returns.
            updateNotificationTrackInfo();

            ret = true;
        }
        else
            ret = false;

        return ret;
    }

    /**
     * Chooses the follow-up entry when a track ends. Before the last entry, shuffle draws a random
     * other entry and otherwise the index advances; at the last entry, repeat restarts at 0 and
     * takes precedence over shuffle, and shuffle alone draws a random entry. With 3 entries, index
     * 2, repeat off and shuffle on, entry 0 or 1 is drawn. A false return, whether the queue ended
     * or the start failed, makes the completion listener rewind to entry 0.
     */
    public boolean playNextOnCompletion()
    {
        DebugLog.log(getActivity(), "PlayerService", "nächstentitelDurchCompletionStarten");

        boolean ret = false;

        if (getTrackList().size() > 0)
        {
            if (getCurrentIndex() <= trackList.size() - 2)
            {
                if (isShuffleEnabled() && getTrackList().size() > 1)
                {
                    setCurrentIndex(pickRandomIndex());
                }
                else
                {
                    setCurrentIndex(getCurrentIndex() + 1);
                }
            }
            // Am Ende mit Wiederholung: wieder beim ersten Titel anfangen
            else if (isRepeatEnabled())
            {
                setCurrentIndex(0);
            }
            // Am Ende mit Zufall: zufaelligen Titel waehlen
            else if (isShuffleEnabled() && getTrackList().size() > 1)
            {
                setCurrentIndex(pickRandomIndex());
            }
            else
            {
                // Wirklich zu Ende, nichts mehr zu tun
                return ret;
            }

            // startTrack is used without checking isPlaying, because a completed track means
            // playback had been running.
            if (!startTrack(getCurrentIndex()))
            {
                Toast.makeText(this,
                        getString(R.string.global_fehler_titel_nicht_abspielbar_teil1) + " " + getTrackList()
                                .get(getCurrentIndex()).getTitle() + " " + getString(R.string.global_fehler_titel_nicht_abspielbar_teil2),
                        Toast.LENGTH_SHORT).show();

                DebugLog.log(getActivity(), "PlayerService", "nächstentitelDurchCompletionStarten: titelStarten fehlgeschlagen");

                failureCount++;
                playbackFailed = true;
                refreshActivityUi();
                refreshWidget();
                updateFullNotification();

                // Bei zu vielen Fehlversuchen stoppen
                if(hasTooManyFailures()) {
                    // On the second failure in a row the player is paused, which also gives up
                    // focus, and notification, widget and activity are told playback was aborted.
                    failureCount = 0;
                    // pause also gives up audio focus.
                    pause();

                    scheduleNotificationRefresh();
                    refreshWidget();

                    if(activity != null)
                        ((GlobalFragmentStarter) activity).onPlaybackAborted();
                }
            }
            else
            {
                // A successful start clears the failure state and then updates notification,
                // widget and activity with the new entry.
                failureCount = 0;
                playbackFailed = false;

                updateNotificationTrackInfo();
                updateWidgetTrackInfo();
                refreshActivityUi();

                ret = true;
            }
        }
        return ret;
    }

    /**
     * Does nothing unless the current context is exactly a GlobalFragmentStarter; otherwise it
     * redraws the activity and its waitlist fragment.
     */
    private void refreshActivityUi() {
        if(activity != null && activity.getClass() == GlobalFragmentStarter.class) {
            ((GlobalFragmentStarter) activity).updateUi();
            ((GlobalFragmentStarter) activity).refreshWaitlistFragment();
            ((GlobalFragmentStarter) activity).updateUi();
        }
    }


    /**
     * Mirrors playNext in reverse: the index moves back, then the entry is restarted if sound was
     * playing or only prepared if not. Returns false for an empty queue or a failed load, with the
     * same failure counting and stop rule as playNext.
     */
    public boolean playPrevious()
    {
        DebugLog.log(getActivity(), "PlayerService", "aufVorherigenTitelSpringen");

        boolean ret = true;
        boolean startOk = true;

        if (getTrackList().size() > 0)
        {
            // Example with 4 entries: index 2 goes to 1, and index 0 wraps to 3, as does the -1
            // that removeTracks leaves after deleting a current first entry. A single entry stays
            // at 0.
            if (isShuffleEnabled() && getTrackList().size() > 1)
            {
                setCurrentIndex(pickRandomIndex());
            }
            else if (trackList.size() == 1)
            {
                setCurrentIndex(0);
            }
            else if (trackList.size() >= 2 && getCurrentIndex() >= 1)
            {
                setCurrentIndex(getCurrentIndex() - 1);
            }
            else if (trackList.size() >= 2 && getCurrentIndex() <= 0)
            {
                setCurrentIndex(trackList.size() - 1);

            }

            // Still reflects the track loaded before the index moved, so a paused player stays
            // paused on the new entry.
            if (getMediaPlayer().isPlaying())
            {
                startOk = startTrack(getCurrentIndex());

                if (!startOk)
                {
                    Toast.makeText(this,
                            getString(R.string.global_fehler_titel_nicht_abspielbar_teil1) + " " + getTrackList()
                                    .get(getCurrentIndex()).getTitle() + " " + getString(R.string.global_fehler_titel_nicht_abspielbar_teil2),
                            Toast.LENGTH_SHORT).show();

                    DebugLog.log(getActivity(), "PlayerService", "aufVorherigenTitelSpringen: TitelStarten fehlgeschlagen");

                    failureCount++;

                    refreshActivityUi();
                    playbackFailed = true;
                    refreshWidget();
                    updateFullNotification();

                    // On the second failure in a row the activity is told to stop and the counter
                    // starts again at 0.
                    if(hasTooManyFailures()) {
                        failureCount = 0;
                        if (activity != null && activity.getClass() == GlobalFragmentStarter.class)
                            ((GlobalFragmentStarter) activity).stopPlaybackAfterFailures();
                        DebugLog.log(getActivity(), "PlayerService", "aufVorherigenTitelSpringen: TitelStarten fehlgeschlagen, zu viele Fehlversuche, Abbruch komplett");
                    }

                    return false;
                }
                else
                {
                    failureCount = 0;
                    playbackFailed = false;
                }
            }
            else
            {
                if (!prepareTrack(getCurrentIndex()))
                {
                    Toast.makeText(this,
                            getString(R.string.global_fehler_titel_nicht_ladbar_teil1) + " " + getTrackList()
                                    .get(getCurrentIndex()).getTitle() + " " + getString(R.string.global_fehler_titel_nicht_ladbar_teil2),
                            Toast.LENGTH_SHORT).show();

                    DebugLog.log(getActivity(), "PlayerService", "aufVorherigenTitelSpringen: TitelVorbereiten fehlgeschlagen");

                    setCurrentIndex(getCurrentIndex());
                    refreshActivityUi();
                    playbackFailed = true;

                    return false;
                }
                else {
                    playbackFailed = false;
                }
            }

            // Only the notification text is refreshed; onStartCommand updates the widget
            // afterwards.
            updateNotificationTrackInfo();
        }
        else
        {
            ret = false;
        }

        return ret;
    }

    /**
     * Only flips the flag; player and position are unaffected, and the value is only stored when
     * saveCurrentState runs.
     */
    public void toggleRepeat()
    {
        if (!isRepeatEnabled())
        {
            setRepeatEnabled(true);
        }
        else
        {
            setRepeatEnabled(false);
        }
    }

    public void toggleShuffle()
    {
        if (!isShuffleEnabled())
        {
            setShuffleEnabled(true);
        }
        else
        {
            setShuffleEnabled(false);
        }
    }

    /**
     * Draws uniformly from 0 to size - 1 and draws again whenever the result equals currentIndex,
     * so each other entry has chance 1 / (size - 1): with 4 entries and current 1, entries 0, 2
     * and 3 each come up a third of the time. The loop can only end if some index other than
     * currentIndex exists, which is why every caller here first checks for more than one entry.
     */
    public int pickRandomIndex()
    {
        boolean treffer = false;
        int nextIndex = -1;

        while (!treffer)
        {
            nextIndex = random.nextInt(getTrackList().size());

            if (nextIndex != currentIndex)
            {
                treffer = true;
            }
        }

        return nextIndex;
    }

    public void setupCompletionListener()
    {
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // Kein nächster Titel, also ganz nach vorne springen
                if (!playNextOnCompletion())
                {
                    // At the real end of the queue, entry 0 is prepared without playing, the play
                    // button and notification are reset, and position 0 and index 0 are stored
                    // under the same keys saveCurrentState writes, so a later restore starts from
                    // the beginning.
                    prepareTrack(0);

                    if(activity != null)
                        ((GlobalFragmentStarter) activity).deselectPlayButton();

                    updateFullNotification();
                    refreshWidget();

                    SharedPreferences einstellungen = getSharedPreferences("prefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor einstellungenEditor = einstellungen.edit();
                    einstellungenEditor.putInt("Millisekunden", 0);
                    einstellungenEditor.putInt("Titelnummer", 0);
                    // apply writes to disk in the background and returns at once, unlike the
                    // synchronous commit in saveCurrentState.
                    einstellungenEditor.apply();
                }
            }
        });
    }

    /**
     * Builds the views and posts the notification off the main thread; execute uses AsyncTask's
     * default serial executor, which is why onStartCommand runs StartupWaitTask on the thread pool
     * instead.
     */
    public void moveToForeground()
    {
        DebugLog.log(getActivity(), "PlayerService", "macheZumVordergrund");

        if(foregroundTask != null && foregroundTask.getStatus() == AsyncTask.Status.RUNNING)
            foregroundTask.cancel(true);

        foregroundTask = new ForegroundNotificationTask().execute();
    }

    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    /**
     * The equalizer reports the band count as a short, widened here to int.
     */
    public int getNumberOfBands() {
        return equalizer.getNumberOfBands();
    }
    /**
     * The equalizer returns the band's center frequency in milliHertz.
     */
    public int getCenterFreq(short i) {
        return equalizer.getCenterFreq(i);
    }
    /**
     * Two values, the lowest and highest band level the effect accepts, in millibels.
     */
    public short[] getBandLevelRange() {
        return equalizer.getBandLevelRange();
    }
    /**
     * level is the band level in millibels. Exceptions from the effect
     * are logged instead of thrown.
     */
    public void setBandLevel(short band, short level) {
        try {
            equalizer.setBandLevel(band, level);
        } catch(Exception e) {
            DebugLog.log(getActivity(), "PlayerService", "setBandLevel hat zu einer Exception geführt:" + e.getMessage());
        }
    }
    /**
     * Returns the band's current level in millibels.
     */
    public short getBandLevel(short band) {
        return equalizer.getBandLevel(band);
    }

    /**
     * Names are collected in preset order, so a name's position in the list is the index to pass
     * to usePreset.
     */
    public ArrayList<String> getPresetNames() {
        short presets = equalizer.getNumberOfPresets();
        ArrayList<String> presetList = new ArrayList<String>();

        for (short i = 0; i < presets; i++) {
            presetList.add(equalizer.getPresetName(i));
        }

        return presetList;
    }

    /**
     * Applying a preset overwrites the current band levels of the equalizer.
     */
    public void usePreset(short index) {
        equalizer.usePreset(index);
    }

    //**********************************************************************************************
    // Bereich: PhoneStateListener
    //**********************************************************************************************

    public class CallStateListener extends PhoneStateListener
    {
        /**
         * Only a ringing call is handled; nothing is resumed when the call ends, so playback stays
         * paused until the user starts it again.
         */
        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            switch (state)
            {
                case (TelephonyManager.CALL_STATE_RINGING):
                {
                    // Nur pausieren, wenn gerade abgespielt wird
                    if (getMediaPlayer().isPlaying())
                    {
                        pause();

                        if(activity != null && activity.getClass() == GlobalFragmentStarter.class)
                            ((GlobalFragmentStarter) activity).deselectPlayButton();

                        scheduleNotificationRefresh();
                    }
                }
            }
        }
    }

    /**
     * Delays receiver registration until an activity exists: doInBackground repeats its check on a
     * pool thread until setActivity stores a non-null context, and onPostExecute then registers
     * both receivers on the main thread.
     */
    private class StartupWaitTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Void doInBackground(Void... params) {
            // Warten, bis eine Activity gesetzt wurde
            while(activity == null) {

            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            registerPhoneListener();
            registerNoisyReceiver();
        }
    }

    /**
     * The TelephonyManager is taken from the activity's context, so this does nothing while no
     * activity is set, and the flag prevents a second listener.
     */
    public void registerPhoneListener() {
        if(activity != null && phoneListenerRegistered == false) {
            telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            phoneStateListener = new CallStateListener();
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            phoneListenerRegistered = true;
        }
    }
    /**
     * Registered on the service context; the non-null field both blocks a second registration and
     * lets onDestroy unregister it.
     */
    public void registerNoisyReceiver() {
        if(noisyReceiver == null) {
            noisyReceiver = new NoisyReceiver();
            IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            registerReceiver(noisyReceiver, intentFilter);
        }
    }

    /**
     * The broadcast arrives when audio output is about to move to the speaker, for example when
     * headphones are unplugged; playback then pauses and the position is saved so it can be
     * restored later.
     */
    private class NoisyReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            {
                if (getMediaPlayer().isPlaying())
                {
                    pause();

                    if(activity != null && activity.getClass() == GlobalFragmentStarter.class)
                        ((GlobalFragmentStarter) activity).deselectPlayButton();

                    scheduleNotificationRefresh();
                    updateWidgetPlayButton();

                    saveCurrentState();
                }
            }
        }
    }

    /**
     * Undoes each registration the service made, because a receiver still registered when the
     * service is destroyed is reported as leaked by Android.
     */
    @Override
    public void onDestroy()
    {
        DebugLog.log(getActivity(), "PlayerService", "onDestroy");

        if (noisyReceiver != null)
            unregisterReceiver(noisyReceiver);

        if (telephonyManager != null && phoneStateListener != null)
        {
            // LISTEN_NONE stops all callbacks to this listener.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneListenerRegistered = false;
        }

        if (audioFocusListener != null)
        {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // audioFocusListener and focusListener are the same object, so this matches the call
            // in pause.
            am.abandonAudioFocus(audioFocusListener);
            audioFocusListener = null;
        }

        // The timers' threads would keep running, and a pending refresh would post the
        // notification again.
        stopProgressTimer();
        notificationTimer.cancel();
        // Frees the native effect; the equalizer methods above cannot be used after this.
        equalizer.release();

        super.onDestroy();
    }

    /**
     * Debounces notification redraws: each call cancels the previous timer with its pending task
     * and schedules one NotificationRefreshTask 300 ms later. Three calls within 300 ms therefore
     * cause a single redraw, 300 ms after the last call.
     */
    public void scheduleNotificationRefresh()
    {
        if (notificationTimer != null)
        {
            notificationTimer.cancel();
        }

        notificationTimer = new Timer();
        notificationTimer.schedule(new NotificationRefreshTask(), 300);
    }

    /**
     * Builds both notification layouts, wires their buttons and posts them with startForeground.
     * The update methods reuse these views and leave the text and play button alone while the
     * views are still null.
     */
    private class ForegroundNotificationTask extends AsyncTask<Void,Void,Void>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DebugLog.log(getActivity(), "PlayerService", "NotificationToForeground: onPreExecute");
        }

        protected Void doInBackground(Void... params) {
            DebugLog.log(getActivity(), "PlayerService", "NotificationToForeground: doInBackground");

            // Each run creates fresh view objects, so the button, text and click targets below are
            // rebuilt from the current player state.
            setSmallNotificationViews(new RemoteViews(getPackageName(), R.layout.global_notification_bar_entry_small));
            setBigNotificationViews(new RemoteViews(getPackageName(), R.layout.global_notification_bar_entry_big));

            // PlayPause-Taste ausloesen
            Intent intent = new Intent(PlayerService.this, PlayerService.class);
            intent.putExtra("PlayPause", "PlayPause");

            // Next-Taste ausloesen
            Intent intentNext = new Intent(PlayerService.this, PlayerService.class);
            // The extra selects the action in onStartCommand.
            intentNext.putExtra("Next", "Next");

            // Previous-Taste ausloesen
            Intent intentPrevious = new Intent(PlayerService.this, PlayerService.class);
            intentPrevious.putExtra("Previous", "Previous");

            // Beenden-Button ausloesen
            Intent intentBeenden = new Intent(PlayerService.this, PlayerService.class);
            intentBeenden.putExtra("Beenden", "Beenden");

            // Activity starten
            Intent intentActivityStartup = new Intent(PlayerService.this, GlobalFragmentStarter.class);

            // The intents differ only in extras, which PendingIntent matching ignores, so each
            // button gets its own request code; with one shared code the buttons would share one
            // intent. FLAG_UPDATE_CURRENT replaces the extras of an existing match.
            PendingIntent pendingIntent = PendingIntent.getService(PlayerService.this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent pendingNext = PendingIntent.getService(PlayerService.this, notificationId + 1, intentNext, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent pendingPrevious = PendingIntent.getService(PlayerService.this, notificationId + 2, intentPrevious, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent pendingActivityStartup = PendingIntent.getActivity(PlayerService.this, notificationId + 3, intentActivityStartup, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent pendingBeenden = PendingIntent.getService(PlayerService.this, notificationId + 4, intentBeenden, PendingIntent.FLAG_UPDATE_CURRENT);

            // Event Actions
            getSmallNotificationViews().setOnClickPendingIntent(R.id.notification_naechster_titel_button, pendingNext);
            getSmallNotificationViews().setOnClickPendingIntent(R.id.notification_playbutton, pendingIntent);
            getSmallNotificationViews().setOnClickPendingIntent(R.id.notification_vorheriger_titel_button, pendingPrevious);
            getSmallNotificationViews().setOnClickPendingIntent(R.id.notification_albenlogo, pendingActivityStartup);
            getSmallNotificationViews().setOnClickPendingIntent(R.id.notification_beenden_button, pendingBeenden);

            getBigNotificationViews().setOnClickPendingIntent(R.id.notification_naechster_titel_button, pendingNext);
            getBigNotificationViews().setOnClickPendingIntent(R.id.notification_playbutton, pendingIntent);
            getBigNotificationViews().setOnClickPendingIntent(R.id.notification_vorheriger_titel_button, pendingPrevious);
            getBigNotificationViews().setOnClickPendingIntent(R.id.notification_albenlogo, pendingActivityStartup);
            getBigNotificationViews().setOnClickPendingIntent(R.id.notification_beenden_button, pendingBeenden);

            // The pressed image is shown while playing and the normal one otherwise, each decoded
            // for an 80 by 80 target size.
            Bitmap playButton = null;

            if (getMediaPlayer().isPlaying())
            {
                if (getResources() != null)
                {
                    playButton = MediaLibrary.decodeSampledResource(getResources(), R.drawable.player_playbutton_pressed, 80, 80);
                }
            }
            else
            {
                if (getResources() != null)
                {
                    playButton = MediaLibrary.decodeSampledResource(getResources(), R.drawable.player_playbutton_normal, 80, 80);
                }
            }

            if (playButton != null)
            {
                getSmallNotificationViews().setImageViewBitmap(R.id.notification_playbutton, playButton);
                getBigNotificationViews().setImageViewBitmap(R.id.notification_playbutton, playButton);
            }

            // An index outside the list leaves the layout's own text in place.
            if (getTrackList().size() > 0)
            {
                if (currentIndex >= 0 && currentIndex < getTrackList().size())
                {
                    getSmallNotificationViews().setTextViewText(R.id.notification_titelzeile, trackList.get(currentIndex).getTitle());
                    getSmallNotificationViews().setTextViewText(R.id.notification_interpretzeile, trackList.get(currentIndex).getArtist());

                    getBigNotificationViews().setTextViewText(R.id.notification_titelzeile, trackList.get(currentIndex).getTitle());
                    getBigNotificationViews().setTextViewText(R.id.notification_interpretzeile, trackList.get(currentIndex).getArtist());
                }
            }
            else
            {
                getBigNotificationViews().setTextViewText(R.id.notification_titelzeile, getString(R.string.notification_warteliste_ist_leer_erster_teil));
                getBigNotificationViews().setTextViewText(R.id.notification_interpretzeile, getString(R.string.notification_warteliste_ist_leer_zweiter_teil));

                getSmallNotificationViews().setTextViewText(R.id.notification_titelzeile, getString(R.string.notification_warteliste_ist_leer_erster_teil));
                getSmallNotificationViews().setTextViewText(R.id.notification_interpretzeile, getString(R.string.notification_warteliste_ist_leer_zweiter_teil));
            }

            notificationBuilder.setContent(smallNotificationViews);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setAutoCancel(false);

            Notification notification = notificationBuilder.build();
            notification.bigContentView = getBigNotificationViews();
            // Posts the notification and keeps the service in the foreground state, which it needs
            // to keep playing while no activity is shown.
            startForeground(notificationId, notification);

            return null;
        }
    }

    /**
     * Rewrites title and artist in both notification layouts and reposts in every case. An index
     * outside the list makes get throw, and the catch shows the empty-queue text instead.
     */
    public void updateNotificationTrackInfo()
    {
        DebugLog.log(getActivity(), "PlayerService", "AktualisiereTitelInfosDerNotification");

        if (getBigNotificationViews() != null && getSmallNotificationViews() != null)
        {
            if (getTrackList().size() == 0)
            {
                getBigNotificationViews().setTextViewText(R.id.notification_titelzeile, getString(R.string.notification_warteliste_ist_leer_erster_teil));
                getBigNotificationViews().setTextViewText(R.id.notification_interpretzeile, getString(R.string.notification_warteliste_ist_leer_zweiter_teil));
                getSmallNotificationViews().setTextViewText(R.id.notification_titelzeile, getString(R.string.notification_warteliste_ist_leer_erster_teil));
                getSmallNotificationViews().setTextViewText(R.id.notification_interpretzeile, getString(R.string.notification_warteliste_ist_leer_zweiter_teil));
            }
            else
            {
                try
                {
                    getBigNotificationViews().setTextViewText(R.id.notification_titelzeile, trackList.get(currentIndex).getTitle() + "");
                    getBigNotificationViews().setTextViewText(R.id.notification_interpretzeile, trackList.get(currentIndex).getArtist());
                    getSmallNotificationViews().setTextViewText(R.id.notification_titelzeile, trackList.get(currentIndex).getTitle() + "");
                    getSmallNotificationViews().setTextViewText(R.id.notification_interpretzeile, trackList.get(currentIndex).getArtist());
                }
                catch (Exception exception)
                {
                    getBigNotificationViews().setTextViewText(R.id.notification_titelzeile, getString(R.string.notification_warteliste_ist_leer_erster_teil));
                    getBigNotificationViews().setTextViewText(R.id.notification_interpretzeile, getString(R.string.notification_warteliste_ist_leer_zweiter_teil));
                    getSmallNotificationViews().setTextViewText(R.id.notification_titelzeile, getString(R.string.notification_warteliste_ist_leer_erster_teil));
                    getSmallNotificationViews().setTextViewText(R.id.notification_interpretzeile, getString(R.string.notification_warteliste_ist_leer_zweiter_teil));
                }
            }
        }

        showForegroundNotification();
    }

    /**
     * Rewrites text and play button and reposts. An index past the end leaves the previous text in
     * place, while a negative index throws inside the try and falls back to the empty-queue text.
     */
    public void updateFullNotification()
    {
        DebugLog.log(getActivity(), "PlayerService", "aktualisiereKompletteNotification");

        if (getBigNotificationViews() != null && getSmallNotificationViews() != null)
        {
            if (getTrackList().size() == 0)
            {
                getBigNotificationViews().setTextViewText(R.id.notification_titelzeile, getString(R.string.notification_warteliste_ist_leer_erster_teil));
                getBigNotificationViews().setTextViewText(R.id.notification_interpretzeile, getString(R.string.notification_warteliste_ist_leer_zweiter_teil));

                getSmallNotificationViews().setTextViewText(R.id.notification_titelzeile, getString(R.string.notification_warteliste_ist_leer_erster_teil));
                getSmallNotificationViews().setTextViewText(R.id.notification_interpretzeile, getString(R.string.notification_warteliste_ist_leer_zweiter_teil));
            }
            else if (getTrackList().size() > currentIndex)
            {
                try
                {
                    getBigNotificationViews().setTextViewText(R.id.notification_titelzeile, trackList.get(currentIndex).getTitle() + "");
                    getBigNotificationViews().setTextViewText(R.id.notification_interpretzeile, trackList.get(currentIndex).getArtist());

                    getSmallNotificationViews().setTextViewText(R.id.notification_titelzeile, trackList.get(currentIndex).getTitle() + "");
                    getSmallNotificationViews().setTextViewText(R.id.notification_interpretzeile, trackList.get(currentIndex).getArtist());
                }
                catch (Exception exception)
                {
                    getBigNotificationViews().setTextViewText(R.id.notification_titelzeile, getString(R.string.notification_warteliste_ist_leer_erster_teil));
                    getBigNotificationViews().setTextViewText(R.id.notification_interpretzeile, getString(R.string.notification_warteliste_ist_leer_zweiter_teil));

                    getSmallNotificationViews().setTextViewText(R.id.notification_titelzeile, getString(R.string.notification_warteliste_ist_leer_erster_teil));
                    getSmallNotificationViews().setTextViewText(R.id.notification_interpretzeile, getString(R.string.notification_warteliste_ist_leer_zweiter_teil));
                }
            }
        }

        Bitmap playButton = null;

        if (getMediaPlayer().isPlaying())
        {
            if (getResources() != null)
            {
                playButton = MediaLibrary.decodeSampledResource(getResources(), R.drawable.player_playbutton_pressed, 80, 80);
            }
        }
        else
        {
            if (getResources() != null)
            {
                playButton = MediaLibrary.decodeSampledResource(getResources(), R.drawable.player_playbutton_normal, 80, 80);
            }
        }

        if (playButton != null && getBigNotificationViews() != null && getSmallNotificationViews() != null)
        {
            getSmallNotificationViews().setImageViewBitmap(R.id.notification_playbutton, playButton);
            getBigNotificationViews().setImageViewBitmap(R.id.notification_playbutton, playButton);
        }

        showForegroundNotification();
    }

    /**
     * Reposting with the same id through startForeground replaces the existing notification rather
     * than adding a second one.
     */
    public void showForegroundNotification()
    {
        DebugLog.log(getActivity(), "PlayerService", "createNotificationAndStartForeground");

        notificationBuilder.setContent(getSmallNotificationViews());
        notificationBuilder.setOngoing(true);
        notificationBuilder.setAutoCancel(false);

        Notification notification = notificationBuilder.build();
        notification.bigContentView = getBigNotificationViews();
        startForeground(notificationId, notification);
    }

    /**
     * Text only; an index past the end leaves whatever text widgetViews already held, and the
     * accumulated views are pushed to the widgets.
     */
    public void updateWidgetTrackInfo()
    {
        DebugLog.log(getActivity(), "PlayerService", "aktualisiereWidgetTitelInterpret");
        if (getTrackList().size() > 0)
        {
            if (getTrackList().size() > getCurrentIndex())
            {
                try
                {
                    widgetViews.setTextViewText(R.id.widget_titelzeile, getTrackList().get(getCurrentIndex()).getTitle());
                    widgetViews.setTextViewText(R.id.widget_interpretzeile, getTrackList().get(getCurrentIndex()).getArtist());
                }
                catch (Exception exception)
                {
                    widgetViews.setTextViewText(R.id.widget_titelzeile, getString(R.string.notification_warteliste_ist_leer_erster_teil));
                    widgetViews.setTextViewText(R.id.widget_interpretzeile, getString(R.string.notification_warteliste_ist_leer_zweiter_teil));
                }
            }
        }
        else
        {
            widgetViews.setTextViewText(R.id.widget_titelzeile, getString(R.string.notification_warteliste_ist_leer_erster_teil));
            widgetViews.setTextViewText(R.id.widget_interpretzeile, getString(R.string.notification_warteliste_ist_leer_zweiter_teil));
        }

        // Applies the views to every instance of the widget provider. A partial update keeps the
        // click targets that the provider set; a full update would replace them with none.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(widgetComponent), widgetViews);
    }

    /**
     * Uses image resources directly, unlike the decoded bitmaps in the notification.
     */
    public void updateWidgetPlayButton()
    {
        if (getMediaPlayer().isPlaying())
            widgetViews.setImageViewResource(R.id.widget_playbutton, R.drawable.player_playbutton_pressed);
        else
            widgetViews.setImageViewResource(R.id.widget_playbutton, R.drawable.player_playbutton_normal);

        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(widgetComponent), widgetViews);
    }

    /**
     * Updates text and play button together and tolerates missing list, views or manager. A
     * negative index shows the empty-queue text, and an index past the end throws inside the try
     * and does the same.
     */
    public void refreshWidget()
    {
        DebugLog.log(getActivity(), "PlayerService", "aktualisiereWidgetTitelInterpret");
        if(getTrackList() != null && widgetViews != null && appWidgetManager != null) {
            if (getTrackList().size() > 0 && getCurrentIndex() > -1) {
                try {
                    widgetViews.setTextViewText(R.id.widget_titelzeile, getTrackList().get(getCurrentIndex()).getTitle());
                    widgetViews.setTextViewText(R.id.widget_interpretzeile, getTrackList().get(getCurrentIndex()).getArtist());
                } catch (Exception exception) {
                    widgetViews.setTextViewText(R.id.widget_titelzeile, getString(R.string.notification_warteliste_ist_leer_erster_teil));
                    widgetViews.setTextViewText(R.id.widget_interpretzeile, getString(R.string.notification_warteliste_ist_leer_zweiter_teil));
                }
            } else {
                widgetViews.setTextViewText(R.id.widget_titelzeile, getString(R.string.notification_warteliste_ist_leer_erster_teil));
                widgetViews.setTextViewText(R.id.widget_interpretzeile, getString(R.string.notification_warteliste_ist_leer_zweiter_teil));
            }

            if (getMediaPlayer().isPlaying()) {
                widgetViews.setImageViewResource(R.id.widget_playbutton, R.drawable.player_playbutton_pressed);
            } else {
                widgetViews.setImageViewResource(R.id.widget_playbutton, R.drawable.player_playbutton_normal);
            }

            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(widgetComponent), widgetViews);
        }
    }

    /**
     * commit writes synchronously, so the values are stored by the time this returns; the position
     * and index keys are the same ones the completion listener resets to 0.
     */
    public void saveCurrentState()
    {
        DebugLog.log(getActivity(), "PlayerService", "speichereAktuellenSongMitFortschritt");

        SharedPreferences einstellungen = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor einstellungenEditor = einstellungen.edit();
        einstellungenEditor.putInt("Millisekunden", getMediaPlayer().getCurrentPosition());
        einstellungenEditor.putInt("Titelnummer", getCurrentIndex());
        einstellungenEditor.putBoolean("ZufallEingeschaltet", isShuffleEnabled());
        einstellungenEditor.putBoolean("WiederholungEingeschaltet", isRepeatEnabled());
        einstellungenEditor.commit();
    }

    /**
     * Null until the first play and cleared in onDestroy after focus is abandoned.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener;

    /**
     * Requests long-term focus for the music stream and only then starts the player and restarts
     * the progress timer. When the request is refused, nothing starts and nothing is reported back
     * to the caller.
     */
    public void requestAudioFocusAndPlay()
    {
        DebugLog.log(getActivity(), "PlayerService", "erhalteAudiofokus");

        // Request audio focus for playback
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The listener is created once and reused, so the request here and the abandonment in
        // pause and onDestroy refer to the same object.
        if (audioFocusListener == null)
        {
            audioFocusListener = createAudioFocusListener();
        }

        int result = am.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            DebugLog.log(getActivity(), "PlayerService", "Kein Focus erhalten");
        }
        else
        {
            DebugLog.log(getActivity(), "PlayerService", "Fokus erhalten");
            getMediaPlayer().start();
            startProgressTimer();
        }
    }

    /**
     * Set inside createAudioFocusListener, so it always holds the same object as
     * audioFocusListener once playback has been requested.
     */
    AudioManager.OnAudioFocusChangeListener focusListener = null;

    /**
     * Also stores the listener in focusListener, which pause uses to give up focus.
     */
    public AudioManager.OnAudioFocusChangeListener createAudioFocusListener()
    {
        // Transient losses pause only the player and keep focus, so the system can later send a
        // gain that resumes playback; a permanent loss goes through pause and gives focus up.
        focusListener = new AudioManager.OnAudioFocusChangeListener()
        {
            @Override
            public void onAudioFocusChange(int focusChange)
            {
                switch (focusChange)
                {
                // The play button and progress are redrawn through the delayed notification
                // refresh and the widget update.
                case AudioManager.AUDIOFOCUS_GAIN:
                {
                    // Resume playback
                    getMediaPlayer().start();

                    // Benachrichtigung sperrbildschirm aktualisieren
                    scheduleNotificationRefresh();

                    // Widget aktualisieren
                    refreshWidget();

                    DebugLog.log(getActivity(), "PlayerService", "Focus: AUDIOFOCUS_GAIN");
                    break;
                }
                case AudioManager.AUDIOFOCUS_LOSS:
                {
                    // A permanent loss goes through pause, which also gives up focus. Playback
                    // then resumes only through a new play().
                    pause();
                    scheduleNotificationRefresh();
                    refreshWidget();

                    DebugLog.log(getActivity(), "PlayerService", "Focus: AUDIOFOCUS_LOSS");
                    break;
                }
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                {
                    // Lost focus for a short time: pause playback without
                    // releasing the audio focus
                    getMediaPlayer().pause();

                    scheduleNotificationRefresh();
                    refreshWidget();

                    DebugLog.log(getActivity(), "PlayerService", "Focus: AUDIO_LOSS_TRANSIENT");
                    break;
                }
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                {
                    // Lost focus for a short time, playback is paused as well
                    getMediaPlayer().pause();

                    scheduleNotificationRefresh();
                    refreshWidget();

                    DebugLog.log(getActivity(), "PlayerService", "Focus: AUDIO_LOSS_TRANSIENT_CAN_DUCK");
                    break;
                }
                }
            }
        };

        return focusListener;
    }

    /**
     * Runs on the notification timer's thread 300 ms after scheduling and only swaps the play
     * button image; title and artist keep whatever the other update methods last set before the
     * notification is reposted.
     */
    public class NotificationRefreshTask extends TimerTask
    {
        @Override
        public void run()
        {
            if (getSmallNotificationViews() != null && getBigNotificationViews() != null)
            {
                Bitmap playButton = null;

                if (getMediaPlayer().isPlaying())
                {
                    playButton = MediaLibrary.decodeSampledResource(getResources(), R.drawable.player_playbutton_pressed, 80, 80);
                }
                else
                {
                    playButton = MediaLibrary.decodeSampledResource(getResources(), R.drawable.player_playbutton_normal, 80, 80);
                }

                if (playButton != null)
                {
                    getSmallNotificationViews().setImageViewBitmap(R.id.notification_playbutton, playButton);
                    getBigNotificationViews().setImageViewBitmap(R.id.notification_playbutton, playButton);
                }
            }

            notificationBuilder.setOngoing(true);
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setContent(getSmallNotificationViews());

            Notification notification = notificationBuilder.build();
            notification.bigContentView = getBigNotificationViews();
            startForeground(notificationId, notification);
        }
    }

    /**
     * True from the second consecutive failure: the first failure raises the count to 1 and
     * returns false, the second raises it to 2 and returns true.
     */
    private boolean hasTooManyFailures() {
        return failureCount > 1;
    }

}
