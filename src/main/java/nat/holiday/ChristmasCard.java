/*
 * Implements a robot that drives to the bottom edge and, during December and January 1 to 15,
 * paints a winter scene over the battlefield. Each paint reads the wall clock and turns the hour
 * into a brightness and saturation pair that tints sky, land, trees and snow. It then redraws the
 * landscape, thirteen small trees, one large tree, falling snow and a greeting. Tree outlines from
 * that paint go into a list so snowflakes can settle on them, and settled flakes move to a capped
 * list that keeps being painted.
 */
package nat.holiday;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;

import robocode.AdvancedRobot;
import robocode.util.Utils;

public class ChristmasCard extends AdvancedRobot {

    /**
     * Set only by onPaint, so it stays false unless painting is enabled for this robot; run uses
     * it to show the prompt below.
     */
    private boolean isPaintOn = false;
    private boolean datePrinted = false;
    /**
     * Null until the first paint; getCurrentTime and getCurrentDate read it, so they only work
     * after onPaint assigns it.
     */
    private Calendar calendar;

    @Override
    public final void run() {
        out.println(
            "ChristmasCard 2009 by Sam Rivers" + "\n" +
            "A christmas R-card (robot-card) for robocoders!" + "\n" +
            "\n" +
            "You may want to set -Ddebug=true or some painting" + "\n" +
            "may not be visible due Robocode's painting buffer" + "\n" +
            "limitation. You may also want to set the" + "\n" +
            "inactivity time to something higher." + "\n" +
            "\n" +
            "Tested with Robocode 1.7.1.6 beta." + "\n"
            );
        if (getBattleFieldHeight() != 600 ||
            getBattleFieldWidth() != 800) {
            System.out.println("Please run this robot under 800x600 battlefield");
            System.out.println("for the best result.");
        }
        while(true){
            // Each execute ends a turn, so this prints at most once, on turn 2, and only if no
            // paint has happened by then.
            if (getTime() == 2 && !isPaintOn) {
                out.println("Please turn on paint for this robot.");                            
                out.println();                            
                out.println("                       Press this!");
                out.println("                          ||||");
                out.println("                          ||||");
                out.println("                         ======");
                out.println("                         \\\\  //");
                out.println("                          \\\\//");
            }
            // Robocode headings are clockwise from north, so PI faces the bottom edge;
            // normalRelativeAngle picks the shorter turn direction.
            setTurnRightRadians(
                    Utils.normalRelativeAngle(Math.PI - getHeadingRadians()));
            if (Utils.isNear(0,getTurnRemainingRadians())) {
                // Moves only once facing the bottom edge, stopping 50 px above it; max keeps the
                // distance from going negative, so the robot never backs up.
                setAhead(Math.max(0, getY() - 50));
            }
            execute();
        }
    }

    @Override
    public final void onPaint(Graphics2D g) {
        isPaintOn = true;
        // A fresh instance per paint keeps the clock, colours and date current.
        calendar = Calendar.getInstance(Locale.US);
        float currentTime = getCurrentTime();
        int[] date = getCurrentDate();
        float[] colorSchema = getTimeBasedColorSchema(currentTime);
        if (!datePrinted) {
            out.println("Date detected.");
            out.printf("Today is %s %d, %d",
                    getMonthName(date[1]),
                    date[2],
                    date[0]);
            out.println();
            out.println();
        }
        // Passing !datePrinted makes the season messages, like the date above, print only on the
        // first paint.
        boolean inSeason = checkHoliday(date,!datePrinted);
        datePrinted = true;
        // Out of season nothing is drawn and snow is not advanced.
        if (!inSeason) return;
        // Tree outlines are rebuilt on every paint
        christmasTreePaths.clear();
        // Order sets the layering: background first, then small trees, the large tree in front,
        // snow over all trees and text on top. The trees also refill christmasTreePaths before
        // doSnow tests flakes against it.
        fillLandscape(g,colorSchema);
        drawChristmasTrees(g,colorSchema);
        drawMainChristmasTree(g,colorSchema);
        doSnow(g,colorSchema);
        drawCelebText(g,date);
        g.setFont(new Font("Dialog", Font.PLAIN, 11));
        g.setColor(Color.BLACK);
        g.drawString(
                new SimpleDateFormat("HH:mm:ss").format(calendar.getTime()),
                10, 10);
        g.drawString("By... Sam Rivers",700, 10);
    }

