package jdev;

import javax.microedition.lcdui.Canvas;

/**
 * The quest panel for register activeTrigger: FIRE accepts and hands over to a ScriptEvent, any
 * other key declines.
 */
final class EventTrigger extends EffectHandler {
    EventTrigger(ResourceTable resources) {
        super(resources);
    }

    final void tick(int x, int y) {
        int index = this.resources.activeTrigger;
        this.drawRegister(index, 5);
        int key = this.takeKey();
        if (key == Canvas.FIRE) {
            if (this.resources.registers[index][0] == 0) {
                this.resources.registers[index][0] = 1;
            }
            this.resources.activeScript = index;
            this.resources.handlers.setElementAt(new ScriptEvent(this.resources), 0);
        }
        else if (key != 0) {
            this.close();
        }
        if (key != 0) {
            this.resources.activeTrigger = -1;
        }
    }
}
