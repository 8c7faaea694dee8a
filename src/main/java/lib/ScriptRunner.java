package lib;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs one script file: a JSON array of steps, each an object with "address" (two ints), "command"
 * (the id of a command method), "branches" (true policy and its two values, then false policy and
 * its two values; default [1,0,0,1,0,0]) and "args" (the command's own parameters in order; a
 * missing or null one takes the parameter's default). The commands hand their outcome to
 * ScriptCommands.dispatch, which ends the run by an exception (policy 0) or moves to another step
 * through setTarget.
 */
public class ScriptRunner {
    /**
     * Order matters: a later class's method with the same id replaces an earlier one in the table.
     */
    private static final Class[] COMMAND_CLASSES = {ScriptCommands.class, ScriptVariables.class, CaptureLoop.class, ImageOps.class};

    /**
     * Every command declares these nine leading parameters: the runner, the two address ints and
     * the six branch ints.
     */
    private static final int PREFIX = 9;

    /**
     * Built once by getCommands and guarded by its lock.
     */
    private static Map<Integer, Method> commands;

    private final File file;

    private final Step[] steps;

    /**
     * Volatile because stop() runs from the shutdown hook's thread.
     */
    private volatile boolean active = true;

    /**
     * Index of the step to run next; setTarget overwrites it during a step.
     */
    private int next;

    private static final class Step {
        int a0;
        int a1;
        Method method;
        Object[] call;
    }

    public ScriptRunner(File file) throws IOException {
        this.file = file.getAbsoluteFile();
        // The top level must be an array of objects; anything else throws ClassCastException.
        JsonArray list = new JsonArray(new String(Files.readAllBytes(this.file.toPath()), StandardCharsets.UTF_8));
        this.steps = new Step[list.size()];

        for (int i = 0; i < steps.length; i++) {
            steps[i] = parseStep(i, (JsonObject) list.get(i));
        }
    }

    /**
     * The public static command methods of the four command classes by their id; disabled ones are
     * left out.
     */
    static synchronized Map<Integer, Method> getCommands() {
        if (commands == null) {
            Map<Integer, Method> table = new HashMap<>();

            for (Class type : COMMAND_CLASSES) {
                for (Method method : type.getMethods()) {
                    Meta meta = method.getAnnotation(Meta.class);

                    if (meta != null && Modifier.isStatic(method.getModifiers()) && !method.isAnnotationPresent(Disabled.class)) {
                        table.put(meta.id(), method);
                    }
                }
            }

            commands = table;
        }

        return commands;
    }

    private Step parseStep(int index, JsonObject json) {
        Step step = new Step();
        JsonArray address = (JsonArray) json.getValue("address");
        // Without an address a step gets (index, 0). An explicit address equal to such a default
        // is rejected as a duplicate.
        step.a0 = address == null ? index : toInt(address.get(0), "address");
        step.a1 = address == null ? 0 : toInt(address.get(1), "address");

        // Only earlier steps exist yet, so each pair of addresses is compared once.
        for (int i = 0; i < index; i++) {
            if (steps[i].a0 == step.a0 && steps[i].a1 == step.a1) {
                throw new IllegalArgumentException("address " + step.a0 + "," + step.a1 + " used twice");
            }
        }

        Object id = json.getValue("command");
        // A missing command looks up null and fails as unknown.
        step.method = getCommands().get(id == null ? null : toInt(id, "command"));

        if (step.method == null) {
            throw new IllegalArgumentException("step " + step.a0 + "," + step.a1 + ": unknown command " + id);
        }

        JsonArray branches = (JsonArray) json.getValue("branches");
        JsonArray args = (JsonArray) json.getValue("args");
        Class[] types = step.method.getParameterTypes();
        Annotation[][] annotations = step.method.getParameterAnnotations();
        int count = args == null ? 0 : args.size();

        if (branches != null && branches.size() != 6) {
            throw new IllegalArgumentException("step " + step.a0 + "," + step.a1 + ": six branch values expected");
        }

        // Fewer arguments are allowed, since missing ones take defaults; more are rejected.
        if (count > types.length - PREFIX) {
            throw new IllegalArgumentException("step " + step.a0 + "," + step.a1 + ": " + (types.length - PREFIX) + " arguments expected");
        }

        // Arguments are converted once at load, and the same array is passed on every run of the
        // step.
        step.call = new Object[types.length];
        step.call[0] = this;
        step.call[1] = step.a0;
        step.call[2] = step.a1;

        for (int i = 0; i < 6; i++) {
            // Default branches: entries 0 and 3 are 1, giving [1,0,0,1,0,0].
            step.call[3 + i] = branches == null ? (i % 3 == 0 ? 1 : 0) : toInt(branches.get(i), "branches");
        }

        for (int i = PREFIX; i < types.length; i++) {
            Object value = i - PREFIX < count ? args.get(i - PREFIX) : null;

            try {
                step.call[i] = convert(value, types[i], annotations[i]);
            } catch (RuntimeException e) {
                // Arguments are numbered from 1 in the message.
                throw new IllegalArgumentException("step " + step.a0 + "," + step.a1 + ", argument " + (i - PREFIX + 1) + ": " + e.getMessage(), e);
            }
        }

        return step;
    }

    private static int toInt(Object value, String what) {
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException(what + ": number expected, not " + value);
        }

        // Fractions are truncated: 2.9 gives 2.
        return ((Number) value).intValue();
    }

    /**
     * Converts one argument to the parameter type; a null argument takes Fallback or
     * Range.fallback, and numbers outside Range.max..scale or text shorter than Range.max fail.
     */
    static Object convert(Object value, Class type, Annotation[] annotations) {
        Range range = null;
        Fallback fallback = null;

        for (Annotation annotation : annotations) {
            if (annotation instanceof Range) {
                range = (Range) annotation;
            } else if (annotation instanceof Fallback) {
                fallback = (Fallback) annotation;
            }
        }

        if (type == String.class) {
            String text = value == null ? (fallback == null ? null : fallback.value()) : String.valueOf(value);

            // For text, range.max() is a minimum length, and values of 0 or less skip the check.
            // With a positive max, null text fails.
            if (range != null && range.max() > 0 && (text == null || text.length() < range.max())) {
                throw new IllegalArgumentException("text of at least " + range.max() + " characters expected");
            }

            return text;
        }

        double number;

        if (value == null) {
            // A null number without Range becomes 0; Fallback applies to text only.
            number = range == null ? 0 : range.fallback();
        } else if (value instanceof Number) {
            number = ((Number) value).doubleValue();
        } else if (value instanceof Boolean) {
            number = ((Boolean) value) ? 1 : 0;
        } else {
            // Surrounding whitespace is trimmed. Non-numeric text throws NumberFormatException,
            // which parseStep reports with the step.
            number = Double.parseDouble(String.valueOf(value).trim());
        }

        // Range is checked on the double before the conversion to the parameter type.
        if (range != null && (number < range.max() || number > range.scale())) {
            throw new IllegalArgumentException(number + " outside " + range.max() + ".." + range.scale());
        }

        // Any nonzero value is true, 0.5 included.
        if (type == boolean.class) {
            return number != 0;
        } else if (type == double.class) {
            return number;
        } else if (type == float.class) {
            return (float) number;
        } else if (type == long.class) {
            // long truncates without the whole-number check: 2.7 gives 2.
            return (long) number;
        } else if (number != Math.rint(number)) {
            throw new IllegalArgumentException("whole number expected, not " + value);
        } else if (type == byte.class) {
            // Narrowing wraps unless Range limits it: 300 gives (byte) 44.
            return (byte) number;
        } else if (type == int.class) {
            return (int) number;
        }

        throw new IllegalArgumentException("unsupported parameter type " + type);
    }

    /**
     * False once the script is stopped; the wait loops of the commands end then.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Kind 0 continues at the step at the address, kind 1 at the step after it.
     */
    public void setTarget(int a0, int a1, int kind) {
        for (int i = 0; i < steps.length; i++) {
            if (steps[i].a0 == a0 && steps[i].a1 == a1) {
                // Any kind other than 1 acts as 0. Jumping past the last step (kind 1 on the last
                // address) ends the run.
                next = kind == 1 ? i + 1 : i;
                return;
            }
        }

        // This throws inside the command, so run reports it as the step's failure.
        throw new IllegalArgumentException("no step at " + a0 + "," + a1);
    }

    /**
     * Stops the run: the current step's wait ends and no further step starts.
     */
    public void stop() {
        // Cleared before notifyAll so the woken waiters see false. Waiters must wait on
        // ScriptCommands.class.
        active = false;

        synchronized (ScriptCommands.class) {
            ScriptCommands.class.notifyAll();
        }
    }

    /**
     * Runs the steps from the first until the last is done or the script is stopped. A step that
     * aborts (dispatch policy 0) or fails throws; files opened by name resolve beside the script.
     */
    public void run() {
        // Restored in finally, so a nested run resolves beside its own script and the outer base
        // then comes back.
        File previous = ScriptArchive.base;
        ScriptArchive.base = file.getParentFile();

        try {
            int i = 0;

            // Checked before each step; a stop during a step lets that step return first.
            while (i < steps.length && Flags.running && active) {
                Step step = steps[i];
                // Reset before the call, so a step that never calls setTarget falls through to the
                // next one.
                next = i + 1;

                try {
                    // Commands are static, so there is no receiver.
                    step.method.invoke(null, step.call);
                } catch (InvocationTargetException e) {
                    // The cause is unwrapped, so the message names the command's exception rather
                    // than the reflection wrapper.
                    throw new IllegalStateException("step " + step.a0 + "," + step.a1 + ": " + e.getCause(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }

                i = next;
            }
        } finally {
            ScriptArchive.base = previous;
        }
    }

    /**
     * openTarget's way to run another script: it runs to its end inside the current step, on the
     * same variables.
     */
    static void openPath(String path) throws IOException {
        new ScriptRunner(ScriptArchive.resolve(path)).run();
    }

    /**
     * Runs a script file from the start to its end, with the script state set up before and
     * released after; returns 0, or 1 when the script aborts or cannot be read.
     */
    public static int runScript(String path) {
        ScriptRunner runner;

        try {
            // Read or parse errors return 1 before any hook or state is set up.
            runner = new ScriptRunner(new File(path));
        } catch (Exception e) {
            Log.log((byte) 1, path, e);
            System.err.println(path + ": " + e);
            return 1;
        }

        // A stop of the program ends the script's wait and its run.
        Thread hook = new Thread(() -> {
            Flags.running = false;
            runner.stop();
        });
        Runtime.getRuntime().addShutdownHook(hook);

        try {
            ScriptVariables.registerListener();

            try {
                ScriptCommands.initialize();
            } catch (IllegalStateException e) {
                // Without a capture device the script runs all the same; its capture steps fail.
                Log.log((byte) 3, path, e.getMessage());
            }

            try {
                runner.run();
            } finally {
                // Runs even when the run throws: release, then reset, then the providers close.
                ScriptCommands.release();
                ScriptCommands.reset();
                ProviderRegistry.close();
            }

            return 0;
        } catch (Exception e) {
            Log.log((byte) 1, path, e);
            System.err.println(path + ": " + e);
            return 1;
        } finally {
            try {
                Runtime.getRuntime().removeShutdownHook(hook);
            } catch (IllegalStateException e) {
                // The program is already shutting down.
            }
        }
    }
}
