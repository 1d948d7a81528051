/*
 * Robolectric tests that launch MainActivity, take the RankingManager it sets as content view, and
 * check its local top-ten lists, their saving across a restart, the rows and colours it draws, and
 * the world rankings it fetches and sends. World tests run the in-memory RankingServer on a free
 * loopback port and point rank_url at it after setup. Drawing goes into TextCanvas, which records
 * each drawText string and colour. await polls a condition while idling the main looper, giving
 * network results up to 10 seconds to arrive.
 */
package jp.belnevan.cathanabi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import ranking.RankingServer;

@RunWith(RobolectricTestRunner.class)
public class RankingManagerTest {
	/**
	 * Row colours the tests expect: GREEN for the row just ranked locally or the device's own
	 * world row, BLACK for the rest.
	 */
	private static final int GREEN = 0xff00cc00;
	private static final int BLACK = 0xff000000;

	// records the strings that onDraw draws, and their colours
	private static class TextCanvas extends Canvas {
		List<String> texts = new ArrayList<>();
		List<Integer> colors = new ArrayList<>();

		/**
		 * Only records, so nothing is painted; text drawn through other drawText overloads is not
		 * captured.
		 */
		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
			colors.add(paint.getColor());
		}
	}

	/**
	 * Kept so a test can pause, stop and destroy the activity to restart it, or read its
	 * preferences.
	 */
	private ActivityController<MainActivity> controller;
	private HttpServer server;
	/**
	 * Full URL of the local server's endpoint; get and post build their requests from it.
	 */
	private String rank_url;

	/**
	 * Stops with no delay after each test; server stays null in tests that never start one.
	 */
	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	private RankingManager start(Intent intent) {
		// setup runs the activity through create, start and resume; a null intent gives
		// Robolectric's default one.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// onCreate passes the manager to setContentView, so it is the first child of the content
		// frame.
		return (RankingManager) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	private RankingManager startWithServer() throws Exception {
		// Port 0 lets the system pick a free port, read back from the server's address.
		server = RankingServer.start(0);
		rank_url = "http://127.0.0.1:" + server.getAddress().getPort() + "/score/mobile_rank.php";
		RankingManager ranking = start(null);
		// Set after setup, so this test's fetches and sends from here on go to the local server.
		ranking.rank_url = rank_url;
		return ranking;
	}

	private static TextCanvas draw(RankingManager ranking) {
		TextCanvas canvas = new TextCanvas();
		// View.draw runs onDraw into the recording canvas.
		ranking.draw(canvas);
		return canvas;
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			// Fails the test once 10 seconds pass without the condition turning true.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			// Runs anything posted to the main looper, so results delivered there can change the
			// state being polled.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private String get(String query) throws Exception {
		// a=1 matches the activity's game id; for example get("d=128") reads stage 0's lists.
		try (InputStream in = new URL(rank_url + "?a=1&" + query).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	// another player's score, sent to the server as the game sends one
	private void post(String uid, String name, int stage, int total) throws Exception {
		get("b=" + uid + "100US&c=" + URLEncoder.encode(name, "UTF-8") + "&d=" + (stage + 128) + "&e=" + total + "&f=1&g=2&h=3&i=0&j=0");
	}

	private AlertDialog nameDialog(RankingManager ranking, int stage) {
		// Opens the dialog for total 500, score 400, combo 20, level 4; send_state is 2 at once,
		// before any button is pressed.
		ranking.showNameDialog(stage, 500, 400, 20, 4);
		assertEquals(2, ranking.send_state);
		// Idling lets the dialog appear so it can be read as the latest one.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void launcherIntentOpensMainActivityShowingLocalStage0() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("jp.belnevan.cathanabi");
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		RankingManager ranking = start(intent);
		assertEquals(0, ranking.show_type);
		assertEquals(0, ranking.show_stage);
		// Local lists end the header with Date; world lists use Name instead.
		assertEquals("     Total  Score Combo Lv  Date", draw(ranking).texts.get(0));
	}

	@Test
	public void insertKeepsTopTenByTotal() {
		RankingManager.RankingData data = start(null).local[1];
		// insert takes total, score, combo, level, name and date, and returns the row index taken
		// or -1.
		assertEquals(0, data.insert(100, 90, 5, 1, "", 1000));
		assertEquals(1, data.insert(50, 45, 3, 1, "", 2000));
		assertEquals(0, data.insert(100, 80, 4, 2, "", 3000));	// equal total: above the older one
		assertEquals(Arrays.asList(80, 4, 2, 3000L, 90, 5, 1, 1000L), Arrays.asList(data.v1[0], data.v2[0], data.v3[0], data.date[0], data.v1[1], data.v2[1], data.v3[1], data.date[1]));
		// Seven totals 200 to 206 fill the list to ten: 206..200 in rows 0-6, the two 100s in rows
		// 7 and 8, and 50 in row 9.
		for (int i = 0; i < 7; i++) {
			data.insert(200 + i, 0, 0, 0, "", 0);
		}
		// A total below every row of a full list is refused with -1.
		assertEquals(-1, data.insert(10, 0, 0, 0, "", 0));
		// 60 beats only the 50 in row 9, which drops out; the older 100 stays in row 8.
		assertEquals(9, data.insert(60, 0, 0, 0, "", 0));
		assertEquals(60, data.v0[9]);
		assertEquals(100, data.v0[8]);
	}

	@Test
	public void savedRankingsAndNameComeBackAfterRestart() {
		RankingManager ranking = start(null);
		ranking.local[2].insert(300, 250, 12, 3, "", 5000);
		ranking.send_name = "neko";
		// Counts this process's open file descriptors on Linux, to check that save closes what it
		// opens.
		int open = new File("/proc/self/fd").list().length;
		ranking.save();
		assertTrue(new File("/proc/self/fd").list().length <= open);	// the stage files are closed
		// pause runs onPause, which writes send_name to the preferences read at the next start.
		controller.pause().stop().destroy();

		RankingManager again = start(null);
		assertNotSame(ranking, again);
		RankingManager.RankingData data = again.local[2];
		// v0[1] staying 0 shows only the one saved row came back.
		assertEquals(Arrays.asList(300, 250, 12, 3, 5000L, 0), Arrays.asList(data.v0[0], data.v1[0], data.v2[0], data.v3[0], data.date[0], data.v0[1]));
		assertEquals("neko", again.send_name);
	}

	@Test
	public void localRankingDrawsRowsWithTheJustRankedOneGreen() {
		RankingManager ranking = start(null);
		// The date is in milliseconds; the test checks only that its year appears in the drawn
		// row.
		ranking.local[1].insert(200, 190, 10, 3, "", 993000000000L);
		ranking.local[1].insert(150, 140, 8, 2, "", 993000000000L);
		ranking.show(0, 1, 1.0f);
		TextCanvas canvas = draw(ranking);
		// Header plus ten rows; rows with no score show only their rank, as in "  3.".
		assertEquals(11, canvas.texts.size());
		assertTrue(canvas.texts.get(1), canvas.texts.get(1).startsWith("  1.   200    190    10  3  ") && canvas.texts.get(1).contains("2001"));
		assertTrue(canvas.texts.get(2), canvas.texts.get(2).startsWith("  2.   150    140     8  2  "));
		assertEquals("  3.", canvas.texts.get(3));
		assertEquals(" 10.", canvas.texts.get(10));
		// Colours of rows 1 to 3: only row 2, the last insert, is green.
		assertEquals(Arrays.asList(BLACK, GREEN, BLACK), canvas.colors.subList(1, 4));
	}

	@Test
	public void hideDrawsNothingUntilShownAgain() {
		RankingManager ranking = start(null);
		ranking.hide();
		assertEquals(0, draw(ranking).texts.size());
		// show with the manager's own show_scale brings the header and ten rows back.
		ranking.show(0, 0, ranking.show_scale);
		assertEquals(11, draw(ranking).texts.size());
	}

	/**
	 * Posts three scores for the stage and one for the next stage, then checks that the chosen
	 * world list shows only this stage's rows in total order, with the device's own row green.
	 */
	private void worldRanking(int type, int stage) throws Exception {
		RankingManager ranking = startWithServer();
		String uid = controller.get().getPreferences(Context.MODE_PRIVATE).getString("uid", null);
		// The server sends names HTML-escaped, so this name and "\"Bob\"" check that the drawn
		// names come back unescaped.
		post("aaaaaaaaaa", "<Tom & 'Jerry'>", stage, 500);
		// Posted under the device's own uid, so this is the row drawn green.
		post(uid, "me", stage, 400);
		post("bbbbbbbbbb", "\"Bob\"", stage, 300);
		// A higher total on another stage must not appear in this list.
		post("cccccccccc", "other stage", stage + 1, 900);

		ranking.show(type, stage, 1.0f);
		// The first draw shows the loading text while the list is fetched.
		assertEquals(Arrays.asList("Now loading..."), draw(ranking).texts);
		await(() -> ranking.world_all[stage].state != 0);
		TextCanvas canvas = draw(ranking);
		// Score, Combo and Lv are the fixed 1, 2 and 3 that post sends.
		assertEquals(Arrays.asList("     Total  Score Combo Lv  Name", "  1.   500      1     2  3  <Tom & 'Jerry'>", "  2.   400      1     2  3  me", "  3.   300      1     2  3  \"Bob\"", "  4."), canvas.texts.subList(0, 5));
		assertEquals(Arrays.asList(BLACK, GREEN, BLACK), canvas.colors.subList(1, 4));
	}

	@Test
	public void worldRankingOfAllTimeShowsTheServersRows() throws Exception {
		worldRanking(1, 1);
	}

	@Test
	public void worldRankingOfTheLastHourShowsTheServersRows() throws Exception {
		// Type 2 reads the server's last-hour part; the posts are new, so it holds the same rows
		// as the all-time part.
		worldRanking(2, 2);
	}

	@Test
	public void loadedWorldRankingIsFetchedAgainOnlyAfterSixtySeconds() throws Exception {
		RankingManager ranking = startWithServer();
		ranking.show(1, 0, 1.0f);
		draw(ranking);
		await(() -> ranking.world_all[0].state != 0);
		// Posted after the load, while the list is still fresh.
		post("aaaaaaaaaa", "late", 0, 700);
		// Row 1 stays empty, showing that no new fetch has happened.
		assertEquals("  1.", draw(ranking).texts.get(1));

		// The server answers both lists in one reply, so both updateTimes are aged by 60 seconds
		// to make the next draw fetch again.
		ranking.world_all[0].updateTime -= 60000;
		ranking.world_1h[0].updateTime -= 60000;
		assertEquals(Arrays.asList("Now loading..."), draw(ranking).texts);
		await(() -> ranking.world_all[0].state != 0);
		assertEquals("late", ranking.world_all[0].name[0]);
	}

	@Test
	public void unreachableOrRefusingServerDrawsNetworkErrorAndFailsTheSend() throws Exception {
		RankingManager ranking = start(null);
		// Binding and then closing a socket leaves a port with no listener, so connections to it
		// are refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			ranking.rank_url = "http://127.0.0.1:" + closed.getLocalPort() + "/score/mobile_rank.php";
		}
		ranking.show(2, 0, 1.0f);
		draw(ranking);
		await(() -> ranking.world_1h[0].state != 0);
		assertEquals(Arrays.asList("Network error."), draw(ranking).texts);	// no new try within 6 seconds

		// Ageing by 6 seconds allows the retry, which shows loading again and then fails again.
		ranking.world_all[0].updateTime -= 6000;
		ranking.world_1h[0].updateTime -= 6000;
		assertEquals(Arrays.asList("Now loading..."), draw(ranking).texts);
		await(() -> ranking.world_1h[0].state != 0);

		// A send to the same dead port ends with send_state -1.
		nameDialog(ranking, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> ranking.send_state != 2);
		assertEquals(-1, ranking.send_state);

		// a server that answers its error marker fails the same way
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers every path with only the error marker, status 200 and a length of 5 bytes.
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 5);
			exchange.getResponseBody().write("=err\n".getBytes());
			exchange.close();
		});
		server.start();
		ranking.rank_url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		nameDialog(ranking, 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> ranking.send_state != 2);
		assertEquals(-1, ranking.send_state);
		// Fetching stage 1 from this server also ends in the network error, so the marker fails
		// fetches as well as sends.
		ranking.show(2, 1, 1.0f);
		ranking.world_all[1].updateTime -= 6000;
		ranking.world_1h[1].updateTime -= 6000;
		draw(ranking);
		await(() -> ranking.world_1h[1].state != 0);
		assertEquals(Arrays.asList("Network error."), draw(ranking).texts);
	}

	@Test
	public void sentScoreIsPlacedInBothWorldRankingsAsOwn() throws Exception {
		RankingManager ranking = startWithServer();
		// A higher total from another player, so the own score lands in row 1.
		post("aaaaaaaaaa", "top", 3, 900);
		ranking.send_name = "old name";
		AlertDialog dialog = nameDialog(ranking, 3);
		assertEquals("World Ranking", shadowOf(dialog).getTitle());
		EditText field = (EditText) shadowOf(dialog).getView();
		// The field starts out holding the current send_name.
		assertEquals("old name", field.getText().toString());
		// Comma, percent and tab become dot, slash and space before sending, as the stored name
		// "a.b/c d" shows.
		field.setText("a,b%c\td");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> ranking.send_state != 2);

		// 3 marks a finished send.
		assertEquals(3, ranking.send_state);
		for (RankingManager.RankingData data : new RankingManager.RankingData[] {ranking.world_all[3], ranking.world_1h[3]}) {
			// rankin is the index of the own row in each list: 1, under the 900 total.
			assertEquals(Arrays.asList(1, "a.b/c d", 500, 400, 20, 4), Arrays.asList(data.rankin, data.name[1], data.v0[1], data.v1[1], data.v2[1], data.v3[1]));
		}

		// the device keeps its uid: after a restart the row is still its own
		controller.pause().stop().destroy();
		// The new activity reads the same uid from preferences, so the fetched row is still marked
		// as its own.
		RankingManager again = start(null);
		again.rank_url = rank_url;
		again.show(1, 3, 1.0f);
		draw(again);
		await(() -> again.world_all[3].state != 0);
		assertEquals(1, again.world_all[3].rankin);
	}

	@Test
	@Config(qualifiers = "ja-rJP")
	public void cancelledJapaneseDialogSendsNothing() throws Exception {
		RankingManager ranking = startWithServer();
		AlertDialog dialog = nameDialog(ranking, 0);
		// The ja-rJP qualifier gives the Japanese dialog texts.
		assertEquals("ワールドランキング", shadowOf(dialog).getTitle());
		assertEquals("送信", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		// Cancel returns send_state to 0.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ranking.send_state);

		assertEquals("キャンセル", nameDialog(ranking, 0).getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		// The back key also cancels.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ranking.send_state);
		// Leaves time for any send to reach the server before checking that both of stage 0's
		// lists are still empty.
		Thread.sleep(200);
		assertEquals("=ok\n=all\n=1h\n", get("d=128"));
	}
}
