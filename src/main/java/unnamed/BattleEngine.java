/*
 * Runs the combat rules of a turn-based battle: frame-by-frame animation of normal and skill
 * attacks, damage and side effects, turn countdowns, encounter and enemy-action choice, and loot
 * grants. planAttack, resolveSkillAttack and resolveGroupSkill are called once per frame and share
 * the phase field. The first call computes per-frame movement steps, later calls move the sprites
 * and time the hit, and only the closing call returns int rows of the form {amount, popup x, popup
 * y, display code}; every other call returns null. applyTurnEffects returns units to a rest state
 * as their animations end, and tickStatus counts status and buff turns down. chooseEnemyAction
 * reads a boss script through tick and lastSpecialTick.
 */
package unnamed;

import java.util.Vector;

public final class BattleEngine {
   
   /**
    * Step counter shared by the three attack resolvers. 0 means the next call sets up the
    * animation; 1 means it is playing. The skill resolvers also use 2, meaning the last frame has
    * been seen once and the next call applies the effect. Because the counter is shared, only one
    * attack can be in progress at a time.
    */
   private int phase = 0;
   
   
   /**
    * Index into attackSequence used by chooseEnemyAction, which reads it but does not advance it.
    * When it runs past the end of the script it is reset to 1, not 0.
    */
   public int tick = 0;
   
