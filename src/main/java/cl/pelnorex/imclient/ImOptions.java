package cl.pelnorex.imclient;

import cl.pelnorex.desktopfx.core.AccessLevel;
import cl.pelnorex.desktopfx.core.DesktopTask;
import cl.pelnorex.desktopfx.util.Settings;
import cl.pelnorex.imclient.i18n.I18n;
import cl.pelnorex.imclient.im.ImEvent;
import cl.pelnorex.imclient.options.InvitationAction;
import cl.pelnorex.imclient.sounds.Sound;
import cl.pelnorex.imclient.sounds.Sounds;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Stores the options for the IM client. */
public final class ImOptions {
	
	/** Message logger. */
	private static final Logger logger = Logger.getLogger(ImOptions.class.getName());
	
	/** What to do when receiving an invitation. */
	InvitationAction invitationAction;
	
	/** Notify on invitation? */
	boolean notifyOnInvitation;
	
	/** Notify on incoming messages? */
	boolean notifyOnMessage;
	
	/** Default setting to disable sounds. */
	public boolean soundsDisabled;
	
	/** Sound settings for IM events. */
	private Map<ImEvent, EventSoundSetting> eventSettings;
	
	/** Sorted list of event sound settings, based on eventSettings. */
	private List<EventSoundSetting> sortedEvents;
	
	/** Message to send on immediate invitation rejection. */
	String rejectText;
	
	/** Preferred local directory for storing message logs. */
	String logDirText;
	
	/** Default directory for storing message logs. */
	private String logDirPath;
	
	/** Automatically close last (or alone) conversation window when it closes. */
	public boolean closeLast;
	
	/** Default value for keeping a conversation log. */
	public boolean keepLog;
	
	/** Returns the invitation action (assumes ASK if null). */
	public final InvitationAction getInvitationAction() {
		return invitationAction == null ? InvitationAction.ASK : invitationAction;
	}
	
	/** Returns the user's preferred message for rejecting invitations. */
	public final String getRejectMessage() {
		return rejectText == null || rejectText.isEmpty() ? I18n.translate("BusyRightNow") : rejectText;
	}
	
	/** Returns the default location for the local log directory. */
	public final String getDefaultLogDir() {
		if (logDirPath == null) {
			File f = TextCodec.getDefaultDirectory();
			String localizedName = I18n.translate("MyConvs");
			logDirPath = new File(f, localizedName).toString();
		}
		
		return logDirPath;
	}
	
	/**
	 * Returns the currently selected directory for logging conversations.
	 * Creates the default log directory if necessary.
	 * @return The selected log directory, or the default one if it was not a valid directory.
	 */
	public final File getLogDir() {
		File f = null;
		
		if (logDirText != null && !logDirText.isEmpty()) {
			f = new File(logDirText);
		}

		if (f == null || !f.isDirectory()) {
			// the default folder is used instead (check whether we need to create the folder now)
			
			String defaultPath = getDefaultLogDir();
			f = new File(defaultPath);
			
			if (!f.isDirectory() && !f.mkdir()) {
				logger.log(Level.WARNING, "Could not create directory: " + f);
			}
			
			logDirText = null;
		}
		
		return f;
	}

	/** Plays the appropriate sound for a given IM event. */
	public final void playSound(ImEvent evt) {
		EventSoundSetting ess = getEventSettings().get(evt);
		if (ess != null) {
			ess.sound.play();
		}
	}
	
	/** Returns an immutable, ordered list of event sound settings. */
	public final List<EventSoundSetting> getSortedEvents() {
		if (sortedEvents == null) {
			// initialize eventSettings first if necessary
			Map<ImEvent, EventSoundSetting> eventSettings = getEventSettings();
			
			sortedEvents = new ArrayList<>(eventSettings.values());
			Collections.sort(sortedEvents, (a, b) -> a.toString().compareToIgnoreCase(b.toString()));
			
			// prevent modifications later
			sortedEvents = Collections.unmodifiableList(sortedEvents);
		}
		
		return sortedEvents;
	}
	
	/** Returns the sound settings for each IM event. */
	final Map<ImEvent, EventSoundSetting> getEventSettings() {
		// performing lazy initialization here
		if (eventSettings == null) {
			eventSettings = new HashMap<>(10);
	
			eventSettings.put(ImEvent.ATTENTION, new EventSoundSetting(ImEvent.ATTENTION));
			eventSettings.put(ImEvent.CONNECTED, new EventSoundSetting(ImEvent.CONNECTED));
			eventSettings.put(ImEvent.INVITATION, new EventSoundSetting(ImEvent.INVITATION));
			eventSettings.put(ImEvent.MESSAGE, new EventSoundSetting(ImEvent.MESSAGE));
		}

		return eventSettings;
	}
	
	/**
	 * Loads the user's IM options from their settings file.
	 * @param task Task for loading settings.
	 * @return The options that were stored.
	 */
	public static ImOptions load(DesktopTask task) {
		if (task == null) {
			throw new NullPointerException("task is null");
		}
		
		ImOptions imo = new ImOptions();
		
		try {
			Settings s = task.readSettings(AccessLevel.USER, "options");
			
			if (s != null) {
				// load all settings available
				imo.invitationAction = InvitationAction.valueOf(s.getString("invitationAction"));
				imo.notifyOnInvitation = s.getBoolean("notifyOnInvitation");
				imo.notifyOnMessage = s.getBoolean("notifyOnMessage");
				imo.soundsDisabled = s.getBoolean("soundsDisabled");
				imo.rejectText = s.getString("rejectText");
				imo.logDirText = s.getString("logDirText");
				imo.closeLast = s.getBoolean("closeLast");
				imo.keepLog = s.getBoolean("keepLog");
				
				// get sound settings for IM events
				for (EventSoundSetting ess : imo.getEventSettings().values()) {
					String baseKey = ess.event.name();
					
					String sndID = s.getString(baseKey + ".sound");
					Sound snd = Sounds.getSound(sndID);
					
					ess.sound = snd != null ? snd : Sounds.NONE;
					ess.notify = s.getBoolean(baseKey + ".notify");
				}
			}
		} catch (Throwable ex) {
			logger.log(Level.SEVERE, "Could not read IM options", ex);
		}
		
		return imo;
	}
	
}
