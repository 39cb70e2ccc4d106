package de.meltevo.free.alben;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.MultiChoiceModeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.meltevo.free.R;
import de.meltevo.free.model.Album;
import de.meltevo.free.model.MediaInfo;
import de.meltevo.free.start.GlobalFragmentStarter;
import de.meltevo.free.tools.ClickGuard;
import de.meltevo.free.tools.DebugLog;
import de.meltevo.free.tools.Ladebalken;
import de.meltevo.free.tools.MediaLibrary;
import de.meltevo.free.tools.PermissionCheckerActivity;
import de.meltevo.free.tools.PrefKeys;

import java.util.ArrayList;

/**
 * Fragment Klasse für die Anzeige der alben-Seite.
 *
 */
public class AlbenFragment extends Fragment
{

	//Context des Fragments
	Context context = null;

	/**
	 * Die Wurzelansicht des Fragments, in welcher alle Objekte dieser Klasse eingebettet sind.
	 */
	RelativeLayout rootView = null;

	/**
	 * ListView, in welcher alle Alben dargestellt werden.
	 */
	ListView listView = null;

	/*Task, der die Alben lädt.*/
	AsyncTask<Void, Void, Void> loadTask = null;

	//ist eine interne Array-Liste mit Alben. Darin werden alle Alben gespeichert, die anschließend in einer Liste angezeigt werden.
	ArrayList<Album> albums = new ArrayList<Album>();

	//enthält die derzeitig ausgewählten Elemente
	boolean[] checkedItems = null;

	/**
	 * Ladebalken, der bis die Liste befüllt ist, als "EmptyView" angezeigt wird.
	 */
	Ladebalken loadingBar = null;

	/**
	 * Textansicht, welche anstatt einer leeren Liste angezeigt werden soll wenn keine Musiktitel auf dem Gerät verfügbar sind.
	 */
	TextView emptyText = null;

	//ActionMenu im Mehrfachauswahlmodus
	Menu actionMenu = null;

	/**
	 * Temporäre Liste mit den Positionen der vor der Drehung ausgewählten Listenelemente.
	 */
	ArrayList<Integer> checkedPositions = new ArrayList<Integer>();

	/**
	 * Temporäre Liste mit der Position des obersten Listenelements, die vor einer Drehung definiert war.
	 */
	int listPosition = 0;

	/**
	 * Schlüsselwort für Listenpositionen, die bei der Drehung gespeichert werden sollen. An diesen "Key" kann mittels <code>Bundle</code> eine Integerliste gesendet werden.
	 */
	final String checkedTitlesKey = "MarkierteTitel";

	/**
	 * Bei der Drehung des Bildschirms wird das oberste Listenelement gespeichert, damit es an der gleichen Stelle wiederhergestellt werden kann.
	 */
	final String listPositionKey = "Listenposition";

	/**
	 * Erzeugt eine neue Instanz des Fragments.
	 *
	 * @param context wird nicht verwendet
	 */
	public static final AlbenFragment newInstance(Context context)
	{
		// The context argument is ignored; the context field is set only when the view is built
		// further down.
		return new AlbenFragment();
	}

