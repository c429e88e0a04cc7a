/*
 * Runs one stage of a tile-map game on a 128x128 canvas, together with the stage intro screen and
 * the result screen, as states 7, 5 and 8 of the inherited state and timer fields. loadStage
 * replaces the level's generic Panel objects with actor objects chosen by slot number. On its
 * first tick, updatePlay loads the stage images. The stage then runs paused while a panel image
 * slides in, after which the player and the other objects update each tick until the stage is
 * passed, failed or quit. The 32-pixel notice panel at the bottom is repainted only when
 * needsRedraw is set, with transition choosing its mode. Images, stage, lives and slotValues are
 * static, so they outlive a single StageScreen instance and are explicitly nulled in updateResult.
 */
import com.nokia.mid.sound.Sound;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StageScreen extends BaseScreen {

    /**
     * At 4, slot-2 objects stop being returned by findNearestGate and showKeyMessage switches to
     * its final text. Below 4, showKeyMessage reads slotValues[collected - 1], so it expects at
     * least one key to have been collected.
     */
    public int collected = 0;        // Quantas chaves têm sido coletadas
    public boolean passed = false;  // Indica se o estágio foi vencido
    public boolean failed = false;  // Fracassou
    public boolean won = false;  // Indica se o jogo foi completado (percorreu todos os estágios)
    /**
     * Set by handleSwitch and cleared by releaseSwitch or when a gate opens. A gate opens only
     * when this switch's variant equals the gate's colour.
     */
    Bouncer selectedSwitch = null;  // Alavanca selecionada

    /**
     * Static, so it carries across stages. It is reset to 3 by the constructor and on every paint
     * of the loss screen, and updatePlay turns failed on once it reaches 0.
     */
    public static int lives = 3;                            // Quantas vidas o player ainda possui
    /**
     * Static flag read by drawState; paintLevelPanel clears it after painting the panel once.
     */
    public static boolean needsRedraw = true;               // True -> repintar o painel de avisos
    public boolean paused = false;                          // True -> jogo pausado
    /**
     * False from the moment the play state is entered until loadStage finishes. Meanwhile
     * drawState shows string 132 at the bottom instead of the stage.
     */
    private boolean levelActive = false;                    // True -> Estágio carregado

    public int endState = 0;    // Indica o estado do final do estágio (0=estágio completou/próx, 1=estágio falhou/loss screen, 2=jogo completado/won screen, 3=final do estágio/passou para o novo estágio)

    /**
     * Set when the intro slide ends. Play time in seconds is computed as (now - startTime -
     * pausedTotal) / 1000 and added to game.stats[0].
     */
    long startTime = 0;
    /**
     * pauseStart is stamped whenever onKey or hideNotify enters the pause; only onKey closes the
     * interval, on resume or quit, by adding the elapsed time to pausedTotal.
     */
    long pausedTotal = 0,   // Quanto tempo o jogo ficou pausado (necessário para atualizar a estatística de tempo de jogo)
         pauseStart = 0;

    private Image panelImage;       // Imagem do painel de avisos
    public static int stage = 1;    // Id do estágio atual
    /**
     * loadStage sets it to 75 and updatePlay subtracts 3 per tick, so the slide lasts 25 ticks.
     * The start must stay a multiple of 3, because the unpause step tests for exactly 0.
     */
    private int slideTimer = 0;     // Timer do slide da imagem

    /**
     * These arrays are filled on the first tick of updatePlay and nulled in updateResult;
     * loadImage can fill a smaller subset on demand.
     */
    public static Image[] playerImages = new Image[9];         // Imagens do jogador
    public static Image[] pickupImages = new Image[7];      // Imagens das chaves e dos itens
    public static Image[] walkerImages = new Image[3];
    public static Image[] switchImages = new Image[5];         // Imagens das alavancas (pelas cores)
    public static Image[] gateColorImages = new Image[5];       // Ícones das cores dos portões
    public static Image[] gateImages = new Image[3];
    public static Image boardImage = null;
    public static Image platformImage;
    public static Image[] sparkleImages = new Image[2];
    /**
     * Two rows of eight entries, one per 16-pixel cell of the 128x32 panel, each indexing litTiles
     * and dimTiles. Panel mode 0 uses this table.
     */
    public static int[][] tileIndexA = {                    // Ids dos tiles da animação A
            {0, 1, 0, 4, 4, 1, 0, 1},
            {2, 3, 2, 5, 5, 3, 2, 3}
    };

    /**
     * Differs from tileIndexA only in columns 5 and 6; panel modes 1 to 3 use it.
     */
    public static int[][] tileIndexB = {                    // Ids dos tiles da animação B
            {0, 1, 0, 4, 4, 4, 4, 1},
            {2, 3, 2, 5, 5, 5, 5, 3}
    };
    public static Image[] litTiles = new Image[6];          // Imagens dos tiles iluminados
    public static Image[] dimTiles = new Image[6];          // Imagens dos tiles escurecidos
    /**
     * Passed to paintLevelPanel as its mode (0 to 3). handleGate sets it to 1 when the held switch
     * does not match; paintLevelPanel and updatePlay reset it to 0.
     */
    public static int transition = 0;                       // Estado da transição do painel de avisos

    public Image hintImage = null;                                  // Imagem de hint do início do estágio
    public Image failImage = null;                                  // Imagem do fundo da loss screen
    public Image winImage = null;                                   // Imagem do fundo da won screen
    /**
     * Indexed by selectedGate - 1, so gate colours 1 to 5 map to these five entries.
     */
    int[] messageIds = {58, 87, 88, 89, 90};                        // Ids das mensagens de cada Gate
    /**
     * Mode 1 of the panel picks the text colour as gateColors[selectedGate - 1].
     */
    int[] gateColors = {0xcc00ff, 0xffff00, 0x3300cc, 0x33ff00,    // Cores para os textos do painel de aviso do Gate (roxo, amarelo, azul, verde, vermelho, preto, branco) - Todas no formato RGB
                        0xff0033, 0x000000, 0xffffff};
    int[] keyNameIdsA = {113, 114, 115, 116};     // Ids dos textos das chaves no painel de avisos
    int[] keyNameIdsB = {126, 127, 128, 129};     // Ids dos textos das chaves no painel de avisos (estágios de chefe)
    /**
     * loadStage overwrites this from keyNameIdsA or keyNameIdsB depending on isBossStage;
     * slotValues entries index it.
     */
    int[] activeKeyNameIds = {113, 114, 115, 116};    // Ids dos textos das chaves no painel de avisos (ativo)
    int[] stageTextIds = {62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72};  // Ids dos estágios (textos)
    /**
     * showGateMessage uses the same random index into hintIdsA and hintIdsB, so each prefix is
     * paired with its own suffix around the gate text.
     */
    int[] hintIdsA = {73, 75, 77, 79, 81, 83, 85};      // Ids dos textos das mensagens do Gate (1/2)
    int[] hintIdsB = {74, 76, 78, 80, 82, 84, 86};     // Ids dos textos das mensagens do Gate (2/2)
    /**
     * showKeyMessage pairs tipIdsA and tipIdsB by one random index, wrapped around the collected
     * key's name.
     */
    int[] tipIdsA = {91, 93, 95, 97, 99, 101, 103, 105, 107,  // Ids dos textos do painel de avisos relacionados a chaves (1/2)
                     109, 111};
    int[] tipIdsB = {92, 94, 96, 98, 100, 102, 104, 106, 108,   // Ids dos textos do painel de avisos relacionados a chaves (2/2)
                     110, 112};
    /**
     * loadStage replaces it with a fresh int[4]. Entry n holds the value of key number n + 1,
     * which indexes pickupImages (0 to 3) and activeKeyNameIds.
     */
    public static int[] slotValues;      // Valores das chaves coletadas (tanto para o HUD quanto para o painel de avisos)
    /**
     * Stays -1 until handleGate stores a non-zero gate colour. loadStage does not reset it, so the
     * last gate's colour carries over.
     */
    int selectedGate = -1;          // Gate selecionado (textos das mensagens do painel de aviso)
    Image gateIcon;
    Image gateIconAlt;
    /**
     * paintLevelPanel sets it to 50 for modes 1 to 3 and to -1 otherwise. updatePlay counts it
     * down and acts once when it hits 0.
     */
    int animTimer = -1;     // Timer de exibição do painel de avisos
    /**
     * onKey sets an entry and onKeyReleased clears it; hideNotify clears the four direction
     * entries.
     */
    public boolean[] keyStates = {false, false, false, false, false};      // Estado das teclas (esquerda, direita, cima, baixo, central)

    /**
     * Filled in the constructor from resources 82 to 90. An entry stays null if loading fails.
     */
    private Sound[] sounds = new Sound[9];  // Sons usados no estágio

    int[] soundTable = {17, 17, 18, 18, 17, 18, 17, 17, 18};

    byte[] textData = null;

    /**
     * Loads the effect sounds and the music from resources. Any failure is caught and ignored, so
     * the screen still builds without sound.
     */
    public StageScreen(Game game, Display display) {
        super(game, display);
        lives = 3;
        // Inicializar sons
        try {

            // Resource ids run from 82 for sounds[0] to 90 for sounds[8].
            for (int i = 0; i < sounds.length; i++) {

                byte[] data = this.game.readResource(82 + i);
                sounds[i] = new Sound(data, Sound.FORMAT_TONE);
                sounds[i].init(data, Sound.FORMAT_TONE);
            }

            // A failed read of resource 91 leaves musicData unchanged; the music Sound is then
            // built from whatever value musicData already holds.
            try {

                musicData = this.game.readResource(91);
            } catch (Exception e) {

            }

            sound = new Sound(musicData, Sound.FORMAT_TONE);
            sound.init(musicData, Sound.FORMAT_TONE);
        } catch (Exception e) {

        }
    }

    /**
     * Stages 4, 8 and 10 are boss stages. They load a different tileset, pickup images and key
     * names, and are counted in separate stats slots.
     */
    public boolean isBossStage(int stage) {
        return(stage == 4 || stage == 8 || stage == 10);
    }

    /**
     * Does nothing when sound is off. The catch also absorbs a null entry from a failed load in
     * the constructor, or an out-of-range id.
     */
    public void playSound(int id) {
        if (game.soundOn)
        try {

            sounds[id].play(1);
        } catch(Exception e) {

        }
    }

    public Image loadImage(int indice) {
        // Loads a minimal image set on demand when the stage images have not yet been loaded by
        // updatePlay().
        if (playerImages[0] == null) {
            try {
                pickupImages[0] = game.loadImage(25);
                pickupImages[1] = game.loadImage(26);
                pickupImages[2] = game.loadImage(27);
                pickupImages[3] = game.loadImage(28);
                playerImages[0] = game.loadImage(52);
                switchImages[0] = game.loadImage(61);
                gateImages[0] = game.loadImage(71);
                walkerImages[0] = game.loadImage(75);
            } catch (Exception e) {

            }
        }
        // Index mapping: 0 is the player, 1 to 4 are pickups 0 to 3, 5 is a walker, 6 is a gate
        // and 7 is a switch. Any other index returns null.
        if (indice == 0) return playerImages[0];
        else if (indice == 1) return pickupImages[0];
        else if (indice == 2) return pickupImages[1];
        else if (indice == 3) return pickupImages[2];
        else if (indice == 4) return pickupImages[3];
        else if (indice == 5) return walkerImages[0];
        else if (indice == 6) return gateImages[0];
        else if (indice == 7) return switchImages[0];
        else return null;
    }

    /**
     * State 5 is the stage in play, 7 is the stage intro and 8 is the result screen. The clip is
     * set before each area is painted, so the panel, the play area and the overlays do not
     * overdraw each other.
     */
    public void drawState(Graphics g, int state) {
        switch (state) {
            case 5:

                if (!levelActive) {
                    g.setColor(0);
                    g.fillRect(0, 118, 128, 10);
                    game.setSmallFontColor(0xffff);
                    game.drawString(g, 132, 64, 118, Graphics.TOP |
                            Graphics.HCENTER, true);
                } else {
                    // The 128x32 panel at y 96 is repainted only on request, which leaves the
                    // previous panel pixels in place on the other frames.
                    if (needsRedraw) {
                        g.setClip(0, 96, 128, 32);
                        paintLevelPanel(g, 0, 96, 128, 32, transition);
                    }

                    g.setClip(0, 0, 128, 96);
                    paintObjects(g, 0, 0, 128, 96);

                    // The panel image slides down from the top. With slideTimer at 75 it is drawn
                    // at y 0; at 27 it reaches y 48 and holds there until the timer hits 0.
                    if (slideTimer > 0) {
                        g.drawImage(panelImage, 64, Math.min(75 - slideTimer,
                                48),
                                Graphics.HCENTER |
                                        Graphics.TOP);


                    } else if (paused && !passed && !failed && PlayerActor.deathTimer == -
                            1) {

                        // The pause overlay is drawn only once the slide is over, while paused,
                        // with the stage neither passed nor failed, and only when
                        // PlayerActor.deathTimer is -1.
                        g.setClip(0, 0, 128, 128);
                        paintHud(g);
                    }
                }
                break;
            case 7:
                // Nothing is drawn on the tick where timer is still 0, because that tick is used
                // for loading in updateIntro and updateResult.
                if (timer >= 0) break;
                g.setClip(0, 0, 128, 128);
                paintIntro(g, stage);
                break;
            case 8:
                if (timer >= 0) break;
                g.setClip(0, 0, 128, 128);
                paintResult(g, stage);
                break;
        }
    }

    /**
     * Draws on black the stage name from itemIds, the messages prepared by addText in updateIntro,
     * string 117 at the bottom, and the random hint image inside a 42x42 frame.
     */
    public void paintIntro(Graphics g, int stage) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);

        g.setColor(0xffffff);

        game.setLargeFontColor(0xffff);
        game.drawText(g, game.getString(itemIds[this.stage - 1]), 64, 2,
                Graphics.TOP | Graphics.HCENTER, false);

        game.setSmallFontColor(0xffff);
        drawMessages(g, 2, 60, 60, Graphics.HCENTER, true, 8);

        game.drawString(g, 117, 64, 118, Graphics.TOP |
                Graphics.HCENTER,
                true);

        if (hintImage != null) g.drawImage(hintImage, 43, 15, Graphics.
                TOP | Graphics.
                LEFT);

        g.setColor(0xffffff);

        g.drawRect(43, 15, 42, 42);

    }

    /**
     * endState 1 paints the loss screen, 3 the stage-reward screen and 2 the win screen; endState
     * 0 paints nothing here.
     */
    public void paintResult(Graphics g, int state) {
        if (endState == 1) {
            if (failImage != null) g.drawImage(failImage, 0, 0,
                                               Graphics.TOP |
                                                       Graphics.
                                                               LEFT);
            game.setSmallFontColor(0xf000);
            game.drawString(g, 117, 64, 113, Graphics.TOP |
                            Graphics.HCENTER,
                            true);
            // Lives are restored on every paint of the loss screen, ready for a new game.
            lives = 3;
        }

        if (endState == 3) {

            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            game.setLargeFontColor(0xffff);
            // Each line appears 10 ticks after the one before it, driven by the negative timer
            // from updateResult.
            if (timer < -2) game.drawString(g, 118, 64, 5, Graphics.TOP |
                                            Graphics.HCENTER,
                                            false);
            if (timer < -12) game.drawString(g, 130, 64, 25, Graphics.TOP |
                                             Graphics.HCENTER,
                                             false);
            if (timer < -22) game.drawString(g, 131, 64, 45, Graphics.TOP |
                                             Graphics.HCENTER,
                                             false);
            if (timer < -32) {
                // The same icons slot is loaded in updateResult and nulled in onKey when leaving
                // the result screen.
                g.drawImage(icons[itemIcons[stage - 1] - 9], 64, 65,
                            Graphics.TOP | Graphics.HCENTER);
                game.drawText(g, game.getString(itemIds[stage - 1]), 64, 90, Graphics.TOP |
                              Graphics.HCENTER, false);
            }
            game.setSmallFontColor(0xffff);
            game.drawString(g, 117, 64, 113,
                            Graphics.TOP |
                            Graphics.HCENTER,
                            true);

        }

        if (endState == 2) {
            g.drawImage(winImage, 0, 0, Graphics.TOP |
                        Graphics.LEFT);
            g.setColor(0);
            game.setSmallFontColor(0xffff);
            game.drawString(g, 117, 64, 113, Graphics.TOP |
                            Graphics.HCENTER, true);
        }
    }

    /**
     * Clears the failure and win flags before reloading the current stage.
     */
    public void restartStage() {
        failed = false;
        won = false;
        loadStage(stage);
    }

    /**
     * Builds the stage from level data: updates statistics, selects key names, replaces each
     * loaded Panel with its actor object, and moves the player to the end of the object list. It
     * leaves the stage paused for the intro slide.
     */
    public void loadStage(int stage) {
        // Inicializar o estágio

        levelActive = false;
        int id = stage - 1;

        startItem = id;

        // stats[1] counts every stage start; stats[5] counts boss-stage starts and stats[2] counts
        // normal-stage starts.
        game.stats[1]++;

        if (isBossStage(stage)) {
            game.stats[5]++;
        } else {
            game.stats[2]++;
        }

        if (isBossStage(stage))
            System.arraycopy(keyNameIdsB, 0, activeKeyNameIds, 0, 4);
        else
            System.arraycopy(keyNameIdsA, 0, activeKeyNameIds, 0, 4);

        objects.removeAllElements();
        // id + 1 equals stage, so the level loaded matches the stage number.
        loadLevel(id + 1);

        reset();

        // Inicializar variáveis
        slotValues = new int[4];
        collected = 0;
        passed = false;
        keyStates[1] = false;
        keyStates[0] = false;
        selectedSwitch = null;
        needsRedraw = true;

        int playerIndex = -1;

        // Each object keeps its position in the list; only its type changes. The items vector
        // supplies extra parameters in a fixed order for each slot type.
        for (int i = 0; i < objects.size(); i++) {
            Panel panel;

            Panel obj = (Panel) objects.elementAt(i);

            if (obj.slot == 0) {                    // Player
                PlayerActor player = new PlayerActor(this, obj);
                objects.setElementAt(player, i);
                playerIndex = i;
            } else if (obj.slot == 1) {             // Alavancas
                Bouncer bouncer = new Bouncer(this, obj);
                bouncer.kind = ((Integer) obj.items.elementAt(0)).intValue();
                bouncer.variant = ((Integer) obj.items.elementAt(1)).intValue();
                objects.setElementAt(bouncer, i);
            } else if (obj.slot == 2) {             // Portões
                panel = new Ornament(this, obj, 2);
                objects.setElementAt(panel, i);
            } else if (obj.slot == 3) {             // Paredes
                Patroller patroller = new Patroller(this, obj);
                patroller.horizontal = ((Integer) obj.items.elementAt(0)).intValue();
                patroller.direction = ((Integer) obj.items.elementAt(1)).intValue();
                patroller.tileCount = ((Integer) obj.items.elementAt(2)).intValue();
                patroller.minX = ((Integer) obj.items.elementAt(3)).intValue();
                patroller.maxX = ((Integer) obj.items.elementAt(4)).intValue();
                patroller.speed = ((Integer) obj.items.elementAt(5)).intValue();
                // right is derived from the tile count; for example, left 40 with tileCount 3
                // gives right 88.
                patroller.right = patroller.left + (patroller.tileCount * 16);
                objects.setElementAt(patroller, i);
            } else if (obj.slot == 4) {             // Gates
                panel = new Ornament(this, obj, 4);
                objects.setElementAt(panel, i);
                ((Ornament) panel).color = ((Integer) obj.items.elementAt(0)).intValue();
                ((Ornament) panel).mirrored = ((Integer) obj.items.elementAt(1)).intValue();
            } else if (obj.slot == 5) {             // Itens
                ItemObject item = new ItemObject(this, obj);
                objects.setElementAt(item, i);
                item.steps = ((Integer) obj.items.elementAt(0)).intValue();
            }
        }

        // The player is moved to the end of the list so updatePlay() can update it even while paused,
        // and objects.lastElement() always refers to it; this assumes the level has exactly one
        // slot-0 object, otherwise playerIndex stays -1 and elementAt throws.
        PlayerActor obj = (PlayerActor) objects.elementAt(playerIndex);
        objects.removeElementAt(playerIndex);
        objects.addElement(obj);
        obj.scrollCamera();

        paused = true;
        // The stage starts paused while the panel slides; updatePlay() unpauses it when slideTimer
        // reaches 0.
        slideTimer = 75;
        levelActive = true;
    }

    /**
     * The ground set is the union of the ladder tiles (21, 22, 37, 38), the wall tiles (23, 24,
     * 25) and the hazard tile 27.
     */
    public boolean isGroundTile(int value) {
        return(value == 23 || value == 24 || value == 25 || value == 21 || value == 22 || value == 37 || value == 38 || value == 27);
    }

    public boolean isLadderTile(int value) {
        return(value == 21 || value == 22 || value == 37 || value == 38);
    }

    public boolean isWallTile(int value) {
        return(value == 23 || value == 24 || value == 25);
    }

    public boolean isHazardTile(int value) {
        return(value == 27);
    }

    /**
     * Hides only the first slot-2 object in list order.
     */
    public void openGate() {
        for (int i = 0; i < objects.size(); i++) {
            Panel obj = (Panel) objects.elementAt(i);
            if (obj.slot == 2) {
                ((Ornament) obj).hidden = true;
                break;
            }
        }
    }

    /**
     * Collects slot-3 walls whose top is below the area's bottom and that overlap it horizontally.
     * Type 1 walls always qualify, type 2 walls need at least 12 pixels of overlap on each side,
     * and any other type is ignored.
     */
    private Vector findPlatformsBelow(Rect area) {
        // Procurar se há alguma parede abaixo da área
        Vector result = new Vector();
        for (int i = 0; i < objects.size(); i++) {
            Panel item;
            if (((Panel) objects.elementAt(i)).slot == 3 && ((item = (Panel) objects.elementAt(i)).top > area.bottom) && ((Panel) objects.elementAt(i)).left < area.right && ((Panel) objects.elementAt(i)).right > area.left) {
                Patroller wall = (Patroller) item;
                // Example with area left 30, right 46 and wall left 40, right 72. Here 72 - 30 =
                // 42 passes, but 46 - 40 = 6 fails the 12-pixel rule, so a type 2 wall is
                // rejected.
                if (wall.horizontal == 1 || (wall.horizontal == 2 && wall.right - area.left >= 12 && area.right - wall.left >= 12)) result.addElement(wall);
            }
        }
        return result;
    }

    /**
     * Returns the qualifying wall with the smallest top, which is the closest one below. On a tie
     * the earlier one in the list wins, and null is returned when there is none.
     */
    public Panel findNearestPlatform(Rect area) {
        // Obter a parede mais próxima da área
        Vector walls = findPlatformsBelow(area);

        if (walls.size() == 0) return null;

        if (walls.size() == 1) return (Panel) walls.elementAt(0);

        Panel selected = (Panel) walls.elementAt(0);
        for (int i = 1; i < walls.size(); i++) {
            Panel wall = (Panel) walls.elementAt(i);
            if (wall.top < selected.top) {
                selected = wall;
            }
        }
        return selected;
    }

    /**
     * Looks for slot-4 or slot-2 objects that overlap the area vertically and lie fully to its
     * right (direction 2) or left (direction 1). It returns the nearest one, or null; any other
     * direction value always yields null.
     */
    public Panel findNearestGate(Rect area, int direction) {
        Vector result = new Vector();
        for (int i = 0; i < objects.size(); i++) {
            Panel item = (Panel) objects.elementAt(i);
            // Once all four keys are collected, slot-2 objects are skipped, so only slot-4 gates
            // can still be found.
            if ((item.slot == 4 || item.slot == 2) && (item.slot != 2 || collected != 4) && item.top < area.bottom && item.bottom > area.top) {
                if (direction == 2 && item.left > area.right) {
                    result.addElement(item);
                    continue;
                }
                if (direction == 1 && item.right < area.left) {
                    result.addElement(item);
                }
            }
        }
        if (result.size() == 0) return null;

        if (result.size() == 1) return (Panel) result.elementAt(0);

        // For direction 2 the smallest left wins, and for direction 1 the largest right wins. In
        // both cases that is the gate closest to the area.
        Panel selected = (Panel) result.elementAt(0);
        for (int i = 1; i < result.size(); i++) {
            Panel gate = (Panel) result.elementAt(i);
            if (direction == 2 && gate.left < selected.left) {
                selected = gate;
                continue;
            }
            if (direction == 1 && gate.right > selected.right) {
                selected = gate;
            }
        }
        return selected;
    }

    /**
     * Records the gate's colour for the panel text. If the held switch matches, both objects are
     * removed and sound 6 plays; otherwise the next panel repaint uses mode 1 to show the gate
     * message.
     */
    public void handleGate(Ornament gate) {

        // Colour 0 gates carry no message and no matching switch, so they are ignored.
        if (gate.color == 0) return;

        selectedGate = gate.color;


        // The gate opens only when the selected switch's variant equals the gate's colour; both
        // objects are then removed, and i is decremented so the element shifted into index i is
        // not skipped.
        if (selectedSwitch != null && selectedSwitch.variant == gate.color) {

            for (int i = 0; i < objects.size(); i++) {

                Panel obj = (Panel) objects.elementAt(i);
                if (obj.equals(gate)) {
                    objects.removeElementAt(i);
                    i--;
                } else if (obj.equals(selectedSwitch)) {
                    objects.removeElementAt(i);
                    i--;
                }
            }

            needsRedraw = true;
            selectedSwitch = null;

            playSound(6);
        } else {

            needsRedraw = true;
            transition = 1;
        }
    }

    public void showGateMessage(Ornament gate) {
        int textIndex = Game.randomInt(hintIdsA.length);

        // The text is built as prefix, gate colour message, then suffix. It needs selectedGate to
        // be 1 to 5, as set by handleGate.
        textData = game.concatEncoded(game.concatEncoded(game.getString(hintIdsA[textIndex]), game.getString(messageIds[selectedGate - 1])), game.getString(hintIdsB[textIndex]));
        game.setSmallFontColor(0xf000);
        layoutText(textData, true, 89, true, false);
    }

    /**
     * With fewer than four keys, it names the newest key through slotValues[collected - 1],
     * wrapped in a random tip; with exactly four it shows string 120. Any other count leaves the
     * text unchanged.
     */
    public void showKeyMessage() {

        if (collected < 4) {

            int textIndex = Game.randomInt(tipIdsA.length);

            textData = game.concatEncoded(game.concatEncoded(game.getString(tipIdsA[textIndex]), game.getString(activeKeyNameIds[slotValues[collected - 1]])), game.getString(tipIdsB[textIndex]));
            game.setSmallFontColor(0xf000);
            layoutText(textData, true, 89, true, false);
        } else if (collected == 4) {
            textData = game.getString(120);
            game.setSmallFontColor(0xf000);
            layoutText(textData, true, 89, true, false);
        }
    }

    /**
     * Only one switch can be held at a time: releasing the previous one first resets its state
     * before the new one is marked launched.
     */
    public void handleSwitch(Bouncer switchObj) {
        // Cancelar objeto anterior
        releaseSwitch();

        // Procurar o objeto atual
        for (int i = 0; i < objects.size(); i++) {
            Panel obj = (Panel) objects.elementAt(i);
            if (obj.slot == 1) {
                Bouncer item = (Bouncer) obj;
                if (item.equals(switchObj)) {
                    item.launched = true;
                    selectedSwitch = item;
                    break;
                }
            }
        }
        needsRedraw = true;
    }

    /**
     * Does nothing when no switch is held, because no object in the list will equal null.
     */
    public void releaseSwitch() {
        for (int i = 0; i < objects.size(); i++) {
            Panel obj = (Panel) objects.elementAt(i);
            if (obj.slot == 1) {
                Bouncer item = (Bouncer) obj;
                if (item.equals(selectedSwitch)) {
                    selectedSwitch = null;
                    item.launched = false;
                    item.finished = false;
                    item.offsetY = 0;
                    needsRedraw = true;
                    break;
                }
            }
        }
    }

    /**
     * Pause overlay: string 59 in a black box centred at y 56, string 60 at the bottom left and
     * string 61 at the bottom right. Each box is sized from the measured text width plus a margin.
     */
    public void paintHud(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));

        g.setColor(0x000066);
        int fontWidth = game.measureString(59, false) + 6;
        g.setColor(0);
        // Centring example: a measured width of 50 gives a box width of 56, starting at x (128 -
        // 56) / 2 = 36.
        g.fillRect((128 - fontWidth) / 2, 56, fontWidth, 16);
        game.setLargeFontColor(0xffff);
        game.drawString(g, 59, 64, 58, Graphics.TOP |
                        Graphics.HCENTER, false);

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        int width = game.measureString(60, false) + 5;
        g.setColor(0);
        g.fillRect(0, 116, width, 12);
        game.setLargeFontColor(0xffff);
        game.drawString(g, 60, 2, 128, Graphics.BOTTOM | Graphics.LEFT, false);
        width = game.measureString(61, false) + 5;
        g.setColor(0);
        g.fillRect(128 - width, 116, width, 12);
        game.setLargeFontColor(0xffff);
        game.drawString(g, 61, 126, 128,
                        Graphics.BOTTOM |
                        Graphics.RIGHT,
                        false);
    }

    /**
     * Paints the map, then every object overlapping the viewport in list order. The player is last
     * in the list, so it is drawn on top.
     */
    public void paintObjects(Graphics g, int x, int y, int w, int h) {
        drawMap(g, x, y, w, h);

        for (int i = 0; i < this.objects.size(); i++) {
            Panel obj = (Panel) objects.elementAt(i);
            if (obj.intersects(viewport)) {
                obj.draw(g, viewport);
            }
        }
    }

    /**
     * Paints the notice panel in one of four modes. Each mode lays dim tiles, draws its content,
     * then draws lit tiles over it. The tile rows are always placed at y 96 and y 112, whatever y
     * is passed.
     */
    public void paintLevelPanel(Graphics g, int x, int y, int width, int height, int mode) {

        g.setFont(font);
        g.setColor(0xcccccc);
        g.fillRect(x, y, width, height);

        // animTimer is reset here; modes 1 to 3 set it to 50 so updatePlay() closes the panel after 50
        // ticks, while mode 0 leaves it at -1.
        animTimer = -1;

        switch(mode) {

            case 0:
                //Animação do painel de aviso A
                //Blocos escuros
                for (int i = 0; i < 2; i++) {
                    // width / 16 is 8 for the 128-pixel panel, matching the eight columns of the
                    // tile tables.
                    for (int j = 0; j < (width / 16); j++) {
                        g.drawImage(dimTiles[tileIndexA[i][j]], j * 16, (i * 16) + 96, Graphics.TOP | Graphics.LEFT);
                    }
                }

                g.setColor(0);

                // The cases fall through on purpose: collected 3 draws keys 2, 1 and 0. Keys fill
                // a 2x2 grid at the right edge, in the order top-left, top-right, bottom-left,
                // bottom-right.
                switch(collected) {

                        case 4:     g.drawImage(pickupImages[slotValues[3]], x + width - 8, y + 24, Graphics.VCENTER | Graphics.HCENTER);
                        case 3:     g.drawImage(pickupImages[slotValues[2]], x + width - 24, y + 24, Graphics.VCENTER | Graphics.HCENTER);
                        case 2:     g.drawImage(pickupImages[slotValues[1]], x + width - 8, y + 8, Graphics.VCENTER | Graphics.HCENTER);
                        case 1:     g.drawImage(pickupImages[slotValues[0]], x + width - 24, y + 8, Graphics.VCENTER | Graphics.HCENTER);
                        break;
                }

                // The held switch's icon appears only after its finished flag is set, not when it
                // is first selected.
                if (selectedSwitch != null && selectedSwitch.finished) {

                    g.drawImage(switchImages[selectedSwitch.variant - 1], x + 8, y + 24, Graphics.VCENTER | Graphics.HCENTER);

                }

                // The clip shows just one 16x17 frame of the player image strip.
                g.setClip(x + 3, y, 16, 17);

                g.drawImage(playerImages[5], x + 8 + 2, y + 4, Graphics.TOP | Graphics.HCENTER);

                g.setClip(x,y,width,height);

                // The lives count is drawn next to the player frame.
                g.drawString("" + lives, x + 24, y + 6, Graphics.TOP | Graphics.HCENTER);

                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                game.setLargeFontColor(0xffff);
                game.drawText(g, game.getString(itemIds[stage - 1]), x + width / 2, y + 11, Graphics.TOP | Graphics.HCENTER, false);

                //Blocos iluminados
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < (width / 16); j++) {
                        g.drawImage(litTiles[tileIndexA[i][j]], j * 16, (i * 16) + 96, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;

            case 1:                                     // Animação do painel de aviso B

                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < (width / 16); j++) {
                        g.drawImage(dimTiles[tileIndexB[i][j]], j * 16, (i * 16) + 96, Graphics.TOP | Graphics.LEFT);
                    }
                }
                
                // Without a recorded gate colour, mode 1 draws only the dim tiles, and gateColors
                // is never indexed with -1.
                if (selectedGate != -1) {
                    g.setColor(gateColors[selectedGate - 1]);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

                    g.drawImage(gateIcon, x, y, Graphics.TOP | Graphics.LEFT);
                    
                    drawMessages(g, x + 36, y + 4, 36, Graphics.TOP | Graphics.LEFT, true, 6);
                    
                    for (int i = 0; i < 2; i++) {
                        for (int j = 0; j < (width / 16); j++) {
                            g.drawImage(litTiles[tileIndexB[i][j]], j * 16, (i * 16) + 96, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

                animTimer = 50;
                break;

            case 2:

                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < (width / 16); j++) {
                        g.drawImage(dimTiles[tileIndexB[i][j]], j * 16, (i * 16) + 96, Graphics.TOP | Graphics.LEFT);
                    }
                }

                g.setColor(0);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

                g.drawImage(gateIconAlt, x, y, Graphics.TOP | Graphics.LEFT);

                drawMessages(g, x + 36, y + 4, 36, Graphics.TOP | Graphics.LEFT, true, 6);

                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < (width / 16); j++) {
                        g.drawImage(litTiles[tileIndexB[i][j]], j * 16, (i * 16) + 96, Graphics.TOP | Graphics.LEFT);
                    }
                }

                animTimer = 50;

                break;

            case 3:

                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < (width / 16); j++) {
                        g.drawImage(dimTiles[tileIndexB[i][j]], j * 16, (i * 16) + 96, Graphics.TOP | Graphics.LEFT);
                    }
                }

                g.setColor(0);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

                g.drawImage(gateIconAlt, x, y, Graphics.TOP | Graphics.LEFT);

                // The text is shown only if the stage was passed.
                if (passed) game.drawString(g, 119, x + 36, y + 4, Graphics.TOP | Graphics.LEFT, true);

                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < (width / 16); j++) {
                        g.drawImage(litTiles[tileIndexB[i][j]], j * 16, (i * 16) + 96, Graphics.TOP | Graphics.LEFT);
                    }
                }

                animTimer = 50;

                break;
        }
        // Clearing both flags makes each request paint exactly once and returns the next repaint
        // to mode 0.
        needsRedraw = false;
        transition = 0;
    }

    /**
     * Handles keys on the intro and result screens first, then pause and quit, then movement.
     */
    public void onKey(int keyCode) {
        // Any key on the intro, once loading is done, switches to play. levelActive stays false
        // until the next loadStage.
        if (state == 7 && timer < 0) {
            state = 5;
            timer = 0;
            levelActive = false;
            return;
        }

        // Leaving the result screen frees its images. After a new record the stage intro follows;
        // after a loss or a win, state 1 is entered with a reset cursor and page.
        if (state == 8 && timer < 0) {
            failImage = null;
            winImage = null;
            icons[itemIcons[stage - 1] - 9] = null;
            if (endState == 3) {

                state = 7;
                timer = 0;
            } else if (endState == 1 || endState == 2) {

                state = 1;
                timer = 10;
                cursor = 0;
                page = 0;
            }
            return;
        }

        // No input is taken during the intro slide or after the stage has ended.
        if (passed || slideTimer > 0 || failed) return;

        // Either key code pauses the game. While paused, -6 resumes and -7 quits, which sets
        // failed, so quitting is counted as a failed stage.
        if (keyCode == -6 || keyCode == -7) {

            if (!paused) {

                paused = true;
                pauseStart = System.currentTimeMillis();
            } else if (keyCode == -6) {
                
                paused = false;
                needsRedraw = true;
                pausedTotal += System.currentTimeMillis() - pauseStart;
            } else if (keyCode == -7) {

                failed = true;
                pausedTotal += System.currentTimeMillis() - pauseStart;

            }
            return;
        }

        if (paused) return;

        // A press sets PlayerActor.waitTimer to -1; a release sets it back to 30.
        PlayerActor.waitTimer = -1;

        if (getGameAction(keyCode) == Canvas.DOWN) {
            keyStates[3] = true;
        } else if (getGameAction(keyCode) == Canvas.UP) {
            keyStates[2] = true;
        } else if (getGameAction(keyCode) == Canvas.LEFT) {
            keyStates[0] = true;
        } else if (getGameAction(keyCode) == Canvas.RIGHT) {
            keyStates[1] = true;
        } else if (getGameAction(keyCode) == Canvas.FIRE) {
            keyStates[4] = true;
        }
    }

    public void onKeyReleased(int keyCode) {
        PlayerActor.waitTimer = 30;
        if (getGameAction(keyCode) == Canvas.DOWN) {
            keyStates[3] = false;
        } else if (getGameAction(keyCode) == Canvas.UP) {
            keyStates[2] = false;
        } else if (getGameAction(keyCode) == Canvas.LEFT) {
            keyStates[0] = false;
        } else if (getGameAction(keyCode) == Canvas.RIGHT) {
            keyStates[1] = false;
        } else if (getGameAction(keyCode) == Canvas.FIRE) {
            keyStates[4] = false;
        }
    }

    /**
     * When the screen is hidden during play, the direction flags are cleared so no movement stays
     * stuck, and the game pauses if it is not already paused.
     */
    public void hideNotify() {

        if (state == 5) {

            keyStates[3] = false;
            keyStates[2] = false;
            keyStates[0] = false;
            keyStates[1] = false;

            if (!paused) {
                paused = true;
                pauseStart = System.currentTimeMillis();
            }
        }
    }

    /**
     * Runs its work only on the tick where timer is 0: it prepares the stage text, loads one of
     * hint images 20 to 23 at random, and moves timer to -1 so drawing can begin.
     */
    public void updateIntro() {
        if (timer == 0) {

            addText(stageTextIds[stage - 1], false, 124, true, false);

            int index = Game.randomInt(4);

            try {

                hintImage = game.loadImage(20 + index);

            } catch (Exception e) {
                System.out.println("Error " + e);
            }
            timer--;
        }
    }

    /**
     * On its first tick it saves settings, frees all stage images and objects, and loads the
     * artwork for the outcome. For endState 3 it then counts timer down to -50 to reveal the
     * reward lines.
     */
    public void updateResult() {
        if (timer == 0) {

            addText(stageTextIds[stage - 1], false, 124, true, false);

            game.saveSettings();

            background = null;
            tileset = null;

            panelImage = null;
            for (int i = 0; i < litTiles.length; i++) {
                litTiles[i] = null;
                dimTiles[i] = null;
            }

            for (int i = 0; i < playerImages.length; i++) {
                playerImages[i] = null;
            }

            for (int i = 0; i < pickupImages.length; i++) {
                pickupImages[i] = null;
            }

            for (int i = 0; i < switchImages.length; i++) {
                switchImages[i] = null;
            }

            for (int i = 0; i < gateColorImages.length; i++) {
                gateColorImages[i] = null;
            }

            for (int i = 0; i < gateImages.length; i++) {
                gateImages[i] = null;
            }

            platformImage = null;

            for (int i = 0; i < walkerImages.length; i++) {
                walkerImages[i] = null;
            }

            for (int i = 0; i < 2; i++) {
                sparkleImages[i] = null;
            }

            boardImage = null;

            gateIcon = null;
            gateIconAlt = null;

            objects.removeAllElements();
            screenBuffer = null;

            try {

                if (endState == 1) {

                    failImage = game.loadImage(18);
                } else if (endState == 2) {

                    winImage = game.loadImage(19);
                } else if (endState == 3) {

                    icons[itemIcons[stage - 1] - 9] = game.loadImage(itemIcons[stage - 1]);
                    
                }

                game.closeResource();
            } catch (Exception e) {

            }
            timer--;
        }

        // endState 0 is a stage passed without a new record, so it goes straight to the next
        // stage's intro and skips the result screen.
        if (endState == 0) {

            state = 7;
            timer = 0;
        }

        if (endState == 3 && timer > -50) timer--;
    }

    public void updatePlay() {
        // On the first tick, the stage's resources are loaded; boss stages use a different set of
        // level data and pickup images.
        if (timer == 0) {

            // Resource ids differ by stage type: boss stages use tileset 30, pickups 31 to 34 and
            // board 35; normal stages use 24, 25 to 28 and 29.
            hintImage = null;

            try {

                int value = 0;
                if(isBossStage(stage)) {

                    tileset = game.bytesToShorts(game.readResource(30));
                    value = 31;
                } else {

                    tileset = game.bytesToShorts(game.readResource(24));
                    value = 25;
                }

                for (int i = 0; i < 4; i++) {
                    pickupImages[i] = game.loadImage(value + i);
                }

                if(isBossStage(stage)) {
                    boardImage = game.loadImage(35);
                } else {
                    boardImage = game.loadImage(29);
                }
                // Indexes 4 to 6 of pickupImages load shared images, whatever the stage type.
                for (int i = 4; i < pickupImages.length; i++) {
                    // Indexes 4, 5 and 6 load resources 36, 37 and 38.
                    pickupImages[i] = game.loadImage(36 + i - 4);
                }

                panelImage = game.loadImage(39);

                // Lit and dim tiles alternate in the resources: i 0 loads 40 and 41, and i 5 loads
                // 50 and 51.
                for (int i = 0; i < litTiles.length; i++) {
                    litTiles[i] = game.loadImage(40 + (i * 2));
                    dimTiles[i] = game.loadImage(41 + (i * 2));
                }

                for (int i = 0; i < playerImages.length; i++) {
                    playerImages[i] = game.loadImage(52 + i);
                }

                for (int i = 0; i < switchImages.length; i++) {
                    switchImages[i] = game.loadImage(61 + i);
                }

                for (int i = 0; i < gateColorImages.length; i++) {
                    gateColorImages[i] = game.loadImage(66 + i);
                }

                for (int i = 0; i < gateImages.length; i++) {
                    gateImages[i] = game.loadImage(71 + i);
                }

                platformImage = game.loadImage(74);

                for (int i = 0; i < walkerImages.length; i++) {
                    walkerImages[i] = game.loadImage(75 + i);
                }

                for (int i = 0; i < 2; i++) {
                    sparkleImages[i] = game.loadImage(78 + i);
                }

                gateIcon = game.loadImage(80);
                gateIconAlt = game.loadImage(81);
                
                game.closeResource();

            } catch (Exception e) {
                System.out.println("Error " + e);
            }
            // The stage is built only after the images are in place. Timer then becomes -1, so
            // this block never runs again for this stage.
            restartStage();
            timer--;
            return;
        }

        if (slideTimer > 0) {

            // From 75, steps of 3 reach exactly 0 after 25 ticks; then the start sound plays, play
            // resumes, the clock starts and the slide image is freed.
            slideTimer = slideTimer - 3;
            if (slideTimer == 0) {

                playSound(0);
                paused = false;
                startTime = System.currentTimeMillis();

                pausedTotal = 0;
                panelImage = null;
            }
        }

        if (animTimer > 0) {

            // While a message is showing after the stage has ended, the game is kept paused.
            if (passed || failed) paused = true;
            animTimer -= 1;
        }

        // Runs once when the message timer expires; the final decrement to -1 stops it from
        // repeating on the next tick.
        if (animTimer == 0) {

            if (passed) {

                if(isBossStage(stage)) {

                    game.stats[7]++;
                } else {
                    game.stats[3]++;
                }

                // Stage 11 is the last one; passing it wins the game instead of advancing.
                if(stage != 11) {

                    stage++;
                    // stats[17] holds the highest stage reached. Beating it shows the reward
                    // screen (endState 3) and records progress as a percentage. For example,
                    // reaching stage 4 gives (4 - 1) * 100 / 11 = 27.
                    if(game.stats[17] < stage) {

                        state=8;
                        endState=3;
                        game.stats[17]=stage;
                        game.stats[16]=(stage - 1) * 100 / 11;
                    } else {

                        state=8;
                        endState=0;
                    }

                    timer=0;
                    // The play time excludes pauses, and only whole seconds are added.
                    long time = System.currentTimeMillis() - startTime - pausedTotal;
                    game.stats[0]+= (int) (time / 1000);

                    return;
                } else {

                    won = true;

                    // Atualizar estatísticas
                    game.stats[16] = 100;
                }


            }
            needsRedraw = true;
            transition = 0;

            animTimer -= 1;
        }


        // Running out of lives is turned into a failed stage here, on the next tick.
        if (lives == 0) failed = true;

        // Both won and failed end the game. If both are set, failed is checked last, so endState
        // ends as 1. stats[6] counts boss-stage failures and stats[4] counts normal-stage
        // failures.
        if (failed || won) {

            long time = System.currentTimeMillis() - startTime - pausedTotal;
            game.stats[0]+= (int) (time / 1000);

            if (won) {

                endState = 2;
            }
            if (failed) {

                if(isBossStage(stage)) {
                    game.stats[6]++;
                } else {
                    game.stats[4]++;
                }
                endState = 1;
            }

            timer = 0;
            // The stage is reset to 1, so the next game starts from the first stage.
            stage = 1;
            state = 8;
            return;
        }

        ((Panel) objects.lastElement()).update();

        // The player, the last element, was already updated above, so pausing freezes only the
        // other objects.
        if (paused) return;

        // The bound size - 1 skips the player, which must not be updated twice in one tick.
        for (int i = 0; i < objects.size() - 1; i++) {
            ((Panel) objects.elementAt(i)).update();
        }
    }

    /**
     * Removes only the first object equal to the argument and does nothing if none is found.
     */
    public void removeObject(Panel object) {
        for (int i = 0; i < objects.size(); i++) {
            if (((Panel) objects.elementAt(i)).equals(object)) {
                objects.removeElementAt(i);
                break;
            }
        }
    }
}
