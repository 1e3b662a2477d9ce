/*
 * Models every world object built from a stage record: the hero, enemies and bosses, doors, event
 * zones, script figures and attached effects. update dispatches on layer and kind. The hero reads
 * keys, casts skills and strikes in front of itself, enemies chase and attack inside fixed ranges,
 * and doors and zones fire flow events or level changes when the hero's box overlaps theirs.
 * preUpdate advances animation, pins effects to their owner and rebuilds the feet-based box that
 * combat and triggers test. Static fields hold state shared by all actors, such as the hero's
 * invulnerability, combo step and current boss, and resetStatics clears them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A world object. A stage record is a type followed by its values (all s16):
 * 0 hero {0,id,x,y}; 1-3 enemy/boss {t,id,x,y,hp,attack,defense,exp,essence};
 * 4 door {4,id,x,y,w,h,direction,targetLevelId(-1 arrival only, 999 world map),targetDoorId};
 * 5 event zone {5,id,x,y,w,h} (fires the type 2 flow event); 6 figure {6,id,x,y}.
 * x,y is the feet point for figures and the top-left corner for doors and zones.
 */
public final class Actor {
    // states (scripts set them with op 2)
    static final int IDLE = 0;
    static final int MOVE = 1;
    static final int ATTACK = 2;
    static final int HURT = 3;
    static final int DEAD = 9;
    // actions; 3 is the neutral pose scripts and the revive use, 98 the level-up pose
    static final int STAND = 3;
    static final int WALK = 4;
    static final int SWING = 5;
    static final int HIT = 6;
    static final int FALL = 7;
    static final int CAST = 8;
    static final int LEVEL_UP = 98;
    // facing 0 up, 1 down, 2 right, 3 left (as enterLevel sets it)
    private static final int[] DX = {0, 0, 1, -1};
    private static final int[] DY = {-1, 1, 0, 0};
    /**
     * Each entry joins two key masks so either key moves that way; the index matches DX/DY and
     * becomes the facing.
     */
    private static final int[] MOVE_KEYS = {4096 | 4, 8192 | 256, 32768 | 64, 16384 | 16};
    /**
     * Index i is the quick slot handed to findBuyableIndex.
     */
    private static final int[] SKILL_KEYS = {2, 8, 128, 512};

    public static Actor altar;
    public static Actor lastHitEnemy;
    public static Actor currentBoss;
    public static Actor queuedEvent;
    public static Actor pendingTarget;
    public static Actor pet;
    public static Actor pendingSpawn;
    // a scene change was started by a door
    public static boolean doorTransition;
    // camera focus mode 4 holds the hero for the tick
    public static boolean skipTick;
    // hero invulnerability, lowered once per rendered frame by GameScreen
    public static int stunTimer;
    public static int hitCounter;
    public static int attackStep;
    public static int attackTimer;
    public static int killCount;
    public static int pillarIndex;

    public int x;
    public int y;
    public int vx;
    public int vy;
    public int subX;
    public int depth;
    public int id;
    public int kind;
    public int layer;
    public int flags;
    public int state;
    public int updateLevel;
    public int slot;
    public int direction;
    /**
     * New actors face down.
     */
    public int facing = 1;
    public short[] bounds;
    /**
     * Left, top, right, bottom in world pixels.
     */
    public short[] hitBox = new short[4];
    public short[] cameraAnchor;
    public Actor attachment;
    public Actor link;
    public int action;
    public int sceneId = -1;
    /**
     * -1 draws nothing.
     */
    private int sprite = -1;
    private int anim;
    private int animTick;
    private int timer;
    private int hp;
    private int power;
    private int guard;
    private int exp;
    private int essence;
    private int targetLevel;
    private int targetDoor;
    private int offsetX;
    private int offsetY;

