// Written by hand in the shape of a class that kaitai-struct-compiler generates from a Mach-O spec,
// on the kaitai runtime: only the header and the load commands this program reads are parsed.
package hydraulic.conveyor.mac.macho;

import io.kaitai.struct.ByteBufferKaitaiStream;
import io.kaitai.struct.KaitaiStream;
import io.kaitai.struct.KaitaiStruct;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One Mach-O file (a thin file, or one slice of a fat file), read from the stream's current position.
 */
public class MachO extends KaitaiStruct {
    /**
     * Magic values as read big-endian. Each little-endian constant is the byte-reversed form of
     * its big-endian twin, so one big-endian read of the first four bytes tells both the word size
     * and the byte order.
     */
    public enum MagicType {
        MACHO_BE_X86(0xfeedfaceL),
        MACHO_LE_X86(0xcefaedfeL),
        MACHO_BE_X64(0xfeedfacfL),
        MACHO_LE_X64(0xcffaedfeL);

        private final long id;
        MagicType(long id) { this.id = id; }
        public long id() { return id; }
        /**
         * Filled once from values(). byId returns null for an id that no constant has, and each
         * caller has to handle that null.
         */
        private static final Map<Long, MagicType> byId = new HashMap<Long, MagicType>(4);
        static {
            for (MagicType e : MagicType.values())
                byId.put(e.id(), e);
        }
        public static MagicType byId(long id) { return byId.get(id); }
    }

    public enum CpuType {
        X86(0x7L),
        ARM(0xcL),
        POWERPC(0x12L),
        X86_64(0x1000007L),
        ARM64(0x100000cL),
        POWERPC64(0x1000012L),
        ARM64_32(0x200000cL);

        private final long id;
        CpuType(long id) { this.id = id; }
        public long id() { return id; }
        /**
         * Same lookup as MagicType's. A CPU that isn't listed gives a null cputype rather than an
         * error.
         */
        private static final Map<Long, CpuType> byId = new HashMap<Long, CpuType>(7);
        static {
            for (CpuType e : CpuType.values())
                byId.put(e.id(), e);
        }
        public static CpuType byId(long id) { return byId.get(id); }
    }

    public enum LoadCommandType {
        SEGMENT(0x1L),
        LOAD_DYLIB(0xcL),
        SEGMENT_64(0x19L),
        VERSION_MIN_MACOSX(0x24L),
        BUILD_VERSION(0x32L),
        LOAD_WEAK_DYLIB(0x80000018L);

        private final long id;
        LoadCommandType(long id) { this.id = id; }
        public long id() { return id; }
        /**
         * An unlisted command id gives a null type. LoadCommand then leaves its body null but
         * still skips the command's bytes.
         */
        private static final Map<Long, LoadCommandType> byId = new HashMap<Long, LoadCommandType>(6);
        static {
            for (LoadCommandType e : LoadCommandType.values())
                byId.put(e.id(), e);
        }
        public static LoadCommandType byId(long id) { return byId.get(id); }
    }

    /**
     * Parses a top-level file from the stream's current position, with this object as its own
     * root.
     */
    public MachO(KaitaiStream _io) {
        this(_io, null, null);
    }

    /**
     * All parsing happens inside the constructor. A truncated or malformed file therefore fails
     * here, not later in an accessor.
     */
    public MachO(KaitaiStream _io, KaitaiStruct _parent, MachO _root) {
        super(_io);
        this._parent = _parent;
        // Nested structs read every field through _root, whose magic decides byte order and word
        // width. A MachO built without a root must therefore be its own.
        this._root = _root == null ? this : _root;
        _read();
    }

    private void _read() {
        // Always read big-endian, since the byte order isn't known until the magic has been
        // matched.
        this.magic = MagicType.byId(this._io.readU4be());
        if (this.magic == null)
            throw new KaitaiStream.UndecidedEndiannessError();
        // This must be set before the header is read, because every u4 and word call on this
        // object consults it.
        this._is_le = magic == MagicType.MACHO_LE_X86 || magic == MagicType.MACHO_LE_X64;
        this.header = new MachHeader(this._io, this, _root);
        this.loadCommands = new ArrayList<LoadCommand>();
        // Reads ncmds commands back to back straight after the header. Each one consumes exactly
        // its declared size, so the next command starts right where the last one ended.
        for (long i = 0; i < header().ncmds(); i++) {
            this.loadCommands.add(new LoadCommand(this._io, this, _root));
        }
    }

    /** True for 64-bit files, whose header and segment fields are wider. */
    public boolean is64() {
        return magic == MagicType.MACHO_LE_X64 || magic == MagicType.MACHO_BE_X64;
    }

    /** True when the file's fields are little-endian. */
    public boolean isLe() {
        return _is_le;
    }

    /**
     * Reads an unsigned 32-bit field in the file's byte order. It is returned as a long so that
     * values above 0x7FFFFFFF stay positive.
     */
    long u4(KaitaiStream io) {
        return _is_le ? io.readU4le() : io.readU4be();
    }

