/*
 * Turns a class's JSON payload into a map of sheet name to cell reference to value, then writes
 * that map into a copy of a bundled XLSB workbook. teacherInputs checks the payload and splits
 * learners by sex with group. It then fills school details, learner names with ages and birth
 * serials, per-term subject scores and highest possible scores, and monthly attendance. Every cell
 * goes through putText or putNumber, and both skip blank input. export calls teacherInputs first,
 * so bad data fails before any file is created, and then passes the map to
 * Original36XlsbOverlay.apply.
 */
package ph.quavovel.grade3ecr;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Grade3OriginalReport {
    private Grade3OriginalReport() {}
    private static final String[] TERMS = {"T1", "T2", "T3"};
    private static final String[] SUBJECTS = {"FILIPINO", "ENGLISH", "MATH", "SCIENCE", "GMRC", "MAKABANSA"};
    private static final String[] MONTHS = {"JUNE", "JULY", "AUGUST", "SEPTEMBER", "OCTOBER", "NOVEMBER",
        "DECEMBER", "JANUARY", "FEBRUARY", "MARCH", "APRIL"};

    // 1-based column index to spreadsheet letters (1 -> A, 27 -> AA)
    private static String columnName(int n) {
        String result = "";
        // Decrementing n before each digit means the scheme has no zero digit. For 28, n becomes
        // 27, which gives 'B' and leaves 1; that then gives 'A', so the result is "AB". Zero or a
        // negative n returns an empty string.
        while (n > 0) { n--; result = (char) ('A' + n % 26) + result; n /= 26; }
        return result;
    }

    private static Map<String, Original36XlsbOverlay.Cell> sheetFor(Map<String, Map<String, Original36XlsbOverlay.Cell>> book, String name) {
        // Creates the sheet's map on first use; LinkedHashMap keeps sheets and cells in the order
        // they were added.
        return book.computeIfAbsent(name, key -> new LinkedHashMap<>());
    }

    private static void putText(Map<String, Original36XlsbOverlay.Cell> sheet, String ref, String value) {
        // Null or blank text is skipped instead of being written as an empty cell, and stored text
        // is trimmed.
        if (value != null && !value.trim().isEmpty()) sheet.put(ref, Original36XlsbOverlay.Cell.text(value.trim()));
    }

    private static void putNumber(Map<String, Original36XlsbOverlay.Cell> sheet, String ref, Object raw) {
        // null, JSONObject.NULL and whitespace-only values leave the cell unset. Anything else
        // must parse as a finite double, or the export aborts with the cell reference in the
        // message, so "abc" or "NaN" fails instead of being dropped.
        if (raw == null || raw == JSONObject.NULL || String.valueOf(raw).trim().isEmpty()) return;
        final double value;
        try { value = Double.parseDouble(String.valueOf(raw)); }
        catch (Exception e) { throw new IllegalArgumentException("Invalid numeric input for " + ref); }
        if (!Double.isFinite(value)) throw new IllegalArgumentException("Invalid nonfinite numeric input for " + ref);
        sheet.put(ref, Original36XlsbOverlay.Cell.number(value));
    }

    private static Object valueAt(JSONArray values, int index) {
        // A missing array or an index past its end reads as null, which putNumber treats as blank,
        // so a short score array leaves its trailing cells empty.
        return values != null && index < values.length() ? values.opt(index) : null;
    }

    private static JSONObject subObject(JSONObject root, String key) {
        return root == null ? null : root.optJSONObject(key);
    }

    private static JSONArray subArray(JSONObject root, String key) {
        return root == null ? null : root.optJSONArray(key);
    }

    private static String stringOf(JSONObject object, String key) {
        return object == null ? "" : object.optString(key, "");
    }

    /**
     * Writes at most count values into consecutive columns starting at startColumn; array entries
     * beyond count are ignored.
     */
    private static void putNumericArray(Map<String, Original36XlsbOverlay.Cell> sheet, JSONArray values, int startColumn, int row, int count) {
        for (int i = 0; i < count; i++) {
            putNumber(sheet, columnName(startColumn + i) + row, valueAt(values, i));
        }
    }

    /**
     * Each call scans every learner, not just those of the requested sex. It rejects the whole
     * export if a record is not an object, if its sex is not exactly Male or Female, or if its
     * name is blank. Matches are sorted by name ignoring case, which fixes their row order on
     * every sheet. More than 50 of one sex fails.
     */
    private static List<JSONObject> group(JSONArray students, String sex) throws IOException {
        List<JSONObject> result = new ArrayList<>();
        for (int s = 0; s < students.length(); s++) {
            JSONObject row = students.optJSONObject(s);
            if (row == null) throw new IOException("Malformed learner record");
            String rowSex = stringOf(row, "sex");
            if (!rowSex.equals("Male") && !rowSex.equals("Female")) {
                throw new IOException("Set Male or Female for every learner before exporting.");
            }
            if (stringOf(row, "name").trim().isEmpty()) throw new IOException("A learner has no name");
            if (rowSex.equals(sex)) result.add(row);
        }
        result.sort((a, b) -> stringOf(a, "name").compareToIgnoreCase(stringOf(b, "name")));
        if (result.size() > 50) {
            throw new IOException("Original Grade 3 workbook supports 50 " + sex + " learners maximum.");
        }
        return result;
    }

    public static Map<String, Map<String, Original36XlsbOverlay.Cell>> teacherInputs(JSONObject payload) throws IOException {
        JSONObject school = payload.optJSONObject("school");
        JSONObject scores = payload.optJSONObject("scores");
        JSONObject hps = payload.optJSONObject("hps");
        JSONObject attendance = payload.optJSONObject("attendance");
        JSONArray students = payload.optJSONArray("students");
        // An empty learner list counts as incomplete data too.
        if (school == null || scores == null || hps == null || attendance == null || students == null || students.length() == 0) {
            throw new IOException("Incomplete Grade 3 class data");
        }
        // Both groups are built before any cell is written, so a validation failure never leaves a
        // half-filled map.
        List<JSONObject> males = group(students, "Male");
        List<JSONObject> females = group(students, "Female");
        Map<String, Map<String, Original36XlsbOverlay.Cell>> book = new LinkedHashMap<>();

        Map<String, Original36XlsbOverlay.Cell> details = sheetFor(book, "SCHOOL DETAILS");
        String[][] detailRefs = {
            {"D13","region"},{"D14","division"},{"D15","district"},{"D16","schoolName"},{"D17","schoolId"},
            {"D19","teacher"},{"J13","schoolYear"},{"J15","principal"},{"J17","cityProvince"}
        };
        // Each pair maps a template cell to a school field; blank fields are skipped.
        for (String[] item : detailRefs) putText(details, item[0], stringOf(school, item[1]));
        String section = stringOf(school, "section").trim();
        // A non-blank section is appended after a dash, so "Rose" gives "Grade 3 - Rose"; a blank
        // section gives just "Grade 3".
        putText(details, "D18", "Grade 3" + (section.isEmpty() ? "" : " - " + section));

        Map<String, Original36XlsbOverlay.Cell> names = sheetFor(book, "STUDENT NAMES");
        // Males use columns C to G and females J to N, both from row 4; a learner's index in the
        // sorted list is the row offset.
        for (int side = 0; side < 2; side++) {
            List<JSONObject> list = side == 0 ? males : females;
            for (int i = 0; i < list.size(); i++) {
                JSONObject student = list.get(i);
                int row = 4 + i;
                putText(names, (side == 0 ? "C" : "J") + row, stringOf(student, "name"));
                putText(names, (side == 0 ? "D" : "K") + row, stringOf(student, "lrn"));
                String dob = stringOf(student, "birthdate");
                // Birthdates not in yyyy-mm-dd form are skipped silently, leaving the age and
                // serial cells blank. Well-formed but impossible dates such as month 13 fail in
                // LocalDate.parse.
                if (dob.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
                    try {
                        LocalDate birth = LocalDate.parse(dob);
                        LocalDate today = LocalDate.now();
                        // Age is the difference in years, less one when today's month and day come
                        // before the birthday in the calendar year.
                        int age = today.getYear() - birth.getYear();
                        if (today.getMonthValue() < birth.getMonthValue()
                            || today.getMonthValue() == birth.getMonthValue() && today.getDayOfMonth() < birth.getDayOfMonth()) age--;
                        if (age < 0) throw new IOException("Learner date of birth is in the future");
                        // Excel date serial number
                        long serial = ChronoUnit.DAYS.between(
                            LocalDate.of(1899, 12, 30), birth);
                        putNumber(names, (side == 0 ? "E" : "L") + row, age);
                        putNumber(names, (side == 0 ? "G" : "N") + row, serial);
                    } catch (DateTimeParseException e) {
                        throw new IOException("Invalid learner birthdate", e);
                    }
                }
            }
        }

        for (String term : TERMS) {
            for (String subject : SUBJECTS) {
                boolean gmrc = subject.equals("GMRC");
                // GMRC sheets sit one row lower and split written work and performance tasks into
                // sub-categories, so GMRC gets its own rows, columns and counts. For the other
                // subjects, ww fills F to J, pt N to P and ex T to V.
                int hpsRow = gmrc ? 16 : 15;
                int male0 = gmrc ? 19 : 18;
                int female0 = gmrc ? 70 : 69;
                String[] categories = gmrc
                    ? new String[]{"wwC","wwA","ptC","ptA","ptB","ex"}
                    : new String[]{"ww","pt","ex"};
                int[] columns = gmrc ? new int[]{6,14,22,28,34,40} : new int[]{6,14,20};
                int[] counts = gmrc ? new int[]{5,5,3,3,3,3} : new int[]{5,3,3};
                Map<String, Original36XlsbOverlay.Cell> sheet = sheetFor(book, subject + " " + term);
                // A missing term or subject object chains to null, and every write that depends on
                // it is skipped.
                JSONObject hp = subObject(subObject(hps, term), subject);
                JSONObject termScores = subObject(subObject(scores, term), subject);
                for (int c = 0; c < categories.length; c++) {
                    putNumericArray(sheet, subArray(hp, categories[c]), columns[c], hpsRow, counts[c]);
                }
                for (int side = 0; side < 2; side++) {
                    List<JSONObject> list = side == 0 ? males : females;
                    int base = side == 0 ? male0 : female0;
                    for (int i = 0; i < list.size(); i++) {
                        // Scores are looked up by learner id, not by list position, so a learner
                        // with no entry gets blank rows.
                        JSONObject studentScores = subObject(termScores, stringOf(list.get(i), "id"));
                        for (int c = 0; c < categories.length; c++) {
                            putNumericArray(sheet, subArray(studentScores, categories[c]), columns[c], base + i, counts[c]);
                        }
                    }
                }
                // A sheet that received no values is removed, so only sheets with at least one
                // cell are returned.
                if (sheet.isEmpty()) book.remove(subject + " " + term);
            }
        }

        Map<String, Original36XlsbOverlay.Cell> attendanceSheet = sheetFor(book, "Attendance Total");
        JSONObject schoolDays = subObject(attendance, "schoolDays");
        JSONObject absences = subObject(attendance, "absences");
        for (int m = 0; m < MONTHS.length; m++) {
            // The eleven school-day counts go in row 7, from column AE (31) to AO (41), in the
            // order of MONTHS.
            putNumber(attendanceSheet, columnName(31 + m) + "7", schoolDays == null ? null : schoolDays.opt(MONTHS[m]));
        }
        for (int side = 0; side < 2; side++) {
            List<JSONObject> list = side == 0 ? males : females;
            for (int i = 0; i < list.size(); i++) {
                JSONObject studentAbsence = subObject(absences, stringOf(list.get(i), "id"));
                for (int m = 0; m < MONTHS.length; m++) {
                    // Male absences start at row 7 and female absences at row 58, in columns G to
                    // Q with one column per month.
                    String row = String.valueOf(side == 0 ? 7 + i : 58 + i);
                    putNumber(attendanceSheet, columnName(7 + m) + row,
                        studentAbsence == null ? null : studentAbsence.opt(MONTHS[m]));
                }
            }
        }
        // As with the subject sheets, attendance is left out entirely when it has no values.
        if (attendanceSheet.isEmpty()) book.remove("Attendance Total");
        return book;
    }

    public static File export(
        Context context,
        JSONObject payload,
        Original36XlsbOverlay.Progress progress
    ) throws Exception {
        // Building the map first means invalid input throws before the asset is copied or any file
        // is created.
        Map<String, Map<String, Original36XlsbOverlay.Cell>> book = teacherInputs(payload);
        if (progress != null) progress.update(6, "opening_original_36_sheet_xlsb");
        // Every export copies the bundled template to the same cache name, overwriting any earlier
        // copy.
        File template = new File(context.getCacheDir(), "g3_original_36_clean.xlsb");
        try (InputStream input = context.getAssets().open("grade3_original_36_sheet_clean.xlsb");
             FileOutputStream output = new FileOutputStream(template)) {
            byte[] buffer = new byte[32768];
            int bytes;
            while ((bytes = input.read(buffer)) != -1) output.write(buffer, 0, bytes);
        }
        // The output goes to a unique temp file, which is deleted if the overlay throws. The
        // template copy is deleted either way, so the caller ends up owning only the returned
        // file.
        File result = File.createTempFile("grade3_export_", ".xlsb", context.getCacheDir());
        try {
            Original36XlsbOverlay.apply(template, result, book, progress);
        } catch (Exception e) {
            result.delete();
            throw e;
        } finally {
            template.delete();
        }
        return result;
    }
}
