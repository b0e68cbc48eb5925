/*
 * Tests of the main window: each test gets a fresh Harness (the server on a loopback port and one
 * desktop per started user), drives menus, buttons, dialogs and the contact tree as a user would,
 * and checks what the window shows and what each client's service holds. Most tests start a second
 * desktop so that one user's action can be checked as a state change seen by the other. Menu items
 * and buttons fire later on the JavaFX thread, so results are awaited with waitFor, whose
 * condition also runs on that thread, rather than asserted at once.
 */
package cl.pelnorex.imclient;

import static cl.pelnorex.imclient.Harness.addContact;
import static cl.pelnorex.imclient.Harness.answer;
import static cl.pelnorex.imclient.Harness.chooseAll;
import static cl.pelnorex.imclient.Harness.click;
import static cl.pelnorex.imclient.Harness.contact;
import static cl.pelnorex.imclient.Harness.dialog;
import static cl.pelnorex.imclient.Harness.find;
import static cl.pelnorex.imclient.Harness.fx;
import static cl.pelnorex.imclient.Harness.menu;
import static cl.pelnorex.imclient.Harness.search;
import static cl.pelnorex.imclient.Harness.select;
import static cl.pelnorex.imclient.Harness.shown;
import static cl.pelnorex.imclient.Harness.talks;
import static cl.pelnorex.imclient.Harness.waitFor;
import static cl.pelnorex.imclient.Harness.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cl.pelnorex.imclient.im.UserPrivacy;
import cl.pelnorex.imclient.im.UserState;
import cl.pelnorex.imclient.options.InvitationAction;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MainWindowTest {

    /**
     * Replaced before every test and closed after it, so no server, desktop or settings folder
     * carries over from one test to the next.
     */
    private Harness harness;

    @BeforeEach
    void startServer() throws Exception {
        // The server is created on port 0 and a new temporary settings folder is made under
        // target, so options saved by one test never reach another.
        harness = new Harness();
    }

    @AfterEach
    void stopServer() throws Exception {
        // Terminates each desktop the harness started, then closes the server; JUnit runs this
        // even when the test failed.
        harness.close();
    }

    /**
     * Null when the user is not among main's contacts, so a waitFor comparing the result with a
     * state keeps polling instead of throwing.
     */
    private static UserState stateSeen(Main main, String user) {
        Contact contact = main.imService.usersById.get(user);
        return contact == null ? null : contact.getState();
    }

    /**
     * The center is a StackPane whose last child is drawn on top, so this is the layer the user
     * sees: a ContactPane while a session runs, a NoSessionPanel after going offline.
     */
    private static Node front(Main main) {
        List<Node> layers = ((StackPane) main.getCenter()).getChildren();
        return layers.get(layers.size() - 1);
    }

    private static List<String> groupTitles(Main main) throws Exception {
        // Titles in the service's sorted order, read on the JavaFX thread.
        return fx(() -> main.imService.getSortedGroups().stream().map(g -> g.title).collect(Collectors.toList()));
    }

    /**
     * Fills the first text field of a prompt dialog and presses OK, as the group name prompts
     * need.
     */
    private static void type(DialogPane input, String text) throws Exception {
        fx(() -> {
            find(input, TextField.class, f -> true).setText(text);
            return null;
        });
        answer(input, ButtonType.OK);
    }

    @Test
    void startShowsTheGroupsAndContactsWithTheirStates() throws Exception {
        // bob's desktop runs through the whole test, so alice sees him online; heidi never starts
        // and is seen offline.
        harness.desktop("bob");
        Main first = harness.desktop("alice");
        for (String user : List.of("bob", "carol", "dave", "erin", "frank", "grace", "heidi")) addContact(first, user);
        fx(() -> {
            // Ends alice's first desktop, so the next desktop call builds her tree from what the
            // server holds and not from addContact's refresh.
            first.task.terminate(true);
            return null;
        });

        Main alice = harness.desktop("alice");
        waitFor("the tree", () -> alice.contactTree.tree.getRoot() != null);
        TreeItem<ImService> group = fx(() -> alice.contactTree.tree.getRoot().getChildren().get(0));
        assertEquals("Contacts", group.getValue().getText());
        // All seven contacts must reach the tree; the message notes that they come over two pages,
        // so the reading must go on past the first one.
        assertEquals(7, fx(() -> group.getChildren().size()), "contacts over two pages");
        assertEquals(UserState.ONLINE, stateSeen(alice, "bob"));
        assertEquals(UserState.OFFLINE, stateSeen(alice, "heidi"));
        assertTrue(front(alice) instanceof ContactPane);
        // The label shows the user followed by the state in parentheses.
        assertNotNull(find(alice, Label.class, "alice (online)"));
    }

    @Test
    void myStateChangesTheStateOnTheServerAndOfflineDisconnects() throws Exception {
        Main bob = harness.desktop("bob");
        Main alice = harness.desktop("alice");
        addContact(alice, "bob");

        // The same menu sets the state: Busy must reach alice through the server and show in bob's
        // own label.
        menu(bob, "Task", "My state", "Busy");
        waitFor("alice sees bob busy", () -> stateSeen(alice, "bob") == UserState.BUSY);
        assertNotNull(find(bob, Label.class, "bob (busy)"));

        menu(bob, "Task", "My state", "Offline");
        waitFor("alice sees bob offline", () -> stateSeen(alice, "bob") == UserState.OFFLINE);
        // Going offline swaps the front layer to the no-session panel.
        assertTrue(fx(() -> front(bob) instanceof NoSessionPanel));

        // The click is only queued, so the wait below is what shows the session was started again.
        click((Parent) fx(() -> front(bob)), "Start Session");
        waitFor("alice sees bob online", () -> stateSeen(alice, "bob") == UserState.ONLINE);
        assertTrue(fx(() -> front(bob) instanceof ContactPane));
    }

    @Test
    void addContactSearchesTheUsersAndAddsTheChosenOnes() throws Exception {
        Main alice = harness.desktop("alice");
        menu(alice, "Contacts", "Add Contact...");
        Stage search = window("Search Contacts");
        Parent root = search.getScene().getRoot();
        // A null field leaves every filter as it is; eleven results are every user but alice.
        search(root, null, null, 11); // every other user, over pages
        // The company filter keeps its text in the next search, since nothing clears it.
        search(root, f -> "Company".equals(f.getPromptText()), "borde", 4);
        // The field showing 50 is found by its text and set to 2, so the cap cuts the four matches
        // of the company filter to two.
        search(root, f -> "50".equals(f.getText()), "2", 2); // the max count
        chooseAll(root);
        // Both the dialog closing and the two contacts landing in alice's first group are awaited,
        // since Accept is fired later.
        waitFor("the two contacts in the group", () -> !search.isShowing() && alice.imService.getSortedGroups().get(0).getContacts().size() == 2);
        assertEquals(2, fx(() -> alice.contactTree.tree.getRoot().getChildren().get(0).getChildren().size()));
    }

    @Test
    void blockRemoveAndProfileOfAContact() throws Exception {
        harness.desktop("bob");
        Main alice = harness.desktop("alice");
        addContact(alice, "bob");
        select(alice, "bob");

        // The same item blocks and then unblocks: it toggles the contact's blocked flag.
        menu(alice, "Contacts", "Block Contact");
        waitFor("bob blocked", () -> alice.imService.usersById.get("bob").isBlocked());
        menu(alice, "Contacts", "Block Contact");
        waitFor("bob unblocked", () -> !alice.imService.usersById.get("bob").isBlocked());

        menu(alice, "Contacts", "Contact Profile");
        // bob's profile comes as a plain message that it shows no personal information.
        answer(dialog("does not show personal information"), ButtonType.OK);

        menu(alice, "Contacts", "Remove Contact");
        // The confirmation names bob by the full name the server holds; answering No leaves him in
        // the group.
        answer(dialog("Confirm you want to remove contact \u00abBob Barros Castro\u00bb"), ButtonType.NO);
        assertEquals(1, fx(() -> alice.imService.getSortedGroups().get(0).getContacts().size()));
        menu(alice, "Contacts", "Remove Contact");
        answer(dialog("Confirm you want to remove contact"), ButtonType.YES);
        waitFor("bob removed", () -> alice.imService.getSortedGroups().get(0).getContacts().isEmpty());
    }

    @Test
    void createRenameAndDeleteGroups() throws Exception {
        Main alice = harness.desktop("alice");
        // With a single group, Delete Group only explains that the last group cannot go.
        menu(alice, "Contacts", "Delete Group");
        answer(dialog("because it's the only one you have"), ButtonType.OK);

        // The second title differs only in case, and the dialog below refuses it as already
        // existing, so names are compared ignoring case.
        for (String title : List.of("Friends", "friends")) {
            menu(alice, "Contacts", "Create Group...");
            type(dialog("Enter the name of the new group"), title);
        }
        answer(dialog("The group \u00abfriends\u00bb already exists"), ButtonType.OK);
        assertEquals(List.of("Contacts", "Friends"), groupTitles(alice));

        select(alice, "Friends");
        menu(alice, "Contacts", "Rename Group");
        type(dialog("Enter the new name of the group \u00abFriends\u00bb"), "Family");
        // In sorted order the new group comes second, after Contacts.
        waitFor("the new name", () -> alice.imService.getSortedGroups().get(1).title.equals("Family"));

        select(alice, "Family");
        menu(alice, "Contacts", "Delete Group");
        answer(dialog("Confirm you want to delete group \u00abFamily\u00bb?"), ButtonType.YES);
        waitFor("one group left", () -> alice.imService.getSortedGroups().size() == 1);
    }

    @Test
    void optionsAreSavedForTheNextStartAndPrivacyGoesToTheServer() throws Exception {
        Main bob = harness.desktop("bob");
        Main alice = harness.desktop("alice");
        addContact(alice, "bob");

        // bob sets, through the Options window, auto-accept, logging, visibility to all users and
        // contacts only.
        menu(bob, "Task", "Options...");
        Parent options = window("Options").getScene().getRoot();
        fx(() -> {
            find(options, RadioButton.class, "Automatically accept the invitation").setSelected(true);
            find(options, CheckBox.class, "Save the text of conversations in log files").setSelected(true);
            find(options, RadioButton.class, "All users in the system").setSelected(true);
            find(options, CheckBox.class, c -> c.getText().startsWith("Allow only your contacts")).setSelected(true);
            return null;
        });
        click(options, "Accept");
        // The privacy choice reaches the server and comes back as bob's current user's privacy.
        waitFor("bob's privacy on the server", () -> bob.imService.currentUser.getPrivacy() == UserPrivacy.ALL);
        // alice is not in bob's contacts, so with contacts only she sees him offline.
        waitFor("contacts only: alice is not bob's contact", () -> stateSeen(alice, "bob") == UserState.OFFLINE);

        select(alice, "bob");
        menu(alice, "Contacts", "Contact Profile");
        // With privacy ALL, the profile opens as a window titled with bob's full name, showing his
        // data such as the position.
        Stage profile = window("Bob Barros Castro");
        assertNotNull(find(profile.getScene().getRoot(), TextField.class, f -> "Developer".equals(f.getText())));
        click(profile.getScene().getRoot(), "Accept");

        fx(() -> {
            bob.task.terminate(true);
            return null;
        });
        // The restarted desktop reads the settings folder saved by the first, so the log and
        // invitation options come back.
        Main restarted = harness.desktop("bob");
        assertTrue(restarted.options.keepLog);
        assertEquals(InvitationAction.ACCEPT, restarted.options.getInvitationAction());
    }

    @Test
    void openLogFolderMakesTheFolderAndCloseEndsTheTask() throws Exception {
        Main alice = harness.desktop("alice");
        Main bob = harness.desktop("bob");
        addContact(bob, "alice");
        // The log folder is fixed under the user's home; opening it makes the folder even though
        // showing it fails.
        File logs = new File(System.getProperty("user.home"), "My Conversations");

        menu(alice, "Task", "Open Log Folder");
        answer(dialog("Failed to show URI"), ButtonType.OK); // handed to the system, where no file manager runs here
        assertTrue(logs.isDirectory());

        // Close ends the task: alice's window hides, her service goes offline for bob, and her
        // task settings stay under settings, then her name, then Main's class name plus
        // .task.properties.
        menu(alice, "Task", "Close");
        waitFor("alice's window closed", () -> !alice.task.getStage().isShowing());
        waitFor("bob sees alice offline", () -> stateSeen(bob, "alice") == UserState.OFFLINE);
        assertTrue(Files.exists(harness.settings.resolve("alice").resolve(Main.class.getName() + ".task.properties")),
                "the settings replied to TASK_STATE_REQUEST are kept");
    }

    @Test
    void invitationsFollowTheOptionAndTheServerEndsServiceAndTask() throws Exception {
        Main bob = harness.desktop("bob");
        Main alice = harness.desktop("alice");
        addContact(alice, "bob");

        // Set directly on the options, which are read when the invitation arrives; bob's reject
        // text is left empty, so the default message is sent.
        bob.options.invitationAction = InvitationAction.REJECT;
        select(alice, "bob");
        menu(alice, "Contacts", "Start Conversation");
        waitFor("the refusal with bob's message", () -> talks().size() == 1
                && shown(talks().get(0)).contains("Declined the invitation: Sorry, but I'm busy right now"));

        // A second desktop of the same user takes the service; the first one's service ends and it
        // shows the no-session panel.
        Main second = harness.desktop("bob");
        waitFor("the first desktop's service ended", () -> bob.state.get() == UserState.OFFLINE);
        assertTrue(fx(() -> front(bob) instanceof NoSessionPanel));
        assertFalse(fx(() -> front(second) instanceof NoSessionPanel));

        // Closing the server ends every task that is left, along with any conversation window.
        harness.server.close();
        waitFor("every task ended", () -> !alice.task.getStage().isShowing() && !second.task.getStage().isShowing() && talks().isEmpty());
    }
}
