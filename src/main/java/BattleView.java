/*
 * Runs a two-column turn battle on the fields held by game: updateBattle advances game.battleState
 * once per tick, and renderBattle paints the matching frame. In idle state 20, units fill their
 * action bars. A full bar either opens the command ring for a left unit (state 1) or has
 * enemyAttack plan a move, and every chosen command becomes a BattleAction appended to
 * game.eventList. In state 2 those events are taken first in, first out once all animating units
 * are idle; resolveDeaths then swaps in queued substitutes, and game.outcome picks the next step.
 * Menus push "<mode>@0" onto GameScreen.stateStack before changing GameScreen.mode, and panel
 * slides in states 8 and 9 sit between phases.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Battle screen for GameScreen. It lays out both columns and draws the turn bar and popups. It
 * runs the state machine in game.battleState and the queued events, handles the command, target,
 * skill and swap menus, and holds the capture and damage formulas. Almost all state lives on game;
 * this class keeps only popup and intro-effect fields.
 */
public class BattleView{
    GameScreen game;
    /**
     * Canvas used for screen size in some methods, for loading the dialog text resource and for
     * the forced repaint in startCapture; other methods read the same sizes from
     * GameScreen.canvas.
     */
    GameCanvas view;
    /**
     * Index into leftLineup. It is set by updateBattle to the left unit whose bar filled, and by
     * showDialogText to the unit the popup bubble points at; drawPopup and selectTarget both index
     * leftLineup with it, so it must be a valid left slot whenever state 30 or selectTarget is
     * reached.
     */
    int targetIndex = -1; // 选中的具体id
    /**
     * Ticks the popup stays on screen after it has fully grown; showDialogText sets it to 35, and
     * updateBattle counts it down only once GameScreen.dialogStage reaches 5.
     */
    int popupTimer = 0;
    /**
     * Counts turn starts and popups. Turn starts wrap it from 10 back to 0, and updateBattle only
     * rolls for a popup while it is a multiple of 10; showDialogText bumps it by one, so one popup
     * cannot immediately trigger another.
     */
    int actionCounter = 0;
    /**
     * Text of the current popup bubble, or null when none is showing; updateBattle clears it when
     * popupTimer runs out.
     */
    String popupText = null;
    /**
     * How many characters fit on one popup line; drawPopup divides popupText by it to get the line
     * count.
     */
    int popupCharsPerLine = 0;


    /**
     * Effect played by startIntroAnimation; non-null only between startIntroAnimation and the end
     * of updateIntroAnimation, which releases it.
     */
    Animation effectAnimation;
    /**
     * Current frame of row 0 of effectAnimation; it resets to 0 each time the row finishes.
     */
    int effectFrame = 0;
    /**
     * Horizontal draw position of the effect. It starts at mid-screen and moves 40 px right per
     * completed loop of the frames.
     */
    int effectX;
    /**
     * Saved enemyLineup states, by slot, while the intro effect plays.
     */
    int[] savedStates;

    Vector pendingList  = new Vector();

    /**
     * Only stores the two references; no resources are loaded here.
     */
    public BattleView(GameScreen game, GameCanvas view){
        this.game = game;
        this.view = view;
    }

    /**
     * Paints one battle frame in layers: black clear, background, optional flash, both lineups
     * with their auras, the state-1 overlay (reserve pips, cursor, command ring, unit panel), the
     * panel frame in states 8 and 9, and finally the action bar and popup. Each drawn unit also
     * gets spriteW, spriteH, posX and posY written back, and the acting units' draw positions are
     * copied into game.playerX/Y and game.enemyX/Y, so those fields hold the values of the latest
     * paint.
     */
    void renderBattle(Graphics g)
    {
        // Restored only on the state-1 overlay path, after the unit panel has been drawn.
        int oldColor = g.getColor();
        g.setColor(0,0,0);
        g.fillRect(0,0,GameScreen.canvas.getWidth(),GameScreen.canvas.getHeight());
        int topMargin = 50;
        int leftMargin = 30;
        int battleWidth = GameScreen.canvas.getWidth();
        // State 1 keeps 135, or 260 on screens taller than 300 px; the block below replaces this
        // value in every other state.
        int battleHeight = 135;
        if(GameScreen.canvas.getHeight() > 300)
            battleHeight = 260;
        // Outside state 1, short screens use the full height. In states 8 and 9 that height
        // shrinks by panelShown, so row spacing follows the sliding panel.
        if(game.battleState != 1)
        {
            if(GameScreen.canvas.getHeight() < 300)
            {
                battleHeight = GameScreen.canvas.getHeight();
                if (game.battleState == 8 || game.battleState == 9) {
                    battleHeight = GameScreen.canvas.getHeight() - game.panelShown;
                }
            } else {
                battleHeight = 260;
            }
        }
        // leftBaseX sits sideMargin from the left edge and rightBaseX the same distance from the
        // right. Enemy sprites add enemySlide and subtract enemyShift; left sprites subtract
        // playerSlide and add playerShift, so a positive slide pushes either side off toward its
        // own edge and a positive shift pulls it toward the middle.
        int leftBaseX = game.sideMargin;
        // Vertical origin of both columns: 30 on screens up to 300 px tall, otherwise 55 plus a
        // fifth of battleHeight. Example: battleHeight 260 gives 55 + 52 = 107.
        int leftCenter = GameScreen.canvas.getHeight() <= 300 ? 30 : 55 + battleHeight / 5;
        // Row pitch between slots, capped at 45. Example with attackMaxMan 3: battleHeight 135
        // gives 45 - 10 = 35; battleHeight 260 gives 86 - 10 = 76, which the cap cuts to 45.
        int unitSpacing = battleHeight / GameScreen.attackMaxMan - 10;
        if(unitSpacing > 45)
            unitSpacing = 45;
        // With two or fewer slots per side, both columns start 30 px lower; rightCenter copies
        // leftCenter after this shift.
        if(GameScreen.attackMaxMan <= 2)
            leftCenter += 30;
        int rightBaseX = GameScreen.canvas.getWidth() - game.sideMargin;
        int rightCenter = leftCenter;
        // When Background.current is set, its image is drawn at its own offsets; otherwise
        // backgroundImage is centred horizontally at the top.
        if(Background.current == null)
            g.drawImage(game.backgroundImage, (GameScreen.canvas.getWidth() - game.backgroundImage.getWidth()) / 2, 0, 0);
        else
            g.drawImage(Background.current.getImage(), Background.current.offsetX, Background.current.offsetY, 0);
        if(game.flashing)
        {
            // The roll picks one of four cases, and only three set a colour. A roll of 3 keeps the
            // black set at the start of the method, so the flash fill is black half the time,
            // white a quarter and red a quarter.
            switch(GraphicsUtil.randomInt(GameScreen.random, 4))
            {
            case 0: // '\0'
                g.setColor(0,0,0);
                break;

            case 1: // '\001'
                g.setColor(255, 255,255);
                break;

            case 2: // '\002'
                g.setColor(255, 0,0);
                break;
            }
            g.fillRect(0,0,GameScreen.canvas.getWidth(),GameScreen.canvas.getHeight());
        }
        // Only the unit under the state-1 cursor is offset, by 20 px toward the middle; in every
        // other state topActor stays null and nothing moves.
        int selectedShift = 0;
        Monster topActor = null;
        if(game.battleState == 1)
        {
            // game.slotIndex encodes both sides. Values below attackMaxMan index leftLineup;
            // higher values index enemyLineup after subtracting attackMaxMan.
            if(game.slotIndex < GameScreen.attackMaxMan)
            {
                topActor = game.leftLineup[game.slotIndex];
                // The selected unit is nudged 20 px toward the middle.
                selectedShift += 20;
            } else {
                topActor = game.enemyLineup[game.slotIndex - GameScreen.attackMaxMan];
                selectedShift -= 20;
            }
        }
        // Paint order decides overlap. While game.attackerUnit is in state 1 or 6, enemyLineup
        // are painted first and the left lineup lies on top; otherwise the left lineup goes first.
        if(game.attackerUnit != null && (game.attackerUnit.state == 1 || game.attackerUnit.state == 6))
        {
            // For each enemy slot: draw with the cursor offset if selected, then record frame size
            // and rest position. posX leaves out enemyShift and posY is 5 px above the draw y, so
            // they describe the slot rather than an attack lunge.
            for(int i = 0; i < game.enemyLineup.length; i++)
                if(game.enemyLineup[i] != null)
                {
                    if(game.enemyLineup[i] == topActor)
                        Monster.draw(game.enemyLineup[i], g, Monster.getAnimation(game.enemyLineup[i].kind, game), (rightBaseX + selectedShift + game.enemySlide[i]) - game.enemyShift[i], (rightCenter + unitSpacing * i) + 50, 1);
                    else
                        Monster.draw(game.enemyLineup[i], g, Monster.getAnimation(game.enemyLineup[i].kind, game), (rightBaseX + game.enemySlide[i]) - game.enemyShift[i], (rightCenter + unitSpacing * i) + 50, 1);
                    game.enemyLineup[i].spriteW = Animation.getFrameSize(Monster.getAnimation(game.enemyLineup[i].kind, game), game.enemyLineup[i].animRow, game.enemyLineup[i].frame)[0];
                    game.enemyLineup[i].spriteH = Animation.getFrameSize(Monster.getAnimation(game.enemyLineup[i].kind, game), game.enemyLineup[i].animRow, game.enemyLineup[i].frame)[1];
                    game.enemyLineup[i].posX = rightBaseX + game.enemySlide[i];
                    game.enemyLineup[i].posY = (rightCenter + unitSpacing * i) + 45;
                    // Only the unit referenced by enemyUnit publishes its live draw point,
                    // including enemyShift, to game.enemyX and game.enemyY.
                    if(game.enemyLineup[i] == game.enemyUnit)
                    {
                        // enemyX and enemyY receive enemyUnit's draw position; playerX
                        // and playerY below receive attackerUnit's.
                        game.enemyX = (rightBaseX + game.enemySlide[i]) - game.enemyShift[i];
                        game.enemyY = (rightCenter + unitSpacing * i) + 50;
                    }
                }
            // The left column is painted second here, so its sprites cover any enemy sprites they
            // overlap.
            for(int i = 0; i < game.leftLineup.length; i++)
                if(game.leftLineup[i] != null)
                {
                    if(game.leftLineup[i] == topActor)
                        Monster.draw(game.leftLineup[i], g, Monster.getAnimation(game.leftLineup[i].kind, game), (leftBaseX + selectedShift - game.playerSlide[i]) + game.playerShift[i], (leftCenter + unitSpacing * i) + 50, -1);
                    else
                        Monster.draw(game.leftLineup[i], g, Monster.getAnimation(game.leftLineup[i].kind, game), (leftBaseX - game.playerSlide[i]) + game.playerShift[i], (leftCenter + unitSpacing * i) + 50, -1);
                    game.leftLineup[i].spriteW = Animation.getFrameSize(Monster.getAnimation(game.leftLineup[i].kind, game), game.leftLineup[i].animRow, game.leftLineup[i].frame)[0];
                    game.leftLineup[i].spriteH = Animation.getFrameSize(Monster.getAnimation(game.leftLineup[i].kind, game), game.leftLineup[i].animRow, game.leftLineup[i].frame)[1];
                    game.leftLineup[i].posX = leftBaseX - game.playerSlide[i];
                    game.leftLineup[i].posY = (leftCenter + unitSpacing * i) + 45;
                    if(game.leftLineup[i] == game.attackerUnit)
                    {
                        game.playerX = (leftBaseX - game.playerSlide[i]) + game.playerShift[i];
                        game.playerY = (leftCenter + unitSpacing * i) + 50;
                    }
                }

            // Auras of the two acting units are drawn after both columns so they sit above every
            // sprite; each needs its owner in state 6 and a non-null aura.
            if(game.attackerUnit != null && game.attackerUnit.state == 6 && game.attackerUnit.aura != null)
                game.attackerUnit.aura.draw(g);
            if(game.enemyUnit != null && game.enemyUnit.state == 6 && game.enemyUnit.aura != null)
                game.enemyUnit.aura.draw(g);
        } else
        {
            // Same per-unit drawing and bookkeeping as the branch above, with the opposite paint
            // order.
            for(int i = 0; i < game.leftLineup.length; i++)
                if(game.leftLineup[i] != null)
                {
                    if(game.leftLineup[i] == topActor)
                        Monster.draw(game.leftLineup[i], g, Monster.getAnimation(game.leftLineup[i].kind, game), (leftBaseX + selectedShift - game.playerSlide[i]) + game.playerShift[i], (leftCenter + unitSpacing * i) + 50, -1);
                    else
                        Monster.draw(game.leftLineup[i], g, Monster.getAnimation(game.leftLineup[i].kind, game), (leftBaseX - game.playerSlide[i]) + game.playerShift[i], (leftCenter + unitSpacing * i) + 50, -1);
                    game.leftLineup[i].spriteW = Animation.getFrameSize(Monster.getAnimation(game.leftLineup[i].kind, game), game.leftLineup[i].animRow, game.leftLineup[i].frame)[0];
                    game.leftLineup[i].spriteH = Animation.getFrameSize(Monster.getAnimation(game.leftLineup[i].kind, game), game.leftLineup[i].animRow, game.leftLineup[i].frame)[1];
                    game.leftLineup[i].posX = leftBaseX - game.playerSlide[i];
                    game.leftLineup[i].posY = (leftCenter + unitSpacing * i) + 45;
                    if(game.leftLineup[i] == game.attackerUnit)
                    {
                        game.playerX = (leftBaseX - game.playerSlide[i]) + game.playerShift[i];
                        game.playerY = (leftCenter + unitSpacing * i) + 50;
                    }
                }

            for(int i = 0; i < game.enemyLineup.length; i++)
                if(game.enemyLineup[i] != null)
                {
                    if(game.enemyLineup[i] == topActor)
                        Monster.draw(game.enemyLineup[i], g, Monster.getAnimation(game.enemyLineup[i].kind, game), (rightBaseX + selectedShift + game.enemySlide[i]) - game.enemyShift[i], (rightCenter + unitSpacing * i) + 50, 1);
                    else
                        Monster.draw(game.enemyLineup[i], g, Monster.getAnimation(game.enemyLineup[i].kind, game), (rightBaseX + game.enemySlide[i]) - game.enemyShift[i], (rightCenter + unitSpacing * i) + 50, 1);
                    game.enemyLineup[i].spriteW = Animation.getFrameSize(Monster.getAnimation(game.enemyLineup[i].kind, game), game.enemyLineup[i].animRow, game.enemyLineup[i].frame)[0];
                    game.enemyLineup[i].spriteH = Animation.getFrameSize(Monster.getAnimation(game.enemyLineup[i].kind, game), game.enemyLineup[i].animRow, game.enemyLineup[i].frame)[1];
                    game.enemyLineup[i].posX = rightBaseX + game.enemySlide[i];
                    game.enemyLineup[i].posY = (rightCenter + unitSpacing * i) + 45;
                    if(game.enemyLineup[i] == game.enemyUnit)
                    {
                        game.enemyX = (rightBaseX + game.enemySlide[i]) - game.enemyShift[i];
                        game.enemyY = (rightCenter + unitSpacing * i) + 50;
                    }
                }

            if(game.attackerUnit != null && game.attackerUnit.state == 6 && game.attackerUnit.aura != null)
                game.attackerUnit.aura.draw(g);
            if(game.enemyUnit != null && game.enemyUnit.state == 6 && game.enemyUnit.aura != null)
                game.enemyUnit.aura.draw(g);
        }
        if(game.battleState == 1)
        {
            // Reserve pips for the player sit 70 px above the bottom edge, 15 px apart, starting
            // 13 px from the left.
            int cellGap = 15;
            int leftBarY = view.getHeight() - 70;
            int dx = 13;
            // controlCount counts all of readyUnits and count only the living ones; the first
            // count cells use frame 0 and the rest frame 1, so the strip shows how many are alive,
            // not which ones.
            int controlCount = game.readyUnits.size();
            int count = countActiveFighters(game.readyUnits);
            for(int i = 0; i < controlCount; i++)
                if(i < count)
                {
                    // Each cell rolls its own index; a cell whose index matches its roll is lifted
                    // by GameScreen.tick / 3 % 2, a 1 px bob that alternates every 3 ticks.
                    int highlightIndex = GraphicsUtil.randomInt(GameScreen.random, count);
                    GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, game.battleSlotImage, dx + i * cellGap, (leftBarY + (i != highlightIndex ? 0 : GameScreen.tick / 3 % 2)) - 5, cellGap, cellGap, 0);
                } else
                {
                    GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, game.battleSlotImage, dx + i * cellGap, leftBarY - 5, cellGap, cellGap, 1);
                }