    Actor(short[] values) {
        int type = values[0];
        id = values[1];
        x = values[2];
        y = values[3];
        kind = type;
        // Types past the sprite table keep sprite -1 and are never drawn.
        if(type < Renderable.objectSpriteIndex.length) {
            sprite = Renderable.objectSpriteIndex[type];
        }
        // bounds shares the hitBox array, so every later hitBox write shows through bounds.
        bounds = hitBox;
        switch(type) {
            case 0:
                layer = 0;
                break;
            case 1:
            case 2:
            case 3:
                layer = 1;
                hp = values[4];
                power = values[5];
                guard = values[6];
                exp = values[7];
                essence = values[8];
                break;
            // Doors fall through into case 5 to get layer 2 and their rectangle; a door at
            // (100,40) with w 32, h 16 gets box 100,40,132,56.
            case 4:
                direction = values[6];
                targetLevel = values[7];
                targetDoor = values[8];
            case 5:
                layer = 2;
                hitBox[0] = (short)x;
                hitBox[1] = (short)y;
                hitBox[2] = (short)(x + values[4]);
                hitBox[3] = (short)(y + values[5]);
                // Returning skips setAction and preUpdate, so the rectangle stays fixed for the
                // object's life.
                return;
            case 6:
                layer = 1;
                break;
            default:
                // Unknown types also return early and get no action or box.
                slot = -99;
                return;
        }
        // Sets the stand animation and the first body box, so a new actor can be hit or drawn
        // before its first update.
        setAction(STAND);
        preUpdate();
    }

    // a figure spawned by an event script; it joins the world so it is drawn
    Actor(int objectId) {
        // Starts at 0,0 as a figure and joins GameScreen's object list at once.
        this(new short[]{6, (short)objectId, 0, 0});
        flags |= 16;
        GameScreen.addObject(this);
    }

    static void resetStatics() {
        altar = null;
        lastHitEnemy = null;
        currentBoss = null;
        queuedEvent = null;
        pendingTarget = null;
        pet = null;
        pendingSpawn = null;
        doorTransition = false;
        skipTick = false;
        stunTimer = 0;
        hitCounter = 0;
        attackStep = 0;
        attackTimer = 0;
        killCount = 0;
        pillarIndex = 0;
    }

    static boolean isAlive(Actor actor) {
        return actor != null && actor.state != DEAD;
    }

    void update() {
        // Effects are driven only by preUpdate.
        if(link != null) {
            return;
        }
        if(layer == 0) {
            updateHero();
        } else if(kind >= 1 && kind <= 3) {
            updateEnemy();
        } else if(layer == 2) {
            Actor hero = GameScreen.player;
            // A trigger fires only when no door transition runs and a living hero overlaps the
            // rectangle.
            if(doorTransition || !isAlive(hero) || !TrigResourceUtil.rectsIntersect(hero.hitBox, hitBox)) {
                return;
            }
            if(kind == 5) {
                triggerFlow(2);
            } else if(targetLevel != -1) {
                // the same steps as event op 12: state 10 resolves the level id (999 = world map)
                doorTransition = true;
                hero.resetMotion();
                GameScreen.spawnLevelId = targetLevel;
                GameScreen.spawnDoorId = targetDoor;
                GameScreen2.requestState(10);
                ScreenEffects.startTransition(6, hero.direction, -1);
            }
        }
    }

    /**
     * Runs every frame, in cutscenes too: advances the animation and refreshes the body box.
     * An effect (link set) follows its owner and detaches when its time is up.
     */
    void preUpdate() {
        ++animTick;
        if(link != null) {
            x = link.x + offsetX;
            y = link.y + offsetY;
            // The effect detaches only while it is still its owner's attachment, so an older
            // effect running out does not drop a newer one.
            if(--timer <= 0 && link.attachment == this) {
                link.attachment = null;
            }
            return;
        }
        if(layer != 2) {
            // A 16x28 box above the feet; feet at (100,200) give 92,172,108,200.
            hitBox[0] = (short)(x - 8);
            hitBox[1] = (short)(y - 28);
            hitBox[2] = (short)(x + 8);
            hitBox[3] = (short)y;
        }
        // 0 when near the camera, 2 otherwise.
        updateLevel = isNearCamera() ? 0 : 2;
    }

