/*
 * Keeps the current user's associations: a cache of AssociatedCube objects with their accessories
 * loaded from AssociateDatabase, plus pass-through access to its cube, accessory, service-area,
 * invitation, event, VideoRecordDao and rate-plan tables, most keyed by currentUserId. initialize
 * must run first, since getInstance only returns the field it sets; changeUser then swaps the user
 * and rebuilds the cache. instanceLock guards the cache and the user switch, cubeLock accessory
 * row writes, and listenersLock the listener list. Listener callbacks are posted to the main
 * looper.
 */
package app.model;

import android.content.Context;
import android.os.Handler;

import androidx.lifecycle.LiveData;

import app.account.session.UserAccountManager;
import app.gateway.manager.GatewayManager;
import app.log.AppLog;
import app.parser.member.ServiceAreaListParser;

import com.quavofen.ecogenie.associate.db.AssociateDatabase;
import com.quavofen.ecogenie.cloudapi.parser.share.data.InvitationData;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.parser.xmlparser.AssociationXmlParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class AssociationManager {
	/**
	 * Held by saveAccessory and removeAccessory so those two methods do not run their accessory
	 * writes at the same time.
	 */
	private static final Object cubeLock = new Object();
	/**
	 * Taken by loadAssociatedCubes, removeCube, leaveCube, changeUser, findCubeById and
	 * saveGateway around the cache.
	 */
	private static final Object instanceLock = new Object();
	private static AssociationManager instance;
	private final Object listenersLock;
	/**
	 * Null until the first load, and again briefly inside changeUser; holds only the cubes of the
	 * user it was loaded for.
	 */
	private List<AssociatedCube> associatedCubes;
	private String currentUserId;
	private AssociateDatabase database;
	private final Handler handler;
	private Context context;
	private List<AssociationManager.AssociationListener> listeners;

	/**
	 * Private, so instances come only from initialize. Keeping the application context avoids
	 * holding on to the caller's context. The handler on the main looper makes listener callbacks
	 * run on the main thread.
	 */
	private AssociationManager(Context context) {
		this.currentUserId = "";
		this.listenersLock = new Object();
		this.database = AssociateDatabase.getAssociateDatabase(context);
		this.context = context.getApplicationContext();
		this.handler = new Handler(context.getMainLooper());
		this.listeners = new ArrayList(0);
	}

	/**
	 * Returns null until initialize has run; Accessory and AssociatedCube call it to save rows.
	 */
	static AssociationManager getInstance() { return instance;}

	/**
	 * Builds the cache only when it is null, so repeat calls do nothing; each stored cube gets its
	 * accessory rows through setAccessories before being cached.
	 */
	private void loadAssociatedCubes(String userId) {
		synchronized (instanceLock) {
			if (this.associatedCubes == null) {
				AppLog.debugTagged(" AssociationManager", "initAssociatedCubes");
				this.associatedCubes = new ArrayList();
				List<AssociatedCube> list = AssociationManager.this.database.getCubeDao().queryAssociated(userId);
				for(AssociatedCube associatedCube : list) {
					AppLog.debugTagged(" AssociationManager", "associatedCube: " + associatedCube.uuid);
					associatedCube.setAccessories(AssociationManager.this.database.getAccessoryDao().queryByCube(associatedCube.uuid));
					this.associatedCubes.add(associatedCube);
				}
			}
		}
		AppLog.debugTagged(" AssociationManager", "user: " + userId + ", initAssociatedCubes complete tempcubes size: " + this.associatedCubes.size());
	}

	/**
	 * Service area 0 is the serviceAreaId a new AssociatedCube starts with.
	 */
	public List<AssociatedCube> listCubes() {
		return this.database.getCubeDao().queryByServiceArea(this.currentUserId, 0);
	}

	/**
	 * Collects every cube uuid and accessory hostId of the user first, then deletes the user's
	 * invitation, service-area and cube rows, then the rows keyed by those ids. The in-memory
	 * cache is not touched.
	 */
	public void removeUser(String userId) {
		List<AssociatedCube> associatedCubes = this.database.getCubeDao().queryAssociated(userId);
		List<String> uuidList = new ArrayList(0);
		List<String> stringList = new ArrayList(0);
		for(AssociatedCube associatedCube : associatedCubes) {
			uuidList.add(associatedCube.uuid);
			for (Accessory accessory : this.database.getAccessoryDao().queryByCube(associatedCube.uuid)) {
				stringList.add(accessory.hostId);
			}
		}
		this.database.getShareInvitationDao().deleteByUser(userId);
		this.database.getServiceAreaDao().deleteByUser(userId);
		this.database.getCubeDao().deleteByUser(userId);
		for (String uuid : uuidList) {
			this.database.getCharacteristicDao().delete(uuid);
			this.database.getCubeEventDao().delete(uuid);
			this.database.getVideoRecordDao().delete(uuid);
		}
		for (String hostId : stringList) {
			this.database.getCharacteristicDao().delete(hostId);
			this.database.getElectricityPlanDao().delete(hostId);
			this.database.getAccessoryDao().delete(hostId);
		}
	}

	@Deprecated
	public Accessory findAccessoryByUuid(String uuid) {
		for (AssociatedCube associatedCube : this.getCachedCubes()) {
			if (associatedCube == null) continue;
			for (Accessory accessory : associatedCube.getAccessories()) {
				if (!accessory.hostId.equals(uuid)) continue;
				return accessory;
			}
		}
		return null;
	}

	public void markRepliesRead() {
		this.database.getShareInvitationDao().changeStatus(this.currentUserId, Invitation.InvitationStatus.NEED_REPLY_NOT_READ, Invitation.InvitationStatus.NEED_REPLY);
	}

	public AssociatedCube getCube(String uuid) {
		return this.database.getCubeDao().query(this.currentUserId, uuid);
	}

	public ServiceAreaInfo getServiceArea(String gatewayId) {
		return this.database.getServiceAreaDao().query(this.currentUserId, gatewayId);
	}

	public int countMessages(String deviceId) {
		return this.database.getCubeEventDao().count(deviceId);
	}

	/**
	 * Package-private; AssociatedCube calls it while holding its own monitor, so the lock order
	 * there is cube, then cubeLock.
	 */
	void removeAccessory(String uuid) {
		synchronized (cubeLock) {
			this.database.getAccessoryDao().delete(uuid);
		}
	}

	/**
	 * Deletes the row first, then, for a cached cube of the current user, deletes its accessory
	 * rows through removeAllAccessories and drops it. A uuid absent from the cache only loses its
	 * row. Lock order is instanceLock, cube, cubeLock.
	 */
	public void removeCube(String uuid) {
		synchronized (instanceLock) {
			this.database.getCubeDao().delete(this.currentUserId, uuid);
			Iterator<AssociatedCube> iterator = this.associatedCubes.iterator();
			while (iterator.hasNext()) {
				AssociatedCube associatedCube = iterator.next();
				if (!associatedCube.userId.equals(this.currentUserId)) continue;
				if (!associatedCube.uuid.equals(uuid)) continue;
				associatedCube.removeAllAccessories();
				iterator.remove();
				break;
			}
		}
	}

	/**
	 * Clears the stored token instead of deleting the row, and removes the cube from the cache
	 * while keeping its accessory rows. saveGateway caches only cubes with a non-empty token, so a
	 * later save with an empty token does not bring it back.
	 */
	public void leaveCube(String uuid) {
		synchronized (instanceLock) {
			this.database.getCubeDao().updateAuthToken(uuid, this.currentUserId, "");
			Iterator<AssociatedCube> iterator = this.associatedCubes.iterator();
			while (iterator.hasNext()) {
				AssociatedCube associatedCube = iterator.next();
				if (!associatedCube.userId.equals(this.currentUserId)) continue;
				if (!associatedCube.uuid.equals(uuid)) continue;
				iterator.remove();
				break;
			}
		}
	}

	/**
	 * Returns false and keeps the cache when userId is already current; otherwise nulls the cache
	 * so loadAssociatedCubes rebuilds it. userId must be non-null.
	 */
	public boolean changeUser(String userId) {
		synchronized (instanceLock) {
			if (!userId.equals(this.currentUserId)) {
				this.currentUserId = userId;
				this.associatedCubes = null;
				this.loadAssociatedCubes(userId);
				return true;
			}
			return false;
		}
	}

	/**
	 * Creates the singleton on the first call only, so later calls ignore their context. The user
	 * comes from UserAccountManager when it reports a non-null id. Every call then asks for a
	 * cache load, which does nothing once the cache exists.
	 */
	public static AssociationManager initialize(Context context) {
		if (instance == null) {
			instance = new AssociationManager(context);
			String userId = UserAccountManager.getInstance(context).getUserId();
			if (userId != null && !userId.equals(instance.currentUserId)) {
				instance.currentUserId = userId;
			}
		}
		instance.loadAssociatedCubes(instance.currentUserId);
		return instance;
	}

	/**
	 * Listeners run on the main thread under listenersLock, so addListener and removeListener wait
	 * while callbacks run; null entries are skipped.
	 */
	private void notifyListeners() {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (listenersLock) {
					for (AssociationManager.AssociationListener listener : listeners) {
						if (listener != null) {
							listener.onCubesChanged();
						}
					}
				}
			}
		});
	}

	public List<AssociatedCube> getCubesForUser() {
		return this.database.getCubeDao().queryAll(this.currentUserId);
	}

	/**
	 * Collects the invitationId of each given invitation for deleteExcept.
	 */
	public void markInvitationsHandled(List<Invitation> invitations) {
		List<Integer> integerList = new ArrayList(invitations.size());
		for (Invitation invitation : invitations) {
			integerList.add(invitation.invitationId);
		}
		// The ids go to deleteExcept for the current user with the same three statuses that
		// listInvitations and updateInvitationStatus use.
		this.database.getShareInvitationDao().deleteExcept(this.currentUserId, integerList, this.toStatusList(Invitation.InvitationStatus.INVITING, Invitation.InvitationStatus.REJECT, Invitation.InvitationStatus.EXPIRED));
	}

	public EventMessage getMessage(String messageId) {
		return this.database.getCubeEventDao().query(messageId);
	}

	/**
	 * Linear scan by exact uuid, returning null when absent; the cache must already be loaded.
	 */
	public AssociatedCube findCubeById(String cubeId) {
		synchronized (instanceLock) {
			for (AssociatedCube associatedCube : this.associatedCubes) {
				if (!associatedCube.uuid.equals(cubeId)) continue;
				return associatedCube;
			}
			return null;
		}
	}

	/**
	 * For each area, queues a ServiceAreaInfo with areaName null, renames devices already stored
	 * as cubes, hands unknown ones to GatewayManager.addUnpairedGateway, and records each device's
	 * area through setCubeServiceArea. It then stores the areas, keeps only the listed area rows
	 * and deletes the gateways of cubes lying elsewhere.
	 */
	public void saveServiceAreas(ServiceAreaListParser.ServiceAreaList serviceAreaList) {
		ArrayList<Integer> arrayList = new ArrayList<>(0);
		ArrayList<ServiceAreaInfo> arrayList2 = new ArrayList<>(0);
		for (ServiceAreaListParser.ServiceAreaList.ServiceArea serviceArea : serviceAreaList.serviceAreas) {
			ServiceAreaInfo config = new ServiceAreaInfo();
			config.userId = this.currentUserId;
			config.serviceAreaId = serviceArea.serviceAreaId;
			config.areaName = null;
			config.ownerName = serviceArea.ownerName;
			config.memberCount = serviceArea.memberCount;
			config.accessRole = serviceArea.userRoleId;
			AppLog.debugTagged(" AssociationManager", "ServiceAreaInfo: \n"
					+ "userId: " + config.userId + "\n"
					+ "serviceAreaId: " + config.serviceAreaId + "\n"
					+ "areaName: " + config.areaName + "\n"
					+ "ownerName: " + config.ownerName + "\n"
					+ "memberCunt: " + config.memberCount + "\n"
					+ "accessRole: " + config.accessRole);
			arrayList2.add(config);
			for (ServiceAreaListParser.ServiceAreaList.ServiceAreaDevice deviceInfo : serviceArea.devices) {
				AssociatedCube associatedCube = this.database.getCubeDao().query(this.currentUserId, deviceInfo.uuid);
				if (associatedCube == null) {
					AppLog.debugTagged(" AssociationManager", "Add ServiceArea(" + config.serviceAreaId + ") deviceInfo\n"
							+ "\t\tDevice name: " + deviceInfo.name + "\n"
							+ "\t\tDevice uuid: " + deviceInfo.uuid
					);
					GatewayManager.getInstance(this.context).addUnpairedGateway(deviceInfo);
				} else {
					AppLog.debugTagged(" AssociationManager", "Update Cube[" + deviceInfo.uuid + "] name to [" + deviceInfo.name + "]");
					// renameCube changes only cached cubes, so a cube stored only as a row keeps
					// its old name here.
					this.renameCube(deviceInfo.uuid, deviceInfo.name);
				}
				this.setCubeServiceArea(deviceInfo.uuid, serviceArea.serviceAreaId);
			}
		}
		this.database.getServiceAreaDao().insertAll(arrayList2);
		for (ServiceAreaInfo config : arrayList2) {
			arrayList.add(config.serviceAreaId);
		}
		this.database.getServiceAreaDao().deleteExcept(this.currentUserId, arrayList);
		// E.g. with areas 7 and 9, area rows other than 7 and 9 go to deleteExcept above;
		// appending 0 here means only cubes outside areas 0, 7 and 9 are deleted as gateways.
		arrayList.add(0);
		List<String> uuids = this.database.getCubeDao().queryUuidsOutside(this.currentUserId, arrayList);
		for (String string : uuids) {
			GatewayManager.getInstance(this.context).deleteGateway(string, true);
		}
	}

	public void setCurrentServiceArea(int currentServiceArea) {
		this.database.getServiceAreaDao().setCurrent(this.currentUserId, currentServiceArea);
	}

	public List<Invitation> getInvitations() {
		return this.database.getShareInvitationDao().queryByStatus(this.currentUserId, this.toStatusList(Invitation.InvitationStatus.NEED_REPLY_NOT_READ, Invitation.InvitationStatus.NEED_REPLY));
	}

	public void updateInvitationStatus(int sequence) {
		this.database.getShareInvitationDao().updateStatus(this.currentUserId, sequence, this.toStatusList(Invitation.InvitationStatus.INVITING, Invitation.InvitationStatus.REJECT, Invitation.InvitationStatus.EXPIRED));
	}

	public void saveCubeStatuses(List<Booking> bookings) {
		this.database.getVideoRecordDao().insertAll(bookings);
	}

	/**
	 * Returns the cache list itself without instanceLock, so callers see later changes and iterate
	 * it unguarded.
	 */
	public List<AssociatedCube> getCachedCubes() {
		return this.associatedCubes;
	}

	public List<AssociatedCube> getCubesInServiceArea(int serviceAreaId) {
		AppLog.debugTagged(" AssociationManager", "UserID: " + currentUserId + "  serviceAreaId: " + serviceAreaId);
		return AssociationManager.this.database.getCubeDao().queryByServiceArea(this.currentUserId, serviceAreaId);
	}

	/**
	 * Copies the statuses into a new list; no arguments give an empty list.
	 */
	private List<Invitation.InvitationStatus> toStatusList(Invitation.InvitationStatus ... statuses) {
		ArrayList<Invitation.InvitationStatus> arrayList = new ArrayList<>(statuses.length);
		arrayList.addAll(Arrays.asList(statuses));
		return arrayList;
	}

	/**
	 * Package-private; AssociatedCube.updateNameAndCapability calls it, and renameCube and
	 * setCubeServiceArea use the same insert to rewrite existing cubes.
	 */
	void saveCube(AssociatedCube associatedCube) {
		this.database.getCubeDao().insert(associatedCube);
	}

	/**
	 * Reuses the cached cube, or else the stored row for this user and uuid when one exists, so
	 * unset columns keep their values. gateway.auth must be non-null. Only cubes with a non-empty
	 * token enter the cache, and a cube already cached is not added again.
	 */
	private void saveGateway(String cubeRole, GenericNDGateway gateway) {
		synchronized (instanceLock) {
			// findCubeById takes instanceLock again, which works because Java monitors are
			// reentrant.
			AssociatedCube cachedCube = this.findCubeById(gateway.device_uid);
			AssociatedCube associatedCube = cachedCube != null ? cachedCube : this.database.getCubeDao().query(this.currentUserId, gateway.device_uid);
			if (associatedCube == null) {
				associatedCube = new AssociatedCube();
			}
			// A cached cube is changed in place, so other holders of that object see the new
			// values at once; serviceAreaId and the accessory list keep their values.
			associatedCube.userId = this.currentUserId;
			associatedCube.role = cubeRole;
			associatedCube.authToken = gateway.auth;
			associatedCube.name = gateway.device_name;
			associatedCube.uuid = gateway.device_uid;
			associatedCube.deviceType = gateway.device_type;
			associatedCube.capabilityFlag = gateway.capability_flag;
			this.saveCube(associatedCube);
			this.database.getCubeDao().updateAuthToken(associatedCube.uuid, associatedCube.userId, associatedCube.authToken);
			if (!associatedCube.authToken.equals("") && cachedCube == null) {
				this.associatedCubes.add(associatedCube);
			}
		}
	}

	public void deleteCubeStatus(String cubeId) {
		this.database.getVideoRecordDao().delete(cubeId);
	}

	public LiveData<Booking> observeCubeStatus(String cubeId, String eventType) {
		return this.database.getVideoRecordDao().observe(cubeId, eventType);
	}

	/**
	 * Does nothing when the cube is not cached; otherwise renames the cached object and writes it
	 * back.
	 */
	public void renameCube(String cubeId, String name) {
		AssociatedCube associatedCube = this.findCubeById(cubeId);
		if (associatedCube == null) return;
		associatedCube.name = name;
		this.database.getCubeDao().insert(associatedCube);
	}

	/**
	 * markInvitationsHandled runs only for a non-empty list, but listeners are notified even for
	 * an empty one.
	 */
	public void completeInvitations(List<Invitation> invitations) {
		this.database.getShareInvitationDao().updateAll(invitations);
		if (invitations.size() > 0) {
			this.markInvitationsHandled(invitations);
		}
		this.notifyListeners();
	}

	public void deleteInvitation(int sequence) {
		this.database.getShareInvitationDao().delete(sequence);
		this.notifyListeners();
	}

	void saveAccessory(Accessory accessory) {
		synchronized (cubeLock) {
			this.database.getAccessoryDao().insert(accessory);
		}
	}

	public LiveData<Integer> observeUnreadCount() {
		return this.database.getCubeEventDao().observeUnreadCount();
	}

	@Deprecated
	public int countInvitations(Invitation.InvitationStatus ... statuses) {
		return this.database.getShareInvitationDao().queryByStatus(this.currentUserId, this.toStatusList(statuses)).size();
	}

	/**
	 * The token is stored on the caller's gateway object itself before saving with the
	 * association's role.
	 */
	public void applyAssociation(AssociationXmlParser.Association associated, GenericNDGateway dev) {
		dev.auth = associated.auth_token;
		this.saveGateway(associated.role, dev);
	}

	/**
	 * Looks up the cube by the device's host ID in the cache, then the accessory whose hostId
	 * equals the device's ID, the mapping fromNDAccessory uses; null when either is missing.
	 */
	public Accessory findAccessory(NDAccessory ndAccessory) {
		AssociatedCube cube = this.findCubeById(ndAccessory.getHostID());
		if(cube != null) {
			Iterator accessories = cube.getAccessories().iterator();

			while(accessories.hasNext()) {
				Accessory accessory = (Accessory)accessories.next();
				if(accessory.hostId.equals(ndAccessory.getID())) {
					return accessory;
				}
			}
		}
		return null;
	}

	public List<Invitation> listInvitations(int level) {
		return this.database.getShareInvitationDao().query(this.currentUserId, level, this.toStatusList( Invitation.InvitationStatus.INVITING, Invitation.InvitationStatus.REJECT, Invitation.InvitationStatus.EXPIRED));
	}

	private void notifyInvitation(final Invitation invitation) {
		// Takes the list reference when posting; it is the same object addListener changes, so
		// listeners added before the post runs are called too.
		final List<AssociationListener> aListeners = listeners;
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (AssociationManager.this.listenersLock) {
					for (AssociationManager.AssociationListener listener : aListeners) {
						if (listener != null) {
							listener.onInvitationReceived(invitation);
						}
					}
				}
			}
		});
	}

	public void saveServiceArea(ServiceAreaInfo serviceArea) {
		this.database.getServiceAreaDao().insert(serviceArea);
	}

	/**
	 * Each received invitation is stored for the current user as NEED_REPLY_NOT_READ, then its id
	 * goes to deleteExcept with the two reply statuses; e.g. ids 4 and 5 arriving are the kept
	 * ones. An empty list instead deletes every row in those two statuses.
	 */
	public void saveInvitations(ServiceAreaListParser.ServiceAreaList serviceAreaList) {
		if (serviceAreaList.invitations.size() > 0) {
			ArrayList<Invitation> arrayList = new ArrayList<>(serviceAreaList.invitations.size());
			ArrayList<Integer> arrayList2 = new ArrayList<>(serviceAreaList.invitations.size());
			for (InvitationData invitationData : serviceAreaList.invitations) {
				Invitation invitation = new Invitation();
				invitation.invitationId = invitationData.invitationId;
				invitation.serviceAreaId = invitationData.serviceAreaId;
				invitation.userId = this.currentUserId;
				invitation.ownerName = invitationData.ownerName;
				invitation.userRoleId = invitationData.userRoleId;
				invitation.deviceNames = invitationData.deviceNames;
				invitation.status = Invitation.InvitationStatus.NEED_REPLY_NOT_READ;
				arrayList.add(invitation);
				arrayList2.add(invitation.invitationId);
			}
			this.database.getShareInvitationDao().insertAll(arrayList);
			Invitation.InvitationStatus[] invitationStatuses = new Invitation.InvitationStatus[]{Invitation.InvitationStatus.NEED_REPLY_NOT_READ, Invitation.InvitationStatus.NEED_REPLY};
			this.database.getShareInvitationDao().deleteExcept(this.currentUserId, arrayList2, this.toStatusList(invitationStatuses));
		} else {
			this.database.getShareInvitationDao().deleteByStatus(this.currentUserId, this.toStatusList(Invitation.InvitationStatus.NEED_REPLY_NOT_READ, Invitation.InvitationStatus.NEED_REPLY));
		}
	}

	/**
	 * Removes one occurrence, so a listener added twice needs two removals.
	 */
	public void removeListener(AssociationListener listener) {
		synchronized (listenersLock) {
			this.listeners.remove(listener);
		}
	}

	public LiveData<List<EventMessage>> observeMessages(String cubeId,long startTime, long endTime) {
		return this.database.getCubeEventDao().observe(cubeId, startTime, endTime);
	}

	public LiveData<Integer> observeMessageCount(List<EventMessage.MessageStatus> messageStatuses) {
		return this.database.getCubeEventDao().observeCount(messageStatuses);
	}

	public Booking getCubeStatus(String cubeId, String eventType) {
		return this.database.getVideoRecordDao().query(cubeId, eventType);
	}

	public void clearRatePlans(String accessoryId) { this.database.getElectricityPlanDao().delete(accessoryId);}

	/**
	 * Falls back to the database row when the cube is not cached.
	 */
	public void setCubeServiceArea(String uuid, int serviceAreaId) {
		AssociatedCube associatedCube = this.findCubeById(uuid);
		if(associatedCube == null) {
			associatedCube = this.getCube(uuid);
			if(associatedCube == null) {
				return;
			}
		}

		// Writes the area onto whichever object was found, cached ones included, and stores it;
		// with neither a cached cube nor a row nothing happens.
		associatedCube.serviceAreaId = serviceAreaId;
		this.database.getCubeDao().insert(associatedCube);
	}

	public LiveData<Integer> observeInvitationCount(Invitation.InvitationStatus ... statuses) {
		return this.database.getShareInvitationDao().observeCount(this.currentUserId, this.toStatusList(statuses));
	}

	/**
	 * The row is inserted before the callback, which runs later on the main thread.
	 */
	public void saveInvitation(Invitation invitation) {
		this.database.getShareInvitationDao().insert(invitation);
		this.notifyInvitation(invitation);
	}

	/**
	 * Duplicates are not checked, so a listener added twice is called twice.
	 */
	public void addListener(AssociationManager.AssociationListener listener) {
		synchronized (listenersLock) {
			this.listeners.add(listener);
		}
	}

	public void saveMessages(String inboxId, List<EventMessage> messages) {
		this.database.getCubeEventDao().insertAll(inboxId, messages);
	}

	public void deleteMessages(String inboxId) {
		this.database.getCubeEventDao().delete(inboxId);
	}

	/**
	 * Passes the enum codes, e.g. NOT_READ to HAVE_SEE becomes 0 and 1.
	 */
	public void updateMessageStatus(String messageId, EventMessage.MessageStatus oldStatus, EventMessage.MessageStatus newStatus) {
		this.database.getCubeEventDao().updateStatus(messageId, oldStatus.getCode(), newStatus.getCode());
	}

	public void saveMessage(EventMessage message) {
		this.database.getCubeEventDao().insert(message);
	}

	public void sendReply(String eventType, long inboxId, long messageId, String text) {
		this.database.getCubeEventDao().update(eventType, "22", inboxId, messageId, text);
	}

	public LiveData<List<EventMessage>> observeMessagesRange(String cubeId, long start, long end) {
		return this.database.getCubeEventDao().observeRange(cubeId, start, end);
	}

	public LiveData<List<EventMessage>> observeMessagesByType(String inboxId, String eventType) {
	 	return this.database.getCubeEventDao().observeByType(inboxId, eventType);
	}

	public List<RatePlan> getRatePlans(List<String> accessoryIds) { return this.database.getElectricityPlanDao().query(accessoryIds);}

	public void saveRatePlan(RatePlan ratePlan) {
		this.database.getElectricityPlanDao().insert(ratePlan);
	}

	/**
	 * Both callbacks are delivered on the main thread through the handler.
	 */
	public static interface AssociationListener {
		void onCubesChanged();

		void onInvitationReceived(Invitation invitation);
	}
}