	/**
	 * Wird aufgerufen, wenn das Fragment nach der onPause-Methode wieder sichtbar wird (onResume).
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		DebugLog.log(getContext(), "AlbenFragment", "onResume");

		// Loading is started here only when no task was started (a permission was missing at view
		// creation) or the pause cancelled it; a normal resume does not reload.
		if (loadTask == null || loadTask.isCancelled())
		{
			//prüfe ob vor dem Starten der Standardfunktionen, die Erlaubnis zur Nutzung der lesen und schreibe Funktion gegeben wird
			if (PermissionCheckerActivity.missingPermissions(getActivity()) == null)
			{
				// With any permission missing no task starts, and the loading bar keeps showing as
				// the empty view.
				loadTask = new LoadAlbumsTask().execute();
			}
		}
	}

	/**
	 * Wird augerufen, wenn das Fragment nicht mehr im Vordergrund sichtbar ist (onPause).
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		DebugLog.log(getContext(), "AlbenFragment", "onPause");

		// A load still running is cancelled instead of saving a scroll position; onResume starts it
		// again. Once the load has finished, the pause stores the first visible row so a later
		// load can scroll back to it.
		if (loadTask != null && !loadTask.isCancelled() && loadTask.getStatus() != AsyncTask.Status.FINISHED)
		{
			loadTask.cancel(true);
		}
		else
		{
			if (listView != null)
			{
				//speichere die aktuelle Scroll Position der Liste
				int listposition = listView.getFirstVisiblePosition();
				// This "prefs" file is the same one loadListPosition reads and clears. The default
				// preferences used by startVisualisation are a different file.
				SharedPreferences sharedPref = context.getSharedPreferences("prefs", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putInt(PrefKeys.ALBUM_LIST_POSITION, listposition);
				editor.commit();
			}
		}

	}

	/**
	 * Wird aufgerufen, wenn das Fragment zerstört wird (onDestroy).
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		DebugLog.log(getContext(), "AlbenFragment", "onDestroy");

		// Writing -1 stores the same sentinel that loadListPosition treats as "nothing stored", so
		// a later instance keeps the position from its bundle or starts at the top.
		if (context != null)
		{
			SharedPreferences sharedPref = context.getSharedPreferences("prefs", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt(PrefKeys.ALBUM_LIST_POSITION, -1);
			editor.commit();
		}

	}

	/**
	 * Inflate das ankerLayout. Zusätzlich beinhaltet diese Methode die Erstellung des View (onCreateView).
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		DebugLog.log(getContext(), "AlbenFragment", "onCreateView");
		// context holds this fragment's host from its view creation. All helpers below read it
		// rather than the argument of newInstance.
		context = getActivity();
		//inflate die Ankeransicht für dieses Fragment
		rootView = (RelativeLayout) inflater.inflate(R.layout.alben, container, false);

		listView = (ListView) rootView.findViewById(R.id.alben_listview);

		// The adapter wraps the list object albums refers to right now. setAlbums later points
		// albums at another list, so refreshAlbumList has to copy the rows into the adapter.
		adapter = new AlbumListAdapter(context, 999, albums);
		listView.setAdapter(adapter);

		if (savedInstanceState != null)
		{
			// A non-null bundle means a recreation: the checked rows and top row saved in onSaveInstanceState are
			// taken back, and rotated keeps the load from calling ClickGuard.startSync. A
			// missing key leaves checkedPositions null, which restoreCheckedItems checks for.
			checkedPositions = savedInstanceState.getIntegerArrayList(checkedTitlesKey);
			listPosition = savedInstanceState.getInt(listPositionKey);
			rotated = true;
		}
		else
		{
			rotated = false;
		}

		//zeige Optionsmenu an
		setHasOptionsMenu(true);

		// The bar has to be attached before the task starts, because it serves as the list's empty
		// view until the adapter receives albums.
		showLoadingBar();
		//prüfe ob vor dem Starten der Standardfunktionen, die Erlaubnis zur Nutzung der lesen und schreibe Funktion gegeben wird
		if (PermissionCheckerActivity.missingPermissions(getActivity()) == null)
		{
			loadTask = new LoadAlbumsTask().execute();
		}

		//aktualisiere die Actionbar der Activity
		((Activity) context).getActionBar().setTitle(getString(
				R.string.actionbar_tab_album));

		// return the root view
		return rootView;
	}

	/**
	 * Erstellt einen Ladebalken und definiert diesen als das emptyView der Liste, sodass dieser gleich beim erstellen des Views
	 * angezeigt wird. Die Liste an sich wäre durch das leere Array noch leer.
	 */
	public void showLoadingBar()
	{
		DebugLog.log(getContext(), "AlbenFragment", "ladebalkenAnzeigen");
		//füge wärend des Ladens einen Ladescreen ein
		loadingBar = new Ladebalken(context);
		listView.setEmptyView(loadingBar);
		// setEmptyView only switches visibility, so the bar must also be added to rootView before
		// it can appear.
		rootView.addView(loadingBar);
	}

	/**
	 * Liest alle Alben aus.
	 *
	 * @return eine Liste aus Albumobjekten, die anschließend in einer Liste angezeigt werden.
	 */
	public ArrayList<Album> loadAlbums()
	{
		return MediaLibrary.getAlbums(context);

	}

