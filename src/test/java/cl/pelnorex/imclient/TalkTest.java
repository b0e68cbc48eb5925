/*
 * Tests of conversation windows between live desktops: before each test bob and alice start and
 * alice adds bob, and each test opens conversations from alice's contact menu. A conversation
 * window is tied to the desktop that opened it by its task's creator, since talks returns the
 * showing windows of every desktop. converse sets bob to accept, waits for the join line in
 * alice's window and then returns alice's window and bob's, which most tests build on. The tests
 * cover invitations and refusals, the splitting of long text, invites by search and by dragging,
 * bells, file transfers with their dialogs, logs and leaving.
 */
package cl.pelnorex.imclient;

import static cl.pelnorex.imclient.Harness.addContact;
import static cl.pelnorex.imclient.Harness.answer;
import static cl.pelnorex.imclient.Harness.chooseAll;
import static cl.pelnorex.imclient.Harness.click;
import static cl.pelnorex.imclient.Harness.dialog;
import static cl.pelnorex.imclient.Harness.find;
import static cl.pelnorex.imclient.Harness.fx;
import static cl.pelnorex.imclient.Harness.later;
import static cl.pelnorex.imclient.Harness.menu;
import static cl.pelnorex.imclient.Harness.search;
import static cl.pelnorex.imclient.Harness.select;
import static cl.pelnorex.imclient.Harness.shown;
import static cl.pelnorex.imclient.Harness.talks;
import static cl.pelnorex.imclient.Harness.waitFor;
import static cl.pelnorex.imclient.Harness.window;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cl.pelnorex.desktopfx.netserver.NetServerMessage;
import cl.pelnorex.imclient.im.UserState;
import cl.pelnorex.imclient.options.InvitationAction;
import cl.pelnorex.imclient.talk.Talk;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TalkTest {

    private Harness harness;
    private Main alice;
    private Main bob;

    @BeforeEach
    void startAliceAndBob() throws Exception {
        harness = new Harness();
        // bob starts first so he is already online when alice adds him.
        bob = harness.desktop("bob");
        alice = harness.desktop("alice");
        addContact(alice, "bob");
    }

    @AfterEach
    void stop() throws Exception {
        harness.close();
    }

    /** The conversation window that the user's main window opened. */
    private static Talk talk(Main main) throws Exception {
        // Kept in an array so the waitFor lambda can store its find; when several windows match,
        // the last one seen wins.
        Talk[] found = new Talk[1];
        waitFor("a conversation window of " + main.task.getUser().getCode(), () -> {
            for (Talk talk : talks()) if (talk.task.getCreator() == main.task) found[0] = talk;
            return found[0] != null;
        });
        return found[0];
    }

    private static void waitShown(Talk talk, String text) throws Exception {
        // A contains test, so the names and separators around the line don't matter.
        waitFor("\"" + text + "\" in the conversation", () -> shown(talk).contains(text));
    }

    /** alice starts a conversation with bob, who answers as his option says. */
    private Talk startConversation(InvitationAction bobsAction) throws Exception {
        // The option is read when the invitation reaches bob, so it has to be set before the menu
        // fires.
        bob.options.invitationAction = bobsAction;
        select(alice, "bob");
        menu(alice, "Contacts", "Start Conversation");
        return talk(alice);
    }

    /** alice and bob in a conversation; returns alice's window and bob's. */
    private Talk[] converse() throws Exception {
        Talk mine = startConversation(InvitationAction.ACCEPT);
        // Waiting for the join line makes sure bob's window exists before it is looked up.
        waitShown(mine, "Joined the conversation");
        return new Talk[] {mine, talk(bob)};
    }

    private static void closeTalk(Talk talk) throws Exception {
        menu(talk, "Talk", "Close");
        // Close is fired later, so the hiding of the stage is awaited.
        waitFor("the conversation window closed", () -> !talk.task.getStage().isShowing());
    }

    @Test
    void startConversationOpensAWindowBesideTheMainOneAndInvites() throws Exception {
        Talk talk = converse()[0];
        fx(() -> {
            Stage main = alice.task.getStage();
            // The conversation window sits 5 pixels right of the main window: a main window at x
            // 100 and 300 wide puts it at x 405, within half a pixel.
            assertEquals(main.getX() + main.getWidth() + 5, talk.task.getStage().getX(), 0.5);
            assertEquals("Conversation: bob", talk.task.getStage().getTitle());
            return null;
        });
    }

    @Test
    void theInvitedUserIsAskedAndAcceptsOrDeclines() throws Exception {
        // With ASK, bob's side opens a window that asks; Not Now declines with the default reject
        // text and closes that window.
        Talk mine = startConversation(InvitationAction.ASK);
        Talk asked = talk(bob);
        click(asked, "Not Now");
        waitShown(mine, "Declined the invitation: Sorry, but I'm busy right now");
        waitFor("bob's window closed", () -> !asked.task.getStage().isShowing());
        closeTalk(mine);

        // alice's first window is closed first, so talk(alice) finds only the new one.
        mine = startConversation(InvitationAction.ASK);
        Talk accepting = talk(bob);
        click(accepting, "Accept");
        waitShown(mine, "Joined the conversation");
        // Once accepted, bob's window becomes a conversation titled with the other member.
        waitFor("bob's title", () -> "Conversation: alice".equals(accepting.task.getStage().getTitle()));
    }

    @Test
    void textIsSentInPartsAndShownToTheOthers() throws Exception {
        Talk[] talks = converse();
        TextArea input = find(talks[0], TextArea.class, a -> true);
        fx(() -> {
            input.setText("hello bob");
            input.end();
            // Enter in the input sends, as Send does; the caret is first put at the end of the
            // text.
            input.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
        // A message shows as the sender's name, then a tab, the text and a newline.
        waitShown(talks[1], "\thello bob\n");
        assertTrue(fx(() -> shown(talks[0]).contains("\thello bob\n")));

        // Kept so the checks below look only at what arrives after it.
        String before = fx(() -> shown(talks[1]));
        // Send with an empty box; the count at the end shows that it sent nothing.
        click(talks[0], "Send");
        // Text of 4500 characters goes out in two parts, 4000 and then 500, each shown as a
        // message of its own.
        String longText = "x".repeat(4500);
        fx(() -> {
            input.setText(longText);
            return null;
        });
        click(talks[0], "Send");
        waitShown(talks[1], "\t" + "x".repeat(500) + "\n");
        String received = fx(() -> shown(talks[1])).substring(before.length());
        assertTrue(received.contains("\t" + "x".repeat(4000) + "\n"), "a first part of 4000 characters");
        assertFalse(received.contains("x".repeat(4001)));
        // Three messages of two Text nodes each, a name and a text, make six; any message from the
        // empty box would make eight.
        assertEquals(6, fx(() -> find(talks[1], TextFlow.class, f -> true).getChildren().size()),
                "hello and the two parts, each a name and a text: the empty box sent nothing");
    }

    @Test
    void inviteContactSearchesThroughTheConversationAndInvites() throws Exception {
        Main carol = harness.desktop("carol");
        carol.options.invitationAction = InvitationAction.ACCEPT;
        Talk mine = converse()[0];

        menu(mine, "Talk", "Invite Contact...");
        Parent search = window("Search Contacts").getScene().getRoot();
        // Ten results are every user but alice and bob, who are already in the conversation.
        search(search, null, null, 10); // every user but the members, over pages
        search(search, f -> "Account".equals(f.getPromptText()), "carol", 1);
        chooseAll(search);
        // The window title grows with each member that joins.
        waitFor("carol joined", () -> "Conversation: bob, carol".equals(mine.task.getStage().getTitle()));
    }

    @Test
    void draggingAContactOntoTheMemberListInvitesIt() throws Exception {
        Main carol = harness.desktop("carol");
        carol.options.invitationAction = InvitationAction.ACCEPT;
        addContact(alice, "carol");
        Talk mine = converse()[0];
        // Screen points of carol's row in alice's contact tree and of the member list, where the
        // robot presses and releases.
        Point2D from = fx(() -> center(find(alice.contactTree, TreeCell.class, c -> c.getItem() instanceof Contact && "carol".equals(((Contact) c.getItem()).getID()))));
        Point2D to = fx(() -> center(find(mine, MemberList.class, m -> true)));
        Robot robot = fx(Robot::new);
        fx(() -> {
            alice.task.getStage().toFront(); // no window manager here: the others' windows lie on top
            mine.task.getStage().toFront();
            robot.mouseMove(from);
            robot.mousePress(MouseButton.PRIMARY);
            return null;
        });
        // The pointer moves a tenth of the way per step, pausing 30 ms, rather than jumping; step
        // 5, for example, is the midpoint, and the moves in between let the press become a drag.
        for (int step = 1; step <= 10; step++) {
            Point2D at = from.add(to.subtract(from).multiply(step / 10.0));
            fx(() -> {
                robot.mouseMove(at);
                return null;
            });
            Thread.sleep(30);
        }
        fx(() -> {
            robot.mouseRelease(MouseButton.PRIMARY);
            return null;
        });
        waitFor("carol joined", () -> "Conversation: bob, carol".equals(mine.task.getStage().getTitle()));
    }

    private static Point2D center(Node node) {
        // Screen coordinates, as the robot uses them.
        Bounds bounds = node.localToScreen(node.getBoundsInLocal());
        return new Point2D(bounds.getCenterX(), bounds.getCenterY());
    }

    @Test
    void bellsCallAttentionAndAreAnswered() throws Exception {
        Talk[] talks = converse();
        // The sounds menu toggles the muted property both ways.
        menu(talks[0], "Sounds", "Disable Sounds");
        waitFor("muted", () -> talks[0].muted.get());
        menu(talks[0], "Sounds", "Enable Sounds");
        waitFor("not muted", () -> !talks[0].muted.get());

        // A bell shows on bob's side as a call for attention, and bob's side answers with a
        // wake-up call that alice's window shows.
        menu(talks[0], "Sounds", "Send Bell To All");
        waitShown(talks[1], "Is calling your attention");
        waitShown(talks[0], "Received the wake-up call");

        fx(() -> {
            // An action name the receiver does not know is shown to it by name rather than
            // dropped.
            talks[0].session.sendSessionMessage("Wave", "", "");
            return null;
        });
        waitShown(talks[1], "Sent an unknown action: Wave");
    }

    @Test
    void filesAreSentAndReceivedByteForByte() throws Exception {
        Talk[] talks = converse();
        byte[] data = new byte[10_000];
        // Seed 7 makes the same 10,000 bytes each run; the offer shows them as 10KB.
        new Random(7).nextBytes(data);
        File sent = Files.write(Files.createTempFile(harness.settings, "up", ".bin"), data).toFile();

        // With no offer the dialog uploads the file into the session; with an offer, as below, it
        // downloads.
        later(() -> FileTransferDialog.showTransferDialog(talks[0].task, talks[0].session, sent, null));
        Stage upload = window("Upload File");
        waitShown(talks[1], "Sent file \u00ab" + sent.getName() + "\u00bb (10KB)");
        closeTransfer(upload);
        String entry = "Download \u00ab" + sent.getName() + "\u00bb (10KB)";
        // The offer also appears as an entry in the second menu of bob's menu bar.
        assertTrue(fx(() -> find(talks[1], MenuBar.class, m -> true).getMenus().get(1).getItems().stream().anyMatch(i -> entry.equals(i.getText()))));
        // The toolbar link is found by its tooltip, since it has no text to match.
        Hyperlink downloads = find(talks[1], Hyperlink.class, l -> l.getTooltip() != null && "Download File".equals(l.getTooltip().getText()));
        later(downloads::fire);
        waitFor("the entry in the toolbar's download menu", () -> Window.getWindows().stream().anyMatch(w -> w instanceof ContextMenu
                && ((ContextMenu) w).getItems().stream().anyMatch(i -> entry.equals(i.getText()))));
        fx(() -> {
            // The windows are copied first because hiding one removes it from Window.getWindows
            // while the stream is reading it.
            new java.util.ArrayList<>(Window.getWindows()).stream().filter(w -> w instanceof ContextMenu).forEach(Window::hide);
            return null;
        });

        File received = new File(harness.settings.toFile(), "down.bin");
        // The first file offered in bob's session, which is the only one.
        FileOffer offer = fx(() -> talks[1].session.fileTransfers.get(0));
        later(() -> FileTransferDialog.showTransferDialog(talks[1].task, talks[1].session, received, offer));
        Stage download = window("Download File");
        ProgressBar progress = find(download.getScene().getRoot(), ProgressBar.class, p -> true);
        waitFor("the download", () -> progress.getProgress() >= 1);
        closeTransfer(download);
        assertArrayEquals(data, Files.readAllBytes(received.toPath()));
    }

    @Test
    void closeOnARunningTransferCancelsIt() throws Exception {
        Talk[] talks = converse();
        // 30 MB, enough that the close below meets the upload before it ends, as the check of
        // progress under 1 requires.
        File big = Files.write(Files.createTempFile(harness.settings, "big", ".bin"), new byte[30_000_000]).toFile();
        later(() -> FileTransferDialog.showTransferDialog(talks[0].task, talks[0].session, big, null));
        Stage upload = window("Upload File");
        ProgressBar progress = find(upload.getScene().getRoot(), ProgressBar.class, p -> true);
        closeTransfer(upload);
        double stopped = fx(progress::getProgress);
        Thread.sleep(500);
        // Progress read again half a second later must not have moved.
        assertEquals(stopped, fx(progress::getProgress), "the upload stopped");
        assertTrue(stopped < 1);
        // bob's session no longer holds the offer once the sender cancels.
        assertTrue(fx(() -> talks[1].session.fileTransfers.isEmpty()));
    }

    private static void closeTransfer(Stage dialog) throws Exception {
        Button close = find(dialog.getScene().getRoot(), Button.class, "Close");
        waitFor("the transfer dialog closed", () -> {
            // Firing on every poll covers both presses, the one that stops the transfer and the
            // one that then closes the dialog.
            close.fire(); // stops a running transfer, then closes
            return !dialog.isShowing();
        });
    }

    @Test
    void theLogIsSavedInTheLogFolderAsTheOptionSays() throws Exception {
        File logs = alice.options.getLogDir();
        // The folder may already hold logs, so only the change in count is checked.
        int kept = logs.list().length;
        alice.options.keepLog = true;
        Talk[] talks = converse();
        // Each side's log follows its own option: alice turned hers on, bob keeps the default off.
        assertTrue(talks[0].saveLog.get());
        assertFalse(talks[1].saveLog.get());
        Thread.sleep(1100); // the logs' names tell the second they started
        fx(() -> {
            // Markup in the text must be shown as written and escaped in the saved log.
            find(talks[0], TextArea.class, a -> true).setText("<b>fish & chips</b>");
            return null;
        });
        click(talks[0], "Send");
        waitShown(talks[1], "fish & chips");

        menu(talks[0], "Talk", "Open Log Folder");
        answer(dialog("Failed to show URI"), ButtonType.OK); // handed to the system, where no file manager runs here

        menu(talks[1], "Talk", "Clear Conversation");
        waitFor("bob's view emptied", () -> shown(talks[1]).isEmpty());
        closeTalk(talks[1]);
        // Closing bob's window, with logging off, adds no file; closing alice's adds one.
        assertEquals(kept, logs.list().length, "bob's log is not kept");
        closeTalk(talks[0]);
        assertEquals(kept + 1, logs.list().length);
        boolean saved = false;
        for (File log : logs.listFiles()) {
            String html = Files.readString(log.toPath());
            // Any file in the folder may be alice's, so each is read and one match suffices.
            saved |= html.contains("&lt;b&gt;fish &amp; chips&lt;/b&gt;") && html.contains("Conversation ended");
        }
        assertTrue(saved, "alice's log, escaped and ended");
    }

    @Test
    void leavingIsShownAndTheLastWindowClosesItself() throws Exception {
        Talk[] talks = converse();
        menu(bob, "Task", "My state", "Busy");
        // bob's state change reaches alice's member list during the conversation.
        waitFor("bob busy in alice's member list", () -> talks[0].session.users.get("bob").getState() == UserState.BUSY);

        // With closeLast off, alice's window stays after bob leaves and shows that he left.
        alice.options.closeLast = false;
        closeTalk(talks[1]);
        waitShown(talks[0], "Left the conversation");
        closeTalk(talks[0]);

        Talk again = converse()[0];
        // With closeLast on, alice's window closes itself once the last other member leaves.
        alice.options.closeLast = true;
        closeTalk(talk(bob));
        waitFor("alice's window closed itself", () -> !again.task.getStage().isShowing());
    }

    @Test
    void invitationsAreRefusedToOfflineBlockingAndContactsOnlyUsers() throws Exception {
        Main dave = harness.desktop("dave");
        // dave turns contacts only on through a direct transaction, with state and privacy set
        // null.
        fx(() -> {
            NetServerMessage request = new NetServerMessage();
            request.setLayout(dave.imService.client.getLayout("IMS_USER"));
            request.setString("SERVICEID", dave.imService.serviceId);
            request.setInteger("CONTACTSONLY", 1);
            request.setNull("USERSTATE");
            request.setNull("PRIVACY");
            dave.imService.executeTransaction("ChangeState", request);
            return null;
        });
        // bob adds and blocks alice, so her invitation is refused as blocked even though bob's
        // option is to accept.
        addContact(bob, "alice");
        select(bob, "alice");
        menu(bob, "Contacts", "Block Contact");
        waitFor("bob blocks alice", () -> bob.imService.usersById.get("alice").isBlocked());

        Talk talk = startConversation(InvitationAction.ACCEPT);
        waitShown(talk, "Declined the invitation: The user does not accept your invitations");
        // carol has no desktop and is offline; dave talks only with contacts and alice is not one
        // of his.
        for (String user : List.of("carol", "dave")) {
            fx(() -> {
                talk.session.inviteMember(new Contact(user));
                return null;
            });
        }
        // Both refusal lines stay in the view, so waiting for them one after the other works in
        // either order of arrival.
        waitShown(talk, "Declined the invitation: The user is offline");
        waitShown(talk, "Declined the invitation: The user only talks with contacts");
    }

    @Test
    void aBellToOneMemberReachesOnlyThatMember() throws Exception {
        Main carol = harness.desktop("carol");
        carol.options.invitationAction = InvitationAction.ACCEPT;
        Talk[] talks = converse();
        fx(() -> {
            talks[0].session.inviteMember(new Contact("carol"));
            return null;
        });
        waitFor("carol joined", () -> "Conversation: bob, carol".equals(talks[0].task.getStage().getTitle()));
        Talk carols = talk(carol);

        // The bell menu lists each member by name; a bell to bob reaches him and brings his answer
        // back to alice.
        menu(talks[0], "Sounds", "Send Bell To bob");
        waitShown(talks[1], "Is calling your attention");
        waitShown(talks[0], "Received the wake-up call");
        // carol, also a member, must not show the call.
        assertFalse(fx(() -> shown(carols).contains("Is calling your attention")));
    }
}
