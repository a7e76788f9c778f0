/*
 * Calls Grade3OriginalReport.export directly on the bundled template with classData. It checks the
 * output size, the final progress value and two refusal messages. classData is also the state sent
 * through the bridge by the other tests.
 */
package ph.quavovel.grade3ecr;

import static org.junit.Assert.*;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Grade3OriginalReport.export on the real template asset; through the bridge it stays behind the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Two learners: m1 has an LRN and a birthdate, f1 has neither. Under T1, MATH highest scores
     * are ww [10,10], m1 scored [8,9] and f1 has only a pt score [7]. GMRC ex is 44 of 50 for f1.
     * June has 20 school days and f1 has 2 absences.
     */
    static JSONObject classData() throws Exception {
        return new JSONObject()
            .put("school", new JSONObject().put("schoolName", "Mabini Elementary School").put("teacher", "Ana Cruz").put("section", "Sampaguita"))
            .put("students", new JSONArray()
                .put(new JSONObject().put("id", "m1").put("name", "Reyes, Jose").put("sex", "Male").put("lrn", "123456789012").put("birthdate", "2017-06-15"))
                .put(new JSONObject().put("id", "f1").put("name", "Santos, Maria").put("sex", "Female")))
            .put("hps", new JSONObject().put("T1", new JSONObject()
                .put("MATH", new JSONObject().put("ww", new JSONArray("[10,10]")))
                .put("GMRC", new JSONObject().put("ex", new JSONArray("[50]")))))
            .put("scores", new JSONObject().put("T1", new JSONObject()
                .put("MATH", new JSONObject().put("m1", new JSONObject().put("ww", new JSONArray("[8,9]"))).put("f1", new JSONObject().put("pt", new JSONArray("[7]"))))
                .put("GMRC", new JSONObject().put("f1", new JSONObject().put("ex", new JSONArray("[44]"))))))
            .put("attendance", new JSONObject().put("schoolDays", new JSONObject().put("JUNE", 20))
                .put("absences", new JSONObject().put("f1", new JSONObject().put("JUNE", 2))));
    }

    @Test public void exportFillsTheTemplateAndVerifiesIt() throws Exception {
        List<Integer> progress = new ArrayList<>();
        File xlsb = Grade3OriginalReport.export(context, classData(), (pct, status) -> progress.add(pct));
        // At least 200000 bytes, which an export that wrote only a stub file would not reach.
        assertTrue(xlsb.length() >= 200_000);
        // Progress must end at 98, not 100.
        assertEquals(Integer.valueOf(98), progress.get(progress.size() - 1));
        xlsb.delete();
    }

    private void exportFails(JSONObject data, String message) throws Exception {
        // fail() throws AssertionError, which the IOException catch does not take, so an export
        // that succeeds fails the test.
        try { Grade3OriginalReport.export(context, data, null); fail(); }
        catch (java.io.IOException e) { assertEquals(message, e.getMessage()); }
    }

    @Test public void learnersMustHaveSexAndFitFiftyPerSex() throws Exception {
        JSONObject data = classData();
        // Removing the sex of the second learner, Santos, must stop the export.
        data.getJSONArray("students").getJSONObject(1).remove("sex");
        exportFails(data, "Set Male or Female for every learner before exporting.");
        data = classData();
        // Fifty added Female learners plus Santos make 51 females, one over the limit.
        for (int i = 0; i < 50; i++) data.getJSONArray("students").put(new JSONObject().put("id", "x" + i).put("name", "Learner " + i).put("sex", "Female"));
        exportFails(data, "Original Grade 3 workbook supports 50 Female learners maximum.");
    }
}