    /**
     * Falling flakes only; settled flakes move to fixedSnows, which keeps at most 1000 and drops
     * the oldest first.
     */
    private ArrayList<Snow> snows = new ArrayList<Snow>(1000);
    private LinkedList<Snow> fixedSnows = new LinkedList<Snow>();
    private ArrayList<GeneralPath> christmasTreePaths
            = new ArrayList<GeneralPath>();

    private class Snow{
        public double x;
        public double y;
        private final double velocity;
        private final double size;
        public boolean fixed = false;

        /**
         * Represents snow. Oot oot!
         */
        public Snow() {
            // Robocode paint coordinates grow upward, so flakes start at the top edge and fall by
            // lowering y.
            x = Math.random() * getBattleFieldWidth();
            y = getBattleFieldHeight();
            velocity = Math.random()*5 + 5; //5 to 10 px per update
            size = Math.random()*5 + 1; //1 to 6 px width
        }

        /**
         * Moves the flake down, or sticks it to a tree or the ground.
         * @return Whether the snow is gone (fall to ground).
         */
        public boolean update() {
            if (fixed) return false;
            // Each update gives a flake inside a tree outline a 5% chance to stick. A flake at or
            // below the land's top edge (y 150) gets a 15% chance. Otherwise it drifts up to 2.5
            // px either way and falls by its velocity.
            if (Math.random() > .95 && isInside(this)) {
                fixed = true;
            } else if (this.y <= 150
                    && Math.random() > .85) {
                fixed = true;
            } else {
                x += (Math.random()-0.5)*5;
                y -= velocity;
            }
            // A flake that sticks keeps the y from its previous update, which was not below 0, so
            // a settled flake is never reported as gone.
            return (y<0);
        }

        /**
         * Gets bounding box for painting.
         */
        public Shape getShape() {
            return new Ellipse2D.Double
                    (x - size/2, y - size/2, size, size);
        }
    }

    private final boolean isInside(Snow snow) {
        Point2D point = new Point2D.Double(snow.x,snow.y);
        boolean inside = false;
        for (GeneralPath gp : christmasTreePaths) {
            // Once inside is true, the || skips contains for the remaining paths; an empty list
            // yields false.
            inside = inside || gp.contains(point);
        }
        return inside;
    }

    private final void doSnow(Graphics2D g,float[] schema) {
        g.setColor(getSnowColor(schema));
        // Adds 0 to 10 flakes per paint; rounding makes 0 and 10 half as likely as the other
        // counts.
        int addThisTick = (int) Math.round(Math.random()*10);
        for (int i = 0; i < addThisTick; i++) {
            snows.add(new Snow());
        }
        for (Snow snow : fixedSnows) {
            g.fill(snow.getShape());
        }
        for (int i=0; i<snows.size(); i++) {
            Snow snow = snows.get(i);
            if (snow.update()) {
                // Decrementing i after a removal keeps the next flake, which shifts into slot i,
                // from being skipped.
                snows.remove(i--);
            } else {
                g.fill(snow.getShape());
            }
            if (snow.fixed) {
                // A newly settled flake was drawn from snows just above; on later paints the loop
                // over fixedSnows draws it.
                snows.remove(i--);
                fixedSnows.add(snow);
                if (fixedSnows.size() > 1000) {
                    fixedSnows.removeFirst();
                }
            }
        }
    }

    private final void fillLandscape(Graphics2D g,float[] schema) {
        g.setColor(getLandColor(schema));
        // Land fills the bottom 150 px, which is the y 150 ground line that snow sticks to; widths
        // assume an 800 px field.
        g.fillRect(0, 0,  800, 150);
        g.setColor(getSkyColor(schema));
        g.fillRect(0, 150, 800, 600);
    }

    private final void drawMainChristmasTree(Graphics2D g,float[] schema) {
        drawChristmasTree(g,schema,20,200,1.75);
    }

