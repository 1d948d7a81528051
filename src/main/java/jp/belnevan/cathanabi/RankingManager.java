/*
 * Keeps three ten-row score tables per stage (local, last-hour world and all-time world), draws
 * the one selected by show() as a monospaced text table, and exchanges world rankings with a
 * ranking server over HTTP GET. Local tables are read from per-stage private files at construction
 * and written back by save(). onDraw starts a fetch for world views whenever the throttle in
 * connect_show allows, and the background result is parsed into both world tables for that stage
 * before a redraw is posted. showNameDialog stores a score, asks for a player name on the
 * handler's thread and then submits it via send(), whose reply refreshes the same world tables and
 * sets send_state.
 */
package jp.belnevan.cathanabi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Transparent overlay view; nothing is drawn until show() sets a type and stage in range, and
 * hide() blanks it again.
 */
public class RankingManager extends View {
	/**
	 * One ranking table stored as parallel arrays indexed by row; onDraw labels v0..v3 as Total,
	 * Score, Combo and Lv, and rows with v0 of 0 are treated as empty.
	 */
	public class RankingData {
		public int[] v0;
		public int[] v1;
		public int[] v2;
		public int[] v3;
		public String[] name;
		public long[] date;
		/**
		 * Row to highlight in green, or -1 for none.
		 */
		public int rankin;

		/**
		 * Time in milliseconds of the last fetch result, used by connect_show to throttle
		 * requests.
		 */
		public long updateTime;
		public int state;

		public RankingData(int rank_num) {
			v0 = new int[rank_num];
			v1 = new int[rank_num];
			v2 = new int[rank_num];
			v3 = new int[rank_num];
			name = new String[rank_num];
			date = new long[rank_num];
			for (int i = 0; i < rank_num; i++) {
				v3[i] = 0;
				v2[i] = 0;
				v1[i] = 0;
				v0[i] = 0;
				name[i] = "";
				date[i] = 0;
			}
			rankin = -1;
			updateTime = 0;
			state = 0;	// 0:loading, 1:loaded, -1:error
		}

		/**
		 * Overwrites one row in place; an out-of-range index is ignored rather than thrown.
		 */
		public void set(int i, int v0_, int v1_, int v2_, int v3_, String name_, long date_) {
			if (i < 0 || i >= v0.length) {
				return;
			}

			v0[i] = v0_;
			v1[i] = v1_;
			v2[i] = v2_;
			v3[i] = v3_;
			name[i] = name_;
			date[i] = date_;
		}

		/**
		 * Inserts a row in descending v0 order by carrying a pending row down the table and
		 * swapping it with every row whose v0 is not greater, so the last row falls off. Example
		 * with v0 {50,40,30} and a new 40: index 0 is skipped, index 1 takes the new 40 and
		 * carries the old 40, index 2 takes the old 40 and drops 30, and the result is 1. A tie
		 * places the new row above the older one, and the method returns -1 when no row qualifies.
		 */
		public int insert(int v0_, int v1_, int v2_, int v3_, String name_, long date_) {
			int tmp_v0 = v0_;
			int tmp_v1 = v1_;
			int tmp_v2 = v2_;
			int tmp_v3 = v3_;
			String tmp_name = name_;
			long tmp_date = date_;

			rankin = -1;
			int len = v0.length;
			for (int i = 0; i < len; i++) {
				// Once the first swap happens, the carried value is at least as large as every
				// later v0, so each later row is also shifted down one place.
				if (v0[i] <= tmp_v0) {
					int l_v0 = v0[i];
					v0[i] = tmp_v0;
					tmp_v0 = l_v0;

					int l_v1 = v1[i];
					v1[i] = tmp_v1;
					tmp_v1 = l_v1;

					int l_v2 = v2[i];
					v2[i] = tmp_v2;
					tmp_v2 = l_v2;

					int l_v3 = v3[i];
					v3[i] = tmp_v3;
					tmp_v3 = l_v3;

					String l_name = name[i];
					name[i] = tmp_name;
					tmp_name = l_name;

					long l_date = date[i];
					date[i] = tmp_date;
					tmp_date = l_date;

					if (rankin == -1) {
						rankin = i;
					}
				}
			}

			return rankin;
		}
	}
	private Activity activity;
	private String app_ver;
	private String uid;
	private int game_id;

