package redshift.tools.objects;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class AppendableObjectOutputStream extends ObjectOutputStream {
	//Object Stream that manages incremental writing in the same Stream
	boolean writeHeader; 

	public AppendableObjectOutputStream(OutputStream out) throws IOException {
		super(out);
	}

	/**
	 * Writes no stream header, so a new batch of objects can be appended to an existing stream
	 * file and still read as one stream.
	 */
	@Override
	protected void writeStreamHeader() throws IOException {
	}

}
