/*
 * Draws a hero status panel and routes its key presses, switching between an attribute page, a
 * skill list, an equipment list, a skill-description scroller and an item action menu. tabIndex
 * selects the view, and drawPage and handleKey both dispatch on the same values (0, 1 and 2 for
 * the pages that left/right cycle through, 8 for the skill description, 9 for the item menu). The
 * three main pages grow their frame over five draws using the shared GameScreen.openAnim counter
 * before drawing content. The static cachedLines and scrollOffset hold the wrapped text shared by
 * views 8 and 9; setting cachedLines to null makes the next draw wrap fresh text. hero and
 * heroAnim must be assigned before any draw or key call, and view 9 needs openItemMenu to have set
 * menuItems and selectedItem.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class EquipPanel {
	/**
	 * Owning screen, used for data lookups (names, skill counts, inventory lists) and shared
	 * drawing helpers; set once in the constructor.
	 */
	GameScreen game;

    public EquipPanel(GameScreen gs) {
        game = gs;
    }

   
        /**
         * Unit whose stats, skills and equipment are shown and edited; read without null checks by
         * every draw and key method, and cleared by releaseResources.
         */
        Monster hero = null;
        /**
         * View selector: 0 attributes, 1 skills, 2 equipment, 8 skill description, 9 item action
         * menu. Left/right only cycle within 0 to 2; 8 and 9 are entered and left by confirm and
         * back actions.
         */
        int tabIndex = 0;
        Animation heroAnim = null;
        /**
         * Equipment chosen on the equipment page; the action menu and confirmMenuAction act on it,
         * and resetState clears it.
         */
        Equipment selectedItem = null;
        /**
         * Labels built by openItemMenu; confirmMenuAction matches the chosen label by text against
         * the same literals.
         */
        String[] menuItems = null;
        /**
         * Row index on the current page: on the skill page an index into hero.skills, on the
         * equipment page 0 for the weapon row and k for the k-th armor slot row. Each tab change
         * resets it to 0.
         */
        int cursor = 0;
        /**
         * Highlighted row inside the item action menu; equipSelected resets it to 0 before opening
         * the menu.
         */
        int subCursor = 0;
        // wrapped description lines shared by the skill and item detail views
        static String[] cachedLines = null;
        static int scrollOffset = 0;
        void updateAnimFrame() {
            // Advances one animation frame every 4 ticks and wraps at the frame count of the row
            // drawn. That count must be non-zero or the modulo throws.
            hero.frame = GameScreen.tick / 4 % Animation.frameCount(this.heroAnim, this.hero.animRow);
        }
        /**
         * Draws the panel only while GameScreen.mode is 20; in any other mode nothing is drawn.
         */
        void drawIfActive(Graphics g) {
            switch (GameScreen.mode) {
                case 20: {
                    drawPage(g);
                    break;
                }
            }
        }
        /**
         * Draws the attribute page: a frame that grows as openAnim counts up, then the hero sprite
         * and name, five stat rows with change arrows, and a lower box with HP, MP, experience and
         * level. openAnim is raised after drawing, so at openAnim 4 the frame is drawn at 4/5 size
         * and the content first appears on the following draw.
         */
        void drawAttributes(Graphics g) {
            final int panelW = 176;
            final int panelH = 208;
            // Subtraction binds tighter than the shift, so this centres the 176 px panel: a 240 px
            // wide canvas gives (240 - 176) >> 1 = 32.
            final int baseX = GameScreen.canvas.getWidth() - 176 >> 1;
            final int baseY = GameScreen.canvas.getHeight() - 208 >> 1;
            // Growing frame centred on the panel: at openAnim 2 its width is 176 * 2 / 5 = 70 and
            // its x offset is (176 - 70) / 2 = 53, reaching full size at openAnim 5.
            GameScreen.drawFrame(g, baseX + (panelW - panelW * GameScreen.openAnim / 5) / 2, baseY + (panelH - panelH * GameScreen.openAnim / 5) / 2, panelW * GameScreen.openAnim / 5, panelH * GameScreen.openAnim / 5, 1);
            if (GameScreen.openAnim >= 5) {
                // The sprite is drawn at the row and frame kept in hero, which updateAnimFrame
                // advances.
                Animation.draw(this.heroAnim, g, baseX + 40, baseY + 100, this.hero.animRow, this.hero.frame, false);
                final String charName = Monster.getCharName(this.hero.kind, game);
                GameScreen.drawOutlinedText(g, charName, baseX + 20, baseY + 103, 16149265, 3355443);
                final int headerW = panelW;
                final int headerH = GameCanvas.font.getHeight() + 10;
                final int statsW = panelW;
                final int statsH = 80;
                GameScreen.drawFrame(g, baseX, baseY, headerW, headerH, 0);
                GameScreen.drawOutlinedText(g, "\u5c5e\u6027", (GameScreen.canvas.getWidth() - GameCanvas.font.stringWidth("\u5c5e\u6027")) / 2, baseY + 5, 15728384, 3871001);
                GameScreen.drawFrame(g, baseX, baseY + panelH - statsH, statsW, statsH, 0);
                final int col1X = 0;
                final int col2X = 0;
                int ii;
                final int n = baseX + 75;
                ii = (baseY + headerH + 5);
                // Each stat row starts 5 px below the title bar, with the icon 3 px right of the
                // value column at baseX + 75; drawCostRow returns the drawn width so the change
                // arrow can sit just after the digits.
                final int wA = this.drawCostRow(g, n + 3, ii, this.hero.attack, 1);
                // Difference between the current and base stat picks the arrow: below base draws
                // the down arrow, above base the up arrow, each followed by the absolute
                // difference; equal values draw no arrow. The arrow's frame alternates every 3
                // ticks.
                final int atkDiff = this.hero.attack - this.hero.baseAttack;
                if (atkDiff < 0) {
                    GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.downArrowImage, n + 6 + wA, ii, 7, 9, GameScreen.tick / 3 % 2);
                    GameScreen.drawSignedDigits(g, Math.abs(atkDiff), n + 6 + wA + 8, ii + 3);
                }
                else if (atkDiff > 0) {
                    GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.upArrowImage, n + 6 + wA, ii, 7, 9, GameScreen.tick / 3 % 2);
                    GameScreen.drawSignedDigits(g, Math.abs(atkDiff), n + 6 + wA + 8, ii + 3);
                }
                int n2;
                final int n3 = baseX + 75;
                // Stat rows are 18 px apart, so defense, speed, magic and luck sit 18, 36, 54 and
                // 72 px below attack; the digit offsets ii + 3 + 36 and so on apply the same
                // spacing.
                n2 = (ii + 18);
                final int wB = this.drawCostRow(g, n3 + 3, n2, this.hero.defense, 5);
                final int defDiff = this.hero.defense - this.hero.baseDefense;
                if (defDiff < 0) {
                    GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.downArrowImage, baseX + 75 + 6 + wB, ii + 18, 7, 9, GameScreen.tick / 3 % 2);
                    GameScreen.drawSignedDigits(g, Math.abs(defDiff), baseX + 75 + 6 + wB + 8, ii + 3 + 18);
                }
                else if (defDiff > 0) {
                    GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.upArrowImage, baseX + 75 + 6 + wB, ii + 18, 7, 9, GameScreen.tick / 3 % 2);
                    GameScreen.drawSignedDigits(g, Math.abs(defDiff), baseX + 75 + 6 + wB + 8, ii + 3 + 18);
                }
                int n4;
                final int n5 = baseX + 75;
                n4 = (n2 + 18);
                final int wC = this.drawCostRow(g, n5 + 3, n4, this.hero.speed, 2);
                final int spdDiff = this.hero.speed - this.hero.baseSpeed;
                if (spdDiff < 0) {
                    GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.downArrowImage, baseX + 75 + 6 + wC, n4, 7, 9, GameScreen.tick / 3 % 2);
                    GameScreen.drawSignedDigits(g, Math.abs(spdDiff), baseX + 75 + 6 + wC + 8, ii + 3 + 36);
                }
                else if (spdDiff > 0) {
                    GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.upArrowImage, baseX + 75 + 6 + wC, n4, 7, 9, GameScreen.tick / 3 % 2);
                    GameScreen.drawSignedDigits(g, Math.abs(spdDiff), baseX + 75 + 6 + wC + 8, ii + 3 + 36);
                }
                int n6;
                final int n7 = baseX + 75;
                n6 = (n4 + 18);
                final int wD2 = this.drawCostRow(g, n7 + 3, n6, this.hero.magic, 6);
                final int magDiff = this.hero.magic - this.hero.baseMagic;
                if (magDiff < 0) {
                    GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.downArrowImage, baseX + 75 + 6 + wD2, n6, 7, 9, GameScreen.tick / 3 % 2);
                    GameScreen.drawSignedDigits(g, Math.abs(magDiff), baseX + 75 + 6 + wD2 + 8, ii + 3 + 54);
                }
                else if (magDiff > 0) {
                    GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.upArrowImage, baseX + 75 + 6 + wD2, n6, 7, 9, GameScreen.tick / 3 % 2);
                    GameScreen.drawSignedDigits(g, Math.abs(magDiff), baseX + 75 + 6 + wD2 + 8, ii + 3 + 54);
                }
                int n8;
                final int n9 = baseX + 75;
                n8 = (n6 + 18);
                final int wE = this.drawCostRow(g, n9 + 3, n8, this.hero.luck, 7);
                final int lukDiff = this.hero.luck - this.hero.baseLuck;
                if (lukDiff < 0) {
                    GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.downArrowImage, baseX + 75 + 6 + wE, n8, 7, 9, GameScreen.tick / 3 % 2);
                    GameScreen.drawSignedDigits(g, Math.abs(lukDiff), baseX + 75 + 6 + wE + 8, ii + 3 + 72);
                }
                else if (lukDiff > 0) {
                    GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.upArrowImage, baseX + 75 + 6 + wE, n8, 7, 9, GameScreen.tick / 3 % 2);
                    GameScreen.drawSignedDigits(g, Math.abs(lukDiff), baseX + 75 + 6 + wE + 8, ii + 3 + 72);
                }
                // Rows inside the 80 px bottom box start 6 px below its top and step 18 px, giving
                // offsets 6, 24, 42 and 60 for HP, MP, experience and the level row.
                final int row1X = baseX + 15;
                final int row1Y = baseY + panelH - statsH + 6;
                final int row2X = baseX + 15;
                final int row2Y = baseY + panelH - statsH + 18 + 6;
                final int row3X = baseX + 15;
                final int row3Y = baseY + panelH - statsH + 36 + 6;
                final int row4X = baseX + 15;
                final int row4Y = baseY + panelH - statsH + 54 + 6;
                // The last argument chooses the icon frame in drawValueRow: true for the HP row,
                // false for the MP row.
                drawValueRow(g, row1X, row1Y, this.hero.shownHp, this.hero.shownMaxHp, true);
                drawValueRow(g, row2X, row2Y, this.hero.shownMp, this.hero.shownMaxMp, false);
                game.drawStatRow(g, row3X, row3Y, this.hero.shownExp, this.hero.shownNextExp);
                GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.headerIcon, row4X, row4Y, 25, 13, 9);
                // The level tag text is placed 30 px right of the level icon and one pixel higher
                // to line up with it.
                GraphicsUtil.drawColoredText(GameScreen.canvas, g, GameScreen.levelTag(this.hero.levelKey), baseX + 15 + 30, row4Y - 1, 0);
            }
            if (GameScreen.openAnim < 5) {
                ++GameScreen.openAnim;
            }
            GameScreen.drawCorners(g, true, true);
        }
        /**
         * The hero's shared animation and the Monster data are released only when enemyLineup is
         * null or every slot in it is null. The hero reference and the Equipment cache are always
         * dropped.
         */
        void releaseResources() {
            // Stays 1 only when enemyLineup is null or all of its slots are null; any non-null
            // slot sets it to 0 and keeps the shared animation and Monster data loaded.
            int alive = 1;
            if (game.enemyLineup != null) {
                for (int i = 0; i < game.enemyLineup.length; ++i) {
                    if (game.enemyLineup[i] != null) {
                        alive = 0;
                    }
                }
            }
            if (alive != 0) {
                Animation.release(this.heroAnim);
                this.heroAnim = null;
                Monster.clearAll();
            }
            this.hero = null;
            Equipment.clearCache();
            System.gc();
        }
        /**
         * Draws a full-width summary block four font lines tall: name, rank tag and evolution tag
         * on the first line, then HP with faction, then MP with experience. The caller's colour is
         * restored and the height is returned so the caller can place content below.
         */
        int drawHeader(Graphics g) {
            final int prevColor = g.getColor();
            final int headerH = GameCanvas.font.getHeight() * 4;
            GameScreen.drawFrame(g, 0, 0, GameScreen.canvas.getWidth(), headerH, -1);
            int curY = 3;
            final int padX = 3;
            g.setColor(16777215);
            final String heroName = game.describeUnit(this.hero, true);
            g.drawString(heroName, padX + 5, curY, 0);
            // Tags are laid out left to right from the measured name width; the rank tag gets a
            // fixed 26 px plus a 10 px gap before the evolution text.
            int tagX = padX + GameCanvas.font.stringWidth(heroName) + 10;
            final int rank = Monster.getRank(this.hero.kind, game);
            final String rankName = Monster.getRankName(rank);
            game.drawFactionTag(g, rankName, tagX, curY);
            tagX += 26 + 10;
            Monster.getRank(this.hero.kind, game);
            // The first label is shown when (kind + 1) is not a multiple of 3 and the hero has not
            // evolved: kind 0 gives 1 % 3 = 1 and uses the first label, kind 2 gives 3 % 3 = 0 and
            // uses the second whatever evolved holds.
            final String evoTag = ((this.hero.kind + 1) % 3 != 0 && this.hero.evolved == 0) ? "\u53ef\u8fdb\u5316" : "\u4e0d\u53ef\u8fdb\u5316";
            g.drawString(evoTag, tagX, curY, 0);
            final int row2Y = curY + GameCanvas.font.getHeight();
            g.setColor(16777215);
            // drawValueRow returns the drawn width, so the faction tag and experience row are
            // placed 5 px after the value digits on their lines.
            final int hpW = drawValueRow(g, padX, row2Y, this.hero.shownHp, this.hero.shownMaxHp, true);
            game.drawFactionTag(g, this.hero.faction, padX + 5 + hpW, row2Y);
            final int mpW = drawValueRow(g, padX, row2Y + GameCanvas.font.getHeight(), this.hero.shownMp, this.hero.shownMaxMp, false);
            game.drawStatRow(g, padX + 5 + mpW, row2Y + GameCanvas.font.getHeight(), this.hero.shownExp, this.hero.shownNextExp);
            g.setColor(prevColor);
            return headerH;
        }
        /**
         * Draws a 5 px high gauge with end caps. x is shifted 6 px so the left cap fits at the
         * original x, and the right cap is drawn at x + barWidth. The fill is full when remaining
         * exceeds amount, otherwise barWidth * remaining / amount, so amount must be non-zero
         * whenever remaining does not exceed it. colorMode 0 picks one fill colour and cap image,
         * any other value the other pair.
         */
        static void drawBar(Graphics g, int x, int y, int amount, int remaining, int barWidth, int colorMode) {
            x += 6;
            final int prevColor = g.getColor();
            g.setColor(2691080);
            g.fillRect(x, y, barWidth, 5);
            if (colorMode == 0) {
                g.setColor(16393235);
                if (remaining > amount) {
                    g.fillRect(x, y, barWidth, 5);
                }
                else {
                    // Integer scaling of the fill: barWidth 40, remaining 15, amount 60 gives 40 *
                    // 15 / 60 = 10 px.
                    g.fillRect(x, y, barWidth * remaining / amount, 5);
                }
            }
            else {
                g.setColor(1547763);
                if (remaining > amount) {
                    g.fillRect(x, y, barWidth, 5);
                }
                else {
                    g.fillRect(x, y, barWidth * remaining / amount, 5);
                }
            }
            g.setColor(16223506);
            // The outline is drawn after the fill so it stays visible over a full bar; the
            // previous colour is restored at the end.
            g.drawRect(x, y, barWidth, 5);
            if (colorMode == 0) {
                GraphicsUtil.drawRegion(g, GameScreen.buttonImage, 0, 0, GameScreen.buttonImage.getWidth(), GameScreen.buttonImage.getHeight(), 2, x - 6, y, 0);
                GraphicsUtil.drawRegion(g, GameScreen.buttonImage, 0, 0, GameScreen.buttonImage.getWidth(), GameScreen.buttonImage.getHeight(), 0, x + barWidth, y, 0);
            }
            else {
                GraphicsUtil.drawRegion(g, GameScreen.panelImage, 0, 0, GameScreen.panelImage.getWidth(), GameScreen.panelImage.getHeight(), 2, x - 6, y, 0);
                GraphicsUtil.drawRegion(g, GameScreen.panelImage, 0, 0, GameScreen.panelImage.getWidth(), GameScreen.panelImage.getHeight(), 0, x + barWidth, y, 0);
            }
            g.setColor(prevColor);
        }
        /**
         * Draws an icon, the max value, a separator glyph (frame 10 of charImage) and the current
         * value in that order, and returns the total width: 30 for the icon, the width of each
         * number, and 12 for the separator. selected picks icon frame 0, otherwise frame 1.
         */
        static int drawValueRow(Graphics g, int x, int y, int current, int max, boolean selected) {
            int w = 0;
            GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.headerIcon, x, y, 25, 13, selected ? 0 : 1);
            w += 30;
            w += GameScreen.drawSignedDigits(g, max, x + w, y + 2);
            GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.charImage, x + w, y + 1, 7, 10, 10);
            w += 12;
            w += GameScreen.drawSignedDigits(g, current, x + w, y + 2);
            return w;
        }
        /**
         * Draws the skill page: a growing frame, a title bar, then a scrolling window of skill
         * rows showing name and cost, with the cursor image on the selected row and arrows when
         * rows are hidden above or below. Unlike drawAttributes, openAnim is raised before the
         * content check, so content appears on the same draw that reaches 5.
         */
        void drawSkills(Graphics g) {
            final int prevColor = g.getColor();
            final int panelW = 176;
            final int panelH = 208;
            final int baseX = GameScreen.canvas.getWidth() - 176 >> 1;
            final int baseY = GameScreen.canvas.getHeight() - 208 >> 1;
            GameScreen.drawFrame(g, baseX + (panelW - panelW * GameScreen.openAnim / 5) / 2, baseY + (panelH - panelH * GameScreen.openAnim / 5) / 2, panelW * GameScreen.openAnim / 5, panelH * GameScreen.openAnim / 5, 1);
            if (GameScreen.openAnim < 5) {
                ++GameScreen.openAnim;
            }
            if (GameScreen.openAnim >= 5) {
                final int headerW = panelW;
                final int headerH = GameCanvas.font.getHeight() + 10;
                GameScreen.drawFrame(g, baseX, baseY, headerW, headerH, 0);
                GameScreen.drawOutlinedText(g, "\u6280\u80fd", (GameScreen.canvas.getWidth() - GameCanvas.font.stringWidth("\u6280\u80fd")) / 2, baseY + 5, 15728384, 3871001);
                g.setColor(16777215);
                // The skill count comes from the owning screen, and rows j below it are read from
                // hero.skills[j][0], so hero.skills must hold at least that many entries.
                final int skillCount = game.countFilledSlots(this.hero);
                int listH = panelH - headerH;
                GameScreen.canvas.getWidth();
                final int lineHeight = GameCanvas.font.getHeight();
                int curY = baseY + headerH;
                if (skillCount > 0) {
                    // Rows that fit below the title bar: with a 16 px font the title bar is 26 px,
                    // the list area 208 - 26 = 182 px and visibleRows 182 / 16 = 11.
                    final int visibleRows = listH / lineHeight;
                    int windowH = (skillCount > visibleRows) ? visibleRows : skillCount;
                    int endIdx = 0;
                    int startIdx = 0;
                    // While the cursor is inside the first page the window starts at row 0; after
                    // that it slides so the cursor stays on the bottom visible row.
                    if (this.cursor < visibleRows) {
                        startIdx = 0;
                        endIdx = ((startIdx + visibleRows < skillCount) ? (startIdx + visibleRows) : skillCount);
                    }
                    else {
                        // With 11 visible rows and cursor 13, the window starts at 13 - 10 = 3 and
                        // ends at the smaller of 14 and the skill count.
                        startIdx = this.cursor - (visibleRows - 1);
                        endIdx = ((startIdx + visibleRows < skillCount) ? (startIdx + visibleRows) : skillCount);
                    }
                    curY += 3;
                    for (int j = startIdx; j < endIdx; ++j) {
                        final int slotEntry = this.hero.skills[j][0];
                        if (this.cursor == j) {
                            // The cursor image shifts 3 px every 6 ticks and is vertically centred
                            // on the row.
                            g.drawImage(GameScreen.cursorImage, baseX + (GameScreen.tick / 6 % 2) * 3, curY + (lineHeight - GameScreen.cursorImage.getHeight()) / 2, 0);
                        }
                        String skillText = "";
                        skillText = skillText + SkillData.getName(slotEntry, game) + " \u6d88\u8017 " + SkillData.getCost(this.hero.skills[j][0], game);
                        final int textX = GameScreen.canvas.getWidth() - GameCanvas.font.stringWidth(skillText) >> 1;
                        final int textY = curY;
                        GameScreen.drawOutlinedText(g, skillText, textX, textY, 16777215, 3355443);
                        curY += lineHeight;
                    }
                    // The up arrow appears only when rows above the window are hidden, the down
                    // arrow only when rows below it are; both bob 2 px every 6 ticks.
                    if (startIdx > 0) {
                        GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.arrowImage3, GameScreen.canvas.getWidth() - 14 >> 1, baseY + 3 + headerH - 9 - (GameScreen.tick / 6 % 2) * 2, 14, 8, 0);
                    }
                    if (endIdx < skillCount) {
                        GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.arrowImage3, GameScreen.canvas.getWidth() - 14 >> 1, baseY + headerH + listH - (GameScreen.tick / 6 % 2) * 2, 14, 8, 1);
                    }
                }
                else {
                    // With no skills a single centred placeholder line is drawn instead of the
                    // list.
                    final String noSkill = "\u65e0\u6280\u80fd";
                    g.drawString(noSkill, GameScreen.canvas.getWidth() - GameCanvas.font.stringWidth(noSkill) >> 1, curY + 20, 0);
                }
            }
            GameScreen.drawCorners(g, true, true);
            g.setColor(prevColor);
        }
        /**
         * Draws the equipment page: the weapon row first, then one row per entry of
         * hero.slotTypes, each with a label, an icon, a coloured name and a level number, or a
         * placeholder when empty. The cursor image sits beside row cursor, and left/right arrows
         * at the screen edges bob while the page is open.
         */
        void drawEquipment(Graphics g) {
            final int prevColor = g.getColor();
            final int panelW = 176;
            final int panelH = 208;
            final int baseX = GameScreen.canvas.getWidth() - 176 >> 1;
            final int baseY = GameScreen.canvas.getHeight() - 208 >> 1;
            GameScreen.drawFrame(g, baseX + (panelW - panelW * GameScreen.openAnim / 5) / 2, baseY + (panelH - panelH * GameScreen.openAnim / 5) / 2, panelW * GameScreen.openAnim / 5, panelH * GameScreen.openAnim / 5, 1);
            if (GameScreen.openAnim < 5) {
                ++GameScreen.openAnim;
            }
            if (GameScreen.openAnim >= 5) {
                GameScreen.drawFrame(g, baseX, baseY, panelW, GameCanvas.font.getHeight() + 10, 0);
                GameScreen.drawOutlinedText(g, "\u88c5\u5907", (GameScreen.canvas.getWidth() - GameCanvas.font.stringWidth("\u88c5\u5907")) / 2, baseY + 5, 15728384, 3871001);
                final int lineH = GameCanvas.font.getHeight();
                g.setColor(16777215);
                int entryX = baseX + 10;
                // Rows start 5 px below the title bar and advance one font height each, so row k
                // is at this start plus k * lineH, the same formula the cursor image uses.
                int entryY = baseY + (GameCanvas.font.getHeight() + 10) + 5;
                String weaponLabel = "\u6b66\u5668:";
                final Monster m = this.hero;
                GameScreen.drawOutlinedText(g, weaponLabel, baseX + 10, entryY, 16777215, 0);
                int textX = entryX + 5 + GameCanvas.font.stringWidth(weaponLabel);
                // For a filled weapon slot the icon frame comes from the item's type index, the
                // name is drawn after an 18 px icon step, and the level digits follow 5 px after
                // the measured name width.
                if (m.weapon != null) {
                    final int typeId = Equipment.getTypeIndex(m.weapon.typeId, game);
                    int frame = Equipment.getIconFrame(typeId, game);
                    GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, game.weaponIconImage, textX, entryY, 14, 14, frame);
                    textX += 18;
                    final int[] colors = Equipment.getColors(m.weapon.typeId, game);
                    g.setColor(colors[0], colors[1], colors[2]);
                    final String itemName = Equipment.getName(m.weapon, m.weapon.typeId, game);
                    GameScreen.drawOutlinedText(g, itemName, textX, entryY, 16776960, 0);
                    g.setColor(16777215);
                    textX = textX + 5 + GameCanvas.font.stringWidth(Equipment.getName(m.weapon, m.weapon.typeId, game));
                    // Level digits are centred on the text line assuming a 12 px digit height:
                    // with a 16 px font they are offset by (16 - 12) / 2 = 2.
                    GameScreen.drawSignedDigits(g, m.weapon.level, textX, entryY + (lineH - 12) / 2);
                }
                else {
                    GameScreen.drawOutlinedText(g, "\u65e0\u88c5\u5907", textX, entryY, 16777215, 0);
                }
                // Each armor row resets x to the panel's left margin; the armor shown is looked up
                // by slot type through Monster.findSlot, not by the loop index.
                for (int i = 0; i < m.slotTypes.length; ++i) {
                    textX = (GameScreen.canvas.getWidth() - panelW >> 1) + 10;
                    entryY += lineH;
                    final String slotLabel = Equipment.getSlotName(m.slotTypes[i]) + "\uff1a";
                    GameScreen.drawOutlinedText(g, slotLabel, textX, entryY, 16777215, 0);
                    textX = textX + 5 + GameCanvas.font.stringWidth(slotLabel);
                    final int idx = Monster.findSlot(m, m.slotTypes[i]);
                    if (m.armors[idx] != null) {
                        final int typeId2 = Equipment.getTypeIndex(m.armors[idx].typeId, game);
                        final int frame2 = Equipment.getIconFrame(typeId2, game);
                        GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, game.weaponIconImage, textX, entryY, 14, 14, frame2);
                        textX += 18;
                        final int[] colors2 = Equipment.getColors(m.armors[idx].typeId, game);
                        g.setColor(colors2[0], colors2[1], colors2[2]);
                        final String armorName = Equipment.getName(m.armors[idx], m.armors[idx].typeId, game);
                        GameScreen.drawOutlinedText(g, armorName, textX, entryY, 16776960, 0);
                        g.setColor(16777215);
                        textX = textX + 5 + GameCanvas.font.stringWidth(Equipment.getName(m.armors[idx], m.armors[idx].typeId, game));
                        GameScreen.drawSignedDigits(g, m.armors[idx].level, textX, entryY + (lineH - 12) / 2);
                    }
                    else {
                        GameScreen.drawOutlinedText(g, "\u65e0\u88c5\u5907", textX, entryY, 16777215, 3355443);
                    }
                }
                // The cursor image x moves 1 px every 3 ticks; its y matches the row formula
                // above, so cursor 0 sits on the weapon row.
                g.drawImage(GameScreen.cursorImage, (GameScreen.canvas.getWidth() - panelW) / 2 + GameScreen.tick / 3 % 2, (GameScreen.canvas.getHeight() - panelH) / 2 + (GameCanvas.font.getHeight() + 10) + 5 + this.cursor * lineH, 0);
                GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.lrArrowImage, 0 + GameScreen.tick / 3 % 2, GameScreen.canvas.getHeight() - 14 >> 1, 8, 14, 0);
                GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.lrArrowImage, GameScreen.canvas.getWidth() - 8 - GameScreen.tick / 3 % 2, GameScreen.canvas.getHeight() - 14 >> 1, 8, 14, 1);
            }
            GameScreen.drawCorners(g, true, true);
            g.setColor(prevColor);
        }
        /**
         * Dispatches to the draw method for the current tabIndex; any value other than 0, 1, 2, 8
         * or 9 draws nothing.
         */
        void drawPage(Graphics g) {
            switch (this.tabIndex) {
                case 0: {
                    drawAttributes(g);
                    break;
                }
                case 2: {
                    drawEquipment(g);
                    break;
                }
                case 1: {
                    drawSkills(g);
                    break;
                }
                case 9: {
                    drawActionMenu(g);
                    break;
                }
                case 8: {
                    drawScrollList(g);
                    break;
                }
            }
        }
        /**
         * Draws the description of the skill at cursor in a centred box three lines tall, with
         * left/right arrows showing whether the text can scroll. The text is wrapped once per
         * entry into this view and kept in the static cachedLines until a key handler clears it.
         */
        void drawScrollList(Graphics g) {
            final int lineH = GameCanvas.font.getHeight();
            final int boxW = GameScreen.canvas.getWidth() - 10;
            final int boxH = lineH * 3 + 10;
            final int boxX = GameScreen.canvas.getWidth() - boxW >> 1;
            final int boxY = GameScreen.canvas.getHeight() - boxH >> 1;
            final int labelY = boxY - 20;
            GameScreen.drawFrame(g, boxX, boxY, boxW, boxH, -1);
            final int prevColor = g.getColor();
            g.setColor(16777215);
            if (EquipPanel.cachedLines == null) {
                // Wrapping happens only on the first draw after cachedLines is cleared, and
                // scrollOffset starts over at 0 so the text opens at its first line.
                EquipPanel.cachedLines = GraphicsUtil.wrapText(SkillData.getDescription(this.hero.skills[this.cursor][0], game), GameScreen.canvas.getWidth() - 10, GameScreen.canvas);
                EquipPanel.scrollOffset = 0;
            }
            if (EquipPanel.scrollOffset > 0) {
                GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.lrArrowImage, boxX + (GameScreen.tick / 4 % 2) * 2, boxY + (boxH - GameScreen.lrArrowImage.getHeight() >> 1), 8, 14, 0);
            }
            // The right arrow stays while scrollOffset is before the last wrapped line; scrolling
            // moves one line at a time, so the last line can become the top row.
            if (EquipPanel.scrollOffset < EquipPanel.cachedLines.length - 1) {
                GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.lrArrowImage, GameScreen.canvas.getWidth() - 8 - (GameScreen.tick / 4 % 2) * 2, boxY + (boxH - GameScreen.lrArrowImage.getHeight() >> 1), 8, 14, 1);
            }
            // With a 16 px font boxH is 3 * 16 + 10 = 58, visibleCount (58 - 3) / 16 = 3 and the
            // leftover padY 58 - 3 - 48 = 7, half of which is added to centre the lines.
            final int visibleCount = (boxH - 3) / lineH;
            final int padY = boxH - 3 - visibleCount * lineH;
            final int textX = boxX;
            int ty = boxY + 3;
            for (int i = 0; i < visibleCount; ++i) {
                if (EquipPanel.scrollOffset + i < EquipPanel.cachedLines.length) {
                    // Rows past the end of the wrapped text are skipped, so near the end fewer
                    // than visibleCount lines are drawn.
                    final int lineTy = ty + 3 + i * lineH + padY / 2;
                    GraphicsUtil.drawColoredText(GameScreen.canvas, g, EquipPanel.cachedLines[EquipPanel.scrollOffset + i], textX + 5, lineTy, 0);
                }
            }
            g.setColor(prevColor);
            GameScreen.drawCorners(g, true, true);
        }
        /**
         * Draws the item action menu centred above a 40 px description strip at the bottom of the
         * screen, and the selected item's wrapped text in that strip with scroll arrows. The menu
         * width is taken from the first label plus 40 px, so menuItems must be non-empty.
         */
        void drawActionMenu(Graphics g) {
            final int lineH = GameCanvas.font.getHeight();
            final int boxW = GameCanvas.font.stringWidth(this.menuItems[0]) + 40;
            final int boxH = lineH * this.menuItems.length + 10;
            final int boxX = GameScreen.canvas.getWidth() - boxW >> 1;
            final int descH = 40;
            // The menu is centred in the height left above the description strip: (canvasHeight -
            // 40 - boxH) >> 1.
            final int boxY = GameScreen.canvas.getHeight() - descH - boxH >> 1;
            game.drawMenuList(g, this.menuItems, boxX, boxY, boxW, boxH, this.subCursor);
            GameScreen.drawFrame(g, 0, GameScreen.canvas.getHeight() - descH, GameScreen.canvas.getWidth(), descH, -1);
            // The item text is wrapped only while cachedLines is null; resetState and leaving the
            // skill description view are the places in this class that clear it.
            if (EquipPanel.cachedLines == null) {
                final String desc = Equipment.getItemLines(this.selectedItem, this.selectedItem.typeId, game);
                EquipPanel.cachedLines = GraphicsUtil.wrapText(desc, GameScreen.canvas.getWidth() - 10, GameScreen.canvas);
                EquipPanel.scrollOffset = 0;
            }
            if (EquipPanel.scrollOffset > 0) {
                GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.lrArrowImage, 0 + 5 + (GameScreen.tick / 4 % 2) * 2, GameScreen.canvas.getHeight() - descH + (descH - GameScreen.lrArrowImage.getHeight() >> 1), 8, 14, 0);
            }
            if (EquipPanel.scrollOffset < EquipPanel.cachedLines.length - 1) {
                GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.lrArrowImage, GameScreen.canvas.getWidth() - 3 - (GameScreen.tick / 4 % 2) * 2, GameScreen.canvas.getHeight() - descH + (descH - GameScreen.lrArrowImage.getHeight() >> 1), 8, 14, 1);
            }
            // With a 16 px font the 40 px strip shows (40 - 3) / 16 = 2 lines, with padY 40 - 3 -
            // 32 = 5 split to centre them.
            final int visibleCount = (descH - 3) / lineH;
            final int padY = descH - 3 - visibleCount * lineH;
            final int textX = 0 + 5;
            int ty = GameScreen.canvas.getHeight() - descH;
            g.setColor(16777215);
            for (int i = 0; i < visibleCount; ++i) {
                if (EquipPanel.scrollOffset + i < EquipPanel.cachedLines.length) {
                    final int lineTy = ty + 3 + i * lineH + padY / 2;
                    GraphicsUtil.drawColoredText(GameScreen.canvas, g, EquipPanel.cachedLines[EquipPanel.scrollOffset + i], textX + 5, lineTy, 0);
                }
            }
        }
        /**
         * Draws a stat icon and a number and returns the width used: 30 px for the icon plus the
         * digits' width. statType picks the icon frame: 1→2, 5→3, 2→4, 4→1, 6→5, 7→6, 10→0; any
         * other value keeps frame 0.
         */
        static int drawCostRow(Graphics g, int x, int y, int amount, int statType) {
            int w = 0;
            int iconFrame = 0;
            switch (statType) {
                case 1: {
                    iconFrame = 2;
                    break;
                }
                case 5: {
                    iconFrame = 3;
                    break;
                }
                case 2: {
                    iconFrame = 4;
                    break;
                }
                case 4: {
                    iconFrame = 1;
                    break;
                }
                case 6: {
                    iconFrame = 5;
                    break;
                }
                case 7: {
                    iconFrame = 6;
                    break;
                }
                case 10: {
                    iconFrame = 0;
                    break;
                }
            }
            GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.headerIcon, x, y, 25, 13, iconFrame);
            w += 30;
            w += GameScreen.drawSignedDigits(g, amount, x + w, y + 3);
            return w;
        }
        /**
         * Key handling on the attribute page: -7 and the confirm keys (-6, -5, 53 = KEY_NUM5) both
         * close the panel, while every direction key, including up and down (-1, 50 = KEY_NUM2,
         * -2, 56 = KEY_NUM8), cycles through the three pages.
         */
        void onKeyTab(int keyCode) {
            switch (keyCode) {
                case -7:
                        {
                            game.closeStatusPanel();
                            break;
                        }
                case -6:
                case -5:
                case 53:
                        {
                            game.closeStatusPanel();
                            break;
                        }
                case -4:
                case 54:
                case -2:
                case 56:
                        {
                            // Tabs wrap within 0 to 2: from 2 the next tab is 0, and from 0 the
                            // previous is 2; cursor resets because its meaning differs per page.
                            ++this.tabIndex;
                            if (this.tabIndex >= 3) {
                                this.tabIndex = 0;
                            }
                            this.cursor = 0;
                            break;
                        }
                case -3:
                case 52:
                case -1:
                case 50:
                        {
                            --this.tabIndex;
                            if (this.tabIndex < 0) {
                                this.tabIndex = 2;
                            }
                            this.cursor = 0;
                            break;
                        }
            }
        }
        /**
         * Key handling on the skill page. Left/right switch tabs, up/down move the cursor with
         * wrap-around (with 5 skills, down from 4 goes to 0 and up from 0 goes to 4), and with no
         * skills the cursor keys do nothing.
         */
        void handleSkillKey(int keyCode) {
            int skillCount = game.countFilledSlots(this.hero);
            switch (keyCode) {
                case -7:
                        {
                            game.closeStatusPanel();
                            break;
                        }
                case -6:
                case -5:
                case 53:
                        {
                            // Confirm with no skills closes the panel instead of opening an empty
                            // description.
                            if (skillCount <= 0) {
                                game.closeStatusPanel();
                                break;
                            }
                            // Clearing cachedLines makes drawScrollList wrap the description of
                            // the skill now under the cursor.
                            this.tabIndex = 8;
                            EquipPanel.cachedLines = null;
                            break;
                        }
                case -4:
                case 54:
                        {
                            ++this.tabIndex;
                            if (this.tabIndex >= 3) {
                                this.tabIndex = 0;
                            }
                            this.cursor = 0;
                            break;
                        }
                case -3:
                case 52:
                        {
                            --this.tabIndex;
                            if (this.tabIndex < 0) {
                                this.tabIndex = 2;
                            }
                            this.cursor = 0;
                            break;
                        }
                case -2:
                case 56:
                        {
                            if (skillCount == 0) {
                                break;
                            }
                            ++this.cursor;
                            if (this.cursor >= skillCount) {
                                this.cursor = 0;
                                break;
                            }
                            break;
                        }
                case -1:
                case 50:
                        {
                            if (skillCount == 0) {
                                break;
                            }
                            --this.cursor;
                            if (this.cursor < 0) {
                                this.cursor = skillCount - 1;
                                break;
                            }
                            break;
                        }
            }
        }
        /**
         * Builds the action menu for an item and switches to view 9. The list is always the
         * unequip entry, then the discard entry only when the item's type has canDiscard set, then
         * the back entry, so it holds two or three labels.
         */
        void openItemMenu(Equipment source) {
            this.selectedItem = source;
            Vector items = new Vector();
            items.addElement("\u5378\u4e0b\u88c5\u5907");
            // The type table is indexed by the type index derived from the item's typeId, not by
            // typeId itself.
            if (Equipment.types[Equipment.getTypeIndex(source.typeId, game)].canDiscard) {
                items.addElement("\u4e22\u5f03\u88c5\u5907");
            }
            items.addElement("\u8fd4\u56de");
            this.menuItems = new String[items.size()];
            items.copyInto(this.menuItems);
            items.removeAllElements();
            items = null;
            this.tabIndex = 9;
        }
        /**
         * Opens the action menu for the item under the cursor: row 0 is the weapon, row k reads
         * hero.armors[k - 1] directly. An empty slot leaves the page unchanged.
         */
        void equipSelected() {
            this.subCursor = 0;
            Equipment item;
            switch (this.cursor) {
                case 0: {
                    item = this.hero.weapon;
                    break;
                }
                default: {
                    item = this.hero.armors[this.cursor - 1];
                    break;
                }
            }
            if (item != null) {
                this.openItemMenu(item);
            }
        }
        /**
         * Key handling on the equipment page: -7 closes, confirm opens the action menu for the
         * current row, left/right switch tabs, up/down move over the weapon row plus one row per
         * slot type.
         */
        void handleEquipKey(int keyCode) {
            final int inventoryCount = 0;
            switch (keyCode) {
                case -7:
                        {
                            game.closeStatusPanel();
                            break;
                        }
                case -6:
                case -5:
                case 53:
                        {
                            this.equipSelected();
                            break;
                        }
                case -4:
                case 54:
                        {
                            ++this.tabIndex;
                            if (this.tabIndex >= 3) {
                                this.tabIndex = 0;
                            }
                            this.cursor = 0;
                            break;
                        }
                case -3:
                case 52:
                        {
                            --this.tabIndex;
                            if (this.tabIndex < 0) {
                                this.tabIndex = 2;
                            }
                            this.cursor = 0;
                            break;
                        }
                case -2:
                case 56:
                        {
                            ++this.cursor;
                            // Valid cursor values run from 0 to slotTypes.length inclusive: with 3
                            // slot types, down from 3 wraps to 0 and up from 0 goes to 3.
                            if (this.cursor >= this.hero.slotTypes.length + 1) {
                                this.cursor = 0;
                                break;
                            }
                            break;
                        }
                case -1:
                case 50:
                        {
                            --this.cursor;
                            if (this.cursor < 0) {
                                this.cursor = this.hero.slotTypes.length;
                                break;
                            }
                            break;
                        }
            }
        }
        /**
         * Routes a key to the handler for the current view, mirroring drawPage; other tabIndex
         * values ignore the key.
         */
        void handleKey(int keyCode) {
            switch (this.tabIndex) {
                case 0: {
                    this.onKeyTab(keyCode);
                    break;
                }
                case 2: {
                    this.handleEquipKey(keyCode);
                    break;
                }
                case 1: {
                    this.handleSkillKey(keyCode);
                    break;
                }
                case 9: {
                    this.handleMenuKey(keyCode);
                    break;
                }
                case 8: {
                    this.handleItemListKey(keyCode);
                    break;
                }
            }
        }
        /**
         * Leaves the item menu for the equipment page and drops the menu labels, chosen item and
         * wrapped text, so the next view wraps fresh text. subCursor is left as is; equipSelected
         * resets it when a menu opens.
         */
        void resetState() {
            this.menuItems = null;
            this.selectedItem = null;
            EquipPanel.cachedLines = null;
            this.tabIndex = 2;
        }
        /**
         * Key handling in the skill description view: left/right scroll the wrapped text one line
         * with wrap-around between the first and last line; back and confirm return to the skill
         * page with the cursor unchanged and clear the cache.
         */
        void handleItemListKey(int keyCode) {
            switch (keyCode) {
                case -3:
                case 52:
                        {
                            EquipPanel.scrollOffset--;
                            if (EquipPanel.scrollOffset < 0) {
                                EquipPanel.scrollOffset = EquipPanel.cachedLines.length - 1;
                                break;
                            }
                            break;
                        }
                case -4:
                case 54:
                        {
                            EquipPanel.scrollOffset++;
                            if (EquipPanel.scrollOffset >= EquipPanel.cachedLines.length) {
                                EquipPanel.scrollOffset = 0;
                                break;
                            }
                            break;
                        }
                case -7:
                case -6:
                case -5:
                case 53:
                        {
                            this.tabIndex = 1;
                            EquipPanel.cachedLines = null;
                            break;
                        }
            }
        }
        /**
         * Key handling in the item action menu: up/down move subCursor with wrap-around over the
         * labels, left/right scroll the description strip like the skill description view, -7
         * closes the menu, and confirm runs the highlighted action.
         */
        void handleMenuKey(int keyCode) {
            switch (keyCode) {
                case -2:
                case 56:
                        {
                            this.subCursor++;
                            if (this.subCursor >= this.menuItems.length) {
                                this.subCursor = 0;
                                break;
                            }
                            break;
                        }
                case -1:
                case 50:
                        {
                            this.subCursor--;
                            if (this.subCursor < 0) {
                                this.subCursor = this.menuItems.length - 1;
                                break;
                            }
                            break;
                        }
                case -3:
                case 52:
                        {
                            EquipPanel.scrollOffset--;
                            if (EquipPanel.scrollOffset < 0) {
                                EquipPanel.scrollOffset = EquipPanel.cachedLines.length - 1;
                                break;
                            }
                            break;
                        }
                case -4:
                case 54:
                        {
                            EquipPanel.scrollOffset++;
                            if (EquipPanel.scrollOffset >= EquipPanel.cachedLines.length) {
                                EquipPanel.scrollOffset = 0;
                                break;
                            }
                            break;
                        }
                // Back from the menu goes through resetState, which returns to the equipment page.
                case -7:
                        {
                            this.resetState();
                            break;
                        }
                case -6:
                case -5:
                case 53:
                        {
                            this.confirmMenuAction();
                            break;
                        }
            }
        }
        /**
         * Runs the highlighted menu entry, matched by its label text against the same literals
         * used in openItemMenu. Unequip and discard are two-step: while GameScreen.confirmPending
         * is false only a prompt naming the item is shown; when called with it true, the flag is
         * cleared and the action is carried out.
         */
        void confirmMenuAction() {
            final String choice = this.menuItems[this.subCursor];
            if (choice.equals("\u8fd4\u56de")) {
                this.resetState();
            }
            else if (choice.equals("\u5378\u4e0b\u88c5\u5907")) {
                // Only the prompt is shown here; the hero is not changed on this call.
                if (!GameScreen.confirmPending) {
                    final String name = Equipment.getName(this.selectedItem, this.selectedItem.typeId, game);
                    GameScreen.showMessage("\u662f\u5426\u786e\u5b9a\u5378\u4e0b " + name + " ?");
                }
                else {
                    GameScreen.confirmPending = false;
                    final int typeIdx = Equipment.getTypeIndex(this.selectedItem.typeId, game);
                    // A weapon clears the weapon field; any other item clears the armor slot found
                    // from its type index.
                    if (Equipment.isWeapon(this.selectedItem.typeId, game)) {
                        this.hero.weapon = null;
                    }
                    else {
                        final int slotIdx = Monster.findSlot(this.hero, typeIdx);
                        this.hero.armors[slotIdx] = null;
                    }
                    // Stats are refreshed right after the slot is emptied so the shown values drop
                    // the item's effect.
                    Monster.refreshStats(this.hero);
                    // The unequipped item is appended to the inventory list for its type index,
                    // and only then is the state reset, since resetState clears selectedItem.
                    game.getEntries(Equipment.getTypeIndex(this.selectedItem.typeId, game)).addElement(this.selectedItem);
                    this.resetState();
                    GameScreen.displayMessage("\u5df2\u7ecf\u5378\u4e0b\u653e\u56de\u884c\u56ca", null);
                }
            }
            else if (choice.equals("\u4e22\u5f03\u88c5\u5907")) {
                if (!GameScreen.confirmPending) {
                    final String name = Equipment.getName(this.selectedItem, this.selectedItem.typeId, game);
                    GameScreen.showMessage("\u662f\u5426\u786e\u5b9a\u4e22\u5f03 " + name + " ?");
                }
                else {
                    GameScreen.confirmPending = false;
                    final int typeIdx = Equipment.getTypeIndex(this.selectedItem.typeId, game);
                    if (Equipment.isWeapon(this.selectedItem.typeId, game)) {
                        this.hero.weapon = null;
                    }
                    else {
                        final int slotIdx = Monster.findSlot(this.hero, typeIdx);
                        this.hero.armors[slotIdx] = null;
                    }
                    // Discard follows the same steps as unequip but does not add the item to any
                    // inventory list, so it is no longer reachable from this panel.
                    Monster.refreshStats(this.hero);
                    this.resetState();
                    GameScreen.displayMessage("\u5df2\u7ecf\u4e22\u5f03", null);
                }
            }
        }
}
