/*
 * Models one on-screen character. The constructor decodes a fixed-size template record from
 * GameCanvas.packData, loads sprite frames from whichever pack holds them, and resets the unit to
 * the origin facing direction 1. updateTimers advances the action clock and repeats the running
 * action; paint advances the animation counters and draws shadow, health bar, sprite and heal or
 * aura overlays. startAction triggers melee or spell actions through GameCanvas. moveStep and
 * moveInDirection shift the position within bounds, and setDirection sets the facing along with a
 * small recoil offset that is used while an action starts.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Unit {
    int slot;
    int spriteIndex;
    int idleLimit = 300;
    int currentHealth;
    int maxHealth;
    /**
     * Spent by spells in startAction; a cast is refused with a message when mana is below the
     * skill's cost.
     */
    int mana = 100;
    int attack = 100;
    int defense = 100;
    int speed = 100;
    int minRange;
    int maxRange;
    int hitWidth = 70;
    int attackTimer;
    int cooldown;
    int rank;
    int kills;
    int armor;
    int gold;
    int level;
    int typeId;
    String name;
    int spellType;
    boolean visible;
    boolean active;
    /**
     * Side 1 follows the player's rules: it pays mana for spells, keeps its chosen spell, recoils
     * for five paints instead of two and by 2 px instead of 4, and is the only side with standing
     * frames in the 13-frame layout.
     */
    int side;
    /**
     * While true, paint counts messageTimer up and paintMessage draws messageLines; paint clears
     * both once messageTimer exceeds messageDuration.
     */
    private boolean messageShown;
    int messageDuration;
    int messageTimer;
    String[] messageLines;
    boolean enabled = true;
    /**
     * Set to 1 by startAction and back to 0 when updateTimers sees the action's duration run out;
     * paint applies the recoil offset only while it is 1.
     */
    public int actionState = 0;
    /**
     * 0 means idle; startAction runs a melee hit for 1 and a spell for 3, and the 9- and 13-frame
     * layouts pick attack frames while it is non-zero.
     */
    public byte actionType = 0;
    int actionTimer;
    int actionDuration;
    int width;
    int height;
    int frameCount;
    int animLength;
    int moveSpeed;
    public boolean flipped;
    int animType;
    byte[] rawBuffer = new byte[2];
    /**
     * Above 4, vertical steps are halved in moveStep and moveInDirection; horizontal steps use the
     * full moveSpeed.
     */
    int stepCount;
    String spriteFile;
    String frameFile;
    int offsetX;
    int offsetY;
    int posX;
    int posY;
    /**
     * Walk frame within one direction's row for animType 0, advanced every other tick and wrapped
     * at animLength.
     */
    int frameIndex;
    /**
     * 1 decreases posY, 2 increases posX, 3 increases posY and 4 decreases posX, as
     * moveInDirection shows.
     */
    byte direction;
    Image[] frames;
    /**
     * Shared by all units and loaded by the first one constructed; paint uses frames 0-1 of
     * healImages and 0-5 of auraImages, with 0-2 drawn behind the sprite and 3-5 in front.
     */
    static Image[] healImages;
    static Image[] auraImages;
    /**
     * Both count paint calls since the last cast of spell 0 or 1; the heal overlay shows while
     * healTimer is below 15, and the aura while auraTimer is below 30 times
     * GameCanvas.skillLevels[1].
     */
    int healTimer;
    int auraTimer;
    int hitboxOffsetX;
    int hitboxOffsetY;
    int hitboxWidth;
    int hitboxHeight;
    int tick;
    /**
     * Position at the end of the previous paint; any difference marks the unit as moving, which
     * selects walk frames and overlay offsets.
     */
    int lastPosX;
    int lastPosY;
    int drawFrame;
    /**
     * Accumulates frameDelay in updateTimers; the health bar is drawn only while this lies from 0
     * to 999, so the start value of 2000 keeps the bar hidden until clearInvuln zeroes it.
     */
    int invulnTimer = 2000;
    /**
     * Recoil offset set together with the facing by setDirection, and added to the sprite while an
     * action is starting.
     */
    byte shiftX;
    byte shiftY;
    /**
     * Read cursor into GameCanvas.packData, advanced by the read helpers during construction.
     */
    int readPos;
    /**
     * Horizontal shift of the shadow, set per facing by the 6-frame layout for typeId 23 and by
     * every 9-frame unit.
     */
    int frameShiftX = 0;
    /**
     * Pack that holds spriteFile: the map pack when its index finds the name, otherwise the game
     * pack.
     */
    PackedResources spriteSet;

    /**
     * Copies only side, position, hitbox, moveSpeed and direction from other; every other field
     * keeps its initial value, so frames is null and the copy carries no template data.
     */
    public Unit(Unit other) {
        this.side = other.side;
        this.posX = other.posX;
        this.posY = other.posY;
        this.hitboxOffsetX = other.hitboxOffsetX;
        this.hitboxOffsetY = other.hitboxOffsetY;
        this.hitboxWidth = other.hitboxWidth;
        this.hitboxHeight = other.hitboxHeight;
        this.moveSpeed = other.moveSpeed;
        this.direction = other.direction;
    }

    // Reads this unit's template record from the packed data
    public Unit(int templateId, int level) {
        this.typeId = templateId;
        this.level = level;
        // Records follow a 2-byte header at a stride of recordSize; for example, templateId 3 with
        // recordSize 50 starts reading at 152.
        this.readPos = 2 + templateId * GameCanvas.recordSize;
        // The first byte of each record is skipped. The reads below consume 44 bytes in all (two
        // single bytes, four 2-byte values, ten more bytes and three 8-byte names), so records
        // must be at least that long.
        this.readByte();
        this.animType = this.readByte();
        this.currentHealth = this.readShort();
        this.maxHealth = this.readShort();
        this.minRange = this.readShort();
        this.maxRange = this.readShort();
        // Single-byte fields are signed, so a stored 0xF0 reads as -16 and hitbox offsets can be
        // negative.
        this.width = this.readByte();
        this.height = this.readByte();
        this.frameCount = this.readByte();
        this.animLength = this.readByte();
        this.moveSpeed = this.readByte();
        byte flipVal = this.readByte();
        // Any flag value other than 1 leaves flipped false.
        if (flipVal == 1) {
            this.flipped = true;
        }
        this.hitboxOffsetX = this.readByte();
        this.hitboxOffsetY = this.readByte();
        this.hitboxWidth = this.readByte();
        this.hitboxHeight = this.readByte();
        // The hitbox is raised 4 px and made 2 px taller than stored; for example, a stored offset
        // of 10 and height of 12 become 6 and 14.
        this.hitboxOffsetY -= 4;
        this.hitboxHeight += 2;
        this.spriteFile = this.readString();
        this.frameFile = this.readString();
        this.name = this.readString();
        // An indexOf result of 0 or above means the map pack holds the file; otherwise the frames
        // come from the game pack.
        if (GameCanvas.mapPak.indexOf(this.spriteFile) >= 0) {
            this.spriteSet = GameCanvas.mapPak;
        } else {
            this.spriteSet = GameCanvas.gamePak;
        }
        this.frames = GameMidlet.game.loadFrames(this.spriteSet, this.spriteFile, this.width, this.height, false, true);
        // The overlay images are split once, when the first unit is built, and shared by all later
        // units.
        if (healImages == null) {
            healImages = GameMidlet.game.splitFrames(GameCanvas.gamePak.getImage("/m0.png"), 40, 45);
        }
        if (auraImages == null) {
            auraImages = GameMidlet.game.splitFrames(GameCanvas.gamePak.getImage("/m1.png"), 38, 12);
        }
        // reset runs last, so the template leaves the unit at the origin, facing 1, active and
        // visible, with both overlays hidden.
        this.reset();
    }

    private byte readByte() {
        byte result = GameCanvas.packData[this.readPos];
        this.readPos += 1;
        return result;
    }

    /**
     * Reads a big-endian unsigned 16-bit value: bytes 0x01 0x2C give 300, and the result is always
     * between 0 and 65535.
     */
    private int readShort() {
        byte high = GameCanvas.packData[this.readPos];
        this.readPos += 1;
        byte low = GameCanvas.packData[this.readPos];
        this.readPos += 1;
        return (high & 0xFF) << 8 | low & 0xFF;
    }

    // Reads an 8-byte name field; returns it as a resource path, or null if blank
    private String readString() {
        // Decodes with the platform's default charset; trim drops the padding, so a field of eight
        // spaces yields null rather than a bare slash.
        String str = new String(GameCanvas.packData, this.readPos, 8);
        this.readPos += 8;
        str = str.trim();
        return str.length() > 0 ? new StringBuffer().append("/").append(str).toString() : null;
    }

    /**
     * Starting both overlay timers at 200 hides the heal overlay, and hides the aura while 30
     * times skillLevels[1] is at most 200, until a cast zeroes them.
     */
    public void reset() {
        this.offsetY = 0;
        this.offsetX = 0;
        this.posY = 0;
        this.posX = 0;
        this.direction = 1;
        this.active = true;
        this.visible = true;
        this.auraTimer = 200;
        this.healTimer = 200;
    }

    /**
     * Zeroing opens the health bar's visible window, which closes once updateTimers has added
     * 1000.
     */
    public void clearInvuln() {
        this.invulnTimer = 0;
    }

    public void showMessage(String text, int duration) {
        // Wraps the text to two thirds of the screen width. messageTimer is not reset here, so a
        // message shown over a running one inherits its elapsed time.
        this.messageLines = GameCanvas.splitText(text, 2 * GameCanvas.screenWidth / 3);
        this.messageDuration = duration;
        this.messageShown = true;
    }

    public void hideMessage() {
        this.messageShown = false;
        // Expiring a message also switches GameCanvas.gameState to 3, whatever it was before.
        GameCanvas.gameState = 3;
    }

    public void startAction(byte actionId, int maxTime) {
        // maxTime 0 repeats the running action, as updateTimers does at its fifth and tenth frames
        if (this.actionType == 0 && this.actionTimer >= this.actionDuration || maxTime == 0) {
            // Only a positive maxTime replaces the action and restarts its clock; with 0, the
            // running type and timer are kept.
            if (maxTime > 0) {
                this.actionType = actionId;
                this.actionDuration = maxTime;
                this.actionTimer = 0;
            }
            // Resetting tick opens paint's recoil window: the shift applies while tick is at most
            // 2 for other sides and at most 5 for side 1.
            this.actionState = 1;
            this.tick = 0;
            // Types other than 1 and 3 only set the state; type 3 is the last case, so it needs no
            // break.
            switch (this.actionType) {
                case 1:
                    GameMidlet.game.meleeAttack(this);
                    break;
                case 3:
                    // The cost comes from column 5 of the unit's spell, and the cast level from
                    // column 1 of GameCanvas.selectedSkill.
                    int manaCost = GameCanvas.getSkillValue(this.spellType, 5);
                    int castLevel = GameCanvas.getSkillValue(GameCanvas.selectedSkill, 1);
                    // Units not on side 1 cast spell 2 for free.
                    if (this.side != 1) {
                        manaCost = 0;
                        this.spellType = 2;
                    }
                    if (this.mana >= manaCost) {
                        // The overlay timer restarts whenever mana suffices, even if no effect is
                        // created below.
                        if (this.spellType == 0) {
                            this.healTimer = 0;
                        } else if (this.spellType == 1) {
                            this.auraTimer = 0;
                        }
                        // An effect is created at cast level 2, or at level 1 for spells 2 and up.
                        // A heal (spell 0) is skipped while the player is at full health, and mana
                        // is deducted only when the effect is added.
                        if (castLevel == 2 || castLevel == 1 && this.spellType >= 2) {
                            if (this.spellType != 0 || GameCanvas.player.currentHealth < GameCanvas.player.maxHealth) {
                                Effect castEffect = new Effect((byte) 0, this, GameMidlet.game,
                                        this.posX, this.posY);
                                GameCanvas.effects.addElement(castEffect);
                                this.mana -= manaCost;
                            }
                        }
                    } else {
                        // Shown for 500 of the frameDelay units that paint counts in.
                        this.showMessage("\u9b54\u6cd5\u4e0d\u8db3", 500);
                    }
            }
        }
    }

    public void updateTimers() {
        // Both clocks grow by frameDelay on each call, so they share units with actionDuration and
        // the 1000 health-bar window.
        this.actionTimer += GameCanvas.frameDelay;
        this.invulnTimer += GameCanvas.frameDelay;
        if (this.actionType != 0) {
            // Exact equality repeats the action 5 and 10 calls after a start, because actionTimer
            // begins at 0 and steps by frameDelay. With frameDelay 50 that means 250 and 500, and
            // a duration of 400 ends the action before the second repeat.
            if (this.actionTimer == GameCanvas.frameDelay * 5
                    || this.actionTimer == GameCanvas.frameDelay * 10) {
                this.startAction(this.actionType, 0);
            }
            // Clearing actionType here is what lets the idle test in startAction pass again.
            if (this.actionTimer >= this.actionDuration) {
                this.actionType = 0;
                this.actionState = 0;
            }
        }
    }

    public void paintMessage(Graphics g) {
        if (this.messageShown) {
            int numLines = this.messageLines.length;
            // Lines stack upward from the unit, with 16 px reserved per line, and are drawn 14 px
            // apart.
            int msgY = this.posY + GameMidlet.game.viewY - (numLines << 4);
            g.setColor(0);
            for (int i = 0; i < numLines; ++i) {
                // Shifts bind looser than + and -, so this is half the distance from the screen
                // centre to the unit's centre, plus the centring margin. For example, screenWidth
                // 240, viewX+posX 100, width 40 and text width 80 give 0 + 80 = 80.
                int msgX = (GameMidlet.game.viewX + this.posX
                        + (this.width >> 1) - (GameCanvas.screenWidth >> 1) >> 1)
                        + (GameCanvas.screenWidth
                        - GameCanvas.smallFont.stringWidth(this.messageLines[i]) >> 1);
                // Draws yellow text with a black outline.
                GameCanvas.drawOutlinedString(g, this.messageLines[i],
                        msgX, msgY + i * 14, 0, 0xFFFF00);
            }
        }
    }

    public void paint(Graphics g, int viewX, int viewY) {
        int walkFrame = 0;
        int moving = 0;
        // messageTimer advances on each paint, not in updateTimers, so a message expires only
        // while the unit is being painted.
        if (this.messageShown) {
            this.messageTimer += GameCanvas.frameDelay;
            if (this.messageTimer > this.messageDuration) {
                this.hideMessage();
                this.messageLines = null;
                this.messageTimer = 0;
            }
        }
        // tick, healTimer and auraTimer count paint calls, and they drive frame cycling and
        // overlay lifetimes.
        ++this.tick;
        ++this.healTimer;
        ++this.auraTimer;
        int screenX = this.posX + viewX;
        int screenY = this.posY + viewY;
        int bobX = 0;
        int bobY = 0;
        // Recoil offsets from setDirection apply during the first 2 paints of an action for other
        // sides, and during the first 5 for side 1.
        if (this.actionState == 1 && this.tick <= 2 && this.side != 1) {
            bobX = this.shiftX;
            bobY = this.shiftY;
        }
        if (this.actionState == 1 && this.tick <= 5 && this.side == 1) {
            bobX = this.shiftX;
            bobY = this.shiftY;
        }
        // Draw shadow
        g.setColor(0);
        // Shadow ellipse under the hitbox, 6 px lower and 3 px shorter than it, moved sideways by
        // frameShiftX.
        g.fillArc(this.posX + viewX + this.hitboxOffsetX + this.frameShiftX,
                this.posY + viewY + this.hitboxOffsetY + 6,
                this.hitboxWidth, this.hitboxHeight - 3, 0, 360);
        // The glow under a healing unit is drawn only while GameCanvas.running is set and the
        // player is below full health.
        if (GameCanvas.running && this.healTimer < 15
                && GameCanvas.player.currentHealth < GameCanvas.player.maxHealth) {
            GameMidlet.game.drawSprite(g, GameCanvas.glowImage, null,
                    screenX - 16, screenY + 25, 0, 0, GameCanvas.running);
        }
        // Aura lifetime scales with skill level: a skillLevels[1] of 2 gives 60 paints. Frames 0-2
        // are drawn here, behind the sprite.
        if (GameCanvas.inBattle
                && this.auraTimer < 30 * GameCanvas.skillLevels[1]) {
            if (GameCanvas.running) {
                GameMidlet.game.drawSprite(g, GameCanvas.glowImage, null,
                        screenX - 15, screenY + 25, 0, 0, GameCanvas.running);
            }
            // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
            g.drawImage(auraImages[this.tick % 3],
                    screenX + bobX - 8, screenY + bobY + 10, 20);
        }
        // Health bar above the unit, 20 px wide and centred on its width: a width of 30 places it
        // 5 px in, and 45 of 90 health fills 10 px. maxHealth must be non-zero.
        if (this.invulnTimer >= 0 && this.invulnTimer < 1000) {
            g.setColor(0xff0000);
            g.fillRect(screenX - (20 - this.width >> 1),
                    screenY - 3, this.currentHealth * 20 / this.maxHealth, 3);
            g.setColor(0);
            g.drawRect(screenX - (20 - this.width >> 1) - 1,
                    screenY - 4, 21, 4);
        }
        // Any position change since the last paint counts as moving; walkFrame then alternates
        // between 0 and 1 on each paint.
        if (this.lastPosX != this.posX || this.lastPosY != this.posY) {
            walkFrame = this.tick % 2;
            moving = 1;
        }
        switch (this.animType) {
            case 0:
                // Frames are laid out in one row of animLength per direction. Direction 3,
                // animLength 4 and frameIndex 2 give frame 10, which is clamped to the last frame
                // if the array is shorter.
                this.drawFrame = (this.direction - 1) * this.animLength + this.frameIndex;
                if (this.drawFrame >= this.frames.length) {
                    this.drawFrame = this.frames.length - 1;
                }
                GameMidlet.game.drawImage(g, this.frames[this.drawFrame],
                        screenX + bobX, screenY + bobY);
                break;
            // animType 1 picks a layout by frame count (3, 4, 6, 9 or 13), and any other count
            // draws no sprite. 0x2000 is the mirror flag passed to drawImageFlipped, and 0 draws
            // unmirrored.
            case 1:
                int frame = 0;
                int mirror = 0;
                switch (this.frames.length) {
                    // Three frames: directions 2 and 4 share frame 1, which is mirrored for 4.
                    case 3:
                        switch (this.direction) {
                            case 1:
                                frame = 0;
                                break;
                            case 2:
                                frame = 1;
                                break;
                            case 3:
                                frame = 2;
                                break;
                            case 4:
                                frame = 1;
                                mirror = 0x2000;
                        }
                        GameMidlet.game.drawImageFlipped(g, this.frames[frame],
                                screenX + bobX, screenY + bobX, mirror);
                        break;
                    // Four frames: up and down flip on alternate walking paints, direction 2
                    // mirrors walk frames 1-2, and direction 4 uses them plain.
                    case 4:
                        switch (this.direction) {
                            case 1:
                                frame = 0;
                                mirror = walkFrame != 0 ? 0x2000 : 0;
                                break;
                            case 2:
                                frame = 1 + walkFrame;
                                mirror = 0x2000;
                                break;
                            case 3:
                                frame = 3;
                                mirror = walkFrame != 0 ? 0x2000 : 0;
                                break;
                            case 4:
                                frame = 1 + walkFrame;
                                mirror = 0;
                        }
                        GameMidlet.game.drawImageFlipped(g, this.frames[frame],
                                screenX + bobX, screenY + bobX, mirror);
                        break;
                    // Six frames with two walk frames per facing; typeId 23 also shifts its shadow
                    // per facing.
                    case 6:
                        switch (this.direction) {
                            case 1:
                                frame = 0 + walkFrame;
                                if (this.typeId == 23) {
                                    this.frameShiftX = 0;
                                }
                                break;
                            case 2:
                                frame = 4 + walkFrame;
                                mirror = 0x2000;
                                if (this.typeId == 23) {
                                    this.frameShiftX = 10;
                                }
                                break;
                            case 3:
                                frame = 2 + walkFrame;
                                if (this.typeId == 23) {
                                    this.frameShiftX = 0;
                                }
                                break;
                            case 4:
                                frame = 4 + walkFrame;
                                if (this.typeId == 23) {
                                    this.frameShiftX = -8;
                                }
                        }
                        GameMidlet.game.drawImageFlipped(g, this.frames[frame],
                                screenX + bobX, screenY + bobX, mirror);
                        break;
                    // Nine frames in three rows of three. The third frame of each row (2, 5, 8) is
                    // the attack pose, used while actionType is 1, and the shadow shifts 6 px for
                    // side views.
                    case 9:
                        switch (this.direction) {
                            case 1:
                                frame = 0 + walkFrame;
                                this.frameShiftX = 0;
                                break;
                            case 2:
                                frame = 6 + walkFrame;
                                this.frameShiftX = 6;
                                mirror = 0x2000;
                                break;
                            case 3:
                                frame = 3 + walkFrame;
                                this.frameShiftX = 0;
                                break;
                            case 4:
                                frame = 6 + walkFrame;
                                this.frameShiftX = -6;
                        }
                        if (this.actionType == 1) {
                            if (this.direction == 1) {
                                frame = 2;
                            } else if (this.direction == 3) {
                                frame = 5;
                            } else if (this.direction == 2) {
                                frame = 8;
                                mirror = 0x2000;
                            } else if (this.direction == 4) {
                                frame = 8;
                            }
                            GameMidlet.game.drawImageFlipped(g, this.frames[frame],
                                    screenX + bobX, screenY + bobY, mirror);
                            break;
                        }
                        GameMidlet.game.drawImageFlipped(g, this.frames[frame],
                                screenX + bobX, screenY + bobX, mirror);
                        break;
                    // Thirteen frames, cycled by tick rather than walkFrame: 0-1 for direction 1,
                    // 2-4 for 2, 5-6 for 3 and 10-12 for 4.
                    case 13:
                        switch (this.direction) {
                            case 1:
                                frame = this.tick % 2 == 0 ? 0 : 1;
                                break;
                            case 2:
                                frame = this.tick % 3 == 0 ? 2
                                     : this.tick % 3 == 1 ? 3 : 4;
                                break;
                            case 3:
                                frame = this.tick % 2 == 0 ? 5 : 6;
                                break;
                            case 4:
                                frame = this.tick % 3 == 0 ? 10
                                     : this.tick % 3 == 1 ? 11 : 12;
                        }
                        // Standing side-1 units use poses 7, 8 and 9, mirroring 8 for direction 4
                        // and nudging side views 2 px right.
                        if (moving == 0 && this.actionType == 0 && this.side == 1) {
                            if (this.direction == 1) {
                                frame = 7;
                            } else if (this.direction == 2) {
                                frame = 8;
                            } else if (this.direction == 3) {
                                frame = 9;
                            } else if (this.direction == 4) {
                                frame = 8;
                                mirror = 0x2000;
                            }
                            if (this.direction == 2 || this.direction == 4) {
                                bobX += 2;
                            }
                            GameMidlet.game.drawImageFlipped(g, this.frames[frame],
                                    screenX + bobX, screenY + bobY, mirror);
                            break;
                        }
                        // When acting while standing, one walking frame per direction is reused
                        // instead.
                        if (moving == 0 && this.actionType != 0
                                && this.side == 1) {
                            if (this.direction == 1) {
                                frame = 1;
                            } else if (this.direction == 3) {
                                frame = 6;
                            } else if (this.direction == 2) {
                                frame = 4;
                            } else if (this.direction == 4) {
                                frame = 12;
                            }
                            GameMidlet.game.drawImage(g, this.frames[frame],
                                    screenX + bobX, screenY + bobY);
                            break;
                        }
                        // Only side 1 has standing frames here, so a unit of another side that has
                        // not moved since the last paint is not drawn in this layout.
                        if (moving == 1) {
                            if (this.direction == 4) {
                                bobX -= 10;
                            }
                            // Moving left shifts the sprite 10 px back, and frame 12 is then
                            // pulled 7 px forward again.
                            if (this.direction == 4 && frame == 12) {
                                GameMidlet.game.drawImage(g, this.frames[frame],
                                        screenX + bobX + 7, screenY + bobY);
                            } else {
                                GameMidlet.game.drawImage(g, this.frames[frame],
                                        screenX + bobX, screenY + bobY);
                            }
                        }
                }
        }
        // The heal overlay offset depends on facing and movement, ranging from 14 px left of the
        // sprite for a standing direction 2 to 3 px for a moving direction 4.
        if (this.healTimer < 15
                && GameCanvas.player.currentHealth < GameCanvas.player.maxHealth) {
            if (this.direction != 4) {
                if (this.direction == 2) {
                    if (moving == 1) {
                        g.drawImage(healImages[this.tick % 2],
                                screenX + bobX - 12, screenY + bobY, 20);
                    } else {
                        g.drawImage(healImages[this.tick % 2],
                                screenX + bobX - 14, screenY + bobY, 20);
                    }
                } else {
                    g.drawImage(healImages[this.tick % 2],
                            screenX + bobX - 12, screenY + bobY, 20);
                }
            } else if (moving == 0) {
                if (this.direction == 4) {
                    g.drawImage(healImages[this.tick % 2],
                            screenX + bobX - 11, screenY + bobY, 20);
                } else {
                    g.drawImage(healImages[this.tick % 2],
                            screenX + bobX - 9, screenY + bobY, 20);
                }
            } else {
                g.drawImage(healImages[this.tick % 2],
                        screenX + bobX - 3, screenY + bobY, 20);
            }
        }
        // Front aura frames 3-5 sit below the rear ones by the height of frame 0 plus 10, and 6 px
        // further right when moving left.
        if (GameCanvas.inBattle
                && this.auraTimer < 30 * GameCanvas.skillLevels[1]) {
            if (this.direction == 4 && moving == 1) {
                g.drawImage(auraImages[this.tick % 3 + 3],
                        screenX + bobX - 2,
                        screenY + bobY + auraImages[0].getHeight() + 10, 20);
            } else {
                g.drawImage(auraImages[this.tick % 3 + 3],
                        screenX + bobX - 8,
                        screenY + bobY + auraImages[0].getHeight() + 10, 20);
            }
        }
        // Saved last, so the next paint can compare positions.
        this.lastPosX = this.posX;
        this.lastPosY = this.posY;
    }

    /**
     * Moves only while the offset is short of its bound in that direction. The check comes before
     * the step, so the offset can pass the bound by less than one step: offsetY 3 with minY 0 and
     * a step of 4 ends at -1.
     */
    public void moveStep(int direction, int minX, int minY, int maxX, int maxY) {
        int step = this.moveSpeed;
        if (this.stepCount > 4) {
            step >>= 1;
        }
        switch (direction) {
            case 1:
                if (this.offsetY > minY) {
                    this.offsetY -= step;
                    // moveInDirection repeats the same step calculation, so posX and posY move by
                    // the same amount as offsetX and offsetY.
                    this.moveInDirection(direction);
                }
                break;
            case 2:
                if (this.offsetX < maxX) {
                    this.offsetX += this.moveSpeed;
                    this.moveInDirection(direction);
                }
                break;
            case 3:
                if (this.offsetY < maxY) {
                    this.offsetY += step;
                    this.moveInDirection(direction);
                }
                break;
            case 4:
                if (this.offsetX > minX) {
                    this.offsetX -= this.moveSpeed;
                    this.moveInDirection(direction);
                }
        }
    }

    public void moveInDirection(int direction) {
        // The animation advances on even ticks only, so each frame lasts two paints, and it wraps
        // to 0 at animLength.
        if (this.tick % 2 == 0) {
            ++this.frameIndex;
        }
        if (this.frameIndex >= this.animLength) {
            this.frameIndex = 0;
        }
        int step = this.moveSpeed;
        if (this.stepCount > 4) {
            step >>= 1;
        }
        switch (direction) {
            case 1:
                this.posY -= step;
                break;
            case 2:
                this.posX += this.moveSpeed;
                break;
            case 3:
                this.posY += step;
                break;
            case 4:
                this.posX -= this.moveSpeed;
        }
    }

    /**
     * Inclusive bounds on the adjusted hitbox: position (100, 50), offset (5, -4) and size 20 by
     * 12 accept x 105-125 and y 46-58. Inactive units never hit.
     */
    public boolean hitTest(int px, int py) {
        if (this.active) {
            int hitLeft = this.posX + this.hitboxOffsetX;
            int hitTop = this.posY + this.hitboxOffsetY;
            if (px >= hitLeft && py >= hitTop
                    && px <= hitLeft + this.hitboxWidth
                    && py <= hitTop + this.hitboxHeight) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same inclusive test, applied to the whole sprite rectangle, width by height, from posX,
     * posY.
     */
    public boolean bodyContains(int px, int py) {
        if (this.active && px >= this.posX && py >= this.posY
                && px <= this.posX + this.width
                && py <= this.posY + this.height) {
            return true;
        }
        return false;
    }

    /**
     * Recoil points away from the facing: facing 1 gets +Y, 2 gets -X, 3 gets -Y and 4 gets +X, by
     * 2 px for side 1 and 4 px otherwise. An unknown value keeps the facing and zeroes the recoil.
     */
    public void setDirection(int dir) {
        this.shiftY = 0;
        this.shiftX = 0;
        switch (dir) {
            case 1:
                this.direction = 1;
                if (this.side == 1) {
                    this.shiftY = 2;
                    break;
                }
                this.shiftY = 4;
                break;
            case 2:
                this.direction = 2;
                if (this.side == 1) {
                    this.shiftX = -2;
                    break;
                }
                this.shiftX = -4;
                break;
            case 3:
                this.direction = 3;
                if (this.side == 1) {
                    this.shiftY = -2;
                    break;
                }
                this.shiftY = -4;
                break;
            case 4:
                this.direction = 4;
                if (this.side == 1) {
                    this.shiftX = 2;
                    break;
                }
                this.shiftX = 4;
        }
    }

    /**
     * Key directions map to the opposite facing (1 to 3, 2 to 4 and back again); other values
     * change nothing.
     */
    public void setDirectionFromKey(int keyDir) {
        switch (keyDir) {
            case 1:
                this.setDirection(3);
                break;
            case 2:
                this.setDirection(4);
                break;
            case 3:
                this.setDirection(1);
                break;
            case 4:
                this.setDirection(2);
        }
    }
}
