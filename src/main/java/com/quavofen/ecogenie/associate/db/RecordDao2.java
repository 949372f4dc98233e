package com.quavofen.ecogenie.associate.db;

import androidx.lifecycle.LiveData;

import app.model.Invitation;

import java.util.List;

/**
 * Data access for Invitation records. Most methods filter by a sender id together with a list of
 * InvitationStatus values.
 */
public interface RecordDao2 {
	void insert(final Invitation item);

	void insertAll(final List<Invitation> messages);

	void deleteAll(final List<Invitation> items);

	void deleteByKey(final String cubeId);

	void deleteById(final int msgId);

	LiveData<Integer> observeCount(String senderId, List<Invitation.InvitationStatus> status);

	List<Invitation> findPage(String senderId, int offset, List<Invitation.InvitationStatus> status);
	List<Invitation> findByKeys(String senderId, List<Invitation.InvitationStatus> status);

	void markSynced(final String senderId, final int timestamp, List<Invitation.InvitationStatus> status);

	void updateCategory(final String senderId, final Invitation.InvitationStatus status, final Invitation.InvitationStatus penddingStatus);

	void clearCategory(final String senderId, List<Invitation.InvitationStatus> status);


	void updateByIds(final String senderId, final List<Integer> msgIds, final List<Invitation.InvitationStatus> status);
}
