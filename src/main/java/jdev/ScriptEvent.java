package jdev;

/**
 * Shows the accepted register activeScript until a key is pressed.
 */
final class ScriptEvent extends EffectHandler {
    ScriptEvent(ResourceTable resources) {
        super(resources);
    }

    final void advance(int x, int y) {
        this.drawRegister(this.resources.activeScript, 50);
        if (this.takeKey() != 0) {
            this.resources.activeScript = -1;
            this.close();
        }
    }
}
