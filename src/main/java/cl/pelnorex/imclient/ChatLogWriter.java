package cl.pelnorex.imclient;

import cl.pelnorex.imclient.i18n.I18n;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A chat log writer that writes to a (local) HTML file.
 */
public final class ChatLogWriter
{
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
    public BufferedWriter writer;
    public File file;
    
    // =========================================================================
    // Private
    // =========================================================================
    
    private void writeHeader() throws IOException
    {
        if (writer != null) {return;} // Already initialized
        
        // Create file
        Date now = new Date();
        String time = new SimpleDateFormat("yyyyMMdd-HHmmss").format(now);
        String fileName = I18n.translate("Conversation") + '-' + time + ".html";
        String tmpDir = System.getProperty("java.io.tmpdir");
        File file = new File(tmpDir, fileName);
        FileOutputStream fos = new FileOutputStream(file);
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos, "utf-8"));
        
        this.file = file;
        this.writer = writer;
        
        String nowText = formatDate(now);
        
        // Header
        writer.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\n");
        writer.write("<html>\n");
        writer.write("<head>\n");
        writer.write("    <!-- saved from url=(0014)about:internet -->\n");
        writer.write("    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n");
        writer.write("    <meta name=\"Author\" content=\"Example Software\">\n");
        writer.write("    <title>"); writer.write(escapeHtml(I18n.translate("ConvOf", nowText))); writer.write("</title>\n");
        writer.write("    <style>\n");
        writer.write("        body  {font:12pt verdana}\n");
        writer.write("        div.x {font-weight:bold; position:relative; left:1em}\n");
        writer.write("    </style>\n");
        writer.write("</head>\n");
        writer.write("<body>\n");
        writer.write("<div class=\"h\">"); writer.write(escapeHtml(I18n.translate("ConvStarted", nowText))); writer.write("</div>\n");
        writer.write("<hr>\n");
        writer.flush();
    }
    
    // =========================================================================
    // Public
    // =========================================================================
    
    /**
     * Writes a new entry to the chat log.
     * @param from The label of the message sender.
     * @param message The message text.
     */
    public final void writeEntry(String from, String message) throws IOException
    {
        writeHeader();
        writer.write("<p>\n");
        writer.write("    <div class=\"u\">"); writer.write(escapeHtml(from)); writer.write("</div>\n");
        writer.write("    <div class=\"x\">"); writer.write(escapeHtml(message)); writer.write("</div>\n");
        writer.write("</p>\n");
        writer.flush();
    }
    
    /**
     * Ends the chat log, if anything was written to it.
     * @param options The options that give the log folder.
     * @param save Whether the log is kept in the log folder; otherwise it is deleted.
     */
    public final void close(ImOptions options, boolean save) throws IOException
    {
        if (writer == null) {return;} // Nothing was written
        
        writer.write("<hr>\n");
        writer.write("<div class=\"h\">"); writer.write(escapeHtml(I18n.translate("ConvEnded", formatDate(new Date())))); writer.write("</div>\n");
        writer.write("</body>\n");
        writer.write("</html>\n");
        writer.close();
        writer = null;
        
        if (save) {file = Files.move(file.toPath(), new File(options.getLogDir(), file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING).toFile();}
        else {Files.delete(file.toPath());}
    }
    
    /**
     * Escapes special HTML characters and replaces linefeeds with "the right thing".
     * @param text Text to escape.
     * @return The escaped string.
     */
    public static String escapeHtml(String text)
    {
        if (text == null) {throw new NullPointerException("text is null");}
        
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {switch (c) {
            case '&' : sb.append("&amp;"); break;
            case '<' : sb.append("&lt;"); break;
            case '>' : sb.append("&gt;"); break;
            case '\n': sb.append("<br>"); break;
            case '\r': break;
            default:   sb.append(c);
        }}
        return sb.toString();
    }
    
    /**
     * Gets a date pretty formatted.
     * @param date The date to be formatted.
     * @return The date as a text (with a format of "yyyy-MM-dd HH:mm:ssZ" in the local time zone).
     */
    public final String formatDate(Date date)
    {
        return dateFormat.format(date);
    }
}
