/*
 * Lists the kinds of instant-messaging events, each of which describes itself through a translated
 * text built on its first toString call and then cached.
 */
package cl.pelnorex.imclient.im;

import cl.pelnorex.imclient.i18n.I18n;

//=============================================================================
public enum ImEvent
{
	ATTENTION,
	CONNECTED,
	INVITATION,
	MESSAGE;

	//-------------------------------------------------------------------------
	private String i18nText;

	//-------------------------------------------------------------------------
	@Override
	public final String toString()
	{
		// The translation runs only while the cached text is unset, so later calls return the
		// stored string without calling I18n again.
		if (i18nText == null)
			switch (this)
			{
				case CONNECTED:
					i18nText = I18n.translate("One of your contacts gets connected");
					break;

				case ATTENTION:
					i18nText = I18n.translate("You recibe an attention call");
					break;

				case INVITATION:
					i18nText = I18n.translate("You receive an invitation to talk");
					break;

				case MESSAGE:
					i18nText = I18n.translate("Someone writes text in a conversation");
					break;

				// Only reached by a constant added without its own case.
				default:
					i18nText = I18n.translate("Unknown");
					break;
			}

		return i18nText;
	}
}
