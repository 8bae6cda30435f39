package unnamed;

/**
 * Base data record with id, category, label and script text.
 */
public abstract class Entity {

    public int typeId;
    public int category;
    public int level;
    /**
     * -1 until a record is read.
     */
    public int linkId = -1;
    public String label;
    public String scriptSource;
    public Glyph[] scripts;
    public int rank;


    public final void parseStrings() {
        if (label != null && label.length() > 0) {
            Glyph.toGlyphs(label);
        }
        // scripts is built only from non-empty source, otherwise it keeps its previous value.
        if (scriptSource != null && scriptSource.length() > 0) {
            this.scripts = Glyph.toGlyphs(this.scriptSource);
        }
    }
}
