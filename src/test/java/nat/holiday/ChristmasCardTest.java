/*
 * Runs ChristmasCard through the Battle engine and checks two things: that it drives south to 50
 * pixels above the bottom edge, and that it paints its scene only from December 1 to January 15.
 * The console is captured by swapping System.out, and the start and end positions are parsed from
 * the "Started at" and "Ended at" lines. The private methods checkHoliday and
 * getTimeBasedColorSchema are reached by reflection to test the date window, the holiday messages
 * and the colour pair for each hour.
 */
package nat.holiday;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import battle.Battle;

class ChristmasCardTest {

    /**
     * Without "paint" this text must appear exactly once; with "paint" it must not appear at all.
     */
    private static final String HINT = "Please turn on paint for this robot.";
    /**
     * Matches the text Battle.position prints: two decimals, with the heading in degrees.
     */
    private static final Pattern POSITION =
            Pattern.compile("at x=([\\d.]+) y=([\\d.]+) heading=([\\d.]+)");

    /**
     * The finally block restores System.out even when Battle.main throws, so later tests still
     * print to the real console.
     */
    private static String battle(String... args) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            Battle.main(args);
        } finally {
            System.setOut(console);
        }
        return buffer.toString("UTF-8");
    }

    private static double[] position(String output, String which) {
        // Cutting from the first "<which> at" keeps an "Ended" lookup from matching the "Started"
        // numbers; if the label is missing, indexOf gives -1 and substring throws.
        Matcher m = POSITION.matcher(output.substring(output.indexOf(which + " at")));
        assertTrue(m.find(), output);
        return new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)),
                Double.parseDouble(m.group(3))};
    }

    @Test
    void drivesSouthToFiftyPixelsAboveTheBottom() throws Exception {
        // Only the 1000x800 field should trigger the 800x600 warning.
        for (String[] field : new String[][] {{"800", "600"}, {"1000", "800"}}) {
            String output = battle(ChristmasCard.class.getName(), "200", field[0], field[1]);
            assertTrue(output.startsWith("ChristmasCard 2009 by Sam Rivers"), output);
            assertEquals(field[0].equals("1000"),
                    output.contains("Please run this robot under 800x600 battlefield"), output);
            // When the first and last index are equal, the hint occurs at most once; the next
            // assert requires at least once.
            assertEquals(output.indexOf(HINT), output.lastIndexOf(HINT), output);
            assertTrue(output.contains(HINT), output);
            double[] start = position(output, "Started");
            double[] end = position(output, "Ended");
            // Heading 180 degrees is due south, so x must not change.
            assertEquals(start[0], end[0], 0.01);
            // A robot that starts below y=50 is expected to stay at its start height; otherwise it
            // should end at y=50.
            assertEquals(Math.min(50, start[1]), end[1], 0.01);
            assertEquals(180, end[2], 0.01);
        }
    }

    @Test
    void paintsTheCardOnlyInSeason() throws Exception {
        // Removes any earlier battle.png so an old frame cannot pass the checks; a missing file is
        // ignored.
        new File("battle.png").delete();
        String output = battle(ChristmasCard.class.getName(), "100", "800", "600", "paint");
        LocalDate today = LocalDate.now();
        // Expects a US month name, for example "Today is December 25, 2026". This assumes the date
        // does not roll over during the run.
        assertTrue(output.contains("Date detected.\nToday is "
                + today.getMonth().getDisplayName(TextStyle.FULL, Locale.US) + " "
                + today.getDayOfMonth() + ", " + today.getYear()), output);
        assertFalse(output.contains(HINT), output);
        BufferedImage frame = ImageIO.read(new File("battle.png"));
        boolean inSeason = today.getMonthValue() == 12
                || (today.getMonthValue() == 1 && today.getDayOfMonth() <= 15);
        assertEquals(!inSeason, output.contains("Out of season."), output);
        int land = 0;
        int sky = 0;
        int lit = 0;
        // getRGB counts y from the top. Battle flips painting to y-up, so 600-1-30 is 30 pixels
        // above the bottom edge and 600-1-570 is near the top.
        for (int x = 300; x < 500; x++) {
            int[] ground = rgb(frame, x, 600 - 1 - 30);
            int[] air = rgb(frame, x, 600 - 1 - 570);
            // Snow is a grey at least 5/6 bright: on the land it counts as land, on the sky it
            // does not count as sky, whose blue leads and whose grey part stays below that.
            land += ground[0] == ground[1] && ground[1] == ground[2] && ground[0] > 160 ? 1 : 0;
            sky += air[0] == air[1] && air[2] >= air[0] && air[2] > 0 && air[0] < 200 ? 1 : 0;
            // Out of season, any non-black pixel on either sampled row fails the test, because
            // Battle clears the frame to black each turn.
            lit += ground[0] + ground[1] + ground[2] + air[0] + air[1] + air[2];
        }
        if (inSeason) {
            // Every one of the 200 ground pixels must be snow-grey, while the sky only needs more
            // than 150 of 200, which leaves room for snow.
            assertEquals(200, land);
            assertTrue(sky > 150, "sky pixels: " + sky);
        } else {
            assertEquals(0, lit);
        }
    }

    private static int[] rgb(BufferedImage image, int x, int y) {
        int c = image.getRGB(x, y);
        // Unpacks red, green and blue from the packed int and drops alpha.
        return new int[] {(c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff};
    }

    private static Object call(ChristmasCard card, String name, Class<?>[] types, Object... args)
            throws Exception {
        // getDeclaredMethod finds only methods declared on ChristmasCard itself, private ones
        // included; setAccessible is needed to invoke the private ones.
        Method method = ChristmasCard.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(card, args);
    }

    private static String holiday(int month, int day, boolean print, boolean inSeason)
            throws Exception {
        ChristmasCard card = new ChristmasCard();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Routes the card's own output into a buffer, so only checkHoliday's messages are
        // captured.
        card.setOut(new PrintStream(buffer, true, "UTF-8"));
        assertEquals(inSeason, call(card, "checkHoliday", new Class<?>[] {int[].class, boolean.class},
                new int[] {2026, month, day}, print), month + "/" + day);
        // Trimming makes a run that printed nothing compare equal to "".
        return buffer.toString("UTF-8").trim();
    }

    @Test
    void seasonRunsFromDecemberFirstToJanuaryFifteenthWithItsMessages() throws Exception {
        assertEquals("Out of season.", holiday(11, 30, true, false));
        assertEquals("Out of season.", holiday(1, 16, true, false));
        assertEquals("", holiday(12, 1, true, true));
        assertEquals("", holiday(1, 15, true, true));
        assertEquals("Today is Christmas Eve.", holiday(12, 24, true, true));
        assertEquals("Today is Christmas Day. Merry Christmas!", holiday(12, 25, true, true));
        assertEquals("Today is Boxing Day.", holiday(12, 26, true, true));
        assertEquals("Today is New Year Eve, let coutdown!", holiday(12, 31, true, true));
        assertEquals("Today is New Year day, Happy New Year!", holiday(1, 1, true, true));
        // With print false, even a holiday gives no message, though it still counts as in season.
        assertEquals("", holiday(12, 25, false, true));
        assertEquals("", holiday(1, 1, false, true));
        assertEquals("", holiday(7, 4, false, false));
    }

    @Test
    void skyFollowsTheHourWithNightDayAndRamps() throws Exception {
        // Each row is an hour and then the two floats expected back. At 3 and 18 the first value
        // is 0.05 in both, but the second is 1 and 0.
        float[][] expected = {{3, 0.05f, 1f}, {7.5f, 0.5f, 0.25f}, {12, 1f, 0.5f},
                {16.5f, 0.5f, 0.25f}, {18, 0.05f, 0f}};
        for (float[] row : expected) {
            float[] schema = (float[]) call(new ChristmasCard(), "getTimeBasedColorSchema",
                    new Class<?>[] {float.class}, row[0]);
            assertArrayEquals(new float[] {row[1], row[2]}, schema, 1e-6f, "hour " + row[0]);
        }
    }
}
