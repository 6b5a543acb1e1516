/*
 * Base class for the app's Robolectric tests. startServer brings up NewsServer once per test
 * class, post talks to it over HTTPS as the app's logic does, and the helpers log users in, open
 * tabs, tap views and collect the texts shown. HTTP replies arrive on other threads, so tests call
 * waitFor, which keeps idling the main looper until a condition holds. offline swaps the JVM-wide
 * ProxySelector, and online, run after every test, restores the selector captured when the class
 * loaded.
 */
package com.neusoft.app.bandao;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.neusoft.app.bandao.activity.TabActivity;
import com.neusoft.app.bandao.entity.User;
import com.neusoft.app.bandao.logic.UserLogic;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import newsserver.NewsServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * Base of the app's tests: the news server stand-in in-process, and waiting for its replies. The JDK's TLS serves the
 * stand-in's HTTPS and the app's requests (it fails to start with Conscrypt as the first provider).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {

	static final String MEMBER_API = "index.php?m=member&c=index&a=";
	static final String COMMENT_API = "index.php?m=comment&c=index&a=";
	/**
	 * Captured when the class loads, before any test replaces the default selector.
	 */
	private static final ProxySelector DIRECT = ProxySelector.getDefault();

	@BeforeClass
	public static void startServer() {
		NewsServer.start();
	}

	@After
	public void online() {
		// Runs after each test even when it fails, so one test's offline() cannot carry into the
		// next.
		ProxySelector.setDefault(DIRECT);
	}

	/** Every connection fails (through a SOCKS proxy nobody serves) until online() or the test's end. */
	public static void offline() {
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				// The same proxy for every URI, so no request takes a direct route.
				return List.of(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1)));
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
	}

	/** Posts a form to the news server as the app's logic does; returns the reply. */
	public static String post(String path, String... form) {
		// form holds name/value pairs: ("a", "b c", "d", "e&f") gives a=b+c&d=e%26f. Only values
		// are URL-encoded and names go in as written. An odd-length form throws
		// ArrayIndexOutOfBoundsException.
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], UTF_8));
		}
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("https://www.newsportal.example/" + path).openConnection();
			// Enabling output makes HttpURLConnection send a POST; with no form the body is empty.
			c.setDoOutput(true);
			c.getOutputStream().write(body.toString().getBytes(UTF_8));
			return new String(c.getInputStream().readAllBytes(), UTF_8);
		} catch (IOException e) {
			// Wrapped as unchecked, which lets post be called inside lambdas such as waitFor
			// conditions.
			throw new UncheckedIOException(e);
		}
	}

	/** Stores the user as the logged-in one on this app, as LoginActivity does. */
	public static void logIn(String userId, String userName, String password, String nickName) {
		JsonObject user = new JsonObject();
		user.addProperty("userId", userId);
		user.addProperty("userName", userName);
		user.addProperty("password", password);
		user.addProperty("nickName", nickName);
		// User has no setters for userId or nickName, so Gson builds it from a JSON object
		// instead.
		UserLogic.saveUserLoginStatus(RuntimeEnvironment.getApplication(), new Gson().fromJson(user, User.class));
	}

	/** The seed user test/123456 logged in. */
	public static void logInTestUser() {
		logIn("1", "test", "123456", "测试用户");
	}

	/** Registers a fresh user (password "pw") on the server, logs it in on this app and returns its name. */
	public static String registerAndLogIn() {
		// nanoTime keeps names distinct across tests that share one server.
		String name = "u" + System.nanoTime();
		post(MEMBER_API + "public_app_android_register", "username", name, "password", "pw", "email", name + "@mail.example");
		// The local id "9" is fixed and is not read from the registration reply.
		logIn("9", name, "pw", null);
		return name;
	}

	/** TabActivity with the given tab picked. */
	public static TabActivity openTab(int tabId) {
		// setup() takes the activity through create, start and resume before the tab is clicked.
		TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
		tabs.findViewById(tabId).performClick();
		// Idling runs whatever the click queued on the main looper before the activity is
		// returned.
		shadowOf(Looper.getMainLooper()).idle();
		return tabs;
	}

	/** The tab's fragment that TabActivity shows (the tabs visited before keep their views, hidden). */
	public static Fragment shownTab(TabActivity tabs) {
		for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
			if (f.getId() == R.id.content && f.isVisible()) {
				return f;
			}
		}
		return null;
	}

	/** A touch tap, which a view that is not clickable ignores. */
	public static void tap(View v) {
		// DOWN and UP share one downTime, 50 ms apart, at point (1,1) inside the view.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the list's footer, which loads the next page. */
	public static void tapFooter(ListView list) {
		// The footer is the last adapter position; a fresh view is built for it because it may not
		// be laid out on screen.
		int footer = list.getCount() - 1;
		list.performItemClick(list.getAdapter().getView(footer, null, list), footer, footer);
	}

	/** Runs the main looper until the condition holds (HTTP replies arrive on other threads). */
	public static void waitFor(String what, BooleanSupplier condition) {
		// Gives up after 10 s. It checks every 10 ms and idles the main looper each time so posted
		// callbacks run, and a final idle drains work queued by the change the condition saw.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the shown TextViews below a view, in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		// A hidden or gone view adds nothing, and neither does anything below it. A TextView with
		// text ends the descent, while an empty one is skipped.
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				out.addAll(texts(group.getChildAt(i)));
			}
		}
		return out;
	}
}
