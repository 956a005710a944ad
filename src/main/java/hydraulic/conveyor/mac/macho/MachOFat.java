// Written by hand in the shape of a class that kaitai-struct-compiler generates from a fat (universal)
// Mach-O spec, on the kaitai runtime: only the parts this program reads are parsed.
package hydraulic.conveyor.mac.macho;

import io.kaitai.struct.KaitaiStream;
import io.kaitai.struct.KaitaiStruct;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A fat Mach-O file: a big-endian table of per-architecture slices. A file without the fat magic fails with
 * {@link KaitaiStream.ValidationNotEqualError}.
 */
public class MachOFat extends KaitaiStruct {
    /**
     * The fat magic is compared as raw bytes, so no byte order has to be chosen before the check.
     */
    private static final byte[] MAGIC = new byte[] { (byte) 0xca, (byte) 0xfe, (byte) 0xba, (byte) 0xbe };

    public MachOFat(KaitaiStream _io) {
        this(_io, null, null);
    }

    public MachOFat(KaitaiStream _io, KaitaiStruct _parent, MachOFat _root) {
        super(_io);
        this._parent = _parent;
        this._root = _root == null ? this : _root;
        _read();
    }

    private void _read() {
        this.magic = this._io.readBytes(4);
        // Callers rely on this error to tell a thin file from a fat one.
        if (!(Arrays.equals(this.magic, MAGIC))) {
            throw new KaitaiStream.ValidationNotEqualError(MAGIC, this.magic, this._io, "/seq/0");
        }
        // The fat header is always big-endian, whatever the byte order of its slices.
        this.numFatArch = this._io.readU4be();
        this.fatArchs = new ArrayList<FatArch>();
        for (long i = 0; i < numFatArch; i++) {
            this.fatArchs.add(new FatArch(this._io, this, _root));
        }
    }

    public static class FatArch extends KaitaiStruct {
        public FatArch(KaitaiStream _io, MachOFat _parent, MachOFat _root) {
            super(_io);
            this._parent = _parent;
            this._root = _root;
            _read();
        }

        /**
         * Each entry is five big-endian u4s, 20 bytes in all.
         */
        private void _read() {
            this.cputype = MachO.CpuType.byId(this._io.readU4be());
            this._io.readU4be(); // cpusubtype
            this.ofsObject = this._io.readU4be();
            this._io.readU4be(); // size
            this._io.readU4be(); // align
        }

        /**
         * The slice, parsed on first use. It is read in place from the fat file's stream rather than copied into a
         * substream, as only its header and load commands are read.
         */
        public MachO object() {
            if (this.object != null)
                return this.object;
            // The stream is shared with the fat header, so its position is restored after the
            // slice is read.
            long _pos = this._io.pos();
            this._io.seek(ofsObject());
            // Built with no root, the slice becomes its own root and takes its byte order from its
            // own magic.
            this.object = new MachO(this._io);
            this._io.seek(_pos);
            return this.object;
        }

        private MachO object;
        private MachO.CpuType cputype;
        private long ofsObject;
        private MachOFat _root;
        public MachO.CpuType cputype() { return cputype; }
        public long ofsObject() { return ofsObject; }
    }

    private byte[] magic;
    private long numFatArch;
    private ArrayList<FatArch> fatArchs;
    private MachOFat _root;
    public ArrayList<FatArch> fatArchs() { return fatArchs; }
}
