/*
 * Runs a file transfer as a JavaFX Service, so the work runs off the UI thread; each start or
 * restart builds a new FileTransferTask from the same session, file and offer.
 */
package cl.pelnorex.imclient;

import java.io.File;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

final class FileTransferService extends Service<String>
{
    private final ImTalkSession session;
    private final FileOffer imFile;
    private final File file;
    
    FileTransferService
    (
        final ImTalkSession session,
        final File file,
        final FileOffer imFile
    )
    {
        // Session and file must be non-null; the offer is stored as given, even if null, and
        // handed to every task.
        if (session == null)
        {
            throw new NullPointerException("imsession is null");
        }
        
        if (file == null)
        {
            throw new NullPointerException("file is null");
        }
        
        this.session = session;
        this.imFile = imFile;
        this.file = file;
    }
    
    protected final Task createTask()
    {
        return new FileTransferTask(session, file, imFile);
    }
}