	/**
	 * Überschreibt das Array mit allen auszulesenden Alben mit der übergebenen Liste.
	 *
	 * @param albumListe ist die Liste mit Alben, welche für die Anzeige in einer Liste verwendet werden soll.
	 */
	public void setAlbums(ArrayList<Album> albumListe)
	{
		//speichere die ausgelesenen Alben in eine Liste, damit die Liste befüllt werden kann
		albums.clear();
		// clear empties the list the adapter was built on before the reference is replaced. The
		// new list reaches the adapter only through refreshAlbumList, and a null argument leaves
		// albums null.
		albums = albumListe;
	}

	/**
	 * Zeigt eine Textmeldung an, die besagt, dass keine Musiktitel auf dem Gerät existieren. Diese ersetzt sozusagen die ListView. Es ist weiterhin jedoch noch die ListView vorhanden, denn wenn die Fehlermeldung verschwinden soll, könnte
	 * nicht mehr darauf zugegriffen werden.
	 */
	public void showEmptyText()
	{
		//entferne den Ladescreen, da keine Titel vorhanden sind
		rootView.removeView(loadingBar);

		//erstelle eine Textansicht, die besagt, dass keine Musiktitel vorhanden sind
		emptyText = new TextView(context);
		emptyText.setText(R.string.global_keine_musiktitel_vorhanden_fehler);
		emptyText.setTextColor(Color.BLACK);
		emptyText.setTextSize(20);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		//Zentriere den Text
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		//der Text wird in der Mitte der Ansicht angezeigt. Um horizontale Abstände zum Rand zu bekommen, wird ein marginleft und margin rigth gesetzt.
		params.setMargins(35, 0, 35, 0);
		emptyText.setLayoutParams(params);

		emptyText.setVisibility(View.VISIBLE);

		rootView.addView(emptyText);
	}

