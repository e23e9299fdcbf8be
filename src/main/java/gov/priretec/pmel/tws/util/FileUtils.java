package gov.priretec.pmel.tws.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

public class FileUtils {
	
	
    public static final int RW_BLOCK_SIZE = 8 * 1024;
    public static final String LINE_FEED = "\n";
	
	
    /**
     * The stream is closed when reading ends, including when it fails.
     */
    public static byte[] readContent(File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            return readContent(fis);
        }
    }

    /**
     * Reads until end of stream in 1 MiB chunks. An empty stream yields a zero-length array, not
     * null. The stream is left open for the caller.
     */
    public static byte[] readContent(InputStream is) throws IOException {
        byte[] bytes = null;
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024 * 1024];
                int read;
                while ((read = is.read(buffer)) > 0) baos.write(buffer, 0, read);
                bytes = baos.toByteArray();
        }

        return bytes;
    }
    
    
	/**
	 * A wrapper around a {@link BufferedReader} that will return the complete contents of a {@link File} as a {@link String}.
	 * <p>
	 * The linefeed defaults to a \n.  Every line read is followed by the linefeed, and one more linefeed is appended 
	 * when the end of the file is reached.
	 * 
	 * @param file
	 * 		the {@link File} to read; null not allowed
	 * @return
	 * 		the contents of the file with each line terminated by a \n
	 * @throws IOException
	 * 		lots of file related reasons
	 */
	public static String readFully(File file) throws IOException {
		return readFully(file, LINE_FEED);
	}


	/**
	 * A wrapper around a {@link BufferedReader} that will return the complete contents of a {@link File} as a {@link String}.
	 * <p>
	 * Every line read is followed by the given linefeed, and one more linefeed is appended when the end of the 
	 * file is reached.
	 * 
	 * @param file
	 * 		the {@link File} to read; null not allowed
	 * @param lineFeed
	 *		if null, it is defaulted to the empty string and otherwise the string value
	 * @return
	 * 		the contents of the file with the original line terminators replaced by {@code lineFeed}
	 * @throws IOException
	 * 		lots of file related reasons
	 */
	public static String readFully(File file, String lineFeed) throws IOException {
		final String LF = lineFeed == null ? "" : lineFeed;
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			StringBuilder out = new StringBuilder();
			String line = null;
			// The line feed is appended even on the final pass, when readLine returns null. An
			// empty file therefore yields a single LF, and a file with two lines yields three.
			do {
				line = in.readLine();
				if (line != null) {
					out.append(line);
				}
				out.append(LF);
			} while (line != null);
			// go ahead and return our build up from file
			return out.toString();
		}
	}

	/**
	 * Overwrites outFile if it already exists. Both streams are closed, also when the copy
	 * fails.
	 */
	public static void copyFile(File inFile, File outFile) throws IOException {
		try (FileInputStream fis = new FileInputStream(inFile);
			 FileOutputStream fos = new FileOutputStream(outFile)) {
			byte[] buf = new byte[1024];
			int read = 0;
			while ((read=fis.read(buf)) != -1) {
				fos.write(buf,0,read);
			}
			fos.flush();
		}
	}
	
	/**
	 * Find a file on the file system or in the classpath based on the name passed in and the default locale.
	 * @param resourceName
	 * @return the file found
	 * @throws FileNotFoundException
	 */
	public static File findResource(String resourceName) throws FileNotFoundException {
		return findResource(resourceName, Locale.getDefault());
	}

	
	/**
	 * Looks for the resource with the full locale name appended, then with only the language appended, 
	 * and finally under the plain name.
	 * @param resourceName
	 * @param locale
	 * @return the file found
	 * @throws FileNotFoundException
	 */
	public static File findResource(String resourceName, Locale locale) throws FileNotFoundException {
		// Lookup order: the full locale name (for example "msgs_en_US.properties"), then the
		// language only ("msgs_en.properties"), then the plain name. Only the last failure reaches
		// the caller.
		try {
			return _findResource(buildFullLocaleName(resourceName, locale));
		} catch (FileNotFoundException e) {
			ApplicationConfiguration.console(e.getMessage());
			try {
				return _findResource(buildShortLocaleName(resourceName, locale));
			} catch (FileNotFoundException e1) {
				ApplicationConfiguration.console(e1.getMessage());
				return _findResource(resourceName);
			}
		} 
	}

  
	private static String buildFullLocaleName(String resourceName, Locale locale) {
		return adjustName(resourceName, locale.toString() );
	}

	
	private static String buildShortLocaleName(String resourceName, Locale locale) {
		return adjustName(resourceName, locale.getLanguage() );
	}
	
	
	/**
	 * The locale goes before the last dot. A name with no dot, or whose only dot is at index 0,
	 * gets the suffix at the end instead, so ".cfg" becomes ".cfg_en".
	 */
	private static String adjustName(String name, String localeString) {
		StringBuilder b = new StringBuilder();
		int idx = name.lastIndexOf('.');
		if (idx > 0) {
			b.append(name.substring(0, idx));
			b.append("_").append(localeString);
			b.append(name.substring(idx));
		} else {
			b.append(name).append("_").append(localeString);
		}
		return b.toString();
	} 
	
	
	/**
	 * The file system is checked first. After that the classpath is tried, both as given and with
	 * the leading "/" toggled, so relative and absolute resource names are both found.
	 */
	private static File _findResource(String resourceName) throws FileNotFoundException {
		File f = new File(resourceName);
		if (f.exists()) {
			return f;
		} 
		
		String checkName = resourceName;
		URL url = null;
		url = FileContentLoader.class.getResource(checkName);
		if (url == null){
			if (checkName.startsWith("/")) {
				checkName = checkName.substring(1);
			} else {
				checkName = "/" + checkName;
			}
			url = FileContentLoader.class.getResource(checkName);
		} 
		if (url == null){
			throw new FileNotFoundException("resouce not found: " + resourceName);
		} else {
			try {
				// Turns the classpath URL into a File path. This works for resources that resolve
				// to a file: URL.
				f = new File(url.toURI());
				return f;
			} catch (URISyntaxException e) {
				e.printStackTrace();
				throw new FileNotFoundException(e.getMessage());
			}
		}
	}

	/**
	 * Recursively remove all of the content of a directory.  If it exists at all.
	 * @param dir
	 * The directory to blow away.
	 * @throws IOException
	 */
	public static void deleteDir(File dir) throws IOException {
		// A null or missing directory is a no-op, not an error.
		if (dir == null || !dir.exists()) return;

		File[] files = dir.listFiles();
		if (files == null) {
			throw new IOException("Failed to list dir " + dir);
		}
		// Children are removed depth-first, so the directory is empty by the time dir.delete()
		// runs. The first file that cannot be deleted stops the walk and throws.
		for (File f : files) {
			if (f.isDirectory()) {
				deleteDir(f);
			} else {
				if ( ! f.delete()) {
					throw new IOException("Failed to delete file " + f + " in dir " + dir);
				}
			}
		}

		if ( ! dir.delete() ) {
			throw new IOException("Failed to delete dir " + dir);
		}
	}

	
}
