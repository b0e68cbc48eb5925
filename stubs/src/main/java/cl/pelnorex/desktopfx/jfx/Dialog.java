/*
 * Stand-in for the DesktopFX desktop (stubs/): the desktop's dialogs, JavaFX dialogs owned by the window
 * of the caller (a Node or a Window).
 */
package cl.pelnorex.desktopfx.jfx;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextInputDialog;
import javafx.stage.Window;

public final class Dialog
{
    private static final Logger logger = Logger.getLogger(Dialog.class.getName());

    private Dialog()
    {
    }

    public static void showError(Object owner, Throwable error)
    {
        logger.log(Level.INFO, "Error shown to the user", error);
        String message = error.getMessage() != null ? error.getMessage() : error.toString();
        show(owner, new Alert(Alert.AlertType.ERROR, message), "Error");
    }

    public static void showMessage(Object owner, String message, String title)
    {
        show(owner, new Alert(Alert.AlertType.INFORMATION, message), title);
    }

    public static DialogAction showConfirm(Object owner, String message, String title)
    {
        return showConfirm(owner, message, title, DialogOption.YES_NO);
    }

    public static DialogAction showConfirm(Object owner, String message, String title, DialogOption option)
    {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.YES, ButtonType.NO);
        return show(owner, alert, title) == ButtonType.YES ? DialogAction.YES : DialogAction.NO;
    }

    /** The text entered; null when cancelled. */
    public static String showInput(Object owner, String message, String title)
    {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setHeaderText(null);
        dialog.setContentText(message);
        dialog.setTitle(title);
        dialog.initOwner(windowOf(owner));
        return dialog.showAndWait().orElse(null);
    }

    private static ButtonType show(Object owner, Alert alert, String title)
    {
        alert.setHeaderText(null);
        alert.setTitle(title);
        alert.initOwner(windowOf(owner));
        return alert.showAndWait().orElse(null);
    }

    private static Window windowOf(Object owner)
    {
        if (owner instanceof Window) {return (Window)owner;}
        if (owner instanceof Node && ((Node)owner).getScene() != null) {return ((Node)owner).getScene().getWindow();}
        return null;
    }
}
