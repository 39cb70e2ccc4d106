package de.meltevo.free.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.meltevo.free.R;
import de.meltevo.free.cover.FeatureDatabase;
import de.meltevo.free.database.AlbumUrlDatabase;
import de.meltevo.free.model.Album;
import de.meltevo.free.model.Card;
import de.meltevo.free.model.Contact;
import de.meltevo.free.model.Download;
import de.meltevo.free.model.MediaInfo;
import de.meltevo.free.model.SongDetails;
import de.meltevo.free.player.PlayerService;
import de.meltevo.free.playlists.PlaylistsInhalte;
import de.meltevo.free.start.GlobalFragmentStarter;
import de.meltevo.free.warteliste.WartelisteStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers over the MediaStore external audio, playlist and image tables, the waitlist store
 * and the stored cover URLs. Only playOnService uses instance state.
 */
public class MediaLibrary {
	
	// PlayerService ServiceConnection
	ServiceConnection serviceConnection = null;
	PlayerService playerService = null;

	
	
	/** Lädt alle im externen Speicher befindlichen Audiodateien in eine Liste vom Typ MediaInfo und gibt diese Liste zurück.
	 **/
	public static final ArrayList<MediaInfo> getAllSongs(Context context){
		// Returns an empty list when the query yields no cursor. Only rows with is_music == 1 and
		// non-null title, artist, album and path are kept, sorted by title.
		ArrayList<MediaInfo> liste = new ArrayList<MediaInfo>();
        String[] columns = new String[]{"title", "artist", "album", "_data", "is_music", "_id", "duration"};
        Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Cursor audioCursor = context.getContentResolver().query(audioUri, columns, null, null, "title");
		int pairIsNew = 0;
		Map<String, String> mappedNames = new HashMap<String, String>();
		ArrayList<String> albums = new ArrayList<String>();
		ArrayList<String> artists = new ArrayList<String>();
		if(audioCursor != null){
			
			// Alle Zeilen durchgehen
            if(audioCursor.moveToFirst()){
                 
                    do {
                            
                            // Nur Musik berücksichtigen
                            if(audioCursor.getInt(audioCursor.getColumnIndex("is_music")) == 1){
                            
                            // MediaInfo ermitteln
                            MediaInfo buffer = new MediaInfo();
                            // coverPath later receives the stored cover URL.
                            buffer.setTitle(audioCursor.getString(audioCursor.getColumnIndex("title")));
                            buffer.setArtist(audioCursor.getString(audioCursor.getColumnIndex("artist")));
                            buffer.setAlbum(audioCursor.getString(audioCursor.getColumnIndex("album")));
                            buffer.setPath(audioCursor.getString(audioCursor.getColumnIndex("_data")));
                            buffer.setDuration(audioCursor.getInt(audioCursor.getColumnIndex("duration")));
                            // The _id column is read as long and narrowed to int for id;
                            // addSongsToPlaylist writes this value back as audio_id.
                            buffer.setId((int)audioCursor.getLong(audioCursor.getColumnIndex("_id")));
                            
                            
                            
                            // Wenn Dateiname oder Tag-ID null sind, MediaInfo nicht zur Liste hinzufügen:
                            if(buffer.getTitle() != null && buffer.getAlbum() != null && buffer.getArtist() != null && buffer.getPath() != null){
                            
                                    // Pfad der Audiodatei abspeichern
                            		int pfadCounter = (buffer.getPath().length()-1);
                            		int rechtsVon = -1;
                            		while((pfadCounter > 0) && rechtsVon == -1){
                            			if(buffer.getPath().charAt(pfadCounter) == '/'){
                            				rechtsVon = pfadCounter;
                            			}
                            			pfadCounter--;
                            		}
                                    // folder gets the folder of the file: everything before the
                                    // last slash, which the loop above finds scanning from the end
                                    // down to index 1. Example: "/storage/music/a.mp3" has its
                                    // last slash at 14, giving "/storage/music".
                                    buffer.setFolder(buffer.getPath().substring(0, rechtsVon));

                                    // MediaInfo zur Liste hinzufügen
                                    liste.add(buffer);
                                    
                                    // Wenn ein neues Album gefunden wurde
                                    if(!mappedNames.containsKey(buffer.getAlbum())){
                                    	// albums and artists are parallel lists holding each
                                    	// distinct (album, artist) pair once, in order of first
                                    	// appearance. mappedNames only records album names, so a
                                    	// known album still needs the scan below to tell whether
                                    	// the artist is new. Example: rows (A,x), (A,y), (A,x)
                                    	// give albums [A, A] and artists [x, y].
                                    	albums.add(buffer.getAlbum());
    	                                artists.add(buffer.getArtist());
    	                                mappedNames.put(buffer.getAlbum(), buffer.getAlbum());
                                    }
                                    // Wenn das Album schon bekannt ist, nur neue Kombinationen mit Interpret merken
                                    else {
                                    	// Here 1 means the pair is still new; finding the same
                                    	// album with the same artist resets it to 0.
                                    	pairIsNew = 1;
                                    	for(int i = 0; i < albums.size(); i++){
                                    		if((albums.get(i).equals(buffer.getAlbum())) && (artists.get(i).equals(buffer.getArtist()))){
                                    			pairIsNew = 0;
                                    		}
                                    	}
                                    	if(pairIsNew == 1){
                                    		albums.add(buffer.getAlbum());
	    	                                artists.add(buffer.getArtist());
                                    	}
                                    }
                            }
                            }
                            
                    } while(audioCursor.moveToNext());
            }
            audioCursor.close();
                
            // Festplattenordner-URLs der Albumcover heraussammeln und zu entsprechenden MediaInfo hinzufügen:
                ArrayList<String> coverUrls = getStoredUrls(context, albums, artists);
                // coverUrls is parallel to albums and artists, so j indexes all three lists. Every
                // kept song's own (album, artist) pair was recorded above, so the inner loop
                // always stops at that pair; the cover path becomes its stored URL or null.
                if(coverUrls != null){
                    for(int i = 0; i < liste.size(); i++){
                    	for(int j = 0; j < coverUrls.size(); j++){
                    		if((liste.get(i).getAlbum().equals(albums.get(j))) && (liste.get(i).getArtist().equals(artists.get(j)))){
                    			liste.get(i).setCoverPath(coverUrls.get(j));
                    			break;
                    		}
                    	}
                    }
                }
        
		}
		return liste;
	}
	
	
    /** Liest alle Titel einer bestimmten Playlist aus dem System aus und gibt eine ArrayList mit
     *  den entsprechenden MediaInfos zurück, anhand derer die Titel dann zum Beispiel zur Warteliste
     *  hinzugefügt werden können.
     **/
    public static final ArrayList<MediaInfo> getPlaylistSongs(Context context, long playlistId){
    	
    	// Lists the members of one playlist. The playlist row is queried first only to see whether
    	// it exists: with "_id=?" there is at most one row, and each pass of the outer loop reads
    	// the members of playlistId itself. An unknown id yields an empty list.
    	ArrayList<MediaInfo> audios = new ArrayList<MediaInfo>();
    	String[] columns = new String[] {"*"};
    	Uri playlistUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
    	ContentResolver resolver = context.getContentResolver();
    	String[] parameterValues = new String[] {""+playlistId};
    	Cursor playlistCursor = resolver.query(playlistUri, columns, "_id=?", parameterValues, null);
    	playlistCursor.moveToFirst();
    	Map<String, String> mappedNames = new HashMap<String, String>();
		ArrayList<String> albums = new ArrayList<String>();
		ArrayList<String> artists = new ArrayList<String>();
		int pairIsNew = 0;
    	
    	try{
    		
        	for(int i = 0; i < playlistCursor.getCount(); i++){
        		Cursor playlistMemberCursor = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), columns, null, null, null);
        		playlistMemberCursor.moveToFirst();
        		
        		for(int j = 0; j < playlistMemberCursor.getCount(); j++){
        			MediaInfo audio = new MediaInfo();
        			
        			audio.setTitle(playlistMemberCursor.getString(playlistMemberCursor.getColumnIndex("title")));
        			audio.setArtist(playlistMemberCursor.getString(playlistMemberCursor.getColumnIndex("artist")));
        			audio.setAlbum(playlistMemberCursor.getString(playlistMemberCursor.getColumnIndex("album")));
					audio.setPath(playlistMemberCursor.getString(playlistMemberCursor.getColumnIndex("_data")));
        			audio.setId(playlistMemberCursor.getInt(playlistMemberCursor.getColumnIndex("audio_id")));
        			audio.setDuration(playlistMemberCursor.getInt(playlistMemberCursor.getColumnIndex("duration")));
        			// playlistMemberId holds the member row's own _id, while id holds the
        			// song's audio_id. RemoveFromPlaylistTask deletes members by this value, so
        			// songs meant for removal from a playlist must come from here.
        			audio.setPlaylistMemberId(playlistMemberCursor.getInt(playlistMemberCursor.getColumnIndex("_id")));
        			
        			if((audio.getTitle() != null) && (audio.getArtist() != null) && (audio.getAlbum() != null) && (audio.getPath() != null)){
        				audios.add(audio);
        				
        				// Wenn ein neues Album gefunden wurde
                        if(!mappedNames.containsKey(audio.getAlbum())){
                        	mappedNames.put(audio.getAlbum(), audio.getAlbum());
                        	albums.add(audio.getAlbum());
                        	artists.add(audio.getArtist());
                        }
                        // Wenn das Album schon bekannt ist, nur neue Kombinationen mit Interpret merken
                        else {
                        	pairIsNew = 1;
                        	for(int k = 0; k < albums.size(); k++){
                        		if((albums.get(k).equals(audio.getAlbum())) && (artists.get(k).equals(audio.getArtist()))){
                        			pairIsNew = 0;
                        		}
                        	}
                        	if(pairIsNew == 1){
                        		albums.add(audio.getAlbum());
                        		artists.add(audio.getArtist());
                        	}
                        }
        			}
        			
        			playlistMemberCursor.moveToNext();
        		}
        		
        		playlistMemberCursor.close();
        		playlistCursor.moveToNext();
        	}
        	playlistCursor.close();
    	}
    	catch(Exception e){
    		// A failure while reading shows a toast; songs gathered before it are still returned
    		// with their cover URLs.
    		Toast.makeText(context, context.getString(R.string.global_fehler_playlist_nicht_abspielbar), Toast.LENGTH_LONG).show();
    	}
    	
            ArrayList<String> coverUrls = getStoredUrls(context, albums, artists);
            if(coverUrls != null){
                for(int i = 0; i < audios.size(); i++){
                	for(int j = 0; j < coverUrls.size(); j++){
                		if((audios.get(i).getAlbum().equals(albums.get(j))) && (audios.get(i).getArtist().equals(artists.get(j)))){
                			audios.get(i).setCoverPath(coverUrls.get(j));
                			break;
                		}
                	}
                }
            }
		
		
		return audios;
    }

    /** Liest alle Titel der Playlists mit den übergebenen IDs aus dem System aus und gibt eine ArrayList mit
     *  den entsprechenden MediaInfos zurück, anhand derer die Titel dann zum Beispiel zur Warteliste
     *  hinzugefügt werden können.
     **/
    public static final ArrayList<MediaInfo> getSongsOfPlaylists(Context context, ArrayList<Long> ids){
    	
    	// Same as getPlaylistSongs, but for several playlists in ascending _id order, their
    	// members appended one after another. playlistMemberId is not filled here.
    	ArrayList<MediaInfo> audios = new ArrayList<MediaInfo>();
    	String[] columns = new String[] {"*"};
    	String conditions = "";
    	// One "_id=?" placeholder per id joined by OR, with one string argument each; ids [3, 7]
    	// give "_id=? OR _id=?" with ["3", "7"].
    	for(int i = 0; i < ids.size(); i++){
    		conditions += "_id=?";
        	if(i < (ids.size()-1)){
        		conditions += " OR ";
        	}
    	}
    	String[] parameterValues = new String[ids.size()];
    	for(int i = 0; i < ids.size(); i++){
    		parameterValues[i] = String.valueOf(ids.get(i));
    	}
    	Uri playlistUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
    	ContentResolver resolver = context.getContentResolver();
    	Cursor playlistCursor = resolver.query(playlistUri, columns, conditions, parameterValues, "_id");
    	playlistCursor.moveToFirst();
		Map<String, String> mappedNames = new HashMap<String, String>();
		ArrayList<String> albums = new ArrayList<String>();
		ArrayList<String> artists = new ArrayList<String>();
		int pairIsNew = 0;
    	
    	try{
    		
        	for(int i = 0; i < playlistCursor.getCount(); i++){
        		// Members are read from each returned playlist row's own _id.
        		Cursor playlistMemberCursor = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistCursor.getLong(playlistCursor.getColumnIndex("_id"))), columns, null, null, null);
        		playlistMemberCursor.moveToFirst();
        		
        		for(int j = 0; j < playlistMemberCursor.getCount(); j++){
        			MediaInfo audio = new MediaInfo();
        			
					audio.setTitle(playlistMemberCursor.getString(playlistMemberCursor.getColumnIndex("title")));
					audio.setArtist(playlistMemberCursor.getString(playlistMemberCursor.getColumnIndex("artist")));
					audio.setAlbum(playlistMemberCursor.getString(playlistMemberCursor.getColumnIndex("album")));
					audio.setPath(playlistMemberCursor.getString(playlistMemberCursor.getColumnIndex("_data")));
					audio.setId(playlistMemberCursor.getInt(playlistMemberCursor.getColumnIndex("audio_id")));
					audio.setDuration(playlistMemberCursor.getInt(playlistMemberCursor.getColumnIndex("duration")));
        			
        			if((audio.getTitle() != null) && (audio.getArtist() != null) && (audio.getAlbum() != null) && (audio.getPath() != null)){
        				audios.add(audio);
        				
        				// Wenn ein neues Album gefunden wurde
                        if(!mappedNames.containsKey(audio.getAlbum())){
                        	mappedNames.put(audio.getAlbum(), audio.getAlbum());
                        	albums.add(audio.getAlbum());
                        	artists.add(audio.getArtist());
                        }
                        // Wenn das Album schon bekannt ist, nur neue Kombinationen mit Interpret merken
                        else {
                        	pairIsNew = 1;
                        	for(int k = 0; k < albums.size(); k++){
                        		if((albums.get(k).equals(audio.getAlbum())) && (artists.get(k).equals(audio.getArtist()))){
                        			pairIsNew = 0;
                        		}
                        	}
                        	if(pairIsNew == 1){
                        		albums.add(audio.getAlbum());
                        		artists.add(audio.getArtist());
                        	}
                        }
        			}
        			
        			playlistMemberCursor.moveToNext();
        		}
        		
        		playlistMemberCursor.close();
        		playlistCursor.moveToNext();
        	}
        	playlistCursor.close();
    	}
    	catch(Exception e){
    		Toast.makeText(context, "Die Playlisten konnte leider nicht zur Warteliste hinzugefügt werden.", Toast.LENGTH_LONG).show();
    	}
    	
         ArrayList<String> coverUrls = getStoredUrls(context, albums, artists);
         if(coverUrls != null){
             for(int i = 0; i < audios.size(); i++){
             	for(int j = 0; j < coverUrls.size(); j++){
             		if((audios.get(i).getAlbum().equals(albums.get(j))) && (audios.get(i).getArtist().equals(artists.get(j)))){
             			audios.get(i).setCoverPath(coverUrls.get(j));
             			break;
             		}
             	}
             }
         }
		
		return audios;
    }
	
    /** Lädt alle im Speicher befindlichen Audio-Playlists in eine ArrayList<Download>.
     **/
	public static final ArrayList<Download> getPlaylists(Context context){
		// Playlists with a null name are left out. Sorted by name ascending.
		ArrayList<Download> playlists = new ArrayList<Download>();
    	String[] columns = new String[] {"*"};
    	
    	Uri audioUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
    	ContentResolver resolver = context.getContentResolver();
    	Cursor playlistCursor = resolver.query(audioUri, columns, null, null, "name ASC");
    	playlistCursor.moveToFirst();
    	
    	for(int i = 0; i < playlistCursor.getCount(); i++){
    		Download playlist = new Download();
    		// _id is read as int and widened to long.
    		playlist.setId(playlistCursor.getInt(playlistCursor.getColumnIndex("_id")));
    		playlist.setName(playlistCursor.getString(playlistCursor.getColumnIndex("name")));
    		
    		if(playlist.getName() != null){
    			Cursor tracksCursor = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.getId()), new String[]{ "title" }, null, null, null);
    			playlist.setTrackCount(tracksCursor.getCount());
    			tracksCursor.moveToFirst();
    			// Preview rule: more than one member gives the first two titles followed by ",
    			// ..." even when there are exactly two, e.g. "A, B, ..."; one member gives its
    			// title alone; none gives "-".
    			if(playlist.getTrackCount() > 1){
    				playlist.setPreview(tracksCursor.getString(tracksCursor.getColumnIndex("title")) + ", ");
    				tracksCursor.moveToNext();
    				playlist.setPreview(playlist.getPreview() + tracksCursor.getString(tracksCursor.getColumnIndex("title")) + ", ...");
    			}
    			else if(playlist.getTrackCount() == 1){
    				playlist.setPreview("" + tracksCursor.getString(tracksCursor.getColumnIndex("title")));
    			}
    			else {
    				playlist.setPreview("-");
    			}
    			playlists.add(playlist);
    			tracksCursor.close();
    		}
    		
    		playlistCursor.moveToNext();
    	}
    	
    	playlistCursor.close();
		return playlists;
	}
	
	/** Ermittelt alle Künstler auf dem Gerät, die Musik im externen Speicher besitzen. Diese werden in einer ArrayList<Contact> 
	 *  abgespeichert und zurückgegeben.
	 **/
	public static final ArrayList<Contact> getArtists(Context context){
		
		// One Contact per distinct artist, taken from the artist's first music row in artist
		// order, with the stored cover URL for that album and artist or null. Any exception while
		// reading returns null instead of a list.
		ArrayList<Contact> listeNoPhoto = new ArrayList<Contact>();
        String[] columns = new String[]{"artist", "title", "album", "is_music"};
        Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Cursor audioCursor = context.getContentResolver().query(audioUri, columns, null, null, "artist");
		Map<String, String> schongesucht = new HashMap<String, String>();
		
		if(audioCursor != null){
			
			try {
			
			// Alle Zeilen durchgehen
            if(audioCursor.moveToFirst()){
                 
                    do {
                            
                            // Künstler ermitteln
                            if(((audioCursor.getInt(audioCursor.getColumnIndex("is_music"))) == 1) && (!(schongesucht.containsKey(audioCursor.getString(audioCursor.getColumnIndex("artist")))))){
                            	
	                        	String artistName = audioCursor.getString(audioCursor.getColumnIndex("artist"));
	                            Contact buffer = new Contact();
	                            buffer.setName(artistName);
	                            buffer.setSampleAlbum(audioCursor.getString(audioCursor.getColumnIndex("album")));
	                            buffer.setSampleTitle(audioCursor.getString(audioCursor.getColumnIndex("title")));
	                            
	                            
	                            // Wenn Werte null sind, Künstler nicht zur Liste hinzufügen:
	                            if(buffer.getName() != null && buffer.getSampleAlbum() != null && buffer.getSampleTitle() != null){
	                            
	                                    // Künstler wird zur Liste hinzugefügt
	                                    listeNoPhoto.add(buffer);
	                                    // The artist is marked as done only once a Contact is
	                                    // added, so an artist whose first row lacks album or title
	                                    // is tried again on their next row.
	                                    schongesucht.put(artistName, artistName);
	                            }
                            }
                            
                    } while(audioCursor.moveToNext());
            }
			} 
			catch (Exception e){
				e.printStackTrace();
				return null;
			}
            audioCursor.close();
                
            // Festplattenordner-URLs der Albumcover heraussammeln und zu entsprechenden Künstlern hinzufügen:
        	ArrayList<String> albumsFake = new ArrayList<String>();
        	ArrayList<String> artistsFake = new ArrayList<String>();
        	for(int i = 0; i < listeNoPhoto.size(); i++){
        		albumsFake.add(listeNoPhoto.get(i).getSampleAlbum());
        		artistsFake.add(listeNoPhoto.get(i).getName());
        	}
        	// albumsFake and artistsFake are built from listeNoPhoto in order, so index i of
        	// coverUrls belongs to Contact i.
        	ArrayList<String> coverUrls = getStoredUrls(context, albumsFake, artistsFake);
            if(coverUrls != null){
                for(int i = 0; i < coverUrls.size(); i++){
                        listeNoPhoto.get(i).setCoverPath(coverUrls.get(i));
                }
            }
		}
		return listeNoPhoto;
	}
	
	/** Ermittelt alle Alben auf dem Gerät, die Musik im externen Speicher beinhalten. Diese werden in einer ArrayList<Album> 
	 *  abgespeichert und zurückgegeben.
	 **/
	public static final ArrayList<Album> getAlbums(Context context){
		
		// One Album per distinct (album, artist) pair, its sample title the first row seen for
		// that pair. Rows with a null album are skipped. An exception ends the scan silently and
		// keeps what was gathered so far.
		ArrayList<Album> listeNoPhoto = new ArrayList<Album>();
        String[] columns = new String[]{"album", "artist", "title", "is_music"};
        Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Cursor audioCursor = context.getContentResolver().query(audioUri, columns, null, null, "album");
		Map<String, String> schongesucht = new HashMap<String, String>();
		
		if(audioCursor != null){
			
			try {
			
			// Alle Zeilen durchgehen
            if(audioCursor.moveToFirst()){
                 
                    do {
                    	boolean neuerEintrag = true;
                            
                            // Album ermitteln
                            if((audioCursor.getInt(audioCursor.getColumnIndex("is_music")) == 1)){
                            	
	                    		String albumName = audioCursor.getString(audioCursor.getColumnIndex("album"));
	                    		if(albumName != null){
	                            	
	                            	// Checken, ob das Album bereits gefunden wurde bzw. verarbeitet wird:
	                    			if(schongesucht.containsKey(albumName) == false){
	                                	
	                                    Album buffer = new Album();
	                                    buffer.setAlbumName(albumName);
	                                    buffer.setInterpret(audioCursor.getString(audioCursor.getColumnIndex("artist")));
	                                    buffer.setSampleTitle(audioCursor.getString(audioCursor.getColumnIndex("title")));
	                                    
	                                    // Album wird zur Liste hinzugefügt
	                                    listeNoPhoto.add(buffer);
	                                    // schongesucht only records album names; the artist check
	                                    // happens in the else branch.
	                                    schongesucht.put(albumName, albumName);
	                                    
	                    			}
	                    			
	                                // Ansonsten sicherstellen, dass das Album ganz sicher noch nicht in der Liste drin is:
	                    			else {
	                    				String artist = audioCursor.getString(audioCursor.getColumnIndex("artist"));
	                    				
	                    				// Nur die zuletzt hinzugefügten Einträge mit demselben Albumnamen prüfen
	                    				for(int i = listeNoPhoto.size()-1; ((i > -1) && (neuerEintrag) && listeNoPhoto.get(i).getAlbumName().equals(albumName)); i--){
	                        					
                                  	        // Gleiches Album vom gleichen Interpreten nicht doppelt erfassen:
	                        				if(listeNoPhoto.get(i).getInterpret().equals(artist)){
	                        					
		                        				// Neuer Eintrag darf nicht erfasst werden
		                        				neuerEintrag = false;
	                    					
	                        				}
                        				
	                    				}
	                    			
	                    				if(neuerEintrag){
			                                Album buffer = new Album();
			                                buffer.setAlbumName(albumName);
			                                buffer.setInterpret(audioCursor.getString(audioCursor.getColumnIndex("artist")));
			                                buffer.setSampleTitle(audioCursor.getString(audioCursor.getColumnIndex("title")));
			                                
			                                // Album wird zur Liste hinzugefügt
			                                listeNoPhoto.add(buffer);
	                    				}
	                    			}
	                            }
                            }
                            
                    } while(audioCursor.moveToNext());
            }
			} 
			catch (Exception e){
			}
                
            // Festplattenordner-URLs der Albumcover heraussammeln und zu entsprechenden Alben hinzufügen:
        	ArrayList<String> albumsFake = new ArrayList<String>();
        	ArrayList<String> artistsFake = new ArrayList<String>();
        	for(int i = 0; i < listeNoPhoto.size(); i++){
        		albumsFake.add(listeNoPhoto.get(i).getAlbumName());
        		artistsFake.add(listeNoPhoto.get(i).getInterpret());
        	}
        	// Built from listeNoPhoto in order, so coverUrls index i belongs to album i.
        	ArrayList<String> coverUrls = getStoredUrls(context, albumsFake, artistsFake);
            if(coverUrls != null){
                for(int i = 0; i < coverUrls.size(); i++){
                        listeNoPhoto.get(i).setCoverPath(coverUrls.get(i));
                }
            }
            audioCursor.close();
		}
		return listeNoPhoto;
	}
	
	/** Ermittelt alle Alben auf dem Gerät, die Musik im externen Speicher beinhalten. Diese werden in einer ArrayList<Album> 
	 *  abgespeichert und zurückgegeben. Im Gegensatz zu getAlbums() werden hier die Pfade ohne Dateinamen in 
	 *  folder gespeichert.
	 **/
	public static final ArrayList<Album> getAlbumsWithPaths(Context context){
		
		// Like getAlbums, but folder holds the folder of the first file seen for each pair and no
		// cover URLs are looked up. folder stays unset when the path is null. attachAlbumArt matches
		// on this folder.
		ArrayList<Album> listeNoPhoto = new ArrayList<Album>();
        String[] columns = new String[]{"album", "_data", "artist", "title", "is_music"};
        Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Cursor audioCursor = context.getContentResolver().query(audioUri, columns, null, null, "album");
		Map<String, String> schongesucht = new HashMap<String, String>();
		
		if(audioCursor != null){
			
			try {
			
			// Alle Zeilen durchgehen
            if(audioCursor.moveToFirst()){
                 
                    do {
                    	boolean neuerEintrag = true;
                            
                            // Album ermitteln
                            if((audioCursor.getInt(audioCursor.getColumnIndex("is_music")) == 1)){
                            	
	                    		String albumName = audioCursor.getString(audioCursor.getColumnIndex("album"));
	                    		if(albumName != null){
	                            	
	                            	// Checken, ob das Album bereits gefunden wurde bzw. verarbeitet wird:
	                    			if(schongesucht.containsKey(albumName) == false){
	                                	
	                                    Album buffer = new Album();
	                                    buffer.setAlbumName(albumName);
	                                    buffer.setInterpret(audioCursor.getString(audioCursor.getColumnIndex("artist")));
	                                    buffer.setSampleTitle(audioCursor.getString(audioCursor.getColumnIndex("title")));
	                                    String fullUrl = audioCursor.getString(audioCursor.getColumnIndex("_data"));
                                        if(fullUrl != null){
                                        	int pfadCounter = (fullUrl.length()-1);
                                        	int abHier = -1;
                                        	while((pfadCounter > 0) && abHier == -1){
                                        		if(fullUrl.charAt(pfadCounter) == '/'){
                                        			abHier = pfadCounter;
                                        		}
                                        		pfadCounter--;
                                        	}
                                        	// Example: "/storage/music/a.mp3" gives folder
                                        	// "/storage/music".
                                        	buffer.setFolder(fullUrl.substring(0, abHier));
                                        }
	                                    
	                                    // Album wird zur Liste hinzugefügt
	                                    listeNoPhoto.add(buffer);
	                                    schongesucht.put(albumName, albumName);
	                                    
	                    			}
	                    			
	                                // Ansonsten sicherstellen, dass das Album ganz sicher noch nicht in der Liste drin is:
	                    			else {
	                    				String artist = audioCursor.getString(audioCursor.getColumnIndex("artist"));
	                    				
	                    				// Nur die zuletzt hinzugefügten Einträge mit demselben Albumnamen prüfen
	                    				for(int i = listeNoPhoto.size()-1; ((i > -1) && (neuerEintrag) && listeNoPhoto.get(i).getAlbumName().equals(albumName)); i--){
	                        					
                                  	        // Gleiches Album vom gleichen Interpreten nicht doppelt erfassen:
	                        				if(listeNoPhoto.get(i).getInterpret().equals(artist)){
		                                    
		                                    	// Neuer Eintrag darf nicht erfasst werden
		                        				neuerEintrag = false;
	                    					
	                        				}
                        				
	                    				}
	                    			
	                    				if(neuerEintrag){
				                            Album buffer = new Album();
				                            buffer.setAlbumName(albumName);
				                            buffer.setInterpret(artist);
				                            buffer.setSampleTitle(audioCursor.getString(audioCursor.getColumnIndex("title")));
				                            String fullUrl = audioCursor.getString(audioCursor.getColumnIndex("_data"));
	                                        if(fullUrl != null){
	                                        	int pfadCounter = (fullUrl.length()-1);
	                                        	int abHier = -1;
	                                        	while((pfadCounter > 0) && abHier == -1){
	                                        		if(fullUrl.charAt(pfadCounter) == '/'){
	                                        			abHier = pfadCounter;
	                                        		}
	                                        		pfadCounter--;
	                                        	}
	                                        	buffer.setFolder(fullUrl.substring(0, abHier));
	                                        }
				                            
				                            // Album wird zur Liste hinzugefügt
				                            listeNoPhoto.add(buffer);
	                    				}
	                    			}
	                            }
                            }
                            
                    } while(audioCursor.moveToNext());
            }
			} 
			catch (Exception e){
			}
            
            audioCursor.close();
		}
		return listeNoPhoto;
	}
	
	/** Ermittelt alle Ordner auf dem Gerät, die Musik im externen Speicher beinhalten. Diese werden in einer ArrayList<Card> 
	 *  abgespeichert und zurückgegeben. Dabei sind nur Titles mit ihren Ordnern als Header, der Ordnerpfad und zu diesem Ordner 
	 *  zugehörige Beispieltitel möglich.
	 **/
	public static final ArrayList<Card> getFolders(Context context){
		
		// One Card per music folder: the sample title and album of the first usable file in it,
		// the stored cover URL for that file's album and artist or null.
		ArrayList<Card> listeNoPhoto = new ArrayList<Card>();
		ArrayList<String> albums = new ArrayList<String>();
		ArrayList<String> artists = new ArrayList<String>();
        String[] columns = new String[]{"_data", "artist", "album", "title", "is_music"};
        Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Cursor audioCursor = context.getContentResolver().query(audioUri, columns, null, null, "_data");
		Map<String, String> schongesucht = new HashMap<String, String>();
		
		if(audioCursor != null){
			
			try {
			
			// Alle Zeilen durchgehen
            if(audioCursor.moveToFirst()){
                 
                    do {
                            
                            // Ordnerkarte ermitteln
                            if((audioCursor.getInt(audioCursor.getColumnIndex("is_music")) == 1)){
                            	
	                    		String pfad = audioCursor.getString(audioCursor.getColumnIndex("_data"));
	                    		
	                    		if(pfad != null){
	                            	
	                    			int pfadCounter = pfad.length()-1;
	                            	int abOdrHier = -1;
	                            	while(!(abOdrHier > -1) && (pfadCounter > 0)){
	                            		if(pfad.charAt(pfadCounter) == '/'){
	                            			abOdrHier = pfadCounter;
	                            		}
	                            		pfadCounter--;
	                            	}
	                            	// Folder of the file: everything before the last slash,
	                            	// searched from the end down to index 1.
	                            	pfad = pfad.substring(0, abOdrHier);
	                            	
	                            	// Checken, ob der Ordner bereits gefunden wurde:
	                    			if(schongesucht.containsKey(pfad) == false){
	                                	
	                                    Card buffer = new Card();
	                                    int differenzCounter = pfad.length()-1;
	                                    int differenz = -1;
	                                    while((differenz == -1) && (differenzCounter > 0)){
	                                    	if(pfad.charAt(differenzCounter) == '/'){
	                                    		differenz = differenzCounter;
	                                    	}
	                                    	differenzCounter--;
	                                    }
	                                    // header keeps the leading slash: "/storage/music/rock"
	                                    // gives "/rock".
	                                    String header = pfad.substring(differenz, pfad.length());
	                                    buffer.setName(header);
	                                    buffer.setPath(pfad);
	                                    buffer.setSampleTitle(audioCursor.getString(audioCursor.getColumnIndex("title")));
	                                    buffer.setSampleAlbum(audioCursor.getString(audioCursor.getColumnIndex("album")));
	                                    
	                                    // The folder is marked only once a card is added, so a
	                                    // folder whose first file lacks title or album is tried
	                                    // again with its next file.
	                                    if(buffer.getPath() != null && buffer.getSampleTitle() != null && buffer.getSampleAlbum() != null){
	                                    	
		                                    // Karte wird zur Liste hinzugefügt
		                                    listeNoPhoto.add(buffer);
		                                    // albums and artists grow only together with
		                                    // listeNoPhoto, keeping coverUrls index i aligned with
		                                    // card i.
		                                    albums.add(audioCursor.getString(audioCursor.getColumnIndex("album")));
		                                    artists.add(audioCursor.getString(audioCursor.getColumnIndex("artist")));
		                                    schongesucht.put(pfad, pfad);
	                                    }
	                                    
	                    			}
	                            }
                            }
                            
                    } while(audioCursor.moveToNext());
            }
			} 
			catch (Exception e){
			}
            
            audioCursor.close();
                
            // Festplattenordner-URLs der Albumcover heraussammeln und zu entsprechenden Ordnerkarten hinzufügen:
            ArrayList<String> coverUrls = getStoredUrls(context, albums, artists);
            if(coverUrls != null){
                for(int i = 0; i < coverUrls.size(); i++){
                        listeNoPhoto.get(i).setCoverPath(coverUrls.get(i));
                }
            }
		}
		return listeNoPhoto;
	}
	
	/** Lädt alle im externen Speicher befindlichen Audiodateien mit den angegebenen Künstlernamen in eine Liste vom Typ MediaInfo und gibt diese Liste zurück.
	 **/
	public static ArrayList<MediaInfo> getSongsByArtists(Context context, ArrayList<String> artists){
		// Songs by any of the given artists, sorted by artist. One "artist=?" placeholder per name
		// joined by OR; ["X", "Y"] gives "artist=? OR artist=?" with arguments ["X", "Y"]. Rows
		// need non-null artist, album, title and path. Exceptions end the scan silently with what
		// was gathered.
		ArrayList<MediaInfo> liste = new ArrayList<MediaInfo>();
		ArrayList<String> albums = new ArrayList<String>();
		ArrayList<String> artistc = new ArrayList<String>();
        String[] columns = new String[]{"artist", "title", "album", "_data", "_id", "is_music", "duration"};
        Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String musicCondition = "";
        for(int i = 0; i < artists.size(); i++){
        	musicCondition += "artist=?";
        	if(i < (artists.size()-1)){
        		musicCondition += " OR ";
        	}
        }
        String[] musicConditionParams = new String[artists.size()];
        for(int i = 0; i < artists.size(); i++){
        	musicConditionParams[i] = artists.get(i);
        }
        
		Cursor audioCursor = context.getContentResolver().query(audioUri, columns, musicCondition, musicConditionParams, "artist");
		Map<String, String> mappedNames = new HashMap<String, String>();
		try{
			if(audioCursor.moveToFirst()){
					do {
							
							// MediaInfo ermitteln
							if((audioCursor.getInt(audioCursor.getColumnIndex("is_music"))) == 1){
								
								String artistName = audioCursor.getString(audioCursor.getColumnIndex("artist"));
								
								if(artistName != null){
		
									MediaInfo buffer = new MediaInfo();
									buffer.setArtist(artistName);
									buffer.setAlbum(audioCursor.getString(audioCursor.getColumnIndex("album")));
									buffer.setTitle(audioCursor.getString(audioCursor.getColumnIndex("title")));
									buffer.setDuration(audioCursor.getInt(audioCursor.getColumnIndex("duration")));
									buffer.setId(audioCursor.getInt(audioCursor.getColumnIndex("_id")));
									buffer.setPath(audioCursor.getString(audioCursor.getColumnIndex("_data")));
									
									// Wenn Dateiname oder Tag-ID null sind, MediaInfo nicht zur Liste hinzufügen:
									if(buffer.getAlbum() != null && buffer.getTitle() != null && buffer.getPath() != null){
										
										// Same pair bookkeeping as in getAllSongs: each (album,
										// artist) once, in order of first appearance.
										if(!mappedNames.containsKey(buffer.getAlbum())){
											mappedNames.put(buffer.getAlbum(), buffer.getAlbum());
											albums.add(buffer.getAlbum());
											artistc.add(buffer.getArtist());
										}
										else {
											boolean taken = false;
											for(int i = 0; (i < albums.size()) && !taken; i++){
												if((albums.get(i).equals(buffer.getAlbum()) && (artistc.get(i).equals(buffer.getArtist())))){
													taken = true;
												}
											}
											if(!taken){
												albums.add(buffer.getAlbum());
												artistc.add(buffer.getArtist());
											}
										}
										
										// MediaInfo zur Liste hinzufügen
										liste.add(buffer);
										
									}
								}
							}
							
					} while(audioCursor.moveToNext());
			}
		}
		catch(Exception e){
	
		}
		audioCursor.close();		
                
			// Festplattenordner-URLs der Albumcover heraussammeln und zu entsprechenden MediaInfo hinzufügen:
				ArrayList<String> coverUrls = getStoredUrls(context, albums, artistc);
				if(coverUrls != null){
					for(int i = 0; i < liste.size(); i++){
						for(int j = 0; j < coverUrls.size(); j++){
		                		if((liste.get(i).getAlbum().equals(albums.get(j))) && (liste.get(i).getArtist().equals(artistc.get(j)))){
		                			liste.get(i).setCoverPath(coverUrls.get(j));
		                			break;
		                		}
						}
					}
				}
		
		return liste;
	}
	
	/** Lädt alle im externen Speicher befindlichen Audiodateien mit den angegebenen Albennamen und Künstlernamen in eine Liste vom Typ MediaInfo und gibt diese Liste zurück.
	 **/
	public static ArrayList<MediaInfo> getSongsByAlbums(Context context, ArrayList<String> albums, ArrayList<String> artists){
		// Songs matching any given (album, artist) pair, sorted by album. albums and artists are
		// parallel: artists must have at least as many entries as albums, and neither may hold
		// null, since getStoredUrls calls equals on them.
		ArrayList<MediaInfo> liste = new ArrayList<MediaInfo>();
        String[] columns = new String[]{"artist", "title", "album", "_data", "_id", "is_music", "duration"};
        Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String musicCondition = "";
        for(int i = 0; i < albums.size(); i++){
        	musicCondition += "(album=? AND artist=?)";
        	if(i < (albums.size()-1)){
        		musicCondition += " OR ";
        	}
        }
        // Parameters alternate album and artist to fill each "(album=? AND artist=?)" in order;
        // albums [A, B] with artists [x, y] give [A, x, B, y].
        String[] musicConditionParams = new String[albums.size()*2];
        for(int i = 0; i < albums.size(); i++){
        	musicConditionParams[i*2] = albums.get(i);
        	musicConditionParams[i*2+1] = artists.get(i);
        }
        
		Cursor audioCursor = context.getContentResolver().query(audioUri, columns, musicCondition, musicConditionParams, "album");
		try{
			if(audioCursor.moveToFirst()){
					do {
							
							// MediaInfo ermitteln
							if((audioCursor.getInt(audioCursor.getColumnIndex("is_music"))) == 1){
								
								String artistName = audioCursor.getString(audioCursor.getColumnIndex("artist"));
								
		
									MediaInfo buffer = new MediaInfo();
									buffer.setArtist(artistName);
									buffer.setAlbum(audioCursor.getString(audioCursor.getColumnIndex("album")));
									buffer.setTitle(audioCursor.getString(audioCursor.getColumnIndex("title")));
									buffer.setDuration(audioCursor.getInt(audioCursor.getColumnIndex("duration")));
									buffer.setId(audioCursor.getInt(audioCursor.getColumnIndex("_id")));
									buffer.setPath(audioCursor.getString(audioCursor.getColumnIndex("_data")));
									
									// Wenn Dateiname oder Tag-ID null sind, MediaInfo nicht zur Liste hinzufügen:
									if(buffer.getArtist() != null && buffer.getAlbum() != null && buffer.getTitle() != null && buffer.getPath() != null){
										
										// MediaInfo zur Liste hinzufügen
										liste.add(buffer);
										
									}
							}
							
					} while(audioCursor.moveToNext());
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		audioCursor.close();		
                
		// Festplattenordner-URLs der Albumcover heraussammeln und zu entsprechenden MediaInfo hinzufügen:
		ArrayList<String> coverUrls = getStoredUrls(context, albums, artists);
		if(coverUrls != null){
			for(int i = 0; i < liste.size(); i++){
				for(int j = 0; j < coverUrls.size(); j++){
	            		if((liste.get(i).getAlbum().equals(albums.get(j))) && (liste.get(i).getArtist().equals(artists.get(j)))){
	            			liste.get(i).setCoverPath(coverUrls.get(j));
	            			break;
	            		}
				}
			}
		}
		
		return liste;
	}

	
	/** Lädt alle im externen Speicher befindlichen Audiodateien mit den angegebenen Pfaden in eine Liste vom Typ MediaInfo und gibt diese Liste zurück.
	 **/
	public static ArrayList<MediaInfo> getSongsByPaths(Context context, ArrayList<String> pfade){
		// Hochkommas für die SQL-Bedingung maskieren
		ArrayList<String> maskiertePfade = new ArrayList<String>();
		// Paths go into the SQL text as literals, so each single quote is doubled to stay inside
		// the string: O'Brien becomes O''Brien.
		for(int i = 0; i < pfade.size(); i++){
			maskiertePfade.add((pfade.get(i) + "/").replace("'", "''"));
		}
		ArrayList<MediaInfo> liste = new ArrayList<MediaInfo>();
		ArrayList<String> albums = new ArrayList<String>();
		ArrayList<String> artists = new ArrayList<String>();
		String musicCondition = "";
		for(int i = 0; i < maskiertePfade.size(); i++){
			// LIKE '%...%' matches any _data containing the path with its closing slash, so a folder
			// path returns every file below it, and "/music/a" does not match "/music/ab.mp3". % and _
			// inside a path act as wildcards.
			musicCondition += "_data LIKE '%"+maskiertePfade.get(i)+"%'";
			if(i < (maskiertePfade.size()-1)){
				musicCondition += " OR ";
			}
		}
		
        String[] columns = new String[]{"artist", "title", "_data", "_id", "album", "_data", "is_music", "duration"};
        Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// No selection arguments: the paths are already inside musicCondition.
		Cursor audioCursor = context.getContentResolver().query(audioUri, columns, musicCondition, null, "_data");
		boolean taken = false;
		Map<String, String> mappedNames = new HashMap<String, String>();
		try{
			if(audioCursor.moveToFirst()){
					do {
							
							// MediaInfo ermitteln
							if((audioCursor.getInt(audioCursor.getColumnIndex("is_music"))) == 1){
							
								String artist = audioCursor.getString(audioCursor.getColumnIndex("artist"));
								
								if(artist != null){
		
									MediaInfo buffer = new MediaInfo();
									buffer.setArtist(artist);
									buffer.setAlbum(audioCursor.getString(audioCursor.getColumnIndex("album")));
									buffer.setTitle(audioCursor.getString(audioCursor.getColumnIndex("title")));
									buffer.setDuration(audioCursor.getInt(audioCursor.getColumnIndex("duration")));
									buffer.setId(audioCursor.getInt(audioCursor.getColumnIndex("_id")));
									buffer.setPath(audioCursor.getString(audioCursor.getColumnIndex("_data")));
									
									// Wenn Dateiname oder Tag-ID null sind, MediaInfo nicht zur Liste hinzufügen:
									if(buffer.getAlbum() != null && buffer.getTitle() != null && buffer.getPath() != null){
										
										// MediaInfo zur Liste hinzufügen
										liste.add(buffer);
										
										if(!mappedNames.containsKey(buffer.getAlbum())){
											mappedNames.put(buffer.getAlbum(), buffer.getAlbum());
											albums.add(buffer.getAlbum());
											artists.add(buffer.getArtist());
										}
										else {
											taken = false;
											for(int i = 0; (i < albums.size()) && !taken; i++){
												if((albums.get(i).equals(buffer.getAlbum()) && (artists.get(i).equals(buffer.getArtist())))){
													taken = true;
												}
											}
											if(!taken){
												albums.add(buffer.getAlbum());
												artists.add(buffer.getArtist());
											}
										}
										
									}
								}
							}
							
					} while(audioCursor.moveToNext());
			}
		}
		catch(Exception e){
	
		}
		audioCursor.close();
		
		
                
                // Festplattenordner-URLs der Albumcover heraussammeln und zu entsprechenden MediaInfo hinzufügen:
        			ArrayList<String> coverUrls = getStoredUrls(context, albums, artists);
        			if(coverUrls != null){
        				for(int i = 0; i < liste.size(); i++){
        					for(int j = 0; j < coverUrls.size(); j++){
		        					if((liste.get(i).getAlbum().equals(albums.get(j))) && (liste.get(i).getArtist().equals(artists.get(j)))){
		        						liste.get(i).setCoverPath(coverUrls.get(j));
		        						break;
		        					}
        					}
        				}
        			}
		
		return liste;
	}
	
	/** Lädt alle im externen Speicher befindlichen Audiodateien, deren Titel, Album oder Interpret den angegeben Suchbegriff enthalten in eine Liste vom Typ MediaInfo und gibt diese Liste zurück.
	 **/
	public static ArrayList<MediaInfo> searchSongs(Context context, String suchbegriff){
		// Songs whose title, artist or album contains the term, in provider order. Unlike the
		// other readers, the file path may be null here. A query that throws SQLiteException
		// yields an empty list.
		ArrayList<MediaInfo> liste = new ArrayList<MediaInfo>();
        String[] columns = new String[]{"artist", "title", "_data", "_id", "album", "_data", "is_music", "duration"};
        Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Suchbegriff als Parameter übergeben
        String conditions = "title LIKE (?) OR artist LIKE (?) OR album LIKE (?)";
        // The term is bound as a parameter, so quotes need no escaping, but % and _ typed by the
        // user still act as LIKE wildcards.
        String suchmuster = "%" + suchbegriff + "%";
        String[] parameterValues = new String[]{suchmuster, suchmuster, suchmuster};
        Cursor audioCursor = null;
        try {
        	audioCursor = context.getContentResolver().query(audioUri, columns, conditions, parameterValues, null);
        }
        catch(SQLiteException e){
        	DebugLog.log(context, "SystemMedienManager", "Erstellen des audioCursors warf eine SQLiteException - fehlerhaften Suchbegriff eingegeben womöglich");
        	return liste;
        }
		Map<String, String> mappedNames = new HashMap<String, String>();
		ArrayList<String> albums = new ArrayList<String>();
		ArrayList<String> artists = new ArrayList<String>();
		try{
			if(audioCursor.moveToFirst()){
					do {
							
							// MediaInfo ermitteln
							if((audioCursor.getInt(audioCursor.getColumnIndex("is_music"))) == 1){
							
								String artist = audioCursor.getString(audioCursor.getColumnIndex("artist"));
								
								if(artist != null){
		
									MediaInfo buffer = new MediaInfo();
									buffer.setArtist(artist);
									buffer.setAlbum(audioCursor.getString(audioCursor.getColumnIndex("album")));
									buffer.setTitle(audioCursor.getString(audioCursor.getColumnIndex("title")));
									buffer.setDuration(audioCursor.getInt(audioCursor.getColumnIndex("duration")));
									buffer.setId(audioCursor.getInt(audioCursor.getColumnIndex("_id")));
									buffer.setPath(audioCursor.getString(audioCursor.getColumnIndex("_data")));
									
									// Wenn Interpret, Album oder Titel null sind, MediaInfo nicht zur Liste hinzufügen:
									if(buffer.getArtist() != null && buffer.getAlbum() != null && buffer.getTitle() != null){
										
										// MediaInfo zur Liste hinzufügen
										liste.add(buffer);
										
										if(!mappedNames.containsKey(buffer.getAlbum())){
											mappedNames.put(buffer.getAlbum(), buffer.getAlbum());
											albums.add(buffer.getAlbum());
											artists.add(buffer.getArtist());
										}
										else {
											boolean taken = false;
											for(int i = 0; (i < albums.size()) && !taken; i++){
												if((albums.get(i).equals(buffer.getAlbum()) && (artists.get(i).equals(buffer.getArtist())))){
													taken = true;
												}
											}
											if(!taken){
												albums.add(buffer.getAlbum());
												artists.add(buffer.getArtist());
											}
										}
										
									}
								}
							}
							
					} while(audioCursor.moveToNext());
			}
		}
		catch(Exception e){
	
		}
		audioCursor.close();
                
		// Festplattenordner-URLs der Albumcover heraussammeln und zu entsprechenden MediaInfo hinzufügen:
			ArrayList<String> coverUrls = getStoredUrls(context, albums, artists);
			if(coverUrls != null){
				for(int i = 0; i < liste.size(); i++){
					for(int j = 0; j < coverUrls.size(); j++){
						if((liste.get(i).getAlbum().equals(albums.get(j))) && (liste.get(i).getArtist().equals(artists.get(j)))){
							liste.get(i).setCoverPath(coverUrls.get(j));
							break;
						}
					}
				}
			}
		
		return liste;
	}
	
	/** Erstellt anhand des angegebenen Namen eine neue Playlist im System.
	 **/
	public static void createPlaylist(ContentResolver resolver, String name, Context context){
		// Inserts a row with only a name; the returned Uri is dropped, so callers find the new id
		// through getPlaylistIdByName.
		Uri playlistUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
    	ContentValues values = new ContentValues();
    	values.put("name", name);
    	resolver.insert(playlistUri, values);
	}
	
	/** Erstellt anhand der übergebenen Daten einen Dialog, in den ein Name für eine neue Playlist
	 *  eingegeben werden kann und die neue Playlist anhand des eingegebenen Namens im System erstellt.
	 **/
	public static void showCreatePlaylistDialog(final Context context, android.support.v4.app.Fragment fragment){
		
		// The confirm button hands the name to GlobalFragmentStarter; cancel only closes the
		// dialog.
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater dialogInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = dialogInflater.inflate(R.layout.playlists_erstelle_playlist_dialog, null);
		final EditText playlistNamenfeld = (EditText) dialogView.findViewById(R.id.playlists_erstelle_playlist_dialog_playlistnamenfeld);
		
		builder.setView(dialogView)
					   .setPositiveButton("Bestätigen", new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
								String playlistName = playlistNamenfeld.getText().toString();
								// getClass() == matches the exact class only, so a subclass of
								// GlobalFragmentStarter does not qualify, and from any other
								// context the entered name is discarded.
								if(context.getClass() == GlobalFragmentStarter.class){
									((GlobalFragmentStarter)context).createPlaylist(playlistName);
								}
					   }

				   });
				   builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {

				   }
			   });
			   AlertDialog dialog = builder.create();
			   dialog.show();
		
	}
	
	/** Fügt die übergebenen Songs an das Ende der Playlist mit der angegebenen ID an.
	 **/
	public static void addSongsToPlaylist(ArrayList<MediaInfo> songs, Context context, long playlistId){
		// Appends the songs after the current last member, on the calling thread. Any failure,
		// including a failing batch, is caught and printed or ignored, so callers get no sign of
		// it.
		final String[] playlistCols = new String[] {"_id", "play_order"};
    	ContentResolver resolver = context.getContentResolver();
    	ContentProviderClient cpc;
    	try {
    		// The offset starts at 1 for an empty playlist or a null cursor; otherwise it is the
    		// highest play_order plus one, read from the first row of the descending sort.
    		// Example: highest play_order 4 and three songs give 5, 6 and 7.
    		int offset = 1;
        	ContentValues playlistContentValues = new ContentValues();
        	Uri playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        	Cursor playlistCursor = resolver.query(playlistUri, playlistCols, null, null, "play_order DESC ");
        	         
        	if (playlistCursor != null) {
        	  if (playlistCursor.moveToFirst()) {
        	    int columnindex = playlistCursor.getColumnIndex("play_order");
        	    offset = playlistCursor.getInt(columnindex) + 1;
        	  }
        	  playlistCursor.close();
        	}
        	cpc = resolver.acquireContentProviderClient(playlistUri);
        	ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        	for(int i = 0; i < songs.size(); i++){
        		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(playlistUri);
        		// audio_id comes from id, where the list readers store the media _id.
        		builder.withValue("audio_id", Integer.valueOf(songs.get(i).getId()));
        		builder.withValue("play_order", Integer.valueOf(offset));
        		// Yield points let the provider release its lock between inserts during a long
        		// batch.
        		builder.withYieldAllowed(true);
        		ops.add(builder.build());
        		offset++;
			}
			try{
				// All inserts go to the media authority in one batch.
				context.getContentResolver().applyBatch(MediaStore.AUTHORITY, ops);
			}
			catch(Exception e){
			
			}
			cpc.release();
    	} catch (Throwable e) {
    	    e.printStackTrace();
    	}
	}
	
	/** Löscht die Playlist mit der angegebenen ID im System.
	 **/
	public static void deletePlaylist(long playlistId, Context context){
    	ContentResolver resolver = context.getContentResolver();
    	String[] parameterValues = new String[] {""+playlistId};
    	// Deletes the playlist row matched by _id.
    	resolver.delete(MediaStore.Audio.Playlists.getContentUri("external"), "_id=?", parameterValues);
	}
	
	/** Entfernt die angegebenen Songs aus der Playlist mit der angegebenen ID.
	 **/
	public static void removeSongsFromPlaylist(Context contextIn, long playlistIdIn, ArrayList<MediaInfo> songsIn){
		// Deletion runs off the UI thread behind a wait dialog; contextIn must be an Activity, as
		// onPreExecute casts it.
		RemoveFromPlaylistTask task = new RemoveFromPlaylistTask();
		task.context = contextIn;
		task.playlistId = playlistIdIn;
		task.songs = songsIn;
		task.execute(new Void[0]);
	}
	
	/**
	 * Precondition: context must be a GlobalFragmentStarter or a subclass of it; the cast on
	 * confirm is unchecked. The name is passed on without any check for empty input.
	 */
	public static void showRenamePlaylistDialog(final Context context, final long playlistId, android.support.v4.app.Fragment fragment){
		
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater dialogInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = dialogInflater.inflate(R.layout.playlists_umbenenne_playlist_dialog, null);
		final EditText playlistNamenfeld = (EditText) dialogView.findViewById(R.id.playlists_umbenenne_playlist_dialog_playlistnamenfeld);
		
		builder.setView(dialogView)
					   .setPositiveButton("Bestätigen", new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
								String playlistName = playlistNamenfeld.getText().toString();
								((GlobalFragmentStarter)context).renamePlaylist(playlistId, playlistName);
					   }

				   });
				   builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {

				   }
			   });
			   AlertDialog dialog = builder.create();
			   dialog.show();
		
	}
	
    /**
     * Renames the playlist row matched by _id; the name is written as given.
     */
    public static void renamePlaylist(long playlistId, Context context, String newName){
    	
    	ContentResolver resolver = context.getContentResolver();
    	String[] parameterValues = new String[] {""+playlistId};
    	ContentValues contentValues = new ContentValues();
    	contentValues.put("name", newName);
        Uri playlistUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
    	resolver.update(playlistUri, contentValues, "_id=?", parameterValues);
    	
    }
    
    /**
     * Maps each waitlist row to a MediaInfo. Column indexes are looked up once before the loop.
     * Order follows getAllTracks.
     */
    public static ArrayList<MediaInfo> getWaitlistSongs(Context context){
    	WartelisteStore wStore = new WartelisteStore(context);
    	Cursor cursor = wStore.getAllTracks();
		int urlCursorIndex = cursor.getColumnIndex("URL");
		int titelCursorIndex = cursor.getColumnIndex("TITEL");
		int albumCursorIndex = cursor.getColumnIndex("ALBUM");
		int interpretCursorIndex = cursor.getColumnIndex("INTERPRET");
		int tracknrCursorIndex = cursor.getColumnIndex("TITELID");
		int laengeCursorIndex = cursor.getColumnIndex("LAENGE");
		int imageUrlCursorIndex = cursor.getColumnIndex("BILDURL");
        ArrayList<MediaInfo> mediaInfos = new ArrayList<MediaInfo>();
        int currentPosition = 0;
        cursor.moveToFirst();
        for(int i = 0; i < cursor.getCount(); i++){
        	cursor.moveToPosition(currentPosition);
			MediaInfo mediaInfo = new MediaInfo();
			mediaInfo.setPath(cursor.getString(urlCursorIndex));
			mediaInfo.setId(cursor.getInt(tracknrCursorIndex));
			mediaInfo.setTitle(cursor.getString(titelCursorIndex));
			mediaInfo.setAlbum(cursor.getString(albumCursorIndex));
			mediaInfo.setArtist(cursor.getString(interpretCursorIndex));
			mediaInfo.setDuration(cursor.getInt(laengeCursorIndex));
			mediaInfo.setCoverPath(cursor.getString(imageUrlCursorIndex));
			mediaInfos.add(mediaInfo);
			currentPosition++;
        }
        cursor.close();
		return mediaInfos;
        
    }
    
	/**
	 * Fills the playlist in the background without refreshing any screen.
	 */
	public static void fillPlaylistInBackground(Context context, ArrayList<MediaInfo> songs, long playlistId){
		FillPlaylistTask task = new FillPlaylistTask();
		task.context = context;
		task.playlistId = playlistId;
		task.execute(songs);
	}
    
	/**
	 * Same as fillPlaylistInBackground, but refreshFragment asks for a reload of PlaylistsInhalte
	 * when done.
	 */
	public static void fillPlaylistAndRefresh(Context context, ArrayList<MediaInfo> songs, long playlistId, boolean refreshFragment){
		FillPlaylistTask task = new FillPlaylistTask();
		task.context = context;
		task.playlistId = playlistId;
		task.refresh = refreshFragment;
		task.execute(songs);
	}
	
	/**
	 * Runs addSongsToPlaylist off the UI thread. context must be an Activity and set before
	 * execute, since onPreExecute inflates the wait dialog through it. The dialog cannot be
	 * cancelled and is dismissed only after the insert.
	 */
	private static class FillPlaylistTask extends AsyncTask<ArrayList<MediaInfo>, Void, Void>{
		
		Context context = null;
		long playlistId = -1;
		boolean refresh = false;
		android.app.AlertDialog.Builder dialogBuilder = null;
		android.app.AlertDialog progressDialog = null;

		@Override
		protected void onPreExecute() {
			dialogBuilder = new AlertDialog.Builder(context);
			View view = ((Activity)context).getLayoutInflater().inflate(R.layout.global_wartedialog, null);
			TextView anzeigetext = (TextView)view.findViewById(R.id.global_wartedialog_anzeigetext);
			anzeigetext.setText(context.getString(R.string.global_wartedialog_playlist_fuellen));
			dialogBuilder.setView(view);
			dialogBuilder.setCancelable(false);
			progressDialog = dialogBuilder.create();
			progressDialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(ArrayList<MediaInfo>... songs) {
			addSongsToPlaylist(songs[0], context, playlistId);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			onTaskFinished(result);
		}
		
		protected void onTaskFinished(Void result) {
			super.onPostExecute(result);
			if(refresh == true){
				// Exact class comparison: only a PlaylistsInhalte context, not a subclass, is
				// refreshed.
				if(context.getClass() == PlaylistsInhalte.class){
					if(context != null){
						((PlaylistsInhalte)context).reloadSongs();
					}
				}
			}
			progressDialog.dismiss();
		}
		
	}
	
	/**
	 * Deletes the given songs from the playlist. Each song's playlistMemberId must hold its member
	 * row _id, as filled by getPlaylistSongs; id is not used here.
	 */
	public static class RemoveFromPlaylistTask extends AsyncTask<Void, Void, Void>{
		
		long playlistId;
		android.app.AlertDialog.Builder dialogBuilder = null;
		android.app.AlertDialog progressDialog = null;
		Context context = null;
		ArrayList<MediaInfo> songs = null;

		@Override
		protected void onPreExecute() {
			dialogBuilder = new AlertDialog.Builder(context);
			View view = ((Activity)context).getLayoutInflater().inflate(R.layout.global_wartedialog, null);
			TextView anzeigetext = (TextView)view.findViewById(R.id.global_wartedialog_anzeigetext);
			anzeigetext.setText(context.getString(R.string.global_wartedialog_playlist_titel_loeschen));
			dialogBuilder.setView(view);
			dialogBuilder.setCancelable(false);
			progressDialog = dialogBuilder.create();
			progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
	    	ContentResolver resolver = context.getContentResolver();
	    	String[] parameterValues;
	    	Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
			// One delete call per song, each matching the member row by its own _id; a value that
			// matches no row deletes nothing.
			for(int i = 0; i < songs.size(); i++){
		    	parameterValues = new String[] { ""+songs.get(i).getPlaylistMemberId() };
		    	resolver.delete(membersUri, "_id=?", parameterValues);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			dismissProgress(result);
		}
		
		protected void dismissProgress(Void result) {
			progressDialog.dismiss();
		}
		
	}
    
    /**
     * Empties the whole waitlist table.
     */
    public static void clearWaitlist(Context context){
    	new WartelisteStore(context).resetTable();
    }
    
    /**
     * Stores the songs in the waitlist database first, then appends the same songs to the running
     * service's track list.
     */
    public void playOnService(final ArrayList<MediaInfo> songs, final Context context){
    	final WartelisteStore wStore = new WartelisteStore(context);
    	wStore.insertTracks(songs);
    	// The callback unbinds through this field, so it must be assigned before bindService.
    	serviceConnection = new ServiceConnection(){

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				((PlayerService.LocalBinder)service).getService().getTrackList().addAll(songs);
				// One-shot binding: it ends as soon as the songs are appended to the track list.
				context.unbindService(serviceConnection);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				playerService = null;
			}
    		
    	};
		Intent intentForService = new Intent(context, PlayerService.class);
		// The service is started as well as bound, so unbinding right after the songs are handed
		// over does not stop it.
		context.startService(intentForService);
		context.bindService(intentForService, serviceConnection, Context.BIND_AUTO_CREATE);
    }
	    
	/** Berechnet die inSampleSize für Bitmaps.
	 **/
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
	
	    // Returns the largest power of two that keeps both decoded sides at or above the requested
	    // size.
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    // Example: 4000x3000 requested at 500x500 gives halves 2000 and 1500; the size goes 1, 2,
	    // 4, then 2000/4 = 500 is no longer above 500, so 4 is returned and the image decodes to
	    // 1000x750. An image no larger than the request on either side gives 1.
	    if (height > reqHeight || width > reqWidth) {
	
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	
	        // Berechne den höchstmöglichen inSampleSize Wert, der eine 
	        // Potenz von 2 ist und die Höhen- und Breitenwerte dividiert,
	        // sodass beide den Zielwert immer noch übertreffen.
	        while ((halfHeight / inSampleSize) > reqHeight
	                && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }
	
	    return inSampleSize;
	}
	
	/** Dekodiert eine Bitmap aus einer Resource mit der übergebenen Höhe und Breite.
	 **/
	public static Bitmap decodeSampledResource(Resources resources, int resourceID, int reqWidth, int reqHeight){
		
	    // Erster Dekodierungsvorgang: inJustDecodeBounds=true, um die Bild-Dimensionen zu prüfen
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    // The first pass only reads the bounds into outWidth and outHeight; no bitmap is
	    // allocated.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(resources, resourceID, options);
	
	    // Einen Ausmaßen gerechten inSampleSize Wert berechnen
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
	
	    // Bild mit inSampleSize decodieren
	    options.inJustDecodeBounds = false;
	    // inJustDecodeBounds was set back to false above; left true, this pass would also return
	    // no bitmap.
	    return BitmapFactory.decodeResource(resources, resourceID, options);
	
	}
	
	/** Dekodiert eine Bitmap aus einer Datei mit der übergebenen Höhe und Breite.
	 **/
	public static Bitmap decodeSampledFile(String filePath, int reqWidth, int reqHeight){
		
		// Erster Dekodierungsvorgang: inJustDecodeBounds=true, um die Bild-Dimensionen zu prüfen
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// With positive requested sizes, a file that cannot be read leaves the bounds unusable,
		// calculateInSampleSize returns 1 and the second decode returns null.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		
		// Einen Ausmaßen gerechten inSampleSize Wert berechnen
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		
		// Bild mit inSampleSize decodieren
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
		
	}
	
	/** Ersetzt den ASCII-Code für Leerzeichen (%20) durch echte Leerzeichen und entfernt die ersten
	 *  sieben Zeichen, die dem Pfad vorangestellt sind.
	 **/
	public static String decodeEncodedPath(String encodedPath){
		
		// Precondition: encodedPath must be at least seven characters long; the first seven are
		// dropped. Only "%20" is decoded; other escapes stay as they are. A remainder shorter than
		// three characters gives an empty string.
		String path = encodedPath.substring(7);
		boolean zeichenIsDreck = false;
		String pfadBuffer = "";
		// The loop stops three before the end so the two-character lookahead stays in bounds; on
		// reaching that last index, the final three characters are copied as they are. Example:
		// "/a%20b.mp3" gives "/a b.mp3".
		for(int i = 0; i < (path.length()-2); i++){
			
			zeichenIsDreck = false;
			
			if((path.charAt(i) == '%')){
				if((path.charAt(i+1) == '2')){
					if((path.charAt(i+2) == '0')){
						pfadBuffer += " ";
						zeichenIsDreck = true;
						// Together with the loop's own increment this moves past all three
						// characters of "%20".
						i += 2;
					}
				}
			}
			
			if(!zeichenIsDreck){
				if(i == (path.length()-3)){
					pfadBuffer += path.charAt(i);
					pfadBuffer += path.charAt(i+1);
					pfadBuffer += path.charAt(i+2);
				}
				else {
					pfadBuffer += path.charAt(i);
				}
			}
			
		}
		
		return pfadBuffer;
		
	}
	
	/** Ersetzt den ASCII-Code für Leerzeichen (%20) durch echte Leerzeichen, entfernt die ersten
	 *  sieben Zeichen, die dem Pfad vorangestellt sind, und gibt nur zurück, was hinter dem letzten
	 *  '/' steht.
	 **/
	public static String getFileName(String encodedPath){
		
		// Decodes like decodeEncodedPath, then keeps what follows the last slash; this scan
		// reaches index 0, so "/a b.mp3" gives "a b.mp3". Without any slash the whole decoded path
		// is returned.
		String overallPath = decodeEncodedPath(encodedPath);
		int differenzCounter = overallPath.length()-1;
		int differenz = -1;
		while((differenz == -1) && (differenzCounter > -1)){
			if(overallPath.charAt(differenzCounter) == '/'){
				differenz = differenzCounter;
			}
			differenzCounter--;
		}
		
		String pfadBuffer = "";
		if(differenz != -1){
			for(int i = differenz+1; i < overallPath.length(); i++){
				pfadBuffer += overallPath.charAt(i);
			}
		}
		else {
			pfadBuffer = overallPath;
		}
		
		return pfadBuffer;
		
	}
	
    /** Lädt die gepflegten Daten des Songs mit dem übergebenen Pfad in eine MediaInfo **/
    public static MediaInfo getSongByPath(Context context, String path){
    	
    	// Returns null when no music row has exactly this decoded path. Only title, artist, album,
    	// path and duration are set; id stays unset.
    	MediaInfo audioBuffer = null;
    	
    	String decodedPath = decodeEncodedPath(path);
    	
    	String[] columns = new String[] {"*"};
    	String[] parameterValues = new String[] {""+decodedPath};
    	Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    	ContentResolver resolver = context.getContentResolver();
    	Cursor audioCursor = resolver.query(audioUri, columns, "_data=?", parameterValues, "_data");
    	if(audioCursor.moveToFirst()){
    		do {
				if(audioCursor.getInt(audioCursor.getColumnIndex(("is_music"))) == 1){
    				audioBuffer = new MediaInfo();
    				audioBuffer.setTitle(audioCursor.getString(audioCursor.getColumnIndex("title")));
    				audioBuffer.setArtist(audioCursor.getString(audioCursor.getColumnIndex("artist")));
    				audioBuffer.setAlbum(audioCursor.getString(audioCursor.getColumnIndex("album")));
    				audioBuffer.setPath(audioCursor.getString(audioCursor.getColumnIndex("_data")));
    				audioBuffer.setDuration(audioCursor.getInt(audioCursor.getColumnIndex("duration")));
    				break;
				}
			}while(audioCursor.moveToNext());
    	}
    	audioCursor.close();
    	
    	if(audioBuffer != null){
    		ArrayList<String> mappedNames = new ArrayList<String>();
    		mappedNames.add(audioBuffer.getAlbum());
    		ArrayList<String> mappedArtists = new ArrayList<String>();
    		mappedArtists.add(audioBuffer.getArtist());
    		// One pair is requested, so coverUrls, when not null, has exactly one entry, which may
    		// itself be null.
    		ArrayList<String> coverUrls = getStoredUrls(context, mappedNames, mappedArtists);
    		if(coverUrls != null){
    			audioBuffer.setCoverPath(coverUrls.get(0));
    		}
    	}
    	
    	return audioBuffer;
    	
    }

    /** Gibt die höchste ID einer leeren Playlist mit dem übergebenen Namen zurück, sonst -1 **/
    public static long getPlaylistIdByName(Context context, String name){
    	
    	// Among playlists named exactly like name, returns the highest _id that has no members, or
    	// -1. A playlist just made by createPlaylist is empty, which is how
    	// showCreatePlaylistFromSongsDialog finds it. A failure shows a toast and returns what was
    	// found so far.
    	long playlistId = -1;
    	
    	String[] columns = new String[] {"name", "_id"};
    	Uri playlistUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
    	ContentResolver resolver = context.getContentResolver();
    	String[] parameterValues = new String[] {""+name};
    	Cursor playlistCursor = resolver.query(playlistUri, columns, "name=?", parameterValues, null);
    	playlistCursor.moveToFirst();
    	
    	try{
    		
        	for(int i = 0; i < playlistCursor.getCount(); i++){
        		long currentId = playlistCursor.getLong(playlistCursor.getColumnIndex("_id"));
        		Cursor playlistMemberCursor = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", currentId), new String[]{"title"}, null, null, null);
        		if(playlistMemberCursor.getCount() == 0){
        			if(currentId > playlistId){
        				playlistId = currentId;
        			}
        		}
        		playlistMemberCursor.close();
        		
        		playlistCursor.moveToNext();
        	}
        	playlistCursor.close();
    	}
    	catch(Exception e){
    		Toast.makeText(context, "Die ID der neuen Playlist konnte leider nicht ermittelt werden.", Toast.LENGTH_LONG).show();
    	}
    	
    	return playlistId;
    	
    }
    
    /**
     * A row that is not music leaves all fields of the SongDetails unset.
     */
    public static SongDetails getSongDetails(Context context, long songId){
    	
    	SongDetails songDetails = new SongDetails();
    	
    	String[] columns = new String[] {"*"};
    	Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    	String[] parameterValues = new String[] {""+songId};
    	Cursor audioCursor = context.getContentResolver().query(audioUri, columns, "_id=?", parameterValues, "_id");
    	ArrayList<String> albums = new ArrayList<String>();
    	ArrayList<String> artists = new ArrayList<String>();
    	if(audioCursor.moveToFirst()){
	    	do {
	    		if(audioCursor.getInt(audioCursor.getColumnIndex("is_music")) == 1){
			    	songDetails.setTitle(audioCursor.getString(audioCursor.getColumnIndex("title")));
			    	songDetails.setArtist(audioCursor.getString(audioCursor.getColumnIndex("artist")));
			    	songDetails.setAlbum(audioCursor.getString(audioCursor.getColumnIndex("album")));
			    	songDetails.setPath(audioCursor.getString(audioCursor.getColumnIndex("_data")));
			    	songDetails.setDuration(audioCursor.getInt(audioCursor.getColumnIndex("duration")));
			    	songDetails.setTrackNumber(audioCursor.getInt(audioCursor.getColumnIndex("track")));
			    	songDetails.setYear(audioCursor.getInt(audioCursor.getColumnIndex("year")));
			    	songDetails.setComposer(audioCursor.getString(audioCursor.getColumnIndex("composer")));
		    		albums.add(songDetails.getAlbum());
		    		artists.add(songDetails.getArtist());
	    		}
    		}while (audioCursor.moveToNext());
    	}
    	audioCursor.close();
		ArrayList<String> coverUrls = getStoredUrls(context, albums, artists);
		if(coverUrls != null && coverUrls.size() > 0){
			songDetails.setCoverPath(coverUrls.get(0));
		}
    	
    	return songDetails;
    	
    }
    
    /** Erstellt einen Dialog, in dem ausgewählt werden kann, in welche Playlist die MediaInfos eingefügt werden sollen.
     *  Die Auswahl führt zur Methode fillPlaylistInBackground().
     **/
    public static void showPlaylistChooser(final Context context, final ArrayList<MediaInfo> songs){
    	
    	// Items follow getPlaylists: named playlists sorted by name. which indexes the same list.
    	final ArrayList<Download> playlists = getPlaylists(context);
    	String[] playlistNames = new String[playlists.size()];
    	for(int i = 0; i < playlists.size(); i++){
    		playlistNames[i] = playlists.get(i).getName();
    	}
    	
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Welcher Playlist sollen die Titel hinzugefügt werden?")
			.setItems(playlistNames, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					fillPlaylistInBackground(context, songs, playlists.get(which).getId());
				}
			});
		AlertDialog dialog = builder.create();
		dialog.show();
    	
    }
    
    /** Erstellt einen Dialog, in dem ausgewählt werden kann, in welche Playlist die MediaInfos eingefügt werden sollen.
     *  Ist die gewählte Playlist die übergebene, wird sie nach dem Einfügen neu geladen.
     **/
    public static void showPlaylistChooserWithRefresh(final Context ctx, final ArrayList<MediaInfo> feed, final long toBeRefreshedListId){
    	
    	final ArrayList<Download> playlists = getPlaylists(ctx);
    	String[] playlistNames = new String[playlists.size()];
    	for(int i = 0; i < playlists.size(); i++){
    		playlistNames[i] = playlists.get(i).getName();
    	}
    	
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("Welcher Playlist sollen die Titel hinzugefügt werden?")
			.setItems(playlistNames, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The refresh variant is used only when the chosen playlist is the one to be
					// refreshed.
					if(toBeRefreshedListId == playlists.get(which).getId()){
						fillPlaylistAndRefresh(ctx, feed, playlists.get(which).getId(), true);
					}
					else {
						fillPlaylistInBackground(ctx, feed, playlists.get(which).getId());
					}
				}
			});
		AlertDialog dialog = builder.create();
		dialog.show();
    	
    }
    
    /** Lädt alle Bilder im externen Speicher mit ihren Ordnern als Album-Objekte. **/
    public static ArrayList<Album> getImageFolders(Context context){
    	
    	// One Album per image, not per folder: coverPath holds the image path and imageFolder its folder, so
    	// images in one folder produce several entries with the same imageFolder.
    	String[] filePathColumn = {"_data"};
    	Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    	Cursor cursor = context.getContentResolver().query(imagesUri, filePathColumn, null, null, null);
    	ArrayList<Album> folders = new ArrayList<Album>();
    	
    	if(cursor != null){
    		if(cursor.moveToFirst()){
	    		do {
	    			Album albumBuffer = new Album();
	    			albumBuffer.setCoverPath(cursor.getString(cursor.getColumnIndex("_data")));
	    			if(albumBuffer.getCoverPath() != null){
		    			int i = albumBuffer.getCoverPath().length()-1;
		    			int differenz = -1;
		    			while(i > 0 && differenz == -1){
		    				if(albumBuffer.getCoverPath().charAt(i) == '/'){
		    					differenz = i;
		    				}
		    				i--;
		    			}
		    			// Folder: everything before the last slash, searched from the end down to
		    			// index 1.
		    			albumBuffer.setImageFolder(albumBuffer.getCoverPath().substring(0, differenz));
		    			folders.add(albumBuffer);
	    			}
	    		} while (cursor.moveToNext());
    		}
    		cursor.close();
    	}
    	
    	return folders;
    	
    }
    
    /**
     * For each album, the first image whose folder equals the album's folder and which decodes at a
     * 200x200 sample becomes its coverPath; each candidate is decoded just to test it. Albums without a
     * match keep their coverPath. The given list is changed in place and returned. The albums need folder
     * set, as getAlbumsWithPaths does.
     */
    public static ArrayList<Album> attachAlbumArt(ArrayList<Album> albums, ArrayList<Album> folders){
    			
    	for(int i = 0; i < albums.size(); i++){
    		for(int j = 0; j < folders.size(); j++){
    			if(albums.get(i).getFolder().equals(folders.get(j).getImageFolder())){
    				Bitmap coverLoading = MediaLibrary.decodeSampledFile(folders.get(j).getCoverPath(), 200, 200);
    				if(coverLoading != null){
	    				albums.get(i).setCoverPath(folders.get(j).getCoverPath());
	    				break;
    				}
    			}
    		}
    	}
    			
    	return albums;	
    	
    }
	
    /**
     * Returns null when the cover store holds no rows at all. Otherwise the result has exactly one
     * entry per requested pair, in request order: the URL of the first stored row whose album name
     * and interpret both equal the pair, or null. Example: requesting (A,x) and (B,y) with only
     * (B,y) stored gives [null, urlOfB]. albumNames and interpretNames must be the same length and
     * hold no null entries, since equals is called on them.
     */
    public static ArrayList<String> getStoredUrls(Context context, ArrayList<String> albumNames, ArrayList<String> interpretNames){
		
		ArrayList<String> foundCoverUrls = new ArrayList<String>();
		AlbumUrlDatabase storedCoversDb = new AlbumUrlDatabase(context);
		Cursor coverCursor = storedCoversDb.queryAlbums();
		
		if(coverCursor.getCount() > 0){
			
			ArrayList<Album> storedAlbums = new ArrayList<Album>();
			
			int columnUrl = coverCursor.getColumnIndex("URL");
			int columnInter = coverCursor.getColumnIndex("INTERPRET");
			int columnName = coverCursor.getColumnIndex("ALBUMNAME");
			for(int j = 0; j < coverCursor.getCount(); j++){
				coverCursor.moveToPosition(j);
				Album currentAlbum = new Album();
				currentAlbum.setInterpret(coverCursor.getString(columnInter));
				currentAlbum.setAlbumName(coverCursor.getString(columnName));
				currentAlbum.setCoverPath(coverCursor.getString(columnUrl));
				storedAlbums.add(currentAlbum);
			}
			
			// Each outer pass adds exactly one entry: the URL on a match, which breaks, or null
			// once the last stored row is passed without one.
			for(int i = 0; i < albumNames.size(); i++){
				
				for(int j = 0; j < storedAlbums.size(); j++){
					if(albumNames.get(i).equals(storedAlbums.get(j).getAlbumName()) && interpretNames.get(i).equals(storedAlbums.get(j).getInterpret())){
						foundCoverUrls.add(storedAlbums.get(j).getCoverPath());
						break;
					}
					else if(j == (storedAlbums.size()-1)){
						foundCoverUrls.add(null);
					}
				}
				
			}
			
			coverCursor.close();
			
		}
		else {
			coverCursor.close();
			foundCoverUrls = null;
		}
		
		return foundCoverUrls;
		
	}
	
	/**
	 * reset runs before saveAll, so the stored set is replaced rather than merged.
	 */
	public static void saveAlbums(Context context, ArrayList<Album> albums){
		FeatureDatabase db = new FeatureDatabase(context);
		db.reset();
		db.saveAll(albums);
		db.close();
	}
	
	/** Erstellt einen Dialog, in dessen Eingabefeld ein Name für eine neue Playlist eingegeben werden kann. 
	 *  Die Playlist wird mit diesem Namen erstellt und mit den übergebenen Songs gefüllt. 
	 **/
	public static void showCreatePlaylistFromSongsDialog(final Context context, final ArrayList<MediaInfo> songs, final android.support.v4.app.Fragment fragment){
		
		// On confirm the playlist is created, found again by name and filled, all on the UI
		// thread. The order matters: createPlaylist gives back no id, so getPlaylistIdByName must
		// run after the insert and before songs are added.
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater dialogInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = dialogInflater.inflate(R.layout.warteliste_titel_in_neueliste_dialog, null);
		final EditText playlistNamenfeld = (EditText) dialogView.findViewById(R.id.warteliste_titel_als_neueliste_dialog_playlistnamenfeld);
		
		builder.setView(dialogView)
					   .setPositiveButton("Bestätigen", new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
								String playlistName = playlistNamenfeld.getText().toString();
								createPlaylist(context.getContentResolver(), playlistName, context);
								long playlistId = getPlaylistIdByName(context, playlistName);
								addSongsToPlaylist(songs, context, playlistId);
								// Exact class comparison: a subclass of GlobalFragmentStarter is
								// not refreshed.
								if(context.getClass() == GlobalFragmentStarter.class){
									((GlobalFragmentStarter)context).refreshPlaylistFragment(fragment);
								}
						   }

				   });
				   builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {

				   }
			   });
			   AlertDialog dialog = builder.create();
			   dialog.show();
		
	}
	
}
