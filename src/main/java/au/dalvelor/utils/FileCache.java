/*
 * Holds up to ten named byte buffers in most-recently-used order, slot 0 newest. get finds a name,
 * moves that entry to the front and returns a new stream over its bytes, or null on a miss. put
 * reads a stream fully into memory, shifts entries down and stores it at the front; it does not
 * look for an existing name, so get returns the newest match.
 */
package au.dalvelor.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileCache
{
	private static String tag_ = "FileCache";

	private static class Stuff
	{
		String name_;
		byte[] data_;
	};
	/**
	 * Fixed capacity of ten entries.
	 */
	private Stuff[] stuff_ = new Stuff[10];
	
	public FileCache()
	{
	}

	public InputStream get(String name)
	{
		InputStream is = null;
		int slot = 0;
		while ( slot < stuff_.length )
		{
			if ( stuff_[slot] != null && stuff_[slot].name_.equals(name) )
			{
				// move the found entry to the front
				Stuff s = stuff_[slot];
				// Moves entries 0..slot-1 down one place, closing the gap at the found slot while
				// keeping their relative order.
				while ( slot > 0 )
				{
					stuff_[slot] = stuff_[slot-1];
					slot--;
				}
				stuff_[0] = s;
				is = new ByteArrayInputStream(s.data_);
				break;
			}
			slot++;
		}
		return is;
	}
	
	public InputStream put(String name, InputStream is) throws IOException
	{
		Stuff s = stuff_[0];
		stuff_[0] = null;
		int slot = 1;
		// Stops at the first empty slot; when all ten are full, the old slot 9 entry is left in s
		// and dropped when s is replaced.
		while ( s != null && slot < stuff_.length )
		{
			Stuff s2 = stuff_[slot];
			stuff_[slot] = s;
			s = s2;
			slot++;
		}
		s = new Stuff();
		s.name_ = name;
		// If reading fails, slot 0 stays null with the other entries already shifted.
		s.data_ = load(is);
		stuff_[0] = s;
		return new ByteArrayInputStream(s.data_);
	}

	private byte[] load(InputStream is) throws IOException
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int nRead;
		// Copies in 1024-byte chunks until read returns -1 at end of stream.
		while ( (nRead=is.read(data, 0, data.length)) != -1 )
		{
		  os.write(data, 0, nRead);
		}
		is.close();
		os.close();
		return os.toByteArray();
	}

}
