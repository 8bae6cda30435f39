package unnamed;

/**
 * Base data record with id, category, label and script text.
 */
public abstract class Entity {

    public int id;
    public int category;
    public int level;
    /**
     * -1 until a record is read.
     */
    public int icon = -1;
    public String name;
    public String scriptSource;
    public Glyph[] scripts;
    public int rank;


    public final void parseStrings() {
        if (name != null && name.length() > 0) {
            Glyph.toGlyphs(name);
        }
        // scripts is built only from non-empty source, otherwise it keeps its previous value.
        if (scriptSource != null && scriptSource.length() > 0) {
            this.scripts = Glyph.toGlyphs(this.scriptSource);
        }
    }

    // Owned count (goods).
    public int count;
}
