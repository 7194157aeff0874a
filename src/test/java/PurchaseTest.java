/*
 * Opens the purchase prompt, mode 83, from a battle through ring entry 6, and checks both payment
 * answers. The default SmsPayment returns unpaid, which leaves mode 16, the send count at 0 and
 * the first foe untouched at full HP. A test-installed service that returns true runs mode 103
 * until the play screen. That paid path counts the send in Dispatcher and in the nowSend and
 * totalSMS record stores.
 */
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.*;

/** The purchase screen, answered unpaid by the billing stand-in, and paid by a test. */
public class PurchaseTest extends GameHarness {

	@Test
	public void aPurchaseIsAskedFirstAndTheUnpaidAnswerGrantsNothing() throws Exception {
		GameScreen game = startBattle();
		Monster foe = game.enemyLineup[0];
		command(0, 6);
		assertEquals(83, GameScreen.mode);
		assertEquals("使用灭敌符立即赢得本场战斗，需支付#2/元，是否购买？", Dispatcher.priceText);
		// -7 on the prompt goes back to the battle with the turn still open (battleState 1), so
		// fire asks again.
		press(-7);
		assertEquals(16, GameScreen.mode);
		assertEquals(1, game.battleState);
		press(-5);
		assertEquals(83, GameScreen.mode);
		press(-6);
		assertEquals("购买未成功，未获得任何物品", GameScreen.msgText);
		assertEquals(16, GameScreen.mode);
		assertEquals(0, Dispatcher.nowSend);
		assertSame(foe, game.enemyLineup[0]);
		assertEquals(foe.maxHp, foe.hp);
	}

	@Test
	public void aPaidPurchasePlaysTheFireSweepWinsTheBattleAndCountsTheSend() throws Exception {
		// Installed before the battle starts, so the dispatcher sees a paid answer. The field is
		// static, so the replacement stays for the rest of this class's JVM.
		SmsPayment.service = new SmsPayment() {
			boolean send(String item, int price) {
				return true;
			}
		};
		final GameScreen game = startBattle();
		command(0, 6);
		press(-6);
		assertEquals(103, GameScreen.mode);
		assertEquals(1, Dispatcher.nowSend);
		assertEquals(1, Dispatcher.totalSms);
		waitUntil("the sweep ends", new Callable() {
			public Object call() {
				// Checked on every poll. An AssertionError is not a RuntimeException, so waitUntil
				// does not swallow it and the test fails at once.
				assertTrue(GameScreen.mode != 103 || game.battle.effectFrame < 3);
				return Boolean.valueOf(GameScreen.mode == GameScreen.PLAY);
			}
		});
		assertEquals("战斗胜利！", GameScreen.msgText);
		RecordStore store = RecordStore.openRecordStore("nowSend" + GameCanvas.gameName, false);
		assertEquals(1, store.getRecord(1)[0]);
		store.closeRecordStore();
		store = RecordStore.openRecordStore("totalSMS" + GameCanvas.gameName, false);
		assertEquals(1, store.getRecord(1)[0]);
		store.closeRecordStore();
	}
}
