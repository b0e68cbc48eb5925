/*
 * Builds a catalogue of the WAV files packaged under this class's package in the running code
 * source, sorted by label with NONE first. Both getters call loadSounds first; it fills the list
 * and the id map once and returns early afterwards.
 */
package cl.pelnorex.imclient.sounds;

import cl.pelnorex.imclient.i18n.I18n;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class Sounds {

    public static final Sound NONE = new Sound("none", I18n.translate("None"));

    private static List<Sound> sounds = null;
    private static Map<String, Sound> soundsById = null;

    /**
     * @throws Exception if an error occurs
     */
    public static List<Sound> getSounds() throws Exception {
        loadSounds();
        // The caller receives the cached list itself, so changes to it show up in later calls.
        return sounds;
    }

    /**
     * @throws Exception if an error occurs
     */
    public static Sound getSound(String anID) throws Exception {
        loadSounds();
        Sound sound = soundsById.get(anID);
        // Unknown ids, including null, fall back to NONE.
        return sound != null ? sound : NONE;
    }

    private static void loadSounds() throws Exception {
        if (sounds != null) {
            return;
        }
        URL location = Sounds.class.getProtectionDomain().getCodeSource().getLocation();
        // If reading fails, sounds stays null and the next call tries again.
        sounds = readSounds(location);
        Collections.sort(sounds, (Sound a, Sound b) -> a.toString().compareToIgnoreCase(b.toString()));
        // NONE is inserted after sorting so it always heads the list.
        sounds.add(0, NONE);
        soundsById = new HashMap<>();
        for (Sound sound : sounds) {
            // When two entries share an id, the later one in the list wins in the map.
            soundsById.put(sound.id, sound);
        }
    }

    private static List<Sound> readSounds(URL aLocation) throws IOException {
        List<Sound> entries = new ArrayList<>();
        // The code source location is opened and scanned entry by entry as a ZIP archive.
        try (ZipInputStream input = new ZipInputStream(aLocation.openStream())) {
            String prefix = Sounds.class.getPackage().getName().replace('.', '/') + "/";
            int skip = prefix.length();
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                String path = entry.getName();
                if (path.startsWith(prefix) && path.endsWith(".wav")) {
                    // With prefix "cl/pelnorex/imclient/sounds/" (skip 28), the path
                    // "cl/pelnorex/imclient/sounds/ding.wav" becomes "ding". Files in subfolders
                    // keep the subfolder in their id.
                    path = path.substring(skip, path.length() - 4);
                    entries.add(new Sound(path, path));
                }
            }
        }
        return entries;
    }

    private Sounds() {
        // blank
    }
}
