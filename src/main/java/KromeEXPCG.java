/*
 * Rewrites the multisample references inside a PCG file in place. It checks the four-byte header,
 * loads a remapping table from a text file in the same directory, and finds the bank chunks by
 * scanning for a four-byte marker. Then it rewrites each bank's oscillator multisample entries,
 * recomputes a per-bank additive checksum, and stores that checksum both in the bank header and at
 * a fixed offset from a marker. State passes between the steps through instance fields (file path,
 * remap table, chunk offsets and counts, checksums), so the steps must run in the order main uses.
 * Each step opens its own RandomAccessFile and returns 0 on success, or 1 after printing the stack
 * trace of any exception.
 */
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the header fields read from the file and the state shared by the patching steps. The
 * offset and checksum arrays and the counts are overwritten on each run, but map is never cleared,
 * so a second readMap on the same instance adds to the earlier entries.
 */
public class KromeEXPCG {

    /**
     * This field and the three after it receive header bytes 4 to 7 from readKromeEXPCG; they are
     * only stored and exposed through getters and setters.
     */
    private byte productId = 0;
    private byte fileTypeID = 0;
    private byte majorVersion = 0;
    private byte minorVersion = 0;
    /**
     * Holds the four signature bytes as text when they matched strings[11], and null after a
     * mismatch.
     */
    private String idKorg = null;

    /**
     * Bytes per program record: 0x75C is 1884, so the 128 programs of a bank span 128 * 1884 =
     * 241152 (0x3AE00) bytes of the buffer in PatchPBK1Banks.
     */
    private static final int sizeProgram = 0x75C;
    /**
     * Programs per bank. Also reused as the capacity of the offset and checksum arrays, which caps
     * how many markers findPBK1Offset can record.
     */
    private static final int numberOfProgram = 128;
    /**
     * Start of the first oscillator's multisample table within a program record (0x404 = 1028);
     * the second table, at 0x5BC = 1468, begins 440 bytes later.
     */
    private static final int offsetPCMOSC1 = 0x404;
    private static final int offsetPCMOSC2 = 0x5BC;
    /**
     * Byte positions inside each 8-byte multisample entry: bank at +1, then the multisample number
     * as little-endian 16 bits, with the low byte at +2 and the high byte at +3.
     */
    private static final int offsetBank = 1;
    private static final int offsetPcmNum1 = 2;
    private static final int offsetPcmNum2 = 3;
    /**
     * Distance from a marker position to the byte that PatchL1PBK1Checksum overwrites with a bank
     * checksum.
     */
    private static final int offsetChecksumL1PBK1 = 54;

    /**
     * Entries per oscillator table; at 8 bytes each, a table covers 64 bytes.
     */
    private static final int numberOfMultisample = 8;

    /**
     * Remap table filled by readMap. Key and value are each two numeric fields joined by a
     * separator, used as bank and multisample number. A later line with the same key replaces the
     * earlier value.
     */
    private Map<String, String> map = new HashMap<>();

    /**
     * File offsets of every marker hit, in file order; PatchL1PBK1Checksum uses its first nbBank
     * entries.
     */
    private Integer[] offsetPBK1Array;
    /**
     * Offsets of only those markers whose following int equals 0x3AE0C. These are the chunks
     * PatchPBK1Banks rewrites, and index k here pairs with checksumArray[k].
     */
    private Integer[] offsetL3PBK1Array;
    /**
     * One additive checksum per rewritten bank, filled by PatchPBK1Banks and consumed by
     * PatchL1PBK1Checksum.
     */
    private byte[] checksumArray;

    /**
     * Counts from the last findPBK1Offset run; nbBank bounds the loops of both patch steps.
     */
    private byte nbBank = 0;
    private byte nbPBK1 = 0;

    /**
     * Set by readKromeEXPCG and reopened by every later step; it stays null until that call.
     */
    private String kromeEXPCGFilePath = null;
    /**
     * Log text, format patterns, file-open modes, separators and the signature, indexed by
     * position; each method relies on the exact indices it uses.
     */
    private static String[] strings;

    static {
        // Runs once at class load, so strings is filled before main or any instance method reads
        // it.
        initStrings();
    }

