/*
 * Runs account and cloud calls through the app's UserAccountManager and HemsApi against the
 * servers that StandIns.startAll brings up. setUp drops the account singleton, makes a fresh one
 * for this Application and adds two users; tearDown clears the auth state and stops the servers.
 * signIn authenticates through TestSupport and installs the session, and signInWithCloudUser also
 * creates the cloud user record. Result waits on the main looper for a HemsApi answer and turns a
 * failure into an AssertionError. The tests cover sign-in, sign-up confirmation, an electricity
 * plan written and read back, and an invitation accepted by the invitee.
 */
package com.quavofen.nextenergy.test.standins;

import android.content.Context;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.SignUpResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.account.session.UserAccountManager;
import app.api.HemsApi;
import app.electricity.plan.ElectricityPlanFactory;
import app.electricity.plan.RatePlan;
import app.log.UserApiClient;
import app.parser.member.DeviceListParser.DeviceList;
import app.parser.member.InvitationIdParser.InvitationId;
import app.parser.member.MemberListParser.MemberList;
import app.parser.member.ServiceAreaListParser.ServiceAreaList;
import app.parser.servicearea.ServiceAreaIdDefaultParser.ServiceAreaIdDefaultResult;

import com.quavofen.nextenergy.test.support.TestSupport;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The sign-in, sign-up and cloud jobs through the app's own UserAccountManager (its
 * CognitoClientManager pool and credentials) and HemsApi, against the stand-ins in stubs/servers.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountAndCloudJobsTest {

    private StandIns standIns;
    private Context context;
    private UserAccountManager account;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.startAll();
        context = RuntimeEnvironment.getApplication();
        // The singleton outlives a test's application; start from one made for this one.
        TestSupport.dropSingletons("app.account.session.UserAccountManager");
        account = UserAccountManager.getInstance(context);
        // The first argument is what the session later reports as its username ("owner-1");
        // sign-in itself uses the e-mail.
        standIns.cognito.addUser("owner-1", "owner@example.com", "Owner1234", true);
        standIns.cognito.addUser("guest-1", "guest@example.com", "Guest1234", true);
    }

    @After
    public void tearDown() {
        account.clearAuthState();
        standIns.stopAll();
    }

    /** Signs in as IntroActivity does: the pool's user by e-mail, the password, then setSession. */
    private Object signIn(String email, final String password) {
        // The outcome is a session, an exception or a challenge marker; only a session is
        // installed, so a failed attempt leaves the account's session as it was.
        Object outcome = TestSupport.authenticate(account.getUserPool(), email, password);
        if (outcome instanceof CognitoUserSession) {
            account.setSession((CognitoUserSession) outcome);
        }
        return outcome;
    }

    /** Signs in and creates the cloud user record, as the sign-up flow's CreateUserTask does. */
    private void signInWithCloudUser(String email, String password) throws Exception {
        // Cleared first because the invitation test calls this twice in a row, and the second user
        // must not keep the first one's session.
        account.clearAuthState();
        assertTrue(signIn(email, password) instanceof CognitoUserSession);
        // Uses the credentials of the session just installed, so the record is created for this
        // signed-in user.
        new UserApiClient(account.getCredentialsProvider()).createUser(TestSupport.userRecord(email, email));
    }

    private static class Result<T> extends TestSupport.Reply<T> {
        /** Runs the main looper (where HemsApi answers) until the call has answered. */
        T await() throws InterruptedException {
            // awaitIdle runs only what is due and leaves the looper's clock alone; an error from
            // onFailure is rethrown, so a cloud failure fails the test here instead of returning
            // null data.
            TestSupport.awaitIdle("answer", 10_000, () -> done);
            if (error != null) {
                throw new AssertionError(error);
            }
            return data;
        }
    }

    @Test
    public void signInGivesAValidSessionAndAWrongPasswordIsRefused() {
        // The wrong password ends in NotAuthorizedException, and isSignedIn stays false because
        // signIn never reached setSession.
        assertTrue(signIn("owner@example.com", "Wrong1234") instanceof NotAuthorizedException);
        assertFalse(account.isSignedIn());

        assertTrue(signIn("owner@example.com", "Owner1234") instanceof CognitoUserSession);
        assertTrue(account.isSignedIn());
        // The session reports the pool username given to addUser, not the e-mail used to sign in.
        assertEquals("owner-1", account.getSession().getUsername());
    }

    @Test
    public void signUpIsConfirmedOnlyWithTheMailedCode() {
        CognitoUserAttributes attributes = new CognitoUserAttributes();
        attributes.addAttribute("email", "new@example.com");
        final Object[] outcome = new Object[1];
        // outcome is read straight after each call with no wait, so these checks rely on the
        // handlers being called before the call returns.
        account.getUserPool().signUp("uuid-new", "Newuser123", attributes, null, new SignUpHandler() {
            @Override
            public void onSuccess(CognitoUser user, SignUpResult result) {
                outcome[0] = result.getUserConfirmed();
            }

            @Override
            public void onFailure(Exception exception) {
                outcome[0] = exception;
            }
        });
        // getUserConfirmed is false: the new user exists but still needs the mailed code.
        assertEquals(false, outcome[0]);

        GenericHandler confirm = new GenericHandler() {
            @Override
            public void onSuccess() {
                outcome[0] = "confirmed";
            }

            @Override
            public void onFailure(Exception exception) {
                outcome[0] = exception;
            }
        };
        // A wrong code must fail with CodeMismatchException; the code issued for this e-mail is
        // then taken from standIns.cognito and must succeed.
        account.getUserPool().getUser("uuid-new").confirmSignUp("000000x", false, confirm);
        assertTrue(outcome[0] instanceof CodeMismatchException);
        account.getUserPool().getUser("uuid-new").confirmSignUp(standIns.cognito.confirmationCode("new@example.com"), false, confirm);
        assertEquals("confirmed", outcome[0]);

        // Signing in by e-mail works once the sign-up has been confirmed.
        assertTrue(signIn("new@example.com", "Newuser123") instanceof CognitoUserSession);
    }

    @Test
    public void electricityPlanWrittenToTheAccessoryIsReadBack() throws Exception {
        signInWithCloudUser("owner@example.com", "Owner1234");
        // The 1 and the 15 come back as planId and billingDay below; the start capacity is
        // compared with whatever the plan holds, not with a literal.
        RatePlan plan = ElectricityPlanFactory.createPlan(context, 1, 40, 15);

        Result<Void> added = new Result<>();
        // The accessory must exist on gw-1 before its plan is written, so each call is awaited
        // before the next starts.
        HemsApi.addAccessory(context, "gw-1", "meter-1", "Meter", "smart_meter", added);
        added.await();
        Result<app.api.parser.EmptyParser> saved = new Result<>();
        HemsApi.updateElectricityPlan(context, "gw-1", "meter-1", "Meter", plan, saved);
        saved.await();

        Result<RatePlan> read = new Result<>();
        HemsApi.getElectricityPlan(context, "gw-1", "meter-1", read);
        RatePlan back = read.await();
        assertEquals(1, back.getPlanId());
        assertEquals(plan.getStartCapacity(), back.getStartCapacity());
        assertEquals(15, back.getBillingDay());
    }

    @Test
    public void invitationSentByTheOwnerIsAcceptedByTheInvitee() throws Exception {
        // The guest signs in first only to get a cloud record; the owner's sign-in then replaces
        // that session, so the owner owns everything created next.
        signInWithCloudUser("guest@example.com", "Guest1234");
        signInWithCloudUser("owner@example.com", "Owner1234");
        Result<ServiceAreaIdDefaultResult> area = new Result<>();
        HemsApi.createServiceArea(context, "gw-1", area);
        // The id returned for the new area keys every later call in this test.
        int areaId = area.await().serviceAreaId.intValue();
        Result<Void> device = new Result<>();
        HemsApi.addDeviceToServiceArea(context, areaId, "gw-1", device);
        device.await();
        Result<InvitationId> invited = new Result<>();
        HemsApi.inviteMember(context, areaId, "guest@example.com", invited);
        int invitationId = invited.await().invitationId;

        // Switches users: cleared, then signed in as the guest so that HemsApi acts with the
        // guest's credentials.
        account.clearAuthState();
        assertTrue(signIn("guest@example.com", "Guest1234") instanceof CognitoUserSession);
        Result<ServiceAreaList> pending = new Result<>();
        // The guest's identity id selects whose areas and pending invitations are listed; the
        // first pending invitation must be the owner's.
        HemsApi.listServiceAreas(context, account.getCredentialsProvider().getIdentityId(), pending);
        assertEquals(invitationId, pending.await().invitations.get(0).invitationId);
        Result<DeviceList> accepted = new Result<>();
        HemsApi.replyInvitation(context, invitationId, true, accepted);
        // Accepting answers with the area's devices, and there is one: gw-1, added above.
        assertEquals(1, accepted.await().devices.size());

        Result<MemberList> members = new Result<>();
        HemsApi.getServiceAreaMembers(context, areaId, members);
        boolean guestIsMember = false;
        for (MemberList.Member m : members.await().members) {
            // ORs over all members, so the guest may appear anywhere in the list.
            guestIsMember |= "guest@example.com".equals(m.email);
        }
        assertTrue(guestIsMember);
    }
}
