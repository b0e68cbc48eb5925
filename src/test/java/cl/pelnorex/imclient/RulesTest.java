/*
 * Unit tests of rules that need no server or window: how Contact builds full and reversed names
 * from the parts it knows, ContactGroup's order of contacts, ImOptions' defaults and its fallback
 * log folder, and ChatLogWriter's escaping and when it keeps or deletes its file.
 */
package cl.pelnorex.imclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cl.pelnorex.imclient.options.InvitationAction;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules that the windows rest on: names, option defaults and the log. */
class RulesTest {

    private static Contact contact(String id, String name, String father, String mother) {
        Contact contact = new Contact(id);
        contact.setName(name);
        contact.setFatherName(father);
        contact.setMotherName(mother);
        return contact;
    }

    @Test
    void namesShowWhatIsKnownAndGroupsSortByFamilyName() {
        // With no given or father name and an empty mother name, the full name falls back to the
        // id.
        assertEquals("jdoe", contact("jdoe", null, null, "").getFullName());
        // A missing given name shows as <?>, and a missing father name is left out.
        assertEquals("<?> Roe", contact("jdoe", null, null, "Roe").getFullName());
        assertEquals("John Doe Roe", contact("jdoe", "John", "Doe", "Roe").getFullName());
        // The reversed form puts the family names first and the given name after a comma.
        assertEquals("Doe Roe, John", contact("jdoe", "John", "Doe", "Roe").getRevFullName());

        ContactGroup group = new ContactGroup("G1");
        group.addContact(contact("z", "Ann", "zamora", null));
        group.addContact(contact("a", "Zoe", "Abarca", null));
        group.addContact(contact("m", null, null, null));
        // Sorted by family name regardless of case, so Abarca comes before zamora, and the contact
        // with no names falls between them.
        assertEquals(List.of("a", "m", "z"), group.getContacts().stream().map(Contact::getID).toList());
    }

    @Test
    void optionsFallBackToTheirDefaults() {
        ImOptions options = new ImOptions();
        assertEquals(InvitationAction.ASK, options.getInvitationAction());
        // An empty reject text counts as none, giving the default message.
        options.rejectText = "";
        assertEquals("Sorry, but I'm busy right now", options.getRejectMessage());

        options.logDirText = new File("target/no-such-folder").getAbsolutePath();
        File logs = options.getLogDir();
        assertEquals(new File(options.getDefaultLogDir()), logs, "a folder that is not there gives the default one");
        assertTrue(logs.isDirectory());
        // A folder that is not there gives the default folder, which is created, and clears the
        // option's text.
        assertNull(options.logDirText);
    }

    @Test
    void theLogIsEscapedAndDroppedUnlessSaved() throws Exception {
        // Markup characters become entities and a CRLF becomes one <br>.
        assertEquals("a &lt;b&gt; &amp; c<br>d", ChatLogWriter.escapeHtml("a <b> & c\r\nd"));

        ImOptions options = new ImOptions();
        ChatLogWriter empty = new ChatLogWriter();
        // Closing a writer that never wrote leaves it with no file.
        empty.close(options, true);
        assertNull(empty.file, "nothing written, no file");

        ChatLogWriter dropped = new ChatLogWriter();
        dropped.writeEntry("alice", "hi");
        File written = dropped.file;
        assertTrue(written.exists());
        // Closing with false deletes a file already written.
        dropped.close(options, false);
        assertFalse(written.exists());
    }
}
