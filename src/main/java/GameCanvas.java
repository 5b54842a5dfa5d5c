/*
 * Runs a small top-down battle game on a MIDP canvas. The constructor loads images and data from
 * packed resources, opens the main menu and starts a thread whose run loop calls update, repaint
 * and serviceRepaints every frameDelay milliseconds. screenState decides what update, paint and
 * keyPressed do, and gameState tracks the fight in progress. onGridEvent acts on a chosen menu row
 * according to screenState. update, paint, showProgress and the key handlers all synchronize on
 * the canvas, so a key press never changes the battle in the middle of a frame.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameCanvas extends Canvas implements Runnable {
    public static String copyright = "(C)2006 NORTHWIND";
    /**
     * With layout 2, mapKey turns the absolute value of each key in sourceKeys into the key at the
     * same index in targetKeys; for example -20 or 20 becomes -5, the fire key.
     */
    public static final byte[] sourceKeys = new byte[] { 1, 6, 2, 5, 20, 22, 21 };
    public static final byte[] targetKeys = new byte[] { -1, -2, -3, -4, -5, -6, -7 };

    /**
     * 0 by default, 2 for a 204-pixel-high screen and 1 for a 220-pixel one; only layout 2 changes
     * the margins, the transparent color and the key codes.
     */
    public static byte layout = 0;
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    public static int topMargin = 0;
    /**
     * splitFrames makes pixels of this value fully transparent; the default -1 is opaque white,
     * the color each frame is cleared to, so background the sheet leaves uncovered turns clear.
     */
    public static int transparentColor = -1;
    public static int offsetX = 0;
    public static int frame = 0;
    public static boolean running = false;
    public static final Font smallFont = Font.getFont(0, 1, 8);
    public static final Font largeFont = Font.getFont(0, 1, 16);
    public static Random random = new Random();

    public static SoundPlayer sound;

    public static PackedResources gamePak;
    public static PackedResources mapPak;
    public static PackedResources soundPak;
    public static byte[] packData;
    public static int recordSize;
    public static Unit player;
    public static Vector effects = new Vector();
    // 101 main menu, 11 battle, 104 battle menu, 14 skills
    public static int screenState;
    // 1 fighting, 2 fight decided, 3 a unit's message has ended
    public static int gameState;
    public static Image menuBgImage;
    // the glow sheet: 3 columns of 24x12 glows; glowRows gives the row of each effect id
    public static Image glowImage;
    public static int[] glowRows = new int[] { 0, 0, 1, 2, 0, 3, 1 };
    public static int[] settings = new int[] { 1 };
    // the uploaded figures: score, kills, fights won
    public static int[] statValues = new int[3];
    /**
     * Milliseconds run sleeps after each frame, so the game runs at no more than 20 frames per
     * second.
     */
    public static int frameDelay = 50;
    public static int selectedSkill;
    public static boolean inBattle;
    // per skill: icon, cast level, power, starting level, cast time (ms), mana cost
    public static final short[][] skills = new short[][] {
            { 0, 2, 8, 5, 500, 20 }, { 1, 2, 0, 4, 500, 15 }, { 2, 1, 6, 3, 400, 5 },
            { 3, 1, 5, 8, 400, 10 }, { 4, 1, 4, 12, 600, 15 }, { 5, 1, 5, 5, 600, 20 },
            { 6, 1, 7, 5, 400, 15 }, { 7, 1, 4, 6, 800, 30 } };
    public static final String[] skillNames = new String[] { "Heal", "Aura", "Bolt", "Spark",
            "Rain", "Ring", "Twin", "Nova" };
    /**
     * Each skill's current level, started from column 3 of skills in the constructor;
     * getSpellDamage multiplies it by the skill's power, and it is copied into player.slot
     * whenever a skill is chosen.
     */
    public static int[] skillLevels = new int[skills.length];

    public int viewX;
    public int viewY;
    public Vector actors = new Vector();
    Image mapImage;
    Image[] skillIcons;
    Hashtable frameCache = new Hashtable();
    /**
     * 1 to 4 from keyDirection while a direction key is down, else 0; update walks the player one
     * step each frame while it stays set.
     */
    int heldDirection;
    Downloader upload;
    String progressText;

    public GameCanvas() {
        this.setFullScreenMode(true);
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        // Layouts are drawn for at least 208 rows, so a shorter screen still reports 208.
        if (screenHeight < 208) {
            screenHeight = 208;
        }

        layout = 0;
        if (this.getHeight() == 204) {
            layout = 2;
        }

        if (this.getHeight() == 220) {
            layout = 1;
        }

        switch (layout) {
            case 2:
                screenHeight = 208;
                topMargin = 4;
                transparentColor = -460552;
                offsetX = -50;
        }
        // The packs must be loaded before anything below reads from them; recordSize is byte 1 of
        // units.dat, and startBattle takes the unit count from byte 0.
        gamePak = new PackedResources("/game.pak", true);
        mapPak = new PackedResources("/map.pak", true);
        soundPak = new PackedResources("/sound.pak", true);
        packData = gamePak.getData("/units.dat");
        recordSize = packData[1];
        menuBgImage = gamePak.getImage("/menu.png");
        glowImage = gamePak.getImage("/glow.png");
        this.mapImage = mapPak.getImage("/map.png");
        this.skillIcons = this.splitFrames(gamePak.getImage("/icons.png"), 16, 16);
        // Effect sheets are numbered from s2.png, so table entry i reads s(i+2).png, with its four
        // rotations but without caching.
        for (int i = 0; i < Effect.imageTable.length; ++i) {
            Effect.imageTable[i] = this.loadFrames(gamePak, "/s" + (i + 2) + ".png",
                    Effect.frameWidths[i], Effect.frameHeights[i], true, false);
        }
        for (int i = 0; i < skills.length; ++i) {
            skillLevels[i] = skills[i][3];
        }
        sound = new SoundPlayer("/music.mid", "audio/midi");
        // The menu and running must be set before the thread starts, because run exits at once
        // while running is false.
        this.showMainMenu();
        running = true;
        new Thread(this).start();
    }

    /**
     * Outside layout 2 every key passes through unchanged; in layout 2 a key not found in
     * sourceKeys comes back as its absolute value.
     */
    public int mapKey(int key) {
        if (layout == 2) {
            key = Math.abs(key);

            for (int i = 0; i < sourceKeys.length; ++i) {
                if (key == sourceKeys[i]) {
                    return targetKeys[i];
                }
            }
        }

        return key;
    }

    /**
     * Cuts a sheet into frames row by row, left to right, giving (width / frameWidth) * (height /
     * frameHeight) frames, and drops any leftover edge pixels; a null sheet gives null.
     */
    public Image[] splitFrames(Image sourceImage, int frameWidth, int frameHeight) {
        if (sourceImage == null) {
            return null;
        }
        int offset = 0;
        int width = sourceImage.getWidth();
        int numFrames = width / frameWidth * (sourceImage.getHeight() / frameHeight);
        Image[] frames = new Image[numFrames];
        int pixelCount = frameWidth * frameHeight;
        int[] pixels = new int[pixelCount];
        Image tempImage = Image.createImage(frameWidth, frameHeight);
        Graphics g = tempImage.getGraphics();
        g.setColor(0xFFFFFF);
        int bulkSize = pixelCount / 10;
        int index = 0;
        while (index < numFrames) {
            // The sheet is drawn at a negative position so that the wanted frame lands at the
            // origin. With a 32-pixel-wide sheet and 16-pixel frames, offsets 0, -16 and -32 give
            // x of 0, -16 and 0 and y of 0, 0 and -frameHeight, because Java's % and / keep the
            // sign of the negative offset.
            int x = offset % width;
            int y = (offset / width) * frameHeight;
            // Clearing to white first means any part the sheet leaves uncovered, and the sheet's
            // own transparent pixels, read back as white.
            g.fillRect(0, 0, frameWidth, frameHeight);
            g.drawImage(sourceImage, x, y, 20);
            tempImage.getRGB(pixels, 0, frameWidth, 0, 0, frameWidth, frameHeight);
            // Clear the transparent color, ten pixels per pass
            int j = bulkSize * 10 - 1;
            while (j >= 0) {
                if (pixels[j] == transparentColor) {
                    pixels[j] = 0;
                }
                --j;
                if (pixels[j] == transparentColor) {
                    pixels[j] = 0;
                }
                --j;
                if (pixels[j] == transparentColor) {
                    pixels[j] = 0;
                }
                --j;
                if (pixels[j] == transparentColor) {
                    pixels[j] = 0;
                }
                --j;
                if (pixels[j] == transparentColor) {
                    pixels[j] = 0;
                }
                --j;
                if (pixels[j] == transparentColor) {
                    pixels[j] = 0;
                }
                --j;
                if (pixels[j] == transparentColor) {
                    pixels[j] = 0;
                }
                --j;
                if (pixels[j] == transparentColor) {
                    pixels[j] = 0;
                }
                --j;
                if (pixels[j] == transparentColor) {
                    pixels[j] = 0;
                }
                --j;
                if (pixels[j] == transparentColor) {
                    pixels[j] = 0;
                }
                --j;
            }
            j = pixelCount - 1;
            while (j >= bulkSize * 10) {
                if (pixels[j] == transparentColor) {
                    pixels[j] = 0;
                }
                --j;
            }
            // Alpha is switched on, so the zeroed pixels are transparent; the pixels array is
            // reused for the next frame.
            frames[index] = Image.createRGBImage(pixels, frameWidth, frameHeight, true);
            ++index;
            // Moving one frame width further left selects the next frame, and the division above
            // wraps it onto the next row.
            offset -= frameWidth;
        }
        return frames;
    }

    public static int getSkillValue(int skill, int field) {
        return skills[skill][field];
    }

    /**
     * A skill's power times its current level; at the starting levels skill 0 gives 8 * 5 = 40,
     * which update adds to the host's health on each step of a heal effect.
     */
    public int getSpellDamage(int effectId) {
        return skills[effectId][2] * skillLevels[effectId];
    }

    /**
     * -5 is the game-pad fire key and 53 is the keypad 5.
     */
    public static boolean isFireKey(int keyCode) {
        return keyCode == -5 || keyCode == 53;
    }

    // 1 up, 2 right, 3 down, 4 left (the order of Unit.setDirectionFromKey and moveStep)
    static int keyDirection(int keyCode) {
        // The digit codes are the keypad 2, 6, 8 and 4; any other key gives 0, meaning no
        // direction.
        switch (keyCode) {
            case 50:
            case -1:
                return 1;
            case 54:
            case -4:
                return 2;
            case 56:
            case -2:
                return 3;
            case 52:
            case -3:
                return 4;
        }
        return 0;
    }

    /**
     * Wraps text to lines no wider than width pixels in smallFont. When character i makes the line
     * overflow, the line ends at the last space since start, and that space is dropped; with no
     * such space it ends just before character i, which then starts the next line. If "ab cd"
     * overflows at d, the lines are "ab" and "cd".
     */
    public static String[] splitText(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        int space = -1;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == ' ') {
                space = i;
            }
            if (smallFont.substringWidth(text, start, i + 1 - start) > width) {
                int end = space > start ? space : i;
                lines.addElement(text.substring(start, end));
                start = end == space ? end + 1 : end;
                space = -1;
            }
        }
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Draws the string four times in the outline color, one pixel left, right, up and down, then
     * once in color on top; anchor 20 is top-left.
     */
    public static void drawOutlinedString(Graphics g, String s, int x, int y, int outline, int color) {
        g.setColor(outline);
        g.drawString(s, x - 1, y, 20);
        g.drawString(s, x + 1, y, 20);
        g.drawString(s, x, y - 1, 20);
        g.drawString(s, x, y + 1, 20);
        g.setColor(color);
        g.drawString(s, x, y, 20);
    }

    // rotate: add the frames turned by 90, 180 and 270 degrees; cache: keep them by file name
    public Image[] loadFrames(PackedResources pak, String file, int w, int h, boolean rotate, boolean cache) {
        // A cached result is returned whatever w, h and rotate are passed now, since the cache key
        // is the file name alone.
        Image[] frames = (Image[]) this.frameCache.get(file);
        if (frames != null) {
            return frames;
        }
        frames = this.splitFrames(pak.getImage(file), w, h);
        if (rotate) {
            int n = frames.length;
            // The result holds the n unturned frames, then all n turned by 270, then 180, then 90
            // degrees, so frame i in group k sits at i + k * n.
            Image[] quarters = new Image[n * 4];
            for (int i = 0; i < n; ++i) {
                quarters[i] = frames[i];
                quarters[i + n] = Image.createImage(frames[i], 0, 0, w, h, Sprite.TRANS_ROT270);
                quarters[i + 2 * n] = Image.createImage(frames[i], 0, 0, w, h, Sprite.TRANS_ROT180);
                quarters[i + 3 * n] = Image.createImage(frames[i], 0, 0, w, h, Sprite.TRANS_ROT90);
            }
            frames = quarters;
        }
        if (cache) {
            this.frameCache.put(file, frames);
        }
        return frames;
    }

    public void drawImage(Graphics g, Image img, int x, int y) {
        g.drawImage(img, x, y, 20);
    }

    /**
     * Only the value 0x2000 mirrors the image; any other value draws it unchanged.
     */
    public void drawImageFlipped(Graphics g, Image img, int x, int y, int mirror) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                mirror == 0x2000 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, 20);
    }

    // light: the battle's panels; dark: the box behind a grid
    public void drawFrame(Graphics g, int x, int y, int w, int h, boolean light) {
        g.setColor(light ? 0x404040 : 0x200000);
        g.fillRoundRect(x, y, w, h, 6, 6);
        g.setColor(0xC0A060);
        g.drawRoundRect(x, y, w, h, 6, 6);
    }

    /**
     * Has the same effect as drawOverlay; the unused argument is passed on and ignored there as
     * well.
     */
    public void drawSprite(Graphics g, Image sheet, Object unused, int x, int y, int row, int column,
            boolean animate) {
        this.drawOverlay(g, sheet, unused, x, y, row, column, animate);
    }

    // draws the glow at (column, row) of the sheet; animate makes it shimmer
    public void drawOverlay(Graphics g, Image sheet, Object unused, int x, int y, int row, int column,
            boolean animate) {
        // On odd frames an animated glow shows the next column, wrapping from 2 to 0, so it
        // alternates between two cells every frame.
        if (animate && (frame & 1) == 1) {
            column = (column + 1) % 3;
        }
        g.drawRegion(sheet, column * 24, row * 12, 24, 12, Sprite.TRANS_NONE, x, y, 20);
    }

    String soundLabel() {
        return settings[0] == 0 ? "Sound: Off" : "Sound: On";
    }

    void showMainMenu() {
        // Resets the fight flags and the held key, so a later battle starts clean; the grid is not
        // kept here, because paint and keyPressed use ImageGrid.focused.
        screenState = 101;
        gameState = 0;
        inBattle = false;
        this.heldDirection = 0;
        sound.play(true);
        ImageGrid grid = new ImageGrid(gamePak.getString("/title.txt"),
                new String[] { "Battle", this.soundLabel(), "Upload score", "Exit" }, 0, 0, 4, 1, 100);
        grid.labelAlign = 1;
        // Centers the menu block: on a 208-row screen with a two-line title, (208 - 104 >> 1) + 36
        // - 32 gives 56, and each title line moves it up 16 pixels.
        grid.offsetY = (screenHeight - 104 >> 1) + 36 - (grid.lines.length << 4);
    }

    void showBattleMenu() {
        screenState = 104;
        this.heldDirection = 0;
        ImageGrid grid = new ImageGrid(null, new String[] { "Back", "Skills", "Main menu" }, 0,
                (screenHeight - 104 >> 1) + 45, 3, 1, 100);
        grid.labelAlign = 1;
    }

    void showSkills() {
        screenState = 14;
        // Icons are taken in skill order through each skill's icon index, and skillNames serve as
        // hints, so a grid index is also a skill index.
        Image[] icons = new Image[skills.length];
        for (int i = 0; i < skills.length; ++i) {
            icons[i] = this.skillIcons[skills[i][0]];
        }
        ImageGrid grid = new ImageGrid(icons, 0, 60, 2, 4);
        grid.hints = skillNames;
        grid.reset();
        grid.focus();
    }

    void startBattle() {
        // Both lists are cleared so that no units or effects from an earlier fight carry over.
        this.actors.removeAllElements();
        effects.removeAllElements();
        player = this.spawn(0, 3, 1, 108, 140);
        // Five start points given as x, y pairs. Enemy i takes pair i - 1, so the table fits at
        // most six units. An enemy's level is 1 + i / 3, which gives 1 for the first two enemies
        // and 2 for the next three.
        int[] place = new int[] { 20, 20, 190, 30, 20, 250, 108, 20, 190, 250 };
        for (int i = 1; i < packData[0]; ++i) {
            this.spawn(i, 1 + i / 3, 2, place[2 * i - 2], place[2 * i - 1]);
        }
        player.spellType = selectedSkill;
        player.slot = skillLevels[selectedSkill];
        screenState = 11;
        gameState = 1;
        inBattle = true;
        sound.play(true);
        // One update straight away sets the view and timers before the next paint.
        this.update();
    }

    Unit spawn(int templateId, int level, int side, int x, int y) {
        Unit u = new Unit(templateId, level);
        u.side = side;
        // Position and offset both start at the spawn point.
        u.posX = u.offsetX = x;
        u.posY = u.offsetY = y;
        this.actors.addElement(u);
        return u;
    }

    public void onGridEvent(ImageGrid grid, int event, int index) {
        // Only event 0 acts; in every screen, index is the chosen row.
        if (event != 0) {
            return;
        }
        switch (screenState) {
            case 101:
                switch (index) {
                    case 0:
                        this.startBattle();
                        break;
                    case 1:
                        // 1 - value flips between 1 and 0, and the label is rewritten in place so
                        // the menu shows the new setting.
                        settings[0] = 1 - settings[0];
                        grid.labels[1] = this.soundLabel();
                        if (settings[0] == 0) {
                            sound.stopPlayback();
                        } else {
                            sound.play(true);
                        }
                        break;
                    case 2:
                        // The menu stays disabled until showProgress reports success or failure.
                        grid.enabled = false;
                        this.upload = new Downloader();
                        this.upload.startDownload();
                        break;
                    case 3:
                        running = false;
                        sound.stopPlayback();
                        GameMidlet.exitApp();
                }
                break;
            case 104:
                // Back resumes the fight exactly as it was left.
                if (index == 0) {
                    screenState = 11;
                } else if (index == 1) {
                    this.showSkills();
                } else {
                    this.showMainMenu();
                }
                break;
            case 14:
                // Choosing a skill sets the player's spell and slot at once, and the fight
                // resumes.
                selectedSkill = index;
                player.spellType = index;
                player.slot = skillLevels[index];
                screenState = 11;
        }
    }

    /**
     * Turns a download state into progressText: 0 connecting, 2 a percentage, 1 done with the
     * reply bytes shown as text, 3 failure. The main menu draws this text below the grid.
     */
    public synchronized void showProgress(int state, int param) {
        switch (state) {
            case 0:
                this.progressText = "Connecting...";
                break;
            case 2:
                this.progressText = "Uploading " + param + "%";
                break;
            case 1:
                this.progressText = new String(this.upload.data);
                break;
            case 3:
                this.progressText = "Upload failed";
        }
        // Only a finished or failed upload enables the focused grid again.
        ImageGrid.focused.enabled = state == 1 || state == 3;
    }

    /**
     * A unit counts as alive only if its health is above zero and it is still in actors, so a dead
     * player who stays in the list is not alive.
     */
    public boolean isAlive(Unit u) {
        return u.currentHealth > 0 && this.actors.contains(u);
    }

    /**
     * The score grows by ten per level of the unit killed, for example 20 for level 2; the message
     * drops the first character of the name.
     */
    public void onActorKilled(Unit u, int level) {
        u.active = false;
        this.actors.removeElement(u);
        statValues[0] += level * 10;
        ++statValues[1];
        player.showMessage(u.name.substring(1) + " defeated", 800);
        new SoundPlayer("/kill.mid", "audio/midi").start();
        this.checkFightOver();
    }

    // the point a unit's strike reaches, in front of it as it faces
    static int[] strikePoint(Unit u) {
        // Starts at the unit's center and moves half its size plus 8 pixels by direction: 1 adds
        // to y, 3 subtracts from y, 2 subtracts from x and 4 adds to x. A 16x16 unit at (100, 100)
        // facing 1 strikes at (108, 124).
        int[] p = new int[] { u.posX + (u.width >> 1), u.posY + (u.height >> 1) };
        switch (u.direction) {
            case 1:
                p[1] += (u.height >> 1) + 8;
                break;
            case 2:
                p[0] -= (u.width >> 1) + 8;
                break;
            case 3:
                p[1] -= (u.height >> 1) + 8;
                break;
            case 4:
                p[0] += (u.width >> 1) + 8;
        }
        return p;
    }

    // a melee strike: hits the units of the other side at the point in front of the attacker
    public void meleeAttack(Unit attacker) {
        int[] point = strikePoint(attacker);
        int px = point[0];
        int py = point[1];
        // Walks the list from the end because onActorKilled removes targets while the loop runs.
        for (int i = this.actors.size() - 1; i >= 0; --i) {
            Unit target = (Unit) this.actors.elementAt(i);
            if (target.side == attacker.side || !this.isAlive(target)
                    || !target.hitTest(px, py) && !target.bodyContains(px, py)) {
                continue;
            }
            // Integer damage of attack times level over ten: attack 100 at level 3 takes 30. The
            // player is not passed to onActorKilled, so its death is left to checkFightOver.
            target.currentHealth -= attacker.attack * attacker.level / 10;
            target.clearInvuln();
            // The effect is attached to a copy of the target with no spell, placed at the strike
            // point.
            Unit spot = new Unit(target);
            spot.spellType = -1;
            effects.addElement(new Effect((byte) 0, spot, this, px, py));
            if (target.currentHealth <= 0 && target != player) {
                this.onActorKilled(target, target.level);
            }
        }
        // Checked even when nothing was hit, so an enemy strike that leaves the player at zero
        // also ends the fight.
        this.checkFightOver();
    }

    public void onPlayerHit() {
        player.clearInvuln();
        this.checkFightOver();
    }

    boolean fightDecided() {
        // meleeAttack keeps the player in actors, so a size of 1 after enemy kills means every
        // enemy is gone.
        return player.currentHealth <= 0 || this.actors.size() == 1;
    }

    void checkFightOver() {
        // The gameState 1 guard means a fight is counted and its message shown only once; update
        // returns to the menu after gameState becomes 3.
        if (gameState == 1 && this.fightDecided()) {
            gameState = 2;
            if (player.currentHealth > 0) {
                ++statValues[2];
            }
            player.showMessage(player.currentHealth > 0 ? "Victory!" : "Defeated...", 1500);
        }
    }

    // an enemy faces the player, lines up with it and strikes, casts or walks towards it
    void moveEnemy(Unit e) {
        // dx and dy run from the enemy's center to the player's. The larger of the two picks the
        // facing, and off is the other one, measuring how far out of line the two units are; dx 40
        // and dy -5 face 2 with off -5.
        int dx = player.posX + (player.width >> 1) - e.posX - (e.width >> 1);
        int dy = player.posY + (player.height >> 1) - e.posY - (e.height >> 1);
        boolean across = Math.abs(dx) > Math.abs(dy);
        int face = across ? (dx > 0 ? 2 : 4) : (dy > 0 ? 3 : 1);
        int off = across ? dy : dx;
        e.setDirectionFromKey(face);
        int[] point = strikePoint(e);
        if (player.bodyContains(point[0], point[1])) {
            e.startAction((byte) 1, 1000);
        } else if (e.maxRange > 0 && Math.abs(off) < 8 && Math.abs(dx + dy - off) <= e.maxRange) {
            e.startAction((byte) 3, 2000);
        } else if (Math.abs(off) > 6) {
            this.walk(e, across ? (off > 0 ? 3 : 1) : (off > 0 ? 2 : 4));
        } else {
            this.walk(e, face);
        }
    }

    // a step in a key direction, within the map
    void walk(Unit u, int keyDirection) {
        // The limits keep the unit's whole box on the map image.
        u.moveStep(keyDirection, 0, 0, this.mapImage.getWidth() - u.width, this.mapImage.getHeight() - u.height);
    }

    synchronized void update() {
        ++frame;
        if (screenState != 11) {
            return;
        }
        // In gameState 3 a decided fight goes back to the menu and any other fight resumes.
        if (gameState == 3) {
            if (this.fightDecided()) {
                this.showMainMenu();
                return;
            }
            gameState = 1;
        }
        // Enemies act only while the fight is open, but every unit's timers still run after it is
        // decided.
        for (int i = this.actors.size() - 1; i >= 0; --i) {
            Unit u = (Unit) this.actors.elementAt(i);
            u.updateTimers();
            if (gameState == 1 && u != player) {
                this.moveEnemy(u);
            }
        }
        if (gameState == 1 && this.heldDirection != 0) {
            player.setDirectionFromKey(this.heldDirection);
            this.walk(player, this.heldDirection);
        }
        // Stepping i back after a removal keeps the next effect from being skipped.
        for (int i = 0; i < effects.size(); ++i) {
            Effect e = (Effect) effects.elementAt(i);
            e.step();
            if (e.effectId == 0) {
                // A heal effect adds skill 0's power times its level on each step, capped at
                // maxHealth.
                e.host.currentHealth = Math.min(e.host.maxHealth, e.host.currentHealth + this.getSpellDamage(0));
            }
            if (e.particles == null) {
                effects.removeElementAt(i--);
            }
        }
        // Centers the player and clamps the view between 0 and screen size minus map size. On a
        // 176-pixel-wide screen, a 16-pixel player at x 300 gives 80 - 300 = -220 before clamping.
        this.viewX = Math.min(0, Math.max(screenWidth - this.mapImage.getWidth(),
                (screenWidth - player.width >> 1) - player.posX));
        this.viewY = Math.min(0, Math.max(screenHeight - this.mapImage.getHeight(),
                (screenHeight - player.height >> 1) - player.posY));
    }

    /**
     * Loops until the Exit row clears running; an interrupt is ignored and the loop goes on.
     */
    public void run() {
        while (running) {
            this.update();
            this.repaint();
            this.serviceRepaints();
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException ex) {
            }
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        // Outside battle every key goes to the focused grid; in battle, keys are ignored unless
        // the fight is open.
        int key = this.mapKey(keyCode);
        if (screenState != 11) {
            ImageGrid.focused.handleKey(key);
        } else if (gameState != 1) {
            return;
        } else if (keyDirection(key) != 0) {
            this.heldDirection = keyDirection(key);
        } else if (isFireKey(key)) {
            // A strike lasts 300 ms; a cast, below, takes the chosen skill's cast time from column
            // 4 of skills.
            player.startAction((byte) 1, 300);
        } else if (key == -7 || key == 48) {
            player.startAction((byte) 3, getSkillValue(player.spellType, 4));
        } else if (key == -6 || key == 42) {
            // -6 and the star key open the battle menu, and update skips battle steps until a row
            // sets screenState back to 11.
            this.showBattleMenu();
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        // Releasing some other direction leaves the held one, so pressing a new direction before
        // letting go of the old one still works.
        if (keyDirection(this.mapKey(keyCode)) == this.heldDirection) {
            this.heldDirection = 0;
        }
    }

    public synchronized void paint(Graphics g) {
        g.setFont(smallFont);
        g.setColor(0);
        // A battle screen draws the map, then units, then effects, then every unit's message above
        // them, then the status panel, and finally the battle or skill menu on top.
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (screenState == 101) {
            ImageGrid.focused.paint(g);
            if (this.progressText != null) {
                drawOutlinedString(g, this.progressText,
                        screenWidth - smallFont.stringWidth(this.progressText) >> 1,
                        (screenHeight - 104 >> 1) + 149, 0, 0xFFFFFF);
            }
            return;
        }
        g.drawImage(this.mapImage, this.viewX, this.viewY, 20);
        for (int i = 0; i < this.actors.size(); ++i) {
            ((Unit) this.actors.elementAt(i)).paint(g, this.viewX, this.viewY);
        }
        for (int i = 0; i < effects.size(); ++i) {
            Effect e = (Effect) effects.elementAt(i);
            e.paint(g, this.viewX, this.viewY);
            e.paintOverlay(g, this.viewX, this.viewY);
        }
        for (int i = 0; i < this.actors.size(); ++i) {
            ((Unit) this.actors.elementAt(i)).paintMessage(g);
        }
        this.drawFrame(g, 2, 2, 120, 18, true);
        g.setColor(0xFFFFFF);
        // The status panel shows health, mana and the name of the chosen skill.
        g.drawString("HP " + player.currentHealth + " MP " + player.mana + " " + skillNames[player.spellType],
                6, 4, 20);
        if (screenState != 11) {
            ImageGrid.focused.paint(g);
        }
    }
}
