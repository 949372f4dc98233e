/*
 * Calls HemsApi's static cloud methods after CoreTestBase's signIn and checks the parsed results
 * that each callback receives through a Reply. The first test chains calls that depend on each
 * other. The service area id from creation feeds the device, listing and invitation calls, and the
 * signed-in identity id is compared with the member list. An event put straight into the cloud's
 * store is read back as an OverBudgetEvent. The other tests check that an accessory update keeps
 * both timestamps, and that failures carry their status code, once from the reply body and once
 * from the HTTP status.
 */
package com.quavofen.nextenergy.test.core;

import app.api.HemsApi;
import app.api.parser.EmptyParser;
import app.config.AppConfig;
import app.parser.member.InvitationIdParser;
import app.parser.member.MemberListParser;
import app.parser.member.ServiceAreaListParser;
import app.parser.servicearea.ServiceAreaIdDefaultParser;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quavofen.ecogenie.cloudapi.data.AccessoryProfile;
import com.quavofen.ecogenie.cloudapi.data.CloudEvent;
import com.quavofen.ecogenie.cloudapi.data.GatewayFirmwareInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import com.quavofen.nextenergy.test.support.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job: HemsApi's cloud calls reach the cloud stand-in signed with credentials from the Cognito
 * stand-in, and their parsers build what the callers read.
 */
@RunWith(RobolectricTestRunner.class)
public class HemsApiTest extends CoreTestBase {

    /**
     * Gateway and accessory ids shared by the calls; the cloud keeps accessories and events under
     * both.
     */
    static final String GW = "J1A0000001";
    static final String ACC = "ACC-0001";

    @Test
    public void cloudCallsAreSignedAndTheirRepliesParsed() throws Exception {
        signIn();
        // The signed-in user's Cognito identity id, passed to listServiceAreas and expected as the
        // first member.
        String identity = uam().getCredentialsProvider().getIdentityId();

        Reply<ServiceAreaIdDefaultParser.ServiceAreaIdDefaultResult> created = new Reply<>();
        HemsApi.createServiceArea(app, GW, created);
        // Every later area call uses this id, so creation has to succeed first.
        int areaId = created.ok().serviceAreaId.intValue();
        Reply<Void> added = new Reply<>();
        HemsApi.addDeviceToServiceArea(app, areaId, GW, added);
        added.ok();

        Reply<ServiceAreaListParser.ServiceAreaList> areas = new Reply<>();
        HemsApi.listServiceAreas(app, identity, areas);
        ServiceAreaListParser.ServiceAreaList list = areas.ok();
        assertEquals(1, list.serviceAreas.size());
        assertEquals(areaId, list.serviceAreas.get(0).serviceAreaId);
        // The gateway added two calls earlier is listed inside the area by its uuid.
        assertEquals(GW, list.serviceAreas.get(0).devices.get(0).uuid);

        Reply<InvitationIdParser.InvitationId> invited = new Reply<>();
        HemsApi.inviteMember(app, areaId, "bob@example.com", invited);
        int invitationId = invited.ok().invitationId;
        Reply<MemberListParser.MemberList> members = new Reply<>();
        HemsApi.getServiceAreaMembers(app, areaId, members);
        MemberListParser.MemberList memberList = members.ok();
        assertEquals(identity, memberList.members.get(0).userId);
        // The member list holds both the signed-in user and the invitation made above.
        assertEquals(invitationId, memberList.invitations.get(0).invitationId);

        Reply<Void> accessoryAdded = new Reply<>();
        HemsApi.addAccessory(app, GW, ACC, "Meter", "SmartMeter", accessoryAdded);
        accessoryAdded.ok();
        Reply<AccessoryProfile> accessory = new Reply<>();
        HemsApi.getAccessory(app, GW, ACC, accessory);
        // The name given to addAccessory comes back from getAccessory.
        assertEquals("Meter", accessory.ok().accessoryName);

        // an over-budget event: the trigger becomes an OverBudgetEvent carrying the budget
        JsonObject budget = new JsonObject();
        budget.addProperty("value", 100);
        budget.addProperty("unit", "JPY");
        JsonObject period = new JsonObject();
        period.addProperty("begin", 1000L);
        period.addProperty("end", 2000L);
        budget.add("period", period);
        JsonObject trigger = new JsonObject();
        trigger.addProperty("trigger_reason", "over_budget");
        trigger.addProperty("timestamp", 1500L);
        trigger.add("budget", budget);
        JsonArray triggers = new JsonArray();
        triggers.add(trigger);
        JsonObject event = new JsonObject();
        event.addProperty("id", 7);
        event.addProperty("timestamp", 1500L);
        event.addProperty("accessory_uid", ACC);
        event.addProperty("gateway_uid", GW);
        event.addProperty("srv_type", "288");
        event.addProperty("char_type", "E0");
        event.addProperty("value", "123.4");
        event.add("trigger", triggers);
        // Stored directly in the cloud under the gateway, then fetched for the range 0 to 5000,
        // which holds the 1500 timestamp.
        standIns.cloud.addEvent(GW, event);
        Reply<List<CloudEvent>> events = new Reply<>();
        HemsApi.getEvents(app, GW, ACC, 0, 5000, events);
        List<CloudEvent> found = events.ok();
        assertEquals(1, found.size());
        CloudEvent.Event detail = found.get(0).getData()[0];
        assertTrue(detail instanceof CloudEvent.OverBudgetEvent);
        // The budget value 100 is read back as the amount.
        assertEquals(100, ((CloudEvent.OverBudgetEvent) detail).getValue().getAmount());

        TestSupport.offerFirmware(standIns, GW, "cube-fw", "3.2.7", "http://127.0.0.1/fw.bin");
        Reply<GatewayFirmwareInfo> firmware = new Reply<>();
        HemsApi.getOtaInfo(app, GW, firmware);
        // The version offered above is what getOtaInfo parses out.
        assertEquals("3.2.7", firmware.ok().getFirmwareVersion());
    }

    @Test
    public void anUpdatedAccessoryKeepsBothItsTimes() throws Exception {
        signIn();
        Reply<Void> added = new Reply<>();
        HemsApi.addAccessory(app, GW, ACC, "Meter", "SmartMeter", added);
        added.ok();
        Reply<EmptyParser> updated = new Reply<>();
        HemsApi.updateAccessory(app, GW, ACC, "Meter 2", updated);
        updated.ok();
        Reply<AccessoryProfile> accessory = new Reply<>();
        HemsApi.getAccessory(app, GW, ACC, accessory);
        AccessoryProfile profile = accessory.ok();
        // Neither time may be null after the rename.
        assertNotNull(profile.createdTime);
        assertNotNull(profile.modifiedTime);
    }

    @Test
    public void failuresReachTheCallerWithTheirStatus() throws Exception {
        signIn();
        // the body reports the failure
        Reply<Void> deleted = new Reply<>();
        // No invitation exists in this test, so 999 matches none and the cloud reports 404 in the
        // body.
        HemsApi.deleteInvitation(app, 999, deleted);
        deleted.await();
        assertEquals(404, deleted.status);

        // the HTTP status reports it
        AppConfig.apiGatewayUrl = standIns.cloud.officialUrl().replace("/prod/", "/nostage/");
        Reply<Void> renamed = new Reply<>();
        HemsApi.renameDevice(app, GW, "Home", renamed);
        renamed.await();
        assertEquals(404, renamed.status);
    }
}
