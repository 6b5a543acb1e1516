/*
 * Drives LoginActivity and RegisterActivity through their views under Robolectric. Text goes into
 * fields by id and a button click starts the check. The test then awaits either an AppMsg error or
 * a finishing activity with a stored user. The register case passes RegisterActivity's result back
 * to the LoginActivity that asked for it, so login closes after registration. Server rejections
 * show as messages, with nothing stored and the activity left open.
 */
package com.neusoft.app.bandao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.devspark.appmsg.AppMsg;
import com.neusoft.app.bandao.activity.LoginActivity;
import com.neusoft.app.bandao.activity.RegisterActivity;
import com.neusoft.app.bandao.commons.Constant;
import com.neusoft.app.bandao.entity.User;
import com.neusoft.app.bandao.logic.UserLogic;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 12 and 13: login and register, their field checks, and the server's error messages shown. */
public class LoginTest extends AppTest {

	/**
	 * Takes id and text pairs; for example (R.id.inputName, "test", R.id.inputPassword, "x") sets
	 * two fields. An odd count fails on idText[i + 1].
	 */
	private static void fill(Activity a, Object... idText) {
		for (int i = 0; i < idText.length; i += 2) {
			((EditText) a.findViewById((Integer) idText[i])).setText((String) idText[i + 1]);
		}
	}

	/** Waits for the AppMsg, then clears it (a next one would wait for its time). */
	private static void assertMsg(Activity a, String msg) {
		// Searches every text in the window's view tree, so the message is found whichever view
		// AppMsg puts it in.
		waitFor("the message " + msg, () -> texts(a.getWindow().getDecorView()).contains(msg));
		AppMsg.cancelAll(a);
	}

	@Test
	public void checksFieldsThenLogsIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		fill(login, R.id.inputName, "test");
		login.findViewById(R.id.loginBtn).performClick();
		assertMsg(login, "请输入用户名和密码");
		fill(login, R.id.inputPassword, "123456");
		login.findViewById(R.id.loginBtn).performClick();
		// Finishing shows that the login went through, so the stored user is read only after it.
		waitFor("the login", login::isFinishing);
		User user = UserLogic.getLoginUserInfo(login);
		// One string compares id, name, password and nickname together, so a failure shows all
		// four values.
		assertEquals("1 test 123456 测试用户", user.getUserId() + " " + user.getUserName() + " " + user.getPassword() + " " + user.getNickName());
		assertTrue(shadowOf(login.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> Constant.ACTION_LOGIN_SUCCESS.equals(i.getAction())));
	}

	@Test
	public void registerChecksFieldsThenClosesLoginToo() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.registerBtn).performClick();
		// The register button starts RegisterActivity for a result; that request's intent builds
		// the activity and later carries the result back to login.
		ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, asked.intent).setup().get();
		// A name based on the time, so each run registers a name the server has not seen before.
		String name = "reg" + System.nanoTime();
		fill(reg, R.id.inputName, name, R.id.inputPassword, "pw1", R.id.inputSecondPassword, "pw1");
		reg.findViewById(R.id.register_Btn).performClick();
		assertMsg(reg, "请填写完整的注册信息");
		// Email is now filled but the second password differs, so the next check reached is the
		// mismatch message.
		fill(reg, R.id.inputEmail, name + "@mail.example", R.id.inputSecondPassword, "pw2");
		reg.findViewById(R.id.register_Btn).performClick();
		assertMsg(reg, "两次输入的密码不一致");
		fill(reg, R.id.inputSecondPassword, "pw1");
		reg.findViewById(R.id.register_Btn).performClick();
		waitFor("the registration", reg::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		assertEquals(name, UserLogic.getLoginUserInfo(reg).getUserName());
		assertEquals(name, UserLogic.getLoginUserInfo(reg).getNickName());
		// Delivers the result to login the way the system would; RESULT_OK makes login finish as
		// well.
		shadowOf(login).receiveResult(asked.intent, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		assertTrue(login.isFinishing());
	}

	@Test
	public void serverErrorsShown() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		fill(login, R.id.inputName, "test", R.id.inputPassword, "wrong");
		login.findViewById(R.id.loginBtn).performClick();
		assertMsg(login, "用户名或密码错误");
		assertFalse(login.isFinishing());
		// Besides the message, no user is kept after the failed login.
		assertFalse(UserLogic.isLogin(login));

		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		fill(reg, R.id.inputName, "test", R.id.inputPassword, "x", R.id.inputSecondPassword, "x", R.id.inputEmail, "x@mail.example");
		reg.findViewById(R.id.register_Btn).performClick();
		assertMsg(reg, "该用户名已被注册");
		assertFalse(reg.isFinishing());
	}
}
