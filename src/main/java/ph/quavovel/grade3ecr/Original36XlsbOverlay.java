/*
 * Writes a copy of a binary (BIFF12) spreadsheet package in which chosen input cells on named
 * worksheets get new text or number values, while every other zip entry and record is copied as
 * read. apply resolves each sheet name to its worksheet part through workbookPaths and turns A1
 * references into Address keys with parse. It then streams the zip: mapped sheet parts go through
 * editSheet and newValue, the workbook part goes through requireExcelRecalcOnOpen, and everything
 * else is copied. Afterwards it reopens the output and rechecks the sheet mapping, the calculation
 * record and every written cell with verifyRecalcFlag and verifySheet. All record walking shares
 * next, which splits a byte array into Rec headers, and any failure deletes the output before
 * throwing.
 */
package ph.quavovel.grade3ecr;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Fills the clean original 36-worksheet Grade 3 XLSB template without opening
 * it in a spreadsheet library. It edits only BIFF12 input cell payloads on the
 * mapped sheets. Every written cell keeps its original style/address, and
 * formulas/calculation chain remain Excel-owned.
 */
public final class Original36XlsbOverlay {
    private Original36XlsbOverlay() {}

    /**
     * Receives a percent and a message key; apply reports 10, then 12 to 84 while copying entries,
     * then 86 and 98.
     */
    public interface Progress {
        void update(int percent, String message);
    }

    /**
     * One value to write; numeric cells become 8-byte double records and all others become inline
     * string records, so the flag, not the content, chooses the record type.
     */
    public static final class Cell {
        public final String value;
        public final boolean numeric;

        private Cell(String value, boolean numeric) {
            this.value = value;
            this.numeric = numeric;
        }

        public static Cell text(String value) {
            return new Cell(value, false);
        }

        /**
         * The number is kept as its decimal string, for example Integer 95 becomes "95", and
         * newValue and verifySheet parse it back with Double.parseDouble.
         */
        public static Cell number(Number value) {
            return new Cell(String.valueOf(value), true);
        }
    }

    /**
     * The only worksheet names accepted: workbookPaths rejects any other name and requires all 36
     * to be present, and the keys of apply's cell map must match these exact strings.
     */
    private static final String[] SHEETS = {
        "SCHOOL DETAILS", "STUDENT NAMES", "FILIPINO T1", "ENGLISH T1",
        "MATH T1", "SCIENCE T1", "GMRC T1", "MAKABANSA T1",
        "SUMMARY OF T1 TRIMESTER GRADES", "FILIPINO T2", "ENGLISH T2",
        "MATH T2", "SCIENCE T2", "GMRC T2", "MAKABANSA T2",
        "SUMMARY OF T2 TRIMESTER GRADES", "FILIPINO T3", "ENGLISH T3",
        "MATH T3", "SCIENCE T3", "GMRC T3", "MAKABANSA T3",
        "SUMMARY OF T3 TRIMESTER GRADES", "SUMMARY - FINAL GRADES",
        "SF9 Front", "SF9 Back", "REPORT CARD", "Attendance Total",
        "HONOR RANKING FINAL", "SF9 Names", "DO NOT DELETE",
        "MPS T1", "MPS T2", "MPS T3", "GRADE RANGE", "GRADE AVERAGES"
    };
    private static final String[] EXPECTED_PARTS = new String[SHEETS.length];
    static {
        for (int i = 0; i < SHEETS.length; i++) {
            EXPECTED_PARTS[i] = "xl/worksheets/sheet" + (i + 1) + ".bin";
        }
    }

    /**
     * The range checks in editSheet and verifySheet rely on cell ids 1 through 11 being
     * contiguous; 0 marks a row, 401 and 402 bracket the sheet data and 413 is the calculation
     * settings record.
     */
    private static final int BRT_ROW = 0;
    private static final int BRT_BLANK = 1;
    private static final int BRT_RK = 2;
    private static final int BRT_BOOLERR = 3;
    private static final int BRT_BOOL = 4;
    private static final int BRT_REAL = 5;
    private static final int BRT_ST = 6;
    private static final int BRT_ISST = 7;
    private static final int BRT_FMLA_ST = 8;
    private static final int BRT_FMLA_REAL = 9;
    private static final int BRT_FMLA_BOOL = 10;
    private static final int BRT_FMLA_ERR = 11;
    private static final int BRT_CALC_PROP = 413;
    private static final int BRT_SHEETDATA = 401;
    private static final int BRT_END_SHEETDATA = 402;

