package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Capture commands on frames of the stand-in camera (videoInput serving image files): frame a holds
 * the template (a red block with a white spot at 200,100), frame b is black; each grab serves the
 * next frame, a, b, a, b, ...
 */
class ScriptCaptureTest {
    @TempDir
    Path dir;

    /**
     * Cleared so later tests in the same JVM do not grab frames from this test's folder.
     */
    @AfterEach
    void noCamera() {
        System.clearProperty("videoinput.frames");
    }

    private static BufferedImage frame(boolean withTemplate) {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, 640, 480);
        if (withTemplate) {
            g.setColor(Color.RED);
            g.fillRect(200, 100, 10, 6);
            g.setColor(Color.WHITE);
            g.fillRect(204, 102, 2, 2);
        }
        g.dispose();
        return image;
    }

    private static String step(int address, int command, String branches, String args) {
        return "{\"address\":[" + address + ",0],\"command\":" + command + ",\"branches\":[" + branches + "],\"args\":[" + args + "]}";
    }

    @Test
    void captureCommandsBranchOnTheFrame() throws IOException {
        File frames = dir.resolve("frames").toFile();
        frames.mkdir();
        ImageIO.write(frame(true), "png", new File(frames, "a.png"));
        ImageIO.write(frame(false), "png", new File(frames, "b.png"));
        // The template is cut from frame a exactly where the block sits: 10 by 6 at 200,100.
        ImageIO.write(frame(true).getSubimage(200, 100, 10, 6), "png", dir.resolve("tpl.png").toFile());
        System.setProperty("videoinput.frames", frames.getPath());
        // A step aborts on the outcome whose policy is 0, so onTrue steps must take the true
        // branch and onFalse steps the false one.
        String onTrue = "1,0,0,0,0,0";
        String onFalse = "0,0,0,1,0,0";
        // Steps 1 to 4 repeat their arguments in pairs because successive grabs alternate frames a
        // and b, so each pair expects opposite results.
        String script = "["
                + step(1, 91030, onTrue, "0,200,100,\"tpl.png\",0,90,10") + ","
                + step(2, 91030, onFalse, "0,200,100,\"tpl.png\",0,90,10") + ","
                + step(3, 91039, onFalse, "0,195,95,20,20,\"000000\",\"101010\",10") + ","
                + step(4, 91039, onTrue, "0,195,95,20,20,\"000000\",\"101010\",10") + ","
                + step(5, 98060, onTrue, "\"\",0,0,0,0,0,0,\"C00000\",\"FF3030\",false,\"\",true,0,0,0,0,10,0,\"$reg\"") + ","
                + step(6, 90020060, onTrue, "\"$reg\",3,\"$area\"") + ","
                + step(7, 92020, onTrue, "\"$area\",\"=\",\"56\"") + ","
                + step(8, 91060, onTrue, "\"\",0,0,0,64,48,\"$shot\"") + ","
                + step(9, 90020060, onTrue, "\"$shot\",1,\"$c\"") + ","
                + step(10, 92020, onTrue, "\"$c[0]\",\"=\",\"32\"") + ","
                + step(11, 98010, onTrue, "0,0,0,0,0,\"tpl.png\",0,90,10,0") + ","
                + step(12, 98010, onFalse, "0,0,0,0,0,\"tpl.png\",0,90,10,0") + ","
                + step(13, 98020, onTrue, "\"\",0,0,0,\"$px\"") + ","
                + step(14, 92020, onTrue, "\"$px\",\"=\",\"4294901760\"")
                + "]";
        Files.write(dir.resolve("capture.json"), script.getBytes(StandardCharsets.UTF_8));
        assertEquals(0, ScriptRunner.runScript(dir.resolve("capture.json").toString()));
    }

    @Test
    void autoShotOfAnAbortedScriptIsSavedIntoANewFolder() throws IOException {
        ImageIO.write(frame(false), "png", dir.resolve("b.png").toFile());
        // A single file rather than a folder, so every grab serves the same black frame.
        System.setProperty("videoinput.frames", dir.resolve("b.png").toString());
        Files.write(dir.resolve("abort.json"), ("[" + step(1, 92020, "0,0,0,0,0,0", "\"1\",\"=\",\"2\"") + "]").getBytes(StandardCharsets.UTF_8));
        // Resolved against the working directory; FMS and pub are created by the run and removed
        // again in the finally block.
        File shot = new File("FMS/pub/KEY_1014_AUTO_SHOT.png");
        ScriptConfig.getInstance().store.put(ScriptConfig.autoShotKey, 2);
        try {
            assertEquals(1, ScriptRunner.runScript(dir.resolve("abort.json").toString()));
            assertTrue(shot.isFile());
        } finally {
            // Removed so the setting does not carry into other tests sharing ScriptConfig's
            // instance.
            ScriptConfig.getInstance().store.remove(ScriptConfig.autoShotKey);
            // The file goes first because a folder is only deleted once empty, then pub, then FMS.
            shot.delete();
            shot.getParentFile().delete();
            shot.getParentFile().getParentFile().delete();
        }
    }
}
