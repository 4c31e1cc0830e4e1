/**
 * Something a player can open; Track is the one kind.
 */
public abstract class MediaItem {
}
