/*
 * Defines what a service shown in the client can supply and the events it can be told about, with
 * a default for every method so an implementer overrides only what it uses. The display getters
 * default to null, search to an empty list, the event callbacks to doing nothing and
 * reportProgress to false. Apart from the display getters and reportProgress, each method may
 * throw any Exception.
 */
package cl.pelnorex.imclient;

import cl.pelnorex.imclient.im.UserState;

import java.util.Collections;
import java.util.List;

import javafx.scene.image.Image;

public interface ImService
{
	public default String getText() {
		return null;
	}

	public default Image getImage() {
		return null;
	}

	public default String getToolTipText() {
		return null;
	}

	/**
	 * The default ignores all criteria, including maxContacts, and returns an immutable empty
	 * list.
	 */
	public default List<Contact> searchContacts(final String groupId,
	                                    final String givenNames,
	                                    final String familyName,
	                                    final String secondName,
	                                    final String company,
	                                    final String account,
	                                    final int maxContacts)
		throws Exception {
		return Collections.emptyList();
	}

	public default void serviceEnded()
		throws Exception {
		// do nothing
	}

	public default void stateChanged(final UserState state)
		throws Exception {
		// do nothing
	}

	public default void contactStateChanged(final Contact contact, final UserState previousState)
		throws Exception {
		// do nothing
	}

	public default void invitationReceived(final String sessionId, final Contact member)
		throws Exception {
		// do nothing
	}

	public default void memberUpdated(final Contact member)
		throws Exception {
		// do nothing
	}

	public default void memberLeft(final Contact member, final int remaining)
		throws Exception {
		// do nothing
	}

	public default void memberJoined(final Contact member)
		throws Exception {
		// do nothing
	}

	public default void invitationRejected(final Contact member,
	                          final String reason)
		throws Exception {
		// do nothing
	}

	public default void textReceived(final Contact member, final String text)
		throws Exception {
		// do nothing
	}

	public default void messageReceived(final Contact member, final String action)
		throws Exception {
		// do nothing
	}

	public default void fileOffered(final FileOffer fileOffer)
		  throws Exception {
		// do nothing
	}

	/**
	 * Unlike the event callbacks, this method declares no checked exception, so implementations
	 * cannot throw one from it.
	 */
	public default boolean reportProgress(
	     final long done,
	     final long total) {
		return false;
	}
}