            // Enemy pips use ball2Image and grow leftwards from 13 px inside the right edge along
            // the top, with the same alive-first frame rule as the player strip.
            dx = GameScreen.canvas.getWidth() - 13;
            leftBarY = 5;
            controlCount = game.enemyRoster.size();
            count = countActiveFighters(game.enemyRoster);
            for(int i = 0; i < controlCount; i++)
                if(i < count)
                {
                    int highlightIndex = GraphicsUtil.randomInt(GameScreen.random, count);
                    GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, game.ball2Image, dx - (i + 1) * cellGap, leftBarY + (i != highlightIndex ? 0 : GameScreen.tick / 3 % 2), cellGap, cellGap, 0);
                } else
                {
                    GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, game.ball2Image, dx - (i + 1) * cellGap, leftBarY, cellGap, cellGap, 1);
                }

            int cursorTransform = 0;
            int slotIndex = game.slotIndex;
            // Mode 88 is the target picker entered through beginTargeting. targetsEnemies true points
            // arrowIndex into enemyLineup, false into leftLineup. The return below skips the turn
            // bar, popup and corner overlay for this frame.
            if(GameScreen.mode == 88)
            {
                if(!game.targetsEnemies)
                {
                    // The target cursor sits above the unit's head. For example, with leftCenter
                    // 30, spacing 35, arrowIndex 1 and a frame 40 px tall, y is 30 + 35 + 50 - 20
                    // - 10 = 85.
                    int actorAnim[] = Animation.getFrameSize(Monster.getAnimation(game.leftLineup[game.arrowIndex].kind, game), game.leftLineup[game.arrowIndex].animRow, game.leftLineup[game.arrowIndex].frame);
                    int mouseX = leftBaseX + 15;
                    int mouseByY = (leftCenter + unitSpacing * game.arrowIndex) + 50 - actorAnim[1] / 2 - 10;
                    GraphicsUtil.drawRegionAt(g, 2, GameScreen.cursorImage, selectedShift + mouseX, mouseByY, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), 0);
                    game.drawUnitPanel(g,game.leftLineup[game.arrowIndex], -1);
                } else
                {
                    int actorAnim[] = Animation.getFrameSize(Monster.getAnimation(game.enemyLineup[game.arrowIndex].kind, game), game.enemyLineup[game.arrowIndex].animRow, game.enemyLineup[game.arrowIndex].frame);
                    int mouseX = (rightBaseX - 15) - 20;
                    int mouseByY = (rightCenter + unitSpacing * game.arrowIndex) + 50 - actorAnim[1] / 2 - 10;
                    GraphicsUtil.drawRegionAt(g, 0, GameScreen.cursorImage, selectedShift + mouseX - GameScreen.tick / 6 % 2 * 2, mouseByY, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), 0);
                    game.drawUnitPanel(g,game.enemyLineup[game.arrowIndex], 1);
                    // The attacker is passed first, so 1 means the attacker's race beats the
                    // target's and -1 means the reverse; 0 draws no label.
                    int srl = raceAdvantage(Monster.getRace(game.attackerUnit.kind, game), Monster.getRace(game.enemyLineup[game.arrowIndex].kind, game));
                    String s1 = "";
                    switch(srl)
                    {
                    case 1: // '\001'
                        s1 = "种族相克";
                        break;

                    case -1:
                        s1 = "种族被克";
                        break;
                    }
                    if(srl != 0)
                    {
                        int dh = GameCanvas.font.getHeight();
                        int sw = GameCanvas.font.stringWidth(s1);
                        // Seven extra pixels leave room for the 7 px wide arrow drawn at the right
                        // end of the label.
                        sw += 7;
                        // sx centres the label box over the cursor image, whatever the text width.
                        int sx = mouseX - (sw - GameScreen.cursorImage.getWidth()) / 2;
                        GameScreen.drawFrame(g, sx - 2, mouseByY - dh - 2, sw + 2, dh + 2, -1);
                        g.setColor(255, 255, 255);
                        g.drawString(s1, sx, mouseByY - dh, 0);
                        if(srl == 1)
                            GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.upArrowImage, (sx + sw) - 7, mouseByY - dh, 7, 9, GameScreen.tick / 3 % 2);
                        else
                        if(srl == -1)
                            GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.downArrowImage, (sx + sw) - 7, mouseByY - dh, 7, 9, GameScreen.tick / 3 % 2);
                    }
                }
                return;
            }
            // topActorIndex is the side passed to drawUnitPanel: -1 for a left unit and 1 for an
            // enemy, the same values the mode-88 branch passes.
            int topActorIndex = -1;
            int actorAnim[] = null;
            Monster monster = null;
            Animation animation = null;
            if(game.slotIndex < GameScreen.attackMaxMan)
            {
                topActorIndex = -1;
                animation = Monster.getAnimation(game.leftLineup[game.slotIndex].kind, game);
                monster = game.leftLineup[game.slotIndex];
                actorAnim = Animation.getFrameSize(animation, monster.animRow, monster.frame);
            } else
            {
                topActorIndex = 1;
                animation = Monster.getAnimation(game.enemyLineup[game.slotIndex - GameScreen.attackMaxMan].kind, game);
                monster = game.enemyLineup[game.slotIndex - GameScreen.attackMaxMan];
                actorAnim = Animation.getFrameSize(animation, monster.animRow, monster.frame);
            }
            int mouseX = 0;
            int mouseByY = 0;
            if(slotIndex < GameScreen.attackMaxMan)
            {
                // While no unit is selected, the cursor bobs 2 px every 6 ticks; once ringOpen is
                // on, it holds still.
                mouseX = leftBaseX + 10 + (!game.ringOpen ? GameScreen.tick / 6 % 2 * 2 : 0);
                mouseByY = (leftCenter + unitSpacing * slotIndex) + 50 - actorAnim[1] / 2 - 10;
                // The left cursor uses transform 2 and the right cursor transform 0, so the two
                // columns get differently oriented cursors from one image.
                cursorTransform = 2;
            } else
            {
                mouseX = rightBaseX - 15 - 10 - (!game.ringOpen ? GameScreen.tick / 6 % 2 * 2 : 0);
                mouseByY = (rightCenter + unitSpacing * (game.slotIndex - GameScreen.attackMaxMan)) + 50 - actorAnim[1] / 2 - 10;
                cursorTransform = 0;
            }
            GraphicsUtil.drawRegionAt(g, cursorTransform, GameScreen.cursorImage, selectedShift + mouseX, mouseByY, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), 0);
            // The ring appears only for a left unit whose ring is open, and it is hidden while
            // mode 103, the intro effect set by startIntroAnimation, is active.
            if(game.slotIndex < GameScreen.attackMaxMan && game.ringOpen && GameScreen.mode != 103)
                drawCommandRing(g, mouseX, mouseByY, game.labels[game.pageIndex]);
            game.drawUnitPanel(g,monster, topActorIndex);
            g.setColor(oldColor);
            // The ready icon shows only while the ring is closed and the selected left unit is
            // neither waiting nor disabled. It uses frame 0, 2 px higher, for two of every eight
            // 3-tick periods (6 of every 24 ticks), and frame 1 otherwise.
            if(!game.ringOpen && game.slotIndex < GameScreen.attackMaxMan && !game.leftLineup[game.slotIndex].waiting && isActionable(game.leftLineup[game.slotIndex]))
                if(GameScreen.tick / 3 % 8 < 2)
                    GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, game.loadingIcon, (selectedShift + mouseX) + GameScreen.cursorImage.getWidth(), mouseByY - 11, 17, 17, 0);
                else
                    GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, game.loadingIcon, (selectedShift + mouseX) + GameScreen.cursorImage.getWidth(), mouseByY - 9, 17, 17, 1);
            GameScreen.drawCorners(g, true, true);
        } else
        if(game.battleState == 8 || game.battleState == 9)
            GameScreen.drawFrame(g, 0, GameScreen.canvas.getHeight() - game.panelShown, GameScreen.canvas.getWidth(), game.panelShown, 0);
        // The action bar and popup are drawn last in every state, so they overlap sprites and
        // overlays.
        drawBattleBar(g);
        drawPopup(g);
    }

    /**
     * Draws the speech bubble for state 30 above the left unit at targetIndex: a small dot, then a
     * rounded box 13 px right and 14 px up from it. The box grows over five paints, its width and
     * height scaled by dialogStage / 5 and kept vertically centred. Example: borderH 48 at stage 2
     * gives height 19 and a top offset of (48 - 19) / 2 = 14. Text appears only at stage 5.
     */
    void drawPopup(Graphics g) {
        if(game.battleState == 30) {
            int borderX = game.leftLineup[targetIndex].posX + 15;
            int borderY = game.leftLineup[targetIndex].posY -60;

            g.setColor(16777215); //白色矩形
            g.fillRoundRect(borderX, borderY, 7, 7, 5, 5);
            borderX += 13;
            borderY -= 14;
            int borderW = (view.getWidth() * 2) / 5;
            // Line count is length / popupCharsPerLine + 1, each line font height + 2, plus 8 px
            // padding. Example: 25 characters at 9 per line gives 3 lines.
            int borderH = ((popupText.length() / popupCharsPerLine) + 1) * (GameCanvas.font.getHeight() + 2) + 8;
            g.fillRoundRect(borderX, borderY + (borderH - (borderH * GameScreen.dialogStage) / 5) / 2, (borderW * GameScreen.dialogStage) / 5, (borderH * GameScreen.dialogStage) / 5, 10,10);
            // dialogStage advances once per paint, not per tick, and updateBattle waits for stage
            // 5 before counting popupTimer down.
            if(GameScreen.dialogStage < 5) {
                GameScreen.dialogStage++;
            }
            if(GameScreen.dialogStage>=5) {
                g.setColor(0);
                int i = 0;
                for(; i < popupText.length() / popupCharsPerLine; i++) {
                    g.drawString(popupText.substring(i * popupCharsPerLine, (i + 1) * popupCharsPerLine),
                                borderX + 5, borderY + i * (GameCanvas.font.getHeight() + 2) + 5, 0); //白色矩形里面文字
                }
                if(popupText.length() > i * popupCharsPerLine) {
                    g.drawString(popupText.substring(i * popupCharsPerLine, popupText.length()),
                                borderX + 5, borderY + i * (GameCanvas.font.getHeight() + 2) + 5, 0);
                }
            }
        }
    }

    /**
     * Draws the shared turn gauge: a 105 px strip at x 10, y 5, with backImage2 as the left cap
     * and a transformed copy as the right cap. Each unit's marker sits at startX + actionBar, so a
     * bar value maps to a pixel offset one to one. A marker can pass the end briefly, because a
     * bar at 99 gaining 8 reaches 107 before the reset.
     */
    void drawBattleBar(Graphics g)
    {
        int startX = 10;
        g.setColor(0);
        g.fillRect(startX, 5, 105, 6);
        g.setColor(10057950);
        g.fillRect(startX, 6, 105, 4);
        g.setColor(4536236);
        g.drawLine(startX, 7, startX + 105, 7);
        g.setColor(1317981);
        g.drawLine(startX, 8, startX + 105, 8);
        g.drawImage(game.backImage2, startX - 6, 5, 0);
        GraphicsUtil.drawRegion(g, game.backImage2, 0, 0, game.backImage2.getWidth(), game.backImage2.getHeight(), 2, startX + 105, 5, 0);
        // Enemy markers are drawn first, so left-unit markers cover them where they overlap; the
        // left loop runs to attackMaxMan rather than to the array length.
        for(byte i = 0; i < game.enemyLineup.length; i++)
            if(game.enemyLineup[i] != null)
                g.drawImage(game.bossImage, startX + game.enemyLineup[i].actionBar, 5, 0);

        for(byte i = 0; i < GameScreen.attackMaxMan; i++)
            if(game.leftLineup[i] != null)
                g.drawImage(game.pImage, startX + game.leftLineup[i].actionBar, 5, 0);

    }

    /**
     * A unit with a status of kind 2 or 4 cannot act; applyEffect reports those kinds as sleep
     * and freeze. A unit with no status can act.
     */
    boolean isActionable(Monster monster)
    {
        if(monster.status == null)
            return true;
        return monster.status.kind != 2 && monster.status.kind != 4;
    }

    /**
     * True when no living unit is still able to act: each one is either waiting or under a
     * disabling status. Null and dead slots are ignored, so an empty or all-null array gives true.
     */
    boolean allActed(Monster monster[])
    {
        for(int i = 0; i < monster.length; i++)
            if(monster[i] != null && monster[i].alive)
                if(!monster[i].waiting && isActionable(monster[i]))
                    return false;

        return true;
    }

    /**
     * Draws the seven-cell command ring centred on the screen area above panelHeight; the passed
     * centre coordinates are overwritten. The outer six cells sit top, upper right, lower right,
     * bottom, lower left and upper left (frames 0 to 5), with frame 6 in the middle, matching
     * pageIndex 0 to 6 as handleNavigationKey moves it.
     */
    void drawCommandRing(Graphics g, int centerX, int centerY, String text)
    {
        int panelSize = 21;
        centerX = (GameScreen.canvas.getWidth() - panelSize) / 2;
        centerY = ((GameScreen.canvas.getHeight() - game.panelHeight) - panelSize) / 2;
        int shiftX = 0;
        int shiftY = 0;
        if(GameScreen.tick / 3 % 2 == 0)
        {
            shiftX = (GraphicsUtil.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) * GraphicsUtil.randomInt(GameScreen.random, 2);
            shiftY = (GraphicsUtil.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) * GraphicsUtil.randomInt(GameScreen.random, 2);
        }
        if(GameScreen.mode != 88)
        {
            GraphicsUtil.drawTiledFrame(view, g, game.panelBack, centerX, centerY, panelSize, panelSize, 6);
            GraphicsUtil.drawTiledFrame(view, g, game.panelBack, centerX, centerY - 25, panelSize, panelSize, 0);
            GraphicsUtil.drawTiledFrame(view, g, game.panelBack, centerX + 19, centerY - 12, panelSize, panelSize, 1);
            GraphicsUtil.drawTiledFrame(view, g, game.panelBack, centerX + 19, centerY + 12, panelSize, panelSize, 2);
            GraphicsUtil.drawTiledFrame(view, g, game.panelBack, centerX, centerY + 25, panelSize, panelSize, 3);
            GraphicsUtil.drawTiledFrame(view, g, game.panelBack, centerX - 19, centerY + 12, panelSize, panelSize, 4);
            GraphicsUtil.drawTiledFrame(view, g, game.panelBack, centerX - 19, centerY - 12, panelSize, panelSize, 5);
            // The highlight for the current page blinks, shown for 3 of every 6 ticks; each case
            // offsets the 23 px highlight by one pixel from its 21 px cell.
            if(GameScreen.tick % 6 < 3)
                switch(game.pageIndex)
                {
                case 0: // '\0'
                    GraphicsUtil.drawTiledFrame(view, g, game.bmenuImage, centerX - 1, centerY - 25, 23, 23, 0);
                    break;

                case 1: // '\001'
                    GraphicsUtil.drawTiledFrame(view, g, game.bmenuImage, centerX + 18, centerY - 13, 23, 23, 1);
                    break;

                case 2: // '\002'
                    GraphicsUtil.drawTiledFrame(view, g, game.bmenuImage, centerX + 18, centerY + 11, 23, 23, 2);
                    break;

                case 3: // '\003'
                    GraphicsUtil.drawTiledFrame(view, g, game.bmenuImage, centerX - 1, centerY + 24, 23, 23, 3);
                    break;

                case 4: // '\004'
                    GraphicsUtil.drawTiledFrame(view, g, game.bmenuImage, centerX - 20, centerY + 11, 23, 23, 4);
                    break;

                case 5: // '\005'
                    GraphicsUtil.drawTiledFrame(view, g, game.bmenuImage, centerX - 20, centerY - 13, 23, 23, 5);
                    break;

                case 6: // '\006'
                    GraphicsUtil.drawTiledFrame(view, g, game.bmenuImage, centerX - 1, centerY - 1, 23, 23, 6);
                    break;
                }
        }
    }

    /**
     * Counts living entries; every element of v must be a Monster, or the cast fails.
     */
    int countActiveFighters(Vector v)
    {
        int len = v.size();
        int count = 0;
        for(int i = 0; i < len; i++)
            if(((Monster)v.elementAt(i)).alive)
                count++;
        return count;
    }

    /**
     * Paints the whole battle first, then a full-width banner at the top with the hint text
     * centred; the caller's colour is restored afterwards.
     */
    void drawSelectTargetHint(Graphics g) {
        renderBattle(g);
        int color = g.getColor();
        int boxy = 0;
        int boxW = view.getWidth();
        int boxH = GameCanvas.font.getHeight() + 4;
        GameScreen.drawFrame(g, 0, boxy, boxW, boxH, -1);
        g.setColor(255, 255, 255);
        String hintText = "请选择目标";
        int textX = (boxW - GameCanvas.font.stringWidth(hintText)) / 2;
        int textY = boxy + 2;
        g.drawString(hintText, textX, textY, 0);
        g.setColor(color);
    }

    /**
     * State 8 grows panelShown from 0 by 6 px per tick up to panelHeight, and updateBattle then
     * moves to idle state 20.
     */
    void startFadeOut() {
        this.game.battleState = 8;
        this.game.panelShown = 0;
    }

    /**
     * Converts the left index chosen by updateBattle into the cursor slot and opens that unit's
     * command ring; targetIndex must name a non-null leftLineup slot.
     */
    void selectTarget() {
        game.battleState = 1;
        game.slotIndex = targetIndex;
        selectFighter(game.leftLineup[game.slotIndex]);
    }

    /**
     * State 2 is set before enemyAttack queues its events, so updateBattle plays them on the next
     * tick.
     */
    void startEnemyAttack(int i) {
        this.game.battleState = 2;
        enemyAttack(i);
    }

    /**
     * State 20 is the action-bar phase where updateBattle fills bars until one unit starts a turn.
     */
    void setStateIdle() {
        this.game.battleState = 20;
    }

    /**
     * First slot holding a living unit that is not waiting. It returns 0 when none qualifies, so
     * the caller gets slot 0 even if that slot is empty.
     */
    int findFirstActive(Monster[] monsters) {
        int targetIndex = 0;
        for(int i = 0; i < monsters.length; i++) {
            if(monsters[i] != null && monsters[i].alive && !monsters[i].waiting) {
                return i;
            }
        }
        return targetIndex;
    }

    /**
     * Leaving state 1 always goes through state 9: the panel starts fully open and slides shut,
     * and updateBattle switches to state only when panelShown reaches 0. From any other state the
     * switch is immediate.
     */
    void setStateAfterPopup(int state) {
        if(this.game.battleState == 1) {
            this.game.battleState = 9;
            this.game.panelShown = this.game.panelHeight;
            this.game.nextState = state;
        } else {
            this.game.battleState = state;
        }
    }

    //----------------------------------弹窗提示信息 -----------------------------------------------------
    void showDialogText(int targetIndex) {
        actionCounter++;
        final String dialogText = view.readTextResource("/dialog/d");
        int totalStart = dialogText.indexOf("total=", 0);
        int idStart = totalStart;
        int idEnd = dialogText.indexOf("\r\n", totalStart);
        int total = Integer.parseInt(dialogText.substring(totalStart + 6, idEnd));
        int id = GraphicsUtil.randomInt(GameScreen.random, total) + 1;
        idStart = dialogText.indexOf(String.valueOf(String.valueOf(id)).concat("="), idStart);
        idEnd = dialogText.indexOf("\r\n", idStart);
        this.popupText = dialogText.substring(idStart + String.valueOf(String.valueOf(id)).concat("=").length(), idEnd);
        // 35 ticks of full display once the bubble has finished growing.
        this.popupTimer = 35;
        this.game.battleState = 30;
        GameScreen.dialogStage = 1;
        // Characters per line: two fifths of the view width minus 10 px margin, divided by the
        // width of one wide glyph. Example: width 240 and a 12 px glyph give (96 - 10) / 12 = 7.
        this.popupCharsPerLine = ((view.getWidth() * 2) / 5 - 10) / GameCanvas.font.stringWidth("一");
        this.targetIndex = targetIndex;
    }
    //----------------------------------弹窗提示信息结束 -----------------------------------------------------



    void updateBattle()
    {
        if(game.battleState == 30) {
            if(GameScreen.dialogStage >= 5) {
                if(popupTimer > 0){
                    popupTimer--;
                }else {
                    popupText = null;
                    game.battleState = 20;
                }
            }
        } else
        if(game.battleState == 20)
        {
            // active stops the scan after the first unit starts a turn, so at most one turn starts
            // per tick, and left units are scanned before enemies, so they win ties.
            boolean active = false;
            int delta = 1;
            for(int i = 0; i < GameScreen.attackMaxMan; i++)
            {
                if(active || game.leftLineup[i] == null)
                    continue;
                //判断左一列的
                if(game.leftLineup[i].actionBar < 100)
                {
                    // Bar gain per tick is speed capped at 300, divided by 30, then clamped to
                    // 2..8. Example: speed 90 gives 3 a tick, so 34 ticks to pass 100; speed 30
                    // gives the minimum 2; speed 240 or more gives the maximum 8.
                    int delay = game.leftLineup[i].speed < 300 ? game.leftLineup[i].speed : 300;
                    int v = delay / 30;
                    if(v > 8)
                        v = 8;
                    if(v < 2)
                        v = 2;
                    game.leftLineup[i].actionBar += v;
                    // Popups are rolled only for left units still filling their bars, with a
                    // 40-in-100 roll when actionCounter is a multiple of 10.
                    if(actionCounter % 10 == 0 && GraphicsUtil.randomInt(GameScreen.random, 100) < 40)
                        showDialogText(i);//这个i只是个索引
                } else
                {
                    // A full bar resets to 0. The unit's timed effect ticks down before its
                    // status does.
                    game.leftLineup[i].actionBar = 0;
                    if(game.leftLineup[i].effect != null)
                    {
                        game.leftLineup[i].effect.turns--;
                        if(game.leftLineup[i].effect.turns <= 0)
                        {
                            game.leftLineup[i].effect = null;
                            Monster.clearDebuff(game.leftLineup[i]);
                        }
                    }
                    if(game.leftLineup[i].status != null)
                    {
                        game.leftLineup[i].status.turns--;
                        applyEffect(game.leftLineup[i], game.leftLineup[i].status);
                        // Status kinds 2 and 4 spend the turn without acting, matching
                        // isActionable. The status still ticks and applies.
                        if(game.leftLineup[i].status.kind != 4 && game.leftLineup[i].status.kind != 2)
                        {
                            targetIndex = i;
                            active = true;
                            selectTarget();
                            if(actionCounter < 10)
                                actionCounter++;
                            else
                                actionCounter = 0;
                        }
                        if(game.leftLineup[i].status.turns <= 0)
                            game.leftLineup[i].status = null;
                    } else
                    {
                        targetIndex = i;
                        active = true;
                        selectTarget();
                        if(actionCounter < 10)
                            actionCounter++;
                        else
                            actionCounter = 0;
                    }
                }
            }

            // Enemies follow the same bar and status rules, but a full bar starts enemyAttack
            // instead of opening a menu and never triggers a popup.
            for(int i = 0; i < game.enemyLineup.length; i++)
            {
                if(active || game.enemyLineup[i] == null)
                    continue;
                //判断右一列的 和上面一样的吧
                if(game.enemyLineup[i].actionBar < 100)
                {
                    int delay = game.enemyLineup[i].speed < 300 ? game.enemyLineup[i].speed : 300;
                    int v = delay / 30;
                    if(v > 8)
                        v = 8;
                    if(v < 2)
                        v = 2;
                    game.enemyLineup[i].actionBar += v;
                } else
                {
                    game.enemyLineup[i].actionBar = 0;
                    if(game.enemyLineup[i].effect != null)
                    {
                        game.enemyLineup[i].effect.turns--;
                        if(game.enemyLineup[i].effect.turns <= 0)
                        {
                            game.enemyLineup[i].effect = null;
                            Monster.clearDebuff(game.enemyLineup[i]);
                        }
                    }
                    if(game.enemyLineup[i].status != null)
                    {
                        game.enemyLineup[i].status.turns--;
                        applyEffect(game.enemyLineup[i], game.enemyLineup[i].status);
                        if(game.enemyLineup[i].status.kind != 4 && game.enemyLineup[i].status.kind != 2)
                        {
                            if(actionCounter < 10)
                                actionCounter++;
                            else
                                actionCounter = 0;
                            active = true;
                            startEnemyAttack(i);
                        }
                        if(game.enemyLineup[i].status.turns <= 0)
                            game.enemyLineup[i].status = null;
                    } else
                    {
                        if(actionCounter < 10)
                            actionCounter++;
                        else
                            actionCounter = 0;
                        active = true;
                        startEnemyAttack(i);
                    }
                }
            }

        } else {
            int len;
            boolean allFinished;
            if(game.battleState == 0)
            {
                // Slide-in runs one offset at a time, left to right. Each enemySlide entry shrinks
                // by 10 per tick, then each playerSlide entry the same way. The battle goes idle
                // only when both are all zero. Example: offsets 70 and 50 take 7 + 5 ticks.
                allFinished = true;
                // len is reused here as the slide step of 10 px per tick.
                len = 10;
                for(int i = 0; i < game.enemySlide.length; i++)
                {
                    if(game.enemySlide[i] == 0)
                        continue;
                    allFinished = false;
                    game.enemySlide[i] -= len;
                    if(game.enemySlide[i] < 0)
                        game.enemySlide[i] = 0;
                    break;
                }

                if(allFinished)
                {
                    allFinished = true;
                    for(int i = 0; i < game.playerSlide.length; i++)
                    {
                        if(game.playerSlide[i] == 0)
                            continue;
                        allFinished = false;
                        game.playerSlide[i] -= len;
                        if(game.playerSlide[i] < 0)
                            game.playerSlide[i] = 0;
                        break;
                    }

                    if(allFinished)
                        setStateIdle();
                }
            } else
            if(game.battleState == 8)
            {
                // panelShown grows 6 px per tick up to panelHeight, then the battle goes idle.
                game.panelShown += 6;
                if(game.panelShown >= game.panelHeight)
                {
                    game.panelShown = game.panelHeight;
                    setStateIdle();
                }
            } else
            if(game.battleState == 9)
            {
                // This is the reverse slide started by setStateAfterPopup. On reaching 0, the
                // deferred nextState becomes the state.
                game.panelShown -= 6;
                if(game.panelShown <= 0)
                {
                    game.panelShown = 0;
                    game.battleState = game.nextState;
                }
            } else
            if(game.battleState == 2)
            {
                len = game.eventList.size();
                // Events wait until both acting units and every unit in game.units are back at
                // state 0 (state 8 also counts for game.units); a null game.units passes this
                // check.
                if((game.attackerUnit == null || game.attackerUnit.state == 0) && (game.enemyUnit == null || game.enemyUnit.state == 0) && allReady(game.units) && game.battleState == 2)
                {
                    if(len > 0)
                    {
                        // A queued event is taken only on every 15th qualifying tick.
                        game.eventDelay--;
                        if(game.eventDelay <= 0)
                        {
                            game.eventDelay = 15;
                            // Events are taken from the front, in the order the planners appended
                            // them.
                            BattleAction bedPosture = (BattleAction)game.eventList.elementAt(0);
                            game.eventList.removeElementAt(0);
                            Monster trigger = bedPosture.actor;
                            //1是普攻 ，6是技能，7是切换人物

                            switch(bedPosture.type)
                            {
                            // A switch event moves its actor unless the actor is still fresh,
                            // which only clears the flag. It then installs the actor and its
                            // substitute as the acting unit and pending replacement for its side.
                            case 7: // '\007'
                                if(trigger.fresh)
                                    trigger.fresh = false;
                                else
                                    Monster.applyMove(trigger, bedPosture.side);
                                if(bedPosture.side == -1)
                                {
                                    game.attackerUnit = bedPosture.actor;
                                    game.playerSubstitute = bedPosture.target;
                                } else
                                if(bedPosture.side == 1)
                                {
                                    game.enemyUnit = bedPosture.actor;
                                    game.enemySubstitute = bedPosture.target;
                                }
                                break;

                            // applySkill receives game.units as it stands when the event is taken,
                            // which is the array the most recent planner stored.
                            case 6: // '\006'
                                Monster.applySkill(trigger, bedPosture.skillId, bedPosture.effects, bedPosture.skillLevel, game.units);
                                game.queueText(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(game.describeUnit(trigger, true))))).append(" 使用特技 ").append(SkillData.getName(bedPosture.skillId, game)))));
                                break;

                            // value is negative for damage, as planPhysicalAttack and
                            // planSkillAttack store it.
                            case 1: // '\001'
                                Monster.applyAttack(trigger, bedPosture.value, bedPosture.critical, bedPosture.side);
                                if(bedPosture.critical)
                                    game.queueText((new StringBuffer(String.valueOf(String.valueOf(game.describeUnit(trigger, true))))).append(" 爆击！").toString());
                                else
                                    game.queueText((new StringBuffer(String.valueOf(String.valueOf(game.describeUnit(trigger, true))))).append(" 进行攻击！").toString());
                                break;
                            }
                        }
                    } else
                    if(len == 0)
                    {
                        // Once the queue is drained, the outcome decides: 0 leaves through the
                        // panel slide, 1 wins and -1 loses.
                        if(game.outcome == 0)
                        {
                            startFadeOut();
                            return;
                        }
                        if(game.outcome == 1)
                            game.onBattleWin();
                        else
                        if(game.outcome == -1)
                            game.onBattleLose();
                    }
                }
                // Monster updates run every state-2 tick, even while the event queue is paused, so
                // animations keep playing while they block the next event.
                if(game.attackerUnit != null)
                    Monster.updateMonster(game.attackerUnit);
                // enemyUnit is skipped when it is the same object as attackerUnit, and the loop
                // below skips both, so no unit updates twice per tick.
                if(game.enemyUnit != null && game.attackerUnit != game.enemyUnit)
                    Monster.updateMonster(game.enemyUnit);
                if(game.units != null)
                {
                    for(int i = 0; i < game.units.length; i++)
                        if(game.units[i] != null && game.units[i] != game.attackerUnit && game.units[i] != game.enemyUnit)
                            Monster.updateMonster(game.units[i]);
                }
                // Deaths are resolved after this tick's animation updates so substitutes can take
                // the emptied slots before the outcome checks.
                resolveDeaths();
                // The second check runs last, so if neither side has a living unit, the outcome
                // ends at 1.
                if(!game.hasLivingUnit(true))
                    game.outcome = -1;
                if(!game.hasLivingUnit(false))
                    game.outcome = 1;
            }
        }
        // Idle animation: a unit at state 0 that is not waiting, can act and has a valid animRow
        // cycles its row every 6 ticks. Waiting or disabled units keep their current frame.
        for(int i = 0; i < game.leftLineup.length; i++)
            if(game.leftLineup[i] != null && game.leftLineup[i].state == 0 && !game.leftLineup[i].waiting && game.leftLineup[i].state == 0 && isActionable(game.leftLineup[i]) && game.leftLineup[i].animRow < Monster.getAnimation(game.leftLineup[i].kind, game).frames.length)
                game.leftLineup[i].frame = GameScreen.tick / 6 % Monster.getAnimation(game.leftLineup[i].kind, game).frames[game.leftLineup[i].animRow].length;

        for(int i = 0; i < game.enemyLineup.length; i++)
            if(game.enemyLineup[i] != null && game.enemyLineup[i].state == 0 && !game.enemyLineup[i].waiting && game.enemyLineup[i].state == 0 && isActionable(game.enemyLineup[i]) && game.enemyLineup[i].animRow < Monster.getAnimation(game.enemyLineup[i].kind, game).frames.length)
                game.enemyLineup[i].frame = GameScreen.tick / 6 % Monster.getAnimation(game.enemyLineup[i].kind, game).frames[game.enemyLineup[i].animRow].length;

    }

    /**
     * Starts a player phase with the cursor on the first available left slot, nothing selected and
     * the ring closed.
     */
    void beginPlayerTurn() {
        this.game.battleState = 1;
        this.game.slotIndex = findFirstActive(this.game.leftLineup);
        clearSelection();
    }

    /**
     * 选中精灵
     */
    void selectFighter(Monster source) {
        // The seven labels fill the ring in pageIndex order: index 0 at the top, 1 to 5 clockwise
        // and the last in the centre. handleMenuCommand matches by text, so the order only decides
        // ring placement.
        this.game.attackerUnit = source;
        Monster.initMonster(this.game.attackerUnit);
        this.game.ringOpen = true;
        this.game.labels = new String[] {"普通攻击", "战士替换", "人物状态", "物品行囊", "收服", "特技攻击", "灭"};
        this.game.pageIndex = 0;
    }

    /**
     * 清除精灵
     */
    void clearSelection() {
        // Both acting references are dropped, so renderBattle publishes no player or enemy draw
        // point until new ones are set.
        this.game.attackerUnit = null;
        this.game.enemyUnit = null;
        this.game.ringOpen = false;
        this.game.labels= null;
    }

    /**
     * 替换新精灵
     */
    void replaceFallen() {
        // Empties the enemy slot at arrowIndex and refills it from enemyRoster. With no one left
        // to bring in and no enemy alive, the battle is won.
        this.game.enemyUnit = null;
        this.game.enemyLineup[game.arrowIndex] = null;
        this.game.enemyUnit = game.findFreeUnit(this.game.enemyRoster, this.game.enemyLineup, this.game.eventList);
        if(this.game.enemyUnit == null) {
            if(!this.game.hasLivingUnit(false)) {
                this.game.onBattleWin();
            } else {
                enterBattleMode();
            }
        } else {
            // The new enemy joins ready to act, the battle returns to event playback, and its
            // slide offset is the sprite width plus 30 px; only state 0 shrinks slide offsets.
            this.game.enemyUnit.waiting = false;
            this.game.battleState = 2;
            this.game.enemyLineup[game.arrowIndex] = game.enemyUnit;
            this.game.enemySlide[game.arrowIndex] = Animation.getFrameSize(Monster.getAnimation(this.game.enemyUnit.kind, this.game),
                    this.game.enemyUnit.animRow, this.game.enemyUnit.frame)[0] + 30;
            Monster.setTeam(this.game.enemyUnit, 1);
            enterBattleMode();
        }
    }

    /**
     * update 收服
     */
    void updateCapture() {
        // On timeout the turn ends (state 2 via setStateAfterPopup) and every left unit is marked
        // waiting. On success, enemyUnit also leaves its enemy slot and enemyRoster and joins
        // characters.
        this.game.captureTimer--;
        // captureTimer starts at 100 in startCapture, so the result arrives after 100 calls.
        if(this.game.captureTimer <= 0) {
            GameScreen.mode = 16;
            setStateAfterPopup(2);
            markAllWaiting(this.game.leftLineup);
            if(this.game.captureSuccess) {
                // Success also switches to mode 35, records the kind with setFlag, and shows the
                // success message; failure hands off to Dispatcher.showResult.
                GameScreen.mode = 35;
                this.game.enemyLineup[game.arrowIndex] = null;
                this.game.characters.addElement(this.game.enemyUnit);
                this.game.setFlag(this.game.enemyUnit.kind);
                this.game.enemyRoster.removeElement(this.game.enemyUnit);
                GameScreen.displayMessageText("魅惑成功！");
            } else {
                Dispatcher.showResult();
            }
        }
    }

	/**
	 * 收服画面
	 */
	void drawCaptureProgress(Graphics g) {
		if (this.game.backgroundImage != null) {
			g.drawImage(this.game.backgroundImage, (GameScreen.canvas.getWidth() - this.game.backgroundImage.getWidth()) / 2, 0, 0);
		} else {
			this.game.drawBackground(g);
		}
		int windowW = 100;
		int windowH = 100;
		int windowX = (view.getWidth() - windowW) >> 1;
		int windowY = (view.getHeight() - windowH) >> 1;
		GameScreen.drawFrame(g, windowX, windowY, windowW, windowH, -1);
		
		g.setColor(255, 255, 255);
		String hint = "正在诱惑";
		int hintW = GameCanvas.font.stringWidth(hint) + 20;
		int hintH = GameCanvas.font.getHeight() + 10;
		int hintX = (view.getWidth() - hintW) >> 1;
		int hintY = windowY - hintH - 5;
		GameScreen.drawFrame(g, hintX, hintY, hintW, hintH, -1);
		g.drawString(hint, hintX + 10, hintY + 5, 0);
		
		Animation anim = Monster.getAnimation(this.game.enemyUnit.kind, this.game);
		int frameW = Animation.getFrameSize(anim, 0, 0)[0];
		int frameH = Animation.getFrameSize(anim, 0, 0)[1];
		
		int centerX = view.getWidth() >> 1;
		int centerY = windowY + 80;
		
		int jitterX = 0;
		int jitterY = 0;
		if ((this.game.captureTimer / 5) > 1) {
		    jitterX = GraphicsUtil.randomInt(GameScreen.random, this.game.captureTimer / 5);
			jitterY = GraphicsUtil.randomInt(GameScreen.random, this.game.captureTimer / 5);
		}
		Animation.draw(anim, g, centerX + jitterX, centerY + jitterY, 0, 0, true);
	}

	/**
	 * 战斗中方向键和确认键处理
	 */
	void handleNavigationKey(int key) {
		int offset = 0;
		if (this.game.battleState == 1 && this.game.turnPending) {
			if (!this.game.ringOpen) {
				switch (key) {
				case -6:
				case -5:
				case 53:
					// Confirm opens the ring only for a left slot whose unit is neither waiting
					// nor disabled.
					if (this.game.slotIndex < GameScreen.attackMaxMan && !this.game.leftLineup[this.game.slotIndex].waiting
							&& isActionable(this.game.leftLineup[this.game.slotIndex])) {
						selectFighter(this.game.leftLineup[this.game.slotIndex]);
					}
					break;
				case -4:
				case 54:
					// Moving across keeps the row; if the target side's slot is empty, the
					// recursive call steps down to the next filled slot on that side.
					if (this.game.slotIndex < GameScreen.attackMaxMan) {
						this.game.slotIndex += GameScreen.attackMaxMan;
						if (this.game.enemyLineup[this.game.slotIndex - GameScreen.attackMaxMan] == null) {
							handleNavigationKey(-2);
						}
					}
					break;
				case -3:
				case 52:
					if (this.game.slotIndex >= GameScreen.attackMaxMan) {
						this.game.slotIndex -= GameScreen.attackMaxMan;
						if (this.game.leftLineup[this.game.slotIndex] == null) {
							handleNavigationKey(-2);
						}
					}
					break;
				case -2:
				// Stepping works in side-local indexes: strip the side offset, advance with
				// wraparound, skip empty slots, then add the offset back. Example with 3 slots on
				// the enemy side and enemy slot 2 empty: slotIndex 4 becomes 1, then 2 (empty),
				// then wraps to 0, giving 3.
				case 56: {
					if (this.game.slotIndex >= GameScreen.attackMaxMan) {
						offset = GameScreen.attackMaxMan;
					}
					this.game.slotIndex -= offset;
					this.game.slotIndex++;
					if (this.game.slotIndex >= GameScreen.attackMaxMan) {
						this.game.slotIndex = 0;
					}
					Monster[] side;
					if (offset > 0) {
						side = this.game.enemyLineup;
					} else {
						side = this.game.leftLineup;
					}
					while (side[this.game.slotIndex] == null) {
						this.game.slotIndex++;
						if (this.game.slotIndex >= GameScreen.attackMaxMan) {
							this.game.slotIndex = 0;
						}
					}
					this.game.slotIndex += offset;
					break;
				}
				case -1:
				case 50: {
					if (this.game.slotIndex >= GameScreen.attackMaxMan) {
						offset = GameScreen.attackMaxMan;
					}
					this.game.slotIndex -= offset;
					this.game.slotIndex--;
					if (this.game.slotIndex < 0) {
						this.game.slotIndex = GameScreen.attackMaxMan - 1;
					}
					Monster[] side;
					if (offset > 0) {
						side = this.game.enemyLineup;
					} else {
						side = this.game.leftLineup;
					}
					while (side[this.game.slotIndex] == null) {
						this.game.slotIndex--;
						if (this.game.slotIndex < 0) {
							this.game.slotIndex = GameScreen.attackMaxMan - 1;
						}
					}
					this.game.slotIndex += offset;
					break;
				}
				default:
					break;
				}
			} else {
				switch (key) {
				case -6:
				case -5:
				case 53:
					// Runs the command named by the label under the ring highlight.
					handleMenuCommand(this.game.labels[this.game.pageIndex]);
					break;
				case -4:
				case 54:
					// Sideways keys cycle only the six outer labels, 0 to labels.length - 2; from
					// the centre, the step forward wraps to 0.
					this.game.pageIndex++;
					if (this.game.pageIndex >= this.game.labels.length - 1) {
						this.game.pageIndex = 0;
					}
					break;
				case -3:
				case 52:
					this.game.pageIndex--;
					if (this.game.pageIndex < 0) {
						this.game.pageIndex = this.game.labels.length - 2;
					}
					break;
				case -2:
				case 56:
					// Vertical keys toggle with the centre: down from the centre lands on the
					// bottom label (3) and up lands on the top label (0), matching the ring
					// layout; from any outer label they jump to the centre.
					if (this.game.pageIndex == this.game.labels.length - 1) {
						this.game.pageIndex = 3;
						break;
					}
					this.game.pageIndex = this.game.labels.length - 1;
					break;
				case -1:
				case 50:
					if (this.game.pageIndex == this.game.labels.length - 1) {
						this.game.pageIndex = 0;
						break;
					}
					this.game.pageIndex = this.game.labels.length - 1;
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * 进入选择目标模式
	 */
	void beginTargeting(int action, boolean enemySide) {
		// Pushes the current mode as "<mode>@0" before entering mode 88. enemySide true aims at
		// enemyLineup, false at leftLineup. The chosen array must hold a unit, or the scan runs
		// off its end.
		this.game.targetsEnemies = enemySide;
		this.game.targetAction = action;
		String state = String.valueOf(String.valueOf(GameScreen.mode)).concat("@0");
		GameScreen.stateStack.addElement(state);
		GameScreen.mode = 88;
		this.game.arrowIndex = 0;
		if (this.game.targetsEnemies) {
			while (this.game.enemyLineup[this.game.arrowIndex] == null) {
				this.game.arrowIndex++;
			}
		} else {
			while (this.game.leftLineup[this.game.arrowIndex] == null) {
				this.game.arrowIndex++;
			}
		}
	}

	/**
	 * Advances the intro effect once per tick. After the last frame of row 0 it restarts and moves
	 * 40 px right. Once it has passed the right edge at frame 0, enemy states are restored from
	 * savedStates, the effect is released, the pushed mode is closed and the battle is won.
	 * Example: width 240 starting at 120 takes four loops to reach 280.
	 */
	void updateIntroAnimation() {
		if (this.effectFrame < this.effectAnimation.frames[0].length - 1) {
			this.effectFrame++;
		} else {
			this.effectFrame = 0;
			this.effectX += 40;
		}
		if (this.effectX > view.getWidth() && this.effectFrame == 0) {
			for (byte i = 0; i < this.game.enemyLineup.length; i++) {
				if (this.game.enemyLineup[i] != null) {
					this.game.enemyLineup[i].state = this.savedStates[i];
				}
			}
			this.savedStates = null;
			Animation.release(this.effectAnimation);
			this.effectAnimation = null;
			GameScreen.closeMenu();
			this.game.onBattleWin();
		}
	}

	/**
	 * The effect is drawn twice, 40 px apart vertically from mid-height, over a normal battle
	 * frame.
	 */
	void drawIntroAnimation(Graphics g){
		renderBattle(g);
		for (byte i = 0; i < 2; i++) {
			Animation.draw(this.effectAnimation, g, this.effectX, view.getHeight() / 2 + 40 * i, 0, this.effectFrame, false);
		}
	}

	void startIntroAnimation() {
		// Entering mode 103 hides the command ring in renderBattle while the effect runs.
		this.effectAnimation = new Animation("/magic/liehuoshu.ani");
		this.effectFrame = 0;
		String state = String.valueOf(String.valueOf(GameScreen.mode)).concat("@0");
		GameScreen.stateStack.addElement(state);
		GameScreen.mode = 103;
		this.effectX = view.getWidth() / 2;
		// savedStates is aligned with enemyLineup by index. Each enemy is held in state 5 while
		// the effect plays.
		this.savedStates = new int[this.game.enemyLineup.length];
		for (byte i = 0; i < this.game.enemyLineup.length; i++) {
			if (this.game.enemyLineup[i] != null) {
				this.savedStates[i] = this.game.enemyLineup[i].state;
				this.game.enemyLineup[i].state = 5;
			}
		}
	}

	/**
	 * Dispatches a ring label by its exact text. Normal attack and capture both aim at the enemy
	 * side with actions 0 and 2; the skill command needs skillCount above 0; escape shows a
	 * confirmation until GameScreen.escapeConfirmed is set, then clears it and tries.
	 */
	void handleMenuCommand(String command) {
		if (command.equals("灭")) {
			Dispatcher.annihilate(this.game);
		} else if (command.equals("普通攻击")) {
			beginTargeting(0, true);
		} else if (command.equals("逃跑")) {
			if (!GameScreen.escapeConfirmed) {
				GameScreen.displayMessageText("是否确定逃跑？");
			} else {
				GameScreen.escapeConfirmed = false;
				tryEscape();
			}
		} else if (command.equals("特技攻击")) {
			if (this.game.attackerUnit.skillCount <= 0) {
				GameScreen.displayMessage("目前暂无特技", null);
			} else {
				openSkillMenu();
			}
		} else if (command.equals("物品行囊")) {
			this.game.openItemBag();
		} else if (command.equals("人物状态")) {
			this.game.openStatusPanel(this.game.attackerUnit);
		} else if (command.equals("战士替换")) {
			openFighterMenu();
		} else if (command.equals("收服")) {
			beginTargeting(2, true);
		}
	}

	/**
	 * Keys while picking a target in mode 88. Confirm stores the unit under the arrow in enemyUnit
	 * even when the chosen side is leftLineup, and the later steps read it from there.
	 */
	void handleTargetKey(int key) {
		Monster[] side;
		if (this.game.targetsEnemies) {
			side = this.game.enemyLineup;
		} else {
			side = this.game.leftLineup;
		}
		switch (key) {
		case -7:
			GameScreen.closeMenu();
			break;
		case -6:
		case -5:
		case 53:
			this.game.enemyUnit = side[this.game.arrowIndex];
			switch (this.game.targetAction) {
			// Normal attack: leave the target picker, close the panel and defer state 2, then
			// queue the attack against enemyUnit.
			case 0:
				GameScreen.closeMenu();
				setStateAfterPopup(2);
				performAttack();
				break;
			case 1:
				executeSkillOnTarget();
				break;
			case 2: {
				// Capture is refused for kinds 30 to 36, for kinds 37 and up except 45 and 46, and
				// while hp is at least 30% of maxHp. Example: maxHp 200 makes 60 the limit, so hp
				// 59 passes and hp 60 is refused.
				if (this.game.enemyUnit.kind >= 30 && this.game.enemyUnit.kind <= 36) {
					GameScreen.displayMessage("剧情角色无法诱惑！", null);
					break;
				}
				if (this.game.enemyUnit.kind >= 37 && this.game.enemyUnit.kind != 45 && this.game.enemyUnit.kind != 46) {
					GameScreen.displayMessage("无法诱惑该生物！", null);
					break;
				}
				if (this.game.enemyUnit.hp >= this.game.enemyUnit.maxHp * 3 / 10) {
					GameScreen.displayMessage("体力高于30%无法诱惑", null);
					break;
				}
				// The bag opens on page 3. If that page has items, it starts in list state 1 at
				// the first item; otherwise the method returns and leaves the bag open on that
				// page.
				this.game.openItemBag();
				this.game.itemMenu.page = 3;
				int itemType = this.game.itemMenu.pageTypes[this.game.itemMenu.page];
				Vector items = this.game.itemsOfType(itemType);
				if (items != null && items.size() > 0) {
					this.game.itemMenu.state = 1;
					this.game.itemMenu.cursor = 0;
					break;
				}
				return;
			}
			default:
				break;
			}
			break;
		case -2:
		case 56:
			// Stepping wraps within attackMaxMan and skips empty slots on the chosen side.
			this.game.arrowIndex++;
			if (this.game.arrowIndex >= GameScreen.attackMaxMan) {
				this.game.arrowIndex = 0;
			}
			while (side[this.game.arrowIndex] == null) {
				this.game.arrowIndex++;
				if (this.game.arrowIndex >= GameScreen.attackMaxMan) {
					this.game.arrowIndex = 0;
				}
			}
			break;
		case -1:
		case 50:
			this.game.arrowIndex--;
			if (this.game.arrowIndex < 0) {
				this.game.arrowIndex = GameScreen.attackMaxMan - 1;
			}
			while (side[this.game.arrowIndex] == null) {
				this.game.arrowIndex--;
				if (this.game.arrowIndex < 0) {
					this.game.arrowIndex = GameScreen.attackMaxMan - 1;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 计算收服是否成功
	 */
	public boolean tryCapture(Equipment item, Monster target) {
		int unused = 1;
		int chance = 30;
		int grade = Monster.getCaptureGrade(target.kind, this.game);
		switch (item.typeId) {
		case 308:
			chance += 16;
			chance -= grade * 16;
			break;
		case 309:
			chance += 32;
			chance -= grade * 16;
			break;
		case 310:
			chance += 48;
			chance -= grade * 16;
			break;
		default:
			break;
		}
		chance += 30;
		int rate = chance - target.hp * 100 / target.maxHp / 10 * 3;
		if (rate <= 0) {
			rate = 2;
		} else if (rate >= 100) {
			rate = 98;
		}
		if (target.level > 50 && target.hp > target.maxHp / 3 * 2) {
			rate = 3;
		}
		boolean success;
		if (GraphicsUtil.randomInt(GameScreen.random, 100) <= rate) {
			success = true;
		} else {
			success = false;
		}
		return success;
	}

	/**
	 * Does nothing with an empty readyUnits; otherwise it resets the list cursor and enters mode
	 * 17 with the previous mode pushed.
	 */
	void openFighterMenu() {
		if (this.game.readyUnits.size() <= 0) {
			return;
		}
		this.game.listCursor = 0;
		String state = String.valueOf(String.valueOf(GameScreen.mode)).concat("@0");
		GameScreen.stateStack.addElement(state);
		GameScreen.mode = 17;
	}

	/**
	 * Runs a command chosen by number, read from slotIndex: 0 attack, 1 skill list, 2 item bag, 3
	 * fighter list, 4 escape with confirmation, 5 item bag opened on page 1.
	 */
	void executeCommand() {
		switch (this.game.slotIndex) {
		case 0:
			startFadeOut();
			performAttack();
			break;
		case 1:
			if (this.game.attackerUnit.skillCount <= 0) {
				GameScreen.displayMessage("目前暂无特技", null);
				break;
			}
			openSkillMenu();
			break;
		case 2:
			this.game.openItemBag();
			break;
		case 3:
			openFighterMenu();
			break;
		case 4:
			if (!GameScreen.escapeConfirmed) {
				GameScreen.displayMessageText("是否确定逃跑？");
				break;
			}
			GameScreen.escapeConfirmed = false;
			tryEscape();
			break;
		case 5: {
			this.game.openItemBag();
			this.game.itemMenu.page = 1;
			int itemType = this.game.itemMenu.pageTypes[this.game.itemMenu.page];
			Vector items = this.game.itemsOfType(itemType);
			// With items on page 1, the bag starts in list state 1 at the first item; otherwise it
			// stays open on that page.
			if (items != null && items.size() > 0) {
				this.game.itemMenu.state = 1;
				this.game.itemMenu.cursor = 0;
				break;
			}
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Builds the option menu for the fighter at listCursor in mode 18. Only a unit that
	 * isUnassigned reports gets the switch-in option first; the others get status and cancel only.
	 */
	void openFighterOptions() {
		String state = String.valueOf(String.valueOf(GameScreen.mode)).concat("@0");
		GameScreen.stateStack.addElement(state);
		GameScreen.mode = 18;
		GameScreen.menuCursor = 0;
		if (this.game.isUnassigned((Monster) this.game.readyUnits.elementAt(this.game.listCursor))) {
			this.game.fighterOptions = new String[3];
			this.game.fighterOptions[0] = "更换出战";
			this.game.fighterOptions[1] = "状态属性";
			this.game.fighterOptions[2] = "取消";
		} else {
			this.game.fighterOptions = new String[2];
			this.game.fighterOptions[0] = "状态属性";
			this.game.fighterOptions[1] = "取消";
		}
	}

	/**
	 * Clears StoryScreen.scrollLines on entry; handleSkillKey clears it again on every list move,
	 * so the scroll text always belongs to the current skill.
	 */
	void openSkillMenu() {
		this.game.listCursor = 0;
		String state = String.valueOf(String.valueOf(GameScreen.mode)).concat("@0");
		GameScreen.stateStack.addElement(state);
		StoryScreen.scrollLines = null;
		GameScreen.mode = 19;
	}

	/**
	 * 种族相克关系 1为相克 -1为被克
	 */
	int raceAdvantage(int race, int otherRace) {
		if (race == 1 && otherRace == 3) {
			return 1;
		}
		if (race == 3 && otherRace == 1) {
			return -1;
		}
		if (race == 3 && otherRace == 4) {
			return 1;
		}
		if (race == 4 && otherRace == 3) {
			return -1;
		}
		if (race == 4 && otherRace == 2) {
			return 1;
		}
		if (race == 2 && otherRace == 4) {
			return -1;
		}
		if (race == 2 && otherRace == 1) {
			return 1;
		}
		if (race == 1 && otherRace == 2) {
			return -1;
		}
		return 0;
	}

	/**
	 * 技能伤害
	 */
	int computeDamage(int attackerDefense, int attackerAttack, int attackerSpeed, int attackerMagic, int attackerLuck,
			int attackerRace, int targetDefense, int targetAttack, int targetSpeed, int targetMagic, int targetLuck,
			int targetRace, int skillId, int skillLevel) {
		int relation = raceAdvantage(targetRace, attackerRace);
		int guard = targetAttack;
		if (relation == 1) {
			guard += guard / 3;
		} else if (relation == -1) {
			guard -= guard / 3;
		}
		int base;
		if (skillId != 24 && skillId != 25 && skillId != 47 && skillId != 48) {
			base = attackerMagic - guard;
		} else {
			base = attackerDefense - guard;
		}
		int damage;
		// A base under 40 gives 30 plus a roll under 30; otherwise base plus a roll under base /
		// 3.
		if (base < 40) {
			int minimum = 30;
			damage = minimum + GraphicsUtil.randomInt(GameScreen.random, minimum);
		} else {
			damage = base + GraphicsUtil.randomInt(GameScreen.random, base / 3);
		}
		// The bonus is the skill's damage rate times its level, applied in tenths. Example: damage
		// 80 with rate 5 at level 2 gives bonus 10, and 80 + 80 / 10 * 10 / 10 = 88.
		int bonus = SkillData.getDamageRate(skillId, this.game) * skillLevel;
		return damage + damage / 10 * bonus / 10;
	}

	/**
	 * 普攻伤害 [0]为伤害 [1]为是否爆击
	 */
	int[] computeHit(int attackerDefense, int attackerAttack, int attackerSpeed, int attackerMagic, int attackerLuck,
			int attackerRace, int targetDefense, int targetAttack, int targetSpeed, int targetMagic, int targetLuck,
			int targetRace) {
		int[] result = new int[2];
		int speedGap = targetSpeed - attackerSpeed;
		if (speedGap > 0) {
			if (speedGap >= 50) {
				speedGap = 50;
			}
			// 闪避
			if (GraphicsUtil.randomInt(GameScreen.random, 100) <= speedGap) {
				if (GraphicsUtil.randomInt(GameScreen.random, 2) == 0) {
					result[0] = GraphicsUtil.randomInt(GameScreen.random, 15);
				} else {
					result[0] = 0;
				}
				return result;
			}
		}
		int relation = raceAdvantage(targetRace, attackerRace);
		int guard = targetAttack;
		if (relation == 1) {
			guard += guard / 3;
		} else if (relation == -1) {
			guard -= guard / 3;
		}
		int base = attackerDefense - guard;
		// A base under 20 returns 20 plus a roll under 20 and skips the critical roll.
		if (base < 20) {
			int minimum = 20;
			result[0] = minimum + GraphicsUtil.randomInt(GameScreen.random, minimum);
			return result;
		}
		int damage = base + GraphicsUtil.randomInt(GameScreen.random, base / 3);
		// The critical threshold is the magic gap clamped to 10..60. Example: attacker magic 90
		// against 60 gives 30; a critical doubles the damage and sets the flag.
		int magicGap = attackerMagic - targetMagic;
		int critChance = magicGap;
		if (magicGap < 10) {
			critChance = 10;
		} else if (magicGap > 60) {
			critChance = 60;
		}
		if (GraphicsUtil.randomInt(GameScreen.random, 100) <= critChance) {
			damage *= 2;
			result[1] = 1;
		}
		result[0] = damage;
		return result;
	}

	/**
	 * 加入换人动作 找到替补返回true
	 */
	boolean queueReplacement(int side, Monster actor) {
		// The switch event is queued even when no substitute exists. Its target then stays null,
		// and the return value only tells whether one was found. Side -1 draws from readyUnits for
		// leftLineup; any other side draws from enemyRoster for enemyLineup.
		BattleAction action = new BattleAction();
		if (side == -1) {
			Monster substitute = this.game.findFreeUnit(this.game.readyUnits, this.game.leftLineup, this.game.eventList);
			action.type = 7;
			action.side = side;
			action.skillId = -1;
			action.skillLevel = -1;
			action.actor = actor;
			this.game.eventList.addElement(action);
			if (substitute != null) {
				action.target = substitute;
				return true;
			}
			return false;
		}
		Monster substitute = this.game.findFreeUnit(this.game.enemyRoster, this.game.enemyLineup, this.game.eventList);
		action.type = 7;
		action.side = side;
		action.skillId = -1;
		action.skillLevel = -1;
		action.actor = actor;
		this.game.eventList.addElement(action);
		if (substitute != null) {
			action.target = substitute;
			return true;
		}
		return false;
	}

	/**
	 * Any confirm key clears the canvas's pending key; other keys are ignored.
	 */
	void handleConfirmKey(int key) {
		switch (key) {
		case -6:
		case -5:
		case 53:
			view.pendingKey = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * 开始收服
	 */
	void startCapture(boolean success) {
		this.game.captureTimer = 100;
		this.game.captureSuccess = success;
		GameScreen.mode = 34;
		view.repaint();
		view.serviceRepaints();
		GameScreen.displayMessage("开始诱惑", null);
		startFadeOut();
	}

	/**
	 * 进入战斗模式
	 */
	void enterBattleMode() {
		GameScreen.mode = 16;
	}

	/**
	 * 进化成新精灵
	 */
	void evolveFighter() {
		GameScreen.closeMenu();
		final int oldKind = this.game.attackerUnit.kind;
		int newKind = oldKind + 1;
		this.game.attackerUnit.kind = newKind;
		this.game.attackerUnit.level = 1;
		this.game.attackerUnit.nextExp = this.game.expForLevel(this.game.attackerUnit, this.game.attackerUnit.level);
		this.game.setFlag(newKind);
		Monster.releaseImage(oldKind);
		this.game.attackerUnit = null;
		System.gc();
		GameScreen.displayMessage(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(Monster.getName(oldKind, this.game))))).append(" 已经进化成 ").append(Monster.getName(newKind, this.game)))), null);
	}

	void incrementEvolveCounter() {
		this.game.evolveCounter++;
		// Evolution happens on the increment that takes evolveCounter past 99.
		if(this.game.evolveCounter > 99)
			evolveFighter();
	}

	/**
	 * 累加精灵获得的点数
	 */
	void addDamageRecord(Monster unit, int damage) {
		// expLedger holds {readyUnits index, running total} pairs, one per unit. A unit not in
		// readyUnits gets index -1, so all such units share one entry.
		int len = this.game.expLedger.size();
		int index = this.game.readyUnits.indexOf(unit);
		// The first entry with a matching index takes the damage. Example: ledger {2, 40} plus 15
		// for the unit at index 2 becomes {2, 55}; an unmatched index appends a new pair.
		for(int i = 0; i < len; i++) {
			int ref[] = (int[])this.game.expLedger.elementAt(i);
			if(ref[0] == index) {
				ref[1] += damage;
				return;
			}
		}

		int loc[] = new int[2];
		loc[0] = index;
		loc[1] = damage;
		this.game.expLedger.addElement(loc);
	}

	/**
	 * 我方普攻
	 */
	BattleAction planPhysicalAttack(int targetHp, int targetDefense, int targetAttack
			, int targetSpeed, int targetMagic
			, int targetLuck, int targetRace)
	{
		int attackerHp = this.game.attackerUnit.hp;
		int attackerDefense = this.game.attackerUnit.defense;
		int attackerAttack = this.game.attackerUnit.attack;
		int attackerSpeed = this.game.attackerUnit.speed;
		int attackerLuck = this.game.attackerUnit.luck;
		int attackerMagic = this.game.attackerUnit.magic;
		int info[] = computeHit(attackerDefense, attackerAttack, attackerSpeed, attackerMagic, attackerLuck
			, Monster.getRace(this.game.attackerUnit.kind, this.game)
			, targetDefense, targetAttack, targetSpeed, targetMagic, targetLuck
			, Monster.getRace(this.game.enemyUnit.kind, this.game));
		if(Monster.hasSkillFlag(this.game.enemyUnit, 49) && GraphicsUtil.randomInt(GameScreen.random, 100) < 20)
		{
			info[1] = 0;
			info[0] = 1;
			this.game.queueText((new StringBuffer(String.valueOf(String.valueOf(this.game.describeUnit(this.game.enemyUnit, true))))).append("使用 虚实术 无视物理攻击").toString());
		}
		if(Monster.hasSkillFlag(this.game.enemyUnit, 50) && GraphicsUtil.randomInt(GameScreen.random, 100) < 70)
		{
			info[1] = 0;
			info[0] = 1;
			GameScreen.displayMessage((new StringBuffer(String.valueOf(String.valueOf(this.game.describeUnit(this.game.enemyUnit, true))))).append("使用 幻体术 无视物理攻击").toString(), null);
		}
		BattleAction action = new BattleAction();
		action.type = 1;
		action.critical = info[1] != 0;
		action.side = -1;
		action.value = -1 * info[0];
		action.skillId = -1;
		action.skillLevel = -1;
		action.actor = this.game.attackerUnit;
		this.game.eventList.addElement(action);
		// The actor is credited through expCredit, not with the raw damage.
		addDamageRecord(this.game.attackerUnit, this.game.expCredit(this.game.attackerUnit, info[0], this.game.enemyUnit));
		return action;
	}

	//收集当前队伍的所有精灵到数组
	Monster[] collectTargets(boolean enemies) {
		// Returns the non-null units packed in slot order, so result indices no longer match slot
		// indices. true gathers enemyLineup, false gathers leftLineup.
		Monster[] result;
		if(enemies)
		{
			Vector former = new Vector();
			for(int j = 0; j < this.game.enemyLineup.length; j++)
				if(this.game.enemyLineup[j] != null)
					former.addElement(this.game.enemyLineup[j]);

			// The result is sized to the filled slots; an empty lineup gives a zero-length array.
			int countLength = former.size();
			result = new Monster[countLength];
			for(int k = 0; k < countLength; k++)
				result[k] = (Monster)former.elementAt(k);
			former.removeAllElements();
			former = null;
		} else
		{
			Vector later = new Vector();
			for(int k = 0; k < this.game.leftLineup.length; k++)
				if(this.game.leftLineup[k] != null)
					later.addElement(this.game.leftLineup[k]);
			int countLength = later.size();
			result = new Monster[countLength];
			for(int l = 0; l < countLength; l++)
				result[l] = (Monster)later.elementAt(l);
			later.removeAllElements();
			later = null;
		}
		return result;
	}

	/**
	 * 敌方普攻或技能攻击
	 */
	BattleAction planSkillAttack(int targetHp, int targetDefense, int targetAttack, int targetSpeed, int targetMagic, int targetLuck, int targetRace) {
		int hp = this.game.enemyUnit.hp;
		int defense = this.game.enemyUnit.defense;
		int attack = this.game.enemyUnit.attack;
		int speed = this.game.enemyUnit.speed;
		int magic = this.game.enemyUnit.magic;
		int luck  = this.game.enemyUnit.luck;
		BattleAction action = new BattleAction();
		int finalVal  = 0; // 最终数值
		// Despite its name, skill holds the normal-attack threshold: 50 + (defense - luck) / 5,
		// clamped to 20..75. Example: defense 80 and luck 30 give 60, so a roll plus 1 below 60
		// means a normal attack.
		int skill = 50 + (defense - luck) / 5; // 普攻概率
		if (skill < 20) {
			skill = 20;
		} else if (skill > 75) {
			skill = 75;
		}
		int normal; // 普攻
		if (GraphicsUtil.randomInt(GameScreen.random, 100) + 1 < skill) {
			normal = 1;
		} else {
			normal = 0;
		}
		if (this.game.enemyUnit.skillCount <= 0) {
			normal = 1;
		}
		int skillNo = 0; // 技能集合中的第几项技能
		if (normal == 0) {
			if (this.game.enemyUnit.skillCount > 0) {
				skillNo = GraphicsUtil.randomInt(GameScreen.random, this.game.enemyUnit.skillCount);
				// Skills 49 to 58 are the passives that handleSkillKey refuses to cast, so picking
				// one here falls back to a normal attack.
				if (this.game.enemyUnit.skills[skillNo][0] >= 49 && this.game.enemyUnit.skills[skillNo][0] <= 58) {
					normal = 1;
				}
			} else {
				normal = 1;
			}
		}
		if (normal != 0) {
			int info[] = computeHit(
					defense, attack, speed, magic, luck, Monster.getRace(this.game.enemyUnit.kind, this.game),
					targetDefense, targetAttack, targetSpeed, targetMagic, targetLuck,
					Monster.getRace(this.game.attackerUnit.kind, this.game));
			if (Monster.hasSkillFlag(this.game.attackerUnit, 49) && GraphicsUtil.randomInt(GameScreen.random, 100) < 20) {
				info[1] = 0;
				info[0] = 1;
				this.game.queueText((new StringBuffer(String.valueOf(String.valueOf(this.game.describeUnit(this.game.attackerUnit, true))))).append("使用 虚实术 无视物理攻击").toString());
			}
			// On this side, flag 50 sets the hit to 1 every time, and its 70-in-100 roll only
			// decides whether the message is shown.
			if (Monster.hasSkillFlag(this.game.attackerUnit, 50)) {
				info[1] = 0;
				info[0] = 1;
				if (GraphicsUtil.randomInt(GameScreen.random, 100) < 70) {
					GameScreen.displayMessage(String.valueOf(String.valueOf(this.game.describeUnit(this.game.attackerUnit, true)))
							.concat("使用 幻体术 无视物理攻击"),
							null);
				}
			}
			int normalVal = info[0]; // 普攻的数值
			action.critical = info[1] != 0;
			action.type = 1;
			action.side = 1;
			action.value = -1 * normalVal;
			action.skillId = -1;
			action.skillLevel = -1;
			action.actor = this.game.enemyUnit;
			this.game.eventList.addElement(action);
		}else{
			//使用技能
			int skillId = this.game.enemyUnit.skills[skillNo][0];
			// Skill handling branches on category (0 damage, 1 healing, the listed kinds for
			// status effects) and then on target mode.
			int skillMode = SkillData.getMode(skillId, this.game);
			int skillKind = SkillData.getCategory(skillId, this.game);
			switch (skillKind) {
				case 0: {
					switch (skillMode) {
						case 0: {
							finalVal = computeDamage(defense, attack, speed, magic, luck, Monster.getRace(this.game.enemyUnit.kind, this.game),
									targetDefense, targetAttack, targetSpeed, targetMagic, targetLuck, targetRace,
									this.game.enemyUnit.skills[skillNo][0], this.game.enemyUnit.skills[skillNo][1]);
							// Single-target damage hits attackerUnit and returns right after
							// queueing.
							this.game.units = new Monster[1];
							this.game.units[0] = this.game.attackerUnit;
							action.type = 6;
							action.side = 1;
							action.value = finalVal;
							int[] amounts = new int[1];
							amounts[0] = -1 * finalVal;
							action.amounts = amounts;
							Effect[] effects = new Effect[1];
							Effect effect = new Effect();
							effect.change = -1 * finalVal;
							effect.amount = -1 * finalVal;
							effect.kind = skillKind;
							effects[0] = effect;
							action.effects = effects;
							action.skillId = this.game.enemyUnit.skills[skillNo][0];
							action.skillLevel = this.game.enemyUnit.skills[skillNo][1];
							action.actor = this.game.enemyUnit;
							this.game.eventList.addElement(action);
						} return action;
						case 1: {
							// Area damage rolls separately for each living left unit, in packed
							// slot order.
							this.game.units = collectTargets(false);
							int[] amounts = new int[this.game.units.length];
							Effect[] effects = new Effect[this.game.units.length];
							for (int i = 0; i < this.game.units.length; i++) {
								finalVal = computeDamage(defense, attack, speed, magic, luck, Monster.getRace(this.game.enemyUnit.kind, this.game),
										this.game.units[i].defense, this.game.units[i].attack, this.game.units[i].speed,
										this.game.units[i].magic, this.game.units[i].luck, Monster.getRace(this.game.units[i].kind, this.game),
										this.game.enemyUnit.skills[skillNo][0], this.game.enemyUnit.skills[skillNo][1]);
								amounts[i] = -1 * finalVal;
								Effect effect = new Effect();
								effect.kind = skillKind;
								effect.change = -1 * finalVal;
								effect.amount = -1 * finalVal;
								effects[i] = effect;
							}
							action.type = 6;
							action.side = 1;
							action.amounts = amounts;
							action.effects = effects;
							action.skillId = this.game.enemyUnit.skills[skillNo][0];
							action.skillLevel = this.game.enemyUnit.skills[skillNo][1];
							action.actor = this.game.enemyUnit;
							this.game.eventList.addElement(action);
						} break;
					}
				} break;
				case 1: {
					switch (skillMode) {
						case 2 : {
							this.game.units = new Monster[1];
							// Single-target healing goes to the enemy lineup member with the
							// lowest hp. Example: maxHp 300, base 5, level 2 gives 30 * 5 / 10 * 2
							// = 30.
							this.game.units[0] = findWeakest(this.game.enemyLineup);
							Effect[] effects = new Effect[1];
							Effect effect = new Effect();
							effect.amount = (this.game.units[0].maxHp / 10) * SkillData.getBaseDamage(this.game.enemyUnit.skills[skillNo][0], this.game) / 10 * this.game.enemyUnit.skills[skillNo][1];
							effect.change = effect.amount;
							effect.kind = skillKind;
							effects[0] = effect;
							int[] amounts = new int[1];
							amounts[0] = effect.amount;
							action.amounts = amounts;
							action.effects = effects;
							action.type = 6;
							action.side = 1;
							action.skillId = this.game.enemyUnit.skills[skillNo][0];
							action.skillLevel = this.game.enemyUnit.skills[skillNo][1];
							action.actor = this.game.enemyUnit;
							this.game.eventList.addElement(action);
						} break;
						case 3 : {
							this.game.units = collectTargets(true);
							int[] amounts = new int[this.game.units.length];
							Effect[] effects = new Effect[this.game.units.length];
							for (int i = 0; i < this.game.units.length; i++) {
								amounts[i] = finalVal;
								Effect effect = new Effect();
								effect.kind = skillKind;
								effect.amount = this.game.units[i].maxHp / 10 * SkillData.getBaseDamage(this.game.enemyUnit.skills[skillNo][0], this.game) / 10 * this.game.enemyUnit.skills[skillNo][1];
								effect.change = effect.amount;
								effects[i] = effect;
								effects[i].amount = 100;
							}
							action.type = 6;
							action.side = 1;
							action.amounts = amounts;
							action.effects = effects;
							action.skillId = this.game.enemyUnit.skills[skillNo][0];
							action.skillLevel = this.game.enemyUnit.skills[skillNo][1];
							action.actor = this.game.enemyUnit;
							this.game.eventList.addElement(action);
						} break;
					}
				} break;
				case 2 :
				case 3 :
				case 4 :
				case 5 :
				case 6 :
				case 7 :
				case 8 :
				case 9 :
				case 10 :
				case 15 :
				case 16 :
				case 17 :
				case 18 :
				case 19 :
				case 20 :
				case 21 :
				case 22 :
				case 23 :
				case 24 :
				case 25 : {
					switch (skillMode) {
						case 0: {
							this.game.units = new Monster[1];
							this.game.units[0] = this.game.attackerUnit;
							action.type = 6;
							action.side = 1;
							// Status skills deal damage only when their damage rate is above 0;
							// otherwise value stays 0. The effect lands when the roll is within
							// the skill's chance and Monster.isVulnerable accepts the target for
							// this kind.
							if (SkillData.getDamageRate(this.game.enemyUnit.skills[skillNo][0], this.game) > 0)
								finalVal = computeDamage(defense, attack, speed, magic, luck, Monster.getRace(this.game.enemyUnit.kind, this.game),
										targetDefense, targetAttack, targetSpeed, targetMagic, targetLuck, targetRace,
										this.game.enemyUnit.skills[skillNo][0], this.game.enemyUnit.skills[skillNo][1]);
							action.value = -1 * finalVal;
							int[] amounts = new int[1];
							amounts[0] = -1 * finalVal;
							action.amounts = amounts;
							Effect[] effects = new Effect[1];
							Effect effect = new Effect();
							effect.change = action.value;
							effect.amount = SkillData.getBaseDamage(this.game.enemyUnit.skills[skillNo][0], this.game);
							effect.kind = skillKind;
							effect.turns = SkillData.getDuration(this.game.enemyUnit.skills[skillNo][0], this.game);
							int percent = SkillData.getEffectChance(this.game.enemyUnit.skills[skillNo][0], this.game);
							if (GraphicsUtil.randomInt(GameScreen.random, 100) <= percent) {
								effect.hit = true;
							} else {
								effect.hit = false;
							}
							if (effect.hit && !Monster.isVulnerable(this.game.units[0], skillKind)) {
								effect.hit = false;
							}
							effects[0] = effect;
							action.effects = effects;
							action.skillId = this.game.enemyUnit.skills[skillNo][0];
							action.skillLevel = this.game.enemyUnit.skills[skillNo][1];
							action.actor = this.game.enemyUnit;
							this.game.eventList.addElement(action);
							} return action;
						case 1: {
							this.game.units = collectTargets(false);
							int[] amounts = new int[this.game.units.length];
							Effect[] effects = new Effect[this.game.units.length];
							for (int i = 0; i < this.game.units.length; i++) {
								if (SkillData.getDamageRate(this.game.enemyUnit.skills[skillNo][0], this.game) > 0) {
									finalVal = computeDamage(defense, attack, speed, magic, luck, Monster.getRace(this.game.enemyUnit.kind, this.game),
											this.game.units[i].defense, this.game.units[i].attack, this.game.units[i].speed, this.game.units[i].magic,
											this.game.units[i].luck, Monster.getRace(this.game.units[i].kind, this.game),
											this.game.enemyUnit.skills[skillNo][0], this.game.enemyUnit.skills[skillNo][1]);
								}
								amounts[i] = -1 * finalVal;
								Effect effect = new Effect();
								effect.change = -1 * finalVal;
								effect.amount = SkillData.getBaseDamage(this.game.enemyUnit.skills[skillNo][0], this.game);
								effect.kind = skillKind;
								effect.turns = SkillData.getDuration(this.game.enemyUnit.skills[skillNo][0], this.game);
								int percent = SkillData.getEffectChance(this.game.enemyUnit.skills[skillNo][0], this.game);
								if (GraphicsUtil.randomInt(GameScreen.random, 100) <= percent) {
									effect.hit = true;
								} else {
									effect.hit = false;
								}
								if (effect.hit && !Monster.isVulnerable(this.game.units[i], skillKind)) {
									effect.hit = false;
								}
								effects[i] = effect;
							}
							action.type = 6;
							action.side = 1;
							action.amounts = amounts;
							action.effects = effects;
							action.skillId = this.game.enemyUnit.skills[skillNo][0];
							action.skillLevel = this.game.enemyUnit.skills[skillNo][1];
							action.actor = this.game.enemyUnit;
							this.game.eventList.addElement(action);
						} break;
					}
				} break;
			}
		}
		// A category and mode pair not handled above returns a blank action without queueing
		// anything.
		return action;
	}

	/**
	 * 执行攻击
	 */
	void performAttack() {
		int attackerHp = this.game.attackerUnit.hp;
		int attackerDefense = this.game.attackerUnit.defense;
		int attackerAttack   = this.game.attackerUnit.attack;
		int attackerSpeed    = this.game.attackerUnit.speed;
		int attackerLuck     = this.game.attackerUnit.luck;
		int attackerMagic    = this.game.attackerUnit.magic;
		int targetHp = this.game.enemyUnit.hp;
		int targetDefense = this.game.enemyUnit.defense;
		int targetAttack  = this.game.enemyUnit.attack;
		int targetMagic   = this.game.enemyUnit.magic;
		int remainingHp = targetHp + planPhysicalAttack(targetHp, targetDefense, targetAttack, this.game.enemyUnit.speed,
				targetMagic, this.game.enemyUnit.luck,
				Monster.getRace(this.game.enemyUnit.kind, this.game)).value;
		if(remainingHp <= 0 && queueReplacement(1, this.game.enemyUnit)) {
		}
	}

	/**
	 * 标记所有等待
	 */
	void markAllWaiting(Monster[] units) {
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null && units[i].alive) {
				units[i].waiting = true;
			}
		}
	}

	/**
	 * 清除所有等待
	 */
	void clearAllWaiting(Monster[] units) {
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null && units[i].alive) {
				units[i].waiting = false;
			}
		}
	}

	/**
	 * 尝试逃跑，50%概率
	 */
	void tryEscape() {
		int dice = GraphicsUtil.randomInt(GameScreen.random, 100);
		if (this.game.cannotEscape) {
			this.game.queueText("固定战斗中不能逃脱！");
			setStateAfterPopup(2);
			markAllWaiting(this.game.leftLineup);
			advanceRound();
			this.game.turnPending = true;
			return;
		}
		if (dice <= 50) {
			this.game.releaseAll();
			this.game.queueText("逃跑成功");
		} else {
			this.game.queueText("逃跑失败!");
			setStateAfterPopup(2);
			markAllWaiting(this.game.leftLineup);
			advanceRound();
			this.game.turnPending = true;
		}
	}

	/**
	 * 处理指令导航
	 */
	void handleCommandNav(int mode) {
		int countLength = this.game.readyUnits.size();
		if (countLength <= 0)
			return;
		switch (mode) {
		case -7:
			GameScreen.closeMenu();
			break;

		case -6:
		case -5:
		case 53: // '5'
			openFighterOptions();
			break;

		case -2:
		case 56: // '8'
			this.game.listCursor++;
			if (this.game.listCursor >= countLength) {
				this.game.listCursor = 0;
			}
			break;

		case -1:
		case 50: // '2'
			this.game.listCursor--;
			if (this.game.listCursor < 0) {
				this.game.listCursor = countLength - 1;
			}
			break;

		default: 
			break;
		}
	}

	/**
	 * 状态键处理
	 */
	void handleStatusKey(int mode) {
		switch(mode)
		{
		case -7:
			GameScreen.closeMenu();
			this.game.fighterOptions = null;
			break;

		case -6:
		case -5:
		case 53: // '5'
			confirmStatusChoice();
			break;

		case -2:
		case 56: // '8'
			GameScreen.menuCursor++;
			if(GameScreen.menuCursor >= this.game.fighterOptions.length)
				GameScreen.menuCursor = 0;
			break;

		case -1:
		case 50: // '2'
			GameScreen.menuCursor--;
			if(GameScreen.menuCursor < 0)
				GameScreen.menuCursor = this.game.fighterOptions.length - 1;
			break;
		}
	}

	void notifySkillUse(Monster actor, int value, int flag) {
	}

	/**
	 * 我方技能对目标生效
	 */
	void applySkillToTargets(int skillId, int skillLevel, Monster actor, Monster[] targets) {
		int actorHp = actor.hp;
		int actorDefense = actor.defense;
		int actorAttack = actor.attack;
		int actorSpeed = actor.speed;
		int actorLuck = actor.luck;
		int actorMagic = actor.magic;
		int[] amounts = new int[targets.length];
		Effect[] effects = new Effect[targets.length];
		BattleAction action = new BattleAction();
		action.type = 6;
		action.side = -1;
		action.amounts = amounts;
		action.skillId = skillId;
		action.skillLevel = skillLevel;
		action.actor = actor;
		this.game.eventList.addElement(action);
		for (int i = 0; i < targets.length; i++) {
			Monster target = targets[i];
			int targetHp = target.hp;
			int targetDefense = target.defense;
			int targetAttack = target.attack;
			int targetSpeed = target.speed;
			int targetLuck = target.luck;
			int targetMagic = target.magic;
			notifySkillUse(actor, this.game.skillValue(actor, skillId), 1);
			int value = 0;
			int category = SkillData.getCategory(skillId, this.game);
			Effect effect = new Effect();
			switch (category) {
			case 0:
				value = computeDamage(actorDefense, actorAttack, actorSpeed, actorMagic, actorLuck, Monster.getRace(actor.kind, this.game),
						targetDefense, targetAttack, targetSpeed, targetMagic, targetLuck, Monster.getRace(target.kind, this.game),
						skillId, skillLevel);
				effect.kind = category;
				effect.amount = -1 * value;
				effect.change = -1 * value;
				// A damage skill that would bring the target to 0 hp or less, using hp read before
				// this event, queues an enemy-side switch for that target.
				if (targetHp + effect.amount <= 0 && queueReplacement(1, target)) {
				}
				break;
			case 1:
				// Healing is a share of the target's maxHp. Example: maxHp 240, damage rate 4,
				// level 3 gives 24 * 4 / 10 * 3 = 27.
				value = target.maxHp / 10 * SkillData.getDamageRate(skillId, this.game) / 10 * skillLevel;
				effect.kind = category;
				effect.amount = value;
				effect.change = value;
				break;
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25: {
				effect.kind = category;
				effect.turns = SkillData.getDuration(skillId, this.game);
				effect.amount = SkillData.getBaseDamage(skillId, this.game);
				int percent = SkillData.getEffectChance(skillId, this.game);
				if (GraphicsUtil.randomInt(GameScreen.random, 100) <= percent) {
					effect.hit = true;
				} else {
					effect.hit = false;
				}
				if (effect.hit && !Monster.isVulnerable(target, category)) {
					effect.hit = false;
				}
				// Status skills with a damage rate deal damage only when the effect lands, and
				// that damage can also trigger a predicted-kill switch.
				if (effect.hit && SkillData.getDamageRate(skillId, this.game) > 0) {
					value = computeDamage(actorDefense, actorAttack, actorSpeed, actorMagic, actorLuck, Monster.getRace(actor.kind, this.game),
							targetDefense, targetAttack, targetSpeed, targetMagic, targetLuck, Monster.getRace(target.kind, this.game),
							skillId, skillLevel) * -1;
					effect.change = value;
					if (targetHp + value <= 0 && queueReplacement(1, target)) {
					}
				}
				break;
			}
			default:
				break;
			}
			addDamageRecord(actor, this.game.expCredit(actor, value, target));
			amounts[i] = value;
			effects[i] = effect;
		}
		action.effects = effects;
		action.amounts = amounts;
	}

	//扣除法力
	void spendMp(Monster target, int power) {
		// Mana never goes below 0, even when power exceeds the current value.
		target.mp -= power;
		if(target.mp < 0)
			target.mp = 0;
	}

	// 单体技能释放
	void executeSkillOnTarget() {
		int skillId = this.game.attackerUnit.skills[game.listCursor][0];
		int skillLevel = this.game.attackerUnit.skills[game.listCursor][1];
		int mp = SkillData.getMpCost(skillId, this.game);
		if(mp <= this.game.attackerUnit.mp) {
			this.game.units = new Monster[1];
			this.game.units[0] = this.game.enemyUnit;
			applySkillToTargets(skillId, skillLevel, this.game.attackerUnit, this.game.units);
			spendMp(this.game.attackerUnit, mp);
			GameScreen.closeMenu();
			GameScreen.closeMenu();
			setStateAfterPopup(2);
		} else {
			GameScreen.closeMenu();
			GameScreen.displayMessage("法力不够!", null);
		}

	}

	// 全体技能释放
	void executeSkillAll(boolean effectHelp) {
		int mp = SkillData.getMpCost(this.game.attackerUnit.skills[game.listCursor][0], this.game);
		if(mp <= this.game.attackerUnit.mp) {
			this.game.units = collectTargets(effectHelp);
			applySkillToTargets(this.game.attackerUnit.skills[game.listCursor][0], this.game.attackerUnit.skills[game.listCursor][1],
					this.game.attackerUnit, this.game.units);
			spendMp(this.game.attackerUnit, mp);
			GameScreen.closeMenu();
			setStateAfterPopup(2);
		} else {
			GameScreen.closeMenu();
			GameScreen.displayMessage("法力不够!", null);
		}
	}

	// 确认选择项  替换出战  走到不同的流程中去
	void confirmStatusChoice() {
		String choice = this.game.fighterOptions[GameScreen.menuCursor];
		if(choice.equals("更换出战")) {
			// 更换出战精灵
			GameScreen.closeMenu();
			GameScreen.closeMenu();
			setStateAfterPopup(2);
			this.game.fighterOptions = null;
			queueSwapFighter();
		} else if(choice.equals("状态属性")) {
			//  查看精灵状态属性
			Monster ally = (Monster)this.game.readyUnits.elementAt(this.game.listCursor);
			this.game.openStatusPanel(ally);
		} else if(choice.equals("取消")) {
			// 退出
			GameScreen.closeMenu();
			this.game.fighterOptions = null;
		}
	}

	// 选中的精灵 更换出战
	void queueSwapFighter() {
		BattleAction action = new BattleAction();
		action.type = 7;
		action.side = -1;
		action.skillId = -1;
		action.skillLevel = -1;
		// playerSubstitute is what the type-7 event and resolveDeaths use to fill the slot.
		this.game.playerSubstitute = (Monster)this.game.readyUnits.elementAt(this.game.listCursor);
		action.actor = this.game.attackerUnit;
		action.target = this.game.playerSubstitute;
		this.game.eventList.addElement(action);
	}

	// 技能键处理 下个阶段的技能释放  选择不同的目标
	void handleSkillKey(int mode) {
		int countLength = this.game.countFilledSlots(this.game.attackerUnit);
		if(countLength <= 0)
			return;
		switch (mode) {
			case -7:
				GameScreen.closeMenu();
				break;
			case -6:
			case -5:
			case 53: {
				if (game.attackerUnit.skills[game.listCursor][0] >= 49 && game.attackerUnit.skills[game.listCursor][0] <= 58) {    //是被动技能
					GameScreen.displayMessage(String.valueOf(String.valueOf(SkillData.getName(game.attackerUnit.skills[game.listCursor][0], game))).concat("是被动技能，无法直接使用！"), null);
					return;
				}
				// Skill mode picks the target. 0 is one enemyLineup unit, 1 is all of
				// enemyLineup, 2 is one leftLineup unit, and 3 is all of leftLineup.
				switch (SkillData.getMode(game.attackerUnit.skills[game.listCursor][0], game)) {
					case 0:
						beginTargeting(1, true);
						break;
					case 1:
						executeSkillAll(true);
						break;
					case 2:
						beginTargeting(1, false);
						break;
					case 3:
						executeSkillAll(false);
						break;
					default:
						break;

				}
			} break;
			case -4:
			case 54: // '6'
				// Left and right step through StoryScreen.scrollLines, which must be non-null here.
				StoryScreen.scrollOffset++;
				if(StoryScreen.scrollOffset >= StoryScreen.scrollLines.length)
					StoryScreen.scrollOffset = 0;
				break;

			case -3:
			case 52: // '4'
				StoryScreen.scrollOffset--;
				if(StoryScreen.scrollOffset < 0)
					StoryScreen.scrollOffset = StoryScreen.scrollLines.length - 1;
				break;
			case -2:
			case 56:
				// Moving in the list wraps and clears the scroll text so the next skill's
				// description starts fresh.
				game.listCursor++;
				StoryScreen.scrollLines = null;
				//超出范围则从头开始
				if(game.listCursor >= countLength)
					game.listCursor = 0;
				break;
			case -1:
			case 50:
				game.listCursor--;
				StoryScreen.scrollLines = null;
				//超出范围则从末尾开始
				if(game.listCursor < 0)
					game.listCursor = countLength - 1;
				break;
		}
	}

	// 敌方攻击
	void enemyAttack(int monsterIndex) {
		Monster other = null;
		switch(GraphicsUtil.randomInt(GameScreen.random, 2)) {
			case 0: {
				other = findWeakest(this.game.leftLineup);
				break;
			}
			default: {
				while (other == null) {
					other = this.game.leftLineup[GraphicsUtil.randomInt(GameScreen.random, this.game.leftLineup.length)];
				}
			} break;
		}
		// attackerUnit is reused to hold the defender and enemyUnit the acting enemy, which is
		// the reading planSkillAttack expects.
		this.game.attackerUnit = other;
		this.game.enemyUnit = this.game.enemyLineup[monsterIndex];
		BattleAction nodes = planSkillAttack(this.game.attackerUnit.hp, this.game.attackerUnit.defense, this.game.attackerUnit.attack, GameScreen.instance.attackerUnit.speed,
				this.game.attackerUnit.magic, this.game.attackerUnit.luck, Monster.getRace(this.game.attackerUnit.kind, this.game));
		// Normal attacks carry no amounts and are checked once through value; skills are checked
		// once per entry, pairing amounts[i] with game.units[i].
		int len = 1;
		if(nodes.amounts != null && nodes.amounts.length > 0)
			len = nodes.amounts.length;
		for(int i = 0; i < len; i++) {
			if(nodes.amounts == null) {
				int remainingHp = this.game.attackerUnit.hp + nodes.value;
				nodes = null;
				if(remainingHp <= 0 && queueReplacement(-1, this.game.attackerUnit)) {
				}
			} else
			if(this.game.units[i].hp + nodes.amounts[i] <= 0 && queueReplacement(-1, this.game.units[i])) {
			}
		}
	}

	/**
	 * Ties go to mon1, so the earlier unit wins in findWeakest.
	 */
	Monster weakerOf(Monster mon1, Monster mon2) {
		return mon1.hp <= mon2.hp ? mon1 : mon2;
	}

	/**
	 * Lowest hp among non-null entries, the earliest one on ties; null when every entry is empty.
	 */
	Monster findWeakest(Monster[] bundle) {
		Monster target = null;
		for(int i = 0; i < bundle.length; i++)
		{
			if(bundle[i] == null)
				continue;
			if(target == null)
				target = bundle[i];
			else
				target = weakerOf(target, bundle[i]);
		}
		return target;
	}

	/**
	 * Ends a round when one side has acted. With turnPending set, it finishes only when every left
	 * unit has acted: it clears waiting on both sides, ticks left effects and statuses, and
	 * returns true. Otherwise, once every enemy has acted, it clears waiting, ticks enemy effects
	 * and statuses, and reports whether the left side still has moves.
	 */
	boolean advanceRound()
	{
		if(this.game.turnPending)
		{
			if(allActed(this.game.leftLineup))
			{
				this.game.turnPending = false;
				clearAllWaiting(this.game.leftLineup);
				clearAllWaiting(this.game.enemyLineup);
				for(int i = 0; i < this.game.leftLineup.length; i++)
				{
					if(this.game.leftLineup[i] == null)
						continue;
					if(this.game.leftLineup[i].effect != null)
					{
						this.game.leftLineup[i].effect.turns--;
						if(this.game.leftLineup[i].effect.turns <= 0)
						{
							this.game.leftLineup[i].effect = null;
							Monster.clearDebuff(this.game.leftLineup[i]);
						}
					}
					if(this.game.leftLineup[i].status != null)
					{
						this.game.leftLineup[i].status.turns--;
						applyEffect(this.game.leftLineup[i], this.game.leftLineup[i].status);
						if(this.game.leftLineup[i].status.turns <= 0)
							this.game.leftLineup[i].status = null;
					}
				}

				return true;
			} else
			{
				return false;
			}
		}
		if(allActed(this.game.enemyLineup))
		{
			clearAllWaiting(this.game.leftLineup);
			clearAllWaiting(this.game.enemyLineup);
			for(int i = 0; i < this.game.enemyLineup.length; i++)
			{
				if(this.game.enemyLineup[i] == null)
					continue;
				if(this.game.enemyLineup[i].effect != null)
				{
					this.game.enemyLineup[i].effect.turns--;
					if(this.game.enemyLineup[i].effect.turns <= 0)
					{
						this.game.enemyLineup[i].effect = null;
						Monster.clearDebuff(this.game.enemyLineup[i]);
					}
				}
				if(this.game.enemyLineup[i].status != null)
				{
					this.game.enemyLineup[i].status.turns--;
					applyEffect(this.game.enemyLineup[i], this.game.enemyLineup[i].status);
					if(this.game.enemyLineup[i].status.turns <= 0)
						this.game.enemyLineup[i].status = null;
				}
			}

			if(!allActed(this.game.leftLineup))
			{
				this.game.turnPending = true;
				return false;
			} else
			{
				this.game.turnPending = false;
				return true;
			}
		} else
		{
			// Until then, the first enemy that can act attacks.
			enemyAttack(this.game.indexOfUnit(pickTarget(this.game.enemyLineup), false));
			return true;
		}
	}

	/**
	 * 应用效果
	 */
	void applyEffect(Monster unit, Effect effect) {
		int change = 0;
		switch(effect.kind)
		{
		case 2:
			if(effect.turns > 1)
				this.game.queueText(String.valueOf(String.valueOf(this.game.describeUnit(unit, true))).concat("继续睡眠中"));
			break;

		case 6:
			change = unit.maxHp / 10 * effect.amount / 10;
			unit.hp += change;
			if(unit.hp > unit.maxHp)
				unit.hp = unit.maxHp;
			this.game.queueText(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(this.game.describeUnit(unit, true))))).append("恢复体力").append(change))));
			break;

		case 3:
			change = unit.maxHp / 10 * effect.amount / 10;
			unit.hp -= change;
			if(unit.hp <= 0)
				unit.hp = 1;
			this.game.queueText(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(this.game.describeUnit(unit, true))))).append("中毒中，受到伤害").append(change))));
			break;

		case 5:
			change = unit.maxHp / 10 * effect.amount / 10;
			unit.hp -= change;
			if(unit.hp <= 0)
				unit.hp = 1;
			this.game.queueText(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(this.game.describeUnit(unit, true))))).append("燃烧中，受到伤害").append(change))));
			break;

		case 4:
			if(effect.turns > 1)
				this.game.queueText(String.valueOf(String.valueOf(this.game.describeUnit(unit, true))).concat("继续冰冻中"));
			break;
		}
	}

	/**
	 * 检测精灵是否全部准备
	 */
	boolean allReady(Monster[] units) {
		if(units == null)
			return true;
		for(int i = 0; i < units.length; i++)
			if(units[i] != null && units[i].state != 0 && units[i].state != 8)
				return false;

		return true;
	}

	/**
	 * select a monster
	 */
	Monster pickTarget(Monster[] mons) {
		int index = 0;
		Monster mon = null;
		index = indexOfTarget(mons);
		if(index == -1)
		{
			for(int i = 0; i < mons.length; i++)
				if(mons[i] != null)
				{
					index = i;
					break;
				}

		}
		mon = mons[index];
		return mon;
	}

	/**
	 * select a active position for a monster by order
	 */
	int indexOfTarget(Monster[] mons) {
		int index = -1;
		if(allActed(mons))
			return -1;
		for(int i = 0; i < mons.length; i++)
		{
			if(mons[i] == null || mons[i].waiting)
				continue;
			if(isActionable(mons[i]))
			{
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * 处理亡灵
	 */
	void resolveDeaths() {
		// 先处理左边的队伍
		if (this.game.attackerUnit != null && this.game.attackerUnit.state == 8) {
	        int targetIndex = this.game.indexOfUnit(this.game.attackerUnit, true);
	        if(targetIndex == -1) {
	        	// 如果这个濒死的精灵并不在左边队伍中 则直接返回
	            return;
	        }
	        Monster.releaseImage(this.game.attackerUnit.kind);
	        this.game.leftLineup[targetIndex] = null;
	        boolean replace = false;
	        // 顶替濒死精灵
	        if(this.game.playerSubstitute != null) {
	            this.game.attackerUnit = this.game.playerSubstitute;
	            this.game.playerSubstitute = null;
	            replace = true;
	        }
	        if(replace) {
	        	this.game.leftLineup[targetIndex] = this.game.attackerUnit;
	        	this.game.playerSlide[targetIndex] = Animation.getFrameSize(Monster.getAnimation(this.game.attackerUnit.kind, this.game),
		                this.game.attackerUnit.animRow, this.game.attackerUnit.frame)[0] + 30;
	        	Monster.setTeam(this.game.attackerUnit, -1);
				this.game.queueText(String.valueOf(String.valueOf(this.game.describeUnit(this.game.attackerUnit, true))).concat(" 加入战斗"));
	        } else {
	            Monster.initMonster(this.game.attackerUnit);
	            if(!this.game.hasLivingUnit(true)) {
	                this.game.outcome = -1;
	            }
	        }
		}
		// 然后继续处理右边的队伍
		if (this.game.enemyUnit != null && this.game.enemyUnit.state == 8) {
	        int targetIndex = this.game.indexOfUnit(this.game.enemyUnit, false);
	        if(targetIndex == -1) {
	        	// 如果这个濒死的精灵并不在右边队伍中 则退出右边队伍的精灵处理
	            return;
	        }
	        Monster.releaseImage(this.game.enemyUnit.kind);
	        this.game.enemyLineup[targetIndex] = null;
	        boolean replace = false;
	        // 顶替濒死精灵
	        if(this.game.enemySubstitute != null) {
	            this.game.enemyUnit = this.game.enemySubstitute;
	            this.game.enemySubstitute = null;
	            replace = true;
	        }
	        if(replace) {
	        	this.game.enemyLineup[targetIndex] = this.game.enemyUnit;
	        	this.game.enemySlide[targetIndex] = Animation.getFrameSize(Monster.getAnimation(this.game.enemyUnit.kind, this.game),
		                this.game.enemyUnit.animRow, this.game.enemyUnit.frame)[0] + 30;
	        	Monster.setTeam(this.game.enemyUnit, 1);
				this.game.queueText(String.valueOf(String.valueOf(this.game.describeUnit(this.game.enemyUnit, true))).concat(" 加入战斗"));
	        } else {
	            Monster.initMonster(this.game.enemyUnit);
	            if(!this.game.hasLivingUnit(false)) {
	                this.game.outcome = 1;
	            }
	        }
		}
	}

	/**
	 * Lists readyUnits in a fixed 80 px window with one row per font height. Once the cursor
	 * passes the first page, the first row shown keeps the cursor on the last visible row.
	 * Example: 16 px font gives 5 rows, and cursor 7 shows rows 3 to 7. The arrows mark hidden
	 * rows above or below; assigned fighters are greyed.
	 */
	void drawStatusPanel(Graphics g)
	{
		int color = g.getColor();
		g.setColor(255, 255, 255);
		int countLength = this.game.readyUnits.size();
		int windowH = 80; // 窗体固定高度
		int windowW = view.getWidth() - 20; // 窗体右边留10左边留10
		int windowX = (view.getWidth() - windowW) / 2;
		int windowY = (view.getHeight() - windowH) / 2;
		GameScreen.drawFrame(g, windowX, windowY, windowW, windowH, 0);
		if(countLength > 0)
		{
			int fh = GameCanvas.font.getHeight();
			// 一个界面已窗口大小 可以展示的表格行数
			int rowCount = windowH / fh;
			int unitCount = countLength;
			int targetCount = unitCount;
			int initTable = 0;
			if(this.game.listCursor < rowCount)
			{
				initTable = 0;
				targetCount = initTable + rowCount >= unitCount ? unitCount : initTable + rowCount;
			} else
			{
				initTable = this.game.listCursor - (rowCount - 1);
				targetCount = initTable + rowCount >= unitCount ? unitCount : initTable + rowCount;
			}
			int ty = windowY + 3;
			for(int i = initTable; i < targetCount; i++)
			{
				Monster unit = (Monster)this.game.readyUnits.elementAt(i);
				if(this.game.listCursor == i)
					g.drawImage(GameScreen.cursorImage, windowX + GameScreen.tick / 6 % 2 * 3, ty + (fh - GameScreen.cursorImage.getHeight()) / 2, 0);
				String unitStatus = String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(this.game.describeUnit(unit, true))))).append(" LV:").append(unit.level)));
				if(this.game.isUnassigned(unit))
					g.setColor(255, 255, 255);
				else
				g.setColor(200, 200, 200);
				g.drawString(unitStatus, windowX + 18, ty, 0);
				ty += fh;
			}

			if(initTable > 0)
				GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.arrowImage3, (view.getWidth() - 14) >> 1, windowY - 6 - GameScreen.tick / 6 % 2 * 2, 14, 8, 0);
			if(targetCount < unitCount)
				GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.arrowImage3, (view.getWidth() - 14) >> 1, (windowY + windowH) - GameScreen.tick / 6 % 2 * 2, 14, 8, 1);
		} else
		{
			// With no fighters, a single placeholder character is centred 20 px below the window
			// top.
			String text = "\u65E0";
			g.drawString(text, windowX + ((windowW - GameCanvas.font.stringWidth(text)) >> 1), windowY + 20, 0);
		}
		g.setColor(color);
		GameScreen.drawCorners(g, true, true);
	}

	//替换出战的界面
	void drawSwapMenu(Graphics g) {
		int iconW = GameCanvas.font.getHeight();
		int menuW = GameCanvas.font.stringWidth("更换出战") + 40;
		int menuH = iconW * this.game.fighterOptions.length + 10;
		int menuX = (view.getWidth() - menuW) >> 1;
		int menuY = (view.getHeight() - menuH) >> 1;
		this.game.drawMenuList(g, this.game.fighterOptions, menuX, menuY, menuW, menuH, GameScreen.menuCursor);
		GameScreen.drawCorners(g, true, true);
	}

}
