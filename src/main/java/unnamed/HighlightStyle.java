package unnamed;

/**
 * The look of the primary and secondary text highlights (enabled, line width, CSS colour, style).
 */
public class HighlightStyle {
    public boolean primaryEnabled;
    public float primaryWidth;
    public String primaryColor;
    public int primaryStyle;
    public boolean secondaryEnabled;
    public float secondaryWidth;
    public String secondaryColor;
    public int secondaryStyle;
}