    /**
     * cells maps a worksheet name to A1-style references such as "B7"; progress may be null.
     */
    public static void apply(File template, File output, Map<String, Map<String, Cell>> cells,
                             Progress progress) throws IOException {
        // A template under 200,000 bytes is rejected before any parsing, and the same floor is
        // checked on the saved file.
        if (template == null || !template.isFile() || template.length() < 200_000L) {
            throw new IOException("Clean original XLSB template missing; prepare and rebuild the APK.");
        }
        if (output == null || output.equals(template)) {
            throw new IOException("Refusing to overwrite the original template");
        }
        try (ZipFile source = new ZipFile(template)) {
            // Requires the binary workbook part and no XML workbook part, so an XML-based package
            // is refused.
            if (source.getEntry("xl/workbook.bin") == null || source.getEntry("xl/workbook.xml") != null) {
                throw new IOException("This is not a genuine XLSB workbook");
            }
            Map<String, String> paths = workbookPaths(source);
            Map<String, Map<Address, Cell>> mapped = new HashMap<>();
            int total = 0;
            // Each sheet name resolves to its part path here, so an unknown name fails before the
            // output file is created.
            for (Map.Entry<String, Map<String, Cell>> e : cells.entrySet()) {
                String path = paths.get(e.getKey());
                if (path == null) throw new IOException("Unknown Grade 3 sheet: " + e.getKey());
                Map<Address, Cell> values = new LinkedHashMap<>();
                for (Map.Entry<String, Cell> cell : e.getValue().entrySet()) {
                    values.put(parse(cell.getKey()), cell.getValue());
                }
                // The sizes differ only when two reference strings resolve to the same Address,
                // which would otherwise let one write silently replace the other.
                if (values.size() != e.getValue().size()) throw new IOException("Duplicate XLSB cell targets");
                mapped.put(path, values);
                total += values.size();
            }
            // Counts addresses across all sheets; a sheet whose map is empty adds nothing and is
            // skipped during copying.
            if (total == 0) throw new IOException("Nothing to export: enter class data first");
            if (progress != null) progress.update(10, "opening_original_36_sheet_xlsb");

            File parent = output.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) throw new IOException("Cannot create export directory");
            // Entries are copied in source order; each new entry carries only the name and
            // timestamp, so the output stream applies its default compression.
            try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(output)))) {
                Enumeration<? extends ZipEntry> entries = source.entries();
                byte[] buffer = new byte[32 * 1024];
                int edited = 0;
                int done = 0;
                int totalEntries = source.size();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    ZipEntry copied = new ZipEntry(entry.getName());
                    copied.setTime(entry.getTime());
                    zip.putNextEntry(copied);
                    try (InputStream in = source.getInputStream(entry)) {
                        // mapped is keyed by part path, so entry names such as
                        // "xl/worksheets/sheet3.bin" are looked up directly.
                        Map<Address, Cell> target = mapped.get(entry.getName());
                        if (target != null && !target.isEmpty()) {
                            // Edited parts are read fully into memory, capped at 12 MiB, because
                            // record lengths change and the whole part is rebuilt.
                            zip.write(editSheet(readAll(in, 12 * 1024 * 1024), target, entry.getName()));
                            edited++;
                        } else if ("xl/workbook.bin".equals(entry.getName())) {
                            zip.write(requireExcelRecalcOnOpen(readAll(in, 2 * 1024 * 1024)));
                        } else {
                            int read;
                            while ((read = in.read(buffer)) != -1) zip.write(buffer, 0, read);
                        }
                    }
                    zip.closeEntry();
                    done++;
                    // Progress every 12 entries; with 60 entries, after 24 the value is 12 + 24 *
                    // 72 / 60 = 40, and Math.max guards a zero entry count.
                    if (progress != null && done % 12 == 0) {
                        progress.update(12 + Math.min(72, done * 72 / Math.max(1, totalEntries)), "writing_original_36_sheet_xlsb");
                    }
                }
                // Every non-empty sheet target must have matched one zip entry; editSheet already
                // throws if a cell inside a matched sheet was not found.
                if (edited != mapped.values().stream().filter(m -> !m.isEmpty()).count()) {
                    throw new IOException("Some XLSB sheets were not updated");
                }
            }
        } catch (Exception e) {
            // Any failure, including runtime errors, removes the partial output; non-IO exceptions
            // are wrapped so callers handle only IOException.
            output.delete();
            if (e instanceof IOException) throw (IOException) e;
            throw new IOException("Native XLSB export failed: " + e.getMessage(), e);
        }
        if (progress != null) progress.update(86, "verifying_saved_xlsb");
        // Verification reads the file back from disk rather than reusing the in-memory bytes, so
        // what is checked is what was actually written.
        try (ZipFile saved = new ZipFile(output)) {
            if (saved.getEntry("xl/workbook.bin") == null || saved.getEntry("xl/workbook.xml") != null) {
                throw new IOException("Saved file is not XLSB");
            }
            Map<String, String> savedPaths = workbookPaths(saved);
            verifyRecalcFlag(saved);
            for (Map.Entry<String, Map<String, Cell>> e : cells.entrySet()) {
                String path = savedPaths.get(e.getKey());
                if (path == null) throw new IOException("Invalid sheet identity");
                Map<Address, Cell> expected = new HashMap<>();
                // Addresses are rebuilt from the caller's map, so verification compares against
                // the requested values, not against what editSheet produced.
                for (Map.Entry<String, Cell> c : e.getValue().entrySet()) expected.put(parse(c.getKey()), c.getValue());
                verifySheet(readAll(saved.getInputStream(saved.getEntry(path)), 12 * 1024 * 1024), expected, e.getKey());
            }
            if (output.length() < 200_000L) throw new IOException("Saved XLSB is incomplete");
        } catch (Exception e) {
            output.delete();
            if (e instanceof IOException) throw (IOException) e;
            throw new IOException("Saved XLSB verification failed", e);
        }
        if (progress != null) progress.update(98, "saved_original_xlsb_verified");
    }

    /**
     * Returns worksheet name to part path in the order sheets appear in the workbook part. It
     * first collects worksheet relationships by id from the relationship XML, then reads each
     * sheet record of the workbook binary for its relationship id and name, and joins the two. Any
     * unknown name, unresolved id, missing part or duplicate name throws, so a returned map holds
     * exactly the 36 expected sheets.
     */
    private static Map<String, String> workbookPaths(ZipFile zip) throws IOException {
        ZipEntry wbEntry = zip.getEntry("xl/workbook.bin");
        ZipEntry rels = zip.getEntry("xl/_rels/workbook.bin.rels");
        if (wbEntry == null || rels == null) throw new IOException("Missing original XLSB workbook metadata");
        String relText = new String(readAll(zip.getInputStream(rels), 1024 * 1024), StandardCharsets.UTF_8);
        Map<String, String> byRel = new HashMap<>();
        // A regex scan rather than an XML parser: each match is one Relationship element,
        // self-closing or followed by an empty end tag.
        Matcher relMatcher = Pattern.compile("<Relationship\\s[^>]*?/?>(?:</Relationship>)?").matcher(relText);
        while (relMatcher.find()) {
            String item = relMatcher.group();
            String id = attr(item, "Id");
            String target = attr(item, "Target");
            String type = attr(item, "Type");
            if (id == null || target == null || type == null || !type.endsWith("/worksheet")) continue;
            // Absolute targets drop the leading slash and relative ones are resolved against
            // "xl/", so "worksheets/sheet3.bin" becomes "xl/worksheets/sheet3.bin"; the replace
            // collapses a target that already carried the "xl/" prefix.
            String normalized = target.startsWith("/") ? target.substring(1) : "xl/" + target;
            normalized = normalized.replace("xl/xl/", "xl/");
            if (!normalized.matches("xl/worksheets/sheet[0-9]+\\.bin")) throw new IOException("Unexpected XLSB sheet target");
            byRel.put(id, normalized);
        }
        byte[] wb = readAll(zip.getInputStream(wbEntry), 2 * 1024 * 1024);
        Map<String, String> result = new LinkedHashMap<>();
        int pos = 0;
        while (pos < wb.length) {
            Rec rec = next(wb, pos);
            pos = rec.end;
            // Only records with id 412 are read as sheet entries; all others are skipped.
            if (rec.id != 412) continue;
            // The first 8 payload bytes are skipped; then come a relationship id and a sheet name,
            // each a 4-byte character count followed by UTF-16LE characters.
            int offset = rec.payload + 8;
            if (offset + 4 > rec.end) throw new IOException("Malformed workbook sheet record");
            int relLen = getInt(wb, offset);
            offset += 4;
            // Counts are limited to 1..256 characters and checked against the record end in long
            // arithmetic, so a huge count cannot wrap around past the bound.
            if (relLen < 1 || relLen > 256 || offset + relLen * 2L > rec.end) throw new IOException("Malformed workbook relation id");
            String relId = new String(wb, offset, relLen * 2, StandardCharsets.UTF_16LE);
            offset += relLen * 2;
            if (offset + 4 > rec.end) throw new IOException("Malformed XLSB worksheet name");
            int nameLen = getInt(wb, offset);
            offset += 4;
            if (nameLen < 1 || nameLen > 256 || offset + nameLen * 2L > rec.end) throw new IOException("Malformed XLSB worksheet name");
            String name = new String(wb, offset, nameLen * 2, StandardCharsets.UTF_16LE);
            String path = byRel.get(relId);
            if (!Arrays.asList(SHEETS).contains(name) || path == null || zip.getEntry(path) == null || result.containsKey(name)) {
                throw new IOException("Unrecognized original Grade 3 XLSB sheet/relationship: " + name);
            }
            result.put(name, path);
        }
        // The second check catches two names pointing at the same part, which the per-name
        // duplicate check cannot see.
        if (result.size() != SHEETS.length || new HashSet<>(result.values()).size() != SHEETS.length) {
            throw new IOException("Original XLSB must contain 36 unique worksheets");
        }
        return result;
    }

    /**
     * Returns the first double-quoted value of name="..." in the element text, or null when
     * absent; values are not unescaped.
     */
    private static String attr(String item, String name) {
        Matcher m = Pattern.compile("\\b" + Pattern.quote(name) + "=\\\"([^\\\"]*)\\\"").matcher(item);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Tell Excel to recalculate the formulas when the exported file is opened.
     * Omitting this flag can preserve stale cached values even though the
     * typed inputs are correct.
     */
    private static byte[] requireExcelRecalcOnOpen(byte[] wb) throws IOException {
        // Copies every record unchanged except the one calculation record, which is rewritten in
        // place at the same length, so no other offsets in the part move.
        ByteArrayOutputStream out = new ByteArrayOutputStream(wb.length);
        int pos = 0;
        boolean seen = false;
        while (pos < wb.length) {
            Rec r = next(wb, pos);
            pos = r.end;
            if (r.id != BRT_CALC_PROP) {
                out.write(wb, r.start, r.end - r.start);
                continue;
            }
            if (seen) throw new IOException("Duplicate XLSB calculation settings");
            // The fixed length 26 guarantees that payload offsets 0 through 25 used below lie
            // inside the record.
            if (r.length != 26) throw new IOException("Unexpected XLSB BrtCalcProp length " + r.length);
            // The patch works on a copy of the whole record, header included, so the header bytes
            // are written back untouched.
            byte[] n = Arrays.copyOfRange(wb, r.start, r.end);
            // offset starts at the payload inside the copy n. The first 4 bytes are calcId,
            // and the next 4 are the calcMode int, set to 1 below.
            int offset = r.payload - r.start;
            for (int i = 0; i < 4; i++) n[offset + i] = 0; // calcId => cached formulas are stale
            n[offset + 4] = 1; // calcMode: automatic recalculation
            // Zeroing bytes 5 to 7 makes the 4-byte calcMode read back as exactly 1.
            for (int i = offset + 5; i < offset + 8; i++) n[i] = 0;
            // Offset 24 is the 2-byte flag field, the last two bytes of the 26-byte payload.
            offset += 24;
            // Set fullCalcOnLoad|forceFullCalc.  Other boolean settings remain unchanged.
            int flags = (n[offset] & 255) | ((n[offset + 1] & 255) << 8);
            // For example, flags 0x0002 become 0x0013; bits already set stay set.
            flags |= (1 << 0) | (1 << 4);
            n[offset] = (byte) (flags & 255);
            n[offset + 1] = (byte) ((flags >>> 8) & 255);
            out.write(n, 0, n.length);
            seen = true;
        }
        if (!seen) throw new IOException("Missing XLSB calculation properties: cannot guarantee formula refresh");
        return out.toByteArray();
    }

    /**
     * Rechecks the written workbook: exactly one calculation record, calcId 0, calcMode 1 and both
     * flag bits 0 and 4 (mask 0x11) set, matching what requireExcelRecalcOnOpen writes.
     */
    private static void verifyRecalcFlag(ZipFile zip) throws IOException {
        ZipEntry e = zip.getEntry("xl/workbook.bin");
        if (e == null) throw new IOException("Missing XLSB workbook binary");
        byte[] wb = readAll(zip.getInputStream(e), 2 * 1024 * 1024);
        int pos = 0;
        int count = 0;
        while (pos < wb.length) {
            Rec r = next(wb, pos);
            pos = r.end;
            if (r.id != BRT_CALC_PROP) continue;
            if (r.length != 26) throw new IOException("Corrupted XLSB calculation settings");
            int flags = (wb[r.payload + 24] & 255) | ((wb[r.payload + 25] & 255) << 8);
            int calcMode = getInt(wb, r.payload + 4);
            int calcId = getInt(wb, r.payload);
            if ((flags & 0x11) != 0x11 || calcMode != 1 || calcId != 0) {
                throw new IOException("Excel full-recalculation flag missing from exported XLSB");
            }
            count++;
        }
        if (count != 1) throw new IOException("Invalid XLSB calculation property record count: " + count);
    }

    /**
     * One record's position in its buffer: start is the first header byte, payload the first data
     * byte, and end = payload + length is where the next record begins, so loops advance with pos
     * = r.end.
     */
    private static final class Rec {
        int id;
        int start;
        int payload;
        int length;
        int end;
        Rec(int id, int start, int payload, int length) {
            this.id = id; this.start = start; this.payload = payload; this.length = length; this.end = payload + length;
        }
    }

    /**
     * Reads a record header at offset. Id bytes are combined little-endian with their high bits
     * kept, stopping at the first byte below 0x80; the length uses 7 bits per byte, so a single
     * byte 0x10 means 16 and bytes 0x90 0x01 mean 16 + 128 = 144. Either field needing more than 4
     * bytes, or a length running past the array, throws.
     */
    private static Rec next(byte[] data, int offset) throws IOException {
        if (offset < 0 || offset >= data.length) throw new IOException("Truncated BIFF12 record header");
        int pos = offset;
        int id = 0;
        boolean idDone = false;
        for (int i = 0; i < 4; i++) {
            if (pos >= data.length) throw new IOException("Truncated BIFF12 record id");
            int b = data[pos++] & 255;
            id |= b << (i * 8);
            if ((b & 0x80) == 0) { idDone = true; break; }
        }
        if (!idDone) throw new IOException("Unsupported BIFF12 record id");
        int length = 0;
        boolean sizeDone = false;
        for (int i = 0; i < 4; i++) {
            if (pos >= data.length) throw new IOException("Truncated BIFF12 record length");
            int b = data[pos++] & 255;
            length |= (b & 0x7f) << (i * 7);
            if ((b & 0x80) == 0) { sizeDone = true; break; }
        }
        // Comparing length with data.length - pos, rather than pos + length with data.length,
        // keeps the bound check free of int overflow.
        if (!sizeDone || length < 0 || length > data.length - pos) throw new IOException("Corrupted BIFF12 record size");
        return new Rec(id, offset, pos, length);
    }

    /**
     * Writes a record length in the same 7-bits-per-byte form that next reads; 300 is written as
     * 0xAC then 0x02.
     */
    private static void varInt(ByteArrayOutputStream out, int value) {
        if (value < 0) throw new IllegalArgumentException("Negative BIFF12 record size");
        do {
            int b = value & 0x7f;
            value >>>= 7;
            if (value != 0) b |= 0x80;
            out.write(b);
        } while (value != 0);
    }

    /**
     * Little-endian 4-byte write, the mirror of getInt.
     */
    private static void putInt(ByteArrayOutputStream out, int value) {
        out.write(value & 255);
        out.write((value >>> 8) & 255);
        out.write((value >>> 16) & 255);
        out.write((value >>> 24) & 255);
    }

    /**
     * Little-endian 4-byte read; the caller must ensure offset + 3 lies within data.
     */
    private static int getInt(byte[] data, int offset) {
        return (data[offset] & 255) | ((data[offset + 1] & 255) << 8)
                | ((data[offset + 2] & 255) << 16) | (data[offset + 3] << 24);
    }

    /**
     * Zero-based row and column of a cell, used as a map key with value equality.
     */
    private static final class Address {
        final int row;
        final int col;
        Address(int row, int col) { this.row = row; this.col = col; }
        @Override public boolean equals(Object o) {
            if (!(o instanceof Address)) return false;
            Address a = (Address) o; return row == a.row && col == a.col;
        }
        @Override public int hashCode() { return row * 20_003 + col; }
    }

    /**
     * Converts an uppercase A1 reference to zero-based indexes, reading the letters as bijective
     * base 26: "AB12" gives col 1*26 + 2 = 28 and row 12, stored as Address(11, 27). Lowercase
     * letters, a row starting with 0, or more than 3 letters or 6 digits fail the pattern.
     */
    private static Address parse(String ref) throws IOException {
        if (ref == null || !ref.matches("[A-Z]{1,3}[1-9][0-9]{0,5}")) {
            throw new IOException("Invalid XLSB cell address " + ref);
        }
        int col = 0;
        int i = 0;
        while (i < ref.length() && Character.isLetter(ref.charAt(i))) {
            col = col * 26 + (ref.charAt(i++) - 'A' + 1);
        }
        return new Address(Integer.parseInt(ref.substring(i)) - 1, col - 1);
    }

    /**
     * Rebuilds a worksheet part record by record. Writes are grouped by row, and the row index
     * from the latest row record inside the sheet data picks the group; each matching cell record
     * is replaced through newValue and removed from its group so it is written once. Records
     * outside the sheet data, unmatched cells and all other records are copied unchanged.
     */
    private static byte[] editSheet(byte[] sheet, Map<Address, Cell> writes, String name) throws IOException {
        Map<Integer, Map<Integer, Cell>> byRow = new HashMap<>();
        for (Map.Entry<Address, Cell> e : writes.entrySet()) {
            byRow.computeIfAbsent(e.getKey().row, k -> new HashMap<>())
                    .put(e.getKey().col, e.getValue());
        }
        // The capacity is only a hint; replacement text can make the part larger.
        ByteArrayOutputStream out = new ByteArrayOutputStream(sheet.length + Math.min(writes.size() * 12, 100_000));
        // -1 cannot match a parsed row, since parse yields rows from 0 up, so cells before the
        // first row record are left alone.
        int currentRow = -1;
        int pos = 0;
        int written = 0;
        boolean inData = false;
        while (pos < sheet.length) {
            Rec r = next(sheet, pos);
            if (r.id == BRT_SHEETDATA) inData = true;
            if (r.id == BRT_END_SHEETDATA) inData = false;
            if (inData && r.id == BRT_ROW) {
                if (r.length < 4) throw new IOException("Invalid row in " + name);
                currentRow = getInt(sheet, r.payload);
            }
            Map<Integer, Cell> row = byRow.get(currentRow);
            // Cell records hold their column in the first 4 payload bytes; the 8-byte minimum also
            // covers the style bytes that newValue keeps.
            if (inData && row != null && r.id >= BRT_BLANK && r.id <= BRT_FMLA_ERR && r.length >= 8) {
                int col = getInt(sheet, r.payload);
                Cell replacement = row.remove(col);
                if (replacement != null) {
                    out.write(newValue(sheet, r, replacement));
                    written++;
                    pos = r.end;
                    continue;
                }
            }
            out.write(sheet, r.start, r.end - r.start);
            pos = r.end;
        }
        // A shortfall means some requested cell has no existing cell record in its row; the first
        // non-empty leftover group is reported with a 1-based row number.
        if (written != writes.size()) {
            for (Map.Entry<Integer, Map<Integer, Cell>> leftover : byRow.entrySet()) {
                if (!leftover.getValue().isEmpty()) {
                    throw new IOException("Cannot find editable XLSB input in " + name + " row "
                            + (leftover.getKey() + 1) + " columns " + leftover.getValue().keySet());
                }
            }
            throw new IOException("XLSB input count mismatch in " + name);
        }
        return out.toByteArray();
    }

    /**
     * Builds a replacement cell record. Only blank, RK, real, string and shared-string cells can
     * be replaced; formula, boolean and error cells are refused. For text "Ana" the payload is 8
     * kept bytes + a 4-byte count of 3 + 6 bytes of UTF-16LE = 18, so the record is the type byte,
     * a length byte of 18 and the payload.
     */
    private static byte[] newValue(byte[] sheet, Rec original, Cell cell) throws IOException {
        if (original.length < 8) throw new IOException("Invalid original cell length");
        if (original.id >= BRT_FMLA_ST && original.id <= BRT_FMLA_ERR) {
            throw new IOException("Refusing to replace original XLSB formula");
        }
        if (original.id != BRT_BLANK && original.id != BRT_RK
                && original.id != BRT_REAL && original.id != BRT_ST && original.id != BRT_ISST) {
            throw new IOException("Unsupported original input cell type " + original.id);
        }
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(sheet, original.payload, 8); // col + original style
        int type;
        if (cell.numeric) {
            double value;
            try { value = Double.parseDouble(cell.value); }
            catch (NumberFormatException e) { throw new IOException("Invalid HPS/score number", e); }
            // isFinite rejects both NaN and the infinities.
            if (!Double.isFinite(value)) throw new IOException("Invalid infinite score");
            byte[] raw = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(value).array();
            payload.write(raw, 0, raw.length);
            type = BRT_REAL;
        } else {
            // length() counts UTF-16 code units, which is half the UTF-16LE byte count written
            // below, so the stored count matches the bytes even for surrogate pairs.
            if (cell.value.length() > 32_767) throw new IOException("XLSB cell string exceeds Excel limit");
            putInt(payload, cell.value.length());
            byte[] text = cell.value.getBytes(StandardCharsets.UTF_16LE);
            payload.write(text, 0, text.length);
            type = BRT_ST;
        }
        byte[] value = payload.toByteArray();
        ByteArrayOutputStream rec = new ByteArrayOutputStream();
        // The type goes out as a single byte, which suffices for ids 5 and 6.
        rec.write(type);
        varInt(rec, value.length);
        rec.write(value, 0, value.length);
        return rec.toByteArray();
    }

    /**
     * Reads the stream fully and throws once more than max bytes have arrived, checked after each
     * chunk, so memory stays near max plus one buffer.
     */
    private static byte[] readAll(InputStream input, int max) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[32 * 1024];
            int n;
            while ((n = input.read(b)) != -1) {
                out.write(b, 0, n);
                if (out.size() > max) throw new IOException("Oversized original XLSB sheet");
            }
            return out.toByteArray();
        }
    }

    /**
     * Scans a saved worksheet part for the requested cells and checks that each holds the expected
     * type and value; cells not requested are ignored. Text must be a string record whose 4-byte
     * count times 2 equals the payload length minus 12, and numbers must be a 16-byte real record
     * within 0.000001 of the requested value. A requested cell found twice, or not found at all,
     * throws.
     */
    private static void verifySheet(byte[] sheet, Map<Address, Cell> writes, String name) throws IOException {
        Set<Address> found = new HashSet<>();
        int currentRow = -1;
        int pos = 0;
        boolean inData = false;
        while (pos < sheet.length) {
            Rec r = next(sheet, pos);
            pos = r.end;
            if (r.id == BRT_SHEETDATA) inData = true;
            if (r.id == BRT_END_SHEETDATA) inData = false;
            if (inData && r.id == BRT_ROW) currentRow = getInt(sheet, r.payload);
            else if (inData && currentRow >= 0 && r.id >= BRT_BLANK && r.id <= BRT_FMLA_ERR && r.length >= 8) {
                Address a = new Address(currentRow, getInt(sheet, r.payload));
                Cell expected = writes.get(a);
                if (expected == null) continue;
                if (found.contains(a)) throw new IOException("Duplicate written input in " + name);
                if (!expected.numeric) {
                    if (r.id != BRT_ST || r.length < 12) throw new IOException("Text XLSB value missing in " + name);
                    int len = getInt(sheet, r.payload + 8);
                    if (len < 0 || len * 2L != r.length - 12) throw new IOException("Corrupted string in XLSB");
                    String actual = new String(sheet, r.payload + 12, len * 2, StandardCharsets.UTF_16LE);
                    if (!actual.equals(expected.value)) throw new IOException("Wrong text in " + name);
                } else {
                    if (r.id != BRT_REAL || r.length != 16) throw new IOException("Numeric XLSB value missing in " + name);
                    double actual = ByteBuffer.wrap(sheet, r.payload + 8, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
                    if (Math.abs(actual - Double.parseDouble(expected.value)) > 0.000001) {
                        throw new IOException("Wrong numeric value in " + name);
                    }
                }
                found.add(a);
            }
        }
        if (found.size() != writes.size()) {
            throw new IOException("Export verification failed for " + name
                    + " (" + found.size() + "/" + writes.size() + ")");
        }
    }
}