    // crc8_table for crc8 calculus
    private static final byte[] crc8_table = {
            (byte) 0x00, (byte) 0x07, (byte) 0x0E, (byte) 0x09, (byte) 0x1C, (byte) 0x1B, (byte) 0x12, (byte) 0x15,
            (byte) 0x38, (byte) 0x3F, (byte) 0x36, (byte) 0x31, (byte) 0x24, (byte) 0x23, (byte) 0x2A, (byte) 0x2D,
            (byte) 0x70, (byte) 0x77, (byte) 0x7E, (byte) 0x79, (byte) 0x6C, (byte) 0x6B, (byte) 0x62, (byte) 0x65,
            (byte) 0x48, (byte) 0x4F, (byte) 0x46, (byte) 0x41, (byte) 0x54, (byte) 0x53, (byte) 0x5A, (byte) 0x5D,
            (byte) 0xE0, (byte) 0xE7, (byte) 0xEE, (byte) 0xE9, (byte) 0xFC, (byte) 0xFB, (byte) 0xF2, (byte) 0xF5,
            (byte) 0xD8, (byte) 0xDF, (byte) 0xD6, (byte) 0xD1, (byte) 0xC4, (byte) 0xC3, (byte) 0xCA, (byte) 0xCD,
            (byte) 0x90, (byte) 0x97, (byte) 0x9E, (byte) 0x99, (byte) 0x8C, (byte) 0x8B, (byte) 0x82, (byte) 0x85,
            (byte) 0xA8, (byte) 0xAF, (byte) 0xA6, (byte) 0xA1, (byte) 0xB4, (byte) 0xB3, (byte) 0xBA, (byte) 0xBD,
            (byte) 0xC7, (byte) 0xC0, (byte) 0xC9, (byte) 0xCE, (byte) 0xDB, (byte) 0xDC, (byte) 0xD5, (byte) 0xD2,
            (byte) 0xFF, (byte) 0xF8, (byte) 0xF1, (byte) 0xF6, (byte) 0xE3, (byte) 0xE4, (byte) 0xED, (byte) 0xEA,
            (byte) 0xB7, (byte) 0xB0, (byte) 0xB9, (byte) 0xBE, (byte) 0xAB, (byte) 0xAC, (byte) 0xA5, (byte) 0xA2,
            (byte) 0x8F, (byte) 0x88, (byte) 0x81, (byte) 0x86, (byte) 0x93, (byte) 0x94, (byte) 0x9D, (byte) 0x9A,
            (byte) 0x27, (byte) 0x20, (byte) 0x29, (byte) 0x2E, (byte) 0x3B, (byte) 0x3C, (byte) 0x35, (byte) 0x32,
            (byte) 0x1F, (byte) 0x18, (byte) 0x11, (byte) 0x16, (byte) 0x03, (byte) 0x04, (byte) 0x0D, (byte) 0x0A,
            (byte) 0x57, (byte) 0x50, (byte) 0x59, (byte) 0x5E, (byte) 0x4B, (byte) 0x4C, (byte) 0x45, (byte) 0x42,
            (byte) 0x6F, (byte) 0x68, (byte) 0x61, (byte) 0x66, (byte) 0x73, (byte) 0x74, (byte) 0x7D, (byte) 0x7A,
            (byte) 0x89, (byte) 0x8E, (byte) 0x87, (byte) 0x80, (byte) 0x95, (byte) 0x92, (byte) 0x9B, (byte) 0x9C,
            (byte) 0xB1, (byte) 0xB6, (byte) 0xBF, (byte) 0xB8, (byte) 0xAD, (byte) 0xAA, (byte) 0xA3, (byte) 0xA4,
            (byte) 0xF9, (byte) 0xFE, (byte) 0xF7, (byte) 0xF0, (byte) 0xE5, (byte) 0xE2, (byte) 0xEB, (byte) 0xEC,
            (byte) 0xC1, (byte) 0xC6, (byte) 0xCF, (byte) 0xC8, (byte) 0xDD, (byte) 0xDA, (byte) 0xD3, (byte) 0xD4,
            (byte) 0x69, (byte) 0x6E, (byte) 0x67, (byte) 0x60, (byte) 0x75, (byte) 0x72, (byte) 0x7B, (byte) 0x7C,
            (byte) 0x51, (byte) 0x56, (byte) 0x5F, (byte) 0x58, (byte) 0x4D, (byte) 0x4A, (byte) 0x43, (byte) 0x44,
            (byte) 0x19, (byte) 0x1E, (byte) 0x17, (byte) 0x10, (byte) 0x05, (byte) 0x02, (byte) 0x0B, (byte) 0x0C,
            (byte) 0x21, (byte) 0x26, (byte) 0x2F, (byte) 0x28, (byte) 0x3D, (byte) 0x3A, (byte) 0x33, (byte) 0x34,
            (byte) 0x4E, (byte) 0x49, (byte) 0x40, (byte) 0x47, (byte) 0x52, (byte) 0x55, (byte) 0x5C, (byte) 0x5B,
            (byte) 0x76, (byte) 0x71, (byte) 0x78, (byte) 0x7F, (byte) 0x6A, (byte) 0x6D, (byte) 0x64, (byte) 0x63,
            (byte) 0x3E, (byte) 0x39, (byte) 0x30, (byte) 0x37, (byte) 0x22, (byte) 0x25, (byte) 0x2C, (byte) 0x2B,
            (byte) 0x06, (byte) 0x01, (byte) 0x08, (byte) 0x0F, (byte) 0x1A, (byte) 0x1D, (byte) 0x14, (byte) 0x13,
            (byte) 0xAE, (byte) 0xA9, (byte) 0xA0, (byte) 0xA7, (byte) 0xB2, (byte) 0xB5, (byte) 0xBC, (byte) 0xBB,
            (byte) 0x96, (byte) 0x91, (byte) 0x98, (byte) 0x9F, (byte) 0x8A, (byte) 0x8D, (byte) 0x84, (byte) 0x83,
            (byte) 0xDE, (byte) 0xD9, (byte) 0xD0, (byte) 0xD7, (byte) 0xC2, (byte) 0xC5, (byte) 0xCC, (byte) 0xCB,
            (byte) 0xE6, (byte) 0xE1, (byte) 0xE8, (byte) 0xEF, (byte) 0xFA, (byte) 0xFD, (byte) 0xF4, (byte) 0xF3
    };

    /**
     * 256-entry table for computecrc16, indexed by the low byte of the running value and built per
     * instance in the constructor; every entry fits in 16 bits.
     */
    int[] crc16_table;