    void draw(Graphics graphics) {
        Sprite sheet;
        if(sprite < 0 || (sheet = GameScreen.spriteBank[sprite]) == null) {
            return;
        }
        // the hero blinks while invulnerable
        if(layer == 0 && stunTimer > 0 && state != DEAD && (animTick & 1) != 0) {
            return;
        }
        // The frame loops with animTick; facing 3 passes flag 2, every other facing passes 0.
        sheet.drawFrameOffset(graphics, anim, animTick % sheet.frameCount(anim), x, y, facing == 3 ? 2 : 0, GameScreen.cameraX, GameScreen.cameraY);
    }

    // doors and zones (layer 2) count as near when their rectangle overlaps the area around the camera
    boolean isNearCamera() {
        if(layer == 2) {
            return nearCamera(hitBox[0], hitBox[1], hitBox[2], hitBox[3]);
        }
        // The hero always counts as near.
        return this == GameScreen.player || nearCamera(x, y, x, y);
    }

    private static boolean nearCamera(int left, int top, int right, int bottom) {
        // The area runs from 96 px before the camera to 416 px past it on both axes; with cameraX
        // 0 a point needs x between -96 and 416, both exclusive.
        return right > GameScreen.cameraX - 96 && left < GameScreen.cameraX + 416 && bottom > GameScreen.cameraY - 96 && top < GameScreen.cameraY + 416;
    }

    void setPos(int px, int py) {
        x = px;
        y = py;
        // subX follows x here as in move.
        subX = px;
    }

    void setState(int value) {
        state = value;
        timer = 0;
        // IDLE and any unlisted state give STAND; setAction also restarts timer.
        setAction(value == MOVE ? WALK : value == ATTACK ? SWING : value == HURT ? HIT : value == DEAD ? FALL : STAND);
    }

    boolean isStateInRange(int first) {
        // True for the five states first through first + 4.
        return state >= first && state < first + 5;
    }

    void addFlag(int flag) {
        flags |= flag;
    }

    void clearFlag(int flag) {
        flags &= ~flag;
    }

    void resetMotion() {
        vx = 0;
        vy = 0;
    }

    void clearRefs() {
        attachment = null;
        link = null;
    }

    void setAction(int value) {
        action = value;
        timer = 0;
        // sprite animations: 0 stand, 1 walk, 2 attack, 3 hurt
        anim = value == WALK ? 1 : value == SWING || value == CAST ? 2 : value == HIT || value == FALL ? 3 : 0;
    }

    void stopAction() {
        resetMotion();
        attackStep = 0;
        attackTimer = 0;
        // A dead actor stays dead.
        if(state != DEAD) {
            state = IDLE;
        }
    }

    void startAction() {
        timer = 0;
        animTick = 0;
    }

    void setAlive(boolean alive) {
        if(alive) {
            // Reviving gives the shared invulnerability 30 ticks.
            stunTimer = 30;
            setState(IDLE);
        } else {
            setState(DEAD);
        }
    }

    /**
     * Attaches an effect playing animation effectAnim of sprite slot sheet at (dx,dy) from this
     * actor for time frames; effectAction is the effect's own action id.
     */
    void showEffect(int effectAction, int sheet, int effectAnim, int time, int dx, int dy) {
        Actor effect = new Actor(new short[]{6, -1, 0, 0});
        effect.action = effectAction;
        effect.sprite = sheet;
        effect.anim = effectAnim;
        effect.timer = time;
        effect.offsetX = dx;
        effect.offsetY = dy;
        effect.link = this;
        effect.depth = depth + 1;
        // Runs once now so the effect starts at owner + offset before its first draw.
        effect.preUpdate();
        // Replaces any earlier attachment; the old effect keeps its link.
        attachment = effect;
    }

    private static void triggerFlow(int type) {
        if(!EventPlayer.isActive() && GameScreen.levelIndex < ItemData.storyFlow.length) {
            EventPlayer.triggerEvent(type);
        }
    }

