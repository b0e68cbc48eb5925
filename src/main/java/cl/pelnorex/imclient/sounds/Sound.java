/*
 * A selectable sound whose text is its display label and whose id names a WAV file in the Sounds
 * package. The audio clip is created on the first play and reused afterwards.
 */
package cl.pelnorex.imclient.sounds;

import java.net.URL;

import javafx.scene.media.AudioClip;

public final class Sound {

    public final String id;
    private final String text;

    private AudioClip clip;

    public Sound(String anId, String aText) {
        if (anId == null || anId.isEmpty()) {
            throw new NullPointerException("id is null or empty");
        }
        if (aText == null || aText.isEmpty()) {
            throw new NullPointerException("text is null or empty");
        }
        id = anId;
        text = aText;
    }

    @Override
    public final String toString() {
        return this.text;
    }

    /**
     * Plays the sound associated with this object.
     */
    public final void play() {
        if (clip == null) {
            // The id picks the file, so id "ding" loads ding.wav from the package that holds
            // Sounds.
            URL url = Sounds.class.getResource(id + ".wav");
            // A missing file leaves clip null, so play stays silent and repeats the lookup on
            // every call.
            if (url != null) {
                clip = new AudioClip(url.toExternalForm());
            }
        }
        if (clip != null) {
            clip.play();
        }
    }
}