    /**
     * Needs readKromeEXPCG to have set kromeEXPCGFilePath first; with a null path, Paths.get
     * throws and the method returns 1. Returns 0 after reading the map file to its end.
     */
    public int readMap() {
        RandomAccessFile mapFile = null;
        try {
            Path kromeEXPCGfile_path = Paths.get(kromeEXPCGFilePath);
            // resolveSibling replaces the last path element, so the map file named strings[0] is
            // looked up in the same directory as the PCG file.
            String mapPath = kromeEXPCGfile_path.resolveSibling(strings[0]).toString();
            System.out.println(String.valueOf(new StringBuilder(strings[1]).append(mapPath)
                    .append(strings[2])));
            mapFile = new RandomAccessFile(mapPath, strings[3]);
            String line;
            int i = 0;
            // readLine returns null at end of file and turns each byte into one character, with no
            // charset decoding.
            while ((isNull(line = mapFile.readLine())) == false) {
                // Each line must split into at least four fields. Fewer raise an index exception
                // that aborts the load with return 1, keeping the entries already put in the map.
                String[] substrings = line.split(strings[4]);
                // Fields 0 and 1 form the key and fields 2 and 3 the value, each pair rejoined
                // with its own separator; the key has the same bank-separator-number shape that
                // PatchPBK1Banks builds for its lookups.
                map.put(String.valueOf(new StringBuilder(String.valueOf(substrings[0]))
                        .append(strings[5]).append(substrings[1])),
                        String.valueOf(new StringBuilder(String.valueOf(substrings[2]))
                                .append(strings[6]).append(substrings[3])));
                // Counts lines read, including lines whose key repeats an earlier one, so the
                // count can exceed map.size().
                i++;
            }
            System.out.println(String.valueOf(new StringBuilder(String.valueOf(i))
                    .append(strings[7])));
            // Both this close and the one in finally run on success; closing an already closed
            // RandomAccessFile has no effect.
            mapFile.close();
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        } finally {
            closeFile(mapFile);
        }
        return 0;
    }