    private void updateHero() {
        // skill timers; a running buff (column 3 = 1) changes the stats while it lasts
        for(int i = 0; i < GameScreen2.skillCooldowns.length; ++i) {
            // When a buff's timer reaches 0 the stats are recomputed so its bonus ends;
            // calcDefense adds skill 6 only while its timer is above 0.
            if(GameScreen2.skillCooldowns[i] > 0 && --GameScreen2.skillCooldowns[i] == 0 && Renderable.skillInfo[i][3] == 1) {
                GameScreen2.refreshStats(false);
            }
        }
        if(state == DEAD) {
            // After 16 ticks dead, state 12 opens the game-over screen.
            if(++timer == 16) {
                GameScreen2.requestState(12);
            }
            return;
        }
        if(action == LEVEL_UP) {
            // The level-up pose holds until GameScreen2 clears levelUpPlaying.
            if(GameScreen2.levelUpPlaying) {
                return;
            }
            setAction(STAND);
        }
        if(doorTransition || skipTick) {
            // skipTick holds the hero for one tick only.
            skipTick = false;
            return;
        }
        // If the flow event starts here, the hero does nothing more this tick.
        triggerFlow(1);
        if(EventPlayer.isActive()) {
            return;
        }
        if(attackTimer > 0 && --attackTimer == 0) {
            attackStep = 0;
        }
        ++timer;
        if(state == HURT) {
            // Knockback runs for five ticks: timer 1 to 5 each move, and 5 ends it.
            move(vx, vy);
            if(timer > 4) {
                setState(IDLE);
            }
            return;
        }
        if(state == ATTACK) {
            resetMotion();
            // The blow lands on tick 3 and the hero stays locked until tick 7.
            if(timer == 3) {
                strikeFront();
            }
            if(timer < 7) {
                return;
            }
            setState(IDLE);
        }
        // Attack is read before skills and movement, so it wins a shared press.
        if(KeyState.wasPressed(262144 | 32)) {
            // presses inside the chain window build a three-hit combo; the third hits harder
            attackStep = attackTimer > 0 ? (attackStep + 1) % 3 : 0;
            // Each press reopens the 14-tick window; a fourth chained press wraps to step 0.
            attackTimer = 14;
            setState(ATTACK);
            return;
        }
        for(int i = 0; i < 4; ++i) {
            int skill;
            // -1 covers an empty slot, a running skill or too little MP, so the press is ignored;
            // the first usable slot wins.
            if(KeyState.wasPressed(SKILL_KEYS[i]) && (skill = GameScreen2.findBuyableIndex(i)) != -1) {
                castSkill(skill);
                return;
            }
        }
        int dx = 0;
        int dy = 0;
        // Held keys add up, so up plus right gives dx 4, dy -4, and the last held index sets
        // facing, here 2.
        for(int i = 0; i < 4; ++i) {
            if(KeyState.isHeld(MOVE_KEYS[i])) {
                dx += DX[i] * 4;
                dy += DY[i] * 4;
                facing = i;
            }
        }
        // direction copies facing even when standing still.
        direction = facing;
        if(dx == 0 && dy == 0) {
            resetMotion();
            if(state != IDLE) {
                setState(IDLE);
            }
        } else {
            if(state != MOVE) {
                setState(MOVE);
            }
            move(dx, dy);
        }
    }