    /** A 32-bit word in 32-bit files, a 64-bit one in 64-bit files. */
    long word(KaitaiStream io) {
        // A 32-bit file reads 4 bytes here and a 64-bit file reads 8. A segment's four word fields
        // therefore take 16 or 32 bytes.
        if (!is64())
            return u4(io);
        return _is_le ? io.readU8le() : io.readU8be();
    }

    /**
     * The fixed header after the magic: 24 bytes in a 32-bit file, or 28 in a 64-bit one with the
     * extra reserved word.
     */
    public static class MachHeader extends KaitaiStruct {
        public MachHeader(KaitaiStream _io, MachO _parent, MachO _root) {
            super(_io);
            this._parent = _parent;
            this._root = _root;
            _read();
        }

        private void _read() {
            // Null when the CPU isn't one that CpuType lists.
            this.cputype = MachO.CpuType.byId(_root.u4(this._io));
            _root.u4(this._io); // cpusubtype
            _root.u4(this._io); // filetype
            this.ncmds = _root.u4(this._io);
            this.sizeofcmds = _root.u4(this._io);
            _root.u4(this._io); // flags
            if (_root.is64())
                _root.u4(this._io); // reserved
        }

        private CpuType cputype;
        private long ncmds;
        private long sizeofcmds;
        private MachO _root;
        public CpuType cputype() { return cputype; }
        public long ncmds() { return ncmds; }
        public long sizeofcmds() { return sizeofcmds; }
    }

    /**
     * One load command: an 8-byte type-and-size prefix, then a body of size minus 8 bytes.
     */
    public static class LoadCommand extends KaitaiStruct {
        public LoadCommand(KaitaiStream _io, MachO _parent, MachO _root) {
            super(_io);
            this._parent = _parent;
            this._root = _root;
            _read();
        }

        private void _read() {
            this.type = MachO.LoadCommandType.byId(_root.u4(this._io));
            this.size = _root.u4(this._io);
            // size counts the prefix too, so a command of size 24 leaves 16 body bytes. Reading
            // the whole body here leaves the outer stream on the next command, whatever the type.
            this._raw_body = this._io.readBytes(size() - 8);
            // The body gets a stream of its own. Offsets and seeks in the body parsers are
            // relative to the body and stop at its end, so they can't reach into the next command.
            KaitaiStream _io__raw_body = new ByteBufferKaitaiStream(_raw_body);
            // The body bytes are already consumed, so skipping the parse keeps the command list in
            // step.
            if (type() == null)
                return;
            // Both segment variants share SegmentCommand, because word() takes its field width
            // from the file's magic, not from the command type.
            switch (type()) {
                case SEGMENT:
                case SEGMENT_64:
                    this.body = new SegmentCommand(_io__raw_body, this, _root);
                    break;
                case LOAD_DYLIB:
                case LOAD_WEAK_DYLIB:
                    this.body = new DylibCommand(_io__raw_body, this, _root);
                    break;
                case VERSION_MIN_MACOSX:
                    this.body = new VersionMinCommand(_io__raw_body, this, _root);
                    break;
                case BUILD_VERSION:
                    this.body = new BuildVersionCommand(_io__raw_body, this, _root);
                    break;
            }
        }

        private LoadCommandType type;
        private long size;
        private KaitaiStruct body;
        private MachO _root;
        private byte[] _raw_body;
        /** Null for a command type that this reader doesn't name. */
        public LoadCommandType type() { return type; }
        public long size() { return size; }
        /** Null for the command types whose body this reader doesn't parse. */
        public KaitaiStruct body() { return body; }
    }

    /** LC_SEGMENT and LC_SEGMENT_64: where the segment and its sections lie in the file. */
    public static class SegmentCommand extends KaitaiStruct {
        public SegmentCommand(KaitaiStream _io, LoadCommand _parent, MachO _root) {
            super(_io);
            this._parent = _parent;
            this._root = _root;
            _read();
        }

        /**
         * Layout: a 16-byte name, four word-sized fields, four u4 fields, then the section
         * headers, all inside the same body stream.
         */
        private void _read() {
            this._io.readBytes(16); // segname
            _root.word(this._io); // vmaddr
            _root.word(this._io); // vmsize
            this.fileoff = _root.word(this._io);
            this.filesize = _root.word(this._io);
            _root.u4(this._io); // maxprot
            _root.u4(this._io); // initprot
            this.nsects = _root.u4(this._io);
            _root.u4(this._io); // flags
            this.sections = new ArrayList<Section>();
            // nsects section headers follow the segment header directly in the command body.
            for (long i = 0; i < nsects; i++) {
                this.sections.add(new Section(this._io, this, _root));
            }
        }

