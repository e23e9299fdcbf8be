package gov.priretec.pmel.tws.util.process;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a process stream (stdout or stderr) to an output stream on its own thread, so the
 * process never blocks on a full pipe.
 */
public class StreamGobbler extends Thread {

    private final InputStream _in;
    private final OutputStream _out;

    public StreamGobbler(InputStream in, String name, OutputStream out) {
        super(name);
        _in = in;
        _out = out;
    }

    @Override
    public void run() {
        // Bytes are copied unchanged, with no charset decoding.
        byte[] buffer = new byte[4096];
        try {
            int n;
            while ((n = _in.read(buffer)) != -1) {
                _out.write(buffer, 0, n);
            }
            // Flushed once at end of stream. _out is never closed here, since its owner closes it.
            _out.flush();
        } catch (IOException ex) {
            // The stream was closed under us: nothing more to copy.
        }
    }

    /**
     * Closes the stream being read, which ends the copying.
     */
    public void close() throws IOException {
        _in.close();
    }
}
