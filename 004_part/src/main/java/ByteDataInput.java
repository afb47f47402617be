/*
 * Serves a byte array held in data as both an InputStream and a big-endian DataInput, with
 * position as the read cursor and limit as the end of readable bytes. The constructors fill data
 * and limit from an array or by draining a stream through WebUtil.readStreamToBytes. The stream
 * and bulk reads stop at limit and return -1 or nothing once position reaches it, while the
 * single-value reads advance position bounded only by the array length. mark is ignored and reset
 * always rewinds to the start.
 */
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * In-memory input stream and DataInput reading from a byte array.
 */
public final class ByteDataInput extends InputStream implements DataInput
{
	/**
	 * limit is set from this array's length only in the constructors; assigning another array
	 * later leaves limit and position as they were.
	 */
	public byte[] data;
	private int position, limit;
	
	/**
	 * Leaves data null and limit 0, so stream reads return -1 at once and available() is 0.
	 */
	public ByteDataInput()
	{
		data = null;
		position = 0;
		limit = 0;
	}
	
	public ByteDataInput( byte[] data )
	{
		this.data = data;
		position = 0;
		limit = this.data.length;
	}
	
	public ByteDataInput( InputStream in )
	{
		position = 0;
		try {
			data = WebUtil.readStreamToBytes( in );
			limit = data.length;
		} catch ( Exception ignored ) {
			// A failed stream read leaves limit 0 so the object acts as empty input; data may stay
			// null.
			limit = 0;
		}
	}
	
	public final int available() { return limit - position; }
	
	public final void close() {}
	
	public final void mark( int value ) {}
	
	/**
	 * Rewinds to offset 0 whatever value mark was given, since no mark position is kept.
	 */
	public final void reset() { position = 0; }
	
	public final boolean markSupported() { return false; }
	
	public final int read()
	{
		if ( position >= limit )
			return -1;
		// Masking with 0xff maps the signed byte to 0..255, so a stored -1 returns 255 and stays
		// distinct from the end marker -1.
		return ( ( int ) data[position++] ) & 0xff;
	}
	
	public final int read( byte[] buffer )
	{
		if ( position >= limit )
			return -1;
		if ( position + buffer.length < limit ) {
			int len = buffer.length;
			System.arraycopy( data, position, buffer, 0, len );
			position += len;
			return len;
		}
		// Near the end only the remaining bytes are copied: position 8, limit 10 and a 5-byte
		// buffer copy 2 bytes and return 2.
		int realLen = limit - position;
		System.arraycopy( data, position, buffer, 0, realLen );
		position += realLen;
		return realLen;
	}
	
	public final int read( byte[] buffer, int startOffset, int length )
	{
		if ( position >= limit )
			return -1;
		// Copies into buffer starting at startOffset; when fewer than length bytes remain, the
		// count actually copied is returned.
		if ( position + length < limit ) {
			int len = length;
			System.arraycopy( data, position, buffer, startOffset, len );
			position += len;
			return len;
		}
		int realLen = limit - position;
		System.arraycopy( data, position, buffer, startOffset, realLen );
		position += realLen;
		return realLen;
	}
	
	public final long skip( long n )
	{
		// A zero or negative n is returned as given without moving position.
		if ( n > 0 ) {
			if ( position < limit ) {
				// skip only as many bytes as are left
				if ( n > limit - position ) {
					// For example, position 8, limit 10 and n 5 drops n to 2 and moves
					// position to 10.
					n = limit - position;
				}
				position += ( int ) n;
			} else {
				// At or past limit nothing is skipped and 0 is returned.
				n = 0;
			}
		}
		return n;
	}
	
	public final int skipBytes( int n ) { return ( int ) skip( n ); }
	
	public final boolean readBoolean()
			{ return data[position++] != 0; }

	public final byte readByte()
			{ return data[position++]; }

	/**
	 * Joins two bytes big-endian as an unsigned 16-bit char, so bytes 0x00 and 0x41 give 'A'.
	 */
	public final char readChar()
			{ return ( char ) ( ( ( data[position++] & 0xFF ) << 8 ) +
					( data[position++] & 0xFF ) ); }