    private final void drawChristmasTrees(Graphics2D g,float[] schema) {
        drawChristmasTree(g,schema,0,     170,0.46);
        drawChristmasTree(g,schema,140,   170,0.57);
        drawChristmasTree(g,schema,80,    170,0.42);
        drawChristmasTree(g,schema,250,   170,0.55);
        drawChristmasTree(g,schema,300,   170,0.43);
        drawChristmasTree(g,schema,190,   170,0.61);
        drawChristmasTree(g,schema,570,   170,0.57);
        drawChristmasTree(g,schema,500,   170,0.45);
        drawChristmasTree(g,schema,370,   170,0.52);
        drawChristmasTree(g,schema,750,   170,0.51);
        drawChristmasTree(g,schema,680,   170,0.46);
        drawChristmasTree(g,schema,430,   170,0.39);
        drawChristmasTree(g,schema,610,   170,0.64);
    }

    private final void drawChristmasTree(
        Graphics2D g,float[] schema,
        float x, float y, double scale) {
        g.setColor(getChristmasBaseTreeColor(schema));
        // Centres a trunk 30 units wide under the 200-unit-wide outline (85 + 15 = 100) and hangs
        // it 60 units below the base. Example for the large tree: scale 1.75 at (20,200) gives bx
        // 169, by 95, bw 53, bh 105.
        int bx = (int) Math.round(x + 85*scale);
        int by = (int) Math.round(y - 60*scale);
        int bw = (int) Math.round(30*scale);
        int bh = (int) Math.round(60*scale);
        g.fillRect(bx, by, bw, bh);
        Color c;
        g.setColor(c = getChristmasTreeColor(schema));
        g.fill(getChristmasTreePath(x,y,scale));
        c = c.darker().darker().darker();
        g.setColor(c);
        // A second path is built for the outline; this one is stored, so isInside tests flakes
        // against the shapes drawn in this paint.
        GeneralPath gp = getChristmasTreePath(x,y,scale);
        g.draw(gp);
        christmasTreePaths.add(gp);
    }

    /**
     * Unit outline 200 wide and 220 tall, traced from the base's left corner along the base, up
     * the right side, to the apex (100,220) and back down. Each close pair of points makes one
     * step of the jagged tiers.
     */
    private final float christmasTreeGeom[][] = {
        {0,0},{200,0},
        {170,50},{180,50},
        {150,100},{160,100},
        {130,150},{140,150},
        {100,220},
        {60,150},{70,150},
        {40,100},{50,100},
        {20,50},{30,50},
        {0, 0},};

    private final GeneralPath getChristmasTreePath (
            float xDiff, float yDiff, double scale) {
        GeneralPath path = new GeneralPath();
        // The first table point is (0,0), so the first lineTo is a zero-length segment from this
        // start.
        path.moveTo(xDiff, yDiff);
        for (float[] xy : christmasTreeGeom) {
            path.lineTo(xy[0]*scale + xDiff, xy[1]*scale + yDiff);
        }
        return path;
    }

    private final void drawCelebText(Graphics2D g,int[] date) {
        g.setColor(Color.WHITE);
        int year = date[0];
        int month = date[1];
        int day = date[2];
        //Base coordinates around which the text is arranged.
        final int X_POS = 200, Y_POS = 450;
        
        // December 1 to 26 shows only the greeting and returns before the year is drawn.
        if (month == 12 && day < 27) {
            g.setFont(new Font("SansSerif", Font.BOLD, 72));
            g.drawString("Merry Christmas!", X_POS, Y_POS);
            return;
        } else if (month == 12 && day < 31) {
            g.setFont(new Font("SansSerif", Font.BOLD, 48));
            // The two 48-point lines sit 24 px on either side of Y_POS, one font height apart.
            g.drawString("Merry Christmas &", X_POS + 150, Y_POS + 24);
            g.drawString("Happy New Year!",  X_POS + 150, Y_POS - 24);
        } else {
            g.setFont(new Font("SansSerif", Font.BOLD, 72));
            g.drawString("Happy New Year!", X_POS + 10, Y_POS);
        }
        g.setFont(new Font("SansSerif", Font.BOLD, 72));
        // Shows the coming year: in December year + 1, in January the current year.
        g.drawString(String.valueOf(year+(month==12?1:0)), 600, 366);
    }

    private final Color getChristmasTreeColor(float[] schema) {
        // Green hue; brightness runs from 0.5 at night-like darkness up to 1 at full daylight.
        return Color.getHSBColor(
            1f/3,1f, 0.5f + schema[0]/2);
    }

