/*
 * Robolectric tests for AudioCacheService that drive it through start actions and public methods,
 * run the services it starts, and check the local broadcasts those services send back. Most tests
 * use a new file name, so maps registered under other names do not affect them.
 */
package com.m.arrafifrajendra.lagutimuroffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

public class AudioCacheServiceTest extends ServiceTestBase {
    private static final String SONG = "http://example.com/music/song.mp3";

    /**
     * Creates an empty file at the path the service gives the key and flags it cached, returning
     * that path for later checks.
     */
    private String cachedSong(String key) throws Exception {
        File file = new File(service.getItemPath(key));
        // The Music/AudioCache directory may not exist yet, so it is created first.
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        service.setItemFlag(key, true);
        return file.getPath();
    }

    /**
     * Selects a name that was never saved and runs the services the selection starts.
     */
    private void selectMissingFile(String fileName) throws Exception {
        service.selectItem(fileName);
        runStartedServices();
    }

    private void save(String fileName) throws Exception {
        // SAVE_CACHE with an explicit FILENAME; running the started saver produces the reply the
        // tests check.
        controller.withIntent(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
                .putExtra(PREFIX + "extra.FILENAME", fileName)).startCommand(0, 1);
        runStartedServices();
    }

    @Test
    public void startsFromManifestAndBindsThroughServiceBinder() {
        Intent intent = new Intent(app, AudioCacheService.class);
        // The service must be declared in the manifest, and the audio_cache channel must exist
        // because AudioCacheSaver's notification posts to it.
        assertNotNull(app.getPackageManager().resolveService(intent, 0));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        assertSame(service, ((ServiceBinder<?>) service.onBind(intent)).getService());
        // START and SET_ITEM without extras must not throw; no reply is checked for them.
        controller.withIntent(new Intent(PREFIX + "AudioCache.action.START")).startCommand(0, 1);
        controller.withIntent(new Intent(PREFIX + "AudioCache.action.SET_ITEM")).startCommand(0, 2);
    }

    @Test
    public void savedItemsLoadBackInAFreshService() throws Exception {
        String fileName = newFileName();
        String path = cachedSong(SONG);
        service.setItemState(SONG, CacheItem.ItemState.DOWNLOADED);
        service.setItemState("http://example.com/other.mp3", CacheItem.ItemState.ERROR);
        save(fileName);
        assertNotNull(received("SAVED", fileName));
        assertTrue(app.getFileStreamPath(fileName).exists());

        // Putting null under the name makes the fresh service read the saved file instead of
        // finding the map in memory.
        AudioCacheService.putCache(fileName, null);
        controller.destroy();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService fresh = controller.get();
        fresh.selectItem(fileName);
        runStartedServices();
        assertNotNull(received("LOADED", fileName));
        // Path, cached flag and state survive writeTo and readFrom; the ERROR item was never
        // flagged, so it reads back uncached.
        assertEquals(path, fresh.getItemPath(SONG));
        assertTrue(fresh.isFileCached(SONG));
        assertEquals(CacheItem.ItemState.DOWNLOADED, fresh.getItem(SONG).getState());
        assertEquals(CacheItem.ItemState.ERROR, fresh.getItem("http://example.com/other.mp3").getState());
        assertFalse(fresh.isFileCached("http://example.com/other.mp3"));
    }

    @Test
    public void selectingSavesTheFileLeftAndReportsAMissingOne() throws Exception {
        String first = newFileName();
        selectMissingFile(first);
        assertNotNull(received("ERROR", ""));
        // Selecting another name makes the service save the file it is leaving, which is the first
        // name.
        service.selectItem(newFileName());
        assertEquals(first, nextStarted(AudioCacheSaver.class).getStringExtra(PREFIX + "extra.FILENAME"));
        runStartedServices();
        assertNotNull(received("SAVED", first));
    }

