package unnamed;

/**
 * One map script: its record fields and the list of commands (key and parameters) with a cursor.
 */
public final class Script {

    /** < 0 free, > 0 ordered by ScriptRunner.eventId, 0 never ready. */
    public int id;
    /** 0 map load, 2 touch, 3 touch + fire, 4 unit AI. */
    public byte startType;
    public boolean repeatable;
    public boolean finished;
    /** Commands 1..initCount are the init commands. */
    public byte initCount;
    /** The current command. */
    public int index;
    /** Owner unit of a type-4 script. */
    public ActionRole rootRole;

    private String[] keys;
    private String[][] params;

    public Script(GameEngine world) {
        // the record itself needs nothing from the engine
    }

    /** Either array may be null. */
    public final void setCommands(String[] keys, String[][] params) {
        this.keys = keys;
        this.params = params;
    }

    /** Key of the current command, null past the end. */
    public final String getKey() {
        // Also null when keys is null. A negative index throws here, so index must stay at 0 or
        // above.
        return hasNext() ? keys[index] : null;
    }

    /** Parameters of the current command (may be null). */
    public final String[] getParams() {
        // Params are bounds-checked apart from keys, so a shorter params array gives null rather
        // than an error.
        return params != null && index >= 0 && index < params.length ? params[index] : null;
    }

    public final void advance(int n) {
        // No bounds check: stepping past the end only turns hasNext false.
        index += n;
    }

    public final boolean hasNext() {
        return keys != null && index < keys.length;
    }

    public final void rewind() {
        index = 0;
    }
}
