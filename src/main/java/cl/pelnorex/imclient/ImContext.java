package cl.pelnorex.imclient;

/**
 * Shared state of an IM client instance.
 */
public final class ImContext {

	/** ID of the conversation session; null for a new one. */
	public String sessionId;
	
	/** IM service. */
	public ImServiceClient imService;
	
	/** User options. */
	public ImOptions options;
	
	/** Whether the user is asked before joining the session. */
	public boolean ask;
	
	/** User's contact information, if established. */
	public Contact member;
	
}
