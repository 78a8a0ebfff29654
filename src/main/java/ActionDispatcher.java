/**
 * Runs one game action as soon as it is constructed, turning an action code into calls on
 * GameState's screen methods and then setting actionStep to 3.
 */
public final class ActionDispatcher {

    public GameState game;
    public int action;

    public ActionDispatcher(GameState game, int action) {
        this.game = game;
        this.action = action;
        this.dispatch();
    }

    private void dispatch() {
        try {
            // Bit 16 is tested before the exact codes, so action 17 resets screen to 0 and reopens
            // it instead of running code 1.
            if ((this.action & 16) == 16) {
                this.game.screen = 0;
                this.game.openScreen();
            } else if (this.action == 1) {
                this.game.prepareScreen();
                this.game.updateScreen();
                this.game.drawScreen();
            } else if (this.action == 3) {
                this.game.openScreen();
            } else if (this.action == 4) {
                this.game.closeScreen();
            }

            if ((this.action & 32) == 32) {
                this.game.updateScreen();
            }

            if (this.action == 50) {
                this.game.finishAction();
            }

            // Skipped when any call above throws; the exception is only printed.
            this.game.actionStep = 3;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
