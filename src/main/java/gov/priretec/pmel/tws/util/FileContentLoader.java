package gov.priretec.pmel.tws.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

/**
 * This class allows the calling application to get content from a file.
 * This will check for changes to the file upon each call to getContent(). If the file has not changed on the
 * system, it will return the already stored value in memory.
 *
 */
public class FileContentLoader {

	private final File theFile;
	private String content;
	private long lastReadTimestamp;

	public FileContentLoader(String filepath) {
		this(new File(filepath));
	}

	public FileContentLoader(File file) {
		super();
		this.theFile = file;
	}

	private void loadContent() throws FileNotFoundException, Exception {
	  try (FileReader reader = new FileReader(this.theFile)){
		  long filelen = this.theFile.length();
		  // Lengths above Integer.MAX_VALUE change when cast, which the next check detects.
		  int bytesize = (int)filelen;

		  if (bytesize != filelen) {
			  throw new Exception("File length too long: " + filelen);
		  }
		  char[] contentData = new char[bytesize];
		  int readbytes = reader.read(contentData);

		  // A file of multibyte characters has fewer chars than bytes, so the read fell short only
		  // when more remains to be read.
		  if (reader.read() != -1) {
			  System.err.println("Failed to read file fully. Read " + readbytes + " of " + bytesize + " bytes.");
		  }
		  this.content = new String(contentData, 0, Math.max(readbytes, 0));
	  }
	  lastReadTimestamp = System.currentTimeMillis();
	}

	public synchronized String getContent() throws Exception {

		if (this.content == null) {
			loadContent();
		}
		else {
			long timestamp = this.theFile.lastModified(); // last modified timestamp of file.
			// Compares file modification time with the time of the last read, so a change within
			// the same clock tick as the read can be missed.
			if (timestamp > this.lastReadTimestamp) {
				loadContent();
			}
		}

		return content;
	}

	protected File getTheFile() {
		return theFile;
	}

	public static void main(String[] args) {
		try {
			FileContentLoader foobar = new FileContentLoader("foo.bar");

			for (;;) {
				String foobcontent = foobar.getContent();
				System.out.println("foob:" + foobcontent);
				Thread.sleep(5000);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