	public Handler handler = new Handler();

	/**
	 * Each array has one table per stage, indexed by stage number.
	 */
	public RankingData[] local;
	public RankingData[] world_1h;
	public RankingData[] world_all;

	public int show_type;	// -1:none, 0:local, 1:world, 2:1h
	public int show_stage;	// stage-no
	public float show_scale;

	public String rank_url = "http://ranking.example/score/mobile_rank.php";

	/**
	 * Set to 2 by showNameDialog, back to 0 on cancel, and to 3 or -1 when the reply to send()
	 * arrives.
	 */
	public int send_state;	// 0:none, -1:error, 2:posting, 3:sent
	public String send_name;
	private int send_stage;
	private int send_v0;
	private int send_v1;
	private int send_v2;
	private int send_v3;

	/**
	 * Builds stage_max empty tables of each kind, then loads saved local tables; load uses only
	 * activity and local, so it can run before uid and send_name are assigned.
	 */
	public RankingManager(Activity activity_, int game_id_, int stage_max, String app_ver_, String uid_, String name_) {
		super(activity_);

		setBackgroundColor(0x00000000);

		activity = activity_;
		game_id = game_id_;
		app_ver = app_ver_;

		int rank_num = 10;

		local = new RankingData[stage_max];
		world_1h = new RankingData[stage_max];
		world_all = new RankingData[stage_max];
		for (int i = 0; i < stage_max; i++) {
			local[i] = new RankingData(rank_num);
			world_1h[i] = new RankingData(rank_num);
			world_all[i] = new RankingData(rank_num);
		}
		load();
		
		uid = uid_;
		send_name = name_;

		show_type = -1;
		show_stage = -1;
		show_scale = 1.0f;
	}

