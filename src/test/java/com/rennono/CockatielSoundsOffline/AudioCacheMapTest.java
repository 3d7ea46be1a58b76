/*
 * Unit tests of AudioCacheMap through its public methods: status listener calls, merging two maps,
 * file names made from URLs, and a save and load round trip through the app's file storage. Each
 * test gets a fresh map and list, because JUnit makes a new instance for every test method.
 */
package com.rennono.CockatielSoundsOffline;

import static com.rennono.CockatielSoundsOffline.CacheItem.CacheItemStatus.*;
import static org.junit.Assert.*;

import android.content.Context;

import java.io.FileNotFoundException;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * Records each listener call as "url STATUS", so the order and the count of calls can be
     * compared as one list.
     */
    final List<String> told = new ArrayList<>();
    final AudioCacheMap map = new AudioCacheMap(9, null);

    @Test
    public void statusAndDownloadedFlagAreToldWhenTheyChange() {
        map.statusListener = (url, status) -> told.add(url + " " + status);
        map.setStatus("u", QUEUED);
        map.setStatus("u", QUEUED);
        map.setDownloaded("u", true);
        map.setDownloaded("u", true);
        // Each setStatus call is heard, including the repeated QUEUED, while the setDownloaded
        // calls add nothing to the list.
        assertEquals(Arrays.asList("u QUEUED", "u QUEUED"), told);
        // setDownloaded(true) alone makes the URL count as cached, even though its status was
        // never set to DOWNLOADED.
        assertTrue(map.isCached("u"));
        // An unknown URL reports NONE and is not contained, rather than failing.
        assertEquals(NONE, map.getStatus("v"));
        assertFalse(map.contains("v"));
    }

    @Test
    public void mergeKeepsADownloadedEntryElseTakesTheOthers() {
        AudioCacheMap other = new AudioCacheMap(9, null);
        map.setDownloaded("kept", true);
        other.setStatus("kept", ERROR);
        map.setStatus("taken", QUEUED);
        other.setStatus("taken", DOWNLOADED);
        other.setDownloaded("added", true);
        // "kept" is downloaded here, so its entry stays and the other map's ERROR is dropped,
        // leaving status NONE. "taken" is not downloaded here, so it takes the other map's
        // DOWNLOADED. "added" exists only in the other map and is copied over.
        map.merge(other);
        assertTrue(map.isCached("kept"));
        assertEquals(NONE, map.getStatus("kept"));
        assertEquals(DOWNLOADED, map.getStatus("taken"));
        assertTrue(map.isCached("added"));
    }

    @Test
    public void eachUrlHasItsOwnFileNameWithItsExtension() {
        String name = map.createDestName("http://h/a/song.wav?x=1");
        assertEquals(name, map.createDestName("http://h/a/song.wav?x=1"));
        // The query string is not part of the extension: the name ends in ".wav" although the URL
        // ends in "?x=1".
        assertTrue(name.endsWith(".wav"));
        // Only the path differs between these two URLs, yet the names differ, so same-named files
        // in different folders do not collide.
        assertNotEquals(name, map.createDestName("http://h/b/song.wav?x=1"));
        // A URL whose last segment ends in ".longest" gets a name with no dot at all, so that
        // ending is not kept as an extension.
        assertFalse(map.createDestName("http://h.org/a.longest").contains("."));
    }

    @Test
    public void theSavedFileReadsBack() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        map.setDestName("u", "x.wav");
        map.setSizeAndStatus("u", 2000, DOWNLOADED);
        map.setDownloaded("u", true);
        map.setPosition("u", 500);
        map.setStatus("v", ERROR);
        map.save(app, "c.dat");
        // The file is read back by the same name from app storage; a name never saved throws
        // FileNotFoundException instead of returning an empty map.
        AudioCacheMap read = AudioCacheMap.load(app, "c.dat");
        CacheItem u = read.getItem("u");
        // Status, pinned flag, file name, size and position all survive the round trip.
        assertEquals(Arrays.asList(DOWNLOADED, true, "x.wav", 2000, 500), Arrays.asList(u.status, u.pinned, u.fileName, u.size, u.position));
        assertEquals(ERROR, read.getStatus("v"));
        assertThrows(FileNotFoundException.class, () -> AudioCacheMap.load(app, "none.dat"));
    }
}
