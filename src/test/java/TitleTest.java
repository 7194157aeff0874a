/*
 * Checks the start sequence and each title menu entry in one running game. The methods run in name
 * order, and each builds on the state the one before left. The a tests follow the logo pages and
 * the music prompt, the b tests walk the menu's eight entries, and the c tests start a new game
 * and then hide and show the canvas. Music state is read from MusicPlayer.volume and its Player's
 * state.
 */
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The start, the music prompt and the title menu's entries. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest extends GameHarness {

	@Test
	public void a1_startShowsTheLogoPagesThenTheMusicPrompt() throws Exception {
		assertEquals(2, canvas.pages.length);
		assertTrue(canvas.currentScreen instanceof StartScreen);
		final StartScreen start = (StartScreen) canvas.currentScreen;
		waitUntil("the second logo", new Callable() {
			public Object call() {
				return Boolean.valueOf(start.page == 1);
			}
		});
		waitUntil("the music prompt", new Callable() {
			public Object call() {
				return Boolean.valueOf(canvas.currentScreen instanceof StoryScreen);
			}
		});
		assertEquals(0, GameScreen.mode);
	}

	@Test
	public void a2_leftSoftKeyTurnsTheMusicOnAndOpensTheTitle() throws Exception {
		// The left soft key answers the prompt with music on: volume 2, track 1 and a started
		// Player.
		press(-6);
		waitForMode(21);
		assertTrue(GameScreen.musicOn);
		assertEquals(2, MusicPlayer.volume);
		assertEquals(1, GameScreen.music.currentTrack);
		assertEquals(Player.STARTED, GameScreen.music.player.getState());
	}

	@Test
	public void a3_fireAtThePromptLeavesTheMusicOff() throws Exception {
		// Setting screenId and pendingScreen by hand returns to the prompt in mode 0 without
		// restarting the game. waitForMode also waits for pendingScreen to be back at -1.
		canvas.screenId = 0;
		canvas.pendingScreen = 1;
		waitForMode(0);
		press(-5);
		waitForMode(21);
		assertFalse(GameScreen.musicOn);
		assertEquals(0, MusicPlayer.volume);
		assertEquals(Player.PREFETCHED, GameScreen.music.player.getState());
	}

	@Test
	public void b1_aKeyOnTheTitleOnlyShowsTheMenuThenKeysMoveTheSelector() throws Exception {
		// Relies on a3 leaving the title in phase 0 with the menu hidden. The first key only shows
		// the menu, with entry 0 selected.
		assertEquals(0, story().phase);
		press(-2);
		assertEquals(2, story().phase);
		assertEquals(0, story().selectedIndex);
		press(-2, -2);
		assertEquals(2, story().selectedIndex);
		// -1 steps back and wraps: from 2, three presses give 1, 0 and then 7. -4 steps forward
		// from 7 and wraps to 0, so the menu has eight entries.
		press(-1, -1, -1);
		assertEquals(7, story().selectedIndex);
		press(-4);
		assertEquals(0, story().selectedIndex);
	}

	@Test
	public void b2_continueWithNoSaveDoesNothing() throws Exception {
		toTitleMenu();
		chooseTitleEntry(1);
		Thread.sleep(200);
		assertEquals(21, GameScreen.mode);
		assertTrue(canvas.currentScreen instanceof StoryScreen);
	}

	@Test
	public void b3_galleryShowsOnlyUnlockedPhotosAndGoesBack() throws Exception {
		// Counter 1 set to 1 unlocks one photo. The gallery opens on photo 0 with no image, and
		// photo 1 has one.
		canvas.counters[1] = 1;
		toTitleMenu();
		chooseTitleEntry(2);
		waitForMode(108);
		assertNull(story().photoImage);
		press(-4);
		waitForSlide();
		assertEquals(1, StoryScreen.subIndex);
		assertNotNull(story().photoImage);
		press(-3);
		waitForSlide();
		assertEquals(0, StoryScreen.subIndex);
		assertNull(story().photoImage);
		press(-7);
		assertEquals(21, GameScreen.mode);
	}

	/**
	 * A slide is done when its offset is back at 0 and swipeDirection is below 3. Reading subIndex
	 * earlier could see the previous photo.
	 */
	static void waitForSlide() throws Exception {
		waitUntil("the photo slid in", new Callable() {
			public Object call() {
				return Boolean.valueOf(story().slideOffset == 0 && story().swipeDirection < 3);
			}
		});
	}

	@Test
	public void b4_settingsStepTheVolumeAndVolumeZeroStopsTheMusic() throws Exception {
		toTitleMenu();
		chooseTitleEntry(3);
		assertEquals(80, GameScreen.mode);
		// Volume is forced to 0 so each step is known: -4 gives 1 and turns music on, -3 gives 0
		// and stops it, and -3 again wraps to 4.
		MusicPlayer.volume = 0;
		press(-4);
		assertEquals(1, MusicPlayer.volume);
		assertTrue(GameScreen.musicOn);
		assertEquals(Player.STARTED, GameScreen.music.player.getState());
		press(-3);
		assertEquals(0, MusicPlayer.volume);
		assertFalse(GameScreen.musicOn);
		assertEquals(Player.PREFETCHED, GameScreen.music.player.getState());
		press(-3);
		assertEquals(4, MusicPlayer.volume);
		press(-2, -5);
		assertEquals(21, GameScreen.mode);
	}

	@Test
	public void b5_helpOpensInAFrameScrollsAndCloses() throws Exception {
		toTitleMenu();
		chooseTitleEntry(4);
		assertEquals(78, GameScreen.mode);
		assertTrue(GameScreen.message.startsWith("#游戏说明"));
		waitUntil("the help lines", new Callable() {
			public Object call() {
				return Boolean.valueOf(StoryScreen.scrollLines != null && GameScreen.openAnim == 5);
			}
		});
		press(-2);
		assertEquals(1, StoryScreen.scrollOffset);
		press(-1, -1);
		// From offset 1, two presses of -1 land on the last line, so the offset wraps from 0 to
		// scrollLines.length - 1.
		assertEquals(StoryScreen.scrollLines.length - 1, StoryScreen.scrollOffset);
		press(-5);
		assertEquals(21, GameScreen.mode);
	}

	@Test
	public void b6_aboutShowsTheAboutTextOfTt() throws Exception {
		toTitleMenu();
		chooseTitleEntry(5);
		assertEquals(79, GameScreen.mode);
		assertEquals("#精灵之岛/&版本 1.0&$方向键/移动，*确定键/选择", GameScreen.message);
		press(-7);
		assertEquals(21, GameScreen.mode);
	}

	@Test
	public void b7_moreOpensTheUrlOfTt() throws Exception {
		toTitleMenu();
		chooseTitleEntry(7);
		assertEquals("http://localhost/more", requests.lastElement());
		assertEquals(21, GameScreen.mode);
	}

	@Test
	public void c1_newGameShowsTheIntroThenThePlayScreenOnANewGame() throws Exception {
		toTitleMenu();
		chooseTitleEntry(0);
		waitForMode(77);
		assertNotNull(story().mapImage);
		press(Canvas.KEY_NUM5);
		waitForMode(GameScreen.PLAY);
		assertTrue(canvas.currentScreen instanceof GameScreen);
		assertEquals(3, GameScreen.instance.characters.size());
	}

	@Test
	public void c2_hidingAndShowingTheGamePausesTheMusicAndTheLoopGoesOn() throws Exception {
		GameScreen.musicOn = true;
		GameScreen.music.playTrack(1);
		// The Player goes to PREFETCHED on hide and back to STARTED on show. The tick must then
		// pass its old value by more than 5 to show that the loop runs again.
		canvas.hideNotify();
		assertEquals(Player.PREFETCHED, GameScreen.music.player.getState());
		Thread.sleep(300);
		canvas.showNotify();
		assertEquals(Player.STARTED, GameScreen.music.player.getState());
		final int tick = GameScreen.tick;
		waitUntil("the loop runs again", new Callable() {
			public Object call() {
				return Boolean.valueOf(GameScreen.tick > tick + 5);
			}
		});
	}
}
