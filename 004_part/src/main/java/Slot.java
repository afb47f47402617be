/**
 * An image slot.
 */
final class Slot {
	/**
	 * Time in milliseconds since 00:00 January 1, 1970
	 * when this image expires.
	 */
	long expireTime;
	
	/**
	 * Image flags.
	 */
	int flags;
	
	/**
	 * Number of bytes in one frame of animation.
	 */
	int size;
	
	/**
	 * Number of animation frames.
	 */
	int count;
	
	/**
	 * Image storage that backs the data for this image.
	 */
	ImageSlot source;
	
	/**
	 * Offset of the image data in the storage.
	 */
	int start;
	
	/**
	 * Length of the image data.
	 */
	int end;
	
	/**
	 * This image's index in the image cache.
	 */
	final int index;
	
	/**
	 * The image cache object.
	 */
	final LauncherGrid owner;
	
	/**
	 * Constructs a new slot, with the given
	 * index.
	 * @param owner the image cache that owns
	 *   this slot.
	 * @param index the index of this slot.
	 */
	public Slot(LauncherGrid owner, int index) {
		this.owner = owner;
		this.index = index;
	}
	
	/**
	 * Assign values to this image slot.
	 * @param expireTime time this image expires
	 * @param ss image storage
	 * @param start offset in image storage
	 * @param len length of this image
	 */
	public final void assign(long expireTime, ImageSlot ss, int start, int len) {
			this.expireTime = expireTime;
			this.source = ss;
			this.start = start;
			this.end = len;
	}
}
