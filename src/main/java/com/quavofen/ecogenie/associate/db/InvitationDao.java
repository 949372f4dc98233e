/*
 * Declares the inserts, updates, deletes, counts and reads on Invitation records, with no logic of
 * its own.
 */
package com.quavofen.ecogenie.associate.db;

import androidx.lifecycle.LiveData;

import app.model.Invitation;

import java.util.List;

/**
 * Data access for Invitation records. Most methods filter by a sender id together with a list of
 * InvitationStatus values.
 */
public interface InvitationDao {
	void insert(final Invitation item);

	void insertAll(final List<Invitation> messages);

	void updateAll(final List<Invitation> items);

	void deleteByUser(final String cubeId);

	void delete(final int msgId);

	/**
	 * This is the only method that returns LiveData; the other reads return their results
	 * directly.
	 */
	LiveData<Integer> observeCount(String senderId, List<Invitation.InvitationStatus> status);

	/**
	 * Differs from queryByStatus only in taking an int offset.
	 */
	List<Invitation> query(String senderId, int offset, List<Invitation.InvitationStatus> status);
	List<Invitation> queryByStatus(String senderId, List<Invitation.InvitationStatus> status);

	void updateStatus(final String senderId, final int timestamp, List<Invitation.InvitationStatus> status);

	/**
	 * Takes single statuses, unlike the other methods, which filter by a list of them.
	 */
	void changeStatus(final String senderId, final Invitation.InvitationStatus status, final Invitation.InvitationStatus penddingStatus);

	void deleteByStatus(final String senderId, List<Invitation.InvitationStatus> status);


	void deleteExcept(final String senderId, final List<Integer> msgIds, final List<Invitation.InvitationStatus> status);
}
