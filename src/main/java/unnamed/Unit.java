/*
 * Represents a combat unit driven by an ActorAi controller. The constructor loads its definition
 * and builds its stats, then sorts its data entries into usable skills, permanent self buffs and
 * debuffs kept for hits. Wall and ledge callbacks go to the controller along with the current
 * SkillData. onReset, setMode and onStand manage the attackable, collidable and movable flags and
 * the combo counters. On death the unit grants experience equal to its maximum health, passes its
 * markers and centre to engine.layoutItems and removes itself from the engine.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Unit extends ActionRole implements Updatable {
   public int mode;
   public byte aiState;
   private ActorAi controller;
   public boolean active;
   private int hpLevel;
   public int homeX;
   public int homeY;
   public int idleTicks;
   public int frames;
   public SkillData level;
   public int waitLimit;
   public long lastTickTime;
   public long lastHitTime;
   public Element[] elements;
   public Marker[] markers;

   /**
    * Team 1 grows slowly and every other team quickly, and menuOpen switches to steeper rates:
    * hpLevel 3 gives 16 for team 1, or 40 with menuOpen, and 550 or 1300 for other teams.
    */
   public final int getMaxHealth() {
      switch(this.team) {
      case 1:
         if(GameScreen.menuOpen) {
            return 10 + this.hpLevel * 10;
         }

         return 10 + this.hpLevel * 2;
      default:
         if(GameScreen.menuOpen) {
            return 100 + this.hpLevel * 400;
         }

         return 100 + this.hpLevel * 150;
      }
   }

   public final void drawExtra(Graphics graphics, int x, int y) {
   }

   public final void onUpdate() {
   }

   public final void onAct() {
      this.setAnimation(this.direction == 2?12:13);
      this.setTarget(this.getCenterX(), this.getCenterY());
   }

   /**
    * Counts comboStep up; only on reaching queuedAttacks does it reset both, return to
    * standing unless keepAction, and notify the listener.
    */
   public final void onStand(boolean keepAction) {
      ++this.comboStep;
      if(this.comboStep >= this.queuedAttacks) {
         this.comboStep = 0;
         this.queuedAttacks = 0;
         if(!keepAction) {
            this.setStand();
         }

         this.onReset();
         if(this.actionListener != null) {
            this.actionListener.onActEnd(this);
         }

      }
   }

   public final void onDeath() {
      // The experience awarded is getMaxHealth at this moment, so it depends on team, hpLevel and
      // GameScreen.menuOpen.
      this.engine.player.addExperience(this.getMaxHealth());
      this.engine.layoutItems(this.markers, this.getCenterX(), this.getCenterY());
      this.engine.removeMonster(this);
      this.frames = 0;
   }

   /**
    * Only state 0 has side effects: it zeroes idleTicks and returns the unit to standing, while
    * states 1 and 2 just record the value.
    */
   public final void setAiState(byte state) {
      this.aiState = state;
      switch(state) {
      case 0:
         this.idleTicks = 0;
         this.setStand();
         break;
      case 1:
      case 2:
      default:
         break;
      }

   }

   public final void handlePostMoveReset() {
   }

   public final void onHit(int x, int y) {
      if(!playSkillEffect(this, this.engine, this.skill)) {
         spawnEffect(this, this.engine.player, this.skill, x, y);
      }

   }

   /**
    * Undoes the last step by moving back by the negative of deltaX and deltaY, then reverses
    * whichever horizontal direction flag was set.
    */
   public final void settle() {
      this.moveBy(-this.deltaX, -this.deltaY, false);
      if(this.moveLeft) {
         this.setMovingRight(true);
      } else if(this.moveRight) {
         this.setMovingLeft(true);
      }

   }

   public final void onWallAhead(int action) {
      // Wall and ledge notices reach the controller only while canStand is true.
      if(this.canStand()) {
         this.controller.onWallAhead(action, this, this.level);
      }
   }

   public final void onLedgeAhead() {
      if(this.canStand()) {
         this.controller.onLedgeAhead(this, this.level);
      }
   }

   /**
    * Mode 2 makes the unit an attackable target that neither collides nor moves. Any other mode is
    * the reverse and also clears recoilOffset. Both cases turn gravity off, set stunFrames to 3
    * and reset animationId and targetIndex to 0.
    */
   public final void onReset() {
      if(this.mode == 2) {
         this.attackable = true;
         this.collidable = false;
         this.movable = false;
         this.gravity = false;
      } else {
         this.attackable = false;
         this.collidable = true;
         this.movable = true;
         this.gravity = false;
         this.recoilOffset = 0;
      }

      this.stunFrames = 3;
      this.animationId = 0;
      this.targetIndex = 0;
   }

   public final void setMode(int mode) {
      this.mode = mode;
      this.onReset();
   }

   /**
    * A null level is ignored. Each hit-box row whose second value passes ImageLoader.check
    * contributes a pair of its first and third values, and the pairs become markers; when none
    * qualify, markers keeps its earlier value.
    */
   public final void setLevel(SkillData level) {
      if(level != null) {
         this.level = level;
         if(level.hitBoxes != null) {
            Vector vector = new Vector();

            for(int i = 0; i < level.hitBoxes.length; ++i) {
               if(ImageLoader.check(level.hitBoxes[i][1])) {
                  vector.addElement(new int[]{level.hitBoxes[i][0], level.hitBoxes[i][2]});
               }
            }

            if(vector.size() > 0) {
               int[][] entries = new int[vector.size()][];
               vector.copyInto(entries);
               vector.removeAllElements();
               this.markers = Marker.createAll(entries, this.engine);
            }

         }
      }
   }

   public final void setHome(int x, int y) {
      this.homeX = x;
      this.homeY = y;
   }

   /**
    * Returns false when elements is null or holds no element with this id. Otherwise it stamps
    * lastHitTime and hands useSkill the first data entry whose first value equals id, or null if
    * there is none.
    */
   public final boolean tryUseSkill(int id) {
      if(this.elements != null) {
         for(int i = 0; i < this.elements.length; ++i) {
            if(this.elements[i].id == id) {
               this.lastHitTime = GameClock.getTicks();
               int[] slot = null;
               if(this.data.entries != null) {
                  for(int j = 0; j < this.data.entries.length; ++j) {
                     if(this.data.entries[j][0] == id) {
                        slot = this.data.entries[j];
                        break;
                     }
                  }
               }

               return this.useSkill(this.elements[i], this.engine.player, slot);
            }
         }
      }

      return false;
   }

   public final void endSkill(boolean moving) {
      if(this.actionListener != null) {
         this.actionListener.onSkillEnd(this);
      }

   }

   public final boolean canHit(BasePanel panel) {
      return BasePanel.canHitRole(this, panel);
   }

   /**
    * hpLevel keeps the raw value that getMaxHealth uses, while stats gets at least 1, so a level
    * of 0 or below still yields level-1 stats.
    */
   public final void setHealth(int level) {
      this.hpLevel = level;
      this.stats.setLevel(level <= 0?1:level);
   }

   public Unit(ActorAi controller, GameEngine engine, int definitionId, int unitLevel) {
      super(engine, (Definition)GameMain.mapLoader.loadDefinition(definitionId, 3));
      this.idleTicks = 0;
      this.id = unitLevel;
      this.stats = new PlayerStats(this.team, unitLevel);
      this.setAiState((byte)0);
      this.controller = controller;
      this.frame.parent = this;
      // Entries whose element cannot be loaded are skipped. Non-passive elements become usable
      // skills, and passive ones contribute only their buffs, so a passive element without buffs
      // adds nothing.
      if(this.data != null && this.data.entries != null) {
         Vector skills = new Vector();
         Vector debuffs = new Vector();

         int j;
         for(int i = 0; i < this.data.entries.length; ++i) {
            Element element;
            if((element = GameMain.mapLoader.getElement(this.data.entries[i][0], 1)) != null) {
               // self buffs are applied right away, debuffs are kept for hits
               if(element.passive) {
                  if(element.buffs != null) {
                     for(j = 0; j < element.buffs.length; ++j) {
                        if(element.buffs[j].isDebuff) {
                           debuffs.addElement(element.buffs[j]);
                        } else {
                           this.addBuff(element.buffs[j].copy());
                        }
                     }
                  }
               } else {
                  skills.addElement(element);
               }
            }
         }

         this.elements = new Element[skills.size()];
         skills.copyInto(this.elements);
         // All kept debuffs go into the single row of skillEffects, which is an empty row when
         // there are none.
         this.skillEffects = new Buff[1][debuffs.size()];
         debuffs.copyInto(this.skillEffects[0]);
      }

      this.waitLimit = 48;
   }

   public byte group;
   public byte rank;
   public int stunFrames;
   public int recoilOffset;
   public int animationId;
   public int targetIndex;

   public final void setTeam(byte team) {
      this.team = team;
   }

   public final void setGroup(int group) {
      this.group = (byte)group;
   }

   public final void setSpeed(int speed) {
      this.moveSpeed = speed;
   }
}
