/*
 * The start host: the README's start command (./start) runs the app here, under Robolectric, since
 * no phone exists here. It is not a test; only the script names it (-Dtest=AppStart).
 */
package standin.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.reader.ui.ReaderHostActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.FutureTask;

import jp.co.osstech.jeidreader.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import standin.card.ShadowStandInIsoDep;
import standin.card.ShadowStandInNfcAdapter;
import standin.card.StandInCard;
import standin.card.StandInTags;

/**
 * Starts the app from its launcher activity and goes on as a user would, printing each screen and
 * dialog that shows. What the user does comes from the system properties start.KEY that ./start
 * makes of its KEY=VALUE words: nfc (the saved NFC mode, 0 reader or 1 intent), menu and choose (a
 * menu item, then an item of the dialog it opens, counted from 1 as printed), screen (the main
 * screen's button to press: IN, JPKI, DL, EP or RC), any public text field of that screen by its
 * name (the text typed into it), and card (the card file held to the phone last).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInIsoDep.class, ShadowStandInNfcAdapter.class})
public class AppStart {
	private ActivityController<? extends Activity> screen;
	private Activity lastPrinted;
	private String lastText;
	private int dialogsPrinted;

	@Test
	public void start() {
		Map<String, String> args = new TreeMap<>();
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("start.")) {
				args.put(name.substring(6), System.getProperty(name));
			}
		}
		String nfc = args.remove("nfc");
		String menu = args.remove("menu");
		String choose = args.remove("choose");
		String pick = args.remove("screen");
		String card = args.remove("card");
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		if (nfc != null) {
			preferences.edit().putInt("nfc_mode", Integer.parseInt(nfc)).commit();
		}
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		try {
			open(Robolectric.buildActivity(MainActivity.class));
			if (menu != null) {
				MenuItem item = menuOf(screen.get()).getItem(Integer.parseInt(menu) - 1);
				say("-- choose \"" + item.getTitle() + "\" from the menu");
				// The item goes straight to onOptionsItemSelected, past onMenuItemSelected and the
				// menus of any fragments, unlike a tap in the framework's options menu.
				screen.get().onOptionsItemSelected(item);
				settle();
				if (choose != null) {
					AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
					int index = Integer.parseInt(choose) - 1;
					say("-- pick \"" + dialog.getListView().getItemAtPosition(index) + "\" and press OK");
					shadowOf(dialog).clickOnItem(index);
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
					settle();
				}
			}
			if (pick != null) {
				press(pick);
			}
			for (Map.Entry<String, String> field : args.entrySet()) {
				say("-- type \"" + field.getValue() + "\" into " + field.getKey());
				Activity activity = screen.get();
				((TextView) activity.getClass().getField(field.getKey()).get(activity)).setText(field.getValue());
			}
			if (!args.isEmpty()) {
				settle();
			}
			if (card != null) {
				hold(card, preferences.getInt("nfc_mode", ReaderHostActivity.NFC_MODE_READER));
			}
		} catch (Throwable e) {
			say("!! stopped: " + e);
			for (Throwable t = e; t != null; t = t.getCause()) {
				if (t != e) {
					say("   caused by " + t);
				}
				for (StackTraceElement frame : t.getStackTrace()) {
					if (!frame.getClassName().matches("(java|jdk|sun|android|org\\.(robolectric|junit))\\..*")) {
						say("     at " + frame);
					}
				}
			}
		}
	}

	/** Presses the main screen's button that opens the screen named KEY (KEYReaderActivity). */
	private void press(String key) throws ClassNotFoundException {
		Activity main = screen.get();
		for (View view : views(main.findViewById(android.R.id.content))) {
			if (view instanceof Button) {
				// Unlike a user, this clicks every button in view order until one starts
				// KEYReaderActivity, so the buttons before it have been pressed too, and any
				// activity they started is taken off the queue and never opened.
				view.performClick();
				Intent started = shadowOf(main).getNextStartedActivity();
				if (started != null && started.getComponent().getClassName().endsWith("." + key + "ReaderActivity")) {
					say("-- press [" + ((Button) view).getText() + "]");
					open(Robolectric.buildActivity(activityClass(started), started));
					return;
				}
			}
		}
		throw new IllegalArgumentException("no button opens the screen " + key);
	}

	/** Holds the card to the phone: the tag reaches the screen as the saved NFC mode says. */
	private void hold(String file, int nfcMode) throws Exception {
		StandInCard card = StandInCard.load(file);
		card.registerTrust();
		Tag tag = StandInTags.hold(card);
		if (nfcMode == ReaderHostActivity.NFC_MODE_INTENT) {
			say("-- hold the card " + file + " to the phone (intent mode: a TECH_DISCOVERED intent)");
			screen.pause();
			// Only EXTRA_TAG is put in the intent, where a device's dispatch also adds EXTRA_ID
			// with the tag's id.
			screen.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
			screen.resume();
		} else {
			say("-- hold the card " + file + " to the phone (reader mode)");
			// A device calls the reader callback on a thread of its own while the UI thread runs.
			NfcAdapter adapter = NfcAdapter.getDefaultAdapter(screen.get());
			FutureTask<Void> nfc = new FutureTask<>(() -> shadowOf(adapter).dispatchTagDiscovered(tag), null);
			new Thread(nfc, "NFC").start();
			while (!nfc.isDone()) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			nfc.get();
		}
		settle();
	}

	/** Shows a started activity over the current one, as the framework does. */
	private void open(ActivityController<? extends Activity> next) throws ClassNotFoundException {
		ActivityController<? extends Activity> previous = screen;
		if (previous != null) {
			previous.pause();
		}
		next.setup();
		if (previous != null) {
			previous.stop();
			if (previous.get().isFinishing()) {
				previous.destroy();
			}
		}
		screen = next;
		// The page of a WebView has loaded, as its engine would report it.
		for (View view : views(next.get().findViewById(android.R.id.content))) {
			if (view instanceof WebView) {
				ShadowWebView web = shadowOf((WebView) view);
				// Robolectric's WebView loads no page, so only onPageFinished is called, once, for
				// the last URL; onPageStarted and the other client callbacks never come.
				if (web.getLastLoadedUrl() != null && web.getWebViewClient() != null) {
					web.getWebViewClient().onPageFinished((WebView) view, web.getLastLoadedUrl());
				}
			}
		}
		settle();
	}

	/** Runs what the app posted, prints the new dialogs and the screen if it changed, and opens a started screen. */
	private void settle() throws ClassNotFoundException {
		shadowOf(Looper.getMainLooper()).idle();
		while (dialogsPrinted < ShadowDialog.getShownDialogs().size()) {
			Dialog dialog = ShadowDialog.getShownDialogs().get(dialogsPrinted++);
			StringBuilder text = new StringBuilder("== dialog" + (dialog.isShowing() ? "" : " (closed again)") + "\n");
			print(text, dialog, dialog.getWindow().getDecorView());
			say(text.toString().trim());
		}
		Activity activity = screen.get();
		StringBuilder text = new StringBuilder("== screen " + activity.getClass().getSimpleName() + ": " + activity.getTitle() + "\n");
		print(text, activity, activity.findViewById(android.R.id.content));
		Menu menu = menuOf(activity);
		for (int i = 0; i < menu.size(); i++) {
			text.append(i == 0 ? "   menu:" : "").append("  ").append(i + 1).append(") ").append(menu.getItem(i).getTitle());
		}
		if (activity != lastPrinted || !text.toString().equals(lastText)) {
			lastPrinted = activity;
			lastText = text.toString();
			say(lastText.trim());
		}
		Intent started = shadowOf(activity).getNextStartedActivity();
		if (started != null) {
			open(Robolectric.buildActivity(activityClass(started), started));
		}
	}

	private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
		return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
	}

	private static Menu menuOf(Activity activity) {
		// The menu is built afresh on each call and onPrepareOptionsMenu is never called, so items
		// the app hides, disables or retitles there are still listed as onCreateOptionsMenu made
		// them.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/** One line a visible text, field (by its name in owner), button, list item or web page. */
	private static void print(StringBuilder text, Object owner, View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String line = null;
		if (view instanceof WebView) {
			ShadowWebView web = shadowOf((WebView) view);
			line = "page " + web.getLastLoadedUrl() + "\n   " + web.getLastEvaluatedJavascript();
		} else if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			StringBuilder items = new StringBuilder();
			for (int i = 0; i < list.getCount(); i++) {
				boolean checked = list instanceof ListView && ((ListView) list).isItemChecked(i);
				items.append(i == 0 ? "" : "\n   ").append(i + 1).append(") ").append(list.getItemAtPosition(i)).append(checked ? "  (*)" : "");
			}
			line = items.length() == 0 ? null : items.toString();
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(text, owner, ((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof EditText) {
			line = fieldName(owner, view) + ": [" + ((EditText) view).getText() + "]";
		} else if (view instanceof Button) {
			line = "[" + ((Button) view).getText() + "]";
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line = ((TextView) view).getText().toString();
		}
		if (line != null) {
			text.append("   ").append(line).append('\n');
		}
	}

	private static String fieldName(Object owner, View view) {
		for (Field field : owner.getClass().getFields()) {
			try {
				if (field.get(owner) == view) {
					return field.getName();
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return "field";
	}

	private static List<View> views(View view) {
		List<View> all = new ArrayList<>();
		all.add(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			all.addAll(views(((ViewGroup) view).getChildAt(i)));
		}
		return all;
	}

	private static void say(String line) {
		System.out.println(line);
		System.out.flush();
	}
}
