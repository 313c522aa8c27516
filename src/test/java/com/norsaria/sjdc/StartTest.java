/*
 * Checks that a fresh launch shows the seeded areas as tabs, with the all-areas tab first, then
 * that choosing one area's tab leaves only that area's tiles.
 */
package com.norsaria.sjdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void freshInstallShowsSeededAreasAndTables() {
        MainActivity main = Staff.launch();
        List<String> tabs = Staff.tabs(main);
        assertEquals("全部区域", tabs.get(0));
        assertTrue(tabs.containsAll(List.of("大厅", "标准包间", "豪华包间")));
        assertEquals("1 D1 大厅 0/4座 空", Staff.tile(main, "1"));
        assertEquals("201 P1 标准包间 0/10座 空", Staff.tile(main, "201"));

        Staff.chooseTab(main, "标准包间");
        List<String> tiles = Staff.tiles(main);
        assertTrue(tiles.size() > 0);
        // The spaces around the area name make the check match a whole space-separated field of
        // the tile, not part of a longer word.
        for (String tile : tiles) assertTrue(tile, tile.contains(" 标准包间 "));
    }
}
