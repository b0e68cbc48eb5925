package cl.pelnorex.imclient.im;

/**
 * An exception thrown when an IM operation fails.
 */
public class ImException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
    
    public ImException() {super();}
    public ImException(String message) {super(message);}
}
