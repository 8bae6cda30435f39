/*
 * Holds a rectangle, given by origin and span, and a Script pattern set through configure, then
 * tests them for a player by passing all of them unchanged to MovableObject.tryPick; configure
 * must run before matches.
 */
package unnamed;

public final class Matcher {
   private int spanX;
   private int spanY;
   private int originX;
   private int originY;
   private Script pattern;

   public final void configure(int originX, int originY, int spanX, int spanY, Script pattern) {
      this.spanX = spanX;
      this.spanY = spanY;
      this.originX = originX;
      this.originY = originY;
      this.pattern = pattern;
   }

   public final boolean matches(PlayerActor player, GameEngine engine) {
      return MovableObject.tryPick(player, engine, this.pattern, this.originX, this.originY, this.spanX, this.spanY);
   }
}
