package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FilterReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.List;
import org.junit.jupiter.api.Test;

class JsonRoundTripTest {

  @Test
  void parsesAndWritesBackEqual() {
    // Covers comments that hold '*' and '/', brackets and quotes inside strings, escapes, and a
    // number beyond int range.
    String doc = "{ /* block * comment / with slashes */\n"
        + " \"name\": \"a {b} [c] \\\"q\\\" \\\\ \\n\", // line comment\n"
        + " \"nested\": {\"inner\": {\"brace\": \"}\", \"n\": -12},\n"
        + "   \"list\": [1, 2.5, 1e3, true, false, \"x]\", {\"k\": \"v{\"}, []]},\n"
        + " \"big\": 12345678901 }";
    JsonObject o = new JsonObject(doc);

    assertEquals("a {b} [c] \"q\" \\ \n", o.getValue("name"));
    JsonObject nested = (JsonObject) o.getValue("nested");
    assertEquals("}", ((JsonObject) nested.getValue("inner")).getValue("brace"));
    // Small whole numbers come back as Integer; 12345678901 does not fit in an int, so it comes
    // back as Long.
    assertEquals(-12, ((JsonObject) nested.getValue("inner")).getValue("n"));
    assertEquals(12345678901L, o.getValue("big"));
    JsonArray list = (JsonArray) nested.getValue("list");
    assertEquals(8, list.size());
    // An exponent makes 1e3 a double, 1000.0.
    assertEquals(1000.0, list.get(2));
    assertEquals("x]", list.get(5));
    assertEquals("v{", ((JsonObject) list.get(6)).getValue("k"));

    String compact = o.toString();
    JsonObject back = new JsonObject(compact);
    assertEquals(o, back);
    // Compact output is stable: writing the re-read object gives the same text.
    assertEquals(compact, back.toString());
    // reading elements and writing leave the array whole
    assertEquals(8, list.size());
    assertEquals(o, new JsonObject(o.writeTo(new StringBuilderWriter(), true, -1).toString()));
  }

  /** A reader may give fewer chars than asked; a unicode escape is still read whole. */
  @Test
  void readsUnicodeEscapesFromAReaderThatGivesOneCharPerRead() {
    FilterReader oneAtATime = new FilterReader(new StringReader("{\"k\": \"x\\u0041y\"}")) {
      @Override
      public int read(char[] b, int off, int len) throws IOException {
        // Caps every read at one char, so the six-char escape arrives over six reads.
        return super.read(b, off, Math.min(len, 1));
      }
    };
    assertEquals("xAy", new JsonObject(oneAtATime).getValue("k"));
  }

  @Test
  void equalObjectsHashAlike() {
    String doc = "{\"a\": [1, \"x\"], \"b\": {\"c\": 2}}";
    // Equal objects must hash alike, nested arrays and objects included.
    assertEquals(1, new HashSet<>(List.of(new JsonObject(doc), new JsonObject(doc))).size());
  }

  @Test
  void writesReadOnlyTablesAsObjects() {
    ObjectArrayMap table = new ObjectArrayMap();
    table.set("a", 1).set("b", "two");
    // An ObjectArrayMap value is written as a JSON object and read back as a JsonObject.
    JsonObject o = new JsonObject().put("t", table);
    JsonObject back = new JsonObject(o.toString());
    assertEquals(1, ((JsonObject) back.getValue("t")).getValue("a"));
    assertEquals("two", ((JsonObject) back.getValue("t")).getValue("b"));
  }
}
