/*
 * Indexes the files stored inside pack files in the data directory, and reads or extracts them.
 * initialize() gets each pack name's ordered list of pack files, from the local directory when
 * downloads are disabled in the debug config and otherwise from tDownloadFilesBeta. It then parses
 * every pack file's header into packTable, mapping entry names to offset, size, masked length and
 * the index of the holding file. read() and copy() find an entry through getFileStat() and undo
 * the XOR mask over its first encsize bytes. Lookups depend on initialize() having run, and each
 * rerun rebuilds the table.
 */
package jp.garrerix.ayakashi;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class TPack {
    /**
     * Maps pack name to entry name to location. When two files of one pack hold the same entry
     * name, the one later in the list wins, because its values overwrite the earlier ones.
     */
    private Map<String, Map<String, FileStat>> packTable = new HashMap<>();
    /**
     * Maps pack name to its ordered pack file names; FileStat.nameindex is a position in these
     * lists.
     */
    private Map<String, List<String>> packFilenameList;

    private Avg avg;

    TPack(Avg avg){
        this.avg = avg;
    }

    void initialize() {
        if (avg.tDebugConfig.downloadDisabled) {
            packFilenameList = getLocalPackList();
        } else {
            packFilenameList = avg.tDownloadFilesBeta.getPackList();
        }

        // Cleared before rebuilding, so a rerun drops entries from packs no longer listed.
        packTable.clear();

        Set<String> packset = packFilenameList.keySet();
        for (String packname : packset) {
            List<String> packlist = packFilenameList.get(packname);
            for (int nameindex = 0; nameindex < packlist.size(); nameindex++) {
                makePackTable(packname, packlist.get(nameindex), nameindex);
            }
        }
    }

    @SuppressWarnings({"ResultOfMethodCallIgnored"})
    private Map<String, List<String>> getLocalPackList() {
        // Every regular file in the data path is passed to makePackList(); directories are
        // skipped.
        List<String> packfile = new ArrayList<>();
        File datapath = avg.tStorageBeta.getDataPath();
        // listFiles() returns null if the data path is not a readable directory: no packs then.
        File[] files = datapath.listFiles();
        for (File f : files != null ? files : new File[0]) {
            if (f.isFile())
                packfile.add(f.getName());
        }
        return avg.tDownloadFilesBeta.makePackList(packfile);
    }

    /**
     * Adds one pack file's entries to its pack's table, creating that table on first use. A
     * missing or truncated file ends parsing quietly and keeps the entries already read.
     */
    private void makePackTable(String packname, String packfile, int nameindex) {
        Map<String, FileStat> store = packTable.get(packname);
        if (store == null) {
            store = new HashMap<>();
            packTable.put(packname, store);
        }

        File packpath = new File(avg.tStorageBeta.getDataPath(), packfile);

        // Header layout: two ints that are skipped, an int giving the byte length of the entry
        // table, then entries. Each entry has a 4-byte offset, a 4-byte size, a 1-byte name length
        // and the name, all XORed with the repeated mask byte.
        try (DataInputStream stream = new DataInputStream(new FileInputStream(packpath.getAbsolutePath()))) {
            stream.readInt();
            stream.readInt();

            int remaining = stream.readInt();
            // A one-byte name length is at most 255, so this buffer holds any name.
            byte[] buffer = new byte[256];

            while (remaining > 0) {
                int offset = stream.readInt() ^ 0xa7a7a7a7;
                int size = stream.readInt() ^ 0xa7a7a7a7;
                int namelength = stream.read() ^ 0xa7;

                stream.read(buffer, 0, namelength);
                for (int i = 0; i < namelength; i++) {
                    buffer[i] = (byte) (buffer[i] ^ 0xa7);
                }

                String filename = new String(buffer, 0, namelength, "SJIS");
                // Names are decoded as Shift_JIS. Each entry takes 9 bytes plus its name, so a
                // 5-byte name such as a.png takes 14 from remaining.
                remaining -= (namelength + 9);

                FileStat filestat = store.get(filename);
                if (filestat == null) {
                    filestat = new FileStat();
                    store.put(filename, filestat);
                }

                filestat.offset = offset;
                filestat.size = size;
                filestat.encsize = filestat.size;
                filestat.nameindex = nameindex;

                // Only entries of at least 64 bytes whose names end in .ogg, .png or .jpg have
                // just their first 64 bytes masked. A 1000-byte bg.png gets encsize 64, while a
                // 1000-byte a.txt keeps encsize 1000.
                if (filestat.size >= 64) {
                    if (filename.length() > 4) {
                        filename = filename.substring(filename.length() - 4);
                        if (filename.equals(".ogg") || filename.equals(".png") || filename.equals(".jpg")) {
                            filestat.encsize = 64;
                        }
                    }
                }
            }
        } catch (FileNotFoundException ignored) {
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns the table's live key view, or null for an unknown pack name.
     */
    Set<String> getFileList(String packfile) {
        Map<String, FileStat> packfilelist = packTable.get(packfile);
        if (packfilelist != null) {
            return packfilelist.keySet();
        } else {
            return null;
        }
    }

    /**
     * Where an entry lives: its byte offset and size in the pack file, the count of leading masked
     * bytes, and which file in the pack's list holds it.
     */
    private class FileStat {
        int offset;
        int size;
        int encsize;
        int nameindex;
    }

    /**
     * filename is the candidate name that matched, which can differ from the one requested;
     * packname is the pack file to open.
     */
    private class GetFileStatResult {
        String filename;
        FileStat filestat;
        String packname;
    }

    /**
     * Tries the names that TStorageBetaExt produces for the requested name and type, in order, and
     * stops at the first one present in the pack. Returns null for an unknown pack, when no
     * candidate matches, or when the pack has no file list.
     */
    private GetFileStatResult getFileStat(String packkey, String filename, int type) {
        Map<String, FileStat> packfilelist = packTable.get(packkey);
        if (packfilelist != null) {
            GetFileStatResult filestatresult = new GetFileStatResult();
            TStorageBetaExt storageext = new TStorageBetaExt(filename, type);
            do {
                filestatresult.filename = storageext.getNext();
                if (filestatresult.filename == null)
                    break;
                filestatresult.filestat = packfilelist.get(filestatresult.filename);
            } while (filestatresult.filestat == null);
            if (filestatresult.filestat != null) {
                List<String> packlist = packFilenameList.get(packkey);
                if (packlist != null) {
                    filestatresult.packname = packlist.get(filestatresult.filestat.nameindex);
                    return filestatresult;
                }
            }
        }
        return null;
    }

    /**
     * Returns the whole entry in memory with its first encsize bytes unmasked, or null when lookup
     * or reading fails. A read that ends early leaves the tail zero.
     */
    byte[] read(String packkey, String filename, int type) {
        GetFileStatResult filestatresult = getFileStat(packkey, filename, type);
        if (filestatresult != null) {
            RandomAccessFile fp = null;
            try {
                fp = new RandomAccessFile(new File(avg.tStorageBeta.getDataPath(), filestatresult.packname), "r");
                fp.seek(filestatresult.filestat.offset);
                byte[] buffer = new byte[filestatresult.filestat.size];
                int remaining = filestatresult.filestat.size;
                while (remaining > 0) {
                    // Each read continues where the last one stopped: for size 100 and a first
                    // read of 60 bytes, the next read fills indices 60 to 99.
                    int size = fp.read(buffer, filestatresult.filestat.size - remaining, remaining);
                    if (size == -1) {
                        break;
                    }
                    remaining -= size;
                }
                for (int i = 0; i < filestatresult.filestat.encsize; i++) {
                    buffer[i] = (byte) (buffer[i] ^ 0xa7);
                }
                return buffer;
            } catch (IOException ignored) {
            } finally {
                try {
                    if (fp != null)
                        fp.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Extracts the entry into the app's files directory under the matched name and returns that
     * absolute path. Returns null if the lookup fails or the pack cannot be opened or written.
     */
    String copy(String packkey, String filename, int type) {
        GetFileStatResult filestatresult = getFileStat(packkey, filename, type);
        if (filestatresult != null) {
            File path = new File(avg.getFilesDir().getPath(), filestatresult.filename);
            int size;
            RandomAccessFile fp;
            boolean copied = false;
            try {
                fp = new RandomAccessFile(new File(avg.tStorageBeta.getDataPath(), filestatresult.packname), "r");
                try (FileOutputStream os = new FileOutputStream(path)) {
                    fp.seek(filestatresult.filestat.offset);
                    byte[] buffer = new byte[4096];
                    // Only the first encsize bytes are unmasked, in chunks of up to 4096, and the
                    // rest is copied unchanged. A 5000-byte png has 64 bytes unmasked and 4936
                    // copied as they are.
                    int remaining = filestatresult.filestat.encsize;
                    while (remaining > 0) {
                        size = fp.read(buffer, 0, remaining > buffer.length ? buffer.length : remaining);
                        if (size <= 0) {
                            break;
                        }
                        for (int i = 0; i < size; i++) {
                            buffer[i] = (byte) (buffer[i] ^ 0xa7);
                        }
                        os.write(buffer, 0, size);
                        remaining -= size;
                    }
                    remaining = filestatresult.filestat.size - filestatresult.filestat.encsize;
                    while (remaining > 0) {
                        size = fp.read(buffer, 0, remaining > buffer.length ? buffer.length : remaining);
                        if (size <= 0) {
                            break;
                        }
                        os.write(buffer, 0, size);
                        remaining -= size;
                    }
                    // a failure while closing the output still counts as copied
                    copied = true;
                } catch (IOException ignored) {
                } finally {
                    try {
                        fp.close();
                    } catch (IOException ignored) {
                    }
                }
            } catch (FileNotFoundException ignored) {
            }
            return copied ? path.getAbsolutePath() : null;
        }

        return null;
    }
}