    /**
     * Skill columns: [0] power % of attack, [1] cooldown, [3] 1 = timed buff lasting [5],
     * [4] MP cost, [6] effect value (a heal in percent of max HP when the power is 0).
     */
    private void castSkill(int skill) {
        GameScreen2.heroMp -= Renderable.skillInfo[skill][4];
        // A buff uses column 5 as its running time and refreshStats applies it; no swing plays.
        if(Renderable.skillInfo[skill][3] == 1) {
            GameScreen2.skillCooldowns[skill] = Renderable.skillInfo[skill][5];
            GameScreen2.refreshStats(false);
            return;
        }
        GameScreen2.skillCooldowns[skill] = Renderable.skillInfo[skill][1];
        GameScreen2.startEffect(0);
        setState(ATTACK);
        // setState cleared timer, so after 3 the next tick reads 4 and strikeFront never runs; the
        // swing ends at 7 after four ticks.
        timer = 3;
        int percent = Renderable.skillInfo[skill][0];
        if(percent == 0 && Renderable.skillInfo[skill][6] > 0) {
            // Max HP 500 with column 6 at 20 heals 100, capped at the maximum.
            int heal = GameScreen2.heroMaxHp * Renderable.skillInfo[skill][6] / 100;
            GameScreen2.heroHp = Math.min(GameScreen2.heroMaxHp, GameScreen2.heroHp + heal);
            GameScreen.addMessageAt(3, heal, x, y - 30, 0, "");
            return;
        }
        // an attack skill strikes every enemy around the hero
        GameScreen.startShake(3, 6, true);
        for(int i = 0; i < GameScreen.objectCount; ++i) {
            Actor enemy = GameScreen.objects[i];
            // The reach is under 80 px on each axis from the hero's feet; a percent of 0 hits at
            // 100.
            if(enemy != null && enemy.layer == 1 && enemy.kind >= 1 && enemy.kind <= 3 && enemy.state != DEAD && Math.abs(enemy.x - x) < 80 && Math.abs(enemy.y - y) < 80) {
                hitEnemy(enemy, percent > 0 ? percent : 100);
            }
        }
    }

    private void strikeFront() {
        // A 32x32 square centred 18 px ahead and 14 px up; facing right at (100,200) gives
        // 102,170,134,202.
        int cx = x + DX[facing] * 18;
        int cy = y - 14 + DY[facing] * 18;
        short[] area = {(short)(cx - 16), (short)(cy - 16), (short)(cx + 16), (short)(cy + 16)};
        for(int i = 0; i < GameScreen.objectCount; ++i) {
            Actor enemy = GameScreen.objects[i];
            if(enemy != null && enemy.layer == 1 && enemy.kind >= 1 && enemy.kind <= 3 && enemy.state != DEAD && TrigResourceUtil.rectsIntersect(area, enemy.hitBox)) {
                hitEnemy(enemy, attackStep == 2 ? 150 : 100);
            }
        }
    }

    /**
     * Attack at percent minus half the defense, at least 1, plus up to a tenth; critChance is the
     * crit chance in percent and doubles the hit.
     */
    private void hitEnemy(Actor enemy, int percent) {
        // Attack 50 at 150% against guard 20 gives 75 - 10 = 65, then a random bonus with upper
        // bound 65/10 + 1 = 7.
        int damage = GameScreen2.attack * percent / 100 - enemy.guard / 2;
        if(damage < 1) {
            damage = 1;
        }
        damage += TrigResourceUtil.randomInRange(0, damage / 10 + 1);
        boolean crit = TrigResourceUtil.randomPercent() <= GameScreen2.critChance;
        if(crit) {
            damage <<= 1;
        }
        GameScreen.addMessageAt(crit ? 2 : 1, damage, enemy.x, enemy.y - 30, 0, "");
        GameScreen2.addCombo();
        ++hitCounter;
        lastHitEnemy = enemy;
        enemy.hp -= damage;
        // A survivor is knocked along the hero's facing at 4 px per tick.
        if(enemy.hp > 0) {
            enemy.setState(HURT);
            enemy.vx = DX[facing] * 4;
            enemy.vy = DY[facing] * 4;
            return;
        }
        enemy.setState(DEAD);
        ++killCount;
        GameScreen2.experience += enemy.exp;
        GameScreen2.essence += enemy.essence;
        GameScreen.addMessage(8, enemy.essence, 80, "精蕴+");
        GameScreen.addMessage(8, enemy.exp, 80, "经验+");
        // At most one level is gained per kill.
        GameScreen2.tryLevelUp();
        if(enemy == currentBoss) {
            // The boss is forgotten before its flow event fires.
            currentBoss = null;
            triggerFlow(2);
        }
    }

