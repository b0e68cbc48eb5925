/*
 * Shows a modal window that runs one file upload or download and displays its progress until
 * closed. A null FileOffer selects upload and a non-null one selects download, which sets the
 * title and the size caption. The transfer service is built in the constructor but started only
 * once the window is shown, and its progress both drives the bound progress bar and refreshes the
 * size and rate labels. Closing goes through closeDialog, which cancels a running transfer;
 * termination of the owning task forces the window shut.
 */
package cl.pelnorex.imclient;

import cl.pelnorex.desktopfx.core.DesktopTask;
import cl.pelnorex.desktopfx.core.TaskEvent;
import cl.pelnorex.imclient.i18n.I18n;

import java.io.File;

import javafx.beans.Observable;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public final class FileTransferDialog extends Stage
{
    /**
     * Null means upload, non-null means download; read by the title choice and by updateSizeText.
     */
    private final FileOffer imFile;
    private final FileTransferService transferService;
    private final Label sizeLabel;
    private final Label rateLabel;
    /**
     * Set at the end of the constructor, not when the transfer starts, so the computed rate also
     * counts the time spent before the window appears.
     */
    private final long startTime;
    
    private FileTransferDialog
    (
        final DesktopTask task,
        final ImTalkSession imsession,
        final File file,
        final FileOffer imFile
    )
    {
        // imFile is not checked here because null is the valid upload case.
        if (task == null)
        {
            throw new NullPointerException("task is null");
        }
        
        if (imsession == null)
        {
            throw new NullPointerException("imsession is null");
        }
        
        if (file == null)
        {
            throw new NullPointerException("file is null");
        }
        
        this.imFile = imFile;
        transferService = new FileTransferService(imsession, file, imFile);
        // Runs onProgress on every progress change, in addition to the progress bar binding made
        // below.
        transferService.progressProperty().addListener(t -> onProgress(t));
        
        VBox root, filepane;
        HBox infobox;
        Label label;
        ProgressBar progressBar;
        TextField nameField;
        HBox buttonPane;
        Button button;
        
        initOwner(task.getStage());
        initStyle(StageStyle.DECORATED);
        setOnShown(e -> onShown(e));
        initModality(Modality.APPLICATION_MODAL);
        getIcons().add(task.getImage("window32"));
        setTitle(I18n.translate((imFile != null) ? "DownloadFile" : "UploadFile"));
        
        root = new VBox(15);
        root.setPadding(new Insets(10, 10, 10, 10));
        
        filepane = new VBox(2);
        
        label = new Label();
        label.setText(I18n.translate("FileNameLoc"));
        filepane.getChildren().add(label);
        
        nameField = new TextField();
        nameField.setAlignment(Pos.CENTER);
        nameField.setFocusTraversable(false);
        nameField.setText(file.toString());
        nameField.setEditable(false);
        filepane.getChildren().add(nameField);
        
        root.getChildren().add(filepane);
        
        infobox = new HBox();
        sizeLabel = new Label();
        // Labels start at zero so the window has its final layout before any progress arrives.
        updateSizeText(0, 0);
        infobox.getChildren().add(sizeLabel);
        // The growing region pushes the rate label to the right edge of the row.
        Region spring1 = new Region();
        HBox.setHgrow(spring1, Priority.ALWAYS);
        infobox.getChildren().add(spring1);
        rateLabel = new Label();
        updateRateText(0);
        infobox.getChildren().add(rateLabel);
        root.getChildren().add(infobox);
        
        progressBar = new ProgressBar();
        progressBar.setMinHeight(25);
        progressBar.setMaxWidth(Double.MAX_VALUE);
        progressBar.setMaxHeight(Double.MAX_VALUE);
        VBox.setVgrow(progressBar, Priority.ALWAYS);
        progressBar.progressProperty().bind(transferService.progressProperty());
        root.getChildren().add(progressBar);
        
        buttonPane = new HBox();
        buttonPane.setAlignment(Pos.CENTER);
        button = new Button(I18n.translate("Close"));
        button.setOnAction(e -> closeDialog(false));
        buttonPane.getChildren().add(button);
        root.getChildren().add(buttonPane);
        
        setScene(new Scene(root));
        setMinWidth(400);
        sizeToScene();
        
        // When the owning task terminates, the dialog closes with force, cancelling any running
        // transfer first.
        final EventHandler<TaskEvent> terminatedHandler = e -> closeDialog(true);
        task.addEventHandler(TaskEvent.TASK_TERMINATED, terminatedHandler);
        // The termination handler is removed on hide only if the transfer is no longer running;
        // otherwise it stays registered on the task.
        setOnHidden(e -> { if (!transferService.isRunning()) task.removeEventHandler(TaskEvent.TASK_TERMINATED, terminatedHandler); });
        startTime = System.currentTimeMillis();
    }
    
    /**
     * Centers on the owner once the window's size is known, then starts the transfer; e.g. owner x
     * 100 and width 800 with dialog width 400 gives x 100 + (800 - 400) / 2 = 300.
     */
    private void onShown(WindowEvent event)
    {
        Window window = getOwner();
        if (window != null)
        {
            setX(window.getX() + (window.getWidth() - getWidth()) / 2);
            setY(window.getY() + (window.getHeight() - getHeight()) / 2);
        }
        transferService.start();
    }   
    
    private void onProgress(Observable o)
    {
        double done = transferService.getWorkDone();
        double total = transferService.getTotalWork();
        // Bytes are rounded up to whole kilobytes: 1500 bytes gives (1500 + 1023) / 1024 = 2.46,
        // truncated to 2.
        int doneInt = (int)((done + 1023D) / 1024D);
        updateSizeText(doneInt, (int)((total + 1023D) / 1024D));
        // Kilobytes per second from milliseconds since construction: 2 KB after 500 ms gives 2 *
        // 1000 / 500 = 4.
        updateRateText((int)(doneInt * 1000 / (System.currentTimeMillis() - startTime)));
    }
    
    private void updateSizeText(int done, int total)
    {
        if (imFile == null)
        {
            sizeLabel.setText(I18n.translate("UploadedSize", done, total));
        }
        else
        {
            sizeLabel.setText(I18n.translate("DownloadedSize", done, total));
        }
    }
    
    private void updateRateText(int rate)
    {
        rateLabel.setText(I18n.translate("TransferRate", rate));
    }
    
    /**
     * Without force, a press while the transfer runs only cancels it and leaves the window open; a
     * later call that finds it not running hides it. With force, the window is hidden after
     * cancelling.
     */
    private void closeDialog(boolean force)
    {
        if (transferService.isRunning())
        {
            transferService.cancel();
            if (!force)
            {
                return;
            }
        }
        hide();
    }
    
    /**
     * Blocks the caller until the dialog is hidden; the argument checks run before any window is
     * built.
     */
    public static void showTransferDialog
    (
        final DesktopTask task,
        final ImTalkSession session,
        final File file,
        final FileOffer imFile
    )
    {
        if (task == null)
        {
            throw new NullPointerException("task is null");
        }
        
        if (session == null)
        {
            throw new NullPointerException("imsession is null");
        }
        
        if (file == null)
        {
            throw new NullPointerException("file is null");
        }
        
        new FileTransferDialog(task, session, file, imFile).showAndWait();
    }
}
