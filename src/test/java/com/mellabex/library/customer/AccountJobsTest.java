/*
 * Drives the customer account and profile screens through Robolectric against local servers held
 * by a rule, then checks both the records those servers keep and the library's static customer
 * state. Each test builds every activity from the intent the previous screen started, types into
 * views, clicks, runs the main looper, and waits on a condition before asserting. Login state in
 * MellabexLib, Customer, OAuthUtils and the Facebook Session is static, so it carries across
 * screens within a test and is reset before each one. The later tests pin down the token header,
 * field checks and failure paths, and the helpers at the end wrap opening screens, logging in and
 * reading dialogs.
 */
package com.mellabex.library.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.R;
import com.mellabex.library.customer.login.controller.LoginActivity;
import com.mellabex.library.customer.login.controller.LoginRegisterV2Activity;
import com.mellabex.library.customer.login.controller.LostPasswordActivity;
import com.mellabex.library.customer.login.controller.RegisterActivity;
import com.mellabex.library.model.Customer;
import com.mellabex.library.otheractivities.Terms;
import com.mellabex.library.payment.PaymentAddress;
import com.mellabex.library.payment.PaymentsProfile;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.MessageCipher;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.OAuthUtils;
import com.renmezo.ltm.testing.AppTestRunner;
import com.renmezo.ltm.testing.StandInServers;
import com.renmezo.ltm.testing.Waits;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

/**
 * T5 account and T6 profile: each job from the screen the program opens for it, against the
 * stand-in server; then the rules they rest on.
 */
@RunWith(AppTestRunner.class)
public class AccountJobsTest {

	/**
	 * The rule gives each test its servers; backend() exposes the records they hold, so assertions
	 * can read what a screen actually sent, and server() lets errorPaths stop them partway through
	 * a test.
	 */
	@Rule public final StandInServers servers = new StandInServers();

