import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Rules of the map and level data as the running game loads them (map 13, level parts 14 and 15).
 */
public class MapRulesTest {
    private static Object field(String name) throws Exception {
        return GameDriver.get(TacticsGame.class, name);
    }

    private static int typeAt(int col, int row) throws Exception {
        return ((Integer) GameDriver.call(TacticsGame.class, "terrainTypeAt", new Class[]{int.class, int.class},
                new Object[]{new Integer(col), new Integer(row)})).intValue();
    }

    // Holds right for 1.5 s from (x, y); returns where the player got to.
    private static int walkRight(int x, int y) throws Exception {
        GameDriver.placePlayer(x, y);
        final long end = System.currentTimeMillis() + 1500;
        GameDriver.hold(GameDriver.RIGHT, new GameDriver.Condition() {
            public boolean holds() {
                return System.currentTimeMillis() >= end;
            }
        }, 3000);
        return TacticsGame.playerX;
    }

    private static int cell(int col, int row) {
        return col << 16 | row;
    }

    @Test
    public void levelPartsTerrainPathsAndBlockedMoves() throws Exception {
        GameDriver.toMap(null);
        // level parts 14 + 15: the start, one patrol path, one visible priority-0 unit, one kind 0 building
        assertEquals(88, TacticsGame.playerX);
        assertEquals(88, TacticsGame.playerY);
        assertEquals(1, TacticsGame.pathTotal);
        assertEquals(4, TacticsGame.unitPathSegments[0].length);
        boolean[] alive = (boolean[]) field("unitAlive");
        int units = 0;
        for (int i = 0; i < alive.length; i++) {
            units += alive[i] ? 1 : 0;
        }
        assertEquals(1, units);
        assertTrue(alive[0] && ((boolean[]) field("unitVisible"))[0]);
        assertEquals(0, ((byte[]) field("unitPriority"))[0]);
        boolean[] active = (boolean[]) field("buildingActive");
        byte[] kinds = (byte[]) field("buildingKinds");
        int extraction = -1;
        for (int i = 0; i < active.length; i++) {
            if (active[i] && kinds[i] == 0) {
                assertEquals(-1, extraction);
                extraction = i;
            }
        }
        assertEquals(296, ((int[]) field("buildingX"))[extraction] >> 16);

        // map 13: 40 x 40 tiles of 16 px; grass, the type 1 patch, the road, rocks; the wall cell
        // is grass with a collision segment
        assertEquals(40, TacticsGame.mapCols);
        assertEquals(40, TacticsGame.mapRows);
        assertEquals(16, TacticsGame.mapTileWidth);
        assertEquals(2, typeAt(0, 0));
        assertEquals(1, typeAt(5, 15));
        assertEquals(3, typeAt(20, 5));
        assertEquals(7, typeAt(14, 8));
        assertEquals(2, typeAt(12, 5));
        assertTrue(TacticsGame.collisionOffset(5 * 40 + 12) >= 0);
        assertEquals(-1, TacticsGame.collisionOffset(5 * 40 + 11));

        // path search, with the game paused as units share the search lists
        TacticsGame.paused = true;
        Thread.sleep(100);
        // round the wall's end (column 12, rows 2-8): (11, 8) -> (12, 9) -> (13, 8)
        assertTrue(TacticsGame.findPath(11 * 16 + 8, 8 * 16 + 8, 13 * 16 + 8, 8 * 16 + 8));
        assertEquals(3, TacticsGame.countPathNodes());
        int goal = TacticsGame.findSmallestNode();
        assertEquals(cell(13, 8), TacticsGame.searchNodesClosed[goal]);
        assertEquals(cell(12, 9), TacticsGame.searchNodesClosed[goal + 3]);
        // start and goal in one cell
        assertTrue(TacticsGame.findPath(88, 88, 92, 93));
        assertEquals(1, TacticsGame.closedCount);
        assertEquals(1, TacticsGame.countPathNodes());
        // a goal in the wall is never reached: the search stops after 49 expansions
        assertFalse(TacticsGame.findPath(88, 88, 12 * 16 + 8, 5 * 16 + 8));
        assertFalse(TacticsGame.pathFound);
        assertEquals(49, TacticsGame.closedCount);
        TacticsGame.paused = false;

        // walking right into the wall's segment (x 200) and into a rock cell (column 27, row 12)
        int x = walkRight(193, 88);
        assertTrue("x " + x, x > 193 && x < 200);
        x = walkRight(428, 192);
        assertTrue("x " + x, x > 428 && x < 432);
    }
}