	/**
	 * Prüft, ob die Liste an Alben leer ist. Sollte sie es sein, wird eine Textansicht statt der Liste angezeigt.
	 * Ist das nicht der Fall, setzt er bei einem darauf folgenden kurzen Klick auf ein Albumeintrag einen <code>OnItemClickListener</code>
	 * der den Benutzer zu den einzelnen Musiktiteln eines Albums leitet. Außerdem wird bei einer längeren Berührung eines Eintrages ein weiterer <code>MultiChoiceModeListener</code> gestartet. Diese öffnet ein neues Menu, dass eine MehrfachAuswahl ermöglicht.
	 */
	public void prepareList()
	{

		// This runs after every load, so an earlier empty text is removed first to keep the texts
		// from stacking. Null and empty album lists are handled alike, and in both cases no
		// listeners are installed.
		DebugLog.log(getContext(), "AlbenFragment", "listeVorbereiten");

		//prüfe ob es eine Textansicht gibt
		if (rootView.getChildCount() > 1)
		{
			//entferne die Fehler TextView
			rootView.removeView(emptyText);
		}

		//wenn die Liste leer ist, so zeige dies durch einen Text an
		if (albums == null)
		{
			showEmptyText();
		}
		else if (albums.size() == 0)
		{
			showEmptyText();
		}
		else
		{

			//setze auf die Liste einen Listener, der bei längerem Druck auf einen Eintrag das Menu öffnet
			MultiChoiceModeListener choiceModeListener = new MultiChoiceModeListener()
			{


				// checkedItems is rebuilt at the start of each action mode with one entry per
				// album, indexed by list position.
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu)
				{
					// Contextual Action Bar wird geöffnet
					checkedItems = new boolean[albums.size()];
					MenuInflater inflater = mode.getMenuInflater();
					inflater.inflate(R.menu.album_context_menu, menu);
					actionMenu = menu;

					//Übergebe der Activity die Actionmode Instanz um sie später wieder löschen zu können
					if (context != null)
					{
						((GlobalFragmentStarter) context).setActionMode(mode);
					}

					return true;
				}



				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu)
				{

					// Returning false reports that the menu was not changed here.
					return false;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode)
				{
					//entferne die Actionmode Instanz aus der Activity
					if (context != null)
					{
						((GlobalFragmentStarter) context).setActionMode(null);
					}
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item)
				{
					// When ClickGuard rejects the click this returns false and the mode stays
					// open. lastClickTime is shared with the options menu, so both are throttled
					// together.
					boolean eventHandled = false;
					long currentClickTime = System.currentTimeMillis();

					if (ClickGuard.isOneSecondElapsed(lastClickTime, currentClickTime))
					{
						lastClickTime = currentClickTime;

						//lege zwei ArrayListen an in denen alle Kriterien zusammengefasst werden, um die entsprechenden Musiktitel zu den jeweiligen Alben daraus zu laden.
						ArrayList<String> albumnamen = new ArrayList<String>();
						ArrayList<String> interprete = new ArrayList<String>();

						//füge alle markierten Elemente zu den Arraylisten hinzu
						for (int i = 0; i < checkedItems.length; i++)
						{
							// checkedItems[i] belongs to albums.get(i). Names and artists are
							// added in pairs, so both lists share indices for getSongsByAlbums.
							if (checkedItems[i])
							{
								albumnamen.add(albums.get(i).getAlbumName());
								interprete.add(albums.get(i).getInterpret());
							}
						}

						//lese die Musiktitel zu allen angehakten Alben aus
						ArrayList<MediaInfo> mediaInfos = MediaLibrary.getSongsByAlbums(context, albumnamen, interprete);

						// Verarbeite die Eingabe
						switch (item.getItemId())
						{
							case R.id.alben_context_menu_alben_zu_playlist_hinzufuegen:


								//füge die Titel der markierten Alben einer Playliste hinzu
								MediaLibrary.showPlaylistChooser(context, mediaInfos);
								mode.finish();
								eventHandled = true;
								break;

							// Only a single checked album starts the visualisation. With more than
							// one, the mode just closes and eventHandled stays false.
							case R.id.alben_context_menu_albencover_pyramide_suche:
								/*
	               *wenn ein Album markiert ist, so öffne die visualisierung,
	               *wenn mehrere Alben markiert sind, so tue nichts
	               */
								if ((interprete.size() == 1) && (albumnamen.size() == 1))
								{
									startVisualisation(interprete.get(0), albumnamen.get(0));
								}
								mode.finish();
								break;

							case R.id.alben_context_menu_markierte_alben_abspielen:
								//spiele die Titel der markierten Alben ab
								((GlobalFragmentStarter) context).enqueueWaitlistAndPlay(mediaInfos, 0);
								mode.finish();
								eventHandled = true;
								break;

							case R.id.alben_context_menu_markierte_alben_zu_warteliste_hinzufuegen:
								//füge die Titel der markierten Alben zur Warteliste hinzu
								if (context != null)
								{
									((GlobalFragmentStarter) context).fillWaitlist(mediaInfos);
								}

								mode.finish();
								eventHandled = true;
								break;
						}
					}

					return eventHandled;
				}

				// Each callback flips the entry at position, and the resulting count decides
				// whether the single-album action is shown.
				@Override
				public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
				{
					//Setze das Element in die Wahrheitstabelle
					if (!checkedItems[position])
					{
						checkedItems[position] = true;
					}
					else
					{
						checkedItems[position] = false;
					}

					int angehakteAlben = 0;
					for (int i = 0; i < checkedItems.length; i++)
					{

						//überpüfe ob das Element angeählt ist oder nicht
						if (checkedItems[i])
						{
							//erhöhe den zählerwert
							angehakteAlben++;
						}

					}

					//ist mehr als ein element ausgewählt worden, so blende den button zur
					//albencover-pyramide-suche aus. Dieser ist ohnehin wirkungslos
					MenuItem item = actionMenu.findItem(R.id.alben_context_menu_albencover_pyramide_suche);
					// The action is visible for exactly one checked album and hidden for two or
					// more, matching the size check in onActionItemClicked. With zero checked it
					// keeps its last state.
					if (angehakteAlben == 1)
					{
						item.setVisible(true);
					}
					else if (angehakteAlben > 1)
					{
						item.setVisible(false);
					}

					((Activity)context).invalidateOptionsMenu();


				}



			};

			// A long press enters this modal mode, whose callbacks keep checkedItems in step.
			listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
			listView.setMultiChoiceModeListener(choiceModeListener);

