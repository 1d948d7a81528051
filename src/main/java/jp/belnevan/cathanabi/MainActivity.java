/*
 * Opens the ranking screen: on first launch it builds a 10-character device id from SecureRandom
 * digits and lowercase letters and keeps it in the activity's private preferences, then gives it
 * with the saved name to a RankingManager used as the content view. onPause stores send_name, so
 * the next onCreate hands it back.
 */
package jp.belnevan.cathanabi;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.security.SecureRandom;

public class MainActivity extends Activity {
	private static final int GAME_ID = 1;
	private static final int STAGE_MAX = 5;
	private static final String APP_VER = "100";

	private SharedPreferences pref;
	private RankingManager ranking;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 端末ID: 初回に作り、以後同じものを使う
		pref = getPreferences(MODE_PRIVATE);
		String uid = pref.getString("uid", null);
		if (uid == null) {
			String chars = "0123456789abcdefghijklmnopqrstuvwxyz";
			SecureRandom random = new SecureRandom();
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < 10; i++) {
				builder.append(chars.charAt(random.nextInt(chars.length())));
			}
			uid = builder.toString();
			pref.edit().putString("uid", uid).commit();
		}

		ranking = new RankingManager(this, GAME_ID, STAGE_MAX, APP_VER, uid, pref.getString("name", ""));
		setContentView(ranking);
		// Type 0, stage 0 is the local ranking of the first stage.
		ranking.show(0, 0, getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onPause() {
		super.onPause();
		pref.edit().putString("name", ranking.send_name).commit();
	}
}
