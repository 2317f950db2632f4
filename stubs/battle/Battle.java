/*
 * A plain stand-in for Robocode's battle engine and battle view, which are not served as a
 * package. It loads one robot by its class name, hands it a peer that answers only what the
 * robot calls, runs it for a number of turns and, with "paint", calls its onPaint each turn and
 * saves the last frame to battle.png.
 *
 * Arguments: robot class name, turns, battlefield width, battlefield height, optional "paint".
 */
package battle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;

import javax.imageio.ImageIO;

import robocode.exception.WinException;
import robocode.robotinterfaces.IBasicRobot;
import robocode.robotinterfaces.IPaintRobot;
import robocode.robotinterfaces.peer.IAdvancedRobotPeer;
import robocode.util.Utils;

public class Battle implements InvocationHandler {

    private static final double HALF_SIZE = 18;
    private static final double MAX_TURN = Math.toRadians(10);
    private static final double MAX_MOVE = 8;

    private final IBasicRobot robot;
    private final long turns;
    private final double width;
    private final double height;
    private final BufferedImage frame;
    private long time;
    private double x;
    private double y;
    private double heading;
    private double turnRemaining;
    private double moveRemaining;

    public static void main(String[] args) throws Exception {
        boolean paint = args.length > 4 && args[4].equals("paint");
        Battle battle = new Battle(args[0], Long.parseLong(args[1]),
                Double.parseDouble(args[2]), Double.parseDouble(args[3]), paint);
        battle.fight();
        if (paint) {
            ImageIO.write(battle.frame, "png", new File("battle.png"));
            System.out.println("Saved the last frame to battle.png");
        }
    }

    private Battle(String robotClass, long turns, double width, double height, boolean paint)
            throws ReflectiveOperationException {
        robot = (IBasicRobot) Class.forName(robotClass).getDeclaredConstructor().newInstance();
        this.turns = turns;
        this.width = width;
        this.height = height;
        frame = paint ? new BufferedImage((int) width, (int) height, BufferedImage.TYPE_INT_RGB)
                : null;
        x = HALF_SIZE + Math.random() * (width - 2 * HALF_SIZE);
        y = HALF_SIZE + Math.random() * (height - 2 * HALF_SIZE);
        heading = Math.random() * 2 * Math.PI;
    }

    private void fight() {
        String start = position();
        robot.setPeer((IAdvancedRobotPeer) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IAdvancedRobotPeer.class}, this));
        robot.setOut(System.out);
        try {
            robot.getRobotRunnable().run();
        } catch (WinException e) {
            System.out.println("Started at " + start);
            System.out.println("Ended at " + position());
        }
    }

    private String position() {
        return String.format(Locale.US, "x=%.2f y=%.2f heading=%.2f",
                x, y, Math.toDegrees(heading));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "getTime": return time;
            case "getBattleFieldWidth": return width;
            case "getBattleFieldHeight": return height;
            case "getX": return x;
            case "getY": return y;
            case "getBodyHeading": return heading;
            case "getBodyTurnRemaining": return turnRemaining;
            case "setTurnBody": turnRemaining = (Double) args[0]; return null;
            case "setMove": moveRemaining = (Double) args[0]; return null;
            case "execute": execute(); return null;
            default: throw new UnsupportedOperationException(method.getName());
        }
    }

    private void execute() {
        time++;
        // Turns at most 10 degrees per turn at any speed, unlike Robocode, where the limit drops
        // by 0.75 degrees for each pixel per turn of velocity.
        double turn = Math.max(-MAX_TURN, Math.min(MAX_TURN, turnRemaining));
        heading = Utils.normalAbsoluteAngle(heading + turn);
        turnRemaining -= turn;
        // Moves up to 8 pixels at once with no acceleration, unlike Robocode, which gains at most
        // 1 pixel per turn of speed when speeding up and loses at most 2 when slowing down. A wall
        // here only clamps the position; Robocode stops the robot and deals damage.
        double move = Math.max(-MAX_MOVE, Math.min(MAX_MOVE, moveRemaining));
        x = Math.max(HALF_SIZE, Math.min(width - HALF_SIZE, x + Math.sin(heading) * move));
        y = Math.max(HALF_SIZE, Math.min(height - HALF_SIZE, y + Math.cos(heading) * move));
        moveRemaining -= move;
        if (frame != null) {
            Graphics2D g = frame.createGraphics();
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, (int) width, (int) height);
            g.translate(0, height);
            g.scale(1, -1);
            ((IPaintRobot) robot).getPaintEventListener().onPaint(g);
            g.dispose();
        }
        if (time >= turns) {
            throw new WinException();
        }
    }
}
