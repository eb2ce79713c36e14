/*
 * Robolectric tests of sign-in, account switching, token renewal and AccountManager's bookkeeping.
 * Each test runs against the RedditStub data that BrowsitTest starts. Accounts come from the same
 * redirect flow the app uses, through signIn. Results are read back from AccountManager, the
 * preferences file and the drawer's ListView in MainActivity.
 */
package com.raltedex.browsit;

import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.raltedex.browsit.activities.AccountManagerActivity;
import com.raltedex.browsit.activities.MainActivity;
import com.raltedex.browsit.reddithandler.Account;
import com.raltedex.browsit.reddithandler.AccountManager;
import com.raltedex.browsit.reddithandler.RedditOAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AccountTest extends BrowsitTest {

    /**
     * Mode 0 is MODE_PRIVATE; this file holds the anonymous token, its expiry and the logged_in id
     * that the tests read and change.
     */
    private SharedPreferences preferences() {
        return am.getContext().getSharedPreferences("com.raltedex.browsit.preference_file_key", 0);
    }

    @Test
    public void signingInStoresTheAccountWithItsOwnDetailsAndAllItsSubreddits() throws Exception {
        // A redirect with a state that this app did not send is refused.
        AccountManagerActivity refused = Robolectric.buildActivity(AccountManagerActivity.class,
                redirect(RedditOAuth.authenticateUser(), "alice")).setup().get();
        // Signing bob in after the refused redirect shows the flow still works, while the refused
        // activity stays open and stores no alice.
        signIn("bob");
        assertFalse(refused.isFinishing());
        assertNull(am.getUser("alice"));
        // Clears the change flag, so the true at the end can only come from alice's sign-in.
        AccountManager.justChangedAccount();
        signIn("alice");
        Account alice = am.getUser("alice");
        // These are alice's values in DATA: link_karma 10, comment_karma 20, inbox_count 3.
        assertEquals(Arrays.asList(10, 20, 3), Arrays.asList(alice.getLink_karma(), alice.getComment_karma(), alice.getInbox_count()));
        // DATA lists pics, news, Cats, but the stored list comes back as Cats, news, pics, plain
        // string order in which capital C sorts before lower-case letters.
        assertEquals(Arrays.asList("Cats", "news", "pics"), am.getSubbreddits(alice.getId()));
        assertEquals(Arrays.asList("news"), am.getSubbreddits(am.getUser("bob").getId()));
        assertEquals("alice", am.getUsername());
        assertTrue(AccountManager.justChangedAccount());
        ListView pages = (ListView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.drawer_pages);
        // Four rows are "Frontpage" plus alice's three subreddits, with "Cats" first after it.
        assertEquals(4, pages.getCount());
        assertEquals("Cats", pages.getItemAtPosition(1));
    }

    @Test
    public void switchingAccountsUsesTheChosenTokenAndReloadsTheDrawer() throws Exception {
        // alice signs in last, so she is the current account when the manager opens.
        signIn("bob");
        signIn("alice");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Clears the flag set by the sign-ins, so the reload checked below comes only from the
        // switches made here.
        AccountManager.justChangedAccount();
        AccountManagerActivity manager = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
        RadioGroup radios = (RadioGroup) manager.findViewById(R.id.account_radios);
        // Three radios: one per stored account plus one more; the checked child 1 is the current
        // account, alice, and child 2 is bob.
        assertEquals(3, radios.getChildCount());
        assertTrue(((RadioButton) radios.getChildAt(1)).isChecked());
        radios.getChildAt(2).performClick();
        assertEquals("bob", am.getUsername());
        // Switching must also switch the token used for requests to bob's stored one.
        assertEquals(am.getUser("bob").getAccess_token(), am.getAccessToken());
        manager.findViewById(R.id.no_account_radio).performClick();
        assertFalse(am.isLoggedIn());
        String anonymous = am.getAccessToken();
        // With no account, requests use the anonymous token kept under "anon_access_token".
        assertEquals(preferences().getString("anon_access_token", null), anonymous);
        ListView pages = (ListView) main.get().findViewById(R.id.drawer_pages);
        // The drawer still shows alice's four pages, because it rebuilds only in onResume.
        assertEquals(4, pages.getCount());
        main.pause().resume();
        // The resume sees the change flag and rebuilds the drawer with "Frontpage" alone.
        assertEquals(1, pages.getCount());
        // onResume consumed the flag, so it now reads false.
        assertFalse(AccountManager.justChangedAccount());
    }

    @Test
    public void expiredTokensAreRefreshedAndStoredWithTheirExpiry() throws Exception {
        String anonymous = am.getAccessToken();
        // Two calls in a row return the same anonymous token, since the first has not expired.
        assertEquals(anonymous, am.getAccessToken());
        // Setting the stored expiry to now makes the next call treat the token as expired.
        preferences().edit().putInt("anon_access_expire", (int) (System.currentTimeMillis() / 1000)).commit();
        String renewed = am.getAccessToken();
        assertNotEquals(anonymous, renewed);
        // DATA's token_lifetime is 3600, so the new expiry lies more than 3500 seconds past now.
        assertTrue(preferences().getInt("anon_access_expire", 0) > System.currentTimeMillis() / 1000 + 3500);

        signIn("alice");
        Account alice = am.getAccount();
        // Expires alice's token now, so the overview request below has to renew it first.
        am.updateAccessToken(alice.getId(), alice.getAccess_token(), System.currentTimeMillis() / 1000);
        assertTrue(RedditOAuth.getUserOverview(am, "alice").contains("t3_p1"));
        Account refreshed = am.getAccount();
        assertNotEquals(alice.getAccess_token(), refreshed.getAccess_token());
        assertTrue(refreshed.getAccess_expire() > System.currentTimeMillis() / 1000 + 3500);
        // Renewal changes the token and expiry but keeps the same account id.
        assertEquals(alice.getId(), refreshed.getId());
        // refreshAccessToken renews even a token that is still valid.
        assertTrue(am.refreshAccessToken());
        assertNotEquals(refreshed.getAccess_token(), am.getAccount().getAccess_token());
    }

    @Test
    public void accountRulesForStaleIdsReplacedAccountsAndTheChangeFlag() throws Exception {
        // 42 matches no stored account, so updateRefreshToken resets the login to -1, no account.
        am.setLoggedInId(42);
        am.updateRefreshToken();
        assertFalse(am.isLoggedIn());
        assertEquals(-1, preferences().getInt("logged_in", 0));
        assertNull(am.getAccount());

        signIn("alice");
        int first = am.getUser("alice").getId();
        // Adding an account that already exists replaces it: one entry remains, under a new id,
        // with its three subreddits.
        assertTrue(am.addAcount(am.getUser("alice")));
        assertEquals(1, am.getUsers().size());
        assertNotEquals(first, am.getUsers().get(0).getId());
        assertEquals(3, am.getSubbreddits(am.getUsers().get(0).getId()).size());

        // changedAccounts sets the flag, which the next read reports and clears.
        AccountManager.changedAccounts();
        assertTrue(AccountManager.justChangedAccount());
        assertFalse(AccountManager.justChangedAccount());
    }
}
