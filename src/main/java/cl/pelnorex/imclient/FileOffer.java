/*
 * Immutable record of a file a contact offers to send: sender, file id, file name and size in
 * bytes, all checked in the constructor and exposed through public fields and a size in kilobytes.
 */
package cl.pelnorex.imclient;

public final class FileOffer
{
	public final Contact sender;
	public final String fileId;
	public final String fileName;
	private final int sizeBytes;

	/**
	 * Empty id or name is rejected with NullPointerException, the same as null.
	 */
	public FileOffer(
	     final Contact sender,
	     final String fileId,
	     final String fileName,
	     final int sizeBytes) {
		if (sender == null)
			throw new NullPointerException("file sender is null");
		if ((fileId == null) || fileId.isEmpty())
			throw new NullPointerException("file id is null or empty");
		if ((fileName == null) || fileName.isEmpty())
			throw new NullPointerException("file name is null or empty");
		if (sizeBytes < 0)
			throw new IllegalArgumentException("file size is negative: " + sizeBytes);

		this.sender = sender;
		this.fileId = fileId;
		this.fileName = fileName;
		this.sizeBytes = sizeBytes;
	}

	public final int getSizeKb() {
		// Rounds up to whole kilobytes: 0 gives 0, 1 and 1024 give 1, 1025 gives 2.
		return (sizeBytes + 1023) / 1024;
	}
}
