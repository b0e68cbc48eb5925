package cl.pelnorex.imclient;

import cl.pelnorex.imclient.im.ImEvent;
import cl.pelnorex.imclient.sounds.Sound;
import cl.pelnorex.imclient.sounds.Sounds;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Holds the Sound and notification options for an event and binds those by properties to a GUI
 */
public final class EventSoundSetting {
    ObjectProperty<ImEvent> eventProperty;
    final ImEvent event;
    private ObjectProperty<Sound> soundProperty;
    Sound sound;
    private BooleanProperty notifyProperty;
    boolean notify;
    
    /**
     * Constructor
     * 
     * @param event associated event for this setting
     */
    public EventSoundSetting(final ImEvent event) {
        this.event = event;
        sound = Sounds.NONE;
        notify = false;
    }
    
    /**
     * Sets the current internal state to the JavaFX properties
     */
    public final void pushToProperties() {
        soundProperty().set(sound);
        notifyProperty().set(notify);
    }
    
    /**
     * Sets the current JavaFX property values to this setting's fields
     */
    public final void pullFromProperties() {
        sound = soundProperty().get();
        notify = notifyProperty().get();
    }
    
    @Override public final String toString() {
        return event.toString();
    }
    
    public final ObjectProperty<Sound> soundProperty() {
        if (soundProperty == null)
            soundProperty = new SimpleObjectProperty<>(this, "sound", sound);
        return soundProperty;
    }
    
    public final BooleanProperty notifyProperty() {
        if (notifyProperty == null)
            notifyProperty = new SimpleBooleanProperty(this, "notify", notify);
        return notifyProperty;
    }
}
