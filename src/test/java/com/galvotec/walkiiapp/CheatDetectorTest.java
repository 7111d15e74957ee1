/*
 * Unit tests of the step anti-cheat detector and the BMI helper, using rows built with a source
 * name, an end time and a step count. detectPerRecordRisk judges rows per source and returns risk
 * results keyed by row index, leaving out rows it does not judge. getMaxRiskIndex reduces that map
 * to its highest risk index and gives 0 for null.
 */
package com.galvotec.walkiiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvotec.walkiiapp.com.rinnii.walk.tool.BMI_Calulate;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.CheatDetector;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Walkinginfodetail;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

/** The anti-cheat rules the step uploads rest on, and the BMI the body-data missions show. */
public class CheatDetectorTest {
    /**
     * Only the source, end time and step count are set; all other fields keep their defaults.
     */
    private static Walkinginfodetail row(String source, long time, int steps) {
        Walkinginfodetail d = new Walkinginfodetail();
        d.source = source;
        d.endingTime = new Date(time);
        d.steps = steps;
        return d;
    }

    private static final long NOON = 1_765_886_400_000L; // 2025-12-16 12:00 UTC

    @Test
    public void aShakerSourceIsHighRiskAndAHumanSourceIsNot() {
        ArrayList<Walkinginfodetail> rows = new ArrayList<>();
        // Three hours of one minute rows, 100 steps each, no pause: a phone on a shaker.
        for (int i = 0; i < 180; i++) rows.add(row("shaker", NOON + i * 60_000L, 100));
        // A person: uneven steps at uneven times with long pauses.
        Random random = new Random(7);
        // A seeded Random gives the same person rows on every run.
        long t = NOON;
        for (int i = 0; i < 12; i++) {
            // Gaps between rows are 10 to 59 minutes.
            t += (10 + random.nextInt(50)) * 60_000L;
            // Each row has 50 to 949 steps.
            rows.add(row("person", t, 50 + random.nextInt(900)));
        }
        Map<Integer, CheatDetector.RiskResult> risk = CheatDetector.detectPerRecordRisk(rows);
        // Index 0 is the first shaker row.
        assertEquals(CheatDetector.CHEAT_HIGH, risk.get(0).level);
        assertTrue(risk.get(0).riskIndex >= 90);
        // Person rows, index 180 onward, must not appear in the map.
        for (int i = 180; i < rows.size(); i++) assertTrue(!risk.containsKey(i));
        assertEquals(risk.get(0).riskIndex, CheatDetector.getMaxRiskIndex(risk));
    }

    @Test
    public void tooFewRowsOfASourceAreNotJudged() {
        ArrayList<Walkinginfodetail> rows = new ArrayList<>();
        // Four rows of one source are too few, so nothing is judged.
        for (int i = 0; i < 4; i++) rows.add(row("shaker", NOON + i * 60_000L, 100));
        assertTrue(CheatDetector.detectPerRecordRisk(rows).isEmpty());
        assertEquals(0, CheatDetector.getMaxRiskIndex(null));
    }

    @Test
    public void bmiIsTruncatedToOneDecimal() {
        // 70 / 1.75² = 22.857, which is cut to 22.8 rather than rounded to 22.9.
        assertEquals(22.8f, new BMI_Calulate().BMI(70f, 175f), 0.0001f);
    }
}
