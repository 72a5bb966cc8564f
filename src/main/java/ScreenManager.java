/**
 * Knows the current screen and hands over from one screen to the next.
 */
public class ScreenManager {
    public BaseScreen current;

    public void switchTo(BaseScreen from, BaseScreen to, byte state) {
        from.releaseResources();
        current = to;
        to.setGame(BaseScreen.game);
        to.changeState(to.state, state);
    }
}
