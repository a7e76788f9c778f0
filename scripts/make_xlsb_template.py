#!/usr/bin/env python3
"""Makes src/main/assets/grade3_original_36_sheet_clean.xlsb, the template that exportOriginal36 fills.

Its 36 worksheets are named as Original36XlsbOverlay.SHEETS, in that order (xl/worksheets/sheet1.bin to
sheet36.bin), with xl/workbook.bin holding one sheet record each and one 26-byte calculation-properties
record. Every address that Grade3OriginalReport.teacherInputs can write, for 50 male and 50 female
learners, holds a blank cell record. Nothing else is laid out: no formulas, styles or grading sheets.

Original36XlsbOverlay refuses a template or a saved file under 200,000 bytes, and it deflates every part
it saves. So the package carries xl/filler.dat: 210,000 seeded pseudo-random bytes, which deflate cannot
shrink, only there to clear that floor. No relationship points at it, and spreadsheets ignore it.
Run from the project's root: python3 scripts/make_xlsb_template.py
"""
import random
import struct
import zipfile

SHEETS = ["SCHOOL DETAILS", "STUDENT NAMES", "FILIPINO T1", "ENGLISH T1", "MATH T1", "SCIENCE T1", "GMRC T1",
          "MAKABANSA T1", "SUMMARY OF T1 TRIMESTER GRADES", "FILIPINO T2", "ENGLISH T2", "MATH T2",
          "SCIENCE T2", "GMRC T2", "MAKABANSA T2", "SUMMARY OF T2 TRIMESTER GRADES", "FILIPINO T3",
          "ENGLISH T3", "MATH T3", "SCIENCE T3", "GMRC T3", "MAKABANSA T3", "SUMMARY OF T3 TRIMESTER GRADES",
          "SUMMARY - FINAL GRADES", "SF9 Front", "SF9 Back", "REPORT CARD", "Attendance Total",
          "HONOR RANKING FINAL", "SF9 Names", "DO NOT DELETE", "MPS T1", "MPS T2", "MPS T3", "GRADE RANGE",
          "GRADE AVERAGES"]


def record(rid, payload=b""):
    """A BIFF12 record: the id and the length in 7-bit groups, low group first."""
    head = bytearray()
    for value in (rid, len(payload)):
        while True:
            b = value & 0x7F
            value >>= 7
            head.append(b | (0x80 if value else 0))
            if not value:
                break
    return bytes(head) + payload


def wide(text):
    return struct.pack("<I", len(text)) + text.encode("utf-16-le")


def col(letters):
    n = 0
    for c in letters:
        n = n * 26 + ord(c) - 64
    return n


def inputs():
    """sheet name -> set of (1-based row, 1-based column), as teacherInputs writes them."""
    cells = {name: set() for name in SHEETS}
    for ref in ["D13", "D14", "D15", "D16", "D17", "D18", "D19", "J13", "J15", "J17"]:
        cells["SCHOOL DETAILS"].add((int(ref[1:]), col(ref[0])))
    for i in range(50):
        for c in "CDEGJKLN":
            cells["STUDENT NAMES"].add((4 + i, col(c)))
    for term in ["T1", "T2", "T3"]:
        for subject in ["FILIPINO", "ENGLISH", "MATH", "SCIENCE", "GMRC", "MAKABANSA"]:
            gmrc = subject == "GMRC"
            hps_row, male0, female0 = (16, 19, 70) if gmrc else (15, 18, 69)
            spans = zip([6, 14, 22, 28, 34, 40], [5, 5, 3, 3, 3, 3]) if gmrc else zip([6, 14, 20], [5, 3, 3])
            rows = [hps_row] + [male0 + i for i in range(50)] + [female0 + i for i in range(50)]
            for start, count in spans:
                for r in rows:
                    for c in range(start, start + count):
                        cells[subject + " " + term].add((r, c))
    for m in range(11):
        cells["Attendance Total"].add((7, 31 + m))
        for i in range(50):
            cells["Attendance Total"].add((7 + i, 7 + m))
            cells["Attendance Total"].add((58 + i, 7 + m))
    return cells