    /**
     * Stores the path for later steps even when the check then fails, and compares the first four
     * bytes with strings[11]. On a match, bytes 4 to 7 are stored; on a mismatch, idKorg becomes
     * null and 1 is returned.
     */
    public int readKromeEXPCG(String kromeEXPCGfile_path) {
        kromeEXPCGFilePath = kromeEXPCGfile_path;
        RandomAccessFile kromeEXPCGfile = null;
        try {
            System.out.println(String.valueOf(new StringBuilder(strings[8]).append(kromeEXPCGfile_path)
                    .append(strings[9])));
            kromeEXPCGfile = new RandomAccessFile(kromeEXPCGfile_path, strings[10]);
            byte[] idKorgbytes = new byte[4];
            kromeEXPCGfile.read(idKorgbytes);
            // new String decodes the four bytes with the platform default charset.
            String currentIdKorg = new String(idKorgbytes);
            if (currentIdKorg.equals(strings[11])) {
                setIdKorg(currentIdKorg);
                // Each readByte advances one byte, so these four calls read offsets 4, 5, 6 and 7
                // in that order.
                setProductId(kromeEXPCGfile.readByte());
                setFileTypeID(kromeEXPCGfile.readByte());
                setMajorVersion(kromeEXPCGfile.readByte());
                setMinorVersion(kromeEXPCGfile.readByte());
                kromeEXPCGfile.close(); // close the file
            } else {
                setIdKorg(null);
                kromeEXPCGfile.close(); // close the file
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        } finally {
            closeFile(kromeEXPCGfile);
        }
        return 0;
    }

    // scans the file for the marked chunks and records their offsets
    public int findPBK1Offset() {
        // Walks the file from offset 0 in 4-byte steps and records every position whose four bytes
        // equal strings[19]. A hit whose next big-endian int is 0x3AE0C is also recorded as a
        // bank. Returns 1 if more than 128 hits overflow an array or if readInt runs past end of
        // file.
        RandomAccessFile kromeEXPCGfile = null;
        try {
            // Mirrors the file pointer so the loop can stop at length(); every branch advances it
            // by exactly the bytes consumed.
            int currentSeek = 0;
            System.out.println(String.valueOf(new StringBuilder(strings[16]).append(kromeEXPCGFilePath)
                    .append(strings[17])));
            kromeEXPCGfile = new RandomAccessFile(kromeEXPCGFilePath, strings[18]);
            byte[] readbytes = new byte[4];
            int bankNumber = 0;
            int pbk1Index = 0;
            // while we still have something to read
            while (currentSeek < kromeEXPCGfile.length()) {
                // Only offsets that are multiples of 4 are tested, because each step moves a whole
                // four or eight bytes; a marker starting at offset 6 would not be found.
                kromeEXPCGfile.read(readbytes);
                String currentKeyToRead = new String(readbytes);
                if (currentKeyToRead.equals(strings[19])) {
                    offsetPBK1Array[pbk1Index] = currentSeek;
                    pbk1Index++;
                    System.out.println(String.valueOf(new StringBuilder(strings[20]).append(currentSeek)));
                    // readInt reads four more bytes as a big-endian int: bytes 00 03 AE 0C give
                    // 0x3AE0C = 241164, the same length PatchPBK1Banks checksums.
                    if (isEqual(kromeEXPCGfile.readInt(), 0x3AE0C)) {
                        System.out.println(strings[21]);
                        // bankNumber counts only bank hits, so offsetL3PBK1Array[k] is the k-th
                        // bank even when other markers sit between banks.
                        offsetL3PBK1Array[bankNumber] = currentSeek;
                        bankNumber++;
                    }
                    // Skips the marker and the int together, keeping currentSeek equal to the file
                    // pointer; otherwise the loop's position and the next read would disagree.
                    currentSeek += 8;
                } else {
                    currentSeek += 4;
                }
            }
            // update nbBank and nbPBK1
            nbBank = (byte) bankNumber;
            nbPBK1 = (byte) pbk1Index;
            System.out.println(String.valueOf(new StringBuilder(strings[22]).append(nbPBK1)));
            System.out.println(String.valueOf(new StringBuilder(strings[23]).append(nbBank)));
            kromeEXPCGfile.close();
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        } finally {
            closeFile(kromeEXPCGfile);
        }
        return 0;
    }

    /**
     * For each bank found, reads 0x3AE18 bytes starting at its marker and remaps both oscillator
     * tables of all 128 programs through map. It then recomputes the checksum over bytes 12 onward
     * and writes the whole buffer back at the same offset. Needs readMap and findPBK1Offset first.
     * A map value that does not parse as two integers throws and returns 1, and banks written
     * before that stay written.
     */
    public int PatchPBK1Banks() { // lets update PBK1 banks
        RandomAccessFile kromeEXPCGfile = null;
        try {
            // 0x3AE18 is the 12-byte header (4 marker, 4 length, 4 more ending with the checksum
            // at index 11) plus the 0x3AE0C payload.
            byte[] globalBuffer = new byte[0x3AE18]; // one buffer reused for all banks
            System.out.println(String.valueOf(new StringBuilder(strings[24]).append(kromeEXPCGFilePath).append(strings[25])));
            kromeEXPCGfile = new RandomAccessFile(kromeEXPCGFilePath, strings[26]);
            // Equivalent to bankIndex < nbBank; with nbBank 0, nothing is read or written.
            for (int bankIndex = 0; isGreaterOrEqual(bankIndex, nbBank) == false; bankIndex++) {
                // let's read the bank
                System.out.println(String.valueOf(new StringBuilder(strings[27]).append(offsetL3PBK1Array[bankIndex])));
                kromeEXPCGfile.seek(offsetL3PBK1Array[bankIndex]);
                // The buffer is reused across banks; a full read overwrites all of it, so nothing
                // from the previous bank carries over.
                kromeEXPCGfile.read(globalBuffer);
                // Index 11 is the byte this method later replaces with the recomputed checksum.
                System.out.println(String.format(strings[28], globalBuffer[11] & 0xFF));
                int programIndex = 0;
                while (isGreaterOrEqual(programIndex, numberOfProgram) == false) { // go through each program
                    System.out.print(String.valueOf(new StringBuilder(strings[29]).append(bankIndex)
                            .append(strings[30]).append(programIndex)
                            .append(strings[31])));
                    // let's go through each multisample
                    for (int multisampleIndex = 0; isGreaterOrEqual(multisampleIndex, numberOfMultisample) == false; multisampleIndex++) {
                        // Entry address is sizeProgram * programIndex + offsetPCMOSC1 + 8 *
                        // multisampleIndex, counted from the marker. For example, program 2, entry
                        // 3 gives 3768 + 1028 + 24 = 4820, so the number is read from 4822 (low)
                        // and 4823 (high): bytes 0x34 and 0x12 give 0x1234 = 4660.
                        int pcmOsc1Number = (globalBuffer[(sizeProgram * programIndex) + offsetPCMOSC1 +
                                ((multisampleIndex * 8) + offsetPcmNum1)] & 0xFF) |
                                ((globalBuffer[(sizeProgram * programIndex) + offsetPCMOSC1 +
                                        ((multisampleIndex * 8) + offsetPcmNum2)] & 0xFF) << 8);

                        // The bank byte is not masked, so a stored value of 0x80 or above enters
                        // the key as a negative number (0x80 becomes -128) and must appear that
                        // way in the map file to match.
                        int pcmOsc1Bank = globalBuffer[(sizeProgram * programIndex) + offsetPCMOSC1 +
                                ((multisampleIndex * 8) + offsetBank)];
                        // lets search for the good equiv
                        String pcmOsc1resample = map.get(String.valueOf(new StringBuilder(String.valueOf(pcmOsc1Bank))
                                .append(strings[32]).append(pcmOsc1Number)));
                        // Without a map entry the multisample is left unchanged and only logged.
                        if (isNull(pcmOsc1resample)) {
                            System.out.print(String.valueOf(new StringBuilder(strings[33]).append(pcmOsc1Bank)
                                    .append(strings[34]).append(pcmOsc1Number)));
                        } else {
                            // change those values
                            String[] substring_resample = pcmOsc1resample.split(strings[35]);
                            // The cast keeps only the low 8 bits of the new bank. The number is
                            // split back into a low byte at +2 and a high byte at +3, so 4660
                            // writes 0x34 then 0x12; bits above 16 are dropped.
                            byte bankExchanger = (byte) Integer.parseInt(substring_resample[0]);
                            int numberExchanger = Integer.parseInt(substring_resample[1]);
                            // set new values
                            globalBuffer[(sizeProgram * programIndex) + offsetPCMOSC1 + ((multisampleIndex * 8) + offsetBank)] = bankExchanger;
                            globalBuffer[(sizeProgram * programIndex) + offsetPCMOSC1 + ((multisampleIndex * 8) + offsetPcmNum1)] = (byte) (numberExchanger & 0xFF);
                            globalBuffer[(sizeProgram * programIndex) + offsetPCMOSC1 + ((multisampleIndex * 8) + offsetPcmNum2)] = (byte) ((numberExchanger >> 8) & 0xFF);
                        }
                    }
                    // lets go through each multisample
                    for (int multisampleIndex = 0; isGreaterOrEqual(multisampleIndex, numberOfMultisample) == false; multisampleIndex++) {
                        // Same lookup and rewrite as the first loop, but based at offsetPCMOSC2,
                        // so program 2, entry 3 starts at 3768 + 1468 + 24 = 5260.
                        int pcmOsc2Number = (globalBuffer[(sizeProgram * programIndex) + offsetPCMOSC2 +
                                ((multisampleIndex * 8) + offsetPcmNum1)] & 0xFF) |
                                ((globalBuffer[(sizeProgram * programIndex) + offsetPCMOSC2 +
                                        ((multisampleIndex * 8) + offsetPcmNum2)] & 0xFF) << 8);

                        int pcmOsc2Bank = globalBuffer[(sizeProgram * programIndex) + offsetPCMOSC2 +
                                ((multisampleIndex * 8) + offsetBank)];
                        // lets search for the good equiv
                        String pcmOsc2resample = map.get(String.valueOf(new StringBuilder(String.valueOf(pcmOsc2Bank))
                                .append(strings[36]).append(pcmOsc2Number)));
                        if (isNull(pcmOsc2resample)) {
                            System.out.print(String.valueOf(new StringBuilder(strings[37]).append(pcmOsc2Bank)
                                    .append(strings[38]).append(pcmOsc2Number)));
                        } else {
                            // change those values
                            String[] substring_resample = pcmOsc2resample.split(strings[39]);
                            byte bankExchanger = (byte) Integer.parseInt(substring_resample[0]);
                            int numberExchanger = Integer.parseInt(substring_resample[1]);
                            // set new values
                            globalBuffer[(sizeProgram * programIndex) + offsetPCMOSC2 + ((multisampleIndex * 8) + offsetBank)] = bankExchanger;
                            globalBuffer[(sizeProgram * programIndex) + offsetPCMOSC2 + ((multisampleIndex * 8) + offsetPcmNum1)] = (byte) (numberExchanger & 0xFF);
                            globalBuffer[(sizeProgram * programIndex) + offsetPCMOSC2 + ((multisampleIndex * 8) + offsetPcmNum2)] = (byte) ((numberExchanger >> 8) & 0xFF);
                        }
                    }
                    // Advances only after both tables of a program are done. The last program,
                    // 127, ends its second table at 239268 + 1468 + 64 = 240800, inside the
                    // 241176-byte buffer.
                    programIndex++;
                    System.out.println();
                }
                System.out.println();
                // lets update checksum for the bank after we finished that bank
                checksumArray[bankIndex] = computechecksum(globalBuffer, 12, 0x3AE0C);
                // The checksum is taken after every entry has been rewritten, over exactly the
                // 0x3AE0C bytes after the header, so it covers the new values. It goes into index
                // 11 before the write so the header on disk agrees with the payload.
                globalBuffer[11] = checksumArray[bankIndex];
                // The read moved the file pointer past the bank, so it must be reset to overwrite
                // the same chunk in place.
                kromeEXPCGfile.seek(offsetL3PBK1Array[bankIndex]);
                kromeEXPCGfile.write(globalBuffer);
            }
            kromeEXPCGfile.close(); //close the file
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        } finally {
            closeFile(kromeEXPCGfile);
        }
        return 0;
    }

    // writes the computed bank checksums
    public int PatchL1PBK1Checksum() {
        // For each i below nbBank, writes checksumArray[i] at offsetPBK1Array[i] + 54, pairing the
        // i-th checksum with the i-th marker among all hits in file order. Must run after
        // PatchPBK1Banks; before that, the checksum array still holds its initial zeros.
        RandomAccessFile kromeEXPCGfile = null;
        try {
            System.out.println(String.valueOf(new StringBuilder(strings[40]).append(kromeEXPCGFilePath)
                    .append(strings[41])));
            kromeEXPCGfile = new RandomAccessFile(kromeEXPCGFilePath, strings[42]);
            for (int bankIndex = 0; isGreaterOrEqual(bankIndex, nbBank) == false; bankIndex++) {
                System.out.println(String.valueOf(new StringBuilder(strings[43]).append(offsetPBK1Array[bankIndex])));
                kromeEXPCGfile.seek(offsetPBK1Array[bankIndex] + offsetChecksumL1PBK1);
                System.out.println(String.format(strings[44], checksumArray[bankIndex] & 0xFF));
                // write(int) stores only the low 8 bits, so the signed byte lands on disk as its
                // one-byte value.
                kromeEXPCGfile.write(checksumArray[bankIndex]);
            }
            kromeEXPCGfile.close();
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        } finally {
            closeFile(kromeEXPCGfile);
        }
        return 0;
    }

    /**
     * Overwrites the single byte at offset 4, the one readKromeEXPCG stored as productId, with
     * 0x95; the productId field itself is not updated.
     */
    public int patchProductIdKromeEXPCG() {
        RandomAccessFile kromeEXPCGfile = null;
        try {
            System.out.println(String.valueOf(new StringBuilder(strings[12]).append(kromeEXPCGFilePath)
                    .append(strings[13])));
            kromeEXPCGfile = new RandomAccessFile(kromeEXPCGFilePath, strings[14]);
            System.out.println(strings[15]);
            // Moves past the four signature bytes from offset 0, so the following write(int) puts
            // the low byte of 0x95 at offset 4.
            kromeEXPCGfile.skipBytes(4);
            kromeEXPCGfile.write(0x95);
            kromeEXPCGfile.close(); //close the file
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        } finally {
            closeFile(kromeEXPCGfile);
        }
        return 0;
    }

    /**
     * Sizes all three per-marker arrays to numberOfProgram (128) entries and builds this
     * instance's crc16_table. The Integer arrays start filled with nulls, and only slots below the
     * counts are set by findPBK1Offset.
     */
    public KromeEXPCG() {
        fileTypeID = 0;//default
        majorVersion = 0;
        minorVersion = 0;
        offsetPBK1Array = new Integer[numberOfProgram];
        offsetL3PBK1Array = new Integer[numberOfProgram];
        checksumArray = new byte[numberOfProgram];
        nbBank = 0;
        nbPBK1 = 0;
        // crc16_table for crc16 calculus
        crc16_table = new int[] {
                0x0000, 0xC0C1, 0xC181, 0x0140, 0xC301, 0x03C0, 0x0280, 0xC241,
                0xC601, 0x06C0, 0x0780, 0xC741, 0x0500, 0xC5C1, 0xC481, 0x0440,
                0xCC01, 0x0CC0, 0x0D80, 0xCD41, 0x0F00, 0xCFC1, 0xCE81, 0x0E40,
                0x0A00, 0xCAC1, 0xCB81, 0x0B40, 0xC901, 0x09C0, 0x0880, 0xC841,
                0xD801, 0x18C0, 0x1980, 0xD941, 0x1B00, 0xDBC1, 0xDA81, 0x1A40,
                0x1E00, 0xDEC1, 0xDF81, 0x1F40, 0xDD01, 0x1DC0, 0x1C80, 0xDC41,
                0x1400, 0xD4C1, 0xD581, 0x1540, 0xD701, 0x17C0, 0x1680, 0xD641,
                0xD201, 0x12C0, 0x1380, 0xD341, 0x1100, 0xD1C1, 0xD081, 0x1040,
                0xF001, 0x30C0, 0x3180, 0xF141, 0x3300, 0xF3C1, 0xF281, 0x3240,
                0x3600, 0xF6C1, 0xF781, 0x3740, 0xF501, 0x35C0, 0x3480, 0xF441,
                0x3C00, 0xFCC1, 0xFD81, 0x3D40, 0xFF01, 0x3FC0, 0x3E80, 0xFE41,
                0xFA01, 0x3AC0, 0x3B80, 0xFB41, 0x3900, 0xF9C1, 0xF881, 0x3840,
                0x2800, 0xE8C1, 0xE981, 0x2940, 0xEB01, 0x2BC0, 0x2A80, 0xEA41,
                0xEE01, 0x2EC0, 0x2F80, 0xEF41, 0x2D00, 0xEDC1, 0xEC81, 0x2C40,
                0xE401, 0x24C0, 0x2580, 0xE541, 0x2700, 0xE7C1, 0xE681, 0x2640,
                0x2200, 0xE2C1, 0xE381, 0x2340, 0xE101, 0x21C0, 0x2080, 0xE041,
                0xA001, 0x60C0, 0x6180, 0xA141, 0x6300, 0xA3C1, 0xA281, 0x6240,
                0x6600, 0xA6C1, 0xA781, 0x6740, 0xA501, 0x65C0, 0x6480, 0xA441,
                0x6C00, 0xACC1, 0xAD81, 0x6D40, 0xAF01, 0x6FC0, 0x6E80, 0xAE41,
                0xAA01, 0x6AC0, 0x6B80, 0xAB41, 0x6900, 0xA9C1, 0xA881, 0x6840,
                0x7800, 0xB8C1, 0xB981, 0x7940, 0xBB01, 0x7BC0, 0x7A80, 0xBA41,
                0xBE01, 0x7EC0, 0x7F80, 0xBF41, 0x7D00, 0xBDC1, 0xBC81, 0x7C40,
                0xB401, 0x74C0, 0x7580, 0xB541, 0x7700, 0xB7C1, 0xB681, 0x7640,
                0x7200, 0xB2C1, 0xB381, 0x7340, 0xB101, 0x71C0, 0x7080, 0xB041,
                0x5000, 0x90C1, 0x9181, 0x5140, 0x9301, 0x53C0, 0x5280, 0x9241,
                0x9601, 0x56C0, 0x5780, 0x9741, 0x5500, 0x95C1, 0x9481, 0x5440,
                0x9C01, 0x5CC0, 0x5D80, 0x9D41, 0x5F00, 0x9FC1, 0x9E81, 0x5E40,
                0x5A00, 0x9AC1, 0x9B81, 0x5B40, 0x9901, 0x59C0, 0x5880, 0x9841,
                0x8801, 0x48C0, 0x4980, 0x8941, 0x4B00, 0x8BC1, 0x8A81, 0x4A40,
                0x4E00, 0x8EC1, 0x8F81, 0x4F40, 0x8D01, 0x4DC0, 0x4C80, 0x8C41,
                0x4400, 0x84C1, 0x8581, 0x4540, 0x8701, 0x47C0, 0x4680, 0x8641,
                0x8201, 0x42C0, 0x4380, 0x8341, 0x4100, 0x81C1, 0x8081, 0x4040
        };
    }

    // checksum computing for 8 bits
    public void computecrc8(byte[] dataSource, int startOffset, int dataLength) {
        // Table-driven 8-bit CRC starting from 0: each data byte is XORed into the running value,
        // and the result indexes crc8_table to give the next value. The final value is only
        // printed with strings[45], not returned. With dataLength 0 the loop never runs and the
        // starting value is printed.
        byte computed_checksum = 0;
        while (isZero(dataLength--) == false) {
            // & 0xFF turns the sign-extended XOR into an index from 0 to 255; a data byte of 0xFF
            // reaches index 255 instead of -1.
            computed_checksum = crc8_table[(computed_checksum ^ dataSource[startOffset++]) & 0xFF];
        }
        System.out.println(String.format(strings[45], computed_checksum));
    }

    // checksum computing for 16 bits
    public void computecrc16(byte[] dataSource, int startOffset, int dataLength) {
        // Byte-at-a-time CRC starting from 0 that shifts right: the low byte of the running value
        // XORed with the data byte selects a table entry, which is XORed with the running value
        // shifted down 8 bits. The result is printed with strings[47] and not returned.
        int computed_checksum = 0;
        while (isZero(dataLength--) == false) {
            // >>> 8 drops the byte just consumed; since the running value and every table entry
            // fit in 16 bits, the value stays within 0 to 0xFFFF.
            computed_checksum = (computed_checksum >>> 8) ^ crc16_table[(computed_checksum ^ dataSource[startOffset++]) & 0xFF];
        }
        System.out.println(String.format(strings[47], computed_checksum));
    }

    // additive checksum modulo 256
    byte computechecksum(byte[] dataSource, int startOffset, int dataLength) {
        // Sums the unsigned bytes of the range modulo 256, prints the result and returns it as a
        // signed byte. PatchPBK1Banks calls it with start 12 and length 0x3AE0C.
        int computed_checksum = 0;
        while (isZero(dataLength--) == false) {
            // The byte cast can make the running value negative, but only its low 8 bits count:
            // with bytes 0xF0 then 0x20, 240 becomes -16, then -16 + 32 = 16, the same as (240 +
            // 32) mod 256.
            computed_checksum = (byte) ((computed_checksum + (dataSource[startOffset++] & 0xFF)) % 256);
        }
        System.out.println(String.format(strings[46], (byte) computed_checksum));
        return (byte) computed_checksum;
    }

    public byte getProductId() { return productId; }
    public byte getFileTypeID() { return fileTypeID; }
    public byte getMajorVersion() { return majorVersion;}
    public byte getMinorVersion() { return minorVersion;}
    public byte getNbBank() { return nbBank; }
    public String getIdKorg() { return idKorg; }

    public void setProductId(byte newProductId) { productId = newProductId; }
    public void setFileTypeID(byte newFileTypeID) { fileTypeID = newFileTypeID; }
    public void setMajorVersion(byte newMajorVersion) { majorVersion = newMajorVersion; }
    public void setMinorVersion(byte newMinorVersion) { minorVersion = newMinorVersion; }
    public void setNbBank(byte newNbBank) { nbBank = newNbBank; }
    public void setIdKorg(String str) { idKorg = str; }

    /**
     * Plain comparison wrappers used in place of inline operators; isLessThan is used only by
     * xorencrypt.
     */
    private static boolean isNull(Object obj) {
        return ((obj) == null);
    }

    private static boolean isGreaterOrEqual(int a, int b) {
        return ((a >= b));
    }

    private static boolean isZero(int a) {
        return ((a == 0));
    }

    private static boolean isLessThan(int a, int b) {
        return ((a < b));
    }

    private static boolean isEqual(int a, int b) {
        return ((a == b));
    }

    /**
     * Null-tolerant close used in every finally block, so a file opened before an exception is
     * still released. Errors from close are printed, not thrown, so they cannot replace the step's
     * return value.
     */
    private static void closeFile(RandomAccessFile file) {
        try {
            if (isNull(file) == false) {
                file.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills all 48 slots through the three helpers. When desdecrypt or decryptWithDigestKey fails,
     * its slot holds null; appending such a slot prints the text null, and a null file mode makes
     * the RandomAccessFile constructor fail that step.
     */
    private static void initStrings() {
        strings = new String[48];
        strings[0] = desdecrypt("", "");
        strings[1] = decryptWithDigestKey("", "");
        strings[2] = xorencrypt("", "");
        strings[3] = desdecrypt("", "");
        strings[4] = xorencrypt("", "");
        strings[5] = decryptWithDigestKey("", "");
        strings[6] = xorencrypt("", "");
        strings[7] = decryptWithDigestKey("", "");
        strings[8] = xorencrypt("", "");
        strings[9] = xorencrypt("", "");
        strings[10] = desdecrypt("", "");
        strings[11] = xorencrypt("", "");
        strings[12] = xorencrypt("", "");
        strings[13] = decryptWithDigestKey("", "");
        strings[14] = desdecrypt("", "");
        strings[15] = xorencrypt("", "");
        strings[16] = desdecrypt("", "");
        strings[17] = desdecrypt("", "");
        strings[18] = xorencrypt("", "");
        strings[19] = xorencrypt("", "");
        strings[20] = xorencrypt("", "");
        strings[21] = decryptWithDigestKey("", "");
        strings[22] = xorencrypt("", "");
        strings[23] = xorencrypt("", "");
        strings[24] = desdecrypt("", "");
        strings[25] = desdecrypt("", "");
        strings[26] = decryptWithDigestKey("", "");
        strings[27] = decryptWithDigestKey("", "");
        strings[28] = decryptWithDigestKey("", "");
        strings[29] = xorencrypt("", "");
        strings[30] = decryptWithDigestKey("", "");
        strings[31] = desdecrypt("", "");
        strings[32] = decryptWithDigestKey("", "");
        strings[33] = xorencrypt("", "");
        strings[34] = decryptWithDigestKey("", "");
        strings[35] = xorencrypt("", "");
        strings[36] = xorencrypt("", "");
        strings[37] = desdecrypt("", "");
        strings[38] = desdecrypt("", "");
        strings[39] = desdecrypt("", "");
        strings[40] = decryptWithDigestKey("", "");
        strings[41] = decryptWithDigestKey("", "");
        strings[42] = desdecrypt("", "");
        strings[43] = xorencrypt("", "");
        strings[44] = desdecrypt("", "");
        strings[45] = decryptWithDigestKey("", "");
        strings[46] = desdecrypt("", "");
        strings[47] = decryptWithDigestKey("", "");
    }

    /**
     * Hashes the key with a MessageDigest and keeps the first 8 digest bytes as the DES key. It
     * then Base64-decodes the input, decrypts it and reads the plaintext as UTF-8. Any failure is
     * printed and yields null.
     */
    private static String desdecrypt(String encoded, String key) {
        try {
            MessageDigest keyDigest = MessageDigest.getInstance("");
            byte[] keyHash = keyDigest.digest(key.getBytes(StandardCharsets.UTF_8));
            byte[] desKey = Arrays.copyOf(keyHash, 8);
            SecretKeySpec keySpec = new SecretKeySpec(desKey, "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            byte[] encodedBytes = encoded.getBytes(StandardCharsets.UTF_8);
            byte[] decodedBytes = Base64.getDecoder().decode(encodedBytes);
            byte[] result = cipher.doFinal(decodedBytes);
            return new String(result, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same pipeline as desdecrypt, except that the full digest becomes the key and the cipher is
     * the one named at each getInstance call; it also returns null on any failure.
     */
    private static String decryptWithDigestKey(String encoded, String key) {
        try {
            MessageDigest keyHash = MessageDigest.getInstance("");
            SecretKeySpec keySpec = new SecretKeySpec(keyHash.digest(key.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            byte[] encodedBytes = encoded.getBytes(StandardCharsets.UTF_8);
            byte[] decodedBytes = Base64.getDecoder().decode(encodedBytes);
            byte[] result = cipher.doFinal(decodedBytes);
            return new String(result, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // base64-decodes the input, then xors it with the repeated key
    private static String xorencrypt(String encoded, String key) {
        // The decoded bytes are read as UTF-8 before XORing, so the loop works on characters, not
        // bytes. The key index cycles: with a 3-character key, the fifth character (index 4) uses
        // key character 1. Unlike the cipher helpers it catches nothing, so invalid Base64 throws
        // to the caller.
        byte[] decodedBytes = Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8));
        encoded = new String(decodedBytes, StandardCharsets.UTF_8);
        StringBuilder decoded = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int keyIndex = 0;
        char[] encodedChars = encoded.toCharArray();
        int length = encodedChars.length;
        int i = 0;
        while (isLessThan(i, length)) {
            char encodedChar = encodedChars[i];
            char decodedChar = (char) (encodedChar ^ keyChars[keyIndex % keyChars.length]);
            decoded.append(decodedChar);
            keyIndex++;
            i++;
        }
        return String.valueOf(decoded);
    }

    /**
     * Takes the PCG file path as args[0]; without an argument the array access throws before any
     * file is opened. The order carries state: the path from readKromeEXPCG feeds every later
     * step, offsets from findPBK1Offset feed both patch steps, and checksums from PatchPBK1Banks
     * feed PatchL1PBK1Checksum.
     */
    public static void main(String[] args) {
        KromeEXPCG kromeEXPCG = new KromeEXPCG();
        // each step runs only when the one before it succeeded
        if (isZero(kromeEXPCG.readKromeEXPCG(args[0])) && isZero(kromeEXPCG.readMap())
                && isZero(kromeEXPCG.findPBK1Offset()) && isZero(kromeEXPCG.PatchPBK1Banks())
                && isZero(kromeEXPCG.PatchL1PBK1Checksum())) {
            // Runs last, and its return value is ignored. A failure in an earlier step can leave
            // some banks already rewritten, because each bank is written as soon as it is done.
            kromeEXPCG.patchProductIdKromeEXPCG();
        }
    }

}