			//erstelle einen OnItemClickListener für die gesamte Liste der Anzeige
			OnItemClickListener itemClickListener = new OnItemClickListener()
			{
				// AlbenInhalte is started with request code 0, which the result handler matches.
				// The extras Albumname and Interpretname are the keys that handler reads back.
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					//Starte eine neue Activity, in der die Lieder zum jeweiligen Album aufgelistet werden
					Intent neuesFenster = new Intent(context, AlbenInhalte.class);

					//reiche den Namen des ausgewählten Albumms zu dieser weiter
					//key: Albumname
					neuesFenster.putExtra("Albumname", albums.get(position).getAlbumName());

					//key: Interpretname
					neuesFenster.putExtra("Interpretname", albums.get(position).getInterpret());

					//Öffne die entsprechende Activity
					startActivityForResult(neuesFenster, 0);

				}

			};
			listView.setOnItemClickListener(itemClickListener);
		}
	}

	/**
	 * This copies albums into the adapter's own list, which is a different object once setAlbums
	 * has run; that is why clear is followed by addAll.
	 */
	public void refreshAlbumList()
	{
		adapter.clear();
		adapter.addAll(albums);
		adapter.notifyDataSetChanged();
	}



	/**
	 * Diese Methode erhält das Ergebnis von der entsprechenden Activity, die gestarte wird, wenn in der Alben-Fragment Liste, ein Album kurz angeklickt wird (onActivityResult).
	 * Dabei werden hier folgende Werte übergeben:
	 *<ol>
	 *     <li>der Name des Albums, dessen Inhalte abgespielt werden sollen;</li>
	 *     <li>und der Itemindex, an welchem die Titelliste starten soll, bzw. die ausgewählten Positionen, zugeordnet zum entsprechenden Interpreten.</li>
	 *</ol>
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		DebugLog.log(getContext(), "AlbenFragment", "onActivityResult");

		super.onActivityResult(requestCode, resultCode, data);

		//prüfe ob zum Starten der Activity auch die Rechte vorhanden waren
		if (PermissionCheckerActivity.missingPermissions(getActivity()) == null)
		{
			// Results are handled only when no permission is missing; otherwise they are dropped.
			switch (requestCode)
			{
				//wenn diese Request erhalten wurde, wurde die Aktivität "AlbenInhalte" gestartet und zurückgekehrt
				case 0:
					switch (resultCode)
					{

						//wenn einzelne Musiktitel ausgewählt wurden, so spiele diese ab
						case 1:
							// Result code 1 carries chosen positions in "Positionen". Each one
							// indexes the album's full track list as getSongsByAlbums returns it,
							// and an index past its end throws.
							String albumname = data.getStringExtra("Albumname");
							ArrayList<Integer> itemindices = data.getIntegerArrayListExtra("Positionen");
							String interpret = data.getStringExtra("Interpretname");

							ArrayList<String> alben = new ArrayList<String>();
							alben.add(albumname);
							ArrayList<String> interpreten = new ArrayList<String>();
							interpreten.add(interpret);

							//lese alle Musiktitel des gewählten Albums aus
							ArrayList<MediaInfo> fullliste = MediaLibrary.getSongsByAlbums(context, alben, interpreten);

							ArrayList<MediaInfo> mediaInfos = new ArrayList<MediaInfo>();

							//befülle die ausgewählte Liste
							for (int i = 0; i < itemindices.size(); i++)
							{
								mediaInfos.add(fullliste.get(itemindices.get(i)));
							}


							((GlobalFragmentStarter) context).enqueueWaitlistAndPlay(mediaInfos, 0);

							break;

						// The whole album is queued and started at "Starttitel", which defaults
						// to -1 when that extra is absent.
						case Activity.RESULT_OK:
							//aus der Liste mit Alben-Aktivität wurde ein Musiktitel oder einfach das gesamte Album ausgewählt. Es werden alle Musiktitel des Albums ab dem Starttitel abgespielt
							String auszuwaehlenderAlbumname = data.getStringExtra("Albumname");
							int itemindex = data.getIntExtra("Starttitel", -1);
							String auszuwaehlenderInterpret = data.getStringExtra("Interpretname");

							alben = new ArrayList<String>();
							alben.add(auszuwaehlenderAlbumname);
							interpreten = new ArrayList<String>();
							interpreten.add(auszuwaehlenderInterpret);

							//lese alle Musiktitel des gewählten Albums aus
							mediaInfos = MediaLibrary.getSongsByAlbums(context, alben, interpreten);

							// An album that no longer yields any tracks shows a toast instead of
							// queuing an empty list.
							if (mediaInfos.size() > 0)
							{

								((GlobalFragmentStarter) context).enqueueWaitlistAndPlay(mediaInfos, itemindex);

							}
							else
							{

								Toast fehlermeldungTitelNichtGefunden = Toast.makeText(context, R.string.global_fehler_musiktitel_wurden_nach_auswahl_nicht_gefunden, Toast.LENGTH_LONG);

								fehlermeldungTitelNichtGefunden.show();

							}


							break;

						default:

							break;
					}

					break;

				default:
					break;

			}
		}

	}

	/**
	 * Verarbeitet die Auswahl im Optionsmenu (onOptionsItemSelected).
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean eventHandled = false;
		DebugLog.log(getContext(), "AlbenFragment", "onOptionsItemSelected");
		long currentClickTime = System.currentTimeMillis();

		// Every item that passes the click guard is reported as handled, including items not
		// matched below. A rejected click returns false.
		if (ClickGuard.isOneSecondElapsed(lastClickTime, currentClickTime))
		{
			lastClickTime = currentClickTime;


			switch (item.getItemId())
			{

				case R.id.alben_menu_alle_alben_abspielen:
					//lese alle Titel aller Alben aus und spiele sie ab
					if (albums.size() > 0)
					{
						// Albums and artists are paired by index. An empty list means the task is
						// either not started, still running or finished with no albums, and the
						// toast says which.
						ArrayList<String> alle_alben = new ArrayList<String>();
						ArrayList<String> alle_interpreten = new ArrayList<String>();

						for (int i = 0; i < albums.size(); i++)
						{
							alle_alben.add(albums.get(i).getAlbumName());
							alle_interpreten.add(albums.get(i).getInterpret());
						}

						ArrayList<MediaInfo> mediaInfos = new ArrayList<MediaInfo>();
						mediaInfos.addAll(MediaLibrary.getSongsByAlbums(context, alle_alben, alle_interpreten));

						((GlobalFragmentStarter) context).enqueueWaitlistAndPlay(mediaInfos, 0);
					}
					else
					{
						//die Liste ist noch nicht gefüllt worden
						if (loadTask == null || loadTask.getStatus() != AsyncTask.Status.FINISHED)
						{
							//erzeuge einen Text, der aussagt, dass noch Daten ausgelesen werden
							Toast fehlermeldungTitelwerdenLiveGelesen = Toast.makeText(context, getString(R.string.global_fehler_musiktitel_werden_gelesen), Toast.LENGTH_SHORT);

							fehlermeldungTitelwerdenLiveGelesen.show();


						}
						else
						{
							//toaste die Fehlermeldung, dass keine Musiktitel vorhanden sind, da nach dem Auslesen immer noch keine Musiktitel existieren
							Toast fehlermeldungtitelnichtvorhanden = Toast.makeText(context, getString(R.string.global_fehler_keine_titel_auf_geraet_gefunden), Toast.LENGTH_LONG);

							fehlermeldungtitelnichtvorhanden.show();
						}
					}

					eventHandled = true;
					break;
				default:
					eventHandled = true;
			}
		}
		return eventHandled;
	}

	/**
	 * zeigt den visualisierer mit den übergebenen Argumenten an
	 *
	 * @param interpret der zugehörige Interpret
	 * @param album das anzuzeigende Album
	 */
	public void startVisualisation(String interpret, String album)
	{
		//speichere Album und Interpret für die Visualisierung
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("Albumname", album);
		editor.putString("Interpretname", interpret);
		//speichere die ID der anzuzeigenden Visualisierung in den SharedPreferences
		editor.putInt("VisualisierungsID", 2);
		// commit writes synchronously, so album, artist and ID are stored before showVisualizer is
		// called.
		editor.commit();

		//rufe die Visualisierung auf
		((GlobalFragmentStarter) context).showVisualizer();
	}

	/**
	 * Wird bei einer Drehung des Bildschirmes aufgerufen (onSaveInstanceState). Dabei werden die markierten Elemente und die Position des ersten sichtbaren Elements gespeichert, die später wieder hergestellt werden können.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		DebugLog.log(getContext(), "AlbenFragment", "onSaveInstanceState");

		//Speichere die Position der zuletzt angeklickten Titel
		SparseBooleanArray checkedArray = listView.getCheckedItemPositions();

		// checkedPositions is a reused field, so it is cleared before being refilled. Only
		// positions below the adapter count are collected.
		checkedPositions.clear();

		//Wandle das Array zu einem ArrayList um, welches gespeichert werden soll
		for (int i = 0; i < listView.getAdapter().getCount(); i++)
		{
			if (checkedArray.get(i))
			{
				checkedPositions.add(i);
			}
		}

		outState.putIntegerArrayList(checkedTitlesKey, checkedPositions);
		//Speichere die aktuelle Listenposition
		outState.putInt(listPositionKey, listView.getFirstVisiblePosition());

		super.onSaveInstanceState(outState);

	}

	/**
	 * wird im AsyncTask dafür genutzt, um bei einer Bildschirmdrehung die markierten Elemente in der Liste wiederherzustellen
	 */
	public void restoreCheckedItems()
	{
		//wenn das Fragment wegen einer Drehung neu gestartet wurde, existierten vor der Drehung bereits Positionen,
		//die markiert waren. Diese werden hiermit wieder der Liste übermittelt, sodass sie angehakt sind.
		if ((checkedPositions != null) && (checkedPositions.size() > 0))
		{
			//gehe die Positionen durch
			for (int i = 0; i < checkedPositions.size(); i++)
			{
				//hake die im Array mit ausgewählten Positionen vorhandenen Elemente an
				listView.setItemChecked(checkedPositions.get(i), true);
			}

			//leere die Liste mit den markierten Elementen, da die zuvor markierten nun selektiert sind
			checkedPositions.clear();
		}
	}

	/**
	 * Setzt die Liste auf die gespeicherte Position des obersten sichtbaren Elements.
	 */
	public void restoreListPosition()
	{

		// setSelection makes listPosition the first visible row; 0 scrolls to the top.
		listView.setSelection(listPosition);

	}

	/**
	 * lädt die zuvor gespeicherte Position der Liste, in der zuvor der Nutzer war.
	 */
	private void loadListPosition()
	{
		// A stored position overrides the one from the bundle, and the key is then removed so it
		// applies only once. -1 means nothing was stored.
		if (context != null)
		{
			SharedPreferences sharedPref = context.getSharedPreferences("prefs", Activity.MODE_PRIVATE);
			//wenn keine Position gefunden wurde, kommt -1 zurück, d.h. die Position bleibt unverändert
			int storedPosition = sharedPref.getInt(PrefKeys.ALBUM_LIST_POSITION, -1);

			//wenn eine Position gespeichert wurde, so setze diese
			if (storedPosition != -1)
			{
				listPosition = storedPosition;
			}

			//lösche die gespeicherte Position
			sharedPref.edit().remove(PrefKeys.ALBUM_LIST_POSITION).commit();
		}

	}

	/*
	 * lädt die Alben im Hintergrund und befüllt danach die Liste
	 */
	private class LoadAlbumsTask extends AsyncTask<Void, Void, Void>
	{
		//erstellt eine lokale Liste mit Alben, um darin alle geladenen Alben zu speichern.
		ArrayList<Album> albums = null;

		/**
		 * The task's own albums field shadows the fragment's. The result reaches the fragment only
		 * through setAlbums in onPostExecute.
		 */
		@Override
		protected Void doInBackground(Void... params)
		{
			albums = loadAlbums();
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Order matters here. setAlbums comes first, then prepareList for listeners or the
			// empty text, then refreshAlbumList to fill the rows. Checks and the scroll position
			// are restored only once rows exist, and loadListPosition must run before
			// restoreListPosition.
			super.onPostExecute(result);

			//setze die ausgelesene Liste mit Alben
			setAlbums(albums);

			//Füge die ausgelesenen Informationen in die Listansicht ein
			prepareList();

			//aktualisiere die Liste mit den geladenen Alben
			refreshAlbumList();

			//stelle die vor einer Drehung markierten Elemente wieder her
			restoreCheckedItems();
			//setze die Liste auf die gespeicherte Position
			loadListPosition();
			restoreListPosition();

			//nur wenn das Fragment nicht nach einer Drehung wiederhergestellt wurde
			if (!rotated)
			{
				// Only a fresh start, not a recreation from a saved bundle, calls startSync.
				ClickGuard.startSync(context);
			}
		}
	}

	/**
	 * Adapter, der genutzt wird, um die Alben anzuzeigen.
	 */
	AlbumListAdapter adapter = null;

	/**
	 * Shared by the options menu and the action mode, so one guard window covers both.
	 */
	long lastClickTime = 0;

	/**
	 * Set during view creation: true when a saved bundle was present.
	 */
	boolean rotated;

}
