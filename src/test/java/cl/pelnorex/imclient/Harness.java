package cl.pelnorex.imclient;

import static org.junit.jupiter.api.Assertions.fail;

import cl.pelnorex.desktopfx.core.Desktop;
import cl.pelnorex.desktopfx.core.DesktopTask;
import cl.pelnorex.desktopfx.netserver.NetServerMessage;
import cl.pelnorex.imclient.talk.Talk;
import imser.ImServer;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Runs the program as the launcher joins it: the IM server stand-in on a free loopback port, and a
 * desktop for each user, whose windows the tests drive as a user would.
 */
final class Harness implements AutoCloseable {

    static {
        // Platform.startup throws IllegalStateException when the toolkit is already running, as
        // when another test class has started it in the same JVM.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException started) {
            // already running
        }
        // Without this, closing the last window of one test would shut JavaFX down and later tests
        // could show nothing.
        Platform.setImplicitExit(false);
    }

    final ImServer server;
    final Path settings;
    private final List<DesktopTask> tasks = new ArrayList<>();

    Harness() throws Exception {
        // Port 0 lets the server take a free port, read back below through getPort.
        server = new ImServer(0);
        Files.createDirectories(Path.of("target"));
        // There is one settings folder per harness, shared by every desktop it starts. A desktop
        // restarted in the same test reads what the first one saved, and nothing carries over
        // between tests.
        settings = Files.createTempDirectory(Path.of("target"), "desktop-settings");
    }

    /** Starts the desktop of a user, as the launcher does, and waits for the IM service to start. */
    Main desktop(String user) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("desktop.user", user);
        properties.setProperty("desktop.settings", settings.toString());
        properties.setProperty("desktop.channel.NetServer", InetAddress.getLoopbackAddress().getHostName() + ":" + server.getPort());
        DesktopTask task = fx(() -> new Desktop(properties).start());
        tasks.add(task);
        // The root of the task's stage is the Main window the tests drive.
        Main main = (Main) task.getStage().getScene().getRoot();
        // currentUser is set only after the NewService reply has been read, so once it is set the
        // desktop is connected and its service is running.
        waitFor("the service of " + user, () -> main.imService.currentUser != null);
        return main;
    }

    /** Adds the user to the first group of main's user on the server, then refreshes main's tree. */
    static void addContact(Main main, String user) throws Exception {
        fx(() -> {
            NetServerMessage request = new NetServerMessage();
            request.setLayout(main.imService.client.getLayout("IMS_CONTACT"));
            request.setString("SERVICEID", main.imService.serviceId);
            // The first group in case-insensitive title order.
            request.setString("GROUPID", main.imService.getSortedGroups().get(0).groupId);
            request.setString("USERNAME", user);
            request.setInteger("BLOCKED", 0);
            main.imService.executeTransaction("AddContact", request);
            main.refreshGroups();
            return null;
        });
    }

    /** Selects the tree row of the group, or of the contact, with that text. */
    static void select(Main main, String text) throws Exception {
        fx(() -> {
            for (TreeItem<ImService> group : main.contactTree.tree.getRoot().getChildren()) {
                // Each match is selected in turn, so when several rows share the text the last one
                // stays selected.
                if (text.equals(group.getValue().getText())) main.contactTree.tree.getSelectionModel().select(group);
                for (TreeItem<ImService> user : group.getChildren()) {
                    if (text.equals(((Contact) user.getValue()).getID())) main.contactTree.tree.getSelectionModel().select(user);
                }
            }
            return null;
        });
    }

    static Contact contact(Main main, String user) throws Exception {
        // Read on the JavaFX thread, like the other reads of the client's maps in these tests.
        return fx(() -> main.imService.usersById.get(user));
    }

    /** The conversation windows that are showing; on the JavaFX thread. */
    static List<Talk> talks() {
        List<Talk> talks = new ArrayList<>();
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w.getScene().getRoot() instanceof Talk) talks.add((Talk) w.getScene().getRoot());
        }
        return talks;
    }

    /** The text that a conversation window shows; on the JavaFX thread. */
    static String shown(Talk talk) {
        StringBuilder text = new StringBuilder();
        for (Node node : search(talk, TextFlow.class, f -> true).getChildren()) text.append(((Text) node).getText());
        return text.toString();
    }

    /**
     * Runs the action on the JavaFX thread and returns its result. On that thread it runs
     * directly, since waiting there for a runLater would never finish. Gives up after 20 seconds
     * with a TimeoutException. An action's Exception is rethrown as is, and an Error is wrapped.
     */
    static <T> T fx(Callable<T> action) throws Exception {
        if (Platform.isFxApplicationThread()) return action.call();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        try {
            return result.get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : new Exception(e.getCause());
        }
    }

    /** Does an action that may open a modal dialog, without waiting for it. */
    static void later(Runnable action) {
        // A modal dialog keeps the action from returning, so fx would wait out its timeout
        // instead.
        Platform.runLater(action);
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Checks every 50 ms for up to 10 seconds, each time on the JavaFX thread so the condition
        // can read the scene graph.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (fx(condition::getAsBoolean)) return;
        }
        fail("timed out waiting for " + what);
    }

    /** The showing window of the given title. */
    static Stage window(String title) throws Exception {
        Stage[] found = new Stage[1];
        waitFor("window " + title, () -> {
            for (Window w : Window.getWindows()) {
                // When several showing windows share the title, the last one in the list is taken.
                if (w.isShowing() && w instanceof Stage && title.equals(((Stage) w).getTitle())) found[0] = (Stage) w;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The showing dialog whose text contains the given text. */
    static DialogPane dialog(String text) throws Exception {
        DialogPane[] found = new DialogPane[1];
        waitFor("a dialog saying " + text, () -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane) {
                    DialogPane pane = (DialogPane) w.getScene().getRoot();
                    if (pane.getContentText() != null && pane.getContentText().contains(text)) found[0] = pane;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static void answer(DialogPane dialog, ButtonType button) throws Exception {
        fx(() -> {
            ((Button) dialog.lookupButton(button)).fire();
            return null;
        });
    }

    /** The node under root of the given type that passes the test. */
    static <T extends Node> T find(Parent root, Class<T> type, Predicate<T> test) throws Exception {
        return fx(() -> search(root, type, test));
    }

    static <T extends Node> T find(Parent root, Class<T> type, String text) throws Exception {
        // Only Labeled nodes can match, so asking for a type that is not Labeled finds nothing.
        return find(root, type, n -> n instanceof Labeled && text.equals(((Labeled) n).getText()));
    }

    /**
     * Depth-first, returning the first match in child order; the children of a matching node are
     * not searched.
     */
    private static <T extends Node> T search(Parent root, Class<T> type, Predicate<T> test) {
        for (Node node : root.getChildrenUnmodifiable()) {
            if (type.isInstance(node) && test.test(type.cast(node))) return type.cast(node);
            if (node instanceof Parent) {
                T found = search((Parent) node, type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks a button, without waiting for what it opens. */
    static void click(Parent root, String text) throws Exception {
        // Looked up and waited for first, then fired later so whatever it opens does not block.
        Button button = find(root, Button.class, text);
        later(button::fire);
    }

    /** In the search dialog, sets the field (none when null) and searches; waits for that many results. */
    static void search(Parent dialog, Predicate<TextField> field, String text, int results) throws Exception {
        @SuppressWarnings("unchecked")
        TableView<Contact> table = find(dialog, TableView.class, t -> true);
        if (field != null) {
            TextField input = find(dialog, TextField.class, field);
            fx(() -> {
                input.setText(text);
                return null;
            });
        }
        click(dialog, "Search");
        // Passes as soon as the table holds exactly that many rows.
        waitFor(results + " results of " + text, () -> table.getItems().size() == results);
    }

    /** In the search dialog, chooses every result. */
    static void chooseAll(Parent dialog) throws Exception {
        fx(() -> {
            find(dialog, TableView.class, t -> true).getSelectionModel().selectAll();
            return null;
        });
        click(dialog, "Accept");
    }

    /** Chooses a menu item by its path of texts, without waiting for what it opens. */
    static void menu(Parent root, String... path) throws Exception {
        MenuItem item = fx(() -> {
            List<MenuItem> items = new ArrayList<>(search(root, MenuBar.class, m -> true).getMenus());
            MenuItem found = null;
            for (String text : path) {
                // Each text is looked up among the items of the previous Menu, so the path must
                // end at the item to fire. A missing text throws AssertionError, which fx wraps in
                // an Exception.
                found = items.stream().filter(i -> text.equals(i.getText())).findFirst().orElseThrow(() -> new AssertionError("no menu item " + text));
                if (found instanceof Menu) items = ((Menu) found).getItems();
            }
            return found;
        });
        later(item::fire);
    }

    @Override
    public void close() throws Exception {
        // Every desktop task started here is terminated, one by one on the JavaFX thread, before
        // the server closes.
        for (DesktopTask task : tasks) {
            fx(() -> {
                task.terminate(false);
                return null;
            });
        }
        server.close();
    }
}
