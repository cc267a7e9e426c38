/*
 * Drives the sign-in, sign-up, forgot-password, profile, photo and IFTTT screens under Robolectric
 * against the cloud reached through Hosts, reading results back from the cloud's stored profiles
 * and from shadows of activities, dialogs and web views. Screens the app starts do not run by
 * themselves: a test takes the started intent with next or a shadow, builds the screen with open,
 * and returns results with receiveResult. Waits go through Start.until with a limit in
 * milliseconds, and idle lets the app keep working for a set time. SharedPreferences and the
 * MDManager singleton carry the sign-in state from one step of a test to the next.
 */
package com.obnonor.dch.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.Start;
import com.obnonor.dch.StartTest;
import com.obnonor.dch.ui.fragment.NumberPickerFragment;
import com.obnonor.dch.ui.view.HouseholdButton;
import com.soundcloud.android.crop.CropImageActivity;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import standin.CloudStandIn;
import standin.Hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.obnonor.dch.ui.activity.MainActivityTest.next;
import static org.robolectric.Shadows.shadowOf;
import static standin.CloudStandIn.DEMO_EMAIL;
import static standin.CloudStandIn.DEMO_PASSWORD;

/** The account screens against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * setText also fires the field's text watchers, so screens that enable buttons as the user
     * types react as they would to typing.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Waits for an alert dialog other than the one given. */
    private static AlertDialog dialog(AlertDialog old) throws InterruptedException {
        // The dialog is compared by identity with old, so passing null accepts any showing dialog;
        // isShowing is checked too because the latest dialog may already have been dismissed.
        Start.until(() -> ShadowAlertDialog.getLatestAlertDialog() != old
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Lets the app run for a while, as the phone would while the user looks on. */
    private static void idle(long millis) throws InterruptedException {
        // The end time is fixed before waiting, and the limit given to until is one second longer,
        // so the wait ends on the clock condition rather than on the limit.
        long end = System.currentTimeMillis() + millis;
        Start.until(() -> System.currentTimeMillis() > end, millis + 1000);
    }

    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    private static SharedPreferences prefs() {
        Context c = RuntimeEnvironment.getApplication();
        // Opens the same preference file the app uses, named by the app's own string resource.
        return c.getSharedPreferences(c.getString(R.string.preference_file), Context.MODE_PRIVATE);
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start and resume, so its views and listeners
        // are ready when get returns it.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts the app and signs in from the form; returns the intent of the next screen. */
    private static Intent signIn(String email, String password, boolean remember, Class<?> nextScreen) throws Exception {
        // The remember box is set explicitly on each call, so a test never depends on the box's
        // initial state.
        Activity a = StartTest.launch();
        type(a, R.id.signin_email, email);
        type(a, R.id.signin_pwd, password);
        ((CheckBox) a.findViewById(R.id.signin_check)).setChecked(remember);
        a.findViewById(R.id.signin_confirm).performClick();
        return next(nextScreen);
    }

    /** Sign-in, and the next start without "remember me" neither signs in nor fills in the e-mail. */
    @Test
    public void signIn() throws Exception {
        signIn(DEMO_EMAIL, DEMO_PASSWORD, false, MainActivity.class);
        // The demo account is expected to hold 12 devices once the main screen is reached.
        assertEquals(12, MDManager.getInstance().getDeviceListCopy().size());
        // The default passed is true, so this only passes if the app stored false for the key, not
        // if the key is missing.
        assertFalse(prefs().getBoolean("login_remember", true));

        SignInActivity again = (SignInActivity) StartTest.launch();
        // Waits for the cloud object and then half a second more, so an automatic sign-in would
        // have had time to start before the checks that show none did.
        Start.until(() -> MDManager.getInstance().getCloud() != null, 10000);
        idle(500);
        assertEquals("", ((EditText) again.findViewById(R.id.signin_email)).getText().toString());
        // No progress dialog and no finishing screen means no sign-in is under way and the app is
        // not moving on to the main screen.
        assertFalse(again.mProgressBarDialog.isShowing());
        assertFalse(again.isFinishing());
    }

    /** With "remember me" the next start signs in by itself with the saved token (/user/init). */
    @Test
    public void rememberMe() throws Exception {
        signIn(DEMO_EMAIL, DEMO_PASSWORD, true, MainActivity.class);
        Activity again = StartTest.launch();
        // The saved e-mail is already filled in before the automatic sign-in ends.
        assertEquals(DEMO_EMAIL, ((EditText) again.findViewById(R.id.signin_email)).getText().toString());
        // No click is made: the app is expected to reach the main screen by itself with the saved
        // token.
        next(MainActivity.class);
        assertEquals(DEMO_EMAIL, MDManager.getInstance().getUsername());
        assertEquals(12, MDManager.getInstance().getDeviceListCopy().size());
    }

    /** An empty field is refused before any request; a wrong password shows the cloud's error. */
    @Test
    public void signInRefused() throws Exception {
        Activity a = StartTest.launch();
        type(a, R.id.signin_email, DEMO_EMAIL);
        a.findViewById(R.id.signin_confirm).performClick();
        // With the password empty the app refuses locally; no login_remember key being written
        // shows that no sign-in went through.
        AlertDialog refused = dialog(null);
        assertEquals(a.getString(R.string.alert_login_fail_message), message(refused));
        assertFalse(prefs().contains("login_remember"));

        type(a, R.id.signin_pwd, "wrong-password");
        a.findViewById(R.id.signin_confirm).performClick();
        // Passing the first dialog makes the wait take only the new one, so the earlier message is
        // not read again.
        assertEquals(a.getString(R.string.error_msg_40100), message(dialog(refused)));
        assertFalse(a.isFinishing());
    }

    /** Sign-up with country, terms and privacy pages, then the verify dialog and the main screen. */
    @Test
    public void signUp() throws Exception {
        Activity signIn = StartTest.launch();
        signIn.findViewById(R.id.txt_signup).performClick();
        // The sign-up screen is built by hand from the intent the sign-in screen started.
        Activity a = open(SignUpActivity.class, next(SignUpActivity.class));
        // Confirm stays disabled until every field, the agree box and the country are set; it is
        // checked again after all but the country are filled.
        assertFalse(a.findViewById(R.id.signup_confirm).isEnabled());
        type(a, R.id.signup_first_name, "Robin");
        type(a, R.id.signup_last_name, "New");
        type(a, R.id.signup_email, "robin@home.example");
        type(a, R.id.signup_pwd, "secret7");
        type(a, R.id.signup_pwd_check, "secret7");
        ((CheckBox) a.findViewById(R.id.signup_agree)).performClick();
        assertFalse(a.findViewById(R.id.signup_confirm).isEnabled());

        // Country: sections pinned, search narrows the list, a tap returns code and name.
        a.findViewById(R.id.signup_country).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        SelectCountryActivity countries = open(SelectCountryActivity.class, pick);
        ListView list = (ListView) countries.findViewById(R.id.list_country);
        // Item 0 is the section header for A, not a country.
        assertEquals("A", list.getAdapter().getItem(0).toString());
        countries.mSearchView.setQuery("kingdom", false);
        // The search narrows the list asynchronously, so the test waits for the count to drop to
        // one.
        Start.until(() -> list.getAdapter().getCount() == 1, 5000);
        assertEquals("United Kingdom", list.getAdapter().getItem(0).toString());
        shadowOf(list).performItemClick(0);
        assertTrue(countries.isFinishing());
        // The picker's result intent is handed back to the sign-up screen by hand, as Robolectric
        // does not route it.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(countries).getResultIntent());
        assertEquals("United Kingdom", ((TextView) a.findViewById(R.id.signup_country)).getText().toString());
        assertTrue(a.findViewById(R.id.signup_confirm).isEnabled());

        // Terms of use and privacy policy.
        for (int which = 0; which < 2; which++) {
            a.findViewById(R.id.signup_terms).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
            Activity page = open(SignUpTermsActivity.class, next(SignUpTermsActivity.class));
            WebView web = (WebView) page.findViewById(R.id.signup_terms_web_view);
            assertEquals(which == 0 ? "file:///android_asset/terms_of_use.html" : "file:///android_asset/privacy_policy.html",
                    shadowOf(web).getLastLoadedUrl());
            // Opening the asset checks that the page file really ships with the app, not only that
            // its URL was loaded.
            assertNotNull(page.getAssets().open(which == 0 ? "terms_of_use.html" : "privacy_policy.html"));
        }

        a.findViewById(R.id.signup_confirm).performClick();
        // The chooser from the loop is still the latest dialog, so passing it makes the wait take
        // only the new verify dialog.
        AlertDialog verify = dialog(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(a.getString(R.string.account_not_verified), message(verify));
        verify.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(MainActivity.class);
        JSONObject profile = Hosts.cloud().profile("robin@home.example");
        // GB is the code carried with the country picked, not the name shown on the form.
        assertEquals("GB", profile.getString("country"));
        assertEquals("Robin", profile.getString("first_name"));
    }

    /** Sign-up refuses mismatching passwords (confirm stays off) and short ones (alert). */
    @Test
    public void signUpRefused() throws Exception {
        // Opened straight from an empty intent, without going through the sign-in screen.
        Activity a = open(SignUpActivity.class, new Intent());
        type(a, R.id.signup_email, "short@home.example");
        type(a, R.id.signup_pwd, "abc");
        type(a, R.id.signup_pwd_check, "abd");
        a.findViewById(R.id.signup_country).performClick();
        // The country result is built by hand with the two extras the sign-up screen reads,
        // instead of opening the picker.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("ExtraCountryCode", "GB").putExtra("ExtraCountryName", "United Kingdom"));
        ((CheckBox) a.findViewById(R.id.signup_agree)).performClick();
        // abc and abd differ, so confirm stays off even with country and agree box set; matching
        // them turns it on.
        assertFalse(a.findViewById(R.id.signup_confirm).isEnabled());
        type(a, R.id.signup_pwd_check, "abc");
        assertTrue(a.findViewById(R.id.signup_confirm).isEnabled());
        // The three-character password is refused with an alert on its length.
        a.findViewById(R.id.signup_confirm).performClick();
        assertEquals(a.getString(R.string.check_password_length), message(dialog(null)));
        // After a short wait no progress dialog shows, so no request was started for the refused
        // password.
        idle(200);
        assertFalse(((SignUpActivity) a).mProgressBarDialog.isShowing());
    }

    /** The forgot-password page opens from the sign-in screen and its "Back to sign in" link closes it. */
    @Test
    public void forgotPassword() throws Exception {
        StartTest.launch().findViewById(R.id.txt_forget_password).performClick();
        Activity page = open(ForgetPasswordActivity.class, next(ForgetPasswordActivity.class));
        WebView web = (WebView) page.findViewById(R.id.forget_password_web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page URL is the cloud's forgot-password base followed by the language part en.
        assertEquals(Hosts.cloud().forgotPasswordUrl() + "en", url);
        // The \A delimiter makes Scanner return the whole stream as one token, that is the full
        // page.
        String html = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        // Takes the href of the link whose text begins with Back to sign in; (?s) lets the dots
        // cross line breaks, and &amp; is turned back into & as HTML attributes encode it. If
        // nothing matches, replaceAll leaves the whole page in place.
        String back = html.replaceAll("(?s).*<a href=\"([^\"]*)\">Back to sign in.*", "$1").replace("&amp;", "&");
        // true means the page's own WebViewClient handles that URL instead of loading it, and here
        // it closes the page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back));
        assertTrue(page.isFinishing());
    }

    /** An answer with errno 40000 clears the saved sign-in and brings back the sign-in screen. */
    @Test
    public void tokenExpiry() throws Exception {
        // Remember is on so that a token is saved and its removal can be checked afterwards.
        MainActivity main = open(MainActivity.class, signIn(DEMO_EMAIL, DEMO_PASSWORD, true, MainActivity.class));
        UserProfileActivity p = openProfile(main);
        // The tokens expire after the profile is open, so the request made on leaving it is the
        // one refused.
        Hosts.cloud().expireTokens(DEMO_EMAIL);
        shadowOf(p).clickMenuItem(android.R.id.home);
        SignInActivity again = open(SignInActivity.class, next(SignInActivity.class));
        // The token must be gone both from the preferences and from MDManager.
        assertFalse(prefs().contains("cloud_token"));
        assertFalse(MDManager.getInstance().hasToken());
        // After half a second the sign-in screen is still open, so the app did not sign in again
        // on its own.
        idle(500);
        assertFalse(again.isFinishing());
    }

    /** A sign-in answer with migration 1 shows the wait screen, then the main screen. */
    @Test
    public void migration() throws Exception {
        Intent wait = signIn(CloudStandIn.MIGRATION_EMAIL, CloudStandIn.MIGRATION_PASSWORD, false, MigrationActivity.class);
        Activity m = open(MigrationActivity.class, wait);
        assertFalse(m.isFinishing());
        // Clearing sticky events makes the later wait pass only on a policy-list event posted
        // after this point.
        EventBus.getDefault().removeAllStickyEvents();
        // Advances the main looper by 15 seconds so the wait screen's timed steps run without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        next(MainActivity.class);
        assertTrue(m.isFinishing());
        // The lists are fetched again (/user/init).
        Start.until(() -> EventBus.getDefault().getStickyEvent(MDManager.EventPolicyListConstructed.class) != null, 10000);
    }

    /** Opens the profile from the side menu of the main screen once the profile has come in. */
    private static UserProfileActivity openProfile(MainActivity main) throws Exception {
        // getUserProfileCopy may throw a NullPointerException before the profile has come in; that
        // case counts as not yet.
        Start.until(() -> {
            try {
                return MDManager.getInstance().getUserProfileCopy() != null;
            } catch (NullPointerException notYet) {
                return false;
            }
        }, 10000);
        main.openLeftSide();
        main.findViewById(R.id.sidemenu_user_profile).performClick();
        return open(UserProfileActivity.class, next(UserProfileActivity.class));
    }

    private static String text(Activity a, int id) {
        View v = a.findViewById(id);
        // A HouseholdButton keeps its own text, so it is read through its own getText; every other
        // view is read as a TextView.
        return v instanceof HouseholdButton ? ((HouseholdButton) v).getText() : ((TextView) v).getText().toString();
    }

    /** Names, gender and household edited, saved (/user/update), seen again; sign out. */
    @Test
    public void userProfile() throws Exception {
        MainActivity main = open(MainActivity.class, signIn(DEMO_EMAIL, DEMO_PASSWORD, false, MainActivity.class));
        UserProfileActivity p = openProfile(main);
        assertEquals("Alex Demo", text(p, R.id.user_name));
        type(p, R.id.first_name, "Sam");
        type(p, R.id.last_name, "Jones");
        // Female is stored as gender 0, as the saved string below shows.
        p.findViewById(R.id.radio_female).performClick();
        p.findViewById(R.id.household_type).performClick();
        // Item 1 of the household dialog is stored as apartment and shown as Apartment.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Rooms, floors and family members, in that order, which the saved string below repeats.
        int[] counts = {R.id.household_rooms, R.id.household_floors, R.id.household_family_members};
        for (int i = 0; i < 3; i++) {
            p.findViewById(counts[i]).performClick();
            // The short idle lets the picker's dialog fragment be added before it is looked up by
            // tag.
            idle(10);
            NumberPickerFragment f = (NumberPickerFragment) p.getSupportFragmentManager().findFragmentByTag("TimePickerDialogFragment");
            // Calls the fragment's listener directly with the new value instead of scrolling the
            // picker: i = 0, 1, 2 gives 9, 8, 7, and the cloud then stores 10, 9 and 8, so a
            // stored count is one more than the picker value.
            f.onValueChange((NumberPicker) f.getDialog().findViewById(R.id.numberPicker), 0, 9 - i);
            ((AlertDialog) f.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(10);
        }
        // Home saves the profile and closes the screen; the cloud is read only once the screen is
        // finishing.
        shadowOf(p).clickMenuItem(android.R.id.home);
        Start.until(p::isFinishing, 10000);
        JSONObject saved = Hosts.cloud().profile(DEMO_EMAIL);
        // The fields are joined into one string so a single assertion shows every saved value.
        assertEquals("Sam/Jones/0/apartment/10/9/8", saved.getString("first_name") + "/" + saved.getString("last_name") + "/"
                + saved.getInt("gender") + "/" + saved.getString("household_type") + "/" + saved.getInt("room_number") + "/"
                + saved.getInt("floor_number") + "/" + saved.getInt("member_number"));

        UserProfileActivity again = openProfile(main);
        assertEquals("Sam Jones", text(again, R.id.user_name));
        assertTrue(((RadioButton) again.findViewById(R.id.radio_female)).isChecked());
        // Room value 10 is shown as 10 or more, the other counts as plain numbers.
        assertEquals("Apartment/10 or more/9/8", text(again, R.id.household_type) + "/" + text(again, R.id.household_rooms)
                + "/" + text(again, R.id.household_floors) + "/" + text(again, R.id.household_family_members));
        for (int count : counts) {
            again.findViewById(count).performClick();
            idle(10);
            NumberPickerFragment f = (NumberPickerFragment) again.getSupportFragmentManager().findFragmentByTag("TimePickerDialogFragment");
            NumberPicker picker = f.getDialog().findViewById(R.id.numberPicker);
            // Each picker reopens on the saved value: the text shown at its current index equals
            // the button's text.
            assertEquals(text(again, count), picker.getDisplayedValues()[picker.getValue()]);
            ((AlertDialog) f.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle(10);
        }

        // Signing out returns to the sign-in screen and drops the token.
        again.findViewById(R.id.user_profile_sign_out).performClick();
        next(SignInActivity.class);
        assertFalse(MDManager.getInstance().hasToken());
    }

    /** Runs the crop screen (android-crop) the app started for a result and hands the result back. */
    public static void crop(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        Activity crop = open(CropImageActivity.class, intent);
        // Done is clicked on every check until the screen finishes, so a click made before the
        // crop screen is ready is simply repeated.
        Start.until(() -> {
            crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
            return crop.isFinishing();
        }, 10000);
        // The crop screen's result code and intent go back to the screen that started it.
        shadowOf(from).receiveResult(intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    public static File jpeg(File file) throws Exception {
        // A solid 300 by 200 picture, written as JPEG at quality 90; the file is returned so the
        // call can be used inline.
        Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        try (FileOutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        return file;
    }

    private static boolean shows(ImageView v, int width) {
        // True only for a bitmap drawable of the given width, so a placeholder of another kind or
        // size does not count.
        return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == width;
    }

    /**
     * Profile photo: a gallery picture cropped to a square, uploaded (/service/get_uploaded_url, PUT),
     * saved with the profile and shown again on reopening; a camera picture takes the same way.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profilePhoto() throws Exception {
        MainActivity main = open(MainActivity.class, signIn(DEMO_EMAIL, DEMO_PASSWORD, false, MainActivity.class));
        UserProfileActivity p = openProfile(main);
        ImageView view = (ImageView) p.findViewById(R.id.user_picture);
        view.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery answer is a file Uri to a picture written into the cache directory.
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(new File(p.getCacheDir(), "g.jpg")))));
        crop(p);
        // The 300 by 200 picture comes back from the crop as width 100 in the view.
        Start.until(() -> shows(view, 100), 10000);
        shadowOf(p).clickMenuItem(android.R.id.home);
        Start.until(p::isFinishing, 10000);
        byte[] uploaded = Hosts.cloud().uploaded(Hosts.cloud().profile(DEMO_EMAIL).getString("picture"));
        // A height of 100 for the uploaded picture, with width 100 seen in the view, shows the
        // square crop was what got uploaded.
        assertEquals(100, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getHeight());
        UserProfileActivity again = openProfile(main);
        Start.until(() -> shows((ImageView) again.findViewById(R.id.user_picture), 100), 10000);

        // The camera writes to the file shared through the app's FileProvider; the crop reads it there.
        again.findViewById(R.id.user_picture).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent camera = shadowOf(again).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries no data, so the picture is written beforehand to the file
        // named tmp in the app's external pictures directory, where the app reads it.
        jpeg(new File(again.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "tmp"));
        shadowOf(again).receiveResult(camera, Activity.RESULT_OK, null);
        // Kept to see when the crop's result replaces the picture in the view.
        Drawable shown = ((ImageView) again.findViewById(R.id.user_picture)).getDrawable();
        crop(again);
        Start.until(() -> ((ImageView) again.findViewById(R.id.user_picture)).getDrawable() != shown, 10000);
        String before = Hosts.cloud().profile(DEMO_EMAIL).getString("picture");
        shadowOf(again).clickMenuItem(android.R.id.home);
        Start.until(again::isFinishing, 10000);
        // Saving a new photo changes the picture reference stored with the profile.
        assertFalse(before.equals(Hosts.cloud().profile(DEMO_EMAIL).getString("picture")));
    }

    /** IFTTT from the side menu (the IFTTT app or site, the region page); the PIN screen. */
    @Test
    public void ifttt() throws Exception {
        MainActivity main = open(MainActivity.class, signIn(DEMO_EMAIL, DEMO_PASSWORD, false, MainActivity.class));
        main.openLeftSide();
        main.findViewById(R.id.sidemenu_ifttt).performClick();
        IftttDetailActivity d = open(IftttDetailActivity.class, next(IftttDetailActivity.class));
        d.findViewById(R.id.connect_ifttt).performClick();
        // Without the IFTTT app installed the button opens the website.
        assertEquals("https://ifttt.com/channels", shadowOf(d).getNextStartedActivity().getDataString());
        ComponentName app = new ComponentName("com.ifttt.ifttt", "com.ifttt.ifttt.Home");
        // Once a launcher activity for the IFTTT package exists, the same button starts that app
        // instead.
        shadowOf(d.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(d.getPackageManager()).addIntentFilterForActivity(app, filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER));
        d.findViewById(R.id.connect_ifttt).performClick();
        assertEquals(app, shadowOf(d).getNextStartedActivity().getComponent());
        d.findViewById(R.id.button_more).performClick();
        assertEquals("http://www.vendor.example/uk/en/home-solutions/ifttt", shadowOf(d).getNextStartedActivity().getDataString());

        // The URL given here is the one the go_ifttt button opens later.
        IftttGetPinActivity.go(d, "https://ifttt.com/home");
        IftttGetPinActivity pin = open(IftttGetPinActivity.class, next(IftttGetPinActivity.class));
        TextView code = (TextView) pin.findViewById(R.id.pin_text);
        // The PIN is six characters, waited for because it comes from the cloud.
        Start.until(() -> code.getText().length() == 6, 10000);
        assertEquals(Hosts.cloud().activationCode(DEMO_EMAIL, "IFTTT"), code.getText().toString());
        ClipboardManager clip = (ClipboardManager) pin.getSystemService(Context.CLIPBOARD_SERVICE);
        // The PIN shown is also put on the clipboard.
        assertEquals(code.getText().toString(), clip.getPrimaryClip().getItemAt(0).getText().toString());
        // A refresh the cloud refuses (the session has ended) ends the wait and asks to try again.
        Hosts.cloud().expireTokens(DEMO_EMAIL);
        pin.findViewById(R.id.refresh).performClick();
        // Every shown dialog is scanned, not only the latest, as another dialog may have appeared
        // after the try-again alert.
        Start.until(() -> ShadowAlertDialog.getShownDialogs().stream().anyMatch(shown -> shown instanceof AlertDialog
                && pin.getString(R.string.please_try_again).equals(String.valueOf(shadowOf((AlertDialog) shown).getMessage()))), 10000);
        // The refused refresh also hides the progress dialog.
        assertFalse(pin.mProgressBarDialog.isShowing());
        pin.findViewById(R.id.go_ifttt).performClick();
        assertEquals("https://ifttt.com/home", shadowOf(pin).getNextStartedActivity().getDataString());
        // A second press of go_ifttt is expected to lead to the main screen.
        pin.findViewById(R.id.go_ifttt).performClick();
        next(MainActivity.class);
    }

    private static IntentFilter filter(String action, String category) {
        IntentFilter f = new IntentFilter(action);
        f.addCategory(category);
        return f;
    }
}
