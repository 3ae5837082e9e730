/**
 * Sets a game variable when an actor with flag 8 and the target's type meets an overlap condition
 * against this actor's bounds, optionally gated by another variable's value.
 */
public final class Trigger extends Actor {
    public final void reset() {
        this.stats = new int[21];
    }

    public final void onStateChanged() {
    }

    public final void onIdle() {
        Actor target;
        // attributes[15] names the actor whose type (attributes[0]) is matched; if no such actor
        // exists, nothing happens.
        if ((target = Game.getActor(this.attributes[15])) == null) {
            return;
        }
        short varIndex = this.attributes[20];
        short expectedValue = this.attributes[21];
        // A varIndex of -1 disables the gate; otherwise that variable must equal attributes[21].
        if (varIndex != -1 && Game.variables[varIndex] != expectedValue) {
            return;
        }
        short targetType = target.attributes[0];
        short condition = this.attributes[16];
        boolean satisfied = false;

        Actor candidate;
        for (int i = 0; i < Game.actorCount; i++) {
            // When the type is the player's, only the player is tested, because setting i to
            // actorCount ends the loop after this pass.
            if (targetType == Game.player.attributes[0]) {
                candidate = Game.player;
                i = Game.actorCount;
            } else {
                candidate = Game.getActor(Game.actorIds[i]);
            }
            if (candidate != null && candidate.testFlag(8) && candidate.attributes[0] == targetType) {
                // Condition 0 needs any overlap (classifyOverlap above 0), 1 needs result 3, and 2
                // also needs GunTurret.lastItem's type to equal attributes[19]; any other value
                // never succeeds.
                switch (condition) {
                    case 0:
                        if (candidate.classifyOverlap(this.getBoundsBox()) > 0) {
                            satisfied = true;
                        }
                        break;
                    case 1:
                        if (candidate.classifyOverlap(this.getBoundsBox()) == 3) {
                            satisfied = true;
                        }
                        break;
                    case 2:
                        if (candidate.classifyOverlap(this.getBoundsBox()) == 3 
                                && GunTurret.lastItem != null
                                && GunTurret.lastItem.getType() == this.attributes[19]) {
                            satisfied = true;
                        }
                        break;
                }
                if (satisfied) {
                    // Stops at the first match; a negative attributes[17] means no variable is
                    // written.
                    if (this.attributes[17] >= 0) {
                        Game.variables[this.attributes[17]] = this.attributes[18];
                        return;
                    }
                    return;
                }
            }
        }
    }

    public final void onWalk() {
    }

    public final void onDead() {
    }
}
