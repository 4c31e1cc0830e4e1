/**
 * A canvas shown while something loads; the display manager paints it.
 */
public abstract class LoadingCanvas extends AppScreen {
}
