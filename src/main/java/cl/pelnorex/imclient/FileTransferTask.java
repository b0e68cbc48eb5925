/*
 * Moves one file between local disk and the IM server in 3 KB chunks on a background JavaFX task.
 * A null FileOffer selects upload, otherwise the offered file is downloaded into the given file.
 * Each direction opens the transfer with one request, then loops chunk requests, each built from
 * the previous reply, reporting progress after every chunk. Progress reporting doubles as the
 * cancel check: a cancelled task makes the loop stop, and the try-with-resources closes the local
 * file. Any reply code other than 35 aborts with an ImException.
 */
package cl.pelnorex.imclient;

import cl.pelnorex.desktopfx.netserver.NetServerMessage;
import cl.pelnorex.imclient.i18n.I18n;
import cl.pelnorex.imclient.im.ImException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javafx.concurrent.Task;

public final class FileTransferTask extends Task<String> implements ImService
{
    private final ImTalkSession session;
    private final FileOffer imFile;
    private final File file;
    
    FileTransferTask
    (
        final ImTalkSession session,
        final File file,
        final FileOffer imFile
    )
    {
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
        
    /**
     * The task's value is always null; failures surface only as thrown exceptions.
     */
    private String transfer() throws Exception
    {
        if (imFile == null)
        {
            uploadFile(session, file, this);
        }
        else
        {
            downloadFile(imFile, session, this, file);
        }
        return null;
    }

    /**
     * Publishes progress to the task and returns true once the task is cancelled, which the
     * transfer loops treat as a request to stop.
     */
    @Override
    public final boolean reportProgress(long done, long total)
    {
        updateProgress(done, total);
        return isCancelled();
    }
    
    protected final String call() throws Exception
    {
        return transfer();
    }
    
    private static void uploadFile
    (
        final ImTalkSession session,
        final File srcFile,
        final ImService imService
    ) throws Exception
    {
        NetServerMessage request, reply;
        byte[] bytes;
        int size;
        int n, count;
        
        if (srcFile == null)
        {
            throw new NullPointerException("srcFile is null");
        }
        
        try (FileInputStream in = new FileInputStream(srcFile))
        {
            count = 0;
            // The length is cast to int and is used both as the announced FILESIZE and as the
            // progress total.
            size = (int)srcFile.length();
            request = new NetServerMessage();
            request.setLayout(session.client.getLayout("IMC_FILETRANSFER"));
            request.setString("SESSIONID", session.sessionId);
            request.setString("MEMBERNAME", session.localUserId);
            request.setInteger("FILESIZE", size);
            request.setString("FILEDATA", srcFile.getName());
            // The reply to this opening request becomes the template for the first chunk request.
            reply = session.sendRequest("NewSendFile", request);

            if (reply.getReplyCode() != 35)
            {
                throw new ImException(I18n.translate("CouldNotUpload", reply.getData()));
            }
            
            // Reads fill at most 3072 bytes, and the last read may be shorter; only the first n
            // bytes are encoded, so stale buffer contents are not sent.
            bytes = new byte[3 * 1024];
            while ((n = in.read(bytes)) != -1)
            {
                // Each chunk request reuses the previous reply, keeping whatever fields the server
                // returned and overwriting only the size and data.
                reply.setInteger("PARTSIZE", n);
                reply.setString("FILEDATA", TextCodec.encode(bytes, n));
                reply = session.sendRequest("SendFile", reply);
                
                if (reply.getReplyCode() != 35)
                {
                    throw new ImException(I18n.translate("CouldNotUpChunk", reply.getData()));
                }
                
                count += n;
                // Stopping on cancel leaves the upload partial on the server; the input stream is
                // still closed by the try block.
                if (imService.reportProgress(count, size))
                {
                    break;
                }
            }
        }
    }

    private static void downloadFile
    (
        final FileOffer imFile,
        final ImTalkSession session,
        final ImService imService,
        final File dstFile
    ) throws Exception
    {
        NetServerMessage request, reply;
        byte[] bytes;
        int n, size, count;
        
        if (imFile == null)
        {
            throw new NullPointerException("imfile is null");
        }
        
        if (dstFile == null)
        {
            throw new NullPointerException("dstFile is null");
        }
        
        // Opening the output stream creates or truncates the destination file before the server is
        // contacted.
        try (FileOutputStream out = new FileOutputStream(dstFile))
        {
            request = new NetServerMessage();
            request.setLayout(session.client.getLayout("IMC_FILETRANSFER"));
            request.setString("SESSIONID", session.sessionId);
            request.setString("MEMBERNAME", session.localUserId);
            request.setString("FILEID", imFile.fileId);
            reply = session.sendRequest("NewReceiveFile", request);
            
            if (reply.getReplyCode() != 35)
            {
                throw new ImException(I18n.translate("CouldNotDownFile", reply.getData()));
            }
            
            // The total size comes from the server's reply, not from the offer.
            size = reply.getInteger("FILESIZE");
            for (count = 0; count < size; count += n)
            {
                // In chunk requests FILESIZE carries the current offset and PARTSIZE the wanted
                // length; if the server returns full parts, a 7000-byte file is fetched at offsets
                // 0, 3072 and 6144, the last part being 856 bytes.
                reply.setInteger("FILESIZE", count);
                reply.setInteger("PARTSIZE", 3 * 1024);
                reply = session.sendRequest("ReceiveFile", reply);

                if (reply.getReplyCode() != 35)
                {
                    throw new ImException(I18n.translate("CouldNotDownChunk", reply.getData()));
                }
                
                bytes = TextCodec.decode(reply.getString("FILEDATA"));
                // n takes the server's stated part size, which is also the loop step, and the
                // decoded bytes must match it exactly.
                if (bytes.length != (n = reply.getInteger("PARTSIZE")))
                {
                    throw new ImException(I18n.translate("DownCorrupted"));
                }
                
                out.write(bytes);
                // The loop step has not run yet, so progress adds n to count here.
                if (imService.reportProgress(count + n, size))
                {
                    break;
                }
            }
        }
    }
}
