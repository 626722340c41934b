/*
 * Robolectric tests of the launch path, the About screen and the Security helper. Each test resets
 * Launch, takes the application object, then starts screens and checks views, started services and
 * activities, toasts, the log file and stored preferences. Several tests expect the build to be
 * flagged unoriginal: isUnoriginal is set, level buttons only show a notice, and the options menu
 * stays empty.
 */
package com.oblenex.sapper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.oblenex.security.Security;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Start, main screen, integrity log and About.
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private AnalyticsApplication app;

	@Before
	public void setUp() throws Exception {
		Launch.reset();
		app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
	}

	private String log() throws Exception {
		// Reads the whole log kept in the app's files directory as UTF-8; reading throws if the
		// file does not exist.
		return new String(Files.readAllBytes(new File(app.getFilesDir(), "log.txt").toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void startShowsLevelsLoadsSoundsAndPlaysStartTrack() throws Exception {
		Activity main = Launch.startLauncher();
		assertTrue(main instanceof MainActivity);
		assertEquals(app.getString(R.string.select_level), ((TextView) main.findViewById(R.id.tvSelectLevel)).getText().toString());
		assertEquals(app.getString(R.string.trainee), ((TextView) main.findViewById(R.id.btnGameTrainee)).getText().toString());
		assertEquals(app.getString(R.string.beginner), ((TextView) main.findViewById(R.id.btnGameBeginner)).getText().toString());
		assertEquals(app.getString(R.string.intermediate), ((TextView) main.findViewById(R.id.btnGameIntermediate)).getText().toString());
		assertEquals(app.getString(R.string.expert), ((TextView) main.findViewById(R.id.btnGameExpert)).getText().toString());
		// The banner is looked up by the id held in adViewId, inside the levels layout.
		assertTrue(((LinearLayout) main.findViewById(R.id.llMainLevels)).findViewById(app.adViewId) instanceof AdView);
		SoundPlayer player = app.getSoundPlayer();
		// Right after launch, eight sounds are expected to be loaded and the start track to be
		// playing.
		assertEquals(8, player.loadedIds.size());
		assertTrue(player.playing && player.player.isPlaying());
		// No screen reader: no speech
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void failedAdHidesTheBannerUntilOneLoads() throws Exception {
		MainActivity main = (MainActivity) Launch.startLauncher();
		AdView banner = (AdView) main.findViewById(app.adViewId);
		AdEventListener listener = new AdEventListener(app, banner);
		// The listener ignores the error code, so any value clears adsEnabled and hides the
		// banner.
		listener.onAdFailedToLoad(3);
		assertFalse(app.adsEnabled);
		// A pause and resume must leave the banner hidden while adsEnabled is false; only
		// onAdLoaded shows it again.
		main.onPause();
		main.onResume();
		assertEquals(android.view.View.GONE, banner.getVisibility());
		listener.onAdLoaded();
		assertTrue(app.adsEnabled);
		assertEquals(android.view.View.VISIBLE, banner.getVisibility());
	}

	@Test
	public void startWithSpeechOnSendsSettingsToService() throws Exception {
		// The stored blind-mode value is "1", yet blindMode is expected false after start. The
		// speech settings still reach TtsService as the first started service, carrying rate 150.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_blind_mode", "1").putString("key_tts_rate", "150").commit();
		Launch.startLauncher();
		assertFalse(app.getGameSettings().blindMode);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(TtsService.ACTION_PREFERENCES, service.getAction());
		assertEquals(150, ((TtsSettings) service.getParcelableExtra("TtsService.PREFERENCES")).rate);
	}

	@Test
	public void startAppendsIntegrityReportToLog() throws Exception {
		// No screen is launched first; the log is expected to exist already, written when the
		// application was created.
		String first = log();
		assertTrue(first.contains("\n----------\n"));
		// One report holds a dashed separator, a date line in the form dd.MM.yyyy, HH:mm:ss, a
		// device line, an Android version line and numbered checks. Check #01 names the package
		// with "(!)", and #02 shows null with "(*)".
		assertTrue(first.matches("(?s).*\\n\\d\\d\\.\\d\\d\\.\\d{4}, \\d\\d:\\d\\d:\\d\\d\\n.*"));
		assertTrue(first.contains("Device: "));
		assertTrue(first.contains("Android version: "));
		assertTrue(first.contains("#01:\tcom.oblenex.sapper\t(!)"));
		assertTrue(first.contains("#02:\tnull\t(*)"));
		assertTrue(first.contains("#03:"));
		assertTrue(app.isUnoriginal);
		// Running onCreate again appends a second report: the first text stays as the prefix, and
		// "#01:" appears exactly twice.
		app.onCreate();
		String twice = log();
		assertTrue(twice.startsWith(first));
		assertEquals(2, twice.split("#01:").length - 1);
	}

	@Test
	public void levelButtonsShowSecurityNoticeAndStartNoGame() throws Exception {
		Activity main = Launch.startLauncher();
		String notice = app.getString(R.string.security_app_unoriginal);
		for (int id : new int[] {R.id.btnGameTrainee, R.id.btnGameBeginner, R.id.btnGameIntermediate, R.id.btnGameExpert}) {
			// Idling three seconds of looper time before and after each click runs delayed work,
			// so the toast read afterwards is the one from this click.
			ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
			ShadowToast.reset();
			main.findViewById(id).performClick();
			ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
			assertEquals(notice, ShadowToast.getTextOfLatestToast());
			// No level button may start any activity while the notice is shown.
			assertNull(shadowOf(main).getNextStartedActivity());
		}
	}

	private static AlertDialog exitDialog(Activity main) {
		// The exit dialog is found by a tag equal to ExitDialog's class name; null means it is not
		// showing.
		DialogFragment fragment = (DialogFragment) main.getFragmentManager().findFragmentByTag(ExitDialog.class.getName());
		return fragment == null ? null : (AlertDialog) fragment.getDialog();
	}

	@Test
	public void backOpensExitDialogOnceNoStaysYesCloses() throws Exception {
		ActivityController<? extends Activity> screen = Launch.launcher();
		Activity main = screen.get();
		// Two back presses in a row must still leave a single fragment, so the exit dialog is
		// shown at most once.
		main.onBackPressed();
		main.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertEquals(1, main.getFragmentManager().getFragments().size());
		// The negative button closes the dialog and keeps the screen open.
		exitDialog(main).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(main.isFinishing());
		assertNull(exitDialog(main));
		main.onBackPressed();
		ShadowLooper.idleMainLooper();
		// The screen is built anew while the dialog shows, as when the device turns.
		main = screen.recreate().get();
		ShadowLooper.idleMainLooper();
		// The dialog restored on the rebuilt screen must finish the new activity, not the old one.
		exitDialog(main).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.isFinishing());
	}

	@Test
	public void menuIsEmptyOnThisBuildAndItsItemsWorkBehindTheCheck() throws Exception {
		MainActivity main = (MainActivity) Launch.startLauncher();
		// The popup only supplies a Menu instance; on this build onCreateOptionsMenu adds nothing
		// to it.
		Menu menu = new PopupMenu(main, main.findViewById(R.id.tvSelectLevel)).getMenu();
		main.onCreateOptionsMenu(menu);
		assertEquals(0, menu.size());
		// The menu is inflated by hand to reach the items the check hides, and each item is then
		// passed to onOptionsItemSelected.
		main.getMenuInflater().inflate(R.menu.main, menu);
		main.onOptionsItemSelected(menu.findItem(R.id.menu_settings));
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.onOptionsItemSelected(menu.findItem(R.id.menu_about));
		assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// With the sound item marked checked, selecting it must leave sound off in both the
		// settings and the player.
		menu.findItem(R.id.menu_sound).setChecked(true);
		main.onOptionsItemSelected(menu.findItem(R.id.menu_sound));
		assertFalse(app.getGameSettings().soundEnabled);
		assertFalse(app.getSoundPlayer().enabled);
		menu.findItem(R.id.menu_blind).setChecked(true);
		main.onOptionsItemSelected(menu.findItem(R.id.menu_blind));
		assertFalse(app.getGameSettings().blindMode);
		// Blind mode from this menu is expected only in the temporary key_temp_blind_mode
		// preference; blindMode itself stays false.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("key_temp_blind_mode", false));
	}

	private Activity startAbout() throws Exception {
		Launch.startLauncher();
		// The launcher runs first so the application is set up; setup() then takes About through
		// create, start and resume.
		return Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class)).setup().get();
	}

	@Test
	public void aboutShowsVersionYearsAndAddress() throws Exception {
		Activity about = startAbout();
		assertTrue(((TextView) about.findViewById(R.id.tvAppAbout)).getText().toString().contains("1.0"));
		assertTrue(((TextView) about.findViewById(R.id.tvCopyright)).getText().toString()
			.contains("2012\u2014" + Calendar.getInstance().get(Calendar.YEAR)));
		assertEquals(app.getString(R.string.email_to), ((TextView) about.findViewById(R.id.tvEmail)).getText().toString());
	}

	@Test
	public void emailLinkHandsLogToMailApp() throws Exception {
		// A mail activity is registered with a filter for ACTION_SEND and message/rfc822, so the
		// send intent resolves to an activity.
		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("message/rfc822");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
		Activity about = startAbout();
		about.findViewById(R.id.tvEmail).performClick();
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(app.getString(R.string.email_to), sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(app.getString(R.string.email_subject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		// The log goes out as a content URI of the app's file provider, not as a raw file path.
		assertEquals("content", uri.getScheme());
		assertEquals("com.oblenex.sapper.fileprovider", uri.getAuthority());
		assertTrue(uri.getPath().endsWith("log.txt"));
	}

	@Test
	public void emailLinkWithoutMailAppShowsToastAndWithoutLogDoesNothing() throws Exception {
		Activity about = startAbout();
		// With no mail app registered, nothing starts and a toast says so. Once log.txt is
		// deleted, a click shows no toast at all.
		about.findViewById(R.id.tvEmail).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(app.getString(R.string.email_app_not_found), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		assertTrue(new File(app.getFilesDir(), "log.txt").delete());
		about.findViewById(R.id.tvEmail).performClick();
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void signatureCheckComparesCertificateSha1() {
		PackageInfo info = new PackageInfo();
		info.packageName = "org.example.signed";
		info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
		shadowOf(app.getPackageManager()).installPackage(info);
		Security security = app.getSecurity();
		// The expected digest is written in upper case, while the check builds lower-case hex, so
		// this match depends on case being ignored. A wrong digest gives false, and so does a
		// package that is not installed.
		assertTrue(security.nvIsAuthenticSignature("org.example.signed", "7037807198C22A7D2B0807371D763779A84FDFCF"));
		assertFalse(security.nvIsAuthenticSignature("org.example.signed", "0000000000000000000000000000000000000000"));
		assertFalse(security.nvIsAuthenticSignature("org.example.missing", "7037807198c22a7d2b0807371d763779a84fdfcf"));
		// No release fingerprint is held, so the app's own package never passes this check.
		assertFalse(security.nvIsAuthenticMySignature(app.getPackageName()));
		assertNotNull(Security.getDeviceInfo());
	}
}