	/**
	 * Builds the raw 64-bit pattern big-endian the same way readLong does and reinterprets it
	 * without changing any bits.
	 */
	public final double readDouble()
			{ return Double.longBitsToDouble( 
					( ( long ) ( data[position++] & 0xFF ) << 56 ) +
					( ( long ) ( data[position++] & 0xFF ) << 48 ) +
					( ( long ) ( data[position++] & 0xFF ) << 40 ) +
					( ( long ) ( data[position++] & 0xFF ) << 32 ) +
					( ( long ) ( data[position++] & 0xFF ) << 24 ) +
					( ( long ) ( data[position++] & 0xFF ) << 16 ) +
					( ( long ) ( data[position++] & 0xFF ) << 8 ) +
					( data[position++] & 0xFF )
				); }

	public final float readFloat()
			{ return Float.intBitsToFloat( 
					( ( data[position++] & 0xFF ) << 24 ) +
					( ( data[position++] & 0xFF ) << 16 ) +
					( ( data[position++] & 0xFF ) << 8 ) +
					( data[position++] & 0xFF )
				); }

	public final void readFully( byte[] buffer )
	{
		// Returns quietly at end of input, and near the end fills only the first limit - position
		// bytes of buffer, leaving the rest untouched.
		if ( position >= limit )
			return;
		if ( position + buffer.length < limit ) {
			int len = buffer.length;
			System.arraycopy( data, position, buffer, 0, len );
			position += len;
		} else {
			int realLen = limit - position;
			System.arraycopy( data, position, buffer, 0, realLen );
			position += realLen;
		}
	}
	
	public final void readFully( byte[] buffer, int startOffset, int length )
	{
		if ( position >= limit )
			return;
		if ( position + length < limit ) {
			System.arraycopy( data, position, buffer, startOffset, length );
			position += length;
		} else {
			int realLen = limit - position;
			System.arraycopy( data, position, buffer, startOffset, realLen );
			position += realLen;
		}
	}

	public final int readInt()
			{ return ( ( data[position++] & 0xFF ) << 24 ) +
					( ( data[position++] & 0xFF ) << 16 ) +
					( ( data[position++] & 0xFF ) << 8 ) +
					( data[position++] & 0xFF ); }

	public final long readLong()
			{ return ( ( long ) ( data[position++] & 0xFF ) << 56 ) +
					( ( long ) ( data[position++] & 0xFF ) << 48 ) +
					( ( long ) ( data[position++] & 0xFF ) << 40 ) +
					( ( long ) ( data[position++] & 0xFF ) << 32 ) +
					( ( long ) ( data[position++] & 0xFF ) << 24 ) +
					( ( long ) ( data[position++] & 0xFF ) << 16 ) +
					( ( long ) ( data[position++] & 0xFF ) << 8 ) +
					( data[position++] & 0xFF ); }

	/**
	 * The high byte is sign-extended and the low byte masked, so bytes 0xFF and 0x01 give -256 + 1
	 * = -255.
	 */
	public final short readShort()
			{ return ( short ) ( ( ( ( short ) data[position++] ) << 8 ) +
					( ( short ) data[position++] & 0xFF ) ); }

	public final int readUnsignedByte()
			{ return data[position++] & 0xFF; }

	public final int readUnsignedShort()
			{ return ( ( data[position++] & 0xFF ) << 8 ) +
					( data[position++] & 0xFF ); }

	/**
	 * DataInputStream.readUTF reads an unsigned two-byte length, then that many bytes of modified
	 * UTF-8 through this object's readFully.
	 */
	public final String readUTF()
			throws IOException 
			{ return DataInputStream.readUTF( this ); }

	/**
	 * Reads bytes as Latin-1 characters up to a line feed, which is dropped with a carriage
	 * return before it; null at the end of input.
	 */
	public final String readLine()
	{
		if ( position >= limit ) return null;
		StringBuffer line = new StringBuffer();
		while ( position < limit && data[position] != '\n' ) line.append( ( char ) ( data[position++] & 0xFF ) );
		// Steps over the line feed so the next call starts on the following line; a last line
		// without one is still returned.
		if ( position < limit ) position++;
		int n = line.length();
		// For input ab\r\n the loop collects a, b and \r, and the trailing carriage return is then
		// cut to give ab.
		if ( n > 0 && line.charAt( n - 1 ) == '\r' ) line.setLength( n - 1 );
		return line.toString();
	}

}