    @Test
    public void loadCacheActionLoadsTheCurrentFile() throws Exception {
        String fileName = newFileName();
        save(fileName);
        // Removed from memory after saving, so the LOAD_CACHE below must start a loader for the
        // current file.
        AudioCacheService.putCache(fileName, null);
        service.selectItem(fileName);
        runStartedServices();
        controller.withIntent(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE")).startCommand(0, 1);
        assertEquals(fileName, nextStarted(AudioCacheLoader.class).getStringExtra(PREFIX + "extra.FILENAME"));
    }

    @Test
    public void mergeAndDeleteBringsItemsInAndNeverAsksAgain() throws Exception {
        String old = newFileName();
        cachedSong(SONG);
        save(old);
        // old now exists only on disk, so merging it requires a load.
        AudioCacheService.putCache(old, null);
        selectMissingFile(newFileName());
        service.setItemState("http://example.com/new.mp3", CacheItem.ItemState.READY);

        // Merging brings SONG in and keeps the item already in the current list; the old file is
        // deleted later, hence the await.
        service.mergeAndDelete(old);
        runStartedServices();
        assertTrue(service.isFileCached(SONG));
        assertTrue(service.containsItem("http://example.com/new.mp3"));
        await(() -> !app.getFileStreamPath(old).exists());
        // A name that was never saved: after merging both names once, asking again for either must
        // start no loader.
        String missing = newFileName();
        service.mergeAndDelete(missing);
        runStartedServices();
        service.mergeAndDelete(old);
        service.mergeAndDelete(missing);
        assertNull(nextStarted(AudioCacheLoader.class));
    }

    @Test
    public void destroyingAChangedServiceSavesIt() throws Exception {
        String fileName = newFileName();
        selectMissingFile(fileName);
        // A state change marks the service as changed, so destroying it must save the selected
        // file.
        service.setItemState(SONG, CacheItem.ItemState.READY);
        controller.destroy();
        runStartedServices();
        assertTrue(app.getFileStreamPath(fileName).exists());
    }

    @Test
    public void stateChangeIsBroadcastAndMakesAnOnlyIfChangedSaveRun() throws Exception {
        Intent saveIfChanged = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
                .putExtra(PREFIX + "extra.FILENAME", newFileName())
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
        // Nothing has changed yet, so an only-if-changed save starts no saver.
        controller.withIntent(saveIfChanged).startCommand(0, 1);
        assertNull(nextStarted(AudioCacheSaver.class));

        // Position 7 and QUEUED are set together; the STATUS_CHANGE reply carries the state's enum
        // name.
        service.setItemStateAt(SONG, 7, CacheItem.ItemState.QUEUED);
        service.setItemProgress(SONG, 40);
        Intent change = received("STATUS_CHANGE", SONG);
        assertEquals("QUEUED", change.getStringExtra(PREFIX + "extra.STATUS"));
        assertEquals(7, service.getItem(SONG).getPosition());
        assertEquals(40, service.getItem(SONG).getProgress());
        controller.withIntent(saveIfChanged).startCommand(0, 2);
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());

        // A change after the saver has written the file and before its SAVED reply arrives.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onStartCommand(save, 0, 1);
        Thread.sleep(2);
        service.setItemState(SONG, CacheItem.ItemState.DOWNLOADING);
        assertNotNull(received("SAVED", save.getStringExtra(PREFIX + "extra.FILENAME")));
        // The DOWNLOADING change came after the write, so the file is still out of date and
        // another save must start.
        controller.withIntent(saveIfChanged).startCommand(0, 3);
        assertNotNull(nextStarted(AudioCacheSaver.class));
    }

    @Test
    public void queriesAnswerForKnownAndUnknownKeys() throws Exception {
        // An unknown key answers with the shared empty item and creates nothing; its path is the
        // default one in the current directory, named after the URL's last segment, and its temp
        // path is empty.
        assertSame(CacheItem.empty(), service.getItem(SONG));
        assertFalse(service.containsItem(SONG));
        assertFalse(service.isFileCached(SONG));
        assertEquals(new File(service.getCurrentPath(), "song.mp3").getPath(), service.getItemPath(SONG));
        assertEquals("", service.getItemTempPath(SONG));
        cachedSong(SONG);
        assertTrue(service.containsItem(SONG));
        assertTrue(service.isFileCached(SONG));
    }

    @Test
    public void anItemPastTheSizeEvictsTheLeastRecentlyUsed() throws Exception {
        // Both start cached; reading kept again leaves evicted as the least recently used.
        String kept = cachedSong("http://example.com/kept.mp3");
        String evicted = cachedSong("http://example.com/evicted.mp3");
        service.getItem("http://example.com/kept.mp3");
        // Adds entries 2 through the default size, so with kept and evicted the list holds one
        // more than the size and exactly one entry, evicted, is removed.
        for (int i = 2; i <= AudioCacheService.defaultCacheSize(); i++) {
            service.setItemFlag("http://example.com/" + i + ".mp3", false);
        }
        // Eviction deletes the file on a background task; DELETED arrives once that reports back.
        await(() -> received("DELETED", evicted) != null);
        assertFalse(new File(evicted).exists());
        assertTrue(new File(kept).exists());
        assertFalse(service.containsItem("http://example.com/evicted.mp3"));
    }

    @Test
    public void deleteActionRemovesTheCachedFile() throws Exception {
        String path = cachedSong(SONG);
        service.setItemState(SONG, CacheItem.ItemState.DOWNLOADED);
        // Connectivity is reported as lost for the delete and restored in finally, so later tests
        // are not affected.
        setConnectivity(false);
        try {
            controller.withIntent(new Intent(PREFIX + "AudioCache.action.DELETE")
                    .putExtra(PREFIX + "extra.FROM_URI", SONG)).startCommand(0, 1);
            await(() -> received("DELETED", SONG) != null);
        } finally {
            setConnectivity(true);
        }
        assertFalse(new File(path).exists());
        assertFalse(service.isFileCached(SONG));
        // After deletion the item stays in the list, uncached and back to READY.
        assertEquals(CacheItem.ItemState.READY, service.getItem(SONG).getState());
    }

    @Test
    public void aFailedDeleteIsReportedAsAnError() throws Exception {
        // A directory with a file inside sits at the item's path; File.delete cannot remove it, so
        // the deleter reports failure.
        File path = new File(service.getItemPath(SONG));
        new File(path, "inside").mkdirs();
        service.setItemFlag(SONG, true);
        // deleteItem answers true here, yet the failure comes back as ERROR with the path in its
        // message, and the item stays cached.
        assertTrue(service.deleteItem(SONG));
        await(() -> received("ERROR", SONG) != null);
        assertEquals(app.getString(R.string.unable_to_delete_file, path.getPath()),
                received("ERROR", SONG).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertTrue(service.isFileCached(SONG));
    }
}
