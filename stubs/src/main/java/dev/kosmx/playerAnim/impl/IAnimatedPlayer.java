// Stand-in for PlayerAnimator (dev.kosmx.playerAnim, not served here): a player that carries an animation stack.
package dev.kosmx.playerAnim.impl;

import dev.kosmx.playerAnim.api.layered.AnimationStack;

public interface IAnimatedPlayer {
    AnimationStack playerAnimator_getAnimation();
}