   /**
    * Tick at which mana regeneration last fired in planAttack. Regeneration needs tick >
    * lastSpecialTick, so it can fire at most once per tick value.
    */
   public int lastSpecialTick = 0;
   /**
    * Per-frame movement steps for a single attack: [0] horizontal, [1] vertical (the rise, in
    * arcing moves), [2] vertical for the second half of an arc. It is filled in phase 0 and read
    * on every later frame.
    */
   private int[] attackDelta = new int[3];
   /**
    * One row of per-frame steps per target of a group skill, in the order the target sprites were
    * placed. Row 0 also drives the caster's main effect sprite.
    */
   private int[][] attackPlan;
   /**
    * Boss action script, read in chooseEnemyAction: each entry selects plain attack (0) or a skill
    * search type (1 to 5).
    */
   private int[] attackSequence;
   public int bossPhase = 0;

   
   /**
    * Drops the step arrays and the boss script. setAttackSequence installs a new script; the phase
    * 0 code of the resolvers reassigns attackPlan but writes into attackDelta without reallocating
    * it.
    */
   public final void clearPlans() {
      this.attackPlan = null;
      this.attackDelta = null;
      this.attackSequence = null;
   }

   
   /**
    * Turn counters are stored as negative remaining turns and count up to zero, one step per call.
    * A buff bonus stays in effect on the call where its counter reaches 0 and is cleared on the
    * next call. For example, attackBuffTurns -2 becomes -1, then 0 with the bonus still applied,
    * and the third call zeroes attackBonus.
    */
   public final void tickStatus(Fighter[] units) {
      for(int i = 0; i < units.length; ++i) {
         if(units[i].statusTurns < 0) {
            ++units[i].statusTurns;
            System.out.println((new StringBuffer()).append(units[i].getName()).append("当前状态").append(units[i].getState()).append("needTurn").append(units[i].statusTurns).toString());
            // The status has just expired: clear any effect, and a unit still in state 6 is sent
            // back through refreshUnitState to its rest, low-HP or dead state.
            if(units[i].statusTurns >= 0) {
               if(units[i].getStatusEffect() != 0) {
                  units[i].setStatusEffect(0, 0);
               }

               if(units[i].getState() == 6) {
                  refreshUnitState(units[i]);
               }
            }
         }

         if(units[i].attackBuffTurns < 0) {
            ++units[i].attackBuffTurns;
            System.out.println((new StringBuffer()).append(units[i].getName()).append("当前加攻 还剩").append(units[i].attackBuffTurns).append("回合").toString());
         } else {
            // A counter that is already non-negative means no active buff, so the bonus is reset
            // on every call while the buff is off.
            units[i].stats.attackBonus = 0;
         }

         if(units[i].defenseBuffTurns < 0) {
            ++units[i].defenseBuffTurns;
            System.out.println((new StringBuffer()).append(units[i].getName()).append("当前加防 还剩").append(units[i].defenseBuffTurns).append("回合").toString());
         } else {
            units[i].stats.defenseBonus = 0;
         }
      }

   }

   
   /**
    * Builds an encounter from candidate rows {enemy id, min level, max level}. The result holds
    * GameUtils.randomInt(1, 3) rows of {enemy id, level}, and the same candidate can be picked
    * more than once.
    */
   public static int[][] chooseEnemies(int[][] candidates, Fighter hero) {
      int count = GameUtils.randomInt(1, 3);
      int[][] enemies = new int[count][2];

      for(int i = 0; i < count; ++i) {
         int pick = GameUtils.randomInt(0, candidates.length - 1);
         enemies[i][0] = candidates[pick][0];
         // A pick with a positive grade is usually swapped (randomInt(0, 100) < 90) for the first
         // candidate whose grade is 0. If no such candidate exists, the loop finds nothing and the
         // graded pick stays.
         if(FightScene.enemyGrades[enemies[i][0]] > 0 && GameUtils.randomInt(0, 100) < 90) {
            for(int j = 0; j < candidates.length; ++j) {
               if(FightScene.enemyGrades[candidates[j][0]] == 0) {
                  enemies[i][0] = candidates[j][0];
                  break;
               }
            }
         }

         // The level range always comes from the originally picked row, even when the id was
         // swapped above. Equal min and max fixes the level.
         if(candidates[pick][2] == candidates[pick][1]) {
            enemies[i][1] = candidates[pick][2];
         } else {
            // Draws a level from hero level - 7 (floored at 1) up to the hero level, then clamps
            // it to the row's range. For example, with hero level 5 the draw is from 1 to 5; a
            // range of 3..8 turns a draw of 2 into 3. With hero level 20 and the same range, any
            // draw of 13..20 is clamped to 8.
            enemies[i][1] = GameUtils.randomInt(hero.stats.getLevel() - 7 <= 0?1:hero.stats.getLevel() - 7, hero.stats.getLevel());
            if(enemies[i][1] < candidates[pick][1]) {
               enemies[i][1] = candidates[pick][1];
            }

            if(enemies[i][1] > candidates[pick][2]) {
               enemies[i][1] = candidates[pick][2];
            }
         }
      }

      return enemies;
   }

   
   /**
    * Returns the index of the first unit with HP above 0, or -1 when none is alive, including for
    * an empty array. The index parameter does not affect the result. For example, HP {0, 0, 30}
    * gives 2, and HP {0, 0} counts to 2, which equals the length, so -1.
    */
   public static int findFirstAlive(int index, Fighter[] units) {
      int result = 0;

      for(int i = 0; i < units.length && (units[i].stats.getHp() <= 0 || i == -1); ++i) {
         ++result;
      }

      if(result >= units.length) {
         result = -1;
      }

      return result;
   }

   
   /**
    * Animates and resolves a normal attack; call it once per frame. The first call (phase 0) puts
    * the attacker in state 1, picks the frame interval and computes attackDelta, then returns
    * null. Later calls move the attacker, decide hit, dodge or critical on the hit frame, and on
    * the last frame return {damage row, side-effect row or null}.
    */
   public final int[][] planAttack(Fighter attacker, Fighter target) {
      int span;
      if(this.phase == 0) {
         attacker.setState(1);
         attacker.applyState();
         // Frame interval by animation length: 3 frames gives 500; other lengths up to 4 give 200;
         // 5 to 8 give 150; 9 to 11 give 100; 12 or more give 60. Enemy id 9 is then forced to
         // 100.
         if(attacker.getFrameCount() == 3) {
            com.GameMainCanvas.frameInterval = 500;
         } else if(attacker.getFrameCount() <= 4) {
            com.GameMainCanvas.frameInterval = 200;
         } else if(attacker.getFrameCount() > 4 && attacker.getFrameCount() <= 8) {
            com.GameMainCanvas.frameInterval = 150;
         } else if(attacker.getFrameCount() > 8 && attacker.getFrameCount() < 12) {
            com.GameMainCanvas.frameInterval = 100;
         } else {
            com.GameMainCanvas.frameInterval = 60;
         }

         if(!attacker.isPlayer && attacker.getId() == 9) {
            com.GameMainCanvas.frameInterval = 100;
         }

         if(attacker.isPlayer) {
            if(attacker.attackMode == 1) {
               // Step sizes split the distance to the target over frameCount - startFrame frames,
               // so frameCount must be greater than startFrame or the division throws. The player
               // later moves by minus this x step, which heads toward the target.
               this.attackDelta[0] = (attacker.getX() - target.getX() - 2 * target.getWidth() + FightScene.heroOffsetX[attacker.getId()] + 10) / (attacker.getFrameCount() - attacker.startFrame);
               this.attackDelta[1] = (-attacker.getY() - attacker.getHeight() + target.getY() + target.getHeight() + FightScene.heroOffsetY[attacker.getId()]) / (attacker.getFrameCount() - attacker.startFrame);
               System.out.println((new StringBuffer()).append("heroFrom.getX()").append(attacker.getX() + attacker.getWidth()).toString());
               System.out.println((new StringBuffer()).append("heroTo.getX()").append(target.getX() + target.getWidth()).toString());
               System.out.println((new StringBuffer()).append("attackAddArry[1]").append(this.attackDelta[1]).toString());
            }
         } else if(attacker.attackMode == 2) {
            span = attacker.getHeight();
            // Arc for enemy mode 2: delta[1] covers twice the attacker's height over the movement
            // frames and is used upward in the first half. delta[2] descends by height plus the
            // vertical gap over the remaining frames.
            this.attackDelta[0] = (-attacker.getX() + target.getX() - 2 * attacker.getWidth() + target.getWidth()) / (attacker.getFrameCount() - attacker.startFrame);
            this.attackDelta[1] = span * 2 / (attacker.getFrameCount() - attacker.startFrame);
            this.attackDelta[2] = (span - attacker.getY() + target.getY()) / (attacker.getFrameCount() - attacker.startFrame - (attacker.getFrameCount() - attacker.startFrame) / 2);
         } else if(attacker.attackMode == 1) {
            // Enemy mode 1 falls back to a divisor of 1 when startFrame is 1 or less, so the whole
            // move happens in one step.
            this.attackDelta[0] = (-attacker.getX() + target.getX() - 2 * attacker.getWidth() + attacker.approachOffsetX) / (attacker.startFrame > 1?attacker.getFrameCount() - attacker.startFrame:1);
            this.attackDelta[1] = (-attacker.getY() - attacker.getHeight() + target.getY() + target.getHeight()) / (attacker.startFrame > 1?attacker.getFrameCount() - attacker.startFrame:1);
         }

         this.phase = 1;
         return null;
      } else if((this.phase != 1 || attacker.getState() != 1) && attacker.getState() != 16) {
         return null;
      } else {
         // span is the last frame on which the attacker still moves. Enemies 9, 1 and 20 override
         // it, and 1 and 20 end up moving only on frames 0 and 1.
         span = attacker.getFrameCount() - attacker.startFrame;
         if(!attacker.isPlayer && (attacker.getId() == 9 || attacker.getId() == 1 || attacker.getId() == 20)) {
            span = attacker.startFrame;
         }

         if(!attacker.isPlayer && (attacker.getId() == 1 || attacker.getId() == 20)) {
            span = 1;
         }

         if(attacker.getFrame() == span + 3 && attacker.getId() == 0 && attacker.isPlayer) {
            com.GameMainCanvas.frameInterval = 200;
         }

         if(attacker.getFrame() <= span) {
            if(attacker.isPlayer) {
               if(attacker.attackMode == 1) {
                  attacker.move(-this.attackDelta[0], this.attackDelta[1]);
               } else if(attacker.attackMode == 2) {
                  ;
               }
            } else if(attacker.attackMode == 1) {
               attacker.move(this.attackDelta[0], this.attackDelta[1]);
            } else if(attacker.attackMode == 2) {
               if(attacker.getFrame() < (attacker.getFrameCount() - attacker.startFrame) / 2) {
                  attacker.move(this.attackDelta[0], -this.attackDelta[1]);
               } else if(attacker.getFrame() < attacker.getFrameCount() - attacker.startFrame) {
                  attacker.move(this.attackDelta[0], this.attackDelta[2]);
               }
            }
         }

         // Hit frame = frameCount - (startFrame if above 1, else 2) / 2. For example, 10 frames
         // with startFrame 4 hits on frame 8; with startFrame 1 it hits on frame 9.
         if(attacker.getFrame() == attacker.getFrameCount() - (attacker.startFrame > 1?attacker.startFrame:2) / 2) {
            if(target.getStatusEffect() != 2) {
               target.setState(3);
            }

            System.out.println((new StringBuffer()).append("闪躲").append(target.stats.getDodge()).toString());
            System.out.println((new StringBuffer()).append("暴击").append(attacker.stats.getCritical()).toString());
            // Status effect -1 makes the target always play state 12 and later take no damage.
            // Otherwise the dodge chance in percent is dodge * (100 - hitBonus) / 100: dodge 20
            // with hitBonus 25 gives 15, so a roll of 1..15 dodges.
            if(target.getStatusEffect() == -1) {
               target.setState(12);
            } else if(GameUtils.randomInt(1, 100) <= target.stats.getDodge() * (100 - attacker.stats.hitBonus) / 100) {
               target.setState(12);
               target.evaded = true;
            } else {
               if(GameUtils.randomInt(1, 100) <= attacker.stats.getCritical()) {
                  System.out.println((new StringBuffer()).append(attacker.getName()).append("暴击").toString());
                  // A critical puts the attacker in state 16. That state keeps this method
                  // advancing frames and doubles the attack in the damage formula below.
                  attacker.setState(16);
               }

               target.setState(3);
            }

            target.applyState();
         }

         // The closing frame resets movement, restores interval 120 and phase 0, and builds two
         // rows: row 0 is damage to the target, and row 1 is a side effect on the attacker or
         // null.
         if(attacker.getFrame() >= attacker.getFrameCount() - 1) {
            attacker.resetOffset();
            com.GameMainCanvas.frameInterval = 120;
            this.phase = 0;
            int[][] result = new int[2][4];
            if(target.getState() != 12 && !target.evaded) {
               // Base damage is attack - defense / 2; a critical uses 2 * attack - defense with
               // code 7. Attack 30 against defense 20 gives 20, or 40 on a critical. A hit always
               // deals at least 1.
               result[0][0] = attacker.stats.getAttack() - target.stats.getDefense() / 2;
               if(attacker.getState() == 16) {
                  result[0][0] = (attacker.stats.getAttack() << 1) - target.stats.getDefense();
                  result[0][3] = 7;
                  FightScene.redFlash = true;
               }

               if(result[0][0] <= 0) {
                  result[0][0] = 1;
               }
            } else {
               // A dodge or a state-12 target deals 0 and clears the evaded flag, and there is no
               // side-effect row.
               result[0][0] = 0;
               target.evaded = false;
               result[1] = null;
            }

            // Adds 0..7 random damage before any side effect is computed, so life steal uses this
            // value.
            if(result[0][0] > 0) {
               result[0][0] += GameUtils.randomInt(0, 7);
            }

            if(result[0][0] > 0) {
               if(attacker.isPlayer) {
                  // Player life steal heals the attacker by damage * percent / 100, at least 1,
                  // with code 10. For example, 45 damage at 10 percent heals 4.
                  if(attacker.stats.lifeStealPercent > 0) {
                     result[1][0] = result[0][0] * attacker.stats.lifeStealPercent / 100;
                     if(result[1][0] <= 0) {
                        result[1][0] = 1;
                     }

                     result[1][3] = 10;
                     result[1][1] = attacker.homeX + 5 - attacker.getWidth() / 2;
                     result[1][2] = attacker.getY() + attacker.getHeight() - 40;
                     attacker.stats.adjustHp(result[1][0]);
                     System.out.println((new StringBuffer()).append(attacker.getName()).append("吸血").append(result[1][0]).toString());
                  }

                  System.out.println((new StringBuffer()).append(attacker.getName()).append("aaaaaa吸血").append(result[1][0]).toString());
               } else if(target.stats.reflectPercent > 0) {
                  // An enemy hitting a target with reflect loses attack * percent / 100 HP, at
                  // least 1, with code 8. This is based on the attacker's attack stat, not on the
                  // damage dealt.
                  result[1][0] = attacker.stats.getAttack() * target.stats.reflectPercent / 100;
                  if(result[1][0] <= 0) {
                     result[1][0] = 1;
                  }

                  result[1][1] = attacker.getX() + attacker.getWidth() + 5;
                  result[1][2] = attacker.getY() + attacker.getHeight() - 40;
                  result[1][3] = 8;
                  attacker.stats.adjustHp(-result[1][0]);
               }

               if(result[1][0] <= 0) {
                  // Mana regeneration is used only when no life steal or reflect filled row 1. It
                  // restores manaRegenPercent of max MP, at least 1, with code 5, and stamps
                  // lastSpecialTick so it cannot repeat within the same tick.
                  if(this.tick > this.lastSpecialTick && attacker.stats.manaRegenPercent > 0) {
                     result[1][0] = attacker.stats.manaRegenPercent * attacker.stats.getMpMax() / 100;
                     if(result[1][0] <= 0) {
                        result[1][0] = 1;
                     }

                     result[1][3] = 5;
                     result[1][2] = attacker.getY() + 10;
                     if(attacker.isPlayer) {
                        result[1][1] = attacker.homeX + 5 - attacker.getWidth() / 2;
                     } else {
                        result[1][1] = attacker.getX() + attacker.getWidth() + attacker.getWidth() / 2;
                     }

                     attacker.stats.adjustMp(result[1][0]);
                     this.lastSpecialTick = this.tick;
                  } else {
                     result[1] = null;
                  }
               }
            }

            if(target.isPlayer) {
               result[0][1] = target.getX() + 5;
            } else {
               result[0][1] = target.getX() + target.getWidth() + 5;
            }

            result[0][2] = target.getY() + target.getHeight() - 40;
            // When a side effect fired, damage gets a second 0..7 bonus. That bonus comes after
            // the side-effect amount was taken, so it does not change that amount.
            if(result[1] != null && result[1][0] > 0) {
               result[0][0] += GameUtils.randomInt(0, 7);
            }

            // Immunity is checked after all bonuses so the final damage is exactly 0.
            if(target.getStatusEffect() == -1) {
               result[0][0] = 0;
               System.out.println("无敌什么药 免疫");
            }

            target.stats.adjustHp(-result[0][0]);
            if(target.stats.getHp() <= 0) {
               target.setState(4);
               target.applyState();
            } else {
               System.out.println((new StringBuffer()).append("眩晕").append(attacker.stats.stunChance).toString());
               // A hit ends an existing stun (effect 2): the target returns to state 0 with its
               // effect cleared. Otherwise a stunChance roll on a damaging hit sets state 6 and
               // effect (2, 4), and code 9 replaces a critical's 7.
               if(target.getStatusEffect() == 2) {
                  System.out.println((new StringBuffer()).append(target.getName()).append("被攻击则去掉眩晕状态").toString());
                  target.setState(0);
                  target.applyState();
                  target.setStatusEffect(0, 0);
                  refreshUnitState(attacker);
               } else if(GameUtils.randomInt(1, 100) <= attacker.stats.stunChance && result[0][0] > 0) {
                  System.out.println((new StringBuffer()).append(target.getName()).append("被攻击 定身 眩晕状态").toString());
                  result[0][3] = 9;
                  target.setState(6);
                  target.setStatusEffect(2, 4);
                  target.applyState();
               }
            }

            // The attacker leaves the attack pose for its rest, low-HP or dead state and gains 20
            // fatigue after every resolved attack, hit or miss.
            refreshUnitState(attacker);
            attacker.stats.addFatigue(20);
            return result;
         } else {
            return null;
         }
      }
   }

   
   /**
    * Per-frame driver of a single-target skill, moving through phase 0, 1 and 2. It returns null
    * until the call after the last frame has already been reached once. That call stops and resets
    * the effect, reactivates the attacker and returns applySkillEffect's single row.
    */
   public final int[][] resolveSkillAttack(Fighter attacker, Fighter defender, Limits skill, EffectPlayer effect) {
      if (phase == 0) {
         // Initialize the attack animation
         effect.init(skill.id, attacker);
         effect.configure(skill.id, 1, skill, attacker.isPlayer);

         effect.mode = EffectPlayer.modes[skill.id];
         effect.kind = EffectPlayer.kinds[skill.id];
         effect.setRunning(true);

         // Kind 5 moves the projectile only vertically, covering sprite height plus defender
         // height over the sprite's frames minus one.
         if (effect.kind == 5) {
            this.attackDelta[0] = 0;
            if (effect.sprites != null && effect.sprites[0] != null) {
               this.attackDelta[1] = (effect.sprites[0].getHeight() + defender.getHeight()) / (effect.sprites[0].getFrameCount() - 1);
            }
         }
         else {
            if (attacker.isPlayer) {
               // Player Logic
               if (effect.kind == 4) {
                  this.attackDelta[0] = (attacker.getX() - defender.getX() - defender.getWidth() - 15
                     + FightScene.heroOffsetX[attacker.getId()]) / (effect.getFrameCount() - 1);

                  this.attackDelta[1] = (-attacker.getY() + defender.getY() - 15
                     + FightScene.heroOffsetY[attacker.getId()]) / (effect.getFrameCount() - 1);

               } else if (effect.kind == 1) {
                  // Player kind 1 arcs: lift rises over frameCount / 2 - 4 frames and then
                  // descends over about half the frames. The x step uses frameCount - 5, so short
                  // effects make these divisors zero. For example, 12 frames gives divisors 7, 2
                  // and 7.
                  int lift = attacker.getY() - defender.getY() - 80 + 2 * attacker.getHeight();
                  this.attackDelta[0] = (attacker.getX() - defender.getX() - defender.getWidth() - 25)
                     / (effect.getFrameCount() - 5);
                  this.attackDelta[1] = lift / (effect.getFrameCount() / 2 - 4);
                  this.attackDelta[2] = (lift - attacker.getY() - attacker.getHeight() + defender.getY() + defender.getHeight())
                     / (effect.getFrameCount() - effect.getFrameCount() / 2 + 1);
               }
            } else {
               // Enemy Logic
               if (effect.kind == 2) {
                  int lift = attacker.getY() - defender.getY() - 40 + attacker.getHeight();
                  this.attackDelta[0] = (-attacker.getX() + defender.getX() - defender.getWidth() - 20)
                     / (effect.getFrameCount() - 1);
                  this.attackDelta[1] = lift * 2 / (effect.getFrameCount() - 1);
                  this.attackDelta[2] = lift / (effect.getFrameCount() - effect.getFrameCount() / 2);

               } else if (effect.kind == 4) {
                  this.attackDelta[0] = (-attacker.getX() + defender.getX() - 2 * attacker.getWidth()
                     + attacker.getWidth() + attacker.getWidth() / 2) / (effect.getFrameCount() - 1);

                  this.attackDelta[1] = (-attacker.getY() + defender.getY())
                     / (effect.getFrameCount() - 1);
               }
            }
         }

         effect.placeMainSprite(attacker);
         effect.placeSprite(attacker, defender, 0);
         // Setup falls straight through into the first movement step in the same call.
         phase++;
      }

      // Handle Movement frames
      if (effect.getFrame() <= effect.getFrameCount() - 2) {
         effect.stepMainSprite(attacker, attackDelta);
         effect.stepSprite(attacker, attackDelta, 0);
      }

      // Handle Hit Timing
      if (effect.getFrame() == effect.getFrameCount() - 2 && skill.effectType < 0) {
         defender.setState(3);
         defender.applyState();
      }

      // Check for end of animation or phase switch
      if (effect.getFrame() >= effect.getFrameCount() - 1 && phase == 1) {
         phase = 2;
         return null;

      } else if (effect.getFrame() >= effect.getFrameCount() - 1 && phase == 2) {
         // Animation complete, apply the skill effect
         effect.setRunning(false);
         attacker.setActive(true);
         attacker.resetOffset();
         effect.reset();
         phase = 0;

         return applySkillEffect(attacker, defender, skill);
      }

      return null;
   }

   
   /**
    * Group version of resolveSkillAttack. It returns null on every call until the closing one,
    * then returns one row per entry of targets, with null for targets that were skipped. If no
    * target is counted alive, it returns null and stays in phase 0, so nothing is started.
    */
   public final int[][] resolveGroupSkill(Fighter attacker, Fighter[] targets, Limits skill, EffectPlayer effect) {
      if(phase == 0) {
         effect.init(skill.id, attacker);
         int aliveCount = targets.length;

         for(int i = 0; i < targets.length; ++i) {
            // Only dead non-player targets reduce the count, so dead allies remain available as
            // targets for player skills such as revive.
            if(!targets[i].isPlayer && targets[i].stats.getHp() <= 0) {
               --aliveCount;
            }
         }

         if(aliveCount <= 0) {
            System.out.println("敌人都死光了 还打个毛啊");
            return null;
         }

         effect.configure(skill.id, aliveCount, skill, attacker.isPlayer);
         effect.mode = EffectPlayer.modes[skill.id];
         effect.kind = EffectPlayer.kinds[skill.id];
         effect.setRunning(true);
         this.attackPlan = new int[aliveCount][3];
         int planIndex = 0;
         if(effect.kind == 5) {
            for(int i = 0; i < targets.length; ++i) {
               if(targets[i].stats.getHp() > 0) {
                  this.attackPlan[planIndex][0] = 0;
                  if(effect.sprites != null && effect.sprites[0] != null) {
                     this.attackPlan[planIndex][1] = (effect.sprites[0].getHeight() + targets[i].getHeight()) / (effect.sprites[0].getFrameCount() - 1);
                  }

                  ++planIndex;
               }
            }
         } else if(attacker.isPlayer) {
            if(effect.kind == 4) {
               int row = 0;

               for(int i = 0; i < targets.length; ++i) {
                  if(targets[i].stats.getHp() > 0) {
                     this.attackPlan[row][0] = (attacker.getX() - targets[i].getX() - targets[i].getWidth() - 15 + FightScene.heroOffsetX[attacker.getId()]) / (effect.getFrameCount() - 1);
                     this.attackPlan[row][1] = (-attacker.getY() + targets[i].getY() - 15 + FightScene.heroOffsetY[attacker.getId()]) / (effect.getFrameCount() - 1);
                     ++row;
                  }
               }
            }
         } else if(effect.kind == 4) {
            int row = 0;

            for(int i = 0; i < targets.length; ++i) {
               if(targets[i].stats.getHp() > 0) {
                  this.attackPlan[row][0] = (-attacker.getX() + targets[i].getX() - 2 * attacker.getWidth() + targets[i].getWidth() + targets[i].getWidth() / 2) / (effect.getFrameCount() - 1);
                  this.attackPlan[row][1] = (-attacker.getY() + targets[i].getY()) / (effect.getFrameCount() - 1);
                  ++row;
               }
            }
         }

         effect.placeMainSprite(attacker);
         int stepIndex = 0;

         for(int i = 0; i < targets.length; ++i) {
            // Sprite filter: enemy targets must be alive, and player targets must be alive unless
            // the attacker is a player. The same filter and the same slot order are reused for
            // stepping and hit poses below.
            if((targets[i].isPlayer || targets[i].stats.getHp() > 0) && (attacker.isPlayer || targets[i].stats.getHp() > 0)) {
               effect.placeSprite(attacker, targets[i], stepIndex++);
            }
         }

         phase++;
      }

      if(effect.getFrame() < effect.getFrameCount() - 2) {
         // The main sprite follows the first plan row. Movement stops three frames before the end
         // here, one frame earlier than in the single-target version.
         effect.stepMainSprite(attacker, attackPlan[0]);
         int slot = 0;

         for(int i = 0; i < targets.length; ++i) {
            if((targets[i].isPlayer || targets[i].stats.getHp() > 0) && (attacker.isPlayer || targets[i].stats.getHp() > 0)) {
               effect.stepSprite(attacker, attackPlan[slot], slot++);
            }
         }
      }

      if(effect.getFrame() == effect.getFrameCount() - 2) {
         for(int i = 0; i < targets.length; ++i) {
            if((targets[i].isPlayer || targets[i].stats.getHp() > 0) && (attacker.isPlayer || targets[i].stats.getHp() > 0) && skill.effectType < 0) {
               targets[i].setState(3);
               targets[i].applyState();
            }
         }
      }

      if(effect.getFrame() >= effect.getFrameCount() - 1 && phase == 1) {
         phase = 2;
         return null;
      } else if(effect.getFrame() >= effect.getFrameCount() - 1 && phase == 2) {
         effect.setRunning(false);
         attacker.setActive(true);
         attacker.resetOffset();
         effect.reset();
         phase = 0;
         // Results are indexed by target position, not by slot, so callers can pair results[i]
         // with targets[i].
         int[][] results = new int[targets.length][4];
         int slot = 0;
         int charged = 0;

         for(int i = 0; i < targets.length; ++i) {
            if(attacker.isPlayer && !targets[i].isPlayer && targets[i].stats.getHp() <= 0) {
               results[slot] = null;
            } else if(!attacker.isPlayer && targets[i].isPlayer && targets[i].stats.getHp() <= 0) {
               results[slot] = null;
            } else {
               // applySkillEffect charges the player's skill cost once per target, so every target
               // after the first is refunded here. With three targets, three costs are deducted
               // and two refunded, leaving a net cost of one.
               if(charged++ > 0 && attacker.isPlayer) {
                  attacker.stats.adjustMp(skill.getCost(attacker.stats.skillLevels[skill.id]));
               }

               results[slot] = this.applySkillEffect(attacker, targets[i], skill)[0];
            }

            ++slot;
         }

         return results;
      } else {
         return null;
      }
   }

   
   /**
    * Called once per frame for all units. When a unit's animation reaches its last frame it is
    * returned to a rest state through refreshUnitState, then every unit's frame is advanced. State
    * 2 and state 10 do this only for players and state 11 only for enemies. Dying enemies (state
    * 4) are deactivated instead.
    */
   public final void applyTurnEffects(Fighter[] units) {
      if(units == null) {
         return;
      }
      for(int i = 0; i < units.length; ++i) {
         switch(units[i].getState()) {
         case 1:
            if(units[i].getFrame() >= units[i].getFrameCount() - 1) {
               refreshUnitState(units[i]);
            }
            break;
         case 2:
            if(units[i].isPlayer && units[i].getState() == 2 && units[i].getFrame() >= units[i].getFrameCount() - 1) {
               refreshUnitState(units[i]);
            }
            break;
         case 3:
         case 12:
            if(units[i].getFrame() >= units[i].getFrameCount() - 1) {
               refreshUnitState(units[i]);
            }
            break;
         case 4:
            if(units[i].getFrame() >= units[i].getFrameCount() - 1 && !units[i].isPlayer) {
               units[i].setActive(false);
            }
            break;
         case 10:
            if(units[i].getFrame() >= units[i].getFrameCount() - 1 && units[i].isPlayer) {
               refreshUnitState(units[i]);
            }
            break;
         case 11:
            if(units[i].getFrame() >= units[i].getFrameCount() - 1 && !units[i].isPlayer) {
               refreshUnitState(units[i]);
            }
            break;
         case 15:
            // State 15 counts calls and switches to death once the pre-increment timer exceeds
            // timeLimit. For example, with timeLimit 3 the fifth call triggers it.
            if(units[i].timer++ > units[i].timeLimit) {
               units[i].timer = 0;
               units[i].setState(4);
               units[i].applyState();
            }
         }

         units[i].nextFrame();
      }

   }

   
   /**
    * Applies a skill to one target and returns {amount, popup x, popup y, display code}. A player
    * caster pays the skill cost on every call, and a target left at 0 HP or below is switched to
    * state 4.
    */
   private int[][] applySkillEffect(Fighter caster, Fighter target, Limits skill) {
      int[][] result = new int[1][4];
      switch(skill.effectType) {
      case -5:
         // Effect -5 takes the target down to exactly 1 HP and shows state 5.
         result[0][0] = target.stats.getHp() - 1;
         target.stats.adjustHp(-result[0][0]);
         target.setState(5);
         break;
      case -4:
      case -3:
      case -2:
         target.setState(3);
        break;
      case -1:
         if(caster.isPlayer) {
            // A player damage skill uses the same dodge formula as a normal attack. A critical
            // deals 2 * (skill effect + attack) with code 7; a normal hit deals effect + attack,
            // at least 1. An enemy caster's damage skill simply deals its attack stat.
            if(GameUtils.randomInt(1, 100) <= target.stats.getDodge() * (100 - caster.stats.hitBonus) / 100) {
               result[0][0] = 0;
               target.setState(12);
               System.out.println("使用技能 敌人 躲闪");
            } else if(GameUtils.randomInt(1, 100) <= caster.stats.getCritical()) {
               result[0][0] = 2 * (skill.getEffect(caster.stats.skillLevels[skill.id], caster.stats) + caster.stats.getAttack());
               result[0][3] = 7;
               FightScene.redFlash = true;
               caster.setState(16);
               System.out.println("使用技能 玩家暴击");
            } else {
               result[0][0] = skill.getEffect(caster.stats.skillLevels[skill.id], caster.stats) + caster.stats.getAttack();
               if(result[0][0] <= 0) {
                  result[0][0] = 1;
               }

               result[0][3] = 0;
               target.setState(3);
            }
         } else {
            result[0][0] = caster.stats.getAttack();
            if(result[0][0] <= 0) {
               result[0][0] = 1;
            }

            result[0][3] = 0;
            target.setState(3);
         }

         if(target.getStatusEffect() == -1) {
            result[0][0] = 0;
         }

         target.stats.adjustHp(-result[0][0]);
         break;
      case 0:
         if(!caster.isPlayer) {
            // Healing from an enemy caster restores a fifth of the target's max HP plus 1..7; from
            // a player it restores the skill effect plus 1..7.
            result[0][0] = target.stats.getHpMax() / 5 + GameUtils.randomInt(1, 7);
         } else {
            result[0][0] = skill.getEffect(caster.stats.skillLevels[skill.id], caster.stats) + GameUtils.randomInt(1, 7);
         }

         result[0][3] = 1;
         target.stats.adjustHp(result[0][0]);
         refreshUnitState(target);
         break;
      case 2:
         // The defense buff is a percent of defense without the current bonus, and it replaces
         // defenseBonus instead of adding to it. Effect 20 on base defense 50 gives 10. Duration
         // is stored negative for tickStatus, and a dead target gets 0.
         result[0][0] = skill.getEffect(caster.stats.skillLevels[skill.id], caster.stats) * (target.stats.getDefense() - target.stats.defenseBonus) / 100;
         result[0][3] = 3;
         if(target.stats.getHp() <= 0) {
            result[0][0] = 0;
         }

         target.defenseBuffTurns = -skill.duration;
         System.out.println((new StringBuffer()).append("加防 原来").append(target.stats.getDefense()).toString());
         target.stats.defenseBonus = result[0][0];
         System.out.println((new StringBuffer()).append("加防 变为").append(target.stats.getDefense()).toString());
         refreshUnitState(target);
         break;
      case 3:
         // Same rule as the defense buff, applied to attack and attackBonus.
         result[0][0] = skill.getEffect(caster.stats.skillLevels[skill.id], caster.stats) * (target.stats.getAttack() - target.stats.attackBonus) / 100;
         result[0][3] = 2;
         if(target.stats.getHp() <= 0) {
            result[0][0] = 0;
         }

         System.out.println((new StringBuffer()).append("加攻 原来").append(target.stats.getAttack()).toString());
         target.attackBuffTurns = -skill.duration;
         target.stats.attackBonus = result[0][0];
         System.out.println((new StringBuffer()).append("加攻 变为").append(target.stats.getAttack()).toString());
         refreshUnitState(target);
         break;
      case 4:
         result[0][3] = 4;
         refreshUnitState(target);
         break;
      case 5:
         target.revive();
         target.setState(0);
         result[0][3] = 11;
      }

      if(target.isPlayer) {
         result[0][1] = target.getX() + target.getWidth() / 2 - 10;
      } else {
         result[0][1] = target.getX() + target.getWidth() + target.getWidth() / 2;
      }

      result[0][2] = target.getY() + 10;
      if(target.stats.getHp() <= 0) {
         target.setState(4);
      }

      if(caster.isPlayer) {
         caster.stats.adjustMp(-skill.getCost(caster.stats.skillLevels[skill.id]));
      }

      target.applyState();
      return result;
   }

   
   /**
    * Returns the id of the first pool entry whose requiredLevel equals level exactly and whose
    * kind matches a random kind from GameUtils.randomInt(0, 5). It returns -1 when level is 0 or
    * less, or when no entry matches.
    */
   public static int findItemId(int level, Equipment[] pool) {
      if(level <= 0) {
         return -1;
      } else {
         int kind = GameUtils.randomInt(0, 5);

         for(int i = 0; i < pool.length; ++i) {
            if(pool[i].requiredLevel == level && kind == pool[i].kind) {
               return pool[i].id;
            }
         }

         return -1;
      }
   }

   
   /**
    * Prefix above 5 uses column 1 of titles[prefix - 6] and no bonus. Otherwise it uses column 0
    * of titles[prefix] followed by "+bonus". The callers below pass prefixIndex - 1, so prefix 6
    * arrives as 5 and reads titles[5][0] with "+1".
    */
   private static String formatPrefixedName(int prefix, int bonus, String name) {
      return prefix > 5? (new StringBuffer()).append(Equipment.titles[prefix - 6][1]).append(name).toString() : (new StringBuffer()).append(Equipment.titles[prefix][0]).append(name).append("+").append(bonus).toString();
   }

   
   /**
    * Adds up to three item ids (values of 0 or less are ignored) to the inventory and appends one
    * display line per distinct item to rewardLog. Category 0 is potions and category 1 is gear
    * with random prefixes; any other category does nothing.
    */
   public final void grantReward(int itemId1, int itemId2, int itemId3, Vector rewardLog, int category, GameState inventory) {
      System.out.println((new StringBuffer()).append("t").append(category).append("id1").append(itemId1).append("id2").append(itemId2).append("id3").append(itemId3).toString());
      switch(category) {
      case 0:
         String potionHeader = "获得药品：";
         if(itemId1 > 0) {
            inventory.addToSlot(inventory.findCard(itemId1), 1, 0, 0, 0);
         }

         if(itemId2 > 0) {
            inventory.addToSlot(inventory.findCard(itemId2), 1, 0, 0, 0);
         }

         if(itemId3 > 0) {
            inventory.addToSlot(inventory.findCard(itemId3), 1, 0, 0, 0);
         }

         // Duplicate grouping checks all three ids equal, then id1 == id2, then id1 == id3. When
         // only id2 == id3 match, they are logged as two separate X1 lines in the order id2, id1,
         // id3.
         if(itemId1 == itemId2 && itemId1 == itemId3 && itemId2 > 0) {
            rewardLog.addElement(potionHeader + inventory.findItemName(category, itemId1) + "X3");
            System.out.println((new StringBuffer()).append(potionHeader).append(inventory.findItemName(category, itemId1)).append("X3").toString());
         } else if(itemId1 == itemId2 && itemId2 > 0) {
            rewardLog.addElement(potionHeader + inventory.findItemName(category, itemId1) + "X2");
            System.out.println((new StringBuffer()).append(potionHeader).append(inventory.findItemName(category, itemId1)).append("X2").toString());
            if(itemId3 > 0) {
               rewardLog.addElement(potionHeader + inventory.findItemName(category, itemId3) + "X1");
               System.out.println((new StringBuffer()).append(potionHeader).append(inventory.findItemName(category, itemId3)).append("X1").toString());
            }
         } else if(itemId1 == itemId3 && itemId3 > 0) {
            rewardLog.addElement(potionHeader + inventory.findItemName(category, itemId1) + "X2");
            System.out.println((new StringBuffer()).append(potionHeader).append(inventory.findItemName(category, itemId1)).append("X2").toString());
            if(itemId2 > 0) {
               rewardLog.addElement(potionHeader + inventory.findItemName(category, itemId2) + "X1");
               System.out.println((new StringBuffer()).append(potionHeader).append(inventory.findItemName(category, itemId2)).append("X1").toString());
            }
         } else {
            if(itemId2 > 0) {
               rewardLog.addElement(potionHeader + inventory.findItemName(category, itemId2) + "X1");
               System.out.println((new StringBuffer()).append(potionHeader).append(inventory.findItemName(category, itemId2)).append("X1").toString());
            }

            if(itemId1 > 0) {
               rewardLog.addElement(potionHeader + inventory.findItemName(category, itemId1) + "X1");
               System.out.println((new StringBuffer()).append(potionHeader).append(inventory.findItemName(category, itemId1)).append("X1").toString());
            }

            if(itemId3 > 0) {
               rewardLog.addElement(potionHeader + inventory.findItemName(category, itemId3) + "X1");
               System.out.println((new StringBuffer()).append(potionHeader).append(inventory.findItemName(category, itemId3)).append("X1").toString());
            }
         }
         break;
      case 1:
         String gearHeader = "获得装备：";
         int rank;
         int prefixIndex;
         int roll;
         if(itemId1 > 0) {
            // The first gear roll's range is divided by defenseLevel using integer division, which
            // must not be zero. For example, defenseLevel 2 limits rolls to 0..25, so only ranks 1
            // to 4 can occur there; the second and third items always roll 0..50.
            roll = GameUtils.randomInt(0, 50 / com.GameMainCanvas.defenseLevel);
            if((rank = rankFromValue(roll)) > 0) {
               System.out.println((new StringBuffer()).append("获得前缀装备").append(rank).toString());
               prefixIndex = GameUtils.randomInt(1, 5);
               // Rank 8 becomes prefix 6 with rank 1; otherwise the prefix is a random 1..5 and
               // the rank is kept.
               if(rank == 8) {
                  prefixIndex = 6;
                  rank = 1;
               }

               inventory.addToSlot(inventory.findItem(1, itemId1), 0, prefixIndex, rank, 0);
               rewardLog.addElement(gearHeader + formatPrefixedName(prefixIndex - 1, rank, inventory.findItemName(1, itemId1)) + "X1");
               System.out.println((new StringBuffer()).append(gearHeader).append(formatPrefixedName(prefixIndex - 1, rank, inventory.findItemName(1, itemId1))).append("X1").toString());
            } else {
               rewardLog.addElement(gearHeader + inventory.findItemName(category, itemId1) + "X1");
               inventory.addToSlot(inventory.findItem(1, itemId1), 0, 0, 0, 0);
            }
         }

         if(itemId2 > 0) {
            roll = GameUtils.randomInt(0, 50);
            if((rank = rankFromValue(roll)) > 0) {
               System.out.println((new StringBuffer()).append("获得前缀装备").append(rank).toString());
               prefixIndex = GameUtils.randomInt(1, 5);
               if(rank == 8) {
                  prefixIndex = 6;
                  rank = 1;
               }

               inventory.addToSlot(inventory.findItem(1, itemId2), 0, prefixIndex, rank, 0);
               rewardLog.addElement(gearHeader + formatPrefixedName(prefixIndex - 1, rank, inventory.findItemName(1, itemId2)) + "X1");
               System.out.println((new StringBuffer()).append(gearHeader).append(formatPrefixedName(prefixIndex - 1, rank, inventory.findItemName(1, itemId2))).append("X1").toString());
            } else {
               inventory.addToSlot(inventory.findItem(1, itemId2), 0, 0, 0, 0);
               rewardLog.addElement(gearHeader + inventory.findItemName(category, itemId2) + "X1");
            }
         }

         if(itemId3 > 0) {
            roll = GameUtils.randomInt(0, 50);
            if((rank = rankFromValue(roll)) > 0) {
               prefixIndex = GameUtils.randomInt(1, 5);
               if(rank == 8) {
                  prefixIndex = 6;
                  rank = 1;
               }

               inventory.addToSlot(inventory.findItem(1, itemId3), 0, prefixIndex, rank, 0);
               rewardLog.addElement(gearHeader + formatPrefixedName(prefixIndex - 1, rank, inventory.findItemName(1, itemId3)) + "X1");
               System.out.println((new StringBuffer()).append(gearHeader).append(formatPrefixedName(prefixIndex - 1, rank, inventory.findItemName(1, itemId3))).append("X1").toString());
            } else {
               inventory.addToSlot(inventory.findItem(1, itemId3), 0, 0, 0, 0);
               rewardLog.addElement(gearHeader + inventory.findItemName(category, itemId3) + "X1");
            }
         }
      default:
         break;
      }

   }

   
   /**
    * Maps a roll to a prefix rank: 36 gives 8, 34-35 give 7, 31-33 give 6, 27-30 give 5, 22-26
    * give 4, 16-21 give 3, 9-15 give 2 and 1-8 give 1. A value of 0, any negative value and
    * anything from 37 up give 0, meaning no prefix; with a 0..50 roll that is 15 of the 51 values.
    */
   private static int rankFromValue(int value) {
      int rank = 0;
      if(value == 36) {
         rank = 8;
      } else if(value < 36 && value >= 34) {
         rank = 7;
      } else if(value < 34 && value >= 31) {
         rank = 6;
      } else if(value < 31 && value >= 27) {
         rank = 5;
      } else if(value < 27 && value >= 22) {
         rank = 4;
      } else if(value < 22 && value >= 16) {
         rank = 3;
      } else if(value < 16 && value >= 9) {
         rank = 2;
      } else if(value < 9 && value > 0) {
         rank = 1;
      }
      return rank;
   }

   
   /**
    * Puts a unit into the pose that matches its HP: 4 when dead, otherwise a rest state. For
    * example, with a low-HP percentage of 30 and max HP 200, a player at 60 HP or less takes state
    * 14.
    */
   public static void refreshUnitState(Fighter unit) {
      if(unit.stats.getHp() <= 0) {
         unit.setState(4);
         unit.applyState();
      } else {
         // Player units at or below the low-HP percentage switch to state 14
         if(unit.stats.getHp() > 0
            && unit.stats.getHp() <= PlayerStats.lowHpPercent * unit.stats.getHpMax() / 100
            && unit.isPlayer) {
            unit.setState(14);
         } else {
            unit.setState(0);
         }
         unit.applyState();
      }
   }

   
   /**
    * Returns true for an empty array as well.
    */
   public static boolean isAllDead(Fighter[] units) {
      for(int i = 0; i < units.length; ++i) {
         if(units[i].stats.getHp() > 0) {
            return false;
         }
      }

      return true;
   }

   
   /**
    * Scans learned slots (level above 0) in index order and returns the id of the first skill
    * matching the search type, or -1. The search types are: 1 = effect -1 with variant 0, 2 =
    * effect -1 with variant 1, 3 = effect 0, 4 = effect 5, and 5 = effect -5. skillLevels and
    * getSkills() are indexed by the same position.
    */
   private static int findSkillId(int[] skillLevels, int type, GameState inventory) {
      for(int i = 0; i < skillLevels.length; ++i) {
         if(skillLevels[i] > 0) {
            switch(type) {
            case 1:
               if(inventory.getSkills()[i].effectType == -1 && inventory.getSkills()[i].variant == 0) {
                  return inventory.getSkills()[i].id;
               }
               break;
            case 2:
               if(inventory.getSkills()[i].effectType == -1 && inventory.getSkills()[i].variant == 1) {
                  return inventory.getSkills()[i].id;
               }
               break;
            case 3:
               if(inventory.getSkills()[i].effectType == 0) {
                  System.out.println((new StringBuffer()).append("pack.getTrick()[i].id").append(inventory.getSkills()[i].id).toString());
                  return inventory.getSkills()[i].id;
               }
               break;
            case 4:
               if(inventory.getSkills()[i].effectType == 5) {
                  return inventory.getSkills()[i].id;
               }
               break;
            case 5:
               if(inventory.getSkills()[i].effectType == -5) {
                  return inventory.getSkills()[i].id;
               }
            }
         }
      }

      return -1;
   }

   
   /**
    * Returns {skill id or -1 for a plain attack, target, actorIndex}. Targets 0 and above are
    * player indexes, 100 means all, and -(n + 1) means enemy n. Outside a scripted boss turn the
    * choice is always a plain attack.
    */
   public final int[] chooseEnemyAction(Fighter[] players, Fighter[] enemies, int actorIndex, GameState inventory) {
      int[] result = new int[]{-2, -1, -1};
      int lowestHp = players[0].stats.getHp();
      int chosenTarget = 0;

      // Walks the living players: GameUtils.randomInt(0, 2) returning 0 picks the current one
      // immediately, as does HP below the last seen value. Otherwise the current one is remembered
      // and the scan moves on. For example, with HP {50, 30} and no random pick, index 1 is chosen
      // because 30 is below 50. If every player is dead, index 0 is returned.
      for(int i = 0; i < players.length; ++i) {
         if(players[i].stats.getHp() > 0) {
            if(GameUtils.randomInt(0, 2) == 0 && players[i].stats.getHp() > 0) {
               chosenTarget = i;
               break;
            }

            if(players[i].stats.getHp() < lowestHp && lowestHp > 0) {
               chosenTarget = i;
               break;
            }

            lowestHp = players[i].stats.getHp();
            chosenTarget = i;
         }
      }

      result[0] = -1;
      result[1] = chosenTarget;
      result[2] = actorIndex;
      if(FightScene.isBossFight && this.attackSequence != null && enemies[actorIndex].stats.skillLevels != null) {
         // The script loops back to index 1 rather than 0, and the mana-regeneration stamp is
         // reset with it.
         if(this.tick >= this.attackSequence.length) {
            this.lastSpecialTick = 1;
            this.tick = 1;
         }

         switch(this.attackSequence[this.tick]) {
         case 0:
            System.out.println("普攻");
            break;
         case 1:
            System.out.println("单体技能攻击");
            result[0] = findSkillId(enemies[actorIndex].stats.skillLevels, 1, inventory);
            break;
         case 2:
            System.out.println("群攻攻");
            result[0] = findSkillId(enemies[actorIndex].stats.skillLevels, 2, inventory);
            if(result[0] >= 0) {
               result[1] = 100;
            }

            if(result[0] >= 0) {
               FightScene.redFlash = true;
            }
            break;
         case 3:
            if(0 < players.length) {
               result[0] = findSkillId(enemies[actorIndex].stats.skillLevels, 3, inventory);
               System.out.println("加血");
               if(result[0] >= 0) {
                  // Self-heal encodes the acting enemy as a negative target. If no healing skill
                  // is learned, the player chosen above stays the target of a plain attack.
                  result[1] = -(actorIndex + 1);
               }
            }
            break;
         case 4:
            // Only the first dead enemy is considered; if no revive skill is learned, the loop
            // still stops there and the action stays a plain attack.
            for(int i = 0; i < enemies.length; ++i) {
               if(enemies[i].stats.getHp() <= 0) {
                  result[0] = findSkillId(enemies[actorIndex].stats.skillLevels, 4, inventory);
                  if(result[0] >= 0) {
                     System.out.println("boss 是用复活技能");
                     result[1] = -(i + 1);
                  }
                  break;
               }
            }
            break;
         case 5:
            System.out.println("即死");
            result[0] = findSkillId(enemies[actorIndex].stats.skillLevels, 5, inventory);
            if(result[0] >= 0) {
               FightScene.redFlash = true;
               result[1] = 100;
            }
         }
      }

      return result;
   }

   
   /**
    * Installs the boss script read by chooseEnemyAction. tick is not reset here, so an index
    * beyond the new length is wrapped on the next read.
    */
   public final void setAttackSequence(int[] attackSequence) {
      this.attackSequence = attackSequence;
   }

}