    private void updateEnemy() {
        Actor hero = GameScreen.player;
        ++timer;
        if(state == DEAD) {
            // The corpse stays until timer passes 10, then leaves the object list.
            if(timer > 10) {
                GameScreen.removeObject(this);
            }
            return;
        }
        if(state == HURT) {
            move(vx, vy);
            // Five ticks of knockback, then the chase resumes.
            if(timer > 5) {
                setState(MOVE);
            }
            return;
        }
        int dx = hero.x - x;
        int dy = hero.y - y;
        if(state == ATTACK) {
            // the blow lands after a wind-up if the hero is still in reach
            if(timer == 8 && isAlive(hero) && Math.abs(dx) < 28 && Math.abs(dy) < 20) {
                hurtHero(hero);
            }
            if(timer > 18) {
                setState(MOVE);
            }
            return;
        }
        // The enemy idles when the hero is dead or over 140 px away on either axis.
        if(!isAlive(hero) || Math.abs(dx) > 140 || Math.abs(dy) > 140) {
            resetMotion();
            if(state != IDLE) {
                setState(IDLE);
            }
            return;
        }
        if(kind == 3) {
            // A boss becomes currentBoss once it engages.
            currentBoss = this;
        }
        // The longer axis picks the facing, ties go vertical; dx -30, dy 10 gives 3.
        facing = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 2 : 3) : (dy > 0 ? 1 : 0);
        if(Math.abs(dx) < 24 && Math.abs(dy) < 16) {
            resetMotion();
            setState(ATTACK);
        } else {
            if(state != MOVE) {
                setState(MOVE);
            }
            // Chases at most 2 px per axis and stands still on an axis within 2 px; dx 50, dy -1
            // gives move(2,0).
            move(dx > 2 ? 2 : dx < -2 ? -2 : 0, dy > 2 ? 2 : dy < -2 ? -2 : 0);
        }
    }

    private void hurtHero(Actor hero) {
        // No damage during invulnerability, level-up or a running event.
        if(stunTimer > 0 || GameScreen2.levelUpPlaying || EventPlayer.isActive()) {
            return;
        }
        // Power 40 against defense 30 gives 25, at least 1, plus the same random bonus as
        // hitEnemy.
        int damage = power - GameScreen2.defense / 2;
        if(damage < 1) {
            damage = 1;
        }
        damage += TrigResourceUtil.randomInRange(0, damage / 10 + 1);
        GameScreen2.heroHp -= damage;
        GameScreen.addMessage(0, damage, 20, "精-");
        stunTimer = 15;
        if(GameScreen2.heroHp <= 0) {
            GameScreen2.heroHp = 0;
            GameScreen2.vibrate();
            // Dead starts the hero's 16-tick wait for the game-over screen.
            hero.setState(DEAD);
            return;
        }
        hero.setState(HURT);
        // The hero is pushed along the enemy's facing at 3 px per tick.
        hero.vx = DX[facing] * 3;
        hero.vy = DY[facing] * 3;
    }

    private void move(int dx, int dy) {
        // Axes are tested apart, x first, so movement blocked on one axis still slides on the
        // other; the y test uses the new x.
        if(dx != 0 && blocked(x + dx, y)) {
            dx = 0;
        }
        x += dx;
        if(dy != 0 && blocked(x, y + dy)) {
            dy = 0;
        }
        y += dy;
        // vx and vy keep the step actually taken, so a blocked knockback stops at once.
        vx = dx;
        vy = dy;
        subX = x;
    }

    // the feet box (12x6) against the collision map; 0 is free ground
    private static boolean blocked(int px, int py) {
        // Tiles are 16 px; feet (100,200) test tile columns (94>>4)=5 and (106>>4)=6 on rows 12
        // and 12.
        return px < 8 || py < 8 || px > GameScreen.worldWidth - 8 || GameScreen.getCollision(px - 6 >> 4, py - 6 >> 4) != 0 || GameScreen.getCollision(px + 6 >> 4, py - 6 >> 4) != 0
                || GameScreen.getCollision(px - 6 >> 4, py >> 4) != 0 || GameScreen.getCollision(px + 6 >> 4, py >> 4) != 0;
    }
}
