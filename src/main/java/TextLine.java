/** A line in a navigation index: glyph buffer + link targets. */
final class TextLine {

    /** Glyph codes for the label. */
    public int[] glyphs;

    /** Index resource of the child menu, or 0 for a leaf entry. */
    public int childIndex;

    /** Page to open when this entry is a leaf. */
    public int targetPage;

    /**
     * The length counts the 182 terminator; loadIndex copies one fewer code, so the last slot
     * stays 0.
     */
    public TextLine(int initialLength) {
        childIndex = 0;
        targetPage = 0;
        glyphs = new int[initialLength];
    }

}