	/**
	 * Returns early while hidden or when show_stage is outside the stage range, so no table index
	 * below can go out of bounds.
	 */
	protected void onDraw(Canvas canvas) {
		if (show_type < 0 || show_type > 2) {
			return;
		}
		if (show_stage < 0 || show_stage >= local.length) {
			return;
		}

		// Runs on every redraw of a world view; connect_show drops the call while a recent result
		// or error is still fresh.
		if (show_type == 1 || show_type == 2) {
			connect_show(rank_url + "?a=" + game_id + "&d=" + (show_stage + 128));
		}

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(10.5f * show_scale);
		paint.setTypeface(Typeface.MONOSPACE);

		paint.setColor(Color.BLACK);

		// Centres a fixed-size table that is scaled by show_scale. Example: width 720 and scale 2
		// give ox = 360 - 304 = 56, and each row sits 18*scale pixels below the previous one.
		float ox = getWidth() / 2 + (-152) * show_scale;
		float oy = getHeight() / 2 + (-168) * show_scale;

		if (show_type == 0) {
			// 局地ﾗﾝｷﾝｸﾞ
			canvas.drawText("     Total  Score Combo Lv  Date", ox, oy, paint);
			for (int i = 0; i < 10; i++) {
				// The loop count is fixed at 10, matching rank_num in the constructor.
				paint.setColor(local[show_stage].rankin == i ? 0xff00cc00 : 0xff000000);
				// Total, Score, Combo, Lv, Date
				int v0 = local[show_stage].v0[i];
				int v1 = local[show_stage].v1[i];
				int v2 = local[show_stage].v2[i];
				int v3 = local[show_stage].v3[i];
				if (v0 != 0) {
					canvas.drawText(String.format(" %2d.%6d %6d %5d %2d  %s", i + 1, v0, v1, v2, v3, DateUtils.formatDateTime(activity, local[show_stage].date[i], DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)), ox, (i * 18 + 18) * show_scale + oy, paint);
				}
				else {
					canvas.drawText(String.format(" %2d.", i + 1), ox, (i * 18 + 18) * show_scale + oy, paint);
				}
			}
		}

		else if (show_type == 2) {
			// 世界ﾗﾝｷﾝｸﾞ(1Hour)
			if (world_1h[show_stage].state == -1) {
				paint.setColor(0xffcc0000);
				canvas.drawText("Network error.", 108 * show_scale + ox, 80 * show_scale + oy, paint);
			} else if (world_1h[show_stage].state == 0) {
				paint.setColor(0xff0000cc);
				canvas.drawText("Now loading...", 108 * show_scale + ox, 80 * show_scale + oy, paint);
			} else {
				canvas.drawText("     Total  Score Combo Lv  Name", ox, oy, paint);
				for (int i = 0; i < 10; i++) {
					paint.setColor(world_1h[show_stage].rankin == i ? 0xff00cc00 : 0xff000000);
					// Total, Score, Combo, Lv, Name
					int v0 = world_1h[show_stage].v0[i];
					int v1 = world_1h[show_stage].v1[i];
					int v2 = world_1h[show_stage].v2[i];
					int v3 = world_1h[show_stage].v3[i];
					if (v0 != 0) {
						canvas.drawText(String.format(" %2d.%6d %6d %5d %2d  %s", i + 1, v0, v1, v2, v3, world_1h[show_stage].name[i]), ox, (i * 18 + 18) * show_scale + oy, paint);
					}
					else {
						canvas.drawText(String.format(" %2d.", i + 1), ox, (i * 18 + 18) * show_scale + oy, paint);
					}
				}
			}
		}

		else if (show_type == 1) {
			// 世界ﾗﾝｷﾝｸﾞ(All)
			if (world_all[show_stage].state == -1) {
				paint.setColor(0xffcc0000);
				canvas.drawText("Network error.", 108 * show_scale + ox, 80 * show_scale + oy, paint);
			} else if (world_all[show_stage].state == 0) {
				paint.setColor(0xff0000cc);
				canvas.drawText("Now loading...", 108 * show_scale + ox, 80 * show_scale + oy, paint);
			} else {
				canvas.drawText("     Total  Score Combo Lv  Name", ox, oy, paint);
				for (int i = 0; i < 10; i++) {
					paint.setColor(world_all[show_stage].rankin == i ? 0xff00cc00 : 0xff000000);
					// Total, Score, Combo, Lv, Name
					int v0 = world_all[show_stage].v0[i];
					int v1 = world_all[show_stage].v1[i];
					int v2 = world_all[show_stage].v2[i];
					int v3 = world_all[show_stage].v3[i];
					if (v0 != 0) {
						canvas.drawText(String.format(" %2d.%6d %6d %5d %2d  %s", i + 1, v0, v1, v2, v3, world_all[show_stage].name[i]), ox, (i * 18 + 18) * show_scale + oy, paint);
					}
					else {
						canvas.drawText(String.format(" %2d.", i + 1), ox, (i * 18 + 18) * show_scale + oy, paint);
					}
				}
			}
		}
	}

