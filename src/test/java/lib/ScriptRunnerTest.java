package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Scripts made by hand run through ScriptRunner.runScript, the program's script start. Each script
 * checks its own results with compare steps whose false branch aborts (policy 0), so a broken
 * command shows as exit code 1.
 */
class ScriptRunnerTest {
    @TempDir
    Path dir;

    private String write(String name, String json) throws IOException {
        File file = dir.resolve(name).toFile();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /**
     * Branch table [1,0,0,0,0,0]: the true outcome continues, and the false one has policy 0 and
     * aborts the script.
     */
    private static String check(int address, String var, String op, String value) {
        return "{\"address\":[" + address + ",0],\"command\":92020,\"branches\":[1,0,0,0,0,0],\"args\":[\"" + var + "\",\"" + op + "\",\"" + value + "\"]}";
    }

    @Test
    void variableCommands() throws IOException {
        // With $a = 5: 2 ^ 3 = 8 and (5 * 2 + 1) % 7 = 4, which times 2 is 8, so $b is 16.
        String path = write("vars.json", "["
                + "{\"address\":[1,0],\"command\":92010,\"args\":[\"$a\",\"5\"]},"
                + "{\"address\":[2,0],\"command\":92030,\"args\":[\"$b\",\"2 ^ 3 + ($a * 2 + 1) % 7 * 2\"]},"
                + "{\"address\":[3,0],\"command\":92020,\"branches\":[3,5,0,0,0,0],\"args\":[\"$b\",\"=\",\"16\"]},"
                + "{\"address\":[4,0],\"command\":92020,\"branches\":[0,0,0,0,0,0],\"args\":[\"$b\",\"=\",\"16\"]},"
                + "{\"address\":[5,0],\"command\":92010,\"args\":[\"$s\",\"hello world\"]},"
                + "{\"address\":[6,0],\"command\":92050,\"branches\":[1,0,0,0,0,0],\"args\":[\"$s\",0,\"o w\",\"$m\"]},"
                + check(7, "$m[0]", "=", "4") + ","
                + "{\"address\":[8,0],\"command\":92060,\"branches\":[1,0,0,0,0,0],\"args\":[\"$s\",0,5,\"$t\"]},"
                + check(9, "$t", "=", "hello") + ","
                + "{\"address\":[10,0],\"command\":92070,\"branches\":[1,0,0,0,0,0],\"args\":[\"$s\",\"o\",\"0\",2,\"$r\"]},"
                + check(11, "$r", "=", "hell0 w0rld") + ","
                + "{\"address\":[12,0],\"command\":92025,\"branches\":[3,14,0,0,0,0],\"args\":[\"$a\",\"a,b,c,d\",0,10,\"$p\"]},"
                + "{\"address\":[13,0],\"command\":92040,\"branches\":[0,0,0,0,0,0]},"
                + check(14, "$p", "=", "c") + ","
                + "{\"address\":[15,0],\"command\":92040,\"branches\":[1,0,0,0,0,0]},"
                + "{\"address\":[16,0],\"command\":92040,\"branches\":[0,0,0,1,0,0]}"
                + "]");
        assertEquals(0, ScriptRunner.runScript(path));
    }

    @Test
    void greaterThanTextThatIsNoNumberBranches() throws IOException {
        // Exit 0 means "5" > "abc" took the true branch; comparing with text that is no number
        // must not abort the run.
        assertEquals(0, ScriptRunner.runScript(write("greater.json", "[" + check(1, "5", ">", "abc") + "]")));
    }

    @Test
    void pickCountsTheValueFromTheRangesMinimum() throws IOException {
        // 15 is halfway through 10..20, so it picks index 2 of four items, "c", just as 5 in 0..10
        // does.
        String path = write("pick.json", "["
                + "{\"address\":[1,0],\"command\":92025,\"args\":[\"15\",\"a,b,c,d\",10,20,\"$p\"]},"
                + check(2, "$p", "=", "c")
                + "]");
        assertEquals(0, ScriptRunner.runScript(path));
    }

    @Test
    void pickFromAJsonArrayStoresTheElement() throws IOException {
        // The same pick over a JSON array stores the element itself: index 2 of [10,20,30,40] is
        // 30.
        String path = write("pickarray.json", "["
                + "{\"address\":[1,0],\"command\":92010,\"args\":[\"$l\",\"[10,20,30,40]\"]},"
                + "{\"address\":[2,0],\"command\":92025,\"args\":[\"5\",\"$l\",0,10,\"$p\"]},"
                + check(3, "$p", "=", "30")
                + "]");
        assertEquals(0, ScriptRunner.runScript(path));
    }

    @Test
    void objectMemberIsReadByItsName() throws IOException {
        // $l[0][name] indexes the array, then reads the member called name of the object found
        // there.
        String path = write("member.json", "["
                + "{\"address\":[1,0],\"command\":92010,\"args\":[\"$l\",\"[{\\\"name\\\":\\\"x\\\"}]\"]},"
                + check(2, "$l[0][name]", "=", "x")
                + "]");
        assertEquals(0, ScriptRunner.runScript(path));
    }

    @Test
    void arrayAssignedWithoutAnIndexReplacesTheArray() throws IOException {
        // "$a[]" replaces the two-element array, so index 2 exists only in the new one.
        String path = write("replace.json", "["
                + "{\"address\":[1,0],\"command\":92010,\"args\":[\"$a\",\"[1,2]\"]},"
                + "{\"address\":[2,0],\"command\":92010,\"args\":[\"$a[]\",\"[5,6,7]\"]},"
                + check(3, "$a[2]", "=", "7")
                + "]");
        assertEquals(0, ScriptRunner.runScript(path));
    }

    @Test
    void regexMatchStoresTheRequestedGroup() throws IOException {
        // Group 2, "(w)", starts at position 6 of "hello world".
        String path = write("group.json", "["
                + "{\"address\":[1,0],\"command\":92050,\"args\":[\"hello world\",2,\"(o) (w)\",\"$m\"]},"
                + check(2, "$m[0]", "=", "6")
                + "]");
        assertEquals(0, ScriptRunner.runScript(path));
    }

    @Test
    void pauseLogAndRandom() throws IOException {
        // Together the checks at 3 and 4 accept only 3 or 4 in $x.
        String path = write("flow.json", "["
                + "{\"address\":[1,0],\"command\":91010,\"args\":[20]},"
                + "{\"address\":[2,0],\"command\":91070,\"args\":[3,1,\"$x\"]},"
                + check(3, "$x", ">", "2") + ","
                + check(4, "$x", "<", "5") + ","
                + "{\"address\":[5,0],\"command\":91050,\"args\":[\"random %s\",\"$x\"]}"
                + "]");
        assertEquals(0, ScriptRunner.runScript(path));
    }

    @Test
    void queueCallsAndReturns() throws IOException {
        // Steps 2 and 4 jump to 10, and the 91092 at 11 resumes after each, so $g is 1, then 2;
        // step 9's false branch jumps to 99, past 10 and 11.
        String path = write("queue.json", "["
                + "{\"address\":[1,0],\"command\":92010,\"args\":[\"$g\",\"0\"]},"
                + "{\"address\":[2,0],\"command\":91091,\"branches\":[3,10,0,0,0,0]},"
                + check(3, "$g", "=", "1") + ","
                + "{\"address\":[4,0],\"command\":91091,\"branches\":[3,10,0,0,0,0]},"
                + check(5, "$g", "=", "2") + ","
                + "{\"address\":[6,0],\"command\":91091,\"branches\":[1,0,0,0,0,0]},"
                + "{\"address\":[7,0],\"command\":91093,\"branches\":[1,0,0,0,0,0],\"args\":[1]},"
                + "{\"address\":[8,0],\"command\":91093,\"branches\":[0,0,0,1,0,0],\"args\":[1]},"
                + "{\"address\":[9,0],\"command\":91092,\"branches\":[0,0,0,3,99,0]},"
                + "{\"address\":[10,0],\"command\":92030,\"args\":[\"$g\",\"$g + 1\"]},"
                + "{\"address\":[11,0],\"command\":91092,\"branches\":[1,0,0,0,0,0]},"
                + check(99, "$g", "=", "2")
                + "]");
        assertEquals(0, ScriptRunner.runScript(path));
    }

    @Test
    void openTargetRunsSecondScript() throws IOException {
        // $m is set only in second.json, so the check proves the second script shares variables
        // with the first and received $n = 4.
        write("second.json", "[{\"command\":92030,\"args\":[\"$m\",\"$n * 2\"]}]");
        String path = write("first.json", "["
                + "{\"address\":[1,0],\"command\":91020,\"args\":[\"second.json\",\"$n=4\"]},"
                + check(2, "$m", "=", "8")
                + "]");
        assertEquals(0, ScriptRunner.runScript(path));
    }

    @Test
    void morphologyIntoAnotherNameWorksOnTheItemsOutline() throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.RED);
        g.fillPolygon(new int[] {10, 40, 40}, new int[] {24, 8, 40}, 3);
        ImageIO.write(image, "png", dir.resolve("shape.png").toFile());
        String path = write("morph.json", "["
                + "{\"address\":[1,0],\"command\":98060,\"args\":[\"shape.png\",0,0,0,0,0,0,\"C00000\",\"FF3030\",false,\"\",true,0,0,0,0,10,0,\"$reg\"]},"
                + "{\"address\":[2,0],\"command\":90020150,\"args\":[\"$reg[0]\"]},"
                + "{\"address\":[3,0],\"command\":90020160,\"branches\":[1,0,0,0,0,0],\"args\":[\"$reg[0]\",5,\"$side\"]},"
                + check(4, "$side", "=", "90")
                + "]");
        assertEquals(0, ScriptRunner.runScript(path));
    }

    @Test
    void nearestItemOfARegionWithoutItemsLeavesTheOutputUnset() throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        image.setRGB(2, 2, 0xFF0000);
        ImageIO.write(image, "png", dir.resolve("dot.png").toFile());
        // $none is never assigned, so the check compares $near with an unset name.
        String path = write("nearest.json", "["
                + "{\"address\":[1,0],\"command\":98060,\"args\":[\"dot.png\",0,0,0,0,0,0,\"C00000\",\"FF3030\",false,\"\",true,0,0,0,0,10,0,\"$reg\"]},"
                + "{\"address\":[2,0],\"command\":90020110,\"args\":[\"$reg\",1,100,100]},"
                + "{\"address\":[3,0],\"command\":90020130,\"args\":[\"$reg\",0,\"\",0,\"$near\"]},"
                + check(4, "$near", "=", "$none")
                + "]");
        assertEquals(0, ScriptRunner.runScript(path));
    }

    @Test
    void parseColorOrdersChannels() {
        // rgba 1,2,3,4 puts alpha 4 in the top byte, giving 0x04010203; rgb gets alpha FF.
        assertEquals(0x04010203, ScriptCommands.parseColor("rgba,1,2,3,4"));
        assertEquals(0x01020304, ScriptCommands.parseColor("argb,1,2,3,4"));
        assertEquals(0xFF0A0B0C, ScriptCommands.parseColor("rgb,10,11,12"));
    }

    @Test
    void badArgumentOrAbortPolicyExitsNonZero() throws IOException {
        assertEquals(1, ScriptRunner.runScript(write("bad.json", "[{\"command\":91010,\"args\":[\"soon\"]}]")));
        assertEquals(1, ScriptRunner.runScript(write("range.json", "[{\"command\":91010,\"args\":[0]}]")));
        // $none is unset, so the check takes its false branch and aborts with 1.
        assertEquals(1, ScriptRunner.runScript(write("abort.json", "[" + check(1, "$none", "=", "1") + "]")));
    }
}
