/**
 * The state a PlaybackController reports.
 */
public class PlayerStatus {
}
