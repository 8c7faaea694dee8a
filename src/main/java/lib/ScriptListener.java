package lib;

/**
 * Applies a saved change of the script options setting to the variables.
 */
final class ScriptListener implements RowVisitor {
    @Override
    public void accept(int index, Object first, Object second) {
        // second carries the new value; a non-String value throws ClassCastException.
        ScriptVariables.applyOptions((String) second);
    }
}
