package lib;

/**
 * Settings of the script engine, kept with the site settings: a saved change of the options
 * reaches ScriptVariables through ConfigChangeRegistry.
 */
public class ScriptConfig extends SiteConfig {

    /**
     * The constant is the settings key under which the options are stored, not their value.
     */
    @ConfigMeta(name = "Script options", description = "Variables set before every script: a JSON object of names and values, name=value, or text stored as $KEY_1013_SCRIPT_OPTIONS")
    public static final String scriptOptionsKey = "KEY_1013_SCRIPT_OPTIONS";

    @ConfigMeta(name = "Screenshot on abort", description = "0 none, 1 the last frame, 2 a new frame, saved as FMS/pub/KEY_1014_AUTO_SHOT.png when a script aborts", type = "number")
    public static final String autoShotKey = "KEY_1014_AUTO_SHOT";

    private static ScriptConfig scriptInstance;

    /**
     * Created once on first use; synchronized so concurrent first calls share one instance.
     */
    public static synchronized ScriptConfig getInstance() {
        if (scriptInstance == null) {
            scriptInstance = new ScriptConfig();
        }
        return scriptInstance;
    }
}
