/**
 * What SplashController.createPlayer hands back: the player screen it opened.
 */
public interface PlayerView {
}
