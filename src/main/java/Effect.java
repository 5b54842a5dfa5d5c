/*
 * Runs a spell projectile effect tied to the unit that cast it. The constructor picks a frame set
 * from the caster's spell type and side, and initParticles builds a particle array whose size and
 * headings depend on that spell, the unit's slot and its facing. Each step call moves every live
 * particle, lowers its life and tests for hits: particles from side 1 are tested against the other
 * actors, and all others against the player, with damage applied through the canvas. paint and
 * paintOverlay draw the live particles, using a frame counter that step advances and paint wraps.
 * Once every particle has run out of life, step marks the effect finished and drops its arrays,
 * and both paint methods then draw nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Effect {
    
    /**
     * indexTable[i] equals i + 1, so indexTable[d + k - 1] is simply heading d + k; it is used to
     * name headings 1–16.
     */
    byte[] indexTable = new byte[]{1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16};
    /**
     * Cosines of 24 angles spaced 15 degrees apart, scaled by 1000; paint multiplies by a radius
     * and divides by 1000, so index 6 gives 0 and index 12 gives minus the radius.
     */
    int[] cosTable = new int[]{1000,966,866,707,500,256,0,-256,-500,-707,-866,-966,-1000,-966,-866,-707,-500,-256,0,256,500,707,866,966};
    /**
     * Matching scaled sines, so (cosTable[k], sinTable[k]) goes once round a circle as k runs from
     * 0 to 23.
     */
    int[] sinTable = new int[]{0,256,500,707,866,966,1000,966,866,707,500,256,0,-256,-500,-707,-866,-966,-1000,-966,-866,-707,-500,-256};
    
    /**
     * Copied from the host's facing in initParticles; paint overwrites it for ids 4, 5 and 7
     * before it picks a rotation.
     */
    byte direction;
    static int[] frameWidths = new int[]{11,13,20,40,23,30};
    static int[] frameHeights = new int[]{49,33,35,37,23,30};
    
    byte type;
    				
    Unit host;
    GameCanvas canvas;
    /**
     * Incremented by each step call, even a call that then finds no particles; paint resets it at
     * limits that depend on the effect, so it is not a total tick count.
     */
    int frameCounter;

    /**
     * Entries can stay null, for example in case 3 with a facing outside 1–8; step and paint skip
     * null entries.
     */
    Stats[] particles;
    /**
     * Either loaded by the constructor or a reference to a shared imageTable row; paint treats it
     * as four equal blocks, one for each rotation quarter.
     */
    Image[] frames;
    /**
     * Copied from host.spellType: -1 makes a burst of red squares, 2–7 make sprite spells, and any
     * other value gets no particles.
     */
    int effectId;
    boolean finished; 
    
    /**
     * Frame sets for side 1 casters, indexed by effectId - 2, so ids 2–7 use rows 0–5.
     */
    public static Image[][] imageTable = new Image[6][1];
    
    public Effect(byte type, Unit host, GameCanvas canvas, int x, int y) {
        
        this.type = type;
        this.host = host;
        this.canvas = canvas;
        this.finished = false;
        
        effectId = host.spellType;
        
        // frames is always null on a new object, so only the id range matters here; id -1 never
        // reads frames because it draws rectangles.
        if(frames == null && (effectId >= 2 && effectId <= 7)) {
            // Casters not on side 1 load a sheet from the game pack: 22x33 frames when minRange is
            // at least 700, 15x15 frames otherwise.
            if(host.side != 1)	     
                if(host.minRange >= 700)
                    this.frames = canvas.loadFrames(GameCanvas.gamePak, "/mf1.png", 22, 33, true, false);
                else
                    this.frames = canvas.loadFrames(GameCanvas.gamePak, "/m2.png", 15, 15, true, false);
            else {
                // Side 1 shares a row of the static table; the cleanup in step only nulls this
                // field, so the table keeps its images.
                frames = imageTable[effectId - 2];
            }
        }
        
        // x and y are only used by the -1 burst; all other particles are placed relative to the
        // host.
        initParticles(x, y);
    }
    public Stats newRandomParticle() {
        
        Stats tmp = new Stats();
        
        // nextInt() % 40 keeps the sign of nextInt, so x lands from 39 left to 39 right of posX.
        tmp.x = host.posX + GameCanvas.random.nextInt() % 40;
        // The same spread is shifted 10 down from the raised point posY - offsetY, giving -29 to
        // 49.
        tmp.y = host.posY - host.offsetY + GameCanvas.random.nextInt() % 40 + 10;
        // Horizontal drift is -1, 0 or 1 per step, while dy of 6 makes the particle fall for its
        // 18 steps.
        tmp.dx = GameCanvas.random.nextInt() % 2;
        tmp.dy = 6;
        tmp.accel = 0;
        tmp.life = 18;
        tmp.size = 0;
        
        return tmp;
    }
    public Stats newRingParticle() {
        
        Stats tmp = new Stats();
        
        // Starts on the host with no velocity; paint moves it onto a circle round the host, and
        // its life of 72 (18 << 2) matches the point where paint wraps the counter for id 5.
        tmp.x = host.posX;
        tmp.y = host.posY;
        tmp.dx = 0;
        tmp.dy = 0;
        tmp.accel = 0;
        tmp.life = 18 << 2;
        tmp.size = 0;
        
        return tmp;
    }
    public Stats newDirectedParticle(int direction, int x, int y) {
        
        int speed = 4;
        
        Stats tmp = new Stats();
        
        int sx = 0;
        int sy = 0;
        
        // Headings 1–4 move at speed 8: 1 moves down (+y), 2 left, 3 up, 4 right; the offset along
        // the line of travel is dropped, so the particle starts level with the host on that axis.
        switch(direction) {
            case 1:sx = 0;sy = speed << 1;y = 0;break;
            case 2:sx = -speed << 1;sy = 0;x = 0;break;
            case 3:sx = 0;sy = -speed << 1;y = 0;break;
            case 4:sx = speed << 1;sy = 0;x = 0;break;
            // Diagonals use integer division that truncates toward zero, so 4 * 7 / 5 gives 5 and
            // -4 * 7 / 5 gives -5; cases 5 and 8 also mirror the x offset.
            case 5:sx = -speed * 7 / 5;sy = -speed * 7 / 5;x = -x;break;
            case 6:sx = speed * 7 / 5;sy = -speed * 7 / 5;break;
            case 7:sx = -speed * 7 / 5;sy = speed * 7 / 5;break;
            case 8:sx = speed * 7 / 5;sy = speed * 7 / 5;x = -x;break;
            // Headings 9–16 use 4 * 4 / 5 = 3 and 4 * 9 / 5 = 7, so case 9 moves (-3, 7) per step;
            // cases 9, 11, 13 and 15 mirror the x offset.
            case 9:sx = -speed * 4 / 5;sy = speed * 9 / 5;x = -x;break;
            case 10:sx = -speed * 9 / 5;sy = -speed * 4 / 5;break;
            case 11:sx = speed * 4 / 5;sy = -speed * 9 / 5;x = -x;break;
            case 12:sx = speed * 9 / 5;sy = speed * 4 / 5;break;
            case 13:sx = -speed * 9 / 5;sy = speed * 4 / 5;x = -x;break;
            case 14:sx = -speed * 4 / 5;sy = -speed * 9 / 5;break;
            case 15:sx = speed * 9 / 5;sy = -speed * 4 / 5;x = -x;break;
            case 16:sx = speed * 4 / 5;sy = speed * 9 / 5;break;
        }
        
        // Any other heading, such as 0, leaves sx and sy at 0, so the particle stays at host
        // position plus offsets.
        tmp.x = host.posX + x;
        tmp.y = host.posY + y;
        tmp.dx = sx;
        tmp.dy = sy;
        tmp.accel = 0;
        tmp.life = 18;
        tmp.size = 0;
        
        return tmp;
    }
    private void initParticles(int x, int y) {
        
        direction = host.direction;
        
        // Velocities are fixed point with 200 units per pixel; nextInt() % 7 is -6..6, so dx
        // ranges from -1199 to 1201, which step turns into -5..6 pixels per step.
        if(effectId == -1) {
            particles = new Stats[10];
            
            for(int i = 0; i < 10; i ++) {
                
                particles[i] = new Stats();
                particles[i].x = x + GameCanvas.random.nextInt() % 5;
                particles[i].y = y + GameCanvas.random.nextInt() % 5;
                particles[i].dx = (GameCanvas.random.nextInt() % 7) * 200 + 1;
                particles[i].dy = (GameCanvas.random.nextInt() % 7) * 200 + 1;
                particles[i].accel = 100;
                particles[i].life = 6;
                // Square size of 0, 1 or 2 pixels.
                particles[i].size = Math.abs(GameCanvas.random.nextInt()) % 3;
            }
        } else {
            switch(effectId) {
                case 2:
                    
                    particles = new Stats[1];
                    // For a cardinal heading, newDirectedParticle drops one of these two offsets.
                    particles[0] = newDirectedParticle(direction, 5, 10);
                    break;
                case 3:
                    
                    // The slot sets the spread: 5 or below gives two parallel bolts, 15 or below a
                    // three-way fan, and above that five bolts.
                    if(host.slot <= 5) {
                        particles = new Stats[2];
                        particles[0] = newDirectedParticle(direction, -5, 0);
                        particles[1] = newDirectedParticle(direction, 2, 5);
                    } else if(host.slot <= 15) {
                        particles = new Stats[3];
                        // Each fan is the heading plus two flanking headings; for example, facing
                        // 1 fires along 9, 1 and 16, and facing 5 along 10, 5 and 14. A facing
                        // outside 1–8 matches no branch and leaves the entries null.
                        if(host.direction == 1) {
                            particles[0] = newDirectedParticle(indexTable[host.direction + 8 - 1], 0, 0);
                            particles[1] = newDirectedParticle(indexTable[host.direction - 1], 0, 0);
                            particles[2] = newDirectedParticle(indexTable[host.direction + 15 - 1], 0, 0);
                        } else if(host.direction <= 4) {
                            particles[0] = newDirectedParticle(indexTable[host.direction + 8 - 1], 0, 0);
                            particles[1] = newDirectedParticle(indexTable[host.direction - 1], 0, 0);
                            particles[2] = newDirectedParticle(indexTable[host.direction + 11 - 1], 0, 0);
                        } else if(host.direction <= 6) {
                            particles[0] = newDirectedParticle(indexTable[host.direction + 5 - 1], 0, 0);
                            particles[1] = newDirectedParticle(indexTable[host.direction - 1], 0, 0);
                            particles[2] = newDirectedParticle(indexTable[host.direction + 9 - 1], 0, 0);
                        } else if(host.direction == 7) {
                            particles[0] = newDirectedParticle(indexTable[host.direction + 2 - 1], 0, 0);
                            particles[1] = newDirectedParticle(indexTable[host.direction - 1], 0, 0);
                            particles[2] = newDirectedParticle(indexTable[host.direction + 6 - 1], 0, 0);
                        } else if(host.direction == 8) {
                            particles[0] = newDirectedParticle(indexTable[host.direction + 4 - 1], 0, 0);
                            particles[1] = newDirectedParticle(indexTable[host.direction - 1], 0, 0);
                            particles[2] = newDirectedParticle(indexTable[host.direction + 8 - 1], 0, 0);
                        }
                    } else {
                        // The five-way spread adds two headings to the fan: facing 2 adds 5 and 7,
                        // facing 6 adds 3 and 4, facing 8 adds 1 and 4. The highest index used is
                        // 15, for facing 1, which is still inside the table.
                        particles = new Stats[5];
                        if(host.direction == 1) {
                            particles[0] = newDirectedParticle(indexTable[host.direction + 8 - 1], 0, 0);
                            particles[1] = newDirectedParticle(indexTable[host.direction - 1], 0, 0);
                            particles[2] = newDirectedParticle(indexTable[host.direction + 15 - 1], 0, 0);
                            particles[3] = newDirectedParticle(indexTable[host.direction + 6 - 1], 0, 0);
                            particles[4] = newDirectedParticle(indexTable[host.direction + 7 - 1], 0, 0);
                        } else if(host.direction <= 4) {
                            particles[0] = newDirectedParticle(indexTable[host.direction + 8 - 1], 0, 0);
                            particles[1] = newDirectedParticle(indexTable[host.direction - 1], 0, 0);
                            particles[2] = newDirectedParticle(indexTable[host.direction + 11 - 1], 0, 0);
                            if(host.direction == 2) {
                                particles[3] = newDirectedParticle(indexTable[host.direction + 3 - 1], 0, 0);
                                particles[4] = newDirectedParticle(indexTable[host.direction + 5 - 1], 0, 0);
                            } else if(host.direction == 3) {
                                particles[3] = newDirectedParticle(indexTable[host.direction + 2 - 1], 0, 0);
                                particles[4] = newDirectedParticle(indexTable[host.direction + 3 - 1], 0, 0);
                            } else if(host.direction == 4) {
                                particles[3] = newDirectedParticle(indexTable[host.direction + 2 - 1], 0, 0);
                                particles[4] = newDirectedParticle(indexTable[host.direction + 4 - 1], 0, 0);
                            }
                        } else if(host.direction <= 6) {
                            particles[0] = newDirectedParticle(indexTable[host.direction + 5 - 1], 0, 0);
                            particles[1] = newDirectedParticle(indexTable[host.direction - 1], 0, 0);
                            particles[2] = newDirectedParticle(indexTable[host.direction + 9 - 1], 0, 0);
                            particles[3] = newDirectedParticle(indexTable[host.direction - 3 - 1], 0, 0);
                            particles[4] = newDirectedParticle(indexTable[host.direction - 2 - 1], 0, 0);
                        } else if(host.direction == 7) {
                            particles[0] = newDirectedParticle(indexTable[host.direction + 2 - 1], 0, 0);
                            particles[1] = newDirectedParticle(indexTable[host.direction - 1], 0, 0);
                            particles[2] = newDirectedParticle(indexTable[host.direction + 6 - 1], 0, 0);
                            particles[3] = newDirectedParticle(indexTable[host.direction - 5 - 1], 0, 0);
                            particles[4] = newDirectedParticle(indexTable[host.direction - 6 - 1], 0, 0);
                        } else if(host.direction == 8) {
                            particles[0] = newDirectedParticle(indexTable[host.direction + 4 - 1], 0, 0);
                            particles[1] = newDirectedParticle(indexTable[host.direction - 1], 0, 0);
                            particles[2] = newDirectedParticle(indexTable[host.direction + 8 - 1], 0, 0);
                            particles[3] = newDirectedParticle(indexTable[host.direction - 7 - 1], 0, 0);
                            particles[4] = newDirectedParticle(indexTable[host.direction - 4 - 1], 0, 0);
                        }
                    }
                    break;
                case 4:
                    
                    // 3, 6 or 9 falling particles by slot; paint gives each group of three its own
                    // pair of frames.
                    if(host.slot <= 7) {
                        particles = new Stats[3];
                        for(int i = 0; i < 3; i ++) {
                            particles[i] = newRandomParticle();
                        }
                    } else if(host.slot <= 20) {
                        particles = new Stats[6];
                        for(int i = 0; i < 6; i ++) {
                            particles[i] = newRandomParticle();
                        }
                    } else {
                        particles = new Stats[9];
                        for(int i = 0; i < 9; i ++) {
                            particles[i] = newRandomParticle();
                        }
                    }
                    break;
                case 5:
                    
                    particles = new Stats[1];
                    particles[0] = newRingParticle();
                    break;
                case 6:
                    
                    particles = new Stats[2];
                    // With a cardinal heading one axis is dropped; for facing 1 the two bolts
                    // start at posX - 12 and posX + 12, level with posY.
                    particles[0] = newDirectedParticle(direction, -12, 12);
                    particles[1] = newDirectedParticle(direction, 12, -12);
                    break;
                case 7:
                    
                    particles = new Stats[16];
                    for(int i = 0; i < 16; i ++) {
                        // One bolt for each of the 16 headings, in order, which paint relies on to
                        // recover each particle's heading from its index.
                        particles[i] = newDirectedParticle(indexTable[i], 0, 0);
                    }
                    break;
            }
        }
    }
    public void step() {
        
        if(finished)
            return ;
        
        // This runs before the null check, so it also advances on ids that have no particles.
        frameCounter ++;
        
        int count = 0;
        
        if(particles == null || particles.length <= 0)
            return ;
        
        if(effectId == -1) {
            
            for(int i = 0; i < particles.length; i ++) {
                if(particles[i] == null)
                    continue;
                
                if(particles[i].life > 0) {
                    
                    // Integer division truncates, so a dx of 1201 moves 6 pixels and -1199 moves
                    // -5.
                    particles[i].x += particles[i].dx / 200;
                    particles[i].y += particles[i].dy / 200;
                    // t ends up in 1..19 because 0 is forced to 1, so dy gains 100 / t: 100 at t =
                    // 1 down to 5 at t = 19, a random downward pull.
                    int t = (Math.abs(GameCanvas.random.nextInt()) + 1) % 20;
                    if(t == 0)
                        t = 1;
                    particles[i].dy += particles[i].accel / t;
                    particles[i].life --;
                } else 
                    count ++;
            }
        } else if(effectId >= 0) {
            
            for(int i = 0; i < particles.length; i ++) {
                if(particles[i] == null)
                    continue;
                if(particles[i].life > 0) {
                    
                    // Moves first, then tests for hits at the new position.
                    particles[i].x += particles[i].dx;
                    particles[i].y += particles[i].dy;
                    particles[i].life --;
                    
                    // side 1 effects only test the other actors, never the player
                    if(host.side == 1) {
                        for(int j = 1; j < canvas.actors.size(); j ++) {
                            
                            Unit ac = (Unit)canvas.actors.elementAt(j);
                            if(!canvas.isAlive(ac))
                                continue;
                            
                            // Hits are tested only while screenState is 11, at the frame's center
                            // (top-left plus half the first frame's size); a roll of 1..100
                            // against player.hitWidth decides only whether damage is dealt.
                            if(canvas.screenState == 11 && ac.bodyContains(particles[i].x + (frames[0].getWidth() >> 1), particles[i].y + (frames[0].getHeight() >> 1))) {
                                // Attack, hit
                                
                                if(Math.abs(GameCanvas.random.nextInt() % 100) + 1 <= canvas.player.hitWidth)
                                    ac.currentHealth -= (canvas.getSpellDamage(effectId) + canvas.player.attack / 10);
                                // The particle is spent whether or not the roll succeeded; the
                                // ring only loses 5 life, so it can strike again, at most once per
                                // step.
                                if(effectId == 5)
                                    particles[i].life -= 5;
                                else
                                    particles[i].life = 0;
                                
                                // Actors with a positive minRange have their invulnerability
                                // cleared when hit.
                                if(ac.minRange > 0)
                                    ac.clearInvuln();
                                
                                if(ac.currentHealth <= 0) {
                                    // Monsters died
                                    canvas.onActorKilled(ac, ac.level);
                                }
                                // Each particle damages at most one actor per step.
                                break;
                            }
                            
                        }
                        // Side 1 particles skip the player test below.
                        continue;
                    }
                    
                    // Same center-point test, this time against the player.
                    if(canvas.player.bodyContains(particles[i].x + (frames[0].getWidth() >> 1), particles[i].y + (frames[0].getHeight() >> 1))) {
                        
                        // On an 80 percent roll, damage comes from the caster's minRange: a fifth
                        // for spellType 1, half otherwise (minRange 700 gives 140 or 350). Only a
                        // successful roll spends the particle, so a miss keeps flying.
                        if((Math.abs(GameCanvas.random.nextInt() % 100) + 1) <= 80) {
                            
                            if(host.spellType == 1)
                                canvas.player.currentHealth -= (host.minRange / 5);
                            else
                                canvas.player.currentHealth -= (host.minRange >> 1);
                            particles[i].life = 0;
                        }
                        
                        // Called on any contact, whether or not the roll dealt damage.
                        canvas.onPlayerHit();
                        // This leaves the whole loop, so later particles are neither moved nor
                        // counted on this call.
                        break;
                    }
                } else 
                    count ++;
            }
        }
        
        // count only includes non-null particles whose life was already 0 or less at the start of
        // the call, so a particle spent this step is counted on the next call.
        if(count >= particles.length) {
            finished = true;
            // Dropping both arrays makes later step and paint calls return at once.
            this.frames = null;
            this.particles = null;
            System.gc();
        }
    }
    public void paint(Graphics g, int offsetx, int offsety) {
        
        if(particles == null || finished)
            return ;
        
        int len = particles.length;
        
        // The burst draws its squares in red, skipping spent and null particles.
        if(effectId == -1) {
            for(int i = 0; i < len; i ++) {
                
                if(particles[i] == null || particles[i].life <= 0)
                    continue;
                
                g.setColor(0xFF0000);
                g.fillRect(particles[i].x + offsetx, particles[i].y + offsety, particles[i].size, particles[i].size);
            }
        } else if(effectId >= 2) {
            for(int i = 0; i < len; i ++) {
                
                if(particles[i] == null || particles[i].life <= 0)
                    continue;
                
                // These writes change the shared direction field: id 7 uses each particle's own
                // heading i + 1, id 5's single particle uses heading 1, and id 4 uses 3, which
                // means rotation 0.
                if(effectId == 7)
                    direction = indexTable[i];
                if(effectId == 5)
                    direction = indexTable[i];
                if(effectId == 4)
                    direction = 3;
                
                int rotation = 0;
                
                // Each heading 1–16 maps to one of four quarter rotations; any other value keeps
                // 0.
                switch(direction) {
                    case 1:rotation = 180;break;
                    case 2:rotation = 90;break;
                    case 3:rotation = 0;break;
                    case 4:rotation = 270;break;
                    case 5:rotation = 90;break;
                    case 6:rotation = 0;break;
                    case 7:rotation = 180;break;
                    case 8:rotation = 270;break;
                    case 9:rotation = 180;break;
                    case 10:rotation = 90;break;
                    case 11:rotation = 0;break;
                    case 12:rotation = 270;break;
                    case 13:rotation = 180;break;
                    case 14:rotation = 90;break;
                    case 15:rotation = 0;break;
                    case 16:rotation = 270;break;
                }
                
                int idx = 0;
                
                // paint wraps frameCounter itself, so the frame shown depends on both step and
                // paint; side 1 id 2 alternates frames 0 and 1, and other sides always use frame
                // 0.
                if(effectId == 2) {
                    if(host.side != 1)
                        idx = 0;
                    else {
                        if(frameCounter >= frames.length)
                            frameCounter = 0;
                        idx = frameCounter % 2;
                    }
                } else if(effectId == 3) {
                    if(frameCounter >= frames.length)
                        frameCounter = 0;
                    idx = frameCounter % 3;
                } else if(effectId == 4) {
                    // Id 4 wraps at 18 and draws here: particles 0–2 alternate frames 0/1, 3–5
                    // frames 2/3, 6–8 frames 4/5; the general draw below skips id 4.
                    if(frameCounter >= 16 + 2)
                        frameCounter = 0;
                    
                    idx = frameCounter;
                    
                    if(i == 0 || i == 1 || i == 2)
                        canvas.drawImage(g, frames[idx % 2], particles[i].x + offsetx, particles[i].y + offsety);
                    if(i == 3 || i == 4 || i == 5)
                        canvas.drawImage(g, frames[idx % 2 + 2], particles[i].x + offsetx, particles[i].y + offsety);
                    if(i == 6 || i == 7 || i == 8)
                        canvas.drawImage(g, frames[idx % 2 + 4], particles[i].x + offsetx, particles[i].y + offsety);
                } else if(effectId == 5) {
                    // Wraps at 72 and moves the ring particle each paint onto a circle of radius
                    // 40, one 15 degree step per count; at 6, cos 0 and sin 1000 place it at
                    // (posX, posY + 40), and step then tests hits there.
                    if(frameCounter >= 18 << 2)
                        frameCounter = 0;
                    idx = frameCounter % 4;
                    particles[i].x = host.posX + 40 * cosTable[frameCounter % 24] / 1000;
                    particles[i].y = host.posY + 40 * sinTable[frameCounter % 24] / 1000;
                } else if(effectId == 6) {
                    if(frameCounter >= frames.length)
                        frameCounter = 0;
                    idx = frameCounter % 2;
                } else if(effectId == 7) {
                    if(frameCounter >= frames.length)
                        frameCounter = 0;
                    // Id 7 picks its frame pair by heading: 1–4 use frames 0/1, 5–8 frames 2/3,
                    // 9–16 frames 4/5.
                    if(indexTable[i] <= 4)
                        idx = frameCounter % 2;
                    else if(indexTable[i] <= 8)
                        idx = frameCounter % 2 + 2;
                    else if(indexTable[i] <= 16)
                        idx = frameCounter % 2 + 4;
                }
                
                // frames are stored in four rotation quarters
                switch(rotation) {
                    // Skips to the block for this rotation; with 8 frames, 180 degrees adds 4.
                    case 90:idx += frames.length >> 2;break;
                    case 180:idx += (frames.length >> 2) * 2;break;
                    case 270:idx += (frames.length >> 2) * 3;break;
                }
                
                if(effectId != 4) {
                    // Id 3 is drawn 5 pixels right of and below its particle position.
                    if(effectId == 3)
                        canvas.drawImage(g, frames[idx], particles[i].x + offsetx + 5, particles[i].y + offsety + 5);
                    else
                        canvas.drawImage(g, frames[idx], particles[i].x + offsetx, particles[i].y + offsety);
                }
            }
        }
    }
    /**
     * Adds a glow under each live particle for ids 2, 3, 5 and 6 only, drawn 20 pixels below the
     * particle position using glowRows[effectId] as the row and 2 or 1 as the index.
     */
    public void paintOverlay(Graphics g, int offsetx, int offsety) {
        
        if(particles == null || finished)
            return ;
        
        int len = particles.length;
        
        if(effectId < 2 || effectId > 6 || effectId == 4)
            return ;
        
        int idx = 1;
        
        // Id 6 uses glow index 2; the other ids that reach here use 1.
        if(effectId == 6)
            idx = 2;
        
        for(int i = 0; i < len; i ++) {
            if(particles[i] == null || particles[i].life <= 0)
                continue;
            
            GameMidlet.game.drawOverlay(g, GameCanvas.glowImage, null, particles[i].x + offsetx, particles[i].y + offsety + 20, GameCanvas.glowRows[effectId], idx, GameCanvas.running);
        }
    }
}