	/** Each test starts as a fresh process would: the library's static state set up anew, no Facebook session. */
	@Before
	public void freshStart() {
		// The token is closed and cleared before the session is dropped, so a Facebook login from
		// an earlier test cannot leave cached token information behind.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().closeAndClearTokenInformation();
		}
		Session.setActiveSession(null);
		// app is cleared before initialize so each test builds the library's static state from the
		// application again, rather than reusing what an earlier test left.
		MellabexLib.app = null;
		MellabexLib.initialize(RuntimeEnvironment.getApplication());
	}

	// ---- the jobs

	@Test
	public void registerLogsIn() throws Exception {
		// My Account starts Register for a result; building Register from that exact intent sends
		// the request along as the program itself would.
		LoginRegisterV2Activity account = openMyAccount();
		click(account, R.id.lr_new_customer_b);
		ShadowActivity.IntentForResult toRegister = shadowOf(account).getNextStartedActivityForResult();
		final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister.intent).setup().get();
		click(register, R.id.lr_register_terms_tv);
		// getNextStartedActivity removes the intent it returns, so taking the Terms intent here
		// leaves the summary intent as the next one after submitting.
		assertEquals(Terms.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());

		type(register, R.id.lr_register_phonenumber_et, "07700900123");
		type(register, R.id.lr_register_firstname_et, "Carol");
		type(register, R.id.lr_register_lastname_et, "Brontë");
		type(register, R.id.lr_register_email_et, "carol@mail.example");
		type(register, R.id.lr_register_password_et, "pass123");
		type(register, R.id.lr_register_confirm_password_et, "pass123");
		click(register, R.id.lr_register_submit_b);
		// The wait ends only when Register finishes, which the program does after both registering
		// and logging in.
		Waits.until("register and log in", () -> register.isFinishing());

		// The last name has a non-ASCII letter, so this also checks it reaches the server record
		// unchanged.
		Backend.Customer carol = servers.backend().customer("carol@mail.example");
		assertEquals("pass123", carol.password);
		assertEquals("Brontë", carol.lastName);
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		// The library keeps the customer id as the decimal string of the server's numeric id.
		assertEquals(String.valueOf(carol.id), Customer.getCustomerId());
		assertEquals(CustomerSummary.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
		// Robolectric does not pass results back to the caller by itself; the test hands RESULT_OK
		// to My Account, which must then finish with RESULT_OK as well.
		shadowOf(account).receiveResult(toRegister.intent, Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
		assertTrue(account.isFinishing());
	}

	@Test
	public void logIn() throws Exception {
		// Same route as registering, but through the log-in button to LoginActivity.
		LoginRegisterV2Activity account = openMyAccount();
		click(account, R.id.lr_login_b);
		ShadowActivity.IntentForResult toLogin = shadowOf(account).getNextStartedActivityForResult();
		LoginActivity login = logInWith(toLogin.intent, "alice@mail.example", "secret1");

		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// 1001 is the id the server holds for alice; saveHomeAddress and
		// tokenHeaderTheServerAccepts rely on the same number.
		assertEquals("1001", Customer.getCustomerId());
		Intent toSummary = shadowOf(login).getNextStartedActivity();
		assertEquals(CustomerSummary.class.getName(), toSummary.getComponent().getClassName());
		shadowOf(account).receiveResult(toLogin.intent, Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
		assertTrue(account.isFinishing());

		// The summary built from the intent Login started must show the name from the server's
		// record for alice.
		CustomerSummary summary = Robolectric.buildActivity(CustomerSummary.class, toSummary).setup().get();
		assertEquals("Alice Walker", text(summary, R.id.userTxt));
	}

	@Test
	public void wrongPassword() throws Exception {
		// Built with no intent, as a screen opened on its own.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.lr_login_username_et, "alice@mail.example");
		type(login, R.id.lr_login_password_et, "wrong1");
		click(login, R.id.lr_login_submit_b);
		// dialogMessage stays null until a showing dialog with a yes button appears, so progress
		// dialogs do not end the wait.
		Waits.until("refusal", () -> dialogMessage() != null);

		assertEquals(login.getString(R.string.invalidUsernamePassword), dialogMessage());
		assertFalse(login.isFinishing());
		// A refused password must leave the customer logged out and the screen open for another
		// try.
		assertFalse(Customer.isLoggedIn());
	}

	@Test
	public void lostPasswordThenReset() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.lr_login_lost_password_b);
		final LostPasswordActivity lost = Robolectric.buildActivity(LostPasswordActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		type(lost, R.id.cu_lost_passwd_email_et, "bob@mail.example");
		click(lost, R.id.cu_lost_passwrd_retrieve_b);
		Waits.until("reminder sent", () -> dialogMessage() != null);
		// Confirming the reminder dialog is what starts ResetPassword.
		click(ShadowDialog.getLatestDialog(), R.id.yes);

		Intent toReset = shadowOf(lost).getNextStartedActivity();
		// The address typed on the lost-password screen is carried to the reset screen in the
		// username extra.
		assertEquals("bob@mail.example", toReset.getStringExtra("username"));
		final ResetPassword reset = Robolectric.buildActivity(ResetPassword.class, toReset).setup().get();
		// The code to type is read from the first message the server recorded, which must have
		// gone by email.
		Backend.Message sent = servers.backend().messages().get(0);
		assertEquals("email", sent.channel());
		type(reset, R.id.cu_rp_code_et, sent.code());
		type(reset, R.id.cu_rp_new_password_et, "newpass9");
		type(reset, R.id.cu_rp_confirm_password_et, "newpass9");
		click(reset, R.id.cu_rp_reset_b);
		Waits.until("reset done", () -> dialogMessage() != null);
		click(ShadowDialog.getLatestDialog(), R.id.yes);

		// Confirming the success dialog finishes the reset screen, and the server now holds the
		// new password.
		assertTrue(reset.isFinishing());
		assertEquals("newpass9", servers.backend().customer("bob@mail.example").password);
	}

	@Test
	public void editProfile() throws Exception {
		logIn("alice@mail.example", "secret1");
		final CustomerProfile profile = openProfile();
		// The edit button switches the profile into its editable fields; the first name and phone
		// are then replaced.
		click(profile, R.id.editButton);
		type(profile, R.id.firstEdit, "Alicia");
		type(profile, R.id.phoneEdit, "+447700900099");
		click(profile, R.id.saveEdit);
		// The shown first name changes only once the save reply has come back, so it marks the
		// save as done.
		Waits.until("profile saved", () -> text(profile, R.id.txtFname).equals("Alicia"));

		Backend.Customer alice = servers.backend().customer("alice@mail.example");
		assertEquals("Alicia", alice.firstName);
		// For +447700900099 the server holds 7700900099 while the screen shows the full number;
		// the service level stays at 1, so saving name and phone must not change it.
		assertEquals("7700900099", alice.phoneNumber);
		assertEquals(1, alice.serviceLevelId);
		assertEquals("+447700900099", text(profile, R.id.txtPhone));
		// After saving, the profile returns to display mode with the edit button visible again.
		assertEquals(View.VISIBLE, profile.findViewById(R.id.editButton).getVisibility());
	}

	@Test
	public void changePassword() throws Exception {
		logIn("alice@mail.example", "secret1");
		final CustomerProfile profile = openProfile();
		click(profile, R.id.editPassword);
		type(profile, R.id.currentPass, "secret1");
		type(profile, R.id.newPass, "better7");
		click(profile, R.id.saveEdit);
		// A changed password is reported by a toast, not a dialog.
		Waits.until("password changed", () -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals(profile.getString(R.string.pr_password_changed), ShadowToast.getTextOfLatestToast());
		assertEquals("better7", servers.backend().customer("alice@mail.example").password);
		// The library's stored password changes too, since the token header for later requests is
		// built from Customer's user name and password.
		assertEquals("better7", Customer.getPassword());
	}

	@Test
	public void linkAndUnlinkFacebook() throws Exception {
		logIn("alice@mail.example", "secret1");
		final CustomerProfile profile = openProfile();
		assertEquals(View.VISIBLE, profile.findViewById(R.id.facebookLinkLL).getVisibility());
		// The link row shows only while no Facebook account is linked; tapping it starts the
		// Facebook login for a result.
		click(profile, R.id.facebookLinkLL);
		// the Facebook login screen answers
		ShadowActivity.IntentForResult toFacebook = shadowOf(profile).getNextStartedActivityForResult();
		// The test answers that login itself with RESULT_OK.
		shadowOf(profile).receiveResult(toFacebook.intent, Activity.RESULT_OK, null);
		// Once linked, the linked-account row with the Facebook email replaces the link row.
		Waits.until("linked", () -> profile.findViewById(R.id.facebookRL).getVisibility() == View.VISIBLE);

		assertEquals("standin.user@facebook.example", servers.backend().customer("alice@mail.example").facebookEmail);
		assertEquals("standin.user@facebook.example", text(profile, R.id.txtFacebook));

		click(profile, R.id.unlinkFacebook);
		// Unlinking asks for confirmation first; yes sends the request.
		click(ShadowDialog.getLatestDialog(), R.id.yes);
		Waits.until("unlinked", () -> profile.findViewById(R.id.facebookLinkLL).getVisibility() == View.VISIBLE);
		// The server clears the linked email to an empty string, not null.
		assertEquals("", servers.backend().customer("alice@mail.example").facebookEmail);
		assertFalse(OAuthUtils.isFacebookLinked());
	}

	@Test
	public void verifyPhoneNumber() throws Exception {
		logIn("bob@mail.example", "hunter22");
		// bob starts unverified, so opening My Profile goes on to prompt for a code.
		assertFalse(Customer.isPhoneNumberVerified());
		openSummary();
		// ProgressDialog is a kind of AlertDialog, so it is excluded to wait for the code prompt
		// rather than a spinner.
		Waits.until("code asked for", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// The code comes from the first message the server recorded for this test.
		String code = servers.backend().messages().get(0).code();
		((EditText) shadowOf(prompt).getView()).setText(code);
		// The positive button sends the code; verification is read back from Customer.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Waits.until("verified", () -> Customer.isPhoneNumberVerified());

		assertTrue(servers.backend().customer("bob@mail.example").verified);
	}

	@Test
	public void topUpWithVoucher() throws Exception {
		logIn("alice@mail.example", "secret1");
		CustomerSummary summary = openSummary();
		// The code is padded with spaces, so the top-up must still succeed with them.
		type(summary, R.id.voucherTxt, " TOPUP10 ");
		click(summary, R.id.topupVoucher);
		Waits.until("top-up", () -> dialogMessage() != null);

		assertEquals("£10.00 was added to your account.", dialogMessage());
		// The expected 30.0 after a £10.00 voucher means alice starts at 20.0 on the server; both
		// the server and the library's copy must show the new balance.
		assertEquals(30.0, servers.backend().customer("alice@mail.example").balance, 0.001);
		assertEquals(30.0, Customer.getCustomerBalance(), 0.001);
		// The voucher field is emptied after a successful top-up.
		assertEquals("", text(summary, R.id.voucherTxt));
	}

	@Test
	public void saveHomeAddress() throws Exception {
		logIn("alice@mail.example", "secret1");
		CustomerSummary summary = openSummary();
		click(summary, R.id.cu_customer_summary_address_RL);
		ShadowActivity.IntentForResult toAddress = shadowOf(summary).getNextStartedActivityForResult();
		PaymentAddress address = Robolectric.buildActivity(PaymentAddress.class, toAddress.intent).setup().get();
		type(address, R.id.firstLine, "221B Baker Street");
		type(address, R.id.postcodeLine, "NW1 6XE");
		click(address, R.id.submit);
		// Robolectric does not return the address screen's result, so the test relays its result
		// code and intent to the summary.
		shadowOf(summary).receiveResult(toAddress.intent, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());
		// The condition is always true, so only the settling part of this wait matters: it lets
		// the summary's save finish.
		Waits.untilSettled("home address saved", () -> true);

		Backend.Location home = null;
		// Keeps the last location of customer 1001 marked as home; if none matches, home stays
		// null and the next assertion fails.
		for (Backend.Location l : servers.backend().locations()) {
			home = l.customerId == 1001 && "1".equals(l.json.get("isHome").getAsString()) ? l : home;
		}
		assertEquals("221B Baker Street", home.json.get("street").getAsString());
		assertEquals("NW1 6XE", home.json.get("postcode").getAsString());
		// Opening the address screen again must show the saved address in its fields.
		click(summary, R.id.cu_customer_summary_address_RL);
		address = Robolectric.buildActivity(PaymentAddress.class, shadowOf(summary).getNextStartedActivityForResult().intent).setup().get();
		assertEquals("221B Baker Street", text(address, R.id.firstLine));
		assertEquals("NW1 6XE", text(address, R.id.postcodeLine));
	}

	@Test
	public void facebookSignUpThenLogIn() throws Exception {
		// The phone 07700900777 must be stored as 7700900777, without the leading zero.
		LoginRegisterV2Activity account = facebookSignUp("07700900777");
		Backend.Customer fb = servers.backend().customer("standin.user@facebook.example");
		assertEquals("standin.user@facebook.example", fb.facebookEmail);
		assertEquals("7700900777", fb.phoneNumber);
		assertEquals(String.valueOf(fb.id), Customer.getCustomerId());
		assertEquals(CustomerSummary.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());

		// once more, as the customer the server now knows: logged in at once
		Customer.logout();
		// After logging out, the same Facebook row now logs straight in, because the server knows
		// this Facebook email.
		final LoginRegisterV2Activity again = openMyAccount();
		click(again, R.id.lr_facebook_register_ll);
		// No details dialog is expected this time; My Account must finish with RESULT_OK.
		Waits.untilSettled("Facebook log in", () -> again.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		assertEquals(String.valueOf(fb.id), Customer.getCustomerId());
		assertTrue(OAuthUtils.isFacebookLoggedIn());
	}

	@Test
	public void logOut() throws Exception {
		facebookSignUp("07700900777");
		CustomerSummary summary = openSummary();
		click(summary, R.id.butLogout);
		// Logging out asks for confirmation; yes does the work.
		click(ShadowDialog.getLatestDialog(), R.id.yes);

		assertFalse(Customer.isLoggedIn());
		// The customer id becomes an empty string, not null, and the Facebook token is cleared the
		// same way.
		assertEquals("", Customer.getCustomerId());
		assertFalse(OAuthUtils.isFacebookLoggedIn());
		assertEquals("", OAuthUtils.getFacebookAccessToken());
		// The Facebook session object still exists after log out, but it is no longer open.
		assertFalse(Session.getActiveSession().isOpened());
		Intent next = shadowOf(summary).getNextStartedActivity();
		assertEquals(LoginRegisterV2Activity.class.getName(), next.getComponent().getClassName());
		// Log out reopens My Account with sign_in set, as the drawer does for a logged-out
		// customer.
		assertTrue(next.getBooleanExtra("sign_in", false));
		assertTrue(summary.isFinishing());
	}

	@Test
	public void legacyScreenLogsInAndRegisters() throws Exception {
		// the payments screen opens it for a customer who is not logged in
		PaymentsProfile payments = Robolectric.buildActivity(PaymentsProfile.class).setup().get();
		// The payments screen, opened with no customer logged in, starts the older LoginRegister
		// screen for a result.
		ShadowActivity.IntentForResult toLegacy = shadowOf(payments).getNextStartedActivityForResult();
		final LoginRegister legacy = Robolectric.buildActivity(LoginRegister.class, toLegacy.intent).setup().get();
		// The log-in tab must be chosen before its fields are used.
		click(legacy, R.id.btnLoginTab);
		type(legacy, R.id.edtEmailLogin, "bob@mail.example");
		type(legacy, R.id.edtPasswordLogin, "hunter22");
		click(legacy, R.id.btnLogin);
		Waits.until("legacy log in", () -> legacy.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(legacy).getResultCode());
		// 1002 is the server's id for bob.
		assertEquals("1002", Customer.getCustomerId());

		Customer.logout();
		// The same request intent is reused, so the register tab is tried from the same entry
		// point.
		final LoginRegister legacy2 = Robolectric.buildActivity(LoginRegister.class, toLegacy.intent).setup().get();
		click(legacy2, R.id.btnRegisterTab);
		type(legacy2, R.id.edtEmail, "dan@mail.example");
		type(legacy2, R.id.edtFirstName, "Dan");
		type(legacy2, R.id.edtLastName, "Brown");
		type(legacy2, R.id.edtMobile, "07700900456");
		type(legacy2, R.id.edtPassword, "danpass");
		click(legacy2, R.id.btnCreateAccount);
		Waits.until("legacy register", () -> legacy2.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(legacy2).getResultCode());
		assertEquals(String.valueOf(servers.backend().customer("dan@mail.example").id), Customer.getCustomerId());
	}

	// ---- the rules they rest on

	@Test
	public void tokenHeaderTheServerAccepts() throws Exception {
		// The device id must already be set by initialize, before any request.
		assertFalse("device id written at start-up", HTTPUtils.getDeviceId().isEmpty());
		String validate = "https://api.rides.example/resources/auth/validateUserToken/";
		Customer.setUserName("alice@mail.example");
		Customer.setPassword("secret1");
		// With the second argument, a token header built from Customer's user name and password is
		// sent; without it, as below, none is sent.
		MyHttpResponse ok = HTTPUtils.doHTTPGetRequest(validate, null);
		assertEquals(200, (int) ok.getStatusCode());
		// The body begins with the customer id and a semicolon, 1001 for alice.
		assertTrue(ok.getContent().contains("1001;"));
		// a fresh IV each time, and the server reads every one
		MessageCipher cipher = new MessageCipher();
		// Two encryptions of the same text must differ, and the request right after must still
		// pass.
		assertNotEquals(cipher.encrypt("alice@mail.example;secret1", "YOUR_CIPHER_KEY_"), cipher.encrypt("alice@mail.example;secret1", "YOUR_CIPHER_KEY_"));
		assertEquals(200, (int) HTTPUtils.doHTTPGetRequest(validate, null).getStatusCode());

		// With no token header, the server refuses.
		assertEquals("no token", 401, (int) HTTPUtils.doHTTPGetRequest(validate).getStatusCode());
		// A password the server does not hold is refused.
		Customer.setPassword("secret2");
		assertEquals("wrong password", 401, (int) HTTPUtils.doHTTPGetRequest(validate, null).getStatusCode());
		// A Facebook login whose token the server does not recognise is refused as well.
		OAuthUtils.setFacebookLoggedIn(true);
		OAuthUtils.setFacebookAccessToken("unknown-token");
		assertEquals("unknown Facebook token", 401, (int) HTTPUtils.doHTTPGetRequest(validate, null).getStatusCode());
	}

	@Test
	public void fieldChecks() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The checks run before any request: an empty form asks for the email first, then the
		// password.
		click(login, R.id.lr_login_submit_b);
		assertEquals(login.getString(R.string.enterEmail), dialogMessage());
		type(login, R.id.lr_login_username_et, "alice@mail.example");
		click(login, R.id.lr_login_submit_b);
		assertEquals(login.getString(R.string.enterPassword), dialogMessage());

		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		click(register, R.id.lr_register_submit_b);
		assertEquals(register.getString(R.string.errAllFieldsReq), dialogMessage());
		// A phone with spaces is accepted, as the errors that follow show; the email without an at
		// sign is what fails first.
		type(register, R.id.lr_register_phonenumber_et, "0770 090 0555");
		type(register, R.id.lr_register_firstname_et, "Eve");
		type(register, R.id.lr_register_lastname_et, "Lee");
		type(register, R.id.lr_register_email_et, "eve at mail");
		type(register, R.id.lr_register_password_et, "evepass");
		type(register, R.id.lr_register_confirm_password_et, "evepass");
		click(register, R.id.lr_register_submit_b);
		assertEquals(register.getString(R.string.errInvalidEmail), dialogMessage());
		type(register, R.id.lr_register_email_et, "eve@mail.example");
		// Letters in the phone number fail the phone check.
		type(register, R.id.lr_register_phonenumber_et, "0770-EVE");
		click(register, R.id.lr_register_submit_b);
		assertEquals(register.getString(R.string.errInvalidPhone), dialogMessage());
		type(register, R.id.lr_register_phonenumber_et, "0770 090 0555");
		// The two passwords differ only in the case of one letter, so the match is case sensitive.
		type(register, R.id.lr_register_confirm_password_et, "evepasS");
		click(register, R.id.lr_register_submit_b);
		assertEquals(register.getString(R.string.errPassNotMatch), dialogMessage());
		// Both entries now match; 'eve' has 3 characters and is refused with a message naming 5,
		// while 'evepass' (7 characters) passed the length check.
		type(register, R.id.lr_register_password_et, "eve");
		type(register, R.id.lr_register_confirm_password_et, "eve");
		click(register, R.id.lr_register_submit_b);
		assertTrue(dialogMessage().contains("5"));

		// a lost-password entry of only spaces asks again and sends nothing
		LostPasswordActivity lost = Robolectric.buildActivity(LostPasswordActivity.class).setup().get();
		type(lost, R.id.cu_lost_passwd_email_et, "   ");
		click(lost, R.id.cu_lost_passwrd_retrieve_b);
		// Only spaces counts as no entry; here the error is the dialog's title, not its message.
		assertEquals(lost.getString(R.string.login_error_missing_info), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		// No earlier attempt in this test got past the checks, so the server has no record for
		// eve.
		assertNull(servers.backend().customer("eve@mail.example"));
	}

	@Test
	public void errorPaths() throws Exception {
		// the profile of a customer whose password changed elsewhere goes back to log in
		logIn("alice@mail.example", "secret1");
		// The password is changed on the server only, so the library still holds the old one.
		servers.backend().customer("alice@mail.example").password = "changed9";
		CustomerProfile profile = Robolectric.buildActivity(CustomerProfile.class).setup().get();
		Waits.until("refused", () -> profile.getString(R.string.err_authentication).equals(dialogMessage()));
		// Confirming the authentication error logs the customer out and starts My Account for a
		// result.
		click(ShadowDialog.getLatestDialog(), R.id.yes);
		assertFalse(Customer.isLoggedIn());
		ShadowActivity.IntentForResult toAccount = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(LoginRegisterV2Activity.class.getName(), toAccount.intent.getComponent().getClassName());

		// a change of password that gets no reply is an error, not a crash
		logIn("alice@mail.example", "changed9");
		final CustomerProfile again = openProfile();
		click(again, R.id.editPassword);
		type(again, R.id.currentPass, "changed9");
		type(again, R.id.newPass, "better7");
		// The server is stopped before saving, so the password change gets no reply.
		servers.server().stop();
		click(again, R.id.saveEdit);
		Waits.until("no reply", () -> again.getString(R.string.pr_error_password_change).equals(dialogMessage()));
		// A failed change leaves the stored password as it was.
		assertEquals("changed9", Customer.getPassword());

		// and so is a log in
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.lr_login_username_et, "alice@mail.example");
		type(login, R.id.lr_login_password_et, "changed9");
		click(login, R.id.lr_login_submit_b);
		Waits.until("no connection", () -> login.getString(R.string.err_no_connection).equals(dialogMessage()));
		assertEquals(login.getString(R.string.err_no_connection_title), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
	}

	// ---- helpers

	/** My Account as the drawer's profile row opens it for a logged-out customer. */
	private static LoginRegisterV2Activity openMyAccount() {
		// Both extras are set, as the drawer's profile row sets them.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginRegisterV2Activity.class);
		intent.putExtra("sign_in", true);
		intent.putExtra("menu_on", true);
		return Robolectric.buildActivity(LoginRegisterV2Activity.class, intent).setup().get();
	}

	/**
	 * Returns the finished LoginActivity, so callers can read its result code and the activity it
	 * started.
	 */
	private static LoginActivity logInWith(Intent intent, String user, String password) throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		type(login, R.id.lr_login_username_et, user);
		type(login, R.id.lr_login_password_et, password);
		click(login, R.id.lr_login_submit_b);
		Waits.until("log in", () -> login.isFinishing());
		return login;
	}

	private static void logIn(String user, String password) throws Exception {
		// A plain intent, with no My Account screen behind it.
		logInWith(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class), user, password);
		assertTrue(Customer.isLoggedIn());
	}

	/** My Profile as the drawer opens it for a logged-in customer, once its own work is done. */
	private static CustomerSummary openSummary() throws Exception {
		// Only menu_on is set, as the drawer sets it for a logged-in customer.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomerSummary.class);
		intent.putExtra("menu_on", true);
		CustomerSummary summary = Robolectric.buildActivity(CustomerSummary.class, intent).setup().get();
		// The condition is always true; the wait lets My Profile's own requests finish before the
		// test goes on.
		Waits.untilSettled("My Profile's own work", () -> true);
		return summary;
	}

	/**
	 * The profile is opened by tapping the user row on My Profile.
	 */
	private static CustomerProfile openProfile() throws Exception {
		CustomerSummary summary = openSummary();
		click(summary, R.id.userRL);
		final CustomerProfile profile = Robolectric.buildActivity(CustomerProfile.class,
				shadowOf(summary).getNextStartedActivity()).setup().get();
		// Both the email text and the service level spinner's adapter are filled only after the
		// profile data has loaded.
		Waits.untilSettled("profile shown", () -> !text(profile, R.id.txtEmail).isEmpty()
				&& ((android.widget.Spinner) profile.findViewById(R.id.serviceLevelOptions)).getAdapter() != null);
		return profile;
	}

	/** Facebook sign-up from My Account: the new customer gives a phone number in the details dialog. */
	private static LoginRegisterV2Activity facebookSignUp(String phone) throws Exception {
		// The Facebook row must be showing for a logged-out customer before it is tapped.
		final LoginRegisterV2Activity account = openMyAccount();
		assertEquals(View.VISIBLE, account.findViewById(R.id.lr_facebook_register_ll).getVisibility());
		click(account, R.id.lr_facebook_register_ll);
		// Waits for the dialog that has a phone field, so a progress dialog shown first does not
		// end the wait.
		Waits.until("details dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.phone) != null);
		Dialog details = ShadowDialog.getLatestDialog();
		// The first name comes pre-filled from the Facebook profile.
		assertEquals("Standin", text(details, R.id.firstName));
		type(details, R.id.phone, phone);
		click(details, R.id.yes);
		Waits.until("Facebook sign-up", () -> account.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
		assertTrue(OAuthUtils.isFacebookLoggedIn());
		return account;
	}

	/**
	 * Returns null unless the latest dialog is showing and has a yes button, which leaves out
	 * progress dialogs and dismissed ones.
	 */
	private static String dialogMessage() {
		Dialog d = ShadowDialog.getLatestDialog();
		View message = d == null || !d.isShowing() || d.findViewById(R.id.yes) == null ? null : d.findViewById(R.id.message);
		return message == null ? null : ((TextView) message).getText().toString();
	}

	/**
	 * Throws if the view is missing or is not a TextView.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static void type(Dialog d, int id, String text) {
		((TextView) d.findViewById(id)).setText(text);
	}

	/**
	 * Running the main looper lets work posted by the click finish before the test goes on.
	 */
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Same as for an activity, for views inside a dialog.
	 */
	private static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
