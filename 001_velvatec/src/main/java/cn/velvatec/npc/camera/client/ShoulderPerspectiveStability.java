/*
 * Answers whether the temporary first-person switch should be suppressed: true when node control
 * or a camera transition is active.
 */
package cn.velvatec.npc.camera.client;

/** Shoulder Surfing 视角下的纯策略判定。 */
public final class ShoulderPerspectiveStability {
  private ShoulderPerspectiveStability() {}

  public static boolean shouldSuppressTemporaryFirstPerson(boolean nodeControlled, boolean transitionActive) {
    return nodeControlled || transitionActive;
  }
}