	public void save() {
		for (int i = 0; i < local.length; i++) {
			String data = new String();
			String filename = "ranking" + i + ".dat";

			int rank_num = local[i].v0.length;
			// Writes one line per row as "v0,v1,v2,v3,date"; names are not stored, and I/O
			// failures leave that stage's file unwritten.
			for (int j = 0; j < rank_num; j++) {
				// Total, Score, Combo, Lv, Date
				data += local[i].v0[j] + "," + local[i].v1[j] + "," + local[i].v2[j] + "," + local[i].v3[j] + "," + local[i].date[j] + "\n";
			}

			try {
				FileOutputStream fileOutputStream = activity.openFileOutput(filename, Context.MODE_PRIVATE);
				fileOutputStream.write(data.getBytes("UTF-8"));
				fileOutputStream.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
	}

	public void show(int type_, int stage_, float scale_) {
		if (show_type == type_ && show_stage == stage_ && show_scale == scale_) {
			return;
		}

		show_scale = scale_;
		show_type = type_;
		show_stage = stage_;
	}

	public void hide() {
		show_type = -1;
	}

	/**
	 * Reads the per-stage files written by save(); a missing file leaves that stage's default
	 * empty table.
	 */
	private void load() {
		for (int i = 0; i < local.length; i++) {
			String filename = "ranking" + i + ".dat";

			File file = activity.getFileStreamPath(filename);
			try {
				if (file.exists()) {
					FileInputStream fileInputStream = activity.openFileInput(filename);
					// Sizes the buffer from available() and fills it with a single read.
					int size = fileInputStream.available();
					byte[] buf = new byte[size];
					fileInputStream.read(buf);
					fileInputStream.close();

					String[] row = new String(buf).split("\n");
					int rank_num = local[i].v0.length;
					for (int j = 0; j < rank_num && j < row.length; j++) {
						// Total, Score, Combo, Lv, Date
						String[] col = row[j].split(",");
						// Lines with fewer than five fields are skipped, and that row keeps its
						// empty default.
						if (col.length >= 5) {
							local[i].set(j, Integer.parseInt(col[0]), Integer.parseInt(col[1]), Integer.parseInt(col[2]), Integer.parseInt(col[3]), "", Long.parseLong(col[4]));
						}
					}
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Fills the world tables for one stage from a line-based reply. "=ok" sets state to 1, which
	 * ignores the following lines; "=err" aborts with false, keeping rows already set; "=all" and
	 * "=1h" start sections whose following lines fill rows 0..9. state doubles as the row cursor:
	 * 10 maps to row 0 of world_all, and after ten lines it reaches 20, where further lines are
	 * ignored until the next marker.
	 */
	private boolean parse(int stage_, String str) {
		str = str.replaceAll("&amp;", "&");
		str = str.replaceAll("&lt;", "<");
		str = str.replaceAll("&gt;", ">");
		str = str.replaceAll("&quot;", "\"");
		str = str.replaceAll("&#039;", "\'");
		// Strips every '%' from the reply; showNameDialog turns '%' in a submitted name into '/'.
		str = str.replaceAll("%", "");
		String[] row = str.split("\n");
		int state = 0;
		for (int i = 0; i < row.length; i++) {
			if (row[i].equals("=ok")) {
				state = 1;
				continue;
			} else if (row[i].equals("=err")) {
				return false;
			} else if (row[i].equals("=all")) {
				state = 10;
				world_all[stage_].rankin = -1;
				continue;
			} else if (row[i].equals("=1h")) {
				state = 30;
				world_1h[stage_].rankin = -1;
				continue;
			}

			else if (state >= 10 && state <= 19) {
				String[] col = row[i].split(",");
				// Only six-column lines are stored, but every line in a section uses up a row
				// index. A row becomes the highlight when its first column has 15 characters and
				// characters 1..10 equal uid, so only a 10-character uid can match.
				if (col.length == 6) {
					// UID, Name, Total, Score, Combo, Lv
					if (world_all[stage_].rankin == -1 && col[0].length() == 15 && uid.equals(col[0].subSequence(1, 1 + 10))) {
						world_all[stage_].rankin = state - 10;
					}
					world_all[stage_].set(state - 10, Integer.parseInt(col[2]), Integer.parseInt(col[3]), Integer.parseInt(col[4]), Integer.parseInt(col[5]), col[1], 0);
				}
				// Advancing the cursor even for skipped lines keeps row numbers aligned with line
				// positions in the section.
				state++;
				continue;
			}

			else if (state >= 30 && state <= 39) {
				String[] col = row[i].split(",");
				if (col.length == 6) {
					// UID, Name, Total, Score, Combo, Lv
					if (world_1h[stage_].rankin == -1 && col[0].length() == 15 && uid.equals(col[0].subSequence(1, 1 + 10))) {
						world_1h[stage_].rankin = state - 30;
					}
					world_1h[stage_].set(state - 30, Integer.parseInt(col[2]), Integer.parseInt(col[3]), Integer.parseInt(col[4]), Integer.parseInt(col[5]), col[1], 0);
				}
				state++;
				continue;
			}
		}
		return true;
	}

	/**
	 * Fetches both world tables for show_stage with one request, because the reply can carry both
	 * the "=all" and the "=1h" sections.
	 */
	private void connect_show(String url_string) {
		// No refetch within 60 s of a successful load of either table, or within 6 s of a failure
		// in either table.
		if ((world_1h[show_stage].state == 1 && System.currentTimeMillis() < world_1h[show_stage].updateTime + 60000) || (world_all[show_stage].state == 1 && System.currentTimeMillis() < world_all[show_stage].updateTime + 60000)) {
			return;
		}
		if ((world_1h[show_stage].state == -1 && System.currentTimeMillis() < world_1h[show_stage].updateTime + 6000) || (world_all[show_stage].state == -1 && System.currentTimeMillis() < world_all[show_stage].updateTime + 6000)) {
			return;
		}
		// Marks both tables as loading so onDraw shows "Now loading..." until the result arrives.
		world_1h[show_stage].state = 0;
		world_all[show_stage].state = 0;

		AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
			// Captures the stage at creation so a later change of show_stage cannot redirect the
			// result.
			private int stage_ = show_stage;

			@Override
			protected String doInBackground(String... params) {
				String result = null;

				HttpClient httpclient = new DefaultHttpClient();
				try {
					HttpGet httpget = new HttpGet(params[0]);
					HttpResponse response = httpclient.execute(httpget);
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new Exception("");
					}
					result = EntityUtils.toString(response.getEntity(), "UTF-8");
				} catch (Exception e) {
				}
				httpclient.getConnectionManager().shutdown();
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				// onPostExecute runs on the UI thread, and any failure in the background step
				// (exception or non-200 status) shows up here as a null result.
				if (result != null && parse(stage_, result)) {
					world_1h[stage_].state = 1;
					world_all[stage_].state = 1;
				} else {
					world_1h[stage_].state = -1;
					world_all[stage_].state = -1;
				}
				world_1h[stage_].updateTime = System.currentTimeMillis();
				world_all[stage_].updateTime = System.currentTimeMillis();

				// Forces a redraw so the new state replaces the loading text; that redraw calls
				// connect_show again, which the fresh updateTime then blocks.
				handler.post(new Runnable() {
					public void run() {
						postInvalidate();
					}
				});
			}
		};
		task.execute(url_string);
	}

	/**
	 * Submits a score and treats the reply like a ranking fetch; unlike connect_show it has no
	 * throttle and posts no redraw.
	 */
	private void connect_send(String url_string) {
		world_1h[send_stage].state = 0;
		world_all[send_stage].state = 0;

		AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
			private int stage_ = send_stage;

			@Override
			protected String doInBackground(String... params) {
				String result = null;

				HttpClient httpclient = new DefaultHttpClient();
				try {
					HttpGet httpget = new HttpGet(params[0]);
					HttpResponse response = httpclient.execute(httpget);
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new Exception("");
					}
					result = EntityUtils.toString(response.getEntity(), "UTF-8");
				} catch (Exception e) {
				}
				httpclient.getConnectionManager().shutdown();
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result != null && parse(stage_, result)) {
					world_1h[stage_].state = 1;
					world_all[stage_].state = 1;
					// The submission counts as sent only when the reply also parsed as a ranking.
					send_state = 3;
				} else {
					world_1h[stage_].state = -1;
					world_all[stage_].state = -1;
					send_state = -1;
				}
				world_1h[stage_].updateTime = System.currentTimeMillis();
				world_all[stage_].updateTime = System.currentTimeMillis();
			}
		};
		task.execute(url_string);
	}

	/**
	 * Builds the submission query; d carries the stage plus 128, the same form used in the fetch
	 * query from onDraw.
	 */
	private void send() {
		int stage = send_stage + 128;
		int rand = (int)(Math.random() * 256);
		// The check value mixes the scores with a random value from 0 to 255, which is also sent
		// as j.
		int check = game_id * 13 + 13 + stage * 11 + send_v0 + send_v1 * 3 + send_v2 * 7 + send_v3 * 8 + rand;
		// Each round adds a value derived from check itself: its low four bits choose a power of
		// two from 1 to 32768 to XOR with check, the result is shifted right by 2, and one input
		// field is added. All of this is int arithmetic that wraps on overflow.
		check += (((1 << (check & 0x0f)) ^ check) >> 2) + game_id;
		check += (((1 << (check & 0x0f)) ^ check) >> 2) + stage;
		check += (((1 << (check & 0x0f)) ^ check) >> 2) + send_v0;
		check += (((1 << (check & 0x0f)) ^ check) >> 2) + send_v1;
		check += (((1 << (check & 0x0f)) ^ check) >> 2) + send_v2;
		check += (((1 << (check & 0x0f)) ^ check) >> 2) + send_v3;
		String encoded = null;
		try {
			encoded = URLEncoder.encode(send_name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		// The identity sent as b is the uid followed by the app version and the default locale's
		// country code.
		String uid_gen = uid + app_ver + Locale.getDefault().getCountry();	// Device.uid + App.ver + Device.country
		connect_send(rank_url + "?a=" + game_id + "&b=" + uid_gen + "&c=" + encoded + "&d=" + stage + "&e=" + send_v0 + "&f=" + send_v1 + "&g=" + send_v2 + "&h=" + send_v3 + "&i=" + check + "&j=" + rand);
	}

	/**
	 * Kept in a field so the positive-button listener can read the text after the dialog closes.
	 */
	private EditText edtInput;
	/**
	 * Records the score to submit and marks the send as pending; the dialog is built through
	 * handler, so it runs on the thread that created this view.
	 */
	public void showNameDialog(int stage, int v0, int v1, int v2, int v3) {
		send_state = 2;

		send_stage = stage;
		send_v0 = v0;
		send_v1 = v1;
		send_v2 = v2;
		send_v3 = v3;

		handler.post(new Runnable() {
			public void run() {
				boolean lang_ja = Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage());

				edtInput = new EditText(activity.getApplicationContext());
				edtInput.setInputType(InputType.TYPE_CLASS_TEXT);
				edtInput.setText(send_name, TextView.BufferType.NORMAL);
				// Names are limited to 20 characters and start from the last name used.
				edtInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
				alertDialogBuilder.setTitle(lang_ja ? "ワールドランキング" : "World Ranking");
				alertDialogBuilder.setView(edtInput);
				alertDialogBuilder.setPositiveButton(lang_ja ? "送信" : "Send", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String str = edtInput.getText().toString();
						try {
							// Commas and '%' are replaced because the reply is split on ',' and
							// parse removes every '%'.
							send_name = (new String(str.getBytes("UTF-8"))).replace(',', '.').replace('%', '/').replace('\t', ' ');
						} catch (UnsupportedEncodingException e) {
						}
						send();
					}
				});
				alertDialogBuilder.setNegativeButton(lang_ja ? "キャンセル" : "Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closing the dialog without sending resets the send status.
						send_state = 0;	// キャンセルで前回の結果消去
					}
				});
				alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						send_state = 0;	// キャンセルで前回の結果消去
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
	}
}
