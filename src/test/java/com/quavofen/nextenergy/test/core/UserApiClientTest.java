/*
 * Exercises UserApiClient against the cloud helper. It creates the user, updates it and reads it
 * back, then syncs it into UserAccountManager. It creates a service area, whose creator becomes
 * its first member, and locks, unlocks and removes that member. A second test checks that a user
 * missing in the cloud yields 404 and clears the cached record.
 */
package com.quavofen.nextenergy.test.core;

import app.api.HemsApi;
import app.core.client.account.sync.UserSyncTask;
import app.log.UserApiClient;
import app.parser.servicearea.ServiceAreaIdDefaultParser;

import com.quavofen.ecogenie.cloudapi.data.DeviceRegistration;
import com.quavofen.nextenergy.jsonparser.MemberJsonParser;
import com.quavofen.nextenergy.jsonparser.UserJsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job: UserApiClient and UserSyncTask create, update and get the user, and lock, unlock, list and
 * remove the members of a service area, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UserApiClientTest extends CoreTestBase {

    @Test
    public void userAndMembersAreManaged() throws Exception {
        signIn();
        UserApiClient client = new UserApiClient(uam().getCredentialsProvider());
        Map<String, String> user = new HashMap<>();
        user.put("email", EMAIL);
        user.put("username", "Ann");
        // The output pairs an HTTP-like status with the parsed user record.
        UserJsonParser.MiriLinUserOutput created = client.createUser(user);
        assertEquals(200, created.status());
        DeviceRegistration record = created.getData();
        // The record's getters carry user fields under other names: getToken holds the email and
        // getRegion holds the username.
        assertEquals(EMAIL, record.getToken());
        assertEquals("Ann", record.getRegion());
        // getUuid gives the identity that the member list and getUserId later report.
        String identity = record.getUuid();

        Map<String, String> change = new HashMap<>();
        change.put("username", "Annie");
        // Only the changed field is sent; the returned record already shows the new username.
        assertEquals("Annie", ((DeviceRegistration) client.updateUser(change).getData()).getRegion());
        // Reading the user again confirms that the update was stored.
        assertEquals("Annie", ((DeviceRegistration) client.getUser().getData()).getRegion());

        final UserJsonParser.MiriLinUserOutput[] synced = new UserJsonParser.MiriLinUserOutput[1];
        new UserSyncTask(app).setListener(output -> synced[0] = output).execute();
        waitFor(() -> synced[0] != null);
        // After the sync, the manager's cached record and user id match the cloud's.
        assertEquals("Annie", uam().getUserData().getRegion());
        assertEquals(identity, uam().getUserId());

        // Reply collects the asynchronous callback; ok() yields the created area's result.
        Reply<ServiceAreaIdDefaultParser.ServiceAreaIdDefaultResult> area = new Reply<>();
        HemsApi.createServiceArea(app, "J1A0000002", area);
        long areaId = area.ok().serviceAreaId;

        // The creator of the area is its only member and is allowed at first.
        List<MemberJsonParser.Member> members = client.listUsers(areaId).getData();
        assertEquals(identity, members.get(0).userID());
        assertTrue(members.get(0).allow());
        // Locking clears the member's allow flag; unlocking below sets it again.
        assertTrue(client.lockUser(String.valueOf(areaId), identity, null));
        assertFalse(((List<MemberJsonParser.Member>) client.listUsers(areaId).getData()).get(0).allow());
        assertTrue(client.unlockUser(String.valueOf(areaId), identity, null));
        assertTrue(((List<MemberJsonParser.Member>) client.listUsers(areaId).getData()).get(0).allow());
        // Removal empties the member list; the call after it returns false.
        assertTrue(client.removeUser(areaId, identity));
        assertTrue(((List<MemberJsonParser.Member>) client.listUsers(areaId).getData()).isEmpty());
        // a second removal finds no member
        assertFalse(client.removeUser(areaId, identity));
    }

    @Test
    public void anUnknownUserIsReportedAndClearsTheCachedRecord() throws Exception {
        signIn();
        // No createUser call came first, so the cloud has no record: status 404 and null data.
        UserJsonParser.MiriLinUserOutput missing = new UserApiClient(uam().getCredentialsProvider()).getUser();
        assertEquals(404, missing.status());
        assertNull(missing.getData());

        final UserJsonParser.MiriLinUserOutput[] synced = new UserJsonParser.MiriLinUserOutput[1];
        new UserSyncTask(app).setListener(output -> synced[0] = output).execute();
        waitFor(() -> synced[0] != null);
        assertEquals(404, synced[0].status());
        // A 404 from the sync clears the user record cached in the manager.
        assertNull(uam().getUserData());
    }
}
