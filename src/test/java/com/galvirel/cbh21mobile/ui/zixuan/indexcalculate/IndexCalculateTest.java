/*
 * Tests for the indicator calculators. Each test feeds a short hand-built bar series through a
 * calculator and checks chosen outputs against values worked out by hand. KLineMAClass and
 * VOLMAClass write into the same KLine objects, so their results are read back from the list.
 * KDJClass works on a KLinesData and also sets the series' max and min. MACDClass.getMACD takes
 * plain closes and the three periods and returns a keyed map.
 */
package com.galvirel.cbh21mobile.ui.zixuan.indexcalculate;

import com.galvirel.cbh21mobile.ui.zixuan.entity.KLine;
import com.galvirel.cbh21mobile.ui.zixuan.entity.KLinesData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The chart indicators the K-line screens draw: moving averages, volume averages, KDJ and MACD. */
public class IndexCalculateTest {

    /**
     * Each bar is built from one close, with its high one above and its low one below; bar i gets
     * volume 100*(i+1)+1, so six bars carry 101 to 601.
     */
    private static List<KLine> bars(float... closes) {
        List<KLine> list = new ArrayList<KLine>();
        for (int i = 0; i < closes.length; i++) {
            KLine k = new KLine();
            k.setClosePrice(closes[i]);
            k.setHeightPrice(closes[i] + 1);
            k.setLowPrice(closes[i] - 1);
            k.setVolume(100 * (i + 1) + 1);
            list.add(k);
        }
        return list;
    }

    @Test
    public void movingAveragesSlideOverTheWindowAndSkipShortHistory() {
        List<KLine> list = bars(10, 11, 12, 13, 14, 15);
        new KLineMAClass(list).calculate();
        assertEquals(0f, list.get(3).getMA5(), 0f);
        // Index 4 is the first with five bars: (10+11+12+13+14)/5 = 12. Index 3 has only four, so
        // it stays at 0.
        assertEquals(12f, list.get(4).getMA5(), 0.001f);
        assertEquals(13f, list.get(5).getMA5(), 0.001f);
        // Six bars are too few for a ten-bar window, so MA10 stays at its default 0.
        assertEquals(0f, list.get(5).getMA10(), 0f);

        new VOLMAClass(list).calculate();
        // volumes 101..501 average 301; the next window 201..601 gives 401
        assertEquals(301, list.get(4).getVolMA5());
        assertEquals(401, list.get(5).getVolMA5());
    }

    @Test
    public void kdjStartsFromZeroAndNeedsNineBars() {
        KLinesData data = new KLinesData();
        data.setData(bars(1, 2, 3, 4, 5, 6, 7, 8));
        KDJClass.calculate(data);
        // Eight bars are one short of the nine-bar window, so even the last bar gets no KDJ map.
        assertNull(data.getData().get(7).getKdjData());

        data.setData(bars(1, 2, 3, 4, 5, 6, 7, 8, 9, 10));
        KDJClass.calculate(data);
        HashMap<String, Float> kdj = data.getData().get(9).getKdjData();
        // window bars 2..10: high 11, low 1, close 10 -> RSV 90; K = 90/3, D = K/3, J = 3K - 2D
        assertEquals(30f, kdj.get("kvalue"), 0.001f);
        assertEquals(10f, kdj.get("dvalue"), 0.001f);
        assertEquals(70f, kdj.get("jvalue"), 0.001f);
        // The series-wide max and min are expected to equal this bar's J (70) and D (10).
        assertEquals(70f, data.getKdjMax(), 0.001f);
        assertEquals(10f, data.getKdjMin(), 0.001f);
    }

    @Test
    public void macdIsZeroOnFlatPricesAndPositiveOnARise() {
        // With flat closes the fast and slow averages agree, so DIF and the MACD bar are expected
        // to be exactly 0.
        HashMap<String, Float> flat = MACDClass.getMACD(Arrays.asList(5f, 5f, 5f, 5f), 12, 26, 9);
        assertEquals(0f, flat.get("DIF"), 0f);
        assertEquals(0f, flat.get("MACD"), 0f);

        HashMap<String, Float> rise = MACDClass.getMACD(Arrays.asList(5f, 6f, 7f, 8f, 9f, 10f), 12, 26, 9);
        // On a steady rise the 12-period average should lead the 26-period one, giving a positive
        // DIF and bar.
        assertTrue(rise.get("DIF") > 0);
        assertTrue(rise.get("MACD") > 0);
        // The map's "max" entry should be the largest of DIF, DEA and MACD, within 0.01.
        assertEquals(Math.max(rise.get("DIF"), Math.max(rise.get("DEA"), rise.get("MACD"))), rise.get("max"), 0.01f);
    }
}
