package net.miralio.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.miralio.JobTest;
import net.miralio.R;
import net.miralio.model.db.UserInfo;
import net.miralio.model.json.ListUserInfo;
import net.miralio.service.implement.UserServicesImpl;
import net.miralio.utils.JsonUtil;
import net.miralio.view.diyview.LoadingDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Offline login from "kqcard.db", and LoadingDialog's result that every server job's screen waits on. */
public class SignInBasicsTest extends JobTest {

	/** A user saved as the login screens save it is found offline by account, cellphone and e-mail, not with a wrong password. */
	@Test
	public void offlineLoginFindsSavedUser() {
		String json = "{\"result\":1,\"msg\":\"登录成功\",\"data\":[{\"uid\":\"20501\",\"account\":\"kq20501\",\"name\":\"刘一\","
				+ "\"cellphone\":\"13900020501\",\"email\":\"liu@mail.example\",\"key\":\"k20501\",\"version\":\"1\",\"iscreatecard\":\"0\"}]}";
		UserInfo user = JsonUtil.getObjectForString(json, ListUserInfo.class).getData().get(0);
		app.userinfo = user;
		user.setPassword("secret1");
		user.setLasttime(System.currentTimeMillis() + "");
		UserServicesImpl users = new UserServicesImpl(app);
		assertTrue(users.saveUserInfo(app, user, true));
		for (String account : new String[] { "kq20501", "13900020501", "liu@mail.example" })
			assertEquals(account, "刘一", users.loginLocal(app, account, "secret1").getName());
		assertNull(users.loginLocal(app, "kq20501", "wrong99"));
	}

	/** LoadingDialog shows the result's text, then reports dialogResult(tag, 1) on success and (tag, 2) on failure. */
	@Test
	public void loadingDialogReportsResult() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		List<int[]> results = new ArrayList<int[]>();
		LoadingDialog d = new LoadingDialog(a);
		d.setOnLoadingDialogResultListener((tag, state) -> results.add(new int[] { tag, state }));
		d.setTag(7);
		d.show();
		TextView msg = (TextView) d.findViewById(R.id.common_loading_msg);
		d.setFinishSuccess("保存成功!", 100);
		assertEquals("保存成功!", msg.getText().toString());
		assertEquals(View.VISIBLE, d.findViewById(R.id.common_loading_finish_img).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.common_loading_probar).getVisibility());
		waitFor("success reported", () -> results.size() == 1);
		assertEquals(7, results.get(0)[0]);
		assertEquals(LoadingDialog.SUCCESS, results.get(0)[1]);
		d.show();
		d.setFinishFailure("保存失败!", 100);
		assertEquals("保存失败!", msg.getText().toString());
		waitFor("failure reported", () -> results.size() == 2);
		assertEquals(7, results.get(1)[0]);
		assertEquals(LoadingDialog.FAILURE, results.get(1)[1]);
	}
}
