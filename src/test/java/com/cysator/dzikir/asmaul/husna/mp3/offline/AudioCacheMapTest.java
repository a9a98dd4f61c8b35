package com.cysator.dzikir.asmaul.husna.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioCacheMapTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final List<String> deleted = new ArrayList<>();
    private final AudioCacheMap map = new AudioCacheMap(new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(final String key, final String path, final boolean successful) {
            deleted.add(key + " " + path + " " + successful);
        }
    });

    @Test
    public void containsNeedsAPathAndAReplacedFileIsDeleted() throws IOException {
        map.setStatus("u", CacheItem.Status.QUEUED);
        assertTrue(map.isTracked("u"));
        assertFalse(map.contains("u"));

        File old = folder.newFile("old.mp3");
        map.setPath("u", old.getPath());
        assertTrue(map.contains("u"));
        map.setPath("u", old.getPath());
        assertTrue(deleted.isEmpty());
        map.setPath("u", folder.getRoot() + "/new.mp3");
        assertFalse(old.exists());
        assertEquals(List.of("u " + old.getPath() + " true"), deleted);
    }

    @Test
    public void mergeFromTakesCopiesOfTheOtherItems() throws IOException {
        File old = folder.newFile("old.mp3");
        map.setPath("both", old.getPath());
        map.setStatus("mine", CacheItem.Status.DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("both", folder.getRoot() + "/other.mp3");
        other.setPinned("theirs", true);

        map.mergeFrom(other);
        assertEquals(folder.getRoot() + "/other.mp3", map.getPath("both"));
        assertEquals(List.of("both " + old.getPath() + " true"), deleted);
        assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("mine").status);
        assertTrue(map.getItem("theirs").pinned);
        other.setPinned("theirs", false);
        assertTrue(map.getItem("theirs").pinned);
    }
}