    private final Color getChristmasBaseTreeColor(float[] schema) {
        // Brown-orange hue for the trunk, brightness 0.29 to 0.59.
        return Color.getHSBColor(
            1f/12, 1, 0.29f + 0.3f*schema[0]);
    }

    private final Color getLandColor(float[] schema) {
        return Color.getHSBColor(
            0f, 0f, 2f/3 + schema[0]/3);            
    }

    private final Color getSnowColor(float[] schema) {
        // Snow stays lighter than land until both reach 1 at full daylight; at brightness 0.05
        // snow is about 0.84 and land about 0.68.
        return Color.getHSBColor(
            0f, 0f, 5f/6 + schema[0]/6);            
    }

    private final Color getSkyColor(float[] schema) {
        return Color.getHSBColor(
            2f/3, schema[1], schema[0]);
    }

    private final float[] getTimeBasedColorSchema(float currentTime) {
        float brightness,saturation;
        // Night, after 18:00 or before 06:00, uses brightness 0.05 and saturation 1. Between 9 and
        // 15, exclusive, it is full daylight at 1 and 0.5. Other hours ramp linearly over three
        // hours.
        if (currentTime > 18 || currentTime < 6) {
            brightness = 0.05f;
            saturation = 1f;
        } else if (currentTime > 9 && currentTime < 15) {
            brightness = 1f;
            saturation = 0.5f;
        } else { //sunrise or sunset
            float factor = (currentTime >= 15 ? -15 : -6);
            // Example at 7.5 (07:30): factor -6 gives brightness 0.5 and saturation 0.25. At 16.5
            // the same values come out after the sunset inversion.
            brightness = (currentTime+factor)/3;
            saturation = (currentTime+factor)/6;
            
            if (currentTime >= 15) { //sunset
                brightness = 1f -brightness;
                saturation = 0.5f -saturation;
            }
            // Clamping covers the edges: at exactly 18 or 6 the ramp yields 0 and 0, which become
            // brightness 0.05 and saturation 0.
            brightness = Math.max(0.05f,Math.min(brightness, 1f));
            saturation = Math.max(0f, Math.min(saturation, 0.5f));
        }
        return new float[]{brightness, saturation};
    }

    private final float getCurrentTime() {
        // Fractional hours, for example 14:30:36 gives 14 + 0.5 + 0.01 = 14.51.
        return
            (calendar.get(Calendar.HOUR_OF_DAY)
            + calendar.get(Calendar.MINUTE)/60f
            + calendar.get(Calendar.SECOND)/3600f
            );
    }

    private final int[] getCurrentDate() {
        return new int[] {
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1, //Calendar months are 0-based
            calendar.get(Calendar.DAY_OF_MONTH),
        };
    }
    
    private final boolean checkHoliday(int[] date,boolean doPrint) {
        //Checks if it is christmas season.
        int month = date[1];
        int day = date[2];
        // Season runs from December 1 through January 15 inclusive.
        if ((month != 12 && month != 1)
                || (month == 1 && day > 15)) {
            //Not in season
            if (doPrint) {
                out.println("Out of season.");
            }
            return false;
        } else {
            if (month == 12 && doPrint) {
                switch (day) {
                    case 24:
                        out.println("Today is Christmas Eve.");
                        break;
                    case 25:
                        out.println("Today is Christmas Day. Merry Christmas!");
                        break;
                    case 26:
                        out.println("Today is Boxing Day.");
                        break;
                    case 31:
                        out.println("Today is New Year Eve, let coutdown!");
                        break;
                }
            }
            if (month == 1 && day == 1 && doPrint) {
                out.println("Today is New Year day, Happy New Year!");
            }
        }
        return true;
    }

    private final String getMonthName(int month) {
        // Expects the 1-based month from getCurrentDate; any other value yields "Error".
        switch (month) {
            case 1: return "January";
            case 2: return "February";
            case 3: return "March";
            case 4: return "April";
            case 5: return "May";
            case 6: return "June";
            case 7: return "July";
            case 8: return "August";
            case 9: return "September";
            case 10: return "October";
            case 11: return "November";
            case 12: return "December";
            default: return "Error";
        }
    }
}