def sheet(cells):
    out = [record(129), record(145)]  # BrtBeginSheet, BrtBeginSheetData
    for r in sorted({r for r, _ in cells}):
        # BrtRowHdr: row, style, height 15 pt in twips, flags, no column spans.
        out.append(record(0, struct.pack("<IIHBHI", r - 1, 0, 300, 0, 0, 0)))
        for c in sorted(c for rr, c in cells if rr == r):
            out.append(record(1, struct.pack("<II", c - 1, 0)))  # BrtCellBlank: column, style 0
    out += [record(146), record(130)]  # BrtEndSheetData, BrtEndSheet
    return b"".join(out)


def workbook():
    out = [record(131), record(143)]  # BrtBeginBook, BrtBeginBundleShs
    for i, name in enumerate(SHEETS):
        out.append(record(156, struct.pack("<II", 0, i + 1) + wide("rId%d" % (i + 1)) + wide(name)))  # BrtBundleSh
    out.append(record(144))  # BrtEndBundleShs
    # BrtCalcProp: calc id, automatic, 100 iterations, delta 0.001, 1 thread; flags: A1 references, full precision.
    out.append(record(157, struct.pack("<IIIdIH", 191029, 1, 100, 0.001, 1, 0x000A)))
    out.append(record(132))  # BrtEndBook
    return b"".join(out)


REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
PARTS = {
    "[Content_Types].xml": '<?xml version="1.0" encoding="UTF-8" standalone="yes"?>\n'
    '<Types xmlns="http://schemas.openxmlformats.org/package/2006/content-types">'
    '<Default Extension="rels" ContentType="application/vnd.openxmlformats-package.relationships+xml"/>'
    '<Default Extension="bin" ContentType="application/vnd.ms-excel.worksheet"/>'
    '<Default Extension="dat" ContentType="application/octet-stream"/>'
    '<Override PartName="/xl/workbook.bin" ContentType="application/vnd.ms-excel.sheet.binary.macroEnabled.main"/>'
    '</Types>',
    "_rels/.rels": '<?xml version="1.0" encoding="UTF-8" standalone="yes"?>\n'
    '<Relationships xmlns="http://schemas.openxmlformats.org/package/2006/relationships">'
    '<Relationship Id="rId1" Type="' + REL + '/officeDocument" Target="xl/workbook.bin"/></Relationships>',
    "xl/_rels/workbook.bin.rels": '<?xml version="1.0" encoding="UTF-8" standalone="yes"?>\n'
    '<Relationships xmlns="http://schemas.openxmlformats.org/package/2006/relationships">'
    + "".join('<Relationship Id="rId%d" Type="%s/worksheet" Target="worksheets/sheet%d.bin"/>' % (i, REL, i)
              for i in range(1, len(SHEETS) + 1)) + '</Relationships>',
}

if __name__ == "__main__":
    cells = inputs()
    with zipfile.ZipFile("src/main/assets/grade3_original_36_sheet_clean.xlsb", "w", zipfile.ZIP_DEFLATED) as z:
        for name, text in PARTS.items():
            z.writestr(zipfile.ZipInfo(name), text.encode("utf-8"), zipfile.ZIP_DEFLATED)
        z.writestr(zipfile.ZipInfo("xl/workbook.bin"), workbook(), zipfile.ZIP_DEFLATED)
        for i, name in enumerate(SHEETS):
            z.writestr(zipfile.ZipInfo("xl/worksheets/sheet%d.bin" % (i + 1)), sheet(cells[name]), zipfile.ZIP_DEFLATED)
        z.writestr(zipfile.ZipInfo("xl/filler.dat"), random.Random(36).randbytes(210000), zipfile.ZIP_DEFLATED)
