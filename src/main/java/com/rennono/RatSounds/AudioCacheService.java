/*
 * Keeps an in-memory map of audio cache items keyed by source URI, downloads items through
 * FileDownloader, and loads and saves whole cache files through AudioCacheLoader and
 * AudioCacheSaver, reporting results as local broadcasts. Requests arrive as start intents or as
 * direct calls through the binder. download() queues the item, starts the downloader, counts it
 * and goes foreground, and FileDownloaderReceiver turns downloader broadcasts into item states,
 * rebroadcasts and counter decrements. When active downloads reach zero, the cache is saved if it
 * changed and the notification is removed. The static cacheMap shares maps by cache filename,
 * while loadingFilename and savingFilename stop a second load or save of the same file from
 * starting while one runs.
 */
package com.rennono.RatSounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {
	String currentFilename = ""; // should normally be non-empty, but can be empty before the first call to switchCache with a non-empty filename param
	private String loadingFilename; // we track which cache is load/saving, so that we don't run into conflicts.
	/**
	 * Empty when idle. startSaving skips a request whose filename equals it, and
	 * AudioCacheSaverReceiver ignores results for any other name, so starting a save of a second
	 * file makes results for the first one be dropped.
	 */
	private String savingFilename;
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Number of downloads started and not yet ended. showForeground raises it, and the receivers
	 * lower it on DOWNLOADED, ERROR or CANCELLED results, or on updater results for tracked URIs.
	 * It is clamped at zero, and reaching zero triggers saveIfChanged and stopForeground.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Stamped by cacheStatusListener on each status change it reports and by the loader receiver
	 * after a load or merge; hasPendingChanges compares it with lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Start time of the last save that reported SAVED, copied from savingTime; it is zero until
	 * then, so any change marks the cache dirty.
	 */
	private long lastSaveTime;
	private long savingTime; // when the save in flight started

	/**
	 * Shared by all service instances and the static lookups. It is created lazily by
	 * registerCache and is null before the first registration, which getCacheFor checks.
	 * ConcurrentHashMap rejects null keys and values, so registerCache removes an entry instead of
	 * storing null.
	 */
	private static Map<String,AudioCacheMap> cacheMap;

	/**
	 * Extra listener that cacheStatusListener forwards status changes to, when non-null.
	 */
	private AudioCacheListener statusCallback;

	/**
	 * Name of a cache file whose load waits for the running save to finish; the saver receiver
	 * starts it after SAVED, CANCELLED or ERROR. Empty means none, and startLoad and the LOADED
	 * handler clear it for the file they handle.
	 */
	private String pendingLoadFilename = "";

	/**
	 * URIs whose download is in flight. trackDownload creates it lazily and it is set back to null
	 * whenever the last entry is removed, so isPending and the removal code check for null.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Passed as the first constructor argument of every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Called by an AudioCacheMap when it removes an item's file. A successful delete becomes a
	 * DELETED broadcast with key and filename; a failed one becomes an ERROR broadcast carrying
	 * the localized message and the key.
	 */
	private AudioCacheMap.CacheEvictionListener evictionListener = new AudioCacheMap.CacheEvictionListener() {
		@Override
		public void onFileRemoved(String key,String filename,boolean deleted) {
			if(deleted) {
				broadcastDeleted(key,filename);
			} else {
			    broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,filename));
			}
		}
	};

	/**
	 * Built in the field initializer, before onCreate attaches cacheStatusListener to it.
	 * switchCache and the merge path of the loader receiver replace it, and onDestroy sets it to
	 * null, which is why the public accessors check for null.
	 */
	AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(),evictionListener);

	/**
	 * Each status change stamps lastChangeTime first, which makes hasPendingChanges true, then
	 * sends a STATUS_CHANGE broadcast and forwards to statusCallback.
	 */
	private AudioCacheListener cacheStatusListener = new AudioCacheListener() {
		@Override
		public void onStatusChanged(String file, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChanged(file,status);
			if(statusCallback != null) {
			    statusCallback.onStatusChanged(file,status);
			}
		}
	};

	/**
	 * Counts one more active download and puts the service in the foreground under the fixed
	 * notification id that PROGRESS updates reuse, so those updates replace this notification.
	 */
	private void showForeground(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification,notification); 
	}

	/**
	 * A null or empty key is ignored. A null cache removes the key's entry; otherwise the cache is
	 * stored or replaces the previous one for that key.
	 */
	public static void registerCache(String key,AudioCacheMap cache) {
		if(key == null || key.length() <= 0) {
			return;
		}

		if(cacheMap == null) {
			cacheMap = new ConcurrentHashMap<>(); 
		}

		if(cache == null) {
			cacheMap.remove(key);
		} else {
			cacheMap.put(key,cache);
		}
	}

    /**
     * file must not be null, as its length is read before anything else. Reads the notfound_ flag
     * that markNotFound writes into the private AudioCacheService preferences; an empty name or an
     * unset flag gives false.
     */
    static boolean isNotFound(Context context, String file) {
	    boolean notFound = false;
		if(file.length() > 0) {
		     SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		     if(prefs != null) {
			     notFound = prefs.getBoolean("notfound_"+file,false);
		
			}
		}

		return notFound;
	}

	/**
	 * The cache is registered under filename in the static map before AudioCacheSaver starts,
	 * since the intent carries only the name. A request whose filename equals savingFilename is
	 * dropped while that save runs. savingTime records the start so that a successful result can
	 * set lastSaveTime to it.
	 */
	private void startSaving(String filename,AudioCacheMap cache) {
		if(filename == null || filename.length() <= 0) {
			return;
		}

		if(cache == null) {
			return;
		}

		if(!filename.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename,cache);

			intent.putExtra("com.example.RatSounds.extra.FILENAME",filename);
			savingFilename = filename;
			savingTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this,intent);
		}
	}

	/**
	 * Returns null for a null or empty key, before any cache is registered, or when nothing is
	 * registered under the key.
	 */
	public static AudioCacheMap getCacheFor(String key) {
		AudioCacheMap cache = null;

		if(key != null && key.length() > 0 && cacheMap != null) {
			cache = cacheMap.get(key);
		}
		
		return cache;
	}

    /**
     * Sets the flag that isNotFound reads; apply() writes to disk asynchronously, while the
     * in-memory preferences see the value at once.
     */
    private static void markNotFound(Context context, String file) {
		if(file != null && file.length() > 0) {
		     SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		     if(prefs != null) {
			     SharedPreferences.Editor edit = prefs.edit();
			     if(edit != null) {
				     edit.putBoolean("notfound_"+file,true);
				     edit.apply();
				 }
			}
		}
	}

	/**
	 * Saves the current map under currentFilename; while currentFilename is empty, startSaving
	 * returns without saving.
	 */
	private void saveIfChanged() {
		if(hasPendingChanges()) {
			startSaving(currentFilename,currentCache);
		}
	}

	private void broadcastAlreadyInCache(String fromUri,String toPath) { // when a download is requested, but the item is already cached
		Intent intent = new Intent();
		intent.setAction("com.example.RatSounds.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.example.RatSounds.extra.FROM_URI",fromUri);
		intent.putExtra("com.example.RatSounds.extra.TO_PATH",toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * True when an item changed after the start of the last successful save. For example, a save
	 * started at 1000 that finishes after a change stamped at 1200 leaves lastSaveTime 1000 <
	 * 1200, so the cache is still dirty.
	 */
	private boolean hasPendingChanges() {
		return lastChangeTime > lastSaveTime;
	}


	@Override
	public void onCreate () {
		super.onCreate();
		// Gives ConnectivityUtils this context before download() calls
		// ConnectivityUtils.isAvailable().
		ConnectivityUtils.setContext(this);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// From Android O, notifications need a channel, and its id "audio_cache" must match the
		// one getNotificationBuilder uses. Low importance with no lights, vibration, badge or
		// lock-screen display keeps download progress quiet.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel serviceChannel = new NotificationChannel("audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW
			);
			serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			serviceChannel.setShowBadge(false);
			serviceChannel.enableLights(false);
			serviceChannel.enableVibration(false);
			notificationManager.createNotificationChannel(serviceChannel);
		}

		// A fresh map replaces a null field or the shared AudioCacheMap.EMPTY instance, so the
		// listener assignment below does not touch that shared instance.
		if(currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(),evictionListener);
		}

        currentCache.statusListener = cacheStatusListener;

		// Each receiver is registered only while its field is null, and onDestroy unregisters it
		// and sets the field back to null. Registering the saver and loader receivers also resets
		// savingFilename and loadingFilename to idle.
		if(downloaderReceiver == null) {
			IntentFilter filterFD = new IntentFilter("com.example.RatSounds.FileDownloader.broadcast.DOWNLOADED");
			filterFD.addAction("com.example.RatSounds.FileDownloader.broadcast.DOWNLOADING");
			filterFD.addAction("com.example.RatSounds.FileDownloader.broadcast.PROGRESS");
			filterFD.addAction("com.example.RatSounds.FileDownloader.broadcast.CANCELLED");
			filterFD.addAction("com.example.RatSounds.FileDownloader.broadcast.ERROR");
			filterFD.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver,filterFD);
		}
		if(saverReceiver == null) {
			IntentFilter filterAS = new IntentFilter("com.example.RatSounds.AudioCacheSaver.broadcast.SAVED");
			filterAS.addAction("com.example.RatSounds.AudioCacheSaver.broadcast.CANCELLED");
			filterAS.addAction("com.example.RatSounds.AudioCacheSaver.broadcast.ERROR");
			filterAS.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver,filterAS);
			savingFilename = "";
		}
		if(loaderReceiver == null) {
			IntentFilter filterAL = new IntentFilter("com.example.RatSounds.AudioCacheLoader.broadcast.LOADED");
			filterAL.addAction("com.example.RatSounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filterAL.addAction("com.example.RatSounds.AudioCacheLoader.broadcast.CANCELLED");
			filterAL.addAction("com.example.RatSounds.AudioCacheLoader.broadcast.ERROR");
			filterAL.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver,filterAL);
			loadingFilename = "";
		}
		if(updaterReceiver == null) {
			IntentFilter filterAU = new IntentFilter("com.example.RatSounds.AudioCacheUpdater.broadcast.SAVED");
			filterAU.addAction("com.example.RatSounds.AudioCacheUpdater.broadcast.CANCELLED");
			filterAU.addAction("com.example.RatSounds.AudioCacheUpdater.broadcast.ERROR");
			filterAU.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver,filterAU);
		}
	}

	@Override
	public void onDestroy() {
		if(downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if(loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if(updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Runs after the receivers are unregistered and after savingFilename was reset. A save of
		// the current file is therefore started even if one was in flight, but its result
		// broadcast is not received here.
		saveIfChanged();

		// Detaches the listeners because the map may stay reachable through the static cacheMap
		// and would otherwise keep calling into this destroyed service.
		if(currentCache != null) {
			currentCache.statusListener = null;
			currentCache.evictionListener = null;
		}
		
		currentCache = null;

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start intent must carry an action, as action.equals is called on it directly.
		String action = intent.getAction();

		// START only brings the service up and does nothing else.
		if (action.equals("com.example.RatSounds.AudioCache.action.START")) {
			return Service.START_NOT_STICKY;
		} else if (action.equals("com.example.RatSounds.AudioCache.action.SAVE_CACHE")) {
			String file = intent.getStringExtra("com.example.RatSounds.extra.FILENAME"); 
			// Without a FILENAME extra the current cache file is used; if that is also empty, save
			// and startLoad ignore the empty or null name.
			if((file == null || file.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				file = currentFilename;
			}
			// With ONLY_IF_CHANGED set, the save runs only when hasPendingChanges() is true;
			// without it, the save runs unconditionally.
			if(!intent.getBooleanExtra("com.example.RatSounds.extra.ONLY_IF_CHANGED",false) || hasPendingChanges()) {
				save(file);
			}
		} else if (action.equals("com.example.RatSounds.AudioCache.action.LOAD_CACHE")) {
			String file = intent.getStringExtra("com.example.RatSounds.extra.FILENAME"); 
			if((file == null || file.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				file = currentFilename;
			}
            startLoad(file);
		} else if(action.equals("com.example.RatSounds.AudioCache.action.SET_ITEM")) {
        } else if(action.equals("com.example.RatSounds.AudioCache.action.DOWNLOAD")) {
			// Missing OVERWRITE or AUTOPLAY extras read as false, and a missing AUTOPLAY_INTENT
			// reads as null.
			download(intent.getStringExtra("com.example.RatSounds.extra.FROM_URI"),intent.getBooleanExtra("com.example.RatSounds.extra.OVERWRITE",false),intent.getBooleanExtra("com.example.RatSounds.extra.AUTOPLAY",false),intent.getParcelableExtra("com.example.RatSounds.extra.AUTOPLAY_INTENT"));
		} else if(action.equals("com.example.RatSounds.AudioCache.action.DELETE")) {
			deleteItem(intent.getStringExtra("com.example.RatSounds.extra.FROM_URI"));
		}
		// With START_NOT_STICKY, the system does not restart the service for these commands if the
		// process is killed.
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true; // causes onRebind() to be called //
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new ServiceBinder wraps this service for each bind, giving bound clients direct calls
		// to its methods.
		return new ServiceBinder<>(this);
	}
 
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	* Saves the in-memory cache to disk.
	*/
	final void save(String file) {
		// A null or empty file makes startSaving return without doing anything.
		startSaving(file,currentCache);
	}

	final void broadcastDownloaded(String fromUri,String toPath) { // when FileDownloader successfully downloads a file
		Intent intent = new Intent();
		intent.setAction("com.example.RatSounds.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.example.RatSounds.extra.FROM_URI",fromUri);
		intent.putExtra("com.example.RatSounds.extra.TO_PATH",toPath);
		broadcastManager.sendBroadcast(intent);
	}

	// now works on whatever cache we have ATM
	public final void setItemSize(String key, int bytes) {
		// These pass-through setters do nothing after onDestroy has set currentCache to null.
		if(currentCache != null) {
			currentCache.setItemSize(key,bytes);
		}

		return; 
	}

	public final void setItemFlag(String key, boolean flag) {
		if(currentCache != null) {
		    currentCache.setCached(key,flag);
		}

		return; 
	}
	
	public final void setItemSizeAndStatus(String key, int bytes, CacheItem.CacheState status) {
		if(currentCache != null) {
			currentCache.setItemSizeAndStatus(key,bytes,status);
		}

		return; 
	}

	public final void setItemStatus(String key, CacheItem.CacheState status) {
		if(currentCache != null) {
		    currentCache.setItemStatus(key,status);
		}

		return; 
	}

	/**
	 * After onDestroy this returns CacheItem.empty() instead of null, so callers get an item
	 * object either way.
	 */
	public final CacheItem getItem(String key) {
		CacheItem item; 
		
		if(currentCache != null) {
			item = currentCache.getItem(key);
		} else {
		    item = CacheItem.empty();
		}

		return item;
	}
 
	public final boolean hasItem(String key) {
		boolean hasItem = false; 

		if(currentCache != null) {
			hasItem = currentCache.hasItem(key);
		}

		return hasItem;
	}

	public final void setPlaybackPosition(String key, int ms) {
		if(currentCache != null) {
			currentCache.setPlaybackPosition(key,ms);
		}
	}

	/**
	 * With no map registered under file, a fresh empty map becomes current, is registered under
	 * file, and AudioCacheLoader is started for it. With a registered map, that map takes this
	 * service's listeners; when mergeCurrent is set and it differs from the current map, merge is
	 * called on it with the current map before it becomes current. currentFilename is set to file
	 * in both cases. For a null or empty file, registration and loading are skipped but the new
	 * empty map still becomes current.
	 */
	final void switchCache(String file,boolean mergeCurrent) {
		AudioCacheMap cache = getCacheFor(file); 
		
		if(cache == null) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(),evictionListener);
			currentCache.statusListener = cacheStatusListener;
			registerCache(file,currentCache);

			startLoad(file);
		} else {
		    cache.evictionListener = evictionListener;
		    cache.statusListener = cacheStatusListener;
			if(mergeCurrent && currentCache != null && cache != currentCache) {
				cache.merge(currentCache);
			}
			currentCache = cache;

		}

        currentFilename = file;	
		return; 
	}

	/**
	 * Queues a download without overwrite or autoplay; the return value is that of download.
	 */
	public final boolean enqueueDownload(String uri) {
		return download(uri,false,false,null);
	}

	/**
	 * Returns true when the URI is already being downloaded, is cached with its file still on
	 * disk, or a new download was started. Returns false with no current cache, an empty URI or no
	 * connectivity. The pending check comes first, so a repeat request returns true without
	 * touching the map.
	 */
	public final boolean download(String uri,boolean overwrite,boolean autoplay,PendingIntent autoplayIntent) {
		if(isPending(uri)) {
		    // already pending, so no need to re-download
			return true;
		}

		if(currentCache == null) {
			return false;
		}

		if(uri == null || uri.length() <= 0) {
			return false;
		}

		// The cached flag alone is not enough: if the file has gone from disk, the item is
		// downloaded again. When the file exists, the item is set READY and ALREADY_IN_CACHE is
		// broadcast instead.
		if(!overwrite && currentCache.isCached(uri)) {
			String path = currentCache.getPath(uri);
			if ((new File(path)).exists()) {
				currentCache.setItemStatus(uri,CacheItem.CacheState.READY);
				broadcastAlreadyInCache(uri,path);
				return true;
			}
		}

		if(!ConnectivityUtils.isAvailable()) {
			return false;	 	
		}

		// QUEUED goes through cacheStatusListener, so this stamps lastChangeTime and broadcasts
		// STATUS_CHANGE before the downloader starts.
		currentCache.setItemStatus(uri,CacheItem.CacheState.QUEUED);

		// The cache directory is created if absent so the download has a directory to write into.
		File dir = new File(currentCache.getDirectory());
		dir.mkdirs();

		// The file name is stored before the intent is built, so getPath(uri) below returns the
		// new target path.
		String fileName = currentCache.createFileName(uri);
		currentCache.setFileName(uri,fileName);

		Intent intent = new Intent(this, FileDownloader.class);

		intent.putExtra("com.example.RatSounds.extra.FROM_URI",uri);
		intent.putExtra("com.example.RatSounds.extra.TO_PATH",currentCache.getPath(uri));
		intent.putExtra("com.example.RatSounds.extra.ACCEPT_HEADER","audio/*");
		intent.putExtra("com.example.RatSounds.extra.AUTOPLAY",autoplay);
		// Tags the download with the cache file it belongs to. FileDownloaderReceiver compares
		// this with currentFilename to tell whether the result belongs to the current cache, even
		// after a switchCache.
		intent.putExtra("com.example.RatSounds.extra.AUDIO_CACHE_FILENAME",currentFilename);
		intent.putExtra("com.example.RatSounds.extra.TIMESTAMP",System.currentTimeMillis());
		if(autoplayIntent != null) {
			intent.putExtra("com.example.RatSounds.extra.AUTOPLAY_INTENT",autoplayIntent);
		}
        intent.putExtra("com.example.RatSounds.extra.OVERWRITE",false);

		ArrayList<String> list = new ArrayList<String>();
        list.add("text/html"); // do not allow html documents

		intent.putStringArrayListExtra("com.example.RatSounds.extra.UNACCEPTABLE_MIME_TYPES",list);

		// Foreground only for a download really started; its result lowers activeDownloads again.
		showForeground(getNotificationBuilder().setContentText("").build());
		startService(intent);

		// Tracked after the downloader is started; from then on, isPending makes repeat requests
		// for this URI return true at once.
		trackDownload(uri);

		return true;
	}

	/**
	 * Built once and reused, so PROGRESS updates and new downloads mutate the same builder. Its
	 * channel id matches the one created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
			.setContentTitle(getString(R.string.status_downloading))
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Empty string when there is no current cache.
	 */
	public final String getCacheDirectory() {
		String path = "";

		if(currentCache != null) {
			path = currentCache.getDirectory();
		}

		return path;
	}

	// returns the last path segment, splitting on '/' or else on '\'
	static String stripDirectory(String item) {
		if(item == null) {
			return "";
		}

		int separator = item.lastIndexOf('/');
		int backslash = item.lastIndexOf('\\');

		// The last backslash is used only when no '/' exists. For example, "a/b\c.mp3" gives
		// "b\c.mp3", "C:\x\y.ogg" gives "y.ogg", and "song.mp3" stays unchanged.
		if(separator < 0) {
			separator = backslash;
		}
		if(separator >= 0) {
			item = item.substring(separator+1);
		}

		return item;
	}

	/**
	 * Empty string without a current cache; otherwise the file name the map stores for the key.
	 */
	public final String getItemName(String key) {
		String name = "";

		if(currentCache != null) {
			name = currentCache.getFileName(key);
		}

		return name;
	}

	public final String getItemPath(String key) {
		String path = "";

		if(currentCache != null) {
			path = currentCache.getPath(key);
		}

		return path;
	}

	public final boolean isCached(String key) {
		boolean cached = false;

		if(currentCache != null) {
			cached = currentCache.isCached(key);
		}

		return cached;
	}

	/**
	 * Returns true once the key is marked cached, before the file is actually removed. The
	 * deletion runs asynchronously in FileDeleteTask, and its outcome arrives later as a DELETED
	 * or ERROR broadcast. A cached item with an empty path also returns true without any change,
	 * while an uncached or unknown key returns false.
	 */
	public final boolean deleteItem(final String key) {
		boolean deleted = false;

		if(currentCache == null) {
			return false;
		}
		
		if(key == null || key.length() <= 0) {
		    return false; 
		}

		if(currentCache.isCached(key)) {
			final String path = currentCache.getPath(key);
			if(path != null && path.length() > 0) {
				File f = new File(path);
				if(f.exists()) {
					// On success the item is marked not cached and READY again so it can be
					// downloaded anew, and DELETED is broadcast with the path.
					new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
						@Override
						public void onDeleted(boolean deleted) {
							if(deleted) {
					            currentCache.setCached(key,false);
				                currentCache.setItemStatus(key,CacheItem.CacheState.READY); 
				                broadcastDeleted(key,path);
							} else {
							    broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
							}
						}
					}).execute(path);
				} else {
					// The file is already gone, so only the cached flag and status are reset, with
					// no DELETED broadcast.
					currentCache.setCached(key,false);
			        currentCache.setItemStatus(key,CacheItem.CacheState.READY); 
				}
			}

			deleted = true;
		}

		return deleted;
	}

    /**
	* Starts loading the given cache file from disk, unless it is already being loaded.
	*/
	final void startLoad(String filename) {
		if(filename == null || filename.length() <= 0) {
			return; 
		}

		// A load of the file named in loadingFilename is not started twice; the loader receiver
		// resets loadingFilename when a result for that name arrives.
		if(!filename.equals(loadingFilename)) {
			Intent intent = new Intent(this,AudioCacheLoader.class);
			intent.putExtra("com.example.RatSounds.extra.FILENAME",filename);
			loadingFilename = filename;
			startService(intent);

			// cancel any scheduled attempt to start loading if we are already loading this file
			if(filename.equals(pendingLoadFilename)) {
				pendingLoadFilename = "";
			}
		}
	}

	/**
	 * Tells listeners which cache file is now loaded; it is sent after a normal load and after a
	 * merge.
	 */
	final void broadcastLoaded(String loadedFilename) {
			Intent intent = new Intent();
			intent.setAction("com.example.RatSounds.AudioCache.broadcast.LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra("com.example.RatSounds.extra.FILENAME",loadedFilename);
			broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Shared by cancelled loads and cancelled saves; both carry just the file name.
	 */
	final void broadcastCancelled(String cancelledFilename) {
			Intent intent = new Intent();
			intent.setAction("com.example.RatSounds.AudioCache.broadcast.CANCELLED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra("com.example.RatSounds.extra.FILENAME",cancelledFilename);
			broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty FILE extra, meaning no single item; broadcastErrorMessage is the
	 * keyed variant.
	 */
	final void broadcastError() {
			Intent intent = new Intent();
			intent.setAction("com.example.RatSounds.AudioCache.broadcast.ERROR");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra("com.example.RatSounds.extra.FILE","");
			broadcastManager.sendBroadcast(intent);
	}

	/**
	 * FILE carries the item key, so listeners can tell which item the message belongs to.
	 */
	final void broadcastErrorMessage(String key,String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.example.RatSounds.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.example.RatSounds.extra.ERROR_MESSAGE",errorMessage);
		intent.putExtra("com.example.RatSounds.extra.FILE",key);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * FROM_URI and TO_PATH use the same extra names as the download broadcasts.
	 */
	final void broadcastDeleted(String keyUri, String file) {
		Intent intent = new Intent();
		intent.setAction("com.example.RatSounds.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.example.RatSounds.extra.FROM_URI",keyUri);
		intent.putExtra("com.example.RatSounds.extra.TO_PATH",file);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastStatusChanged(String file,CacheItem.CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.example.RatSounds.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status travels as the enum constant's name string.
		intent.putExtra("com.example.RatSounds.extra.STATUS",status.name());          
		intent.putExtra("com.example.RatSounds.extra.FILE",file);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * ArraySet ignores duplicates, so the DOWNLOADING broadcast can re-add a URI that download()
	 * already tracked.
	 */
	private void trackDownload(String uri) {
		if(pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}

		pendingDownloads.add(uri);
	}

	/**
	 * A null URI or an empty set gives false.
	 */
	final boolean isPending(String uri) {
		if(pendingDownloads != null && uri != null) {
		    return pendingDownloads.contains(uri);
		}

		return false;
	}

	/**
	 * Handles the five FileDownloader broadcasts. A result applies to the current map when its
	 * cache file is the current one or when the current map already holds the URI. DOWNLOADED
	 * results for another cache file are also handed to AudioCacheUpdater, whose result broadcast
	 * then settles the counter for tracked downloads not ended here.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fromUri;
			String toPath;
			long bytesDownloaded;
			long bytesTotal;
			String file;
			boolean activeUpdate;
			String cacheFilename;
			Intent updateIntent;

			// A missing AUDIO_CACHE_FILENAME extra gives null, which makes activeUpdate false. Such
			// broadcasts then act only on items the current cache already holds.
			cacheFilename = intent.getStringExtra("com.example.RatSounds.extra.AUDIO_CACHE_FILENAME");
			// For the current cache we always perform the action, otherwise only if the current cache knows the item
			activeUpdate = cacheFilename != null && cacheFilename.equals(currentFilename);
		
			if("com.example.RatSounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				fromUri = intent.getStringExtra("com.example.RatSounds.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0) {
					return;
				}

				// Marks the item DOWNLOADING, tracks it even if this instance did not start it,
				// and relays an AudioCache DOWNLOADING broadcast.
				if(activeUpdate || currentCache.hasItem(fromUri)) {
					toPath = intent.getStringExtra("com.example.RatSounds.extra.TO_PATH");
					currentCache.setItemStatus(fromUri,CacheItem.CacheState.DOWNLOADING);
					trackDownload(fromUri);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.example.RatSounds.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.example.RatSounds.extra.FROM_URI",fromUri);
					downloadingIntent.putExtra("com.example.RatSounds.extra.TO_PATH",toPath);
					broadcastManager.sendBroadcast(downloadingIntent);
				} 
			} 

			if("com.example.RatSounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				fromUri = intent.getStringExtra("com.example.RatSounds.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0) {
					return;
				}

				if(activeUpdate || currentCache.hasItem(fromUri)) { 
					toPath = intent.getStringExtra("com.example.RatSounds.extra.TO_PATH");
					// Sets the cached flag and DOWNLOADED status, then fires the autoplay
					// PendingIntent if the download asked for it; a cancelled PendingIntent is
					// ignored.
					currentCache.setCached(fromUri,true);
					currentCache.setItemStatus(fromUri,CacheItem.CacheState.DOWNLOADED);
					if(intent.getBooleanExtra("com.example.RatSounds.extra.AUTOPLAY",false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.RatSounds.extra.AUTOPLAY_INTENT");

						if(autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ex) {
							}
						}
					}

					// wasPending is the same as "activeUpdate || isPending(fromUri)". It must
					// be read before fromUri is removed from pendingDownloads below, or a tracked
					// download from another cache would never lower activeDownloads. For example,
					// a broadcast for a non-current cache with fromUri tracked gives true;
					// untracked gives false.
					boolean wasPending = !(!activeUpdate && !isPending(fromUri)); // if not the currently active cache, AND not tracked, we shouldn't remove anything from the pending counter.
					if(pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

			        // Listeners hear DOWNLOADED before the counter check, which may start a save
			        // and leave the foreground.
			        broadcastDownloaded(fromUri,toPath);
					if(wasPending) {
						activeDownloads--;
						// Example: with two downloads running, the first result takes the counter
						// from 2 to 1 and the service stays in the foreground. The second takes it
						// to 0, saves pending changes and removes the notification.
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true); 
						}
					}
				}
		
				// the item belongs to another cache file: let AudioCacheUpdater record it there
				if(!activeUpdate) {
					// Worked case: a download for cache file B finishes while A is current and A's
					// map lacks the URI. The block above is skipped, so the URI stays in
					// pendingDownloads and the counter is not lowered. AudioCacheUpdater is
					// started to record the item in B, and its SAVED, CANCELLED or ERROR broadcast
					// then removes the URI and lowers the counter in AudioCacheUpdaterReceiver.
					toPath = intent.getStringExtra("com.example.RatSounds.extra.TO_PATH");
					if(cacheFilename != null &&  cacheFilename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
						// The downloader's extras are copied over, and KEY and PATH carry the URI
						// and file path under the names AudioCacheUpdaterReceiver reads back.
						updateIntent =  new Intent("com.example.RatSounds.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if(intent != null) {
							updateIntent.putExtras(intent.getExtras());
						}

						updateIntent.putExtra("com.example.RatSounds.extra.AUDIO_CACHE_FILENAME",cacheFilename);
						updateIntent.putExtra("com.example.RatSounds.extra.KEY",fromUri);
						updateIntent.putExtra("com.example.RatSounds.extra.PATH",toPath);
						ContextCompat.startForegroundService(AudioCacheService.this,updateIntent);
					}
				}
				return;
			} 

			if("com.example.RatSounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                           fromUri = intent.getStringExtra("com.example.RatSounds.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0) {
					return;
				}

				// Progress only updates the notification; item status and broadcasts are left
				// unchanged.
				if(activeUpdate || currentCache.hasItem(fromUri)) {
					bytesDownloaded = intent.getLongExtra("com.example.RatSounds.extra.PROGRESS_BYTES",0L);
					bytesTotal = intent.getLongExtra("com.example.RatSounds.extra.TOTAL_BYTES",0L);
					toPath = intent.getStringExtra("com.example.RatSounds.extra.TO_PATH");
					if(toPath != null) {
						file = AudioCacheService.stripDirectory(toPath);
					} else {
					    file = "";
					}
			              
			              // The byte counts are cast to int for setProgress, and a missing
			              // TOTAL_BYTES extra gives 0. The content text shows just the file name
			              // from TO_PATH, taken through stripDirectory.
			              Notification notification = getNotificationBuilder()
				              .setContentText(file)
				              .setProgress((int)bytesTotal,(int)bytesDownloaded,false)
				              .build();

					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}

			if("com.example.RatSounds.FileDownloader.broadcast.ERROR".equals(action)) {
				fromUri = intent.getStringExtra("com.example.RatSounds.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0) {
					return;
				}
				// Marks the item ERROR and broadcasts the downloader's message keyed by the URI,
				// or the generic error when the message is empty.
				if(activeUpdate || currentCache.hasItem(fromUri)) {
					currentCache.setItemStatus(fromUri,CacheItem.CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.example.RatSounds.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.example.RatSounds.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.example.RatSounds.extra.ERROR_MESSAGE",errorMessage);
						errorIntent.putExtra("com.example.RatSounds.extra.FILE",fromUri);
						broadcastManager.sendBroadcast(errorIntent);
					} else {
					    broadcastError();
					}

					// Same counting rule as for DOWNLOADED; here the URI is removed from
					// pendingDownloads whether or not it was tracked.
					boolean wasPending = !(!activeUpdate && !isPending(fromUri)); // if not the currently active cache, AND not tracked, we shouldn't remove anything from the pending counter.
					if(pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					if(wasPending) {
						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true); 
						}
					}
				}
			}

			if("com.example.RatSounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
				fromUri = intent.getStringExtra("com.example.RatSounds.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if(activeUpdate || currentCache.hasItem(fromUri)) {
					currentCache.setItemStatus(fromUri,CacheItem.CacheState.CANCELLED);

					// Unlike DOWNLOADED and ERROR, the URI is removed from pendingDownloads only
					// when wasPending is true.
					boolean wasPending = !(!activeUpdate && !isPending(fromUri)); // if not the currently active cache, AND not tracked, we shouldn't remove anything from the pending counter.
					if(wasPending) {
							if(pendingDownloads != null) {
									pendingDownloads.remove(fromUri);
									if(pendingDownloads.isEmpty()) {
										pendingDownloads = null;
									}
							}
							activeDownloads--;
							if(activeDownloads <= 0) {
									activeDownloads = 0;
									saveIfChanged();
									stopForeground(true); 
							}
						}	
				}
			}

		}
	 
 	}

	/**
	 * Handles AudioCacheLoader results. A normal LOADED for the current file makes the registered
	 * map for it current, while MERGE_AND_DELETE results fold another cache file into the current
	 * one. Loads for other names just clear loadingFilename.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String loadedFilename;

			if("com.example.RatSounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				loadedFilename = intent.getStringExtra("com.example.RatSounds.extra.FILENAME");
				if(loadedFilename == null || loadedFilename.length() <= 0) {
				    return;
				}

				// Merge path: the map loaded for another file has merge called with the current
				// map, becomes current and is registered under currentFilename. The other file is
				// then deleted from private storage, marked not found and dropped from cacheMap.
				// lastChangeTime is stamped so the next saveIfChanged writes the merged map under
				// currentFilename.
				if(intent.getBooleanExtra("com.example.RatSounds.extra.MERGE_AND_DELETE",false)) {  // this is a file-merge/copy, NOT an normal operation
				    boolean removed = false; 
					if(loadedFilename != null && loadedFilename.length() > 0) {
			            if(!loadedFilename.equals(currentFilename)) {

							AudioCacheMap cache = getCacheFor(loadedFilename);

							if(cache != null) {

								cache.evictionListener = evictionListener;
								cache.statusListener = cacheStatusListener;
								if(cache != currentCache && currentCache != null) {
									cache.merge(currentCache);
								}
								currentCache = cache;
								registerCache(currentFilename,currentCache);

								// getFileStreamPath resolves the name inside the app's private
								// files directory; the deletion result is not checked.
								final File resFile = AudioCacheService.this.getFileStreamPath(loadedFilename);
								final String originalFile = resFile.getAbsolutePath();
								if(resFile.exists()) {
									new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override
										public void onDeleted(boolean deleted) {
										}
									}).execute(originalFile);
								}

								// Recorded so that isNotFound reports the merged-away file as
								// absent.
								markNotFound(AudioCacheService.this,loadedFilename);

					            if(loadedFilename != null && loadedFilename.length() > 0) {
									if(cacheMap != null) {
							                        cacheMap.remove(loadedFilename);
									}
								}

								removed = true;
							}
						}
					}

					if(removed) {
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(loadedFilename);
					}

					return;
				}

				// switchCache passes mergeCurrent, so the registered map for this file is merged
				// with the map that was current while loading. Stamping lastChangeTime below then
				// makes the result pending for the next save.
				if(loadedFilename.equals(currentFilename)) {
					switchCache(loadedFilename,true);
			        if(loadedFilename.equals(pendingLoadFilename)) {
					    pendingLoadFilename = "";
				    }

			        lastChangeTime = System.currentTimeMillis(); // mark as changed.
				    broadcastLoaded(loadedFilename);

				    loadingFilename = ""; // done loading
				} else if(loadedFilename.equals(loadingFilename)) {
				    loadingFilename = ""; // done loading
				}

			} else if("com.example.RatSounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				loadedFilename = intent.getStringExtra("com.example.RatSounds.extra.FILENAME");
				if(loadedFilename == null) {
				    return;
				}

				// A cancel for a name other than the one loading is ignored.
				if(loadedFilename.equals(loadingFilename)) {
				    broadcastCancelled(loadedFilename);
				    loadingFilename = ""; // done loading
				}
			} else if("com.example.RatSounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				loadedFilename = intent.getStringExtra("com.example.RatSounds.extra.FILENAME");

				// markNotFound accepts a null name, so this branch runs before the null check.
				if(intent.getBooleanExtra("com.example.RatSounds.extra.MERGE_AND_DELETE",false)) {  // this is a file-merge/copy, NOT an normal operation
		       			markNotFound(AudioCacheService.this,loadedFilename);
			       		return;
				}

				if(loadedFilename == null) {
				    return;
				}

				// A missing cache file in a normal load is reported as the generic error, and
				// loading ends.
				if(loadedFilename.equals(loadingFilename)) {
				    broadcastError();
				    loadingFilename = ""; // done loading
				}

			} else if("com.example.RatSounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				loadedFilename = intent.getStringExtra("com.example.RatSounds.extra.FILENAME");

				if(intent.getBooleanExtra("com.example.RatSounds.extra.MERGE_AND_DELETE",false)) {  // this is a file-merge/copy, NOT an normal operation
					return;
				}

				if(loadedFilename == null) {
				    return;
				}
				if(loadedFilename.equals(loadingFilename)) {
					AudioCacheService.this.broadcastError();
					loadingFilename = ""; // done loading (attempt)
				}
			}
		}

	}

	/**
	 * Handles AudioCacheSaver results for the file in savingFilename and ignores results for other
	 * names. Each of SAVED, CANCELLED and ERROR clears savingFilename and then starts any load
	 * deferred in pendingLoadFilename.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String savedFilename;


			if("com.example.RatSounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				savedFilename = intent.getStringExtra("com.example.RatSounds.extra.FILENAME");
				if(savedFilename == null || !savedFilename.equals(savingFilename)) {
				    return;
				}

				    // lastSaveTime is set only on success, to the time the save started, so changes
				    // made while it ran stay pending. After CANCELLED or ERROR,
				    // hasPendingChanges() stays true and the next saveIfChanged() tries again.
				    lastSaveTime = savingTime;
				    Intent savedIntent = new Intent();
				    savedIntent.setAction("com.example.RatSounds.AudioCache.broadcast.SAVED");
				    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    savedIntent.putExtra("com.example.RatSounds.extra.FILENAME",savedFilename);
				    broadcastManager.sendBroadcast(savedIntent);

				    savingFilename = ""; // done saving
				    // The deferred load starts only now that the saver has reported, so it does
				    // not overlap the save.
				    if(pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
					   startLoad(pendingLoadFilename);
					   pendingLoadFilename = "";
			   	    }
			} else if("com.example.RatSounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				savedFilename = intent.getStringExtra("com.example.RatSounds.extra.FILENAME");
				if(savedFilename == null || !savedFilename.equals(savingFilename)) {
				    return; 
				}

				broadcastCancelled(savedFilename);
				savingFilename = ""; // done saving (attempt)
				if(pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
			        startLoad(pendingLoadFilename);
			        pendingLoadFilename = "";
		   	    }
			} else if("com.example.RatSounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				savedFilename = intent.getStringExtra("com.example.RatSounds.extra.FILENAME");
				if(savedFilename == null || !savedFilename.equals(savingFilename)) {
				    return;
				}

				broadcastError();

				savingFilename = ""; // done saving (attempt)
				if(pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
			        startLoad(pendingLoadFilename);
			        pendingLoadFilename = "";
		   	    }
			}
		}

	}

	/**
	 * Handles AudioCacheUpdater results for downloads that belonged to another cache file. For a
	 * URI still tracked in pendingDownloads, it removes the URI and lowers the counter that
	 * FileDownloaderReceiver left unchanged. SAVED also fires the autoplay intent and relays
	 * DOWNLOADED.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fromUri;
			String toPath;

			if("com.example.RatSounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

					fromUri = intent.getStringExtra("com.example.RatSounds.extra.KEY");
					if(fromUri == null || fromUri.length() <= 0) {
						return;
					}
	
					toPath = intent.getStringExtra("com.example.RatSounds.extra.PATH");
					if(intent.getBooleanExtra("com.example.RatSounds.extra.AUTOPLAY",false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.RatSounds.extra.AUTOPLAY_INTENT");

						if(autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ex) {
							}
						}
					}

					if(isPending(fromUri)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

				        // Relayed before the counter check, matching the order in
				        // FileDownloaderReceiver.
				        broadcastDownloaded(fromUri,toPath);

					    activeDownloads--;
					    if(activeDownloads <= 0) {
					        activeDownloads = 0;
					        saveIfChanged();
					        stopForeground(true); 
					    }
					} else {
					    // An untracked URI was already counted down in FileDownloaderReceiver or
					    // never counted, so only the broadcast is sent.
					    broadcastDownloaded(fromUri,toPath);
					}

			} else if("com.example.RatSounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

					fromUri = intent.getStringExtra("com.example.RatSounds.extra.KEY");
					if(fromUri == null || fromUri.length() <= 0) {
						return;
					}

				// Same bookkeeping as SAVED but without broadcasts, so the foreground also ends
				// when recording the item was cancelled or failed.
				if(isPending(fromUri)) {
					if(pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloads--;
					if(activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true); 
					}
				}
			} else if("com.example.RatSounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

					fromUri = intent.getStringExtra("com.example.RatSounds.extra.KEY");
					if(fromUri == null || fromUri.length() <= 0) {
						return;
					}

				if(isPending(fromUri)) {
					if(pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloads--;
					if(activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true); 
					}
				}
            }
		}
	}

}
