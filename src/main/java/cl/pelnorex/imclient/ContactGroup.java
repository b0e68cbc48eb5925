/*
 * Keeps one group's contacts keyed by ID and hands them out as a list sorted by reversed full
 * name. The list is built lazily and cached until the next addition. As an ImService it shows the
 * title as text and tooltip with a fixed group image, and its search and event callbacks do
 * nothing.
 */
package cl.pelnorex.imclient;

import cl.pelnorex.imclient.im.UserState;
import cl.pelnorex.imclient.images.Images;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.image.Image;

public final class ContactGroup implements ImService
{
	public final String groupId;
	/**
	 * Writing to this map directly instead of through addContact leaves sortedContacts stale,
	 * since only addContact clears the cache.
	 */
	public final Map<String, Contact> contactsById;
	public String title;
	/**
	 * Cache for getContacts; null means it must be rebuilt from contactsById.
	 */
	public List<Contact> sortedContacts;

	public ContactGroup(final String groupId) {
		// An empty id is refused with the same NullPointerException as null.
		if ((groupId == null) || groupId.isEmpty())
			throw new NullPointerException("group id is null or empty");

		this.groupId = groupId;
		this.contactsById = new HashMap<>();
	}

	public final void setTitle(final String title) {
		if ((title == null) || title.isEmpty())
			throw new NullPointerException("title is null or empty");
		this.title = title;
	}

	public final void addContact(final Contact contact) {
		if (contact == null)
			throw new NullPointerException("contact is null");
		// A contact whose ID is already present replaces the earlier entry, so the map never holds
		// two contacts with one ID.
		contactsById.put(contact.getID(), contact);
		sortedContacts = null;
	}

	public final List<Contact> getContacts() {
		// Sorting happens once per change: adding three contacts and then calling getContacts
		// twice sorts only on the first call, and both calls return the same list object.
		if (sortedContacts == null) {
			sortedContacts = new ArrayList<>(contactsById.values());
			Collections.sort(
			    sortedContacts, (final Contact c1, final Contact c2) ->
			      c1.getRevFullName().compareToIgnoreCase(c2.getRevFullName()));
		}

		return sortedContacts;
	}

	@Override
	public final String toString() {
		// Null until setTitle is called, so getText and getToolTipText also return null until
		// then.
		return title;
	}

	@Override
	public final String getText() {
		return toString();
	}

	@Override
	public final Image getImage() {
		return Images.loadImage("GroupOnline");
	}

	@Override
	public final String getToolTipText() {
		return toString();
	}

	@Override
	public final List<Contact> searchContacts(
	     final String groupId,
	     final String givenNames,
	     final String familyName,
	     final String secondName,
	     final String company,
	     final String account,
	     final int maxContacts) {
		// Ignores every argument and always returns an empty list; this override declares no
		// checked exception.
		return Collections.emptyList();
	}

	@Override
	public final void serviceEnded() {
		// do nothing
	}

	@Override
	public final void stateChanged(final UserState state) {
		// do nothing
	}

	@Override
	public final void contactStateChanged(final Contact contact, final UserState previousState) {
		// do nothing
	}

	@Override
	public final void invitationReceived(final String sessionId, final Contact member) {
		// do nothing
	}

	@Override
	public final void memberUpdated(final Contact member) {
		// do nothing
	}

	@Override
	public final void memberLeft(final Contact member, final int remaining) {
		// do nothing
	}

	@Override
	public final void memberJoined(final Contact member) {
		// do nothing
	}

	@Override
	public final void invitationRejected(final Contact member, final String reason) {
		// do nothing
	}

	@Override
	public final void textReceived(final Contact member, final String text) {
		// do nothing
	}

	@Override
	public final void messageReceived(final Contact member, final String action) {
		// do nothing
	}

	@Override
	public final void fileOffered(final FileOffer file) {
		// do nothing
	}

	@Override
	public final boolean reportProgress(final long done, final long total) {
		return false;
	}
}