        private long fileoff;
        private long filesize;
        private long nsects;
        private ArrayList<Section> sections;
        private MachO _root;
        public long fileoff() { return fileoff; }
        public long filesize() { return filesize; }
        public ArrayList<Section> sections() { return sections; }
    }

    /**
     * A section header is 68 bytes in a 32-bit file and 80 in a 64-bit one. For 32-bit: 32 + 4 + 4
     * + 4 + 12 + 4 + 8 = 68; for 64-bit: 32 + 8 + 8 + 4 + 12 + 4 + 12 = 80.
     */
    public static class Section extends KaitaiStruct {
        public Section(KaitaiStream _io, SegmentCommand _parent, MachO _root) {
            super(_io);
            this._parent = _parent;
            this._root = _root;
            _read();
        }

        private void _read() {
            this._io.readBytes(32); // sectname, segname
            _root.word(this._io); // addr
            _root.word(this._io); // size
            // offset stays 32 bits in both layouts; only addr and size widen.
            this.offset = _root.u4(this._io);
            this._io.readBytes(12); // align, reloff, nreloc
            this.flags = _root.u4(this._io);
            // The 64-bit layout has a third reserved word, so 12 bytes are skipped instead of 8.
            this._io.readBytes(_root.is64() ? 12 : 8); // reserved1..3
        }

        private long offset;
        private long flags;
        private MachO _root;
        public long offset() { return offset; }
        public long flags() { return flags; }
    }

    /** LC_LOAD_DYLIB and LC_LOAD_WEAK_DYLIB. */
    public static class DylibCommand extends KaitaiStruct {
        public DylibCommand(KaitaiStream _io, LoadCommand _parent, MachO _root) {
            super(_io);
            this._parent = _parent;
            this._root = _root;
            _read();
        }

        private void _read() {
            // nameOffset counts from the start of the whole load command, type and size included.
            this.nameOffset = _root.u4(this._io);
            // The offset counts from the start of the command, whose first 8 bytes aren't in this stream.
            this._io.seek(nameOffset - 8);
            // Example: nameOffset 24 seeks to byte 16 of the body. The NUL terminator is consumed
            // but left out of the name. If no NUL comes before the body's end, the read throws,
            // because the last argument asks for an error at end of stream.
            this.name = new String(this._io.readBytesTerm((byte) 0, false, true, true), StandardCharsets.UTF_8);
        }

        private long nameOffset;
        private String name;
        private MachO _root;
        public String name() { return name; }
    }

    /** LC_VERSION_MIN_MACOSX. */
    public static class VersionMinCommand extends KaitaiStruct {
        public VersionMinCommand(KaitaiStream _io, LoadCommand _parent, MachO _root) {
            super(_io);
            this._parent = _parent;
            this._root = _root;
            _read();
        }

        private void _read() {
            this.version = new Version(this._io, this, _root);
        }

        private Version version;
        private MachO _root;
        public Version version() { return version; }
    }

    /** A version packed as xxxx.yy.zz: major in the upper 16 bits, then minor and release in a byte each. */
    public static class Version extends KaitaiStruct {
        public Version(KaitaiStream _io, KaitaiStruct _parent, MachO _root) {
            super(_io);
            this._parent = _parent;
            this._root = _root;
            _read();
        }

        private void _read() {
            long packed = _root.u4(this._io);
            // A u4 read as a long is at most 0xFFFFFFFF, so after the shift major fits in 16 bits
            // and the int cast stays non-negative. Example: 0x000A0F02 gives major 10, minor 15,
            // release 2.
            this.major = (int) (packed >>> 16);
            this.minor = (int) ((packed >>> 8) & 0xff);
            this.release = (int) (packed & 0xff);
        }

        private int major;
        private int minor;
        private int release;
        private MachO _root;
        public int major() { return major; }
        public int minor() { return minor; }
        public int release() { return release; }
    }

    /** LC_BUILD_VERSION. */
    public static class BuildVersionCommand extends KaitaiStruct {
        public BuildVersionCommand(KaitaiStream _io, LoadCommand _parent, MachO _root) {
            super(_io);
            this._parent = _parent;
            this._root = _root;
            _read();
        }

        private void _read() {
            _root.u4(this._io); // platform
            // Bytes after minos are left unread. The next command isn't affected, because this
            // body has its own stream.
            this.minos = _root.u4(this._io);
        }

        private long minos;
        private MachO _root;
        /** The minimum OS version, packed as in {@link Version}. */
        public long minos() { return minos; }
    }

    /**
     * _read sets these in order: magic first, then _is_le, then header, then loadCommands, since
     * each step depends on the ones before.
     */
    private MagicType magic;
    private MachHeader header;
    private ArrayList<LoadCommand> loadCommands;
    private boolean _is_le;
    private MachO _root;
    public MagicType magic() { return magic; }
    public MachHeader header() { return header; }
    /**
     * Returns the list held in the field, not a copy.
     */
    public ArrayList<LoadCommand> loadCommands() { return loadCommands; }
}
