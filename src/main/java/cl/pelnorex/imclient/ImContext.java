package cl.pelnorex.imclient;

/**
 * Shared state of an IM client instance.
 */
public final class ImContext {

	/** User ID. */
	public String userId;
	
	/** IM service. */
	public ImServiceClient imService;
	
	/** User options. */
	public ImOptions options;
	
	/** Whether user can interact with the application. */
	public boolean enabled;
	
	/** User's contact information, if established. */
	public Contact member;
	
}
