/*
 * The three ways an incoming invitation can be handled, each shown to the user through a lazily
 * translated label.
 */
package cl.pelnorex.imclient.options;

import cl.pelnorex.imclient.i18n.I18n;

public enum InvitationAction {

    ACCEPT, REJECT, ASK;

    private String i18nText;

    @Override
    public final String toString() {
        // The label is translated on the first call and kept in the constant, so later calls skip
        // I18n. If the translation is null, it is retried on the next call.
        String text = this.i18nText;
        if (text == null) {
            switch (this) {
                case ACCEPT:
                    text = I18n.translate("Accept");
                    break;
                case REJECT:
                    text = I18n.translate("Reject");
                    break;
                case ASK:
                    text = I18n.translate("Ask");
                    break;
                default:
                    text = I18n.translate("Unknown");
                    break;
            }
            this.i18nText = text;
        }
        return text;
    }
}
