// Stand-in for the one class of dorkbox's utilities that CabParser 2.9 needs and no served artifact holds.
package dorkbox.util.process;

import java.io.OutputStream;

/** Discards what is written: CabParser skips the CAB entries it doesn't extract through it. */
public class NullOutputStream extends OutputStream {
    @Override
    public void write(int b) {
    }

    @Override
    public void write(byte[] b, int off, int len) {
    }
}
